/*
 * Uploads image bytes to a configurable HTTP service and returns the service's text response as
 * bytes, acting as an OSRTool. It counts as available once setServiceURL has been given a non-null
 * URL, and the file name and MIME type set beforehand are sent with the upload. Failures do not
 * throw: the IOException is kept for getException.
 */
package beldetia.marvin.io.image.importer.osrtool;

import beldetia.marvin.io.util.HTTPClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

class HTTPServiceWrapper implements OSRTool {

    private String serviceURL = null;
    private String fileName = null;
    private String mimeType = null;
    private IOException exception = null;
    
    public boolean isAvailable() {
        return serviceURL != null;
    }
    
    public byte[] getStructureRepresentation(byte[] data) {
        // Cleared first so getException reports only this call's outcome.
        exception = null;
        if (!isAvailable()) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        try {
            URLConnection conn = new URL(serviceURL).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(HTTPClient.post(conn, "image", new ByteArrayInputStream(data), fileName, mimeType)));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }
        } catch (IOException e) {
            exception = e;
        }
        // After an IOException, the lines read so far are returned, so the result may be empty; it
        // is encoded with the platform default charset.
        return result.toString().getBytes();
    }

    public IOException getException() {
        return exception;
    }
    
    void setServiceURL(String url) {
        this.serviceURL = url;
    }
    
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

}
