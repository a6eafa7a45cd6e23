package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Base of the binary format importer options classes: imports with {@link MolImporter}, the
 * format and options given by {@link #toString()}.
 */
public abstract class AbstractBinaryImporter {

    public Molecule importFromBytes(byte[] data) throws IOException {
        // No encoding is given; the format and options come from toString.
        return MolImporter.importMol(data, toString(), null);
    }

    @Override
    public String toString() {
        return GeneralExportOptions.toOptionString(this);
    }
}
