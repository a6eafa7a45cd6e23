package beldetia.calculations.clean;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads the molecules of a template stream one by one.
 */
public interface MoleculeIterator {

    /**
     * @return the next molecule, or null at the end of the stream
     */
    Molecule next() throws IOException;

    /**
     * Steps over the next molecule.
     *
     * @return false at the end of the stream
     */
    boolean skip() throws IOException;
}
