package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * Creates enumerators of the structures that a (Markush) molecule represents.
 */
public class MarkushEnumeratorFactory {

    private final int maxCount;

    /**
     * @param maxCount the largest number of structures an enumerator gives
     */
    public MarkushEnumeratorFactory(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * Every enumerator gets the same cap, counted on its own alongside the SearchEnumerator cap.
     */
    public MolEnumerator createEnumerator(Molecule molecule) {
        return new MolEnumerator(molecule, maxCount);
    }
}
