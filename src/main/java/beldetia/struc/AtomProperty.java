package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

/**
 * This class encapsulates the Enum types used to set the properties of an Atom.
 */
@PublicAPI
public final class AtomProperty {
	
	/**
	 * Enumeration representing the various types of Radical states of an Atom.
	 * 
	 * getIntValue returns the integer value of the given state.
	 */
	public enum Radical {
		NO_RADICAL (0),
		MONOVALENT (1),
		DIVALENT (2),
		DIVALENT_SINGLET (6),
		DIVALENT_TRIPLET(10),
		TRIVALENT (3),
		TRIVALENT_DOUBLET (7),
		TRIVALENT_QUARTET (11),
		QUADRIVALENT (4);
		
		private final int radicalAsInt;
		
		private Radical(final int intValue) {
			radicalAsInt = intValue;
		}
		
		public int getIntValue() {
			return radicalAsInt;
		}
		
		/**
		 * Returns null for any code not listed, including 5, 8, 9 and negatives; callers must
		 * check.
		 */
		public static Radical forIntValue(final int intValue) {
			switch (intValue) {
			case 0: return NO_RADICAL;
			case 1: return MONOVALENT;
			case 2: return DIVALENT;
			case 3: return TRIVALENT;
			case 4: return QUADRIVALENT;
			case 6: return DIVALENT_SINGLET;
			case 7: return TRIVALENT_DOUBLET;
			case 10: return DIVALENT_TRIPLET;
			case 11: return TRIVALENT_QUARTET;
			default: return null;
			}
		}
	}
}
