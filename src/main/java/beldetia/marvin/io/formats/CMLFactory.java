package beldetia.marvin.io.formats;

import java.io.IOException;
import java.io.InputStream;

/**
 * Creates the CML reader for an input.
 */
public interface CMLFactory {

    /**
     * Makes the reader of the CML in is; options are passed on as given.
     */
    MoleculeImporterIface createImporter(InputStream is, String options) throws IOException;
}
