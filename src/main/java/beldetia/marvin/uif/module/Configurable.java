package beldetia.marvin.uif.module;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object whose user customizations can be saved to and loaded from a stream.
 */
public interface Configurable {

    /**
     * Reads what saveConfiguration writes, so the two formats must stay compatible.
     */
    public void loadConfiguration(InputStream is) throws IOException;

    public void saveConfiguration(OutputStream os) throws IOException;
}
