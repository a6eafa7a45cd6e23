package beldetia.struc.graphics;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

/**
 * Serializable font handler.
 */
@PublicAPI
public class MFont implements Serializable, Cloneable {

	private static final long serialVersionUID = -7769715209509613515L;

	/*
	 * Font family hash table: maps lower-cased logical font names
	 * onto Java's physical font names.
	 */
	private static final Properties FONT_FAMILY_HASH = new Properties();

	static {
		// These properties are read before any check, so a null vendor or version would throw here
		// while the class is loading.
		String jver = System.getProperty("java.version");
		String os = System.getProperty("os.name");
        String vendor = System.getProperty("java.vendor");

        final boolean netscape = vendor.equals("Netscape Communications Corporation");
        // The family mapping is filled only for Java 1.0-like runtimes; on any other runtime the
        // table stays empty and family names pass through unchanged.
        final boolean java10 = (jver.startsWith("1.0") || (netscape && (jver.equals("1.1.2") || (jver.equals("1.1.5") && os.equals("Mac OS")))));
        if (java10) {
            // basic: the portable font which is on client machine
            FONT_FAMILY_HASH.put("sansserif", "Helvetica");
        }
	}

	/*
	 * Font style hash table: maps font style names onto
	 * the font attribute constants.
	 */
	private static final HashMap<String,Integer> STYLE_HASH;

	static {
		HashMap<String,Integer> h = new HashMap<String,Integer>();
		// An empty style name maps to plain, so a definition like "Arial--12" parses as plain 12.
		h.put("", 0);
		h.put("PLAIN", 0);
		h.put("BOLD", 1);
		h.put("ITALIC", 2);
		h.put("BOLDITALIC", 3);
		STYLE_HASH = h;
	}

	public static final int PLAIN = 0;
	public static final int BOLD = 1;
	public static final int ITALIC = 2;

	/**
	 * Font family name.
	 */
	private transient String theFamily;

	/**
	 * Font attributes (bold, italic etc.)
	 */
	private transient short theStyle;

	/**
	 * Font size.
	 */
	private transient double theSize;

	/**
	 * AWT font cache.
	 */
	private transient Font awtFont;

	/**
	 * Create a font with the given family, style and size.
	 */
	public MFont(String family, int style, double size) {
		theFamily = family;
		theStyle = (short)style;
		theSize = size;
		awtFont = null;
	}

	/**
	 * Parse font description string.
	 */
	public MFont(String s) throws IllegalArgumentException {
		String ifamily = null;
		int isize = -1;
		int istyle = 0;
		Integer ail;

		/*
		 * Format of the definition: FAMILY-STYLE-SIZE
		 * Family names may contain spaces and dashes.
		 * Font style names are always parsed case insensitively.
		 * Size value may by any floating-point number.
		 */
		for (int i = 0; i < s.length(); ++i) {
			// search for the next style code start
			if (s.charAt(i) == '-') {
				// we have a possible style code
				final int ie = s.indexOf('-', i+1);
				// A dash with no later dash cannot start a style code, because the size part must
				// follow a second dash.
				if (ie > i) {
					// make it upper case
					final String str = s.substring(i+1, ie).toUpperCase();
					// try to resolve
					if ((ail = STYLE_HASH.get(str)) != null) {
						// resolved!
						ifamily = s.substring(0, i).trim();
						// The first dash pair that encloses a known style name wins, so a family
						// such as "Foo-Bold-X" would split at "Bold" even if the dash was part of
						// the name.
						istyle = ail.intValue();
						// This is the index where the size text starts; for "Times New
						// Roman-BOLD-12.5" it points just past the second dash, at "12.5".
						isize = ie+1;
						break;
					}
				}
			}
		} // for i

		if (ifamily == null || ifamily.length() == 0)
			throw new IllegalArgumentException("font definition " + s +
				" does not contain a valid family name");
		else if (isize < 0)
			throw new IllegalArgumentException("font definition " + s +
				" does not contain a valid style");

		// try to parse the size part
		double dsize = 0;
		try {
			// Everything after the style's closing dash must parse as a double; trailing text such
			// as "12pt" throws.
			dsize = Double.valueOf(s.substring(isize)).doubleValue();
		} catch (NumberFormatException _ex) {
			throw new IllegalArgumentException("font definition " + s + " does not contain a valid size");
		}

		// we have a valid Mfont spec
		theFamily = ifamily;
		theStyle = (short)istyle;
		theSize = dsize;
		awtFont = null;
	}

	/**
	 * Copy constructor.
	 */
	public MFont(MFont f) {
		theFamily = f.theFamily;
		theStyle = f.theStyle;
		theSize = f.theSize;
		// The cached AWT font is shared, which is fine because the fields it depends on are never
		// changed after construction.
		awtFont = f.awtFont;
	}

	/**
	 * Create from an AWT font.
	 */
	public MFont(Font f) {
		theFamily = f.getFamily();
		theStyle = (short)f.getStyle();
		theSize = f.getSize2D();
		awtFont = f;
	}

	/**
	 * Get family name
	 */
	public String getFamily() {
		return theFamily;
	}

	/**
	 * Get style code.
	 */
	public int getStyle() {
		return theStyle;
	}

	/**
	 * Get size.
	 * Size may be non-integer as well.
	 */
	public double getSizeDouble() {
		return theSize;
	}
	/**
	 * Check BOLD property
	 */
	public boolean isBold() {
		return (theStyle & BOLD) != 0;
	}

	/**
	 * Check ITALIC property
	 */
	public boolean isItalic() {
		return (theStyle & ITALIC) != 0;
	}

	/**
	 * Get AWT font matching this font specification.
	 */
	public Font getAWTFont() {
		Font awt = awtFont;
		if (awt == null) {
			// convert family name to java standard
			String family = FONT_FAMILY_HASH.getProperty(theFamily.toLowerCase());
			if (family == null) family = theFamily;

			// build a font
			Font f = new Font(family, theStyle, (int)theSize);
			awtFont = awt = f.deriveFont((float)theSize);
		}
		return awt;
	}

	/**
	 * Derive a font with a given scaling factor.
	 * The returned font has the size of this font multiplied by the factor.
	 */
	public Font getScaledAWTFont(Float sizeAdjust) {
		Font awt = awtFont;
		if (awt == null) {
			// convert family name to java standard
			String family = FONT_FAMILY_HASH.getProperty(theFamily.toLowerCase());
			if (family == null) family = theFamily;

			// build a font
			Font f = new Font(family, theStyle, (int)theSize);
			// The unscaled font is cached and the scaled one is not, so each call with a new
			// factor derives a fresh font.
			awtFont = f.deriveFont((float)theSize);
			awt = awtFont.deriveFont((float)theSize * sizeAdjust.floatValue());

		} else {
			awt = awt.deriveFont((float)theSize * sizeAdjust.floatValue());
		}
		return awt;
	}

	/**
	 * Return font definition string.
	 */
	public String getString() {
		final StringBuilder strb = new StringBuilder(getFamily());

		strb.append('-');

		final int istyle = getStyle();
		// Style 3 is written as "BOLDITALIC", which the parser maps back to 3, so getString output
		// round-trips through MFont(String).
		if (istyle == 0) {
			strb.append("PLAIN");
		} else {
			// check for style codes
			if ((istyle & BOLD) != 0)
				strb.append("BOLD");
			if ((istyle & ITALIC) != 0)
				strb.append("ITALIC");
		}

		strb.append('-')
			.append(MFont.sizeToString(getSizeDouble()));

		return strb.toString();
	}
	/**
	 * Checks that this object is composed
	 * of the same items
	 */
	@Override
    public boolean equals(Object obj) {
		// trivial case
		if (obj == this) return true;

		// check the type
		if (obj != null && (obj instanceof MFont)) {
			// get typed object
			MFont sps = (MFont)obj;

			// fonts match if their font parameters are the same
			return getFamily().equals(sps.getFamily()) &&
			       getStyle() == sps.getStyle() && getSizeDouble() == sps.getSizeDouble();
		}

		return false;
	}

	/**
	 * Returns the hash code for this object.
	 */
	@Override
    public int hashCode() {
		// Size is left out of the hash, so fonts that differ only in size share a bucket; this
		// still agrees with equals.
		return getStyle() + getFamily().length();
	}

	/**
	 * Creates a clone.
	 */
	public MFont cloneMFont() {
		return new MFont(this);
	}

	/**
	 * Create a wrapper copy of this object
	 */
	@Override
    public Object clone() {
		return cloneMFont();
	}

	/**
	 * Generate compact string representation of a font size.
	 */
	public static String sizeToString(double size) {
		double intsize = Math.round(size);

		// Whole sizes print without ".0", for example 12.0 gives "12" while 12.5 stays "12.5"; the
		// range test keeps the int cast from overflowing.
		if (size == intsize && intsize >= Integer.MIN_VALUE && intsize <= Integer.MAX_VALUE) {
			return String.valueOf((int)intsize);

		} else {
			return String.valueOf(size);
		}
	}

	/**
	 * Default display str.
	 */
	@Override
    public String toString() {
		return getFamily() + ' ' + getSizeDouble() + ' ' + getStyle();
	}

	/**
	 * Serialize this object.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// write serial version 1 byte
		oos.writeByte(0);

		oos.writeUTF(theFamily);
		oos.writeShort(theStyle);
		oos.writeDouble(theSize);
	}

	/**
	 * Deserialize this object.
	 */
	private void readObject(ObjectInputStream ois)
		throws ClassNotFoundException, IOException {

		// read the serial version
		final int version = ois.readByte();
		// Version 0 is the only layout written; a higher byte means a newer stream layout that
		// this reader cannot interpret.
		if (version > 0) {
			throw new IOException("Cannot deserialize font wrapper object "+
				"with future version (" + version + ")");
		}

		theFamily = ois.readUTF();
		theStyle = ois.readShort();
		// The AWT cache is not restored and stays null, so getAWTFont rebuilds it on first use.
		theSize = ois.readDouble();
	}
}
