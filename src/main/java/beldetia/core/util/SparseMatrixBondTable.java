/*
 * Stores a bond index for each atom pair in a sparse table with one row per atom, keyed by the
 * lower atom index of the pair. getBondIndex and setBondIndexInternal both put the pair in (lower,
 * higher) order before scanning a row, so (3, 5) and (5, 3) reach the same entry.
 * createMatrixArray expands the rows into a full symmetric matrix, and clone copies the rows.
 */
package beldetia.core.util;

import beldetia.common.util.ArrayTools;

import java.util.Arrays;

final class SparseMatrixBondTable extends BondTable {

    private static final long serialVersionUID = 7863199435533819024L;

    /**
     * A row stays null until its first entry; each even slot holds the higher partner atom and the
     * slot after it holds that pair's bond index.
     */
    private int[][] data;

    /**
     * Sparse matrix implementation for the bond table.
     * 
     * @param atomCount
     *            The number of atoms in the molecule.
     */
    SparseMatrixBondTable(int atomCount) {
        super(atomCount);
        data = new int[atomCount][];
    }

    private int lengthOfRow(int i) {
        return data[i] == null ? 0 : data[i].length;
    }

    public int[][] createMatrixArray() {
        int[][] result = new int[atomCount][];
        // Fills one row with -1 and copies it to the others, so every pair without an entry reads
        // as -1.
        result[0] = new int[atomCount];
        Arrays.fill(result[0], -1);
        for (int i = 1; i < result.length; ++i) {
            result[i] = Arrays.copyOf(result[0], atomCount);
        }
        for (int i = 0; i < data.length; ++i) {
            for (int k = 0; k < lengthOfRow(i); k += 2) {
                int j = data[i][k];
                // Because k is always even, k | 1 equals k + 1, the bond-index slot of the pair.
                int bondIndex = data[i][k | 1];
                result[i][j] = bondIndex;
                result[j][i] = bondIndex;
            }
        }
        return result;
    }

    public int getBondIndex(int i, int j) {
        int x = j < i ? j : i; // we store the atom pairs in lower to higher order, so x < y.
        int y = x == i ? j : i;

        int[] array = data[x];
        for (int k = 0; k < lengthOfRow(x); k += 2) {
            if (array[k] == y) {
                return array[k | 1];
            }
        }
        return -1;
    }

    public void setBondIndexInternal(int i, int j, int bondIndex) {
        int x = j < i ? j : i; // we store the atom pairs in lower to higher order, so x < y.
        int y = x == i ? j : i;

        int[] array = data[x];
        for (int k = 0; k < lengthOfRow(x); k += 2) {
            if (array[k] == y) {
                array[k | 1] = bondIndex;
                return;
            }
        }
        // An existing entry is overwritten even with -1, but a new -1 is not stored, since a
        // missing entry already reads as -1.
        if (bondIndex != (-1)) {
            addValue(x, y, bondIndex);
        }
    }

    private void addValue(int x, int y, int v) {
        if (data[x] == null) {
            data[x] = new int[] { y, v };
        } else {
            int[] row = data[x];
            // Rows grow by two slots at the end and stay in insertion order; for example [3, 0]
            // after adding (5, 2) becomes [3, 0, 5, 2].
            int[] newRow = Arrays.copyOf(row, row.length + 2);
            newRow[row.length] = y;
            newRow[row.length + 1] = v;
            data[x] = newRow;
        }
    }

    @Override
    public SparseMatrixBondTable clone() {
        SparseMatrixBondTable result = (SparseMatrixBondTable) super.clone();
        // super.clone copies only the reference, so without this line both tables would share one
        // data array.
        result.data = ArrayTools.deepCopyOf(data);
        return result;
    }
}
