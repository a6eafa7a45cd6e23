/*
 * Parses a license XML stream into License objects after checking the clock and the document's
 * structure. readXML first rejects a system date earlier than the build timestamp. It buffers the
 * whole stream so it can be read twice, validates one copy against the bundled schema and parses
 * the other with external entities turned off. License objects are built in a separate thread that
 * is joined with a time limit. A timeout sets a flag on LicenseExceptionHandler instead of
 * failing, while an exception from the worker thread is rethrown to the caller.
 */
package beldetia.license;

import beldetia.common.util.BasicEnvironment;
import beldetia.util.LoggingUtil;
import beldetia.util.StringUtil;

import com.beldetia.version.VersionInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XMLReader {
    /**
     * Milliseconds that readXML waits for the worker thread: 10000 by default, replaced by
     * CXN_LICENSE_TIMEOUT when that variable is set and not blank.
     */
    static long LICENSE_READ_TIME_LIMIT = 10000l;
    static {
        try {
            String license_timeout_env = System.getenv("CXN_LICENSE_TIMEOUT");
            if (!StringUtil.isBlank(license_timeout_env)) {
                // The value is read as milliseconds, so '30000' allows 30 seconds.
                LICENSE_READ_TIME_LIMIT = Long.parseLong(license_timeout_env);
            }
        } catch (Exception ex) {
            // ignored, the default limit stays
        }
    }
    private static Logger installLogger;
    
    static {
        // Install-time logger that checkDate reports to.
        installLogger = LoggingUtil.getLogger("cxl.license.install");
    }
        
    /**
     * Returns null when the root element has another name. Throws LicenseException from checkDate,
     * or an Exception that wraps a schema failure. The input stream is read to its end but not
     * closed here.
     */
    public List<License> readXML(InputStream is) throws Exception {
        checkDate(VersionInfo.getBuildTimestamp());
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // The whole content must be held in memory because validation consumes its own stream and
        // parsing needs a fresh one.
        while ((n = is.read(buf)) >= 0) {
            baos.write(buf, 0, n);
        }
        byte[] content = baos.toByteArray();
        InputStream isCheck = new ByteArrayInputStream(content);
        InputStream isRead = new ByteArrayInputStream(content);
                    
        checkLicense(isCheck);
        
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // External entities, XInclude and entity expansion are turned off so the parser does not
        // pull in content from outside the buffered document.
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setXIncludeAware(false);
        docBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(isRead);

        Element root = doc.getDocumentElement();
        // Any other root element yields null rather than an exception.
        if (!root.getNodeName().equals("BeldeTia")) {
            return null;
        }
     
        final NodeList licenseNodes = root.getElementsByTagName("License");
        final List<License> licenses = new ArrayList<License>();  
        // build the licenses in a separate thread so that it can be abandoned after the time limit
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    buildLicenseObjects(licenseNodes, licenses);
                } catch(LicenseProcessingException lpe) {
                    throw new RuntimeException(lpe);
                }
            }
        };
        // This one-element array lets the anonymous handler pass a failure back to the calling
        // thread. A LicenseProcessingException arrives wrapped twice, once by run and once by the
        // handler.
        final Exception[] ex = new Exception[1];
        Thread.UncaughtExceptionHandler uceh = new Thread.UncaughtExceptionHandler(){
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                ex[0] = new RuntimeException(e);
            }        
        };
        Thread t = new Thread(r);
        t.setUncaughtExceptionHandler(uceh);
        t.start();
        // Waits at most LICENSE_READ_TIME_LIMIT ms; a limit of 0 makes join wait with no limit.
        t.join(LICENSE_READ_TIME_LIMIT);
        if (t.isAlive()) {
            // On timeout nothing is thrown: the method still returns the licenses list, and the
            // flag on LicenseExceptionHandler records the timeout.
            t.interrupt();
            // the thread may ignore the interrupt
            LicenseExceptionHandler.getInstance().setLicenseVerificationHasTimeouted(true);
        } else if (ex[0] != null) {
            // Read only after the thread has ended; join makes the handler's write from the worker
            // thread visible here.
            throw ex[0];
        }
        
        return licenses;
    }
    
    /**
     * Appends one License per entry in licenseNodes, in document order. getElementsByTagName
     * searches all descendants, so Field, Restriction and Signature elements at any depth under a
     * License are used. A Field or Restriction whose Value is empty or absent stops the whole
     * build with LicenseProcessingException. A missing Name is passed on as an empty string.
     */
    private static void buildLicenseObjects(NodeList licenseNodes, List<License> licenses) throws LicenseProcessingException {
        for (int i = 0; i < licenseNodes.getLength(); i++) {
            License.LicenseBuilder licenseBuilder = License.builder();
            Node licenseNode = licenseNodes.item(i);
            if (licenseNode.getNodeType() == Node.ELEMENT_NODE) {
                Element licenseElement = (Element)licenseNode;
                NodeList fieldList = licenseElement.getElementsByTagName("Field");
                for (int j = 0; j < fieldList.getLength(); j++) {
                    Node field = fieldList.item(j);
                    if (field.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    Element fieldElement = (Element)field;
                    String name = fieldElement.getAttribute("Name");
                    String value = fieldElement.getAttribute("Value");
                    if (value.length() == 0) {
                        throw new LicenseProcessingException("Malformed license: missing field value for name: "+name);
                    }
                    licenseBuilder.setField(name,value);
                }

                NodeList resList = licenseElement.getElementsByTagName("Restriction");
                for (int j = 0; j < resList.getLength(); j++) {
                    Node res = resList.item(j);
                    if (res.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    Element resElement = (Element)res;
                    String name = resElement.getAttribute("Name");
                    String value = resElement.getAttribute("Value");
                    if (value.length() == 0) {
                        throw new LicenseProcessingException("Malformed license: missing field value for name: "+name);
                    }
                    licenseBuilder.setRestriction(name,value);
                }

                NodeList sigList = licenseElement.getElementsByTagName("Signature");
                // A signature is set only when exactly one Signature element exists; with none or
                // several, setSignature is not called.
                if (sigList.getLength() == 1) {
                    Node sig = sigList.item(0);
                    if (sig.getNodeType() == Node.ELEMENT_NODE) {
                        Element signature = (Element)sig;
                        licenseBuilder.setSignature(signature.getAttribute("Value"));
                    }
                }
            }

            licenses.add(licenseBuilder.build());            
        }    
    }    
    
    /**
     * Validates the raw document against the bundled schema, with external DTD and schema access
     * turned off on the validator. Any failure, including a missing schema resource, is rethrown
     * as one Exception with the cause attached.
     */
    private static void checkLicense(InputStream in) throws Exception{
        try {
                Source license = new StreamSource( in );
                InputStream is = BasicEnvironment.getResourceAsStream(XMLWriter.class, "/beldetia/LicenseSchema_6_2.xsd");
                Source schemaFile = new StreamSource( is );

                SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                Schema schema = factory.newSchema( schemaFile );

                Validator validator = schema.newValidator();
                validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
                validator.validate( license );

        } catch (Exception e){
            throw new Exception("Validation of license file failed.", e);
            }

    }
    
    /**
     * Throws LicenseException when the current time is before buildDate, for example a clock set
     * to a day before the build; equal times pass.
     */
    private static void checkDate(Date buildDate){
        Date now = new Date();
        if (now.before(buildDate)) {
            installLogger.warning("Invalid current date.");
            throw new LicenseException("Invalid current date.");
        }  
        installLogger.config("Valid current date.");
    }

}
