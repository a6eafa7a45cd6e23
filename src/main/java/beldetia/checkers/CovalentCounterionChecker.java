/*
 * Reports N, O and S atoms bonded to alkali or alkaline-earth metals, marking the heteroatom, the
 * metal and the bond between them.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

@CheckerInfo(
        name = "Covalent Counterion Checker",
        localMenuName = "Covalent Counterion",
        description = "Detects counterions connected by covalent bonds",
        noErrorMessage = "No covalent counterion found",
        oneErrorMessage = "covalent counterion found",
        moreErrorMessage = "covalent counterions found",
        actionStringToken = "covalentcounterion",
        helpText = "Checker detects covalently bound counter ions"
)
@PublicAPI
public class CovalentCounterionChecker extends AbstractStructureChecker {

    public CovalentCounterionChecker() {
        super(StructureCheckerErrorType.COVALENT_COUNTER_ION);
    }

    @Override
    protected StructureCheckerResult check1(final Molecule mol) {
        final List<MolAtom> atoms = new ArrayList<MolAtom>();
        final List<MolBond> bonds = new ArrayList<MolBond>();
        int errorCount = 0;

        for (int k = 0; k < mol.getAtomCount(); k++) {
            MolAtom atom = mol.getAtom(k);
            // N, O or S bonded to an alkali or alkaline earth metal
            if (atom.getAtno() == 7 || atom.getAtno() == 8 || atom.getAtno() == 16) {
                // Every bond of the heteroatom is scanned. A heteroatom bonded to two metals
                // therefore gives two bonds and appears twice in the atom list.
                for (int i = 0; i < atom.getBondCount(); i++) {
                    MolBond bond = atom.getBond(i);
                    MolAtom otherAtom = bond.getOtherAtom(atom);

                    if (PeriodicSystem.isAlkaliMetal(otherAtom.getAtno()) || PeriodicSystem.isAlkalineEarthMetal(otherAtom.getAtno())) {

                        atoms.add(atom);
                        // The count rises once per distinct metal atom, not once per bond.
                        // Example: two O atoms bound to one Mg give atoms [O1, Mg, O2], two bonds
                        // and errorCount 1.
                        if (!atoms.contains(otherAtom)) {
                            atoms.add(otherAtom);
                            ++errorCount;
                        }
                        bonds.add(bond);
                    }
                }
            }
        }

        // Whether a result exists depends on the bonds, while the message and the count use
        // errorCount.
        return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, atoms, bonds, getErrorType(), mol, getErrorDescription(errorCount), getName(), getLocalMenuName(), getHelpText(), getIcon(), errorCount);
    }
}
