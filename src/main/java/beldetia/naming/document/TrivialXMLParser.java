package beldetia.naming.document;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

/**
 * Hands the elements and text of an XML document to the handler as they are (no XHTML mapping),
 * so patent XML keeps its own element names. External entities and DTDs are not loaded.
 */
public class TrivialXMLParser implements Parser {

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        // Only plain application/xml is claimed.
        return Collections.singleton(MediaType.APPLICATION_XML);
    }

    @Override
    public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
            throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Without namespace awareness, prefixed names reach the handler as written.
            factory.setNamespaceAware(false);
            // With these off, a DOCTYPE or external entity in the document does not make the
            // parser read another file or URL.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(stream));
        } catch (ParserConfigurationException e) {
            // Configuration errors are wrapped, so callers see only the exceptions the Parser
            // interface declares.
            throw new SAXException(e);
        }
    }
}
