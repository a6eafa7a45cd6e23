/*
 * A checked IOException subtype that carries only a message string.
 */
package beldetia.marvin.modules.win;

import java.io.IOException;

public class UnsupportedPlatformException extends IOException {

    public UnsupportedPlatformException(String s) {
        super(s);
    }

}
