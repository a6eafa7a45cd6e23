/*
 * Holds an MFont as an MProp, built from an AWT Font, a font string or another MFont, with each
 * path creating a fresh MFont. The prop value and toString expose the font's string form, while
 * getFont returns the stored MFont object. Serialization writes a string produced by a handler
 * loaded at runtime and reads it back through the MFont(String) constructor. Equality and hashing
 * delegate to MFont.
 */
package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;
import beldetia.struc.graphics.MFont;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MFontProp extends MProp {
    /**
     * Transient because writeObject and readObject store the font as a UTF string instead.
     */
    private transient MFont fontValue;
    static final long serialVersionUID = 2369581307328116455L;

    /**
     * Rejects null explicitly, so a missing font fails here instead of inside MFont.
     */
    public MFontProp(Font f) {
        if (f == null) {
            throw new NullPointerException("MFontProp cannot be created with null argument.");
        }
        fontValue = new MFont(f);
    }

    public MFontProp(String fntStr) {
        fontValue = new MFont(fntStr);
    }

    public MFontProp(MFont font) {
        fontValue = new MFont(font);
    }

    @Deprecated
    public String convertToString(String fmt, int flags) {
        MPropHandlerIface handler =
                (MPropHandlerIface) MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, fmt);
    }

    public MFont getFont() {
        return fontValue;
    }

    /**
     * Returns the font's string form, not the MFont; callers that need the object use getFont.
     */
    public Object getPropValue() {
        return fontValue.getString();
    }

    public String getPropType() {
        return "mfont";
    }

    public String getPropXSDType() {
        return "mfont";
    }

    /**
     * Builds a new MFont from the current one via the MFont constructor.
     */
    public MProp cloneProp() {
        return new MFontProp(fontValue);
    }

    /**
     * Rebuilds the font from the UTF string that writeObject wrote.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String fontStr = in.readUTF();
        fontValue = new MFont(fontStr);
    }

    /**
     * readObject passes this string to MFont(String), so the handler's output with a null format
     * must be a form that constructor accepts for the font to round-trip.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        MPropHandlerIface handler =
                (MPropHandlerIface) MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil");
        out.writeUTF(handler.convertToString(this, null));
    }

    /**
     * Equality delegates to MFont.equals against the other prop's font.
     */
    public boolean equals(Object o) {
        if (o instanceof MFontProp) {
            MFontProp p = (MFontProp) o;
            if (fontValue.equals(p.getFont())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to MFont.hashCode, staying consistent with the MFont-based equals.
     */
    public int hashCode() {
        return fontValue.hashCode();
    }

    public String toString() {
        return fontValue.getString();
    }
}
