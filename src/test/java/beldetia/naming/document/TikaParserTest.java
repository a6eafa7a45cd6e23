package beldetia.naming.document;

import org.apache.tika.metadata.Metadata;
import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributesImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The content handler that takes the text of a document.
 */
class TikaParserTest {

    @Test
    void subscriptChangesOnlyItsOwnTextOfTheBuffer() throws Exception {
        Metadata metadata = new Metadata();
        metadata.set(Metadata.CONTENT_TYPE, "text/html");
        TikaParser parser = new TikaParser(null, metadata, null, null, D2SOptionsParser.parseOptions(""));
        // A parser hands out slices of one buffer: the "2" of H2O here, "CO2" later.
        char[] buffer = "H2O and CO2".toCharArray();
        parser.startElement("", "sub", "sub", new AttributesImpl());
        // Only offset 1, length 1 is the subscript. The rest of the shared buffer must stay as it
        // was, because later slices are read from it.
        parser.characters(buffer, 1, 1);
        parser.endElement("", "sub", "sub");
        assertEquals("H2O and CO2", new String(buffer));
    }
}
