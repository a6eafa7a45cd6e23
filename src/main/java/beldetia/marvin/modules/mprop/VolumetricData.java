package beldetia.marvin.modules.mprop;

import beldetia.common.util.MProgressMonitor;
import beldetia.core.spi.MPropHandlerIface;
import beldetia.formats.MolFormatException;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * This class parses and stores volumetric data (scalar field) defined on a rectangular grid in standard Gaussian Cube format.
 */
public class VolumetricData extends MProp {

    private static final String SEP = "\t";
    private static final String COMMENT1 = "Gaussian Cube file with atom data.";
    private static final String COMMENT2 = "No surface data provided.";
    private static final float BOHR_TO_ANGSTROMS_FACTOR = 0.5291772F;
    private static final float ANGSTROMS_TO_BOHR_FACTOR = 1.889726F;

    /**
     * First line read from the imported file.
     */
    public String comment1 = COMMENT1;
    /**
     * Second line read from the imported file.
     */
    public String comment2 = COMMENT2;
    /**
     * World space coordinates of the origo of the grid (location of cell [0][0][0]).
     */
    public float[] origo = new float[3];
    /**
     * The vectors of the grid for each axis x, y, z. Each array has 3 element for local grid coordinates.
     */
    public float[][] axes = new float[3][3];
    /**
     * Size of the incremental step along each axis.
     */
    public float[] step = new float[3];
    /**
     * The data points stored in a 3D float array.
     */
    public float[][][] grid = null;
    /**
     * The size of the grid along each axes:
     * size[0]: the number of steps along z axis (size of the zeroth rank of the data array).
     * size[1]: the number of steps along y axis (size of the first rank of the data array).
     * size[2]: the number of steps along x axis (size of the second rank of the data array).
     */
    public int[] size = new int[3];
    


    /**
     * Creates an empty grid with the size of 1x1x1.
     */
    public VolumetricData() {
        setDummyData();
    }

    /**
     * Parses volumetric data from a String.
     * @param sval cube file as a string
     */
    public VolumetricData(String sval) throws MolFormatException {
        this(sval, null);
    }

    /**
     * @param sval cube file as a string
     * @param pmon progress monitor or null
     * @throws beldetia.formats.MolFormatException
     */
    public VolumetricData(String sval, MProgressMonitor pmon) throws MolFormatException {
        new Parser(sval, pmon).parseVolumetricData();
        // Cube files store lengths in bohr, so origo, step and axes are scaled to angstroms here.
        // toString scales them back, and the two factors are reciprocals of each other.
        convertAfterImport(); // Converts to angstroms from bohr!
    }

    /**
     * Constructs a VolumetricData object with given grid and coordinates of the location of grid[0][0][0].
     * @param axes  3x3 array; first rank indicate x, y and z axes then, local x,y and z coordinates for each of the 3 axes are listed.
     */
    public VolumetricData(float[][] axes, float[] step, float[] origo, float[][][] grid) {
        comment1 = COMMENT1;
        comment2 = COMMENT2;
        this.axes = axes;
        this.step = step;
        this.origo = origo;
        this.grid = grid;
        size = new int[3];
        // The sizes are taken from the array shape, and grid[0] and grid[0][0] must exist. An
        // empty dimension throws ArrayIndexOutOfBoundsException. The arrays passed in are stored
        // as they are and are not copied.
        size[0] = grid.length;
        size[1] = grid[0].length;
        size[2] = grid[0][0].length;
    }

    /**
     * Creates a place holder of the size 1x1x1; each array in VolumetricData has one element to prevent NullPointerException.
     */
    private void setDummyData() {
        comment1 = COMMENT1;
        comment2 = COMMENT2;
        size[0] = 1;
        size[1] = 1;
        size[2] = 1;
        // identity matrix
        axes[0][0] = 1F;
        axes[1][1] = 1F;
        axes[2][2] = 1F;
        step[0] = 1F;
        step[1] = 1F;
        step[2] = 1F;
        grid = new float[1][1][1];
        grid[0][0][0] = 0F;
    }

    /**
     * Converts a float number in angstrom units to a float number in bohr units.
     */
    private static float convertBeforeExport(float v) {
        return v * ANGSTROMS_TO_BOHR_FACTOR;
    }

    /**
     * Converts the coordinates and grid step size of each axes from bohr units to angstroms.
     */
    private void convertAfterImport() {
        convert(BOHR_TO_ANGSTROMS_FACTOR);
    }

    /**
     * Scales the coordinates and grid step size of each axes with a constant factor.
     *
     * @param factor  a scaling factor for the coordinates of the grid
     */
    private void convert(float factor) {
        for (int i = 0; i < 3; i++) {
            origo[i] *= factor;
            step[i] *= factor;
            // converts individual step size of each axes
            for (int j = 0; j < 3; j++) {
                // Every component of each axis vector is scaled, including off-diagonal ones, so
                // that the vector directions are kept.
                axes[i][j] *= factor;
            }
        }
    }

    /**
     * Class that provides handy IO method to parse Volumetric Data.
     *
     */
    class Parser {

        int pos = 0;
        String sval = null;
        int len = 0;
        MProgressMonitor pmon = null;

        Parser(String sval, MProgressMonitor pmon) {
            this.sval = sval;
            this.len = sval.length();
            this.pmon = pmon;
        }

        void parseVolumetricData() throws MolFormatException {
            initProgress();

            parseComments();
            // Whitespace after the two comment lines is skipped so that readFloat starts on the
            // first token. Each read also skips the whitespace that follows its own token.
            pos = findWordStart();
            parseOrigo();
            setProgress(5);
            parseAxes();
            setProgress(10);
            parseGrid();
            setProgress(100);
        }

        /**
         * Comments form the first 2 lines of the file; they are stored in the comment1 and comment2 fields.
         */
        void parseComments() throws MolFormatException {
            comment1 = readLine();
            comment2 = readLine();
        }

        void parseOrigo() throws MolFormatException {
            origo[0] = readFloat();
            origo[1] = readFloat();
            origo[2] = readFloat();
        }

        void parseAxes() throws MolFormatException {
            for (int i = 0; i < 3; i++) {
                // reading in reverse!?
                size[2 - i] = Math.abs(readInteger());
                // read orientation vectors; only parallel to the axes for the standard format
                axes[i][0] = readFloat();
                axes[i][1] = readFloat();
                axes[i][2] = readFloat();
                // read the size of the step
                // the assumtion for the normal cube format: same step size for each axes
                step[i] = axes[i][i];
            }
        }

        void parseGrid() throws MolFormatException {
            checkGridSize();
            // The grid is indexed [z][y][x], while the file lists x fastest in the header and z
            // fastest in the data. size[0] is therefore the z count.
            grid = new float[size[0]][size[1]][size[2]];

            // show one progress bar for each xy slice
            int pl = size[2] > 0 ? 90 / size[2] : 0;

            // the input file arranges the values in the grid in a loop:
            // a block of size[0] values is read (can be wrapped on subsequent lines)
            // size[1] of these blocks are read (each block corresponds to the z values along a row of the grid,
            // z is the dimension with fastest order)
            // this group of blocks correspond to the first slice of the gird (size[0]x size[1] grid)
            // size[2] of these slices are read to obtain the full data set
            for (int ix = 0; ix < size[2]; ix++) {
                for (int iy = 0; iy < size[1]; iy++) {
                    for (int iz = 0; iz < size[0]; iz++) {
                        // The innermost loop runs over the first array index, so consecutive
                        // values in the file fill grid[iz] for a fixed iy and ix. This order must
                        // match convertGridToString so that a written file reads back unchanged.
                        grid[iz][iy][ix] = readFloat();
                    }
                }
                // Progress moves from 10 toward 100 in slices of pl per x slice. Integer division
                // means it may stop short of 100 until the final setProgress(100).
                setProgress(10 + ix * pl);
            }
        }

        /**
         * Checks that the grid dimensions are non-negative and that the remaining
         * input can hold the declared number of values (each value takes at least
         * one character and is separated from the next one by whitespace).
         */
        private void checkGridSize() throws MolFormatException {
            // Lower bound on how many values the rest of the input can hold: each value takes at
            // least one character plus one separator, so n characters hold at most (n+1)/2 values.
            // With 11 characters left, at most 6 values fit. The long arithmetic avoids int
            // overflow.
            long available = ((long) len - pos + 1) / 2;
            for (int i = 0; i < 3; i++) {
                // A negative size would make the array allocation fail, and a size larger than the
                // remaining input can never be filled. Both are reported as format errors at the
                // current position.
                if (size[i] < 0 || size[i] > available) {
                    throw new MolFormatException("invalid grid size: " + size[i] + " at position: " + pos);
                }
            }
            // The product is checked in two steps as longs, so a huge size[0]*size[1]*size[2]
            // cannot wrap around and slip past the bound. A bad header is rejected before the grid
            // array is allocated.
            long count = (long) size[0] * size[1];
            if (count > available || count * size[2] > available) {
                throw new MolFormatException("grid size exceeds the provided data at position: " + pos);
            }
        }

        /**
         * Returns the position of the next whitespace.
         */
        private int findWordEnd() {
            int i = pos;
            for (; i < len; i++) {
                if (Character.isWhitespace(sval.charAt(i))) {
                    break;
                }
            }
            return i;
        }

        /**
         * Returns the position of the next non-whitespace character.
         */
        private int findWordStart() {
            int i = pos;
            for (; i < len; i++) {
                if (!Character.isWhitespace(sval.charAt(i))) {
                    break;
                }
            }
            return i;
        }

        /**
         * Returns the position of the next end-of-line.
         */
        private int findLineEnd() {
            int i = pos;
            for (; i < len; i++) {
                if (sval.charAt(i) == '\n') {
                    break;
                }
            }
            return i;
        }

        private int readInteger() throws MolFormatException {
            int i = pos;
            pos = findWordEnd();
            int result = 0;
            try {
                // If the token is empty because the input has ended, parsing fails with a
                // NumberFormatException. That is rethrown as MolFormatException along with the
                // offset where the token started.
                result = Integer.parseInt(sval.substring(i, pos));
            } catch (NumberFormatException e) {
                throw new MolFormatException(sval.substring(i, pos) + " - integer expected at position: " + i);
            }
            pos = findWordStart();
            return result;
        }

        private float readFloat() throws MolFormatException {
            int i = pos;
            pos = findWordEnd();
            float result = 0;
            try {
                result = Float.parseFloat(sval.substring(i, pos));
            } catch (NumberFormatException e) {
                throw new MolFormatException(sval.substring(i, pos) + " - float expected at position: " + i);
            }
            pos = findWordStart();
            return result;
        }

        private String readLine() throws MolFormatException {
            int i = pos;
            pos = findLineEnd();
            String line = sval.substring(i, pos);
            // Steps past the '\n' only if one was found, so pos never goes beyond len. A '\r'
            // before the '\n' stays part of the returned line.
            if (pos < len) {
                pos++;
            }
            return line;
        }

        private void initProgress() {
            if (pmon != null) {
                pmon.initProgressMonitor("Reading volumetric data", 0, 100);
            }
        }

        private void setProgress(int i) {
            if (pmon != null) {
                pmon.setProgressValue(i);
            }
        }
    }

    /**
     * Exports the volumetric data formatted according to fmt.
     * @param fmt - supported volumetric data formats:
     * <ul>
     * <li>cube: Gaussian Cube File (extensions: .cub, .gup, .cube, .cg).</li>
     * </ul>
     * @param flags - formatting sub-type of the selected format. Currently there are no any supported subtypes for VolumetricData, thus this value should be set to 0.
     * @deprecated: use <code>MPropHandler::convertToString</code> instead
     */
    @Deprecated
    public String convertToString(String fmt, int flags) throws IllegalArgumentException {
        // The handler is loaded by class name at run time, and the flags argument is not used.
        MPropHandlerIface handler = (MPropHandlerIface) MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, fmt);
    }

    /**
     * Exports the data to standard Gaussian Cube format output.
     * The coordinates and the axes are converted from angstroms to bohr units.
     */
    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append(comment1 + "\n" + comment2);
        // origo line: start coordinates of the axes along the axes directions
        b.append( "\n"  + convertBeforeExport(origo[0]) + SEP + convertBeforeExport(origo[1]) + SEP + convertBeforeExport(origo[2]) );
        // axes lines: size + point vectors
        b.append( "\n"  + size[2] + SEP + convertBeforeExport(axes[0][0]) + SEP + convertBeforeExport(axes[0][1]) + SEP + convertBeforeExport(axes[0][2]) );
        b.append( "\n"  + size[1] + SEP + convertBeforeExport(axes[1][0]) + SEP + convertBeforeExport(axes[1][1]) + SEP + convertBeforeExport(axes[1][2]) );
        b.append( "\n"  + size[0] + SEP + convertBeforeExport(axes[2][0]) + SEP + convertBeforeExport(axes[2][1]) + SEP + convertBeforeExport(axes[2][2]) );
        
        b.append( "\n" );
        b.append( convertGridToString() );

        return new String(b);

    }

    /**
     * Converts the data points from 3D (three dimensional) grid into string representation as 6 values per line.
     * @return e.g.:
     * <pre>
     * 6.52503E01 6.84144E01 7.11153E01 7.34145E01 7.53632E01 7.70055E01
     * 6.34140E01 6.62600E01 6.86431E01 7.06394E01 7.23229E01 7.37624E01
     * ...
     * </pre>
     */
    public String convertGridToString() {
        DecimalFormat df = new DecimalFormat("0.00000E00", DecimalFormatSymbols.getInstance(Locale.US));
        StringBuffer s = new StringBuffer();
        int k = 0;
        for (int ix = 0; ix < size[2]; ix++) {
            for (int iy = 0; iy < size[1]; iy++) {
                for (int iz = 0; iz < size[0]; iz++) {
                    // add whitespace (1 or 2) depending on whether value is > or < 0
                    s.append(grid[iz][iy][ix] > 0 ? "  " : " ");
                    s.append(df.format(grid[iz][iy][ix]));
                    // use 6 values per line
                    if (++k == 6) {
                        s.append("\n");
                        k = 0;
                    }
                }
            }
        }
        // check if the last character is the end-of-line
        if (s.charAt(s.length() - 1) != '\n') {
            s.append("\n");
        }
        return s.toString();
    }

    /**
     * Returns this.
     */
    @Override
    public Object getPropValue() {
        return this;
    }

    /**
     * Returns the name of this property.
     */
    @Override
    public String getPropType() {
        return "VolumetricData";
    }

    /**
     * Returns the datatype of the XSD conform data format of the value of this property.
     */
    @Override
    public String getPropXSDType() {
        return "ENTITY";
    }

    @Override
    public MProp cloneProp() {
        // Starts from the 1x1x1 dummy so that the fixed-length origo, axes, step and size arrays
        // exist. The grid is then replaced with a deep copy of the current data.
        VolumetricData vd = new VolumetricData();
        vd.comment1 = comment1;
        vd.comment2 = comment2;
        for (int i = 0; i < origo.length; i++) {
            vd.origo[i] = origo[i];
        }
        for (int i = 0; i < axes.length; i++) {
            for (int j = 0; j < axes[i].length; j++) {
                vd.axes[i][j] = axes[i][j];
            }
        }
        for (int i = 0; i < step.length; i++) {
            vd.step[i] = step[i];
        }
        for (int i = 0; i < size.length; i++) {
            vd.size[i] = size[i];
        }
        // The new grid is sized from size, while the copy loop follows the source grid's own
        // lengths. The two must agree, or arraycopy fails.
        vd.grid = new float[size[0]][size[1]][size[2]];
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                System.arraycopy(grid[i][j], 0, vd.grid[i][j], 0, grid[i][j].length);
            }
        }

        return vd;
    }
}
