package beldetia.marvin.io.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Posts a file to a web service as a multipart/form-data request.
 */
public final class HTTPClient {

    private HTTPClient() {
    }

    /**
     * Sends the data as the form field "name" (a file called fileName of the given MIME type)
     * and returns the response body.
     */
    public static InputStream post(URLConnection conn, String name, InputStream data, String fileName,
            String mimeType) throws IOException {
        // The boundary is built from the nanosecond clock, so it differs between requests.
        String boundary = "----------" + Long.toHexString(System.nanoTime());
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        // Only HTTP connections have a request method; others just get output enabled.
        if (conn instanceof HttpURLConnection) {
            ((HttpURLConnection) conn).setRequestMethod("POST");
        }
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The request body is closed before the response is read.
        try (OutputStream out = conn.getOutputStream()) {
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: " + (mimeType != null ? mimeType : "application/octet-stream") + "\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8));
            byte[] buf = new byte[8192];
            // Copying stops when read returns 0 or -1; the data stream is left open for the
            // caller.
            for (int n; (n = data.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            // The closing boundary ends with "--" as multipart requires.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return conn.getInputStream();
    }
}
