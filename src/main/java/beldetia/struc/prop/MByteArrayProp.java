/*
 * Holds a byte array as an MProp, built either from a caller's array, which is copied, or from
 * Base64 text. toString encodes back to Base64, so the text constructor and toString form a round
 * trip. Equality compares contents, while the hash uses only the length. Serialization writes a
 * length prefix followed by each byte through the private readObject/writeObject pair.
 */
package beldetia.struc.prop;

import beldetia.common.util.Base64Util;
import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

/**
 * Molecular property representation of a byte array, stored as Base64 text.
 */
public class MByteArrayProp extends MProp {
    private static final long serialVersionUID = -4046371792715339701L;
    /**
     * Transient because writeObject and readObject store it as a length followed by its bytes.
     */
    private transient byte[] byteValues;

    /**
     * Copies the argument so later edits to the caller's array do not reach this prop; a null
     * array throws on x.length.
     */
    public MByteArrayProp(byte[] x) {
        int n = x.length;
        System.arraycopy(x, 0, byteValues = new byte[n], 0, n);
    }

    /**
     * Only sval is used; size and c play no part in decoding.
     */
    public MByteArrayProp(String sval, int size, int c) throws IllegalArgumentException {
        // Important: no need to know the data's original type (int, float)
        try {
            byteValues = Base64Util.decode(sval);
        } catch (IOException e) {
            // A Base64 decoding failure surfaces as an IllegalArgumentException that wraps the
            // IOException.
            throw new IllegalArgumentException(e);
        }
    }

    public int getPropArraySize() {
        return byteValues.length;
    }

    @Deprecated
    public String convertToString(String fmt, int flags) {
        MPropHandlerIface handler =
                (MPropHandlerIface) MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, fmt);
    }

    public Object getPropValue() {
        // Hands out the internal array itself, so writing to it changes this prop, including its
        // equality and toString.
        return byteValues;
    }

    public final byte[] getByteArray() {
        return byteValues;
    }

    public String getPropType() {
        return "byte";
    }

    public String getPropXSDType() {
        return "byte";
    }

    /**
     * Routes through the copying constructor, so the clone gets its own array.
     */
    public MProp cloneProp() {
        return new MByteArrayProp(byteValues);
    }

    public Object clone() {
        return cloneProp();
    }

    /**
     * Reads the int length first and then that many bytes, mirroring writeObject; a 3-byte value
     * takes 4 + 3 bytes.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int n = in.readInt();
        byte[] x = new byte[n];
        for (int i = 0; i < n; ++i) {
            x[i] = in.readByte();
        }
        byteValues = x;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        byte[] x = byteValues;
        out.writeInt(x.length);
        for (int i = 0; i < x.length; ++i) {
            out.writeByte(x[i]);
        }
    }

    /**
     * Compares contents element by element with Arrays.equals, not by array identity.
     */
    public boolean equals(Object o) {
        if (o instanceof MByteArrayProp) {
            MByteArrayProp p = (MByteArrayProp) o;
            if (Arrays.equals(getByteArray(), p.getByteArray())) {
                return true;
            }
        }
        return false;
    }

    public int hashCode() {
        // Uses only the length, so equal arrays always hash alike; for example, {1,2} and {9,9}
        // both hash to 2.
        return byteValues.length;
    }

    public String toString() {
        try {
            // An encoding IOException is rethrown unchecked, wrapped in IllegalArgumentException.
            return Base64Util.encode(byteValues);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
