/*
 * Flags a Markush structure whose graph union holds more than MAX_ATOM_COUNT atoms once attachment
 * point atoms are left out. check1 builds the union once and passes it to both helpers: one counts
 * the atoms, and only if the limit is passed does the other list the atoms lying beyond it so they
 * can be highlighted. Both helpers walk atoms in index order and skip the same atomic number, so
 * they agree on where the limit falls, and a failing structure always yields exactly one error.
 */
package beldetia.checkers.vmn;

import beldetia.checkers.AbstractStructureChecker;
import beldetia.checkers.CheckerInfo;
import beldetia.checkers.CheckerSeverity;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;

@CheckerInfo(
        name = "VMN Atom Count Checker",
        localMenuName = "VMN Atom Count Checker",
        description = "Detects Markush structures in which atom count limit of VMN format is exceeded",
        noErrorMessage = "No atom count errors found",
        oneErrorMessage = "atom count error",
        moreErrorMessage = "atom count errors",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "atomcounterror",
        helpText = "Checker detecting VMN Markush atom count errors."
)
public class VmnAtomCountChecker extends AbstractStructureChecker {

    public static final int MAX_ATOM_COUNT = 1022;

    public VmnAtomCountChecker() {
        super(StructureCheckerErrorType.VMN_ATOM_COUNT);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // The union combines every graph of the molecule, so atoms in all parts count toward the
        // single limit.
        MoleculeGraph unionMol = molecule.getGraphUnion();
        // The test is strict: exactly 1022 counted atoms still passes and check1 returns null.
        if (getNonAttachmentAtomCount(unionMol) > MAX_ATOM_COUNT) {
            int errorCount = 1;
            return new DefaultStructureCheckerResult(this, collectAtomsAboveLimit(unionMol),
                    new ArrayList<MolBond>(), errorType, molecule, getErrorDescription(errorCount), getName(),
                    getLocalMenuName(), getHelpText(), getIcon(), errorCount);
        }
        return null;
    }

    private static int getNonAttachmentAtomCount(MoleculeGraph unionMol) {
        int nonAttachmentAtomCount = 0;
        int cnt = unionMol.getAtomCount();
        for (int i = 0; i < cnt; i++) {
            // atomic number 138 marks attachment point atoms, which are not counted
            if (unionMol.getAtom(i).getAtno() != 138) {
                nonAttachmentAtomCount++;
            }
        }
        return nonAttachmentAtomCount;
    }

    /**
     * Atoms are listed from the point where the running count first passes the limit. Atoms after
     * that point are included even if they are attachment atoms, because the counter never drops
     * back. Example: 1025 counted atoms and no attachment atoms give indices 1022, 1023 and 1024,
     * so three atoms.
     */
    private static List<MolAtom> collectAtomsAboveLimit(MoleculeGraph unionMol) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        int nonAttachmentAtomCount = 0;
        int cnt = unionMol.getAtomCount();
        for (int i = 0; i < cnt; i++) {
            MolAtom atom = unionMol.getAtom(i);
            if (atom.getAtno() != 138) {
                nonAttachmentAtomCount++;
            }
            if (nonAttachmentAtomCount > MAX_ATOM_COUNT) {
                atoms.add(atom);
            }
        }
        return atoms;
    }
}
