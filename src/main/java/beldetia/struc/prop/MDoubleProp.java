/*
 * Wraps a single double as an MProp that can be built from a value or from trimmed text. Equality
 * uses primitive ==, and the hash truncates the value to an int; both treat 0.0 and -0.0 as the
 * same. Serialization writes only the raw double through the private readObject/writeObject pair.
 * Formatting is delegated to a handler loaded by class name.
 */
package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Molecular property representation of a pure double value.
 */
@PublicAPI
public class MDoubleProp extends MProp {
    private static final long serialVersionUID = -1221776439131689653L;
    /**
     * Transient because writeObject and readObject store it as a single double.
     */
    private transient double doubleValue;

    public MDoubleProp(double x) {
        doubleValue = x;
    }

    /**
     * Trims surrounding whitespace before parsing, so " 3.5 " gives 3.5; a null sval throws from
     * trim rather than becoming an IllegalArgumentException.
     */
    public MDoubleProp(String sval) throws IllegalArgumentException {
        try {
            doubleValue = Double.valueOf(sval.trim()).doubleValue();
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    @Deprecated
    public String convertToString(String fmt, int flags) {
        MPropHandlerIface handler =
                (MPropHandlerIface) MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, fmt);
    }

    public Object getPropValue() {
        // Boxes a new Double on every call.
        return new Double(doubleValue);
    }

    public final double doubleValue() {
        return doubleValue;
    }

    public String getPropType() {
        return "double";
    }

    public String getPropXSDType() {
        return "double";
    }

    public MProp cloneProp() {
        return new MDoubleProp(doubleValue());
    }

    public Object clone() {
        return cloneProp();
    }

    /**
     * Restores the single double written by writeObject.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        doubleValue = in.readDouble();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeDouble(doubleValue());
    }

    /**
     * Compares with ==, so a NaN value is never equal even to itself, while 0.0 equals -0.0.
     */
    public boolean equals(Object o) {
        if (o instanceof MDoubleProp) {
            MDoubleProp p = (MDoubleProp) o;
            if (doubleValue == p.doubleValue()) {
                return true;
            }
        }
        return false;
    }

    public int hashCode() {
        // Truncates toward zero, so 2.7 hashes to 2, -2.7 to -2, and NaN to 0; 0.0 and -0.0 both
        // give 0, matching equals.
        return (int) doubleValue;
    }

    public String toString() {
        // Double.toString output, such as "3.5" or "NaN", is accepted back by the String
        // constructor.
        return Double.toString(doubleValue);
    }
}
