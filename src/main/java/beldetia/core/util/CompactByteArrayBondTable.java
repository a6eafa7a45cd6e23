package beldetia.core.util;

import java.util.Arrays;

/**
 * Compact array implementation of the BondTable class. Assumes that each value is to be stored
 * in a half of the matrix and only stores the lower triangular matrix (diagonal included).
 */
final class CompactByteArrayBondTable extends BondTable {

    private static final long serialVersionUID = -6700905787933366378L;

    private byte[] data;

    CompactByteArrayBondTable(int atomCount) {
        super(atomCount);
        // Lower triangle including the diagonal: n(n+1)/2 cells, so 64 atoms need 2080 bytes.
        data = new byte[atomCount * (atomCount + 1) / 2];
        // Fill every cell with -1 so that unset pairs read as "no bond".
        Arrays.fill(data, (byte) DEFAULT_VALUE);
    }

    @Override
    public int getBondIndex(int source, int target) {
        return data[getArrayIndex(source, target)];
    }

    @Override
    public void setBondIndexInternal(int source, int target, int value) {
        // Rejects values that cannot be stored as a signed byte, since a cast would silently wrap
        // them.
        if (value > Byte.MAX_VALUE || value < Byte.MIN_VALUE) {
            throw new IllegalArgumentException("Illegal bond index: " + value);
        }
        data[getArrayIndex(source, target)] = (byte) value;
    }

    /**
     * Symmetric lookup: (i,j) and (j,i) map to the same cell. Example: (2,5) becomes row 5, column
     * 2, giving index 5*6/2+2 = 17.
     */
    @SuppressWarnings("AssignmentToMethodParameter")
    private int getArrayIndex(int i, int j) {
        int rowIndex;
        if (j <= i) {
            rowIndex = i;
        } else {
            rowIndex = j;
            j = i;

        }
        return rowIndex * (rowIndex + 1) / 2 + j;
    }

    @Override
    public CompactByteArrayBondTable clone() {
        CompactByteArrayBondTable cloned = (CompactByteArrayBondTable) super.clone();
        // Copy the array so the clone and the original do not share bond data.
        cloned.data = data.clone();
        return cloned;
    }

}
