/*
 * Writes query atom properties into a label buffer as a property name followed by an encoded
 * value, and writes query aromaticity codes. Both appendQProp methods return whether anything was
 * written.
 */
package beldetia.struc.util.atomutil;

import beldetia.struc.MolAtom;

class LabelHelper {
    /**
     * Appends queryable atom properties to the string buffer
     * @param s StringBuffer
     * @param c char
     * @param x int
     * @return boolean
     */
    static boolean appendQProp(StringBuffer s, char c, int x) {
        // A value of -1 means unset, and nothing is written. Values 256, 255 and 257 write only
        // the letter, the letter with '-', and the letter with '+'. Any other value below -2 still
        // writes the letter and returns true.
        if (x != -1) {
            s.append(c);
            if (x == 256) {
            } else if (x == 255) {
                s.append('-');
            } else if (x == 257) {
                s.append('+');
            } else if (x >= 0) {
                s.append(String.valueOf(x));
            } else if (x == -2) {
                s.append('*');
            }
            return true;
        }
        return false;
    }

    static boolean appendQProp(MolAtom ma, StringBuffer qlbuf, String queryProp) {
        int v = ma.getQPropAsInt(queryProp);
        if (v != -1) {
            qlbuf.append(queryProp);
            // "u" is written as its name alone, without a value.
            if (queryProp.equals("u")) {
                return true;
            }
            qlbuf.append(v == -2 ? "*" : String.valueOf(v));
            return true;
        } else {
            return false;
        }
    }

    /**
     * The values map as 1 to "a", 2 to "A" and 3 to "A,a"; any other value appends nothing.
     */
    static void appendQueryAromaticity(StringBuffer s, int arom) {
        if (arom == 2) {
            s.append("A");
        } else if (arom == 1) {
            s.append("a");
        } else if (arom == 3) {
            s.append("A,a");
        }
    }
}
