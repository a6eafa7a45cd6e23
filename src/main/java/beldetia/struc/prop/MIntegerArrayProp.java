/*
 * Holds an array of int values, built from a copied array or parsed from delimited text. The field
 * is transient, so readObject and writeObject carry it as a length followed by each int.
 * getIntArray hands out the live array, while cloneProp makes an independent copy.
 */
package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.StringTokenizer;

@PublicAPI
public class MIntegerArrayProp extends MProp {
    private static final long serialVersionUID = 6651869314046996057L;

    private transient int[] intValues;


    /**
     * The input is copied, so later changes to x don't reach this prop.
     */
    public MIntegerArrayProp(int[] x) {
        int n = x.length;
        System.arraycopy(x, 0, intValues = new int[n], 0, n);
    }


    public MIntegerArrayProp(String sval, int size, int c) throws IllegalArgumentException {
        // A c of -1 selects whitespace as delimiters; any other value is the single delimiter
        // character, e.g. ',' for "1,2,3".
        StringTokenizer st = new StringTokenizer(sval, (c != -1) ? String.valueOf((char)c) : " \t\r\n");
        try {
            int[] x;
            // Exactly size tokens are read. Extra tokens are ignored, and too few make nextToken
            // throw NoSuchElementException.
            if (size >= 0) { // fixed length arrays
                x = new int[size];
                for (int i = 0; i < size; i++) {
                    x[i] = Integer.parseInt(st.nextToken());
                }
            } else { // variable length arrays
                // Starts with room for 16 values; the loop below grows the buffer as needed.
                x = new int[16];
                int n = 0;
                while (st.hasMoreTokens()) {
                    // The buffer doubles when full. With 20 tokens it grows from 16 to 32 at the
                    // seventeenth and is cut back to 20 below.
                    if (n == x.length) {
                        int[] y = new int[x.length * 2];
                        System.arraycopy(x, 0, y, 0, n);
                        x = y;
                    }
                    x[n] = Integer.parseInt(st.nextToken());
                    n++;
                }
                if (n != x.length) {
                    int[] y = new int[n];
                    System.arraycopy(x, 0, y, 0, n);
                    x = y;
                }
            }
            intValues = x;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(ex);
        }
    }


    public int getPropArraySize() {
        return intValues.length;
    }


    /**
     * @deprecated
     */
    public String convertToString(String fmt, int flags) {
        MPropHandlerIface handler = (MPropHandlerIface)MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, fmt);
    }


    public Object getPropValue() {
        return intValues;
    }


    /**
     * Returns the live array, so writes to it change this prop.
     */
    public final int[] getIntArray() {
        return intValues;
    }


    public String getPropType() {
        return "integer";
    }


    public String getPropXSDType() {
        return "integer";
    }


    /**
     * Goes through the copying constructor, so the clone owns its own array.
     */
    public MProp cloneProp() {
        return new MIntegerArrayProp(intValues);
    }


    public Object clone() {
        return cloneProp();
    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int n = in.readInt();
        int[] x = new int[n];
        for (int i = 0; i < n; i++) {
            x[i] = in.readInt();
        }
        intValues = x;
    }


    private void writeObject(ObjectOutputStream out) throws IOException {
        int[] x = intValues;
        out.writeInt(x.length);
        for (int i = 0; i < x.length; i++) {
            out.writeInt(x[i]);
        }
    }


    public boolean equals(Object o) {
        if (o instanceof MIntegerArrayProp) {
            MIntegerArrayProp p = (MIntegerArrayProp)o;
            if (Arrays.equals(intValues, p.intValues)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Arrays equal under Arrays.equals have equal length, so this stays consistent with equals.
     */
    public int hashCode() {
        return getPropArraySize();
    }


    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < intValues.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(intValues[i]);
        }
        return sb.toString();
    }
}
