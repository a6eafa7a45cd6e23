/*
 * Converts byte arrays to and from Base64 text in memory by piping data through Base64OutputStream
 * and Base64InputStream. Encoding collects output in a ByteArrayOutputStream, while decoding reads
 * decoded bytes in 1024-byte chunks into a ByteVector.
 */
package beldetia.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

@Deprecated
public class Base64Util {
    
    @Deprecated
    public static String encode(byte[] bytes) throws IOException{
        return encode(bytes, true);
    }
    
    @Deprecated
    public static String encode(byte[] bytes, boolean breakLines)
    throws IOException{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Base64OutputStream base64os = new Base64OutputStream(bos, breakLines);
        try {
            base64os.write(bytes);
        } finally {
            // Closing is required: it writes the last one or two buffered bytes with '=' padding,
            // and the line break when enabled.
            base64os.close();
        }
        return bos.toString();
    }
    
    @Deprecated
    public static byte[] decode(String str)
    throws IOException{
        ByteArrayInputStream bin = new ByteArrayInputStream(str.getBytes());
        Base64InputStream base64in = new Base64InputStream(bin);
        ByteVector bytes = new ByteVector();
        try {
            byte[] buffer = new byte[1024];
            int readCount = 0;
            // The loop ends when read returns -1 at the end of the text.
            while ((readCount=base64in.read(buffer)) > 0) {
                bytes.addElements(buffer, 0, readCount);
            }
        } finally {
            base64in.close();
        }
        return bytes.toArray();
    }
}
