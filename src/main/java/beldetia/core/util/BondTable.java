package beldetia.core.util;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.Serializable;

/**
 * Represents the table used to store bond state information (presence of bonds and their index in the bond array of a molecule graph).
 */
@PublicAPI
public abstract class BondTable implements Serializable, Cloneable {

    private static final long serialVersionUID = -8372436801118701137L;

    /**
     * Marks an atom pair with no bond.
     */
    public static final int DEFAULT_VALUE = -1;

    private static final int COMPACT_ARRAY_ATOM_COUNT_LIMIT = 64;
    /**
     * Small molecules (at most 64 atoms and at most 127 bonds) get a byte triangle, because every
     * bond index then fits in a signed byte. Larger ones use the sparse table.
     */
    public static BondTable createBondTable(int atomCount, int bondCount) {
        if (atomCount <= COMPACT_ARRAY_ATOM_COUNT_LIMIT && bondCount <= Byte.MAX_VALUE) {
            return new CompactByteArrayBondTable(atomCount);
        } else {
            return new SparseMatrixBondTable(atomCount);
        }
    }

    public static BondTable cloneBondTable(BondTable bt) {
        return bt.clone();
    }

    final int atomCount;

    BondTable(int atomCount) {
        this.atomCount = atomCount;
    }

    public final int getAtomCount() {
        return atomCount;
    }

    @Deprecated
    @SubjectToRemoval(date = RemovalDate.JAN_01_2022)
    public final int[][] getMatrixArray() {
        return createMatrixArray();
    }

    /**
     * Creates a converted representation of the data kept in this structure.
     *
     * @return created matrix array
     *
     * @deprecated this method is for backward compatibility and might get removed
     **/
    @Deprecated
    @SubjectToRemoval(date = RemovalDate.JAN_01_2022)
    public int[][] createMatrixArray() {
        // Builds a full atomCount by atomCount copy on every call, so memory grows quadratically.
        // For 100 atoms that is 10,000 ints.
        int[][] matrixArray = new int[atomCount][];
        for (int i = 0; i < matrixArray.length; i++) {
            matrixArray[i] = getBondIndexesToAtom(i);
        }
        return matrixArray;
    }

    private int[] getBondIndexesToAtom(int atomIndex) {
        int[] aTob = new int[atomCount];
        for (int j = 0; j < aTob.length; j++) {
            aTob[j] = getBondIndex(atomIndex, j);
        }
        return aTob;
    }

    public abstract int getBondIndex(int source, int target);

    public final void setBondIndex(int source, int target, int bondIndex) {
        setBondIndexInternal(source, target, bondIndex);
    }

    abstract void setBondIndexInternal(int source, int target, int bondIndex);

    @Override
    public BondTable clone() {
        try {
            // A shallow copy; subclasses have to copy their own arrays.
            return (BondTable) super.clone();
        } catch (CloneNotSupportedException ex) {
        }
        // Reached only if cloning fails, which Cloneable on this class rules out.
        return null;
    }

}
