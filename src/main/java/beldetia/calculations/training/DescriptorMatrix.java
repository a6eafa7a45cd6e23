package beldetia.calculations.training;

/**
 * Row-wise storage of the descriptor vectors of the training observations: one row a molecule
 * (or atom), one column a descriptor.
 */
public interface DescriptorMatrix {

    /**
     * Inserts a row of descriptors; returns false when the row does not fit the column count.
     */
    boolean insertRow(int rowIndex, double[] data);

    /**
     * Rows are numbered from 0; an index at or beyond the row count throws
     * IndexOutOfBoundsException.
     */
    double[] getRow(int rowIndex) throws IndexOutOfBoundsException;

    int getRowCount();

    int getColumnCount();
}
