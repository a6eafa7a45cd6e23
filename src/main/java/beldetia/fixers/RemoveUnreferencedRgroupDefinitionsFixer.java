/*
 * Deletes the atoms of R-group definitions that nothing references. The method gathers the sorted
 * referenced indexes, walks every definition index from 0 to the R-group count, and collects the
 * atoms of each index not in that list. Removal happens only after collection ends.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.enumeration.ExpansionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Removes R-group definitions that are not referenced.
 */
@Fixes(StructureCheckerErrorType.UNUSED_RGROUP)
@FixerInfo(
        name = "Remove unused R-groups",
        description = "Removes unused R-group definitions.",
        actionStringToken = "fixunusedrgroups"
)
@PublicAPI
public class RemoveUnreferencedRgroupDefinitionsFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule mol = result.getMolecule();
        if (!(mol instanceof RgMolecule)) {
            // A molecule without R-group definitions has nothing to remove, so this counts as
            // success.
            return true;
        }
        RgMolecule rgmol = (RgMolecule) mol;
        int[] rgIndexes = Ints.toArray(ExpansionUtil.getReferencedRgroupIndexes(rgmol));
        Arrays.sort(rgIndexes);
        ArrayList<MolAtom> list = new ArrayList<>();
        // Holds the last index visited. Example with referenced [1, 3] and a count of 5: the first
        // pass collects 0 and stops with skipped at 1, the second collects 2 and stops at 3, and
        // the tail loop collects 4.
        int skipped = -1;
        // collect atoms of every R-group index between the referenced ones
        for (int rgIndex : rgIndexes) {
            // The final pre-increment that fails the test leaves skipped equal to the referenced
            // index, so that definition is passed over.
            while (++skipped < rgIndex) {
                copyRgroupDefinition(list, rgmol, skipped);
            }
        }
        int rgcount = rgmol.getRgroupCount();
        while (++skipped < rgcount) {
            copyRgroupDefinition(list, rgmol, skipped);
        }
        // Collected atoms are removed only here, so the member molecules read while collecting are
        // not changed mid-walk.
        for (int i = list.size() - 1; i >= 0; i--) {
            rgmol.removeAtom(list.get(i));
        }
        return true;
    }

    /**
     * Appends every atom of every member of the definition at rgindex, member by member. It only
     * reads; the caller removes the atoms.
     */
    private static void copyRgroupDefinition(List<MolAtom> list, RgMolecule rgmol, int rgindex) {
        int memberCount = rgmol.getRgroupMemberCount(rgindex);
        for (int j = 0; j < memberCount; j++) {
            Molecule member = rgmol.getRgroupMember(rgindex, j);
            int atomCount = member.getAtomCount();
            for (int k = 0; k < atomCount; k++) {
                list.add(member.getAtom(k));
            }
        }
    }
}
