/*
 * Tries to clear valence errors on the atoms of a checker result in stages. First each atom is
 * valence checked with fixed options. Then every hydrogen bonded to those atoms is removed. Next
 * each nitrogen gets small charge changes until its check passes. Finally each result atom is
 * rechecked and the outcome ANDed with the molecule's valence error state.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes the explicit hydrogens of the affected atoms and adjusts nitrogen
 * charges to correct valence errors.
 */
@Fixes(StructureCheckerErrorType.VALENCE)
@FixerInfo(
        name = "Fix Valence",
        description = "Sets hydrogens and charges to correct valence error.",
        actionStringToken = "fixvalence"
)
@PublicAPI
public class ValenceFixer extends AbstractStructureFixer {
    /**
     * Exclusive bound of the charge step, so with 2 the loop runs only for step 1 and a nitrogen
     * is tried only at its original charge plus one, then minus one.
     */
    private static final int CHARGE_CORRECTION_LIMIT = 2;

    @Override
    public boolean fix(StructureCheckerResult result) {
        boolean fixSucceed = true;
        Molecule mol = result.getMolecule();

        ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
        ValenceCheckOptions options = builder.setLocalAromatiChecking(false).setTraditionalNitrogenAllowed(false).build();

        for (MolAtom atom : result.getAtoms()) {
            // The same options are set on the molecule again for each atom; with no atoms in the
            // result, the molecule keeps its earlier options.
            mol.setValenceCheckOptions(options);
            atom.valenceCheck();
        }

        // Hydrogens are collected first and removed afterwards, so no bond is deleted while the
        // loop below indexes bonds.
        List<MolAtom> removableAtoms = new ArrayList<>();
        for (MolAtom atom : result.getAtoms()) {
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolAtom otherAtom = atom.getBond(i).getOtherAtom(atom);
                if (otherAtom.getAtno() == 1) {
                    removableAtoms.add(otherAtom);
                }
            }
        }
        for (MolAtom molAtom : removableAtoms) {
            mol.removeAtom(molAtom);
        }

        for (MolAtom molAtom : result.getAtoms()) {
            if (molAtom.getAtno() == 7) {
                molAtom.valenceCheck();
                final int originalCharge = molAtom.getCharge();
                // Example: a nitrogen with charge 0 and an error is set to +1 and rechecked; if
                // the error remains it is set to -1; then i reaches 2 and the loop ends.
                for (int i = 1; i < CHARGE_CORRECTION_LIMIT && molAtom.hasValenceError(); i++) {
                    if (molAtom.hasValenceError()) {
                        molAtom.setCharge(originalCharge + 1 * i);
                        molAtom.valenceCheck();
                    }
                    if (molAtom.hasValenceError()) {
                        molAtom.setCharge(originalCharge - 1 * i);
                        molAtom.valenceCheck();
                    }
                }
                // If neither change clears the error, the original charge is restored, so a failed
                // attempt leaves the atom as it was.
                if (molAtom.hasValenceError()) {
                    molAtom.setCharge(originalCharge);
                }
            }
        }

        for (MolAtom molAtom : result.getAtoms()) {
            molAtom.valenceCheck();
            // The check is on the molecule, not the atom, so a valence error anywhere in the
            // molecule makes the fix report failure.
            fixSucceed &= !mol.hasValenceError();
        }
        return fixSucceed;
    }
}
