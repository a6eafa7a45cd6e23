/*
 * Holds a molecule as a string value, plus an optional format name and a registration token, on
 * top of the string storage that MStringProp provides. Custom serialization writes one flag byte,
 * followed by the format only when it is present. The registration token is transient and is never
 * written, so it comes back null after deserialization. Equality and hashing look only at the
 * format and the string value.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * An <code>MPropString</code> subtype to handle molecule properties.
 *
 */
public class MMoleculeStringProp extends MStringProp {
    private static final long serialVersionUID = -1005074014113755196L;
    /** A string representation of a simple molecule format. */
    private String format;
    private transient String regno;

    public MMoleculeStringProp(String s, String fmt, String regNo) {
        super(s);
        format = fmt;
        regno = regNo;
    }

    public MProp cloneProp() {
        return new MMoleculeStringProp(stringValue(), format, regno);
    }

    /**
     * Gets the registration token of the molecule.
     *
     */
    public String getRegNo() {
        return regno;
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
            byte f = in.readByte();
            if ((f & 1) != 0) {
                format = in.readUTF();
            }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Bit 0 set means a UTF format string follows the flag byte, so a null format is written
        // as the single byte 0 and left null on reading.
        byte f = 0;
        if (format != null) {
            f |= 1;
        }
        out.writeByte(f);
        if ((f & 1) != 0) {
            out.writeUTF(format);
        }
    }

    public boolean equals(Object o) {
        if (o instanceof MMoleculeStringProp) {
            MMoleculeStringProp p = (MMoleculeStringProp) o;
            if ((format == null ? p.format == null : format.equals(p.format))
                && (stringValue() == null ? p.stringValue() == null
                    : stringValue().equals(p.stringValue()))) {
                return true;
            }
        }
        return false;
    }

    public int hashCode() {
        // Equal properties have equal formats, so the format length keeps hashCode consistent with
        // equals; a null format hashes to 0.
        return format == null ? 0 : format.length();
    }
}
