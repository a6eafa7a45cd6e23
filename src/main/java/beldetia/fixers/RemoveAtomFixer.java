/*
 * Deletes each atom listed in a checker result from its molecule, skipping atoms whose atomic
 * number is 135. For atoms with number 137, it first ungroups any multicenter sgroup centred on
 * them. Removal passes 16 to removeAtom, and the method always reports success.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import com.beldetia.common.annotations.PublicAPI;

@Fixes({
        StructureCheckerErrorType.ALIAS,
        StructureCheckerErrorType.ALIAS_ATOM,
        StructureCheckerErrorType.ALIAS_GROUP,
        StructureCheckerErrorType.ALIAS_NONE,
        StructureCheckerErrorType.ATTACHED_DATA,
        StructureCheckerErrorType.ATOM_VALUE,
        StructureCheckerErrorType.PSEUDO,
        StructureCheckerErrorType.PSEUDO_NO_GROUP,
        StructureCheckerErrorType.MULTI_CENTER,
        StructureCheckerErrorType.STAR,
        StructureCheckerErrorType.EXPLICIT_LONE_PAIR,
        StructureCheckerErrorType.ATOM_TYPE,
        StructureCheckerErrorType.SOLVENT
})
@FixerInfo(
        name = "Delete Atom",
        description = "Deletes atom.",
        actionStringToken = "removeatom",
        priority = 25
)
@PublicAPI
public class RemoveAtomFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();

        for (MolAtom molAtom : result.getAtoms()) {
            if (molAtom.getAtno() == 135) {
                // atoms of this kind are left in place
                continue;
            }

            if (molAtom.getAtno() == 137) {
                // ungroup every multicenter sgroup whose central atom is this atom
                for (int i = 0; i < molecule.getSgroupCount(); i++) {
                    final Sgroup sgroup = molecule.getSgroup(i);
                    if (sgroup instanceof MulticenterSgroup) {
                        // The comparison is by reference, so only sgroups whose central atom is
                        // this exact object are ungrouped.
                        if (((MulticenterSgroup) sgroup).getCentralAtom() == molAtom) {
                            molecule.ungroupSgroup(sgroup);
                        }
                    }
                }
            }

            // Atoms with number 137 are removed too, once their sgroups are ungrouped; 16 is
            // passed as-is to removeAtom.
            molecule.removeAtom(molAtom, 16);
        }

        // Returns true whatever was removed or skipped, including when the atom list is empty.
        return true;
    }

}
