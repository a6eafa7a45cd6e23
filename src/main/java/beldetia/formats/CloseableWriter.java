package beldetia.formats;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes objects one after the other to an output; {@link #close()} ends the output.
 */
public interface CloseableWriter<T> extends Closeable {

    /**
     * Objects are written in call order and must be written before close.
     */
    void write(T object) throws IOException;
}
