package beldetia.formats;

import java.io.IOException;

/**
 * Importer of a text format.
 */
public interface TextImporter<T> {

    /**
     * Parses the whole string as one object of this format.
     */
    T importFromString(String s) throws IOException;
}
