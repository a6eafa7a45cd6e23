package beldetia.core.util.differ;

import beldetia.struc.MoleculeGraph;

import java.util.Collection;

/**
 * Compares two structures and tells how they differ.
 */
public interface Differ {

    /**
     * @return the differences found, or null if the structures are equal
     */
    Collection<DifferenceObject> diff(MoleculeGraph mg1, MoleculeGraph mg2);

    /**
     * @return the first difference found, or null if the structures are equal
     */
    DifferenceObject diffStopFirst(MoleculeGraph mg1, MoleculeGraph mg2);

    /**
     * @return true if no difference is found
     */
    boolean equals(MoleculeGraph mg1, MoleculeGraph mg2);
}
