/*
 * Prunes R-group definition members of an RgMolecule target that the search hit does not touch,
 * then rearranges the molecule's components. Targets that are not R-group molecules pass through
 * unchanged.
 */
package beldetia.hitdisplay.pipeline;

import beldetia.marvin.util.CleanUtil;
import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.HashMap;
import java.util.HashSet;

public class XRemoveUnusedDef extends AbstractPipelineTransformatorElement {

    @Override
    protected HitFragment process(HitFragment e) {
        removeUnusedDefinitions(e.getTarget(), e.getSearchHit());
        return e;
    }

    private void removeUnusedDefinitions(Molecule mol, SearchHit hit) {
        if (mol instanceof RgMolecule) { // only R-group molecules have R-definitions to remove
            RgMolecule rgmol = (RgMolecule)mol;

            // Indices from every row of the group hit are pooled, so a member counts as used if
            // any row maps to any of its atoms.
            HashSet<Integer> hitIndices = new HashSet<>();
            int[][] groupHit = hit.getGroupHit();
            for(int[] line : groupHit) {
                for (int index : line) {
                    hitIndices.add(index);
                }
            }

            MolAtom[] atomsInOrig = rgmol.getAtomArray();
            // Maps each atom to its position in the whole molecule's atom array, since the hit
            // refers to atoms by that position.
            HashMap<MolAtom, Integer>  atomIndexesInOrig = new HashMap<>(atomsInOrig.length*2);
            for (int atomIndex = 0; atomIndex < atomsInOrig.length; atomIndex++) {
                atomIndexesInOrig.put(atomsInOrig[atomIndex], atomIndex); //Building inverse index
            }

            for (int rgIndex = rgmol.getRgroupCount() - 1; rgIndex >= 0; rgIndex--) { // RG iteration
                for (int rmIndex = rgmol.getRgroupMemberCount(rgIndex) - 1; rmIndex >= 0; rmIndex--) { // RM iteration
                    Molecule rmmol = rgmol.getRgroupMember(rgIndex, rmIndex);
                    boolean unused = true;
                    MolAtom[] atomsInRDef = rmmol.getAtomArray();
                    for (int atomIndex = 0; atomIndex < atomsInRDef.length; atomIndex++) {
                        // An atom missing from the map yields null, which the set never contains,
                        // so that atom does not mark the member as used.
                        if (hitIndices.contains(atomIndexesInOrig.get(atomsInRDef[atomIndex]))) {
                            unused = false;
                        }
                    }
                    if (unused) {
                        // Atoms from the last down to index 1 are removed from the member, and
                        // then its first atom is removed through the R-group molecule.
                        for (int atomIndex = rmmol.getAtomCount() - 1; atomIndex > 0; atomIndex--) {
                            rmmol.removeAtom(atomIndex);
                        }
                        rgmol.removeAtom(rmmol.getAtom(0));
                    }
                }
            }
            CleanUtil.arrangeComponents(mol);
        }
    }

}
