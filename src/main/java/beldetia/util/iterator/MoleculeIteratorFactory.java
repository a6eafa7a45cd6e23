package beldetia.util.iterator;

import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Creates molecule iterators.
 */
public final class MoleculeIteratorFactory {

    private MoleculeIteratorFactory() {
    }

    /**
     * @return an iterator over the molecules of the array, in order
     */
    public static MoleculeIterator createMoleculeIterator(Molecule[] mols) {
        // The list is backed by the array, so array changes made during iteration are seen. A null
        // array throws NullPointerException.
        final Iterator<Molecule> it = Arrays.asList(mols).iterator();
        // remove is not overridden, so the default Iterator.remove throws
        // UnsupportedOperationException.
        return new MoleculeIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Molecule next() {
                return it.next();
            }
        };
    }
}
