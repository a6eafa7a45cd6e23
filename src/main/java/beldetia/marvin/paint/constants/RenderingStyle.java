/*
 * Four rendering styles ordered from WIREFRAME to SPACEFILL, stored by declaration position as a
 * 3-bit field at bits 17–19 of a display-options int. Declaration order also drives lt and
 * lessOrEquals. An unknown name falls back to WIREFRAME with a logged warning.
 */
package beldetia.marvin.paint.constants;

import beldetia.util.StringUtil;

import com.beldetia.common.annotations.PublicAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PublicAPI
public enum RenderingStyle { 
	WIREFRAME, STICKS, BALLSTICK, SPACEFILL;

    private static final Logger LOG = LoggerFactory.getLogger(RenderingStyle.class);

	@Override
	public String toString() {
		return StringUtil.toLowerCase(super.toString());
	}

	public int toInt() {
		// SPACEFILL encodes as 3 << 17 = 0x60000, inside the mask 0xE0000.
		return ordinal() << getDispOptsOffset();
	}

	public int set(int dispopts) {
		return dispopts & ~getDispOptsMask() | toInt();
	}

	public boolean lt(RenderingStyle style) {
		// Compares declaration positions, so STICKS.lt(BALLSTICK) is true.
		return ordinal() < style.ordinal();
	}
	
	public boolean lessOrEquals(RenderingStyle style) {
		return ordinal() <= style.ordinal();
	}

	private static final int DISPOPTS_FIELD_WITH_AS_MASK = 0x7;
	private static final int DISPOPTS_OFFSET = 17;
	
	private static String[] styles;

	public static String[] styles() {
		if (styles == null) {
			RenderingStyle[] vals = values();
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

    public static RenderingStyle get(int dispopts) {
        int index = (dispopts & getDispOptsMask()) >> getDispOptsOffset();
        return getFromFlag(index);
    }

	public static RenderingStyle toRenderingStyle(String str) {
		RenderingStyle renderingStyle = getDefaultRenderingStyle();
		try {
			// For an unsupported name valueOf throws, the warning is logged, and the preset
			// WIREFRAME is returned.
			renderingStyle = valueOf(StringUtil.toUpperCase(str));
		} catch(IllegalArgumentException iae) {
			LOG.warn("Rendering style \"" + str + "\" is not supported. Using by default \"" + renderingStyle.toString() + "\".");
		}
		return renderingStyle;
	}

    public static RenderingStyle getFromFlag(int flag) {
		// Field values 4 to 7 fit in three bits but have no style, so they throw.
		if (flag >= values().length) {
		 throw new IllegalArgumentException("Invalid dispopts! Rendering style "
				  + "value " + flag + " does not exsits.");
		}
		return values()[flag];
    }	

	static RenderingStyle getDefaultRenderingStyle() {
		return WIREFRAME; 
	}
}
