/*
 * Two styles for a coordinate bond on a multicenter, stored by declaration position as a 1-bit
 * field at bit 8 of a display-options int. Styles convert to and from lowercase names, and a name
 * list is built lazily.
 */
package beldetia.marvin.paint.constants;

import beldetia.util.StringUtil;

import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public enum CoordinateBondOnMulticenterStyle { 
	SOLID, HASHED; 

	@Override
	public String toString() {
		return StringUtil.toLowerCase(super.toString());
	}

	public int toInt() {
		// SOLID encodes as 0 and HASHED as 1 << 8 = 0x100.
		return ordinal() << getDispOptsOffset();
	}

	public int toFlag() {
		return ordinal();
	}
	public int set(int dispopts) {
		// Only bit 8 changes and the other bits pass through, e.g. SOLID.set(0x1FF) gives 0x0FF.
		return dispopts & ~getDispOptsMask() | toInt();
	}

	private static final int DISPOPTS_FIELD_WITH_AS_MASK = 0x1;
	private static final int DISPOPTS_OFFSET = 8;

	private static String[] styles;

	/**
	 * The array is filled once, on the first call, in declaration order; later calls return that
	 * same array.
	 */
	public static String[] styles() {
		if (styles == null) {
			CoordinateBondOnMulticenterStyle[] vals = values();
			styles = new String[vals.length];
			for (int i = 0; i < vals.length; i++) {
				styles[i] = vals[i].toString();
			}
		}
		return styles;
	}

    public static int getDispOptsOffset() {
        return DISPOPTS_OFFSET;
    }

    public static int getDispOptsMask() {
        return DISPOPTS_FIELD_WITH_AS_MASK << getDispOptsOffset();
    }

    public static CoordinateBondOnMulticenterStyle get(int dispopts) {
        int index = (dispopts & getDispOptsMask()) >> getDispOptsOffset();
        return getFromFlag(index);
    }

    public static CoordinateBondOnMulticenterStyle getFromFlag(int flag) {
        if (flag >= 0 && flag < values().length) {
            return values()[flag];
        } else {
            throw new IllegalArgumentException("Invalid dispopts! Coordinate Bond On Multicenter style "
                            + "value " + flag + " does not exsits.");
        }
    }

	public static CoordinateBondOnMulticenterStyle toCoordinateBondStyle(String str) {
		return valueOf(StringUtil.toUpperCase(str));
	}

	public static int getValueCount() {
		return values().length;
	}

}
