/*
 * Stores a row-major matrix of doubles in a random-access file, 8 bytes per value with the most
 * significant byte first, so cell (r, c) starts at byte (r*columnCount+c)*8. Column and row counts
 * live only in memory: the first row inserted into an empty matrix fixes the column count, and
 * rows of any other length are rejected. Inserting and removing rows copy every following row one
 * slot through the file. Transposing rebuilds the data in a new temporary file.
 */
package beldetia.calculations.training;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CachedMatrix implements DescriptorMatrix {

    /**
     * Left null if the temporary file cannot be created.
     */
    private RandomAccessFile cache;

    /**
     * Kept in memory, not in the file, so a matrix built on an existing file starts with zero rows
     * and zero columns.
     */
    private int columnCount;

    private int rowCount;

    public CachedMatrix() {
        try {
            File temp = File.createTempFile("descriptor", "");
            temp.deleteOnExit();
            cache = new RandomAccessFile(temp, "rw");
        } catch (IOException e) {
        }
    }

    public CachedMatrix(final RandomAccessFile cache) {
        this.cache = cache;
    }

    /**
     * @inheritDoc
     */
    public boolean insertRow(int rowIndex, final double[] data) {

        // An empty matrix adopts the new row's length as its column count. This has to happen
        // before the row count grows, because seekTo checks against both counts.
        if (getRowCount() == 0) {
            setColumnCount(data.length);
        } else if (getColumnCount() != data.length) {
            return false;
        }

        // Any index that is negative or past the end appends, so -1 means append; transpose relies
        // on this.
        if (rowIndex < 0 || rowIndex > getRowCount()) {
            rowIndex = getRowCount();
        }

        // Raised before seeking, because seekTo rejects rows at or beyond the row count. It is
        // rolled back if an I/O error follows.
        setRowCount(getRowCount() + 1);

        try {

            // Grows the file by half plus one byte, to at least 8 bytes, in a single step, for
            // example 0 to 8 and 8 to 13. Later writes past the end extend the file further as
            // needed.
            if (cache.length() < getRowCount() * getColumnCount() * 8) {
                // allocates new row counts and a few more
                cache.setLength(Math.max(8, cache.length() * 3 / 2 + 1));
            }

            // Copies rows back to front so that no row is overwritten before it has moved.
            // Example: with rows 0 to 2, inserting at 1 sets the count to 4, copies row 2 to 3 and
            // row 1 to 2, then writes the new row at 1.
            for (int i = getRowCount() - 2; i >= rowIndex; --i) {
                shiftRight(i);
            }

            seekTo(rowIndex, 0);
            cache.write(doubleArraytoByteArray(data));
            return true;
        } catch (IOException e) {
            setRowCount(getRowCount() - 1);
            return false;
        }

    }

    public boolean setRow(int rowIndex, final double[] data) {
        // Only overwrites an existing row and never adds one, so rowIndex must be below the row
        // count.
        if (rowIndex >= rowCount) {
            return false;
        }

        if (getRowCount() == 0) {
            setColumnCount(data.length);
        } else if (getColumnCount() != data.length) {
            return false;
        }


        try {
            seekTo(rowIndex, 0);
            cache.write(doubleArraytoByteArray(data));
            return true;
        } catch (IOException e) {
            return false;
        }

    }

    /**
     * The target slot must lie within the row count, which insertRow ensures by raising the count
     * before it shifts.
     */
    private void shiftRight(final int rowIndex) throws IOException {
        final double[] data = getRow(rowIndex);
        seekTo(rowIndex + 1, 0);
        cache.write(doubleArraytoByteArray(data));
    }

    private void shiftLeft(final int rowIndex) throws IOException {
        final double[] data = getRow(rowIndex);
        seekTo(rowIndex - 1, 0);
        cache.write(doubleArraytoByteArray(data));
    }

    /**
     * @inheritDoc
     */
    public double[] removeRow(int rowIndex) throws IndexOutOfBoundsException {

        if (rowIndex >= getRowCount()) {
            throw new IndexOutOfBoundsException();
        }

        double[] data = getRow(rowIndex);

        try {
            // Copies rows front to back, one slot left, which overwrites the removed row. The last
            // slot keeps its old bytes but falls outside the reduced row count. On an I/O error
            // null is returned and the count still drops.
            for (int i = rowIndex + 1; i < getRowCount(); ++i) {
                shiftLeft(i);
            }
        } catch (IOException e) {
            data = null;
        }

        setRowCount(getRowCount() - 1);
        return data;
    }

    /**
     * @inheritDoc
     */
    public double[] getRow(final int rowIndex) throws IndexOutOfBoundsException {
        if (getRowCount() <= rowIndex) {
            throw new IndexOutOfBoundsException();
        }

        double[] data = new double[getColumnCount()];
        try {

            data = new double[getColumnCount()];
            seekTo(rowIndex, 0);
            byte[] value = new byte[getColumnCount() * 8];
            cache.read(value);

            data = byteArraytoDoubleArray(value);

        } catch (IOException e) {
            data = null;
        }
        return data;
    }

    private void seekTo(int row, int col) throws IndexOutOfBoundsException, IOException {

        if (!(getRowCount() > row && getColumnCount() > col)) {
            throw new IndexOutOfBoundsException();
        }

        // Uses int arithmetic. Example: with 3 columns, cell (2, 1) starts at (2*3+1)*8 = 56.
        cache.seek((row * columnCount + col) * 8);

    }

    /**
     * @inheritDoc
     */
    public double getValueAt(final int rowIndex, final int colIndex)
            throws IndexOutOfBoundsException {

        // I/O errors give NaN, while bad indices still throw from seekTo.
        double data = Double.NaN;

        try {
            seekTo(rowIndex, colIndex);
            data = cache.readDouble();
        } catch (IOException e) {
        }

        return data;
    }

    /**
     * @inheritDoc
     */
    public void setValueAt(final int rowIndex, final int colIndex, final double value)
            throws IndexOutOfBoundsException {

        try {
            seekTo(rowIndex, colIndex);
            cache.writeDouble(value);
        } catch (IOException e) {
        }

    }

    /**
     * @inheritDoc
     */
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * @inheritDoc
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * @inheritDoc
     */
    public void transpose() {
        // pretty simple transpose, kind of lame
        CachedMatrix tmpMatrix = new CachedMatrix();

        // Reads each column cell by cell and appends it as a row of a new temporary matrix, so a
        // 2x3 matrix becomes 3x2. The counts and the file are then taken over from the new matrix.
        for (int i = 0; i < columnCount; ++i) {

            final double[] data = new double[rowCount];
            for (int j = 0; j < rowCount; ++j) {
                data[j] = getValueAt(j, i);
            }
            tmpMatrix.insertRow(-1, data);
        }

        // copies temporary matrix values into the current one
        columnCount = tmpMatrix.columnCount;
        rowCount = tmpMatrix.rowCount;
        cache = tmpMatrix.cache;

    }

    /**
     * Store the columncount into a property
     * 
     * @param count new columncount
     */
    private void setColumnCount(final int count) {
        columnCount = count;
    }

    /**
     * Store the rowcount into a property
     * 
     * @param count new rowcount
     */
    private void setRowCount(final int count) {
        rowCount = count;
    }

    private static byte[] doubleArraytoByteArray(final double[] data) {
        if (data == null) {
            return null;
        }

        byte[] byts = new byte[data.length * 8];

        for (int i = 0; i < data.length; i++) {
            // Writes the raw IEEE bits with the most significant byte first, the same layout
            // readDouble and writeDouble use. Single-cell access therefore matches whole-row
            // access.
            System.arraycopy(longToByteArray(Double.doubleToLongBits(data[i])), 0, byts, i * 8, 8);
        }

        return byts;
    }

    private static byte[] longToByteArray(final long data) {
        return new byte[] { (byte) ((data >> 56) & 0xff), (byte) ((data >> 48) & 0xff),
                (byte) ((data >> 40) & 0xff), (byte) ((data >> 32) & 0xff),
                (byte) ((data >> 24) & 0xff), (byte) ((data >> 16) & 0xff),
                (byte) ((data >> 8) & 0xff), (byte) ((data >> 0) & 0xff), };
    }

    private static double[] byteArraytoDoubleArray(final byte[] data) {
        if (data == null) {
            return null;
        }

        // Integer division drops any trailing bytes that do not fill a whole double.
        final double[] result = new double[data.length / 8];

        for (int i = 0; i < result.length; i++) {
            final byte[] tmp = new byte[8];
            System.arraycopy(data, i * 8, tmp, 0, 8);
            result[i] = Double.longBitsToDouble(toLong(tmp));
        }

        return result;
    }

    /**
     * Returns 0 for null or for arrays that are not exactly 8 bytes long.
     */
    public static long toLong(final byte[] data) {
        if (data == null || data.length != 8) {
            return 0x0;
        }

        // The 0xff mask keeps negative bytes from sign-extending; for example, byte -128 becomes
        // 128 before the shift.
        return ((long) (0xff & data[0]) << 56) | ((long) (0xff & data[1]) << 48)
                | ((long) (0xff & data[2]) << 40) | ((long) (0xff & data[3]) << 32)
                | ((long) (0xff & data[4]) << 24) | ((long) (0xff & data[5]) << 16)
                | ((long) (0xff & data[6]) << 8) | ((long) (0xff & data[7]) << 0);
    }
}
