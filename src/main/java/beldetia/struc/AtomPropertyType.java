/*
 * Groups atom-level vocabularies: fixed code lists for generic groups and amino acids, the
 * query-atom kinds, and the enhanced-stereo kinds with a lookup from integer codes.
 */
package beldetia.struc;

import java.util.Arrays;
import java.util.List;

/**
 * A class that represents the various properties of atoms within a Molecule.
 */
public class AtomPropertyType {

	
	/**
	 * Public static lists built with Arrays.asList are fixed-size, but their elements can still be
	 * replaced through set.
	 */
	public static List<String> belsteinGeneric = Arrays.asList("ACY", "ACH", "ABC", 
			"ABH", "AYL", "AYH", "ALK", "ALH", "AEL", "AEH", "AHC", "AHH", "AOX", "AOH", 
			"CYC", "CYH", "CBC", "CBH", "ARY", "ARH", "CAL", "CAH", "CEL", "CEH", "CHC", 
			"CHH", "HAR", "HAH", "CXX", "CXH");
	
	public static List<String> aminoAcids = Arrays.asList("Gly", "Ala", "Val", "Leu",
			"Ile", "Ser", "Thr", "Asp", "Asn", "Glu", "Gln", "Lys", "Hyl", "His",
			"Arg", "Phe", "Tyr", "Trp", "Thy", "Cys", "Cst", "Met", "Pro", "Hyp");
	
	public enum QueryAtom { A, AH, Q, QH, STAR, X, XH, M, MH, BEILSTEINGENERIC, PSEUDO, R, LIST, NOTLIST };
	
	public enum EnhancedStereo {
		NONE, ABS, OR, AND;

		public static EnhancedStereo getStereoValue(int i) {
			// Codes 1, 2 and 3 map to ABS, OR and AND; 0, negatives and any other code give NONE.
			switch (i) {
				case 1 : 
					return ABS;
				case 2 : 
					return OR;
				case 3 : 
					return AND;
				default : 
					return NONE;
			}
		}
	}
}
