/*
 * Reports each generic-type S-group of a molecule as a pair of brackets and marks the atoms it
 * contains. The checker replaces the expand and map-back steps with no-ops, so check1 works on the
 * molecule as passed in and the result refers to that molecule's atoms directly.
 */
package beldetia.checkers;

import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@CheckerInfo(
        name = "Brackets Checker",
        localMenuName = "Brackets",
        description = "Detects brackets",
        noErrorMessage = "No brackets found",
        oneErrorMessage = "pair of brackets found",
        moreErrorMessage = "pairs of brackets found",
        actionStringToken = "brackets",
        helpText = "Checker detects brackets (S-groups) in structures"
)
@PublicAPI
public class BracketsChecker extends AbstractStructureChecker{

    public BracketsChecker() {
        super(StructureCheckerErrorType.BRACKETS);
    }

    @Override
    protected StructureCheckerResult check1(final Molecule molecule) {
        final Sgroup[] sgroups = molecule.getSgroupArray();
        // A molecule whose S-group array is null is treated as having no brackets.
        if (sgroups == null) {
            return null;
        }
        final List<MolAtom> atoms = new ArrayList<MolAtom>();
        final List<Sgroup> sgroupsWithBrackets = new ArrayList<Sgroup>();
        // collect brackets (i.e. Sgroups of type generic) and their atoms
        for (final Sgroup sgroup : sgroups) {
            if (sgroup.getSgroupType() == SgroupType.GENERIC) {
                sgroupsWithBrackets.add(sgroup);
                // Atoms shared by overlapping generic groups are added once for each group, so the
                // list can hold duplicates.
                Collections.addAll(atoms, sgroup.getAtomArray());
            }
        }
        // The reported count is the number of generic groups, but whether a result exists depends
        // on the atoms. If the only generic groups hold no atoms, the method returns null.
        return atoms.isEmpty() ? null : new SgroupCheckerResult(this, atoms, new ArrayList<MolBond>(), StructureCheckerErrorType.BRACKETS, molecule, getErrorDescription(sgroupsWithBrackets.size()), sgroupsWithBrackets, getName(), getLocalMenuName(), getHelpText(), getIcon());
    }
    @Override
    protected Molecule expandMolecule(final Molecule molecule, final Map<MolAtom, MolAtom> atomMap, final Map<MolBond, MolBond> bondMap) {
        // Returns the input itself, so the atom and bond maps are left unfilled and convertResult
        // below has nothing to translate.
        return molecule;
    }

    @Override
    protected void convertResult(final Molecule originalMolecule, final Molecule expandedMolecule, final StructureCheckerResult result, final Map<MolAtom, MolAtom> atomMap, final Map<MolBond, MolBond> bondMap) {
        // do nothing
    }
}
