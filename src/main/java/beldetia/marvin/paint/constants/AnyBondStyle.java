/*
 * Lists the three any-bond drawing styles and packs the chosen one into a 2-bit field at bits
 * 21–22 of a display-options int. The constant's declaration position serves as its code. Styles
 * convert to and from lowercase names and can also be derived from a bond's molecule properties.
 */
package beldetia.marvin.paint.constants;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.StringUtil;

import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public enum AnyBondStyle {
	AUTO, DASHED, SOLID;

	@Override
	public String toString() {
		return StringUtil.toLowerCase(super.toString());
	}

	public int toInt() {
		// DASHED encodes as 1 << 21 = 0x200000, so reordering the constants changes every stored
		// code.
		return ordinal() << getDispOptsOffset();
	}

	public int toFlag() {
		return ordinal();
	}
	public int set(int dispopts) {
		// & binds tighter than |, so the field is cleared before the new code goes in:
		// SOLID.set(0x600000) yields 0x400000.
		return dispopts & ~getDispOptsMask() | toInt();
	}

	private static final int DISPOPTS_FIELD_WITH_AS_MASK = 0x3;
	private static final int DISPOPTS_OFFSET = 21;

	private static String[] styles;

	public static String[] styles() {
		if (styles == null) {
			AnyBondStyle[] vals = values();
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

    public static AnyBondStyle get(int dispopts) {
        // Two bits can hold 3, which has no constant, so getFromFlag throws for it.
        int index = (dispopts & getDispOptsMask()) >> getDispOptsOffset();
        return getFromFlag(index);
    }

    public static AnyBondStyle getFromFlag(int flag) {
        if (flag >= 0 && flag < values().length) {
            return values()[flag];
        } else {
            throw new IllegalArgumentException("Invalid dispopts! Any Bond style "
                            + "value " + flag + " does not exsits.");
        }
    }

	public static AnyBondStyle toAnyBondStyle(String str) {
		return valueOf(StringUtil.toUpperCase(str));
	}

	public static int getValueCount() {
		return values().length;
	}

    public static AnyBondStyle getStyleFromPropertiesOf(MolBond bond) {
        boolean anyBondIsSolidLine = false;
        // walk up the chain of molecule parents until the property is found
        for (MoleculeGraph p = bond.getParent(); p != null && p instanceof Molecule; p = p.getParent()) {
            String s = MPropHandler.convertToString(p.properties(), "anyBondsFromCoords");
            if (null != s) {
                anyBondIsSolidLine = s.equals("true");
                break;
            }
        }
        if (anyBondIsSolidLine) {
            return SOLID;
        } else {
            return DASHED;
        }

    }

}
