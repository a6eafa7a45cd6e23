/*
 * Turns an object read from the clipboard into an InputStream according to its runtime type.
 * Streams pass through, strings are UTF-8 encoded, byte arrays are wrapped, a StringReader's text
 * is opened as a URL, and images are encoded as BMP. Unknown types and any IO failure give null.
 */
package beldetia.marvin.modules.datatransfer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for organizing input streams from the clipboard.
 */
public class IOUtil {

    private static final Logger LOG = LoggerFactory.getLogger(IOUtil.class);

    /**
     * Creates an organized InputStream from the Object retrieved from the clipboard.
     *
     * @param data it is a data retrieved from the system clipboard.
     * @return InputStream or Null.
     */
    public static InputStream getInputStreamFromClipboardObject(Object data) {
        InputStream is = null;

        // The checks are not chained with else, but the handled types do not overlap, so at most
        // one branch assigns is; any other type, including null, leaves it null.
        if (data instanceof InputStream) {
            is = handleInputStreamTypeData(data);
        }
        if (data instanceof String) {
            is = handleStringTypeData(data);
        }
        if (data instanceof byte[]) {
            is = handleByteArrayTypeData(data);
        }
        if (data instanceof StringReader) {
            is = handleStringReaderTypeData(data);
        }

        if(data instanceof BufferedImage){
            is = handlerImageTypeData(data);
        }

        return is;
    }

    private static InputStream handlerImageTypeData(Object data) {
        final BufferedImage img = (BufferedImage) data;
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // The image is fully encoded in memory first, so the returned stream holds BMP bytes
            // that no longer depend on the image.
            ImageIO.write(img, "bmp", os);
            return new ByteArrayInputStream(os.toByteArray());
        } catch (final IOException e) {
            LOG.error("IOException", e);
            return null;
        }

    }

    /**
     * Reads the reader content as a URL and opens a stream on it.
     */
    private static InputStream handleStringReaderTypeData(Object data) {

        final Reader r = (StringReader) data;
        try {

            final StringBuilder sb = new StringBuilder();

            int c = 0;
            while ((c = r.read()) != -1) {
                sb.append((char) c);
            }
            // The whole reader content is used as the URL text without trimming; a malformed
            // string throws MalformedURLException, which is an IOException, so it is logged and
            // null is returned.
            final URL url = new URL(sb.toString());
            final URLConnection conn = url.openConnection();

            return conn.getInputStream();

        } catch (final IOException ex) {
            LOG.error("IOException", ex);
        }

        return null;

    }

    private static InputStream handleByteArrayTypeData(Object data) {
        return new ByteArrayInputStream((byte[]) data);
    }

    private static InputStream handleStringTypeData(Object data) {
        InputStream is;
        try {
            is = new ByteArrayInputStream(((String) data).getBytes("UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            is = new ByteArrayInputStream(((String) data).getBytes());
        }
        return is;
    }

    private static InputStream handleInputStreamTypeData(Object data) {
        // Returned as is, so the caller reads and closes the clipboard's own stream.
        return (InputStream) data;
    }

}
