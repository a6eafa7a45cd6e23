/*
 * Flags atoms that fail a valence check or whose implicit hydrogen count changes once valence is
 * rechecked. check1 clones the molecule and gives the clone valence-check options built from the
 * one persisted setting, allowTraditionalNitrogen, with local aromatic checking turned off. It
 * then runs the check on the clone and compares the two atom arrays index by index. The atoms it
 * reports come from the original molecule, not the clone.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This checker finds atoms with valence error or implicit hydrogen mismatch
 * </p>
 */
@CheckerInfo(name = "Valence Error Checker", 
		localMenuName = "Valence Error", 
		description = "Detects valence errors", 
		noErrorMessage = "No valence error found", 
		oneErrorMessage = "valence error found", 
		moreErrorMessage = "valence errors found", 
		severity = CheckerSeverity.ERROR, 
		actionStringToken = "valence,valenceerror", 
	editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.ValenceErrorCheckerEditor",
helpText = "Checker detects valence errors")
@PublicAPI
public class ValenceErrorChecker extends AbstractStructureChecker {

	public static final String PROPERTY_KEY_TRADITIONAL_N_ALLOWED = "allowTraditionalNitrogen";
	
	/**
	 * Stored and restored under the same key that the map constructor reads, so saved and parsed
	 * settings share one name.
	 */
	@Persistent(alias = PROPERTY_KEY_TRADITIONAL_N_ALLOWED)
	private boolean allowTraditionalNitrogen = false;

    public ValenceErrorChecker() {
        super(StructureCheckerErrorType.VALENCE);
    }
    
    public ValenceErrorChecker(Map<String, String> params) {
    	super(StructureCheckerErrorType.VALENCE);
		// The default of false is kept only when the key is absent. A present value goes through
		// Boolean.parseBoolean, so anything but "true" in any letter case, for example "yes",
		// gives false.
		if (params.containsKey(PROPERTY_KEY_TRADITIONAL_N_ALLOWED)) {
			this.allowTraditionalNitrogen = Boolean.parseBoolean(params.get(PROPERTY_KEY_TRADITIONAL_N_ALLOWED));
		}
    }

    /**
	 * @param traditionalNallowed if true traditional number of bonds will be allow on neutral nitrogen atoms
	 */
	public void setAllowTraditionalNitrogen(boolean traditionalNallowed) {
		this.allowTraditionalNitrogen = traditionalNallowed;
	}
	
	/**
	 * @return true, if traditional number of bonds will be allowed on neutral nitrogen atoms
	 */
	public boolean isAllowTraditionalNitrogen() {
		return allowTraditionalNitrogen;
	}

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        // The options and the valence check are applied to the clone rather than to the caller's
        // molecule.
        Molecule clone = molecule.clone();
		ValenceCheckOptions vco = new ValenceCheckOptions.Builder()
			.setLocalAromaticChecking(false)
			.setTraditionalNitrogenAllowed(allowTraditionalNitrogen)
			.build();
        clone.setValenceCheckOptions(vco);
        clone.valenceCheck();
        MolAtom[] originalAtoms = molecule.getAtomArray(); // order of atoms should be the same
        MolAtom[] cloneAtoms = clone.getAtomArray();
        for (int i=0;i<cloneAtoms.length;i++) {
            // Either condition is enough: an atom with no valence error is still reported if, say,
            // its implicit H count was 2 before the check and 1 after.
            if (cloneAtoms[i].hasValenceError() || originalAtoms[i].getImplicitHcount() != cloneAtoms[i].getImplicitHcount()) {
            	atoms.add(originalAtoms[i]);
            }
        }
        // No findings gives null rather than an empty result; otherwise the result has an empty
        // bond list and a count equal to the number of atoms.
        return  atoms.isEmpty() ? null : new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(), errorType, molecule, getErrorDescription(atoms.size()), getName(), getLocalMenuName(), getHelpText(), getIcon(), atoms.size());
    }

	

}
