/*
 * Wraps one boolean as an MProp that can be built from a value or from text, compared, hashed,
 * cloned and serialized. Text parsing and toString use the same "true"/"false" spelling, so a
 * value survives a round trip through its string form. Serialization writes only the raw boolean
 * through the private readObject/writeObject pair. String formatting is not done here but is
 * delegated to a handler loaded by name at runtime.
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
 * Molecular property representation of a pure boolean value.
 */
@PublicAPI
public class MBooleanProp extends MProp {
    private static final long serialVersionUID = -5366978422380739811L;
    /**
     * Transient because writeObject and readObject store it themselves as a single boolean.
     */
    private transient boolean booleanValue;

    public MBooleanProp(boolean value) {
        booleanValue = value;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so "yes", "1" or "" all yield
     * false.
     */
    public MBooleanProp(String text) {
        // Boolean.valueOf would quietly turn null into false, so null is rejected here instead.
        if (text == null) {
            throw new NullPointerException("MBooleanProp cannot be created with null argument");
        }
        booleanValue = Boolean.valueOf(text).booleanValue();
    }

    @Deprecated
    public String convertToString(String fmt, int flags) {
        // The handler is loaded by class name on each call, and the flags argument is not passed
        // on.
        MPropHandlerIface handler =
                (MPropHandlerIface) MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, fmt);
    }

    public Object getPropValue() {
        // Returns the shared Boolean constants rather than boxing a new object each time.
        return booleanValue ? Boolean.TRUE : Boolean.FALSE;
    }

    public final boolean booleanValue() {
        return booleanValue;
    }

    public String getPropType() {
        return "boolean";
    }

    public String getPropXSDType() {
        return "boolean";
    }

    public MProp cloneProp() {
        return new MBooleanProp(booleanValue);
    }

    public Object clone() {
        return cloneProp();
    }

    /**
     * Restores the single boolean written by writeObject, which must keep the same read order.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        booleanValue = in.readBoolean();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeBoolean(booleanValue);
    }

    /**
     * Equal only to another MBooleanProp, subclasses included, that holds the same value.
     */
    public boolean equals(Object o) {
        if (o instanceof MBooleanProp) {
            MBooleanProp p = (MBooleanProp) o;
            if (p.booleanValue() == booleanValue()) {
                return true;
            }
        }
        return false;
    }

    public int hashCode() {
        // Maps true to 0 and false to 1, so equal props always share a hash.
        return booleanValue ? 0 : 1;
    }

    /**
     * Gives "true" or "false", which the String constructor parses back to the same value.
     */
    public String toString() {
        return Boolean.toString(booleanValue);
    }
}
