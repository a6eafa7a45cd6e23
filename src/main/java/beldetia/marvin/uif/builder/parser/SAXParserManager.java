/*
 * Keeps a shared pool of SAX parsers. createParser returns the most recently released parser, or
 * builds a new one from a lazily created static factory. releaseParser puts a parser back into the
 * pool. Both methods synchronize on the manager.
 */
package beldetia.marvin.uif.builder.parser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

class SAXParserManager {

    private static final SAXParserManager INSTANCE = new SAXParserManager();
    private static SAXParserFactory parserFactory;
    private List <SAXParser> parsers;

    public static SAXParserManager getInstance() {
        return INSTANCE;
    }

    public synchronized SAXParser createParser() throws SAXException {

        try {
            if ((parsers != null) && !parsers.isEmpty()) {
                return parsers.remove(parsers.size() - 1);
            }
            if (parserFactory == null) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // New parsers refuse DOCTYPE declarations and external entities, and are namespace
                // aware without validating. A pooled parser is returned as it was released, with
                // no reset here.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setValidating(false);
                factory.setNamespaceAware(true);
                parserFactory = factory;
            }
            SAXParser parser = parserFactory.newSAXParser();
            parser.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "false");
            return parser;
        } catch (ParserConfigurationException ex) {
            throw new SAXException("Cannot create parser satisfying configuration parameters", ex);
        }
    }

    public synchronized void releaseParser(SAXParser parser) {
        if (parser == null) {
            return;
        }
        // The pool is created on the first release and has no size limit; a null parser is
        // ignored.
        if (parsers == null) {
            parsers = new ArrayList <SAXParser> ();
        }
        parsers.add(parser);
    }
}
