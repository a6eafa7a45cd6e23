package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.StructureFixer;
import beldetia.structurechecker.factory.CheckerFixerFactory;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * Reads a StructureChecker configuration from an InputStream. 
 * The configuration format is described by the {@link #DEFAULT_CONFIGURATION_SCHEMA schema}.
 * E.g
 *
 * <pre><code>&lt;?xml version="1.0" encoding="UTF-8" standalone="yes"?&gt;
 * &lt;checkers xmlns="MyNamespace"&gt;
 *      &lt;checker id="AMBIGUOUS_SMARTS"&gt;
 *          &lt;Param id="pattern"&gt;[c,n,o:1]-,=[!c!n!o:2]-@[CX4]&lt;/Param&gt;
 *      &lt;/checker&gt;
 *      &lt;checker id="BAD_CHARGED_GROUP"&gt;
 *          &lt;Param id="groupQuery"&gt;$hitQueryAnyC0S:1(-,=[O,S:2])&lt;/Param&gt;
 *          &lt;Param id="charge"&gt;0&lt;/Param&gt;
 *          &lt;Param id="conjugationCheckable"&gt;no&lt;/Param&gt;
 *      &lt;/checker&gt;
 *      &lt;checker id="BAD_CHARGED_GROUP"&gt;
 *          &lt;Param id="groupQuery"&gt;$hitQueryC0:1(-,=[O,S:2])&lt;/Param&gt;
 *          &lt;Param id="charge"&gt;-1&lt;/Param&gt;
 *          &lt;Param id="ignoreAliphaticCharge"&gt;no&lt;/Param&gt;
 *          &lt;Param id="conjugationCheckable"&gt;yes&lt;/Param&gt;
 *      &lt;/checker&gt;
 * &lt;/checkers&gt;</code></pre>
 */
@PublicAPI
public class XMLBasedConfigurationReader implements ConfigurationReader {

    /**
     * The schema of the XML configuration format.
     */
    public static final String DEFAULT_CONFIGURATION_SCHEMA = "/beldetia/checkers/runner/configuration/reader/resource/checkerconfiguration.xsd";
    private final InputStream inputStream;
    private final List<StructureChecker> checkerList = new ArrayList<StructureChecker>();
    private final XMLBasedConfigurationReaderSAXHandler handler;

    /**
     * Creates a {@link StructureChecker} configuration reader which reads the configuration from the given
     * {@link InputStream}. It is based on the {@link CheckerFixerFactory#getInstance() default checker factory}.
     *
     * @param inputStream
     *            the xml configuration (checkerconfiguration.xsd) of the checkers
     */
    public XMLBasedConfigurationReader(InputStream inputStream) {
        this.inputStream = inputStream;
        this.handler = new XMLBasedConfigurationReaderSAXHandler(checkerList);
    }

    /**
     * Creates a {@link StructureChecker} configuration reader which reads the configuration from the given
     * {@link InputStream}. It is based on a user defined checker factory.
     *
     * @param inputStream
     *            the xml configuration (checkerconfiguration.xsd) of the checkers
     * @param factory the user defined {@link CheckerFixerFactory checkerFixerFactory}
     */
    public XMLBasedConfigurationReader(InputStream inputStream, CheckerFixerFactory factory){
        this.inputStream = inputStream;
        this.handler = new XMLBasedConfigurationReaderSAXHandler(checkerList, factory);
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public List<StructureChecker> getCheckerList() {
        // Parsing happens only while the list is empty, so later calls return the cached list. A
        // configuration that yields no checkers is parsed again on every call, but the stream may
        // already be used up by then.
        if (checkerList.isEmpty()) {
            try {
                final SAXParserFactory factory = SAXParserFactory.newInstance();
                // External general entities are turned off so the document cannot pull in outside
                // content.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setValidating(true);
                // The schema is set from the same resource as below; both sets are wrapped
                // because some parsers reject it.
                try {
                    factory.setSchema(getSchema());
                } catch (UnsupportedOperationException e) {
                    // Some sax parsers do not allow schema to be set.
                }
                final URL schemaURL = this.getClass().getResource(DEFAULT_CONFIGURATION_SCHEMA);
                if (schemaURL != null) {
                    final SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                    final Schema schema = sf.newSchema(schemaURL);
                    try {
                        factory.setSchema(schema);
                    } catch (UnsupportedOperationException e) {
                        // Some sax parsers do not allow schema to be set.
                    }
                }
                final SAXParser parser = factory.newSAXParser();
                // This stops the parser from fetching external DTDs during the parse.
                parser.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "false");
                parser.parse(inputStream, handler);
            } catch (SAXException ex) {
                // On any failure, the partly filled list is cleared so callers get an empty
                // configuration, never a half-read one.
                checkerList.clear();
                Logger.getLogger("StructureChecker").log(Level.SEVERE, "Structure Checker XML configuration is not valid.", ex);
            } catch (ParserConfigurationException ex) {
                checkerList.clear();
                Logger.getLogger("StructureChecker").log(Level.SEVERE, "Structure Checker XML configuration parser is not set correctly.", ex);
            } catch (IOException ex) {
                checkerList.clear();
                Logger.getLogger("StructureChecker").log(Level.SEVERE, "Structure Checker XML configuration could not be read.", ex);
            }
        }
        return checkerList;
    }

    /**
     * Retrieves the {@link StructureFixer}s that can be applied to a certain {@link StructureCheckerErrorType}.
     * Currently no default fixer is set up in this map.
     *
     * @return the map
     */
    public Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap() {
        // A new empty map is returned on every call, so changes made by the caller are not kept.
        final Map<StructureCheckerErrorType, StructureFixer> defaultFixerMap = new HashMap<StructureCheckerErrorType, StructureFixer>();
        return defaultFixerMap;
    }

    /**
     * This method tests if an {@link InputStream} contains an XML which fits the configuration schema.
     *
     * @param inputStream
     *            the input stream.
     * @return true if the inputStream is a valid XML description of structurechecker configuration.
     */
    public static boolean isValid(InputStream inputStream) {
        try {
            // The schema is loaded again from the classpath on each call.
            final Schema schema = getSchema();
            final Validator validator = schema.newValidator();
            // the validated document must not load external DTDs or schemas
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            validator.validate(new StreamSource(inputStream));
        } catch (SAXException ex) {
            // Any malformed or non-conforming document yields false; no exception reaches the
            // caller.
            return false;
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    private static Schema getSchema() throws SAXException {
        final SchemaFactory schemaFactory = SchemaFactory
                .newInstance("http://www.w3.org/2001/XMLSchema");
        // If the resource is missing, getResource returns null.
        final Schema schema = schemaFactory.newSchema(XMLBasedConfigurationReader.class.
                getResource(DEFAULT_CONFIGURATION_SCHEMA));
        return schema;
    }
}
