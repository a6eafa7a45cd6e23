package beldetia.calculations.training;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Read-only view that hides excluded rows. View index i maps to the underlying index after
 * skipping excluded rows below it.
 */
public class MatrixWrapper implements DescriptorMatrix{

    private DescriptorMatrix matrix;
    // Sorted list of rows that are removed from the calculation.
    private ArrayList <Integer> excludedRows = new ArrayList <Integer>();

    /**
     * Every mutating method throws IllegalStateException with this message.
     */
    private static final String errorMessage = "Matrix can't be modified.";

    public MatrixWrapper(DescriptorMatrix matrix) {
        this.matrix = matrix;
    }

    public boolean insertRow(int rowIndex, double[] data) {
        throw new IllegalStateException(errorMessage);
    }

    public double[] removeRow(int rowIndex) throws IndexOutOfBoundsException {
        throw new IllegalStateException(errorMessage);
    }

    /**
     * Walks the sorted exclusions, shifting the index past each excluded row at or below it. For
     * example, with excluded [1, 3], view 0 maps to 0, 1 maps to 2, and 2 maps to 4.
     */
    public double[] getRow(int rowIndex) throws IndexOutOfBoundsException {
        int realIndex = rowIndex;
        for (int i = 0; i < excludedRows.size(); i++) {
            if (excludedRows.get(i) > realIndex) {
                break;
            }
            realIndex++;
        }
        return matrix.getRow(realIndex);
    }

    public double getValueAt(int rowIndex, int colIndex) 
    throws IndexOutOfBoundsException {
        return getRow(rowIndex)[colIndex];
    }

    public void setValueAt(int rowIndex, int colIndex, double value) 
    throws IndexOutOfBoundsException {
        throw new IllegalStateException(errorMessage);
    }

    public int getColumnCount() {
        return matrix.getColumnCount();
    }

    /**
     * Assumes every excluded index exists in the underlying matrix, so each exclusion removes
     * exactly one row.
     */
    public int getRowCount() {
        return matrix.getRowCount() - excludedRows.size();
    }

    public void transpose() {
        throw new IllegalStateException(errorMessage);
    }
    
    /**
     * available=true removes the index. false adds it once, and the list is re-sorted so that
     * getRow can stop at the first larger entry.
     */
    public void setState(int rowIndex, boolean available) {
        if (available) {
            // Boxed explicitly so remove(Object) is used instead of remove(int index).
            excludedRows.remove(new Integer(rowIndex));
        } else if (!excludedRows.contains(rowIndex)) {
            excludedRows.add(rowIndex);
            Collections.sort(excludedRows);
        }
    }
    
    /**
     * Returns a list of indexes that are excluded from the fitting calculation.
     * 
     * @return a list of indexes that are excluded from the fitting calculation.
     *  Note: the indexes of the matrix could be different.
     */
    public ArrayList <Integer> getExcludedRowIndexes() {
        // Returns the live list. Changing it changes this view.
        return excludedRows;
    }

}
