/*
 * Reports double bonds that can be cis or trans, except those in small rings. check1 takes
 * candidate bonds from an aromatized clone, filtered by stereo value. It then removes every bond
 * that can be cis/trans and has both atoms in one SSSR ring of fewer than 8 atoms. Both lists hold
 * bonds of the original molecule, so the removal matches them by identity.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Checker that detects double bonds which can be treated as cis or trans bonds.
 * Bonds lying in rings of fewer than 8 atoms are not reported.
 */
@CheckerInfo(
        name = "EZ Double Bond Checker",
        localMenuName = "EZ Double Bond",
        description = "Detects if a double bond can be cis or trans",
        noErrorMessage = "No E/Z double bond configuration found",
        oneErrorMessage = "E/Z double bond configuration found",
        moreErrorMessage = "E/Z double bond configurations found",
        severity = CheckerSeverity.WARNING,
        actionStringToken = "ezdoublebond",
        helpText = "Checker detects if a double bond can be cis or trans"
)
@PublicAPI
public class EZDoubleBondChecker extends AbstractStructureChecker {

    public EZDoubleBondChecker() {
        super(StructureCheckerErrorType.EZ_DOUBLE_BOND);
    }

    @Override
    protected StructureCheckerResult check1(final Molecule molecule) {
        List<MolBond> bonds = getAromaticCisTrans(molecule);
        List<MolBond> ringBonds = getRingBonds(molecule);
        for(MolBond bond:ringBonds){
            // A bond in several small rings appears several times in ringBonds; after its first
            // removal, the later entries fail the contains check and are skipped.
            if (bonds.contains(bond)) {
                bonds.remove(bond);
            }
        }
        return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<>() , bonds, errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon(), bonds.size());
    }

    /**
     * Collects the bonds that can be cis/trans and lie in an SSSR ring of fewer than 8 atoms.
     */
    private List<MolBond> getRingBonds(final Molecule molecule) {
        List<MolBond> bonds = new ArrayList<MolBond>();
        // Each ring is an array of atom indices, matched below against indexOf of the two ends of
        // each bond.
        int[][] rings = molecule.getSSSR();
        for(MolBond bond:molecule.getBondArray()){
            if (molecule.canBeCT(bond)) {
                int atom1 = molecule.indexOf(bond.getAtom1());
                int atom2 = molecule.indexOf(bond.getAtom2());
                for(int[] ring:rings){
                    // Example: a cis/trans-capable bond with both atoms in a 6-membered SSSR ring
                    // is collected here and excluded. In an 8-membered ring it is not collected
                    // and stays reportable.
                    if (ring.length < 8) {
                        boolean atom1found = false;
                        boolean atom2found = false;
                        for(int atomnumber:ring){
                            if (atom1 == atomnumber) {
                                atom1found = true;
                            }
                            if (atom2 == atomnumber) {
                                atom2found = true;
                            }
                        }
                        // Both ends must lie in the same ring; two atoms in different small rings
                        // do not count.
                        if (atom1found && atom2found) {
                            bonds.add(bond);
                        }
                    }
                }
            }
        }
        return bonds;
    }

    /**
     * Collects the bonds that can be cis/trans in the aromatized molecule and have a
     * stereo value of 128 or 64.
     */
    private List<MolBond> getAromaticCisTrans(final Molecule molecule) {
        List<MolBond> bonds = new ArrayList<MolBond>();

        Molecule clone = molecule.clone();
        // Aromatization runs on the clone, so canBeCT and getStereo2 below see the aromatic form.
        clone.aromatize();

        for (int k = 0; k < clone.getBondCount(); k++) {
            MolBond jamesBond = clone.getBond(k);
            int stereo = clone.getStereo2(jamesBond);
            if (clone.canBeCT(jamesBond) && (stereo == 128 || stereo == 64)) {
                // The original bond at index k is stored, which relies on the clone keeping the
                // same bond order. This lets getRingBonds' bonds be compared with these by
                // identity.
                bonds.add(molecule.getBond(k));
            }
        }

        return bonds;
    }
}
