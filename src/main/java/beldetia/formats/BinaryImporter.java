package beldetia.formats;

import java.io.IOException;

/**
 * Importer of a binary format.
 */
public interface BinaryImporter<T> {

    /**
     * The whole array is the input; failures come as IOException.
     */
    T importFromBytes(byte[] data) throws IOException;
}
