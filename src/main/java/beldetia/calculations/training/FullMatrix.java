package beldetia.calculations.training;

import java.util.ArrayList;

/**
 * Implementation of {@link DescriptorMatrix} using an {@link ArrayList} of
 * arrays.
 */
public class FullMatrix implements DescriptorMatrix {

    /**
     * Each element is one row, and every row inserted through insertRow has exactly columnCount
     * values.
     */
    private ArrayList<double[]> rows;
    private int columnCount;
    private int rowCount;

    /**
     * Creates a new empty matrix with the given number of columns.
     * @param columnCount the number of columns of the matrix.
     */
    public FullMatrix(int columnCount) {
        // Starts with no rows. Rows are added later with insertRow.
        this.columnCount = columnCount;
        rowCount = 0;
        rows = new ArrayList<double[]>();
    }

    /**
     * Creates a new empty matrix with the given size.
     * @param rowCount the number of rows of the matrix.
     * @param columnCount the number of columns of the matrix.
     */
    public FullMatrix(int rowCount, int columnCount) {
        this.columnCount = columnCount;
        this.rowCount = rowCount;
        rows = new ArrayList<double[]>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            rows.add(new double[columnCount]);
        }
    }
    
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Returns the stored array itself, so writes to it change the matrix.
     */
    public double[] getRow(int rowIndex) throws IndexOutOfBoundsException {
        return rows.get(rowIndex);
    }

    public int getRowCount() {
        return rowCount;
    }
    
    public double getValueAt(int rowIndex, int colIndex)
    throws IndexOutOfBoundsException {
        return rows.get(rowIndex)[colIndex];
    }
    
    /**
     * Returns false and leaves the matrix unchanged when data.length differs from columnCount. An
     * index below 0 or above rowCount appends the row at the end instead of failing.
     */
    public boolean insertRow(int rowIndex, double[] data) {
        if (data.length != columnCount) {
            return false;
        }

        if (rowIndex < 0 || rowIndex > rowCount) {
            rowIndex = rowCount;
        }

        // The array is stored by reference, so later changes by the caller show up in the matrix.
        rows.add(rowIndex, data);
        rowCount++;

        return true;
    }
    
    public double[] removeRow(int rowIndex) throws IndexOutOfBoundsException {
        // If the index is invalid, ArrayList.remove throws here, before rowCount is decremented,
        // so the count stays in step.
        double[] values = rows.remove(rowIndex);
        rowCount--;
        return values;
    }
    
    public void setValueAt(int rowIndex, int colIndex, double value)
    throws IndexOutOfBoundsException {
        rows.get(rowIndex)[colIndex] = value;
    }
    
    /**
     * Builds a new columnCount x rowCount list and then swaps the counts. For example, 2 rows of 3
     * values become 3 rows of 2 values, with new[i][j] = old[j][i].
     */
    public void transpose() {
        ArrayList<double[]> tmpElements = new ArrayList<double[]>(columnCount);
        for (int i = 0; i < columnCount; i++) {
            tmpElements.add(i, new double[rowCount]);
            for (int j = 0; j < rowCount; j++) {
                tmpElements.get(i)[j] = rows.get(j)[i];
            }
        }
        rows = tmpElements;
        int tmp = rowCount;
        rowCount = columnCount;
        columnCount = tmp;
    }

    /**
     * Returns the string representation of the matrix 
     * @return the string representation of the matrix 
     */
    public String toString() {
        // Each value is followed by a tab, including the last one in a row, and each row ends with
        // a newline. An empty matrix gives "".
        StringBuffer matrixImage = new StringBuffer();
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                matrixImage.append(rows.get(i)[j] + "\t");
            }
            matrixImage.append("\n");
        }
        return matrixImage.toString();
    }

}
