package beldetia.core.calculations.stereo;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MoleculeGraph;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Collection;
import java.util.EnumSet;

/**
 * Recognizes CIP configurations.
 */
@PublicAPI
public class CIPStereoRecognizer {
	
	/**
	 * Calculates the stereo descriptors according to the CIP rules.
     *
	 * @param mol the molecule storing the original structure data
	 * @return The stereo descriptors according to CIP rules.
	 */
	public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(MoleculeGraph mol) {
		// Delegates to the recognizer in beldetia.calculations.cip.recognizer; this class only
		// exposes it under the public API package.
		return beldetia.calculations.cip.recognizer.CIPStereoRecognizer.calculateCIPStereoDescriptors(mol);
	}
	
	/**
	 * Calculates the stereo descriptors according to the CIP or IUPAC rules.
	 *
     * @param mol the molecule storing the original structure data
	 * @param iupacMode whether the IUPAC rules or the CIP rules should be applied
	 * @return The stereo descriptors according to CIP rules.
	 */
	public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(MoleculeGraph mol, boolean iupacMode) {
		// Same delegation, with iupacMode passed through unchanged.
		return beldetia.calculations.cip.recognizer.CIPStereoRecognizer.calculateCIPStereoDescriptors(mol, iupacMode);
	}

	/**
	 * Restricts the calculation to the given descriptor types, e.g. only TETRAHEDRAL and CISTRANS.
	 */
	public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(MoleculeGraph molecule, EnumSet<CIPStereoDescriptorIface.CIPType> descriptorTypes) {
		return beldetia.calculations.cip.recognizer.CIPStereoRecognizer.calculateCIPStereoDescriptors(molecule, descriptorTypes);
	}
	
}
