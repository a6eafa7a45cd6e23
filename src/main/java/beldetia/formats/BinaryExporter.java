package beldetia.formats;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Exporter of a binary format.
 */
public interface BinaryExporter<T> {

    /**
     * The caller closes the writer to end the output.
     */
    CloseableWriter<T> createWriter(OutputStream stream) throws IOException;
}
