/*
 * Wraps one int as a property, given directly or parsed from text, and serializes it by hand as a
 * single writeInt since the field is transient.
 */
package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@PublicAPI
public class MIntegerProp extends MProp {
    private static final long serialVersionUID = -7179550727198941747L;

    private transient int intValue;


    public MIntegerProp(int x) {
        intValue = x;
    }


    /**
     * Leading and trailing whitespace is trimmed before parsing, so " 42 " gives 42; a non-numeric
     * string becomes IllegalArgumentException.
     */
    public MIntegerProp(String sval) throws IllegalArgumentException {
        try {
            intValue = Integer.parseInt(sval.trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(ex);
        }
    }


    /**
     * @deprecated
     */
    public String convertToString(String fmt, int flags) {
        MPropHandlerIface handler = (MPropHandlerIface)MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, fmt);
    }


    /**
     * Boxes the value into a new Integer on every call.
     */
    public Object getPropValue() {
        return new Integer(intValue);
    }


    public final int intValue() {
        return intValue;
    }


    public String getPropType() {
        return "integer";
    }


    public String getPropXSDType() {
        return "integer";
    }


    public MProp cloneProp() {
        return new MIntegerProp(intValue());
    }


    public Object clone() {
        return cloneProp();
    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        intValue = in.readInt();
    }


    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(intValue());
    }


    public boolean equals(Object o) {
        if (o instanceof MIntegerProp) {
            MIntegerProp p = (MIntegerProp)o;
            if (intValue == p.intValue) {
                return true;
            }
        }
        return false;
    }


    /**
     * The value itself is the hash, so equal props hash alike.
     */
    public int hashCode() {
        return intValue;
    }


    public String toString() {
        return Integer.toString(intValue);
    }
}
