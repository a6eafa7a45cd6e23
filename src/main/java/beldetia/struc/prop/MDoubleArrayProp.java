/*
 * Holds a double array as an MProp, built either from a caller's array, which is copied, or by
 * tokenizing text into doubles. toString joins the values with spaces, which the text constructor
 * reads back when given a size of -1 and c = -1. Equality compares contents with Arrays.equals,
 * while the hash uses only the length. Serialization writes a length prefix followed by each
 * double through the private readObject/writeObject pair.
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

/**
 * Molecular property representation of a double value array.
 */
@PublicAPI
public class MDoubleArrayProp extends MProp {
    private static final long serialVersionUID = -5670039985685584647L;
    /**
     * Transient because writeObject and readObject store it as a length followed by its doubles.
     */
    private transient double[] doubleValues;

    /**
     * Copies the argument so the caller's array stays independent; a null array throws on
     * x.length.
     */
    public MDoubleArrayProp(double[] x) {
        int n = x.length;
        System.arraycopy(x, 0, doubleValues = new double[n], 0, n);
    }

    /**
     * Splits on the single character c, or on any whitespace when c is -1; for example, "1;2;3"
     * with c = ';' yields three tokens.
     */
    public MDoubleArrayProp(String sval, int size, int c) throws IllegalArgumentException {
        StringTokenizer st = new StringTokenizer(sval,
                (c != -1) ? String.valueOf((char) c) : " \t\r\n");
        try {
            double[] x;
            // With a non-negative size, reads exactly that many tokens and ignores any extras; too
            // few tokens make nextToken throw NoSuchElementException, which is not wrapped.
            if (size >= 0) {
                x = new double[size];
                for (int i = 0; i < size; ++i) {
                    x[i] = Double.valueOf(st.nextToken()).doubleValue();
                }
            } else {
                // With a negative size, reads every token into a buffer that starts at 16 slots
                // and doubles when full; 20 tokens grow it to 32 on the 17th value.
                x = new double[16];
                int n = 0;
                while (st.hasMoreTokens()) {
                    if (n == x.length) {
                        double[] y = new double[x.length * 2];
                        System.arraycopy(x, 0, y, 0, n);
                        x = y;
                    }
                    x[n] = Double.valueOf(st.nextToken()).doubleValue();
                    ++n;
                }
                // Trims the buffer to the count actually read, so 20 tokens give a 20-element
                // array and an empty string gives a 0-length array.
                if (n != x.length) {
                    double[] y = new double[n];
                    System.arraycopy(x, 0, y, 0, n);
                    x = y;
                }
            }
            doubleValues = x;
        } catch (NumberFormatException ex) {
            // A token that is not a number surfaces as an IllegalArgumentException.
            throw new IllegalArgumentException(ex);
        }
    }

    public int getPropArraySize() {
        return doubleValues.length;
    }

    @Deprecated
    public String convertToString(String fmt, int flags) {
        MPropHandlerIface handler =
                (MPropHandlerIface) MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, fmt);
    }

    public Object getPropValue() {
        // Hands out the internal array itself, so writing to it changes this prop's equality and
        // string form.
        return doubleValues;
    }

    public final double[] getDoubleArray() {
        return doubleValues;
    }

    public String getPropType() {
        return "double";
    }

    public String getPropXSDType() {
        return "double";
    }

    /**
     * Routes through the copying constructor, so the clone gets its own array.
     */
    public MProp cloneProp() {
        return new MDoubleArrayProp(doubleValues);
    }

    public Object clone() {
        return cloneProp();
    }

    /**
     * Reads the int length and then that many doubles, mirroring writeObject; a 2-element array
     * takes 4 + 16 bytes.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int n = in.readInt();
        double[] x = new double[n];
        for (int i = 0; i < n; ++i) {
            x[i] = in.readDouble();
        }
        doubleValues = x;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        double[] x = doubleValues;
        out.writeInt(x.length);
        for (int i = 0; i < x.length; ++i) {
            out.writeDouble(x[i]);
        }
    }

    /**
     * Arrays.equals compares doubles by bit pattern, so NaN matches NaN but 0.0 and -0.0 differ.
     */
    public boolean equals(Object o) {
        if (o instanceof MDoubleArrayProp) {
            MDoubleArrayProp p = (MDoubleArrayProp) o;
            if (Arrays.equals(getDoubleArray(), p.getDoubleArray())) {
                return true;
            }
        }
        return false;
    }

    public int hashCode() {
        // Uses only the length, so equal arrays always hash alike.
        return getPropArraySize();
    }

    /**
     * Separates values with single spaces using Double.toString; for example, {1, 2.5} becomes
     * "1.0 2.5".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < doubleValues.length; ++i) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(doubleValues[i]);
        }
        return sb.toString();
    }
}
