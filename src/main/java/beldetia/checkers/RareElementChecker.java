package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Checker detects rare elements (different from H, D, T, Li, Na, K, Mg, Ca, B,
 * C, N, O, F, Cl, Br, I, Al, P, S, Cr, Mn, Fe, Co, Ni, Cu, Zn)
 * 
 */
@CheckerInfo(name = "Rare Element Checker", localMenuName = "Rare Element", description = "Detects elements that are uncommon in organic compounds", noErrorMessage = "No rare element found", oneErrorMessage = "rare element found", moreErrorMessage = "rare elements found", actionStringToken = "rare,rareelement", helpText = "Checker detects rare elements in the structures")
@PublicAPI
public class RareElementChecker extends AtomTypeChecker {

    /**
     * Constructs a new rare element checker instance.
     */
    public RareElementChecker() {
        // The symbols added below are the common ones. An atom counts as rare only when the parent
        // type check does not match it.
        super(StructureCheckerErrorType.RARE_ELEMENT);
        types.add("H");
        types.add("D");
        types.add("T");
        types.add("Li");
        types.add("Na");
        types.add("K");
        types.add("Mg");
        types.add("Ca");
        types.add("B");
        types.add("C");
        types.add("N");
        types.add("O");
        types.add("F");
        types.add("Cl");
        types.add("Br");
        types.add("I");
        types.add("Al");
        types.add("P");
        types.add("S");
        types.add("Cr");
        types.add("Mn");
        types.add("Fe");
        types.add("Co");
        types.add("Ni");
        types.add("Cu");
        types.add("Zn");
    }

    /**
     * @param molecule
     *            molecule to check
     * @param component
     *            atom to check. Only atomic numbers <= 127 are affected by this
     *            checker
     * @return not common, not dummy, and not any atom, just atomic number
     */
    @Override
    protected boolean check(Molecule molecule, MolAtom component) {
        // Atoms with atomic number 128 or above are never reported, even when they are not in the
        // common list.
        return ((component.getAtno() < 128) && (!super.check(molecule, component)));
    }
}
