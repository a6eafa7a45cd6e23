package beldetia.marvin.io;

import java.nio.charset.Charset;

/**
 * Character encoding names as given in format options ("enc{...}").
 */
public final class Encoding {

    private Encoding() {
    }

    /**
     * Canonical name of the encoding ("utf8" gives "UTF-8"); a name that Java does not know is
     * returned as it is, so that the error comes when it is used.
     */
    public static String canonicalName(String enc) {
        if (enc == null) {
            return null;
        }
        try {
            // Spaces around the name are dropped first, so " utf8 " also works. Both an illegal
            // and an unsupported name throw IllegalArgumentException subclasses, which are caught
            // below.
            return Charset.forName(enc.trim()).name();
        } catch (IllegalArgumentException ex) {
            return enc;
        }
    }
}
