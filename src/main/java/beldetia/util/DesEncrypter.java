package beldetia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the decrypter of the encrypted built-in resources (such as training sets). The
 * resources stay encrypted in this build and no decoder is provided: reading them always fails.
 */
public final class DesEncrypter {

    private DesEncrypter() {
    }

    /**
     * @throws IOException always: encrypted resources cannot be read in this build
     */
    public static InputStream decrypt(InputStream in, String key) throws IOException {
        // Throws before touching the stream, which stays open and unread; the caller must close
        // it.
        throw new IOException("Encrypted built-in resources cannot be read in this build");
    }
}
