/*
 * Serialises licenses to the license XML format and emits only output that passes the bundled
 * schema. writeXML builds a DOM with a warning comment and one License element per license,
 * holding its fields, restrictions and signature. The DOM is rendered indented into memory,
 * validated as bytes, and only then copied to the caller's stream. Fields named in the preferred
 * list come first in that list's order and the rest follow alphabetically. The stream overload
 * closes the given stream whether writing succeeds or fails.
 */
package beldetia.license;

import beldetia.common.util.BasicEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XMLWriter {
    /**
     * Fields named here come first, in this order, when present; all other field names follow,
     * sorted.
     */
    private static final String[] preferredFieldOrder =
        new String[] {"Software", "License Term", "Licensee", "Number of Users", "Expiration Date", 
                "Support Expiration Date", "Comment", "Hardware"};
    
    /**
     * Converts the bytes with the platform default charset; the stream used is a
     * ByteArrayOutputStream, whose close has no effect.
     */
    public String writeXML(Collection<License> licenses) throws Exception{
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        writeXML(licenses, oStream);
        return oStream.toString();
    }
    
    /**
     * The stream is closed even when validation fails, and in that case nothing has been written
     * to it.
     */
    public void writeXML(Collection<License> licenses, OutputStream outputStream) throws Exception {
        try {
            checkLicense(licenses, outputStream);
        } finally {
            outputStream.close();
        }
    }
    
    /**
     * Generates the document in memory, validates it and then copies it out. Only SAXException is
     * rewrapped with a fixed message; IO and transformer errors pass through unchanged.
     */
    private void checkLicense(Collection<License> licenses, OutputStream outputStream) throws org.xml.sax.SAXException, 
            java.io.IOException, javax.xml.transform.TransformerException, javax.xml.parsers.ParserConfigurationException {
        try {
            ByteArrayOutputStream out = writeXMLStream(licenses);
            Source license = new StreamSource( new ByteArrayInputStream(out.toByteArray()) );
            InputStream is = BasicEnvironment.getResourceAsStream(XMLWriter.class, "/beldetia/LicenseSchema_6_2.xsd");
            Source schemaFile = new StreamSource( is );

            SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            Schema schema = factory.newSchema( schemaFile );

            Validator validator = schema.newValidator();
            validator.validate( license );
            // The copy happens only after validate returns, so the caller's stream never receives
            // a document that failed the schema.
            out.writeTo(outputStream);
        } catch (org.xml.sax.SAXException e){
            throw new org.xml.sax.SAXException("Validation of license file failed.", e);
        }
    }
    
    private ByteArrayOutputStream writeXMLStream(Collection<License> licenses) throws ParserConfigurationException, TransformerException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().newDocument();

        // The comment is appended before the root element, so it comes first in the output.
        doc.appendChild(
            doc.createComment(
                "PLEASE DO NOT MODIFY THIS FILE AND BE AWARE THAT THE FILE CONTAINS CONFIDENTIAL INFORMATION."));
        
        Element root = doc.createElement("BeldeTia");
        for (License license : licenses) {
            Element le = doc.createElement("License");
            writeFields(doc, license, le);
            writeRestrictions(doc, license, le);
            writeSignature(doc, license, le);
            root.appendChild(le);
        }
        doc.appendChild(root);

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();
        // INDENT adds line breaks; the indent width depends on the transformer implementation.
        trans.setOutputProperty(OutputKeys.INDENT, "yes");
        trans.transform(new DOMSource(doc), new StreamResult(outputStream));
        return outputStream;
    }

    private void writeSignature(Document doc, License license, Element licenseTag) {
        // No Signature element is written when the license has no signature.
        if (license.getSignature() != null) {
            Element sig = doc.createElement("Signature");
            sig.setAttribute("Value", license.getSignature());
            licenseTag.appendChild(sig);
        }
    }

    private void writeRestrictions(Document doc, License license, Element licenseTag) {
        // Restrictions follow the iteration order of getRestrictionNames, unlike fields, which are
        // reordered.
        Iterator<String> ri = license.getRestrictionNames().iterator();
        while(ri.hasNext()){
            Element res = doc.createElement("Restriction");
            String r = ri.next();
            res.setAttribute("Name", r);
            res.setAttribute("Value", license.getRestriction(r));
            licenseTag.appendChild(res);
        }
    }

    private void writeFields(Document doc, License license,
                             Element licenseTag) {
        Set<String> fieldNamesSet = license.getFieldNames();
        String[] fieldNames = sortFieldNamesToPreferredOrder(fieldNamesSet);
        for (String fieldName : fieldNames) {
            Element res = doc.createElement("Field");
            res.setAttribute("Name", fieldName);
            res.setAttribute("Value", license.getFieldValue(fieldName));
            licenseTag.appendChild(res);
        }
    }
    
    
    // Sort fields so that the most essential ones are printed at the upper part of the 
    // license section, the rest follow in alphabetical order.
    private String[] sortFieldNamesToPreferredOrder(Set<String> fieldNamesSet) {
        // A copy is used so that removing preferred names leaves the license's own set unchanged;
        // the array is sized from the copy before any removal. For example, {Comment, Zeta,
        // Software, Alpha} gives Software, Comment, Alpha, Zeta.
        HashSet<String> fieldNamesCopy = new HashSet<>(fieldNamesSet);
        String[] fieldNamesOrdered = new String[fieldNamesCopy.size()];
        int fieldCount = 0;
        for (String fieldName : preferredFieldOrder) {
            // Each preferred name appears once in the list, so fieldCount never exceeds the array
            // length.
            if (fieldNamesSet.contains(fieldName)) {
                fieldNamesOrdered[fieldCount++] = fieldName;
                fieldNamesCopy.remove(fieldName);
            }
        }
        
        String[] remainingFieldNames = new String[fieldNamesCopy.size()];
        fieldNamesCopy.toArray(remainingFieldNames);
        // Natural String order is case-sensitive, so 'Zeta' sorts before 'alpha'.
        Arrays.sort(remainingFieldNames);
        for (String fieldName : remainingFieldNames) {
            fieldNamesOrdered[fieldCount++] = fieldName;
        }
        return fieldNamesOrdered;
    }
}
