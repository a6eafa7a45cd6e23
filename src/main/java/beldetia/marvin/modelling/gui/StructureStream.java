package beldetia.marvin.modelling.gui;

import beldetia.struc.Molecule;

/**
 * A source of structures (conformations) of one molecule, such as a molecular dynamics run or a
 * file of conformations.
 */
public interface StructureStream {

    /**
     * @return the next structure, or null when there are no more
     */
    Molecule nextStructure();
}
