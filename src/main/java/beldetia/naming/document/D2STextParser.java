/*
 * Acts as the Tika parser for plain text: the stream is decoded and passed to the handler in
 * chunks of up to 4096 characters, and before each chunk the shared Position is moved so that the
 * locator set on the handler reports that chunk's start and end offsets in the whole text.
 */
package beldetia.naming.document;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

/**
 * Reads plain text line by line and hands it to the handler as characters, with a locator that
 * gives the character offset of each piece, so names found in it keep their place in the text.
 */
public class D2STextParser implements Parser {

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return Collections.singleton(MediaType.TEXT_PLAIN);
    }

    @Override
    public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
            throws IOException, SAXException {
        String encoding = metadata.get(Metadata.CONTENT_ENCODING);
        // An encoding that is missing or unknown to the platform falls back to UTF-8.
        Charset charset = encoding != null && Charset.isSupported(encoding) ? Charset.forName(encoding) : StandardCharsets.UTF_8;
        Position position = new Position();
        // The locator is set before startDocument, so the handler holds it for the whole parse.
        handler.setDocumentLocator(position);
        handler.startDocument();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset))) {
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) != -1) {
                // Chunks follow each other without gaps: reads of 4096 and then 100 characters
                // give offsets 0 to 4096, then 4096 to 4196.
                position.start = position.end;
                position.end += n;
                handler.characters(buf, 0, n);
            }
        }
        handler.endDocument();
    }

    private static class Position implements ExtendedLocator.ExtendedLocator2 {
        int start, end;

        @Override
        public int getCharacterOffsetEnd() {
            return end;
        }

        @Override
        public int getCharacterOffsetStart() {
            return start;
        }

        @Override
        public String getPublicId() {
            return null;
        }

        @Override
        public String getSystemId() {
            return null;
        }

        @Override
        public int getLineNumber() {
            // Lines and columns are not tracked; -1 is the SAX value for unknown.
            return -1;
        }

        @Override
        public int getColumnNumber() {
            return -1;
        }
    }
}
