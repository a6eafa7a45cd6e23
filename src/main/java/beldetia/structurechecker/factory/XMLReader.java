/*
 * Reads a checker/fixer factory configuration from an XML stream with SAX, validating it against a
 * schema on the classpath when that schema is found. The inner handler appends a descriptor to the
 * caller's lists for each checker and fixer element. For each bundle element it merges a
 * properties file into the caller's Properties. read returns the bundle base path; on any parse,
 * setup or read failure it logs, empties both lists and returns null. The input stream is closed
 * in every case.
 */
package beldetia.structurechecker.factory;

import beldetia.structurechecker.StructureCheckerLogger;
import beldetia.structurechecker.factory.CheckerFixerFactory.CheckerClassDescriptor;
import beldetia.structurechecker.factory.CheckerFixerFactory.FixerClassDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLReader implements Reader {
    /**
     * Classpath location of the schema; when the resource cannot be found, read skips validation
     * and accepts any well-formed document.
     */
    public static final String DEFAULT_CONFIGURATION_SCHEMA =
        "/beldetia/structurechecker/factory/resource/configuration.xsd";
    
    /**
     * Lists and properties are filled in document order. Properties already merged from a bundle
     * are kept even when a later failure empties both lists.
     */
    @Override
    public String read(
            final InputStream inputStream,
            final List<CheckerClassDescriptor> checkerDescriptors,
            final List<FixerClassDescriptor> fixerDescriptors,
            final Properties properties) {
        String bundlePath = null;
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // Entities declared outside the document are not expanded into element content.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);

            final URL schemaURL = XMLReader.class.getResource(DEFAULT_CONFIGURATION_SCHEMA);
            if (schemaURL != null) {
                final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                final Schema schema = schemaFactory.newSchema(schemaURL);
                try {
                    // Validation errors reach XMLHandler.error, which rethrows them, so an invalid
                    // document ends in the SAXException branch instead of being parsed loosely.
                    factory.setSchema(schema);
                } catch(UnsupportedOperationException e) {
                    // Parsing goes on without validation.
                    StructureCheckerLogger.getLogger().log(
                        Level.WARNING, "Factory configuration XML schema is not supported!", e);
                }
            }
            final SAXParser saxParser = factory.newSAXParser();
            saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "false");
            // This check comes after parser setup, so a setup failure is still logged; a null
            // stream returns null and leaves the lists untouched.
            if (inputStream == null) {
                return null;
            }
            final XMLHandler handler = new XMLHandler(checkerDescriptors, fixerDescriptors, properties);
            saxParser.parse(inputStream, handler);
            
            bundlePath = handler.getBundlePath();
            
        } catch (SAXException e) {
            // Descriptors added before the failing element are discarded, so callers never see a
            // partial list.
            checkerDescriptors.clear();
            fixerDescriptors.clear();
            StructureCheckerLogger.getLogger().log(
                Level.SEVERE, "Factory configuration XML is not valid!", e);
        } catch (ParserConfigurationException e) {
            checkerDescriptors.clear();
            fixerDescriptors.clear();
            StructureCheckerLogger.getLogger().log(
                Level.SEVERE, "Factory configuration XML parcer configuration is not valid!", e);
        } catch (IOException e) {
            checkerDescriptors.clear();
            fixerDescriptors.clear();
            StructureCheckerLogger.getLogger().log(
                Level.SEVERE, "Factory configuration XML can not be read!", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Closing failure is ignored.
                }
            }
        }
        return bundlePath;
    }
    
    /**
     * Appends straight into the lists it was given, so each descriptor is visible to the caller as
     * soon as its element starts.
     */
    private static class XMLHandler extends DefaultHandler {
        private final List<CheckerClassDescriptor> checkers;
        private final List<FixerClassDescriptor> fixers;
        private final Properties properties;
        
        public XMLHandler(
                final List<CheckerClassDescriptor> checkers, 
                final List<FixerClassDescriptor> fixers, 
                final Properties properties) {
            this.checkers = checkers;
            this.fixers = fixers;
            this.properties = properties;
        }
        
        private String bundlePath;
        
        public String getBundlePath() {
            return bundlePath;
        }
        
        /**
         * Without this override, DefaultHandler ignores recoverable errors such as schema
         * violations.
         */
        @Override
        public void error(final SAXParseException e) throws SAXException {
            throw e;
        }
        
        @Override
        public void startElement(
                final String uri, 
                final String localName, 
                final String qName, 
                final Attributes attributes) throws SAXException {
            // When no Properties object is supplied, bundle elements are skipped entirely and
            // bundlePath stays null.
            if ("bundle".equals(qName) && properties != null) {
                InputStream inStream = null;
                try {
                    // Each bundle element overwrites the path. With two bundles, both are loaded
                    // but the second one's base is returned.
                    bundlePath = attributes.getValue("base");
                    if (bundlePath != null && !bundlePath.isEmpty()) {
                        // Lookup order is a classpath resource first, then the URI from
                        // ConfigurationUtils.
                        inStream = getClass().getResourceAsStream(bundlePath);
                        if (inStream == null) {
                            final URI bundleURI = ConfigurationUtils.getBundleURI(bundlePath);
                            if (bundleURI != null) {
                                inStream = bundleURI.toURL().openStream();
                            }
                        }
                        
                        // The bundle may be found neither as a resource nor by URI.
                        if (inStream != null) {
                            final Properties props = new Properties();
                            props.load(inStream);
                            // Keys from the bundle replace same-named keys already in properties.
                            properties.putAll(props);
                        }
                    }
                } catch (IOException e) {
                    // An unreadable bundle only produces a warning; parsing and the returned path
                    // are unaffected.
                    StructureCheckerLogger.getLogger().log(
                        Level.WARNING, "Failed to load bundle properties of checkers and fixers!", e);
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException ex) {
                            inStream = null;
                        }
                    }
                }
            } else if ("checker".equals(qName)) {
                // Absent attributes are passed on as null.
                final CheckerClassDescriptor descriptor = new CheckerClassDescriptor(
                    attributes.getValue("id"),
                    attributes.getValue("class"),
                    attributes.getValue("jar"),
                    attributes.getValue("editor-class"));
                checkers.add(descriptor);
            } else if ("fixer".equals(qName)) {
                final FixerClassDescriptor descriptor = new FixerClassDescriptor(
                    attributes.getValue("id"),
                    attributes.getValue("class"),
                    attributes.getValue("jar"));
                fixers.add(descriptor);
            }
        }
        
    }
}
