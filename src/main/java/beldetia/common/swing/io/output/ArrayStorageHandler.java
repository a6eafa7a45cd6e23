/*
 * Presents a fixed array of molecules as a StorageHandler with no selection, so relative and
 * absolute positions coincide and both iterators walk the same array.
 */
package beldetia.common.swing.io.output;

import beldetia.common.util.IntRange;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Iterator;

public class ArrayStorageHandler implements StorageHandler {

    private final Molecule[] mols;

    public ArrayStorageHandler(Molecule... molecules) {
        // The array is kept as given, not copied.
        this.mols = molecules;
    }

    @Override
    public int size() {
        return mols.length;
    }

    @Override
    public int[] getIndices() {
        // Indices cover every position: three molecules give the range 0 to 2.
        return new IntRange(0, mols.length - 1).toArray();
    }

    @Override
    public MDocument getRelativeDocument(int index) {
        return mols[index].getDocument();
    }

    @Override
    public MDocument getAbsoulteDocument(int index) {
        return getRelativeDocument(index);
    }

    @Override
    public Iterator<Molecule> iterator() {
        return Arrays.asList(mols).iterator();
    }

    @Override
    public Iterator<Molecule> absoluteIterator() {
        return iterator();
    }

}
