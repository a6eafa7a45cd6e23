package beldetia.core;

/**
 * Constants and rules of the periodic table that do not need the element data files: atomic
 * numbers of frequently named elements and the column (group) of an element.
 */
public class ChemConst {

    /** Atomic number of hydrogen. */
    public static final int H = 1;
    /** Atomic number of nitrogen. */
    public static final int N = 7;
    /** Atomic number of oxygen. */
    public static final int O = 8;

    /**
     * Returns the column (IUPAC group, 1..18) of the element in the periodic table. Lanthanides
     * (57-71) and actinides (89-103) are in column 3.
     *
     * @param atno atomic number
     * @return the column, or 0 if atno is not an element of periods 1..7
     */
    public static int getColumn(int atno) {
        if (atno < 1 || atno > 118) {
            return 0;
        }
        if (atno == 1) {
            return 1;
        }
        if (atno == 2) {
            return 18;
        }
        if (atno <= 18) {
            // periods 2 and 3: two s-block columns, then the p block (13..18)
            int i = (atno - 3) % 8;
            // Periods 2 and 3 have eight elements each. Boron (5) gives i = 2 and column 13;
            // sodium (11) gives i = 0 and column 1.
            return i < 2 ? i + 1 : i + 11;
        }
        if (atno <= 54) {
            // periods 4 and 5: 18 columns each
            return (atno - 19) % 18 + 1;
        }
        // periods 6 and 7: 32 elements each, the f block is placed in column 3
        int start = atno <= 86 ? 55 : 87;
        int i = atno - start;
        if (i < 2) {
            return i + 1;
        }
        // i from 2 to 16 covers the 15 lanthanides (57-71) or actinides (89-103), all of which go
        // to column 3.
        if (i < 17) {
            return 3;
        }
        // Hafnium (72) gives i = 17 and column 4; radon (86) gives i = 31 and column 18.
        return i - 13;
    }
}
