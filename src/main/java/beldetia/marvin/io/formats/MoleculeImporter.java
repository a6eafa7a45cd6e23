package beldetia.marvin.io.formats;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;

/**
 * {@link MoleculeImporterIface} over a {@link MolImporter} reading a file.
 */
public class MoleculeImporter implements MoleculeImporterIface {

    /**
     * The wrapped importer, opened by the constructor and closed only by close().
     */
    private final MolImporter importer;

    public MoleculeImporter(File file) throws IOException {
        importer = new MolImporter(file);
    }

    /**
     * @param fmtopts format and options of the file, e.g. "mrv"
     */
    public MoleculeImporter(File file, String fmtopts) throws IOException {
        importer = new MolImporter(file, fmtopts);
    }

    /**
     * Returns what the wrapped importer reads; as the interface requires, null at the end of the
     * file.
     */
    public Molecule read() throws IOException {
        return importer.read();
    }

    public void close() throws IOException {
        importer.close();
    }
}
