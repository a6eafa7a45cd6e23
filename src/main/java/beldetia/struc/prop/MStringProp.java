package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * An <code>MProp</code> object containing a string value.
 *
 */
@PublicAPI
public class MStringProp extends MProp {
    private static final long serialVersionUID = 1373831606368751112L;
    /**
     * Transient because readObject and writeObject store it with readUTF and writeUTF. writeUTF
     * fails on strings whose modified UTF-8 form exceeds 65535 bytes.
     */
    private transient String stringValue;

    /**
     * Creates a property containing a string.
     *
     */
    public MStringProp(String s) {
        if (s == null) {
            throw new NullPointerException("MStringProp cannot be created" +
                    " with null argument");
        }
        stringValue = s;
    }

    /**
     * Returns the value of the contained string.
     *
     */
    public final String stringValue() {
        return stringValue;
    }

    /**
     * Returns the string representation of the property value.
     *
     */
    @Override
    @Deprecated
    public String convertToString(String fmt, int flags) {
        // The handler is looked up by class name on every call; only fmt is passed on.
        MPropHandlerIface handler = (MPropHandlerIface) MarvinModule
                .load("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, fmt);
    }


    /**
     * Returns the underlying string value of the property.
     *
     */
    @Override
    public Object getPropValue() {
        return stringValue;
    }

    /**
     * Returns the type of the property ("string").
     *
     */
    @Override
    public String getPropType() {
        return "string";
    }

    /**
     * Returns the type of the property ("string").
     *
     */
    @Override
    public String getPropXSDType() {
        return "string";
    }

    /**
     * Clones the property.
     *
     */
    @Override
    public MProp cloneProp() {
        return new MStringProp(stringValue);
    }

    /**
     * Clones the property.
     *
     */
    @Override
    public Object clone() {
        return cloneProp();
    }

    /**
     * Returns a string representation of the property for debugging purposes.
     *
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        String s = stringValue;
        // Strings of up to 16 chars are shown whole. A 20-char string shows its first 13 chars
        // plus "...", which is 16 chars.
        if (s != null && s.length() > 16) {
            s = s.substring(0, 13) + "...";
        }
        sb.append("[\"");
        sb.append(s);
        sb.append("\"]");
        return sb.toString();
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
            stringValue = in.readUTF();
            if (stringValue == null) {
                throw new NullPointerException("MStringProp cannot " +
                        "deserialize null string");
            }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The subclass writeObject runs after this one, so its fields follow this string in the
        // stream.
        out.writeUTF(stringValue);
    }

    /**
     * Compares two objects.
     *
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MStringProp) {
            MStringProp p = (MStringProp) o;
            // The constructor and readObject reject null, so stringValue is never null here.
            if (stringValue.equals(p.stringValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the hash code.
     *
     */
    @Override
    public int hashCode() {
        // Uses the string length, so equal strings always give equal hashes.
        return stringValue.length();
    }
}
