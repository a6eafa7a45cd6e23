package beldetia.naming.document;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;

/**
 * HTML helpers of document to structure: which elements end a sentence, and where the image of an
 * img element is.
 */
public class HTMLUtil {

    private HTMLUtil() {
    }

    /**
     * True if the element ends the text before it, so a name cannot run across it: block
     * elements, line breaks and cells; a paragraph only when paragraphs break.
     */
    public static boolean breaksSentences(String qName, boolean paragraphBreaks) {
        // The root locale makes tag names lower-case the same way under every default locale, for
        // example "TITLE" under a Turkish locale.
        switch (qName.toLowerCase(Locale.ROOT)) {
            // A paragraph ends a sentence only when paragraph breaking is asked for.
            case "p":
                return paragraphBreaks;
            case "br": case "div": case "li": case "ul": case "ol": case "td": case "th": case "tr":
            case "table": case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
            case "title": case "body": case "head": case "hr": case "pre": case "blockquote":
                return true;
            default:
                return false;
        }
    }

    /**
     * The file of an img src: a data URI is written to a temporary file, a file URI or a path is
     * taken relative to the document's directory; null for a remote image.
     */
    public static File readImageFromImgSrc(String src, File directory) throws IOException {
        if (src.startsWith("data:")) {
            int comma = src.indexOf(',');
            // Only base64 data URIs are read; any other encoding gives null, as a remote image
            // does.
            if (comma < 0 || !src.substring(0, comma).endsWith(";base64")) {
                return null;
            }
            byte[] data = Base64.getMimeDecoder().decode(src.substring(comma + 1));
            File f = File.createTempFile("d2s-img", ".img");
            // The temporary file is removed when the JVM exits, not when the caller is done with
            // it.
            f.deleteOnExit();
            Files.write(f.toPath(), data);
            return f;
        }
        // Remote images are never fetched.
        if (src.startsWith("http:") || src.startsWith("https:")) {
            return null;
        }
        if (src.startsWith("file:")) {
            try {
                // A malformed file URI, or one File cannot take, is reported as an IOException
                // instead of an unchecked exception.
                return new File(new URI(src));
            } catch (URISyntaxException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }
        // A plain src is decoded first, so "my%20image.png" and "my+image.png" both name "my
        // image.png". A relative path is resolved against the document's directory when one is
        // given.
        String path = URLDecoder.decode(src, StandardCharsets.UTF_8.name());
        File f = new File(path);
        return f.isAbsolute() || directory == null ? f : new File(directory, path);
    }
}
