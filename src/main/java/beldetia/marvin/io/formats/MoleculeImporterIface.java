package beldetia.marvin.io.formats;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * A reader that returns the molecules of an input one by one.
 */
public interface MoleculeImporterIface {

    /**
     * The next molecule, or null at the end of the input.
     */
    Molecule read() throws IOException;

    /**
     * Ends reading and releases the input behind the reader.
     */
    void close() throws IOException;
}
