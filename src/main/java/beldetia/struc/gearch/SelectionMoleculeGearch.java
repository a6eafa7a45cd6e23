/*
 * Merges fragments of a selection graph so that atoms tied together by S-groups end up in one
 * fragment. mergeFrags chooses the policy from the fragmentation type. Type 1 joins multicenter
 * atoms with their multicenter S-group. Type 2 joins each atom with every atom of its outermost
 * S-group. Any other type leaves the fragments unchanged. Both policies map S-group atoms back to
 * indices with indexOf and pass each pair to the inherited three-argument mergeFrags.
 */
package beldetia.struc.gearch;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

public class SelectionMoleculeGearch extends MoleculeGraphGearch
{
    public SelectionMoleculeGearch(MoleculeGraph m)
    {
        super(m);
    }

    public SelectionMoleculeGearch(SelectionMoleculeGearch other, MoleculeGraph m, boolean hasxbond)
    {
        super(other, m, hasxbond);
    }

    /**
     * Cloning keeps this selection-aware subclass only when the target graph is a
     * SelectionMolecule. For any other graph the parent decides what to create, so these merge
     * policies are not carried over.
     */
    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph m, boolean hasxbond)
    {
        if (m instanceof SelectionMolecule) {
            return new SelectionMoleculeGearch(this, m, hasxbond);
        } else {
            return super.cloneMoleculeGraphGearch(m, hasxbond);
        }
    }

    public void mergeFrags(final int fragmentationType)
    {
        switch (fragmentationType) {
            case 1:
                mergeFragsKeepingMulticenters();
                break;
            case 2:
                mergeFragsKeepingSgroups();
                break;
            default:
                //nothing to do
                break;
        }
    }

    /**
     * Option value 1 is passed on each merge. The S-group is looked up through the atom's parent
     * Molecule, so atoms whose parent is not a Molecule are skipped.
     */
    private void mergeFragsKeepingMulticenters() {
        for (int k = 0; k < molecule.getAtomCount(); k ++ ) {
            MolAtom mc = molecule.getAtom(k);
            // 137: multicenter atom, 14: multicenter S-group type
            if (mc.getAtno() == 137 && mc.getParent() instanceof Molecule) {
                Sgroup sg = ((Molecule) mc.getParent()).findContainingMulticenterSgroup(mc);
                if (sg != null && sg.getType() == 14) {
                    for (int i = 0; i < sg.getAtomCount(); i ++ ) {
                        int atomIndex = molecule.indexOf(sg.getAtom(i));
                        mergeFrags(k, atomIndex, 1);
                    }
                }
            }
        }
    }

    private void mergeFragsKeepingSgroups() {
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            final MolAtom atom = molecule.getAtom(i);
            if (atom.getParent() instanceof Molecule) {
                final Molecule parentMolecule = (Molecule)atom.getParent();
                Sgroup[] sgroups = parentMolecule.findAllSgroupContaining(atom);
                for (Sgroup sg : sgroups) {
                    mergeFragsInSameSgroup(i, sg);
                }
            }
        }
    }

    /**
     * Climbing to the outermost parent S-group makes nested groups merge as one block. Example:
     * selected index 3 and outer-group atoms at 3, 5 and 7 give merges 3–5 and 3–7, with the
     * self-merge skipped. For a multicenter group, the central atom is also merged with index 3.
     */
    private void mergeFragsInSameSgroup(int selectedAtomIndex, Sgroup sgroup) {
        assert sgroup != null;
        Sgroup largestSgroup = sgroup;
        while (largestSgroup.getParentSgroup() != null) {
            largestSgroup = largestSgroup.getParentSgroup();
        }
        for (int i = 0; i < largestSgroup.getAtomCount(); i++) {
            int sgroupAtomIndex = molecule.indexOf(largestSgroup.getAtom(i));
            if (sgroupAtomIndex != selectedAtomIndex) {
                mergeFrags(selectedAtomIndex, sgroupAtomIndex, 2);
            }
            if (largestSgroup.getType() == 14) {
                MolAtom mc = ((MulticenterSgroup) largestSgroup).getCentralAtom();
                if (mc != null) {
                    int mcIndex = molecule.indexOf(mc);
                    mergeFrags(selectedAtomIndex, mcIndex, 2);
                }
            }
        }
    }

    protected boolean isGrinvCCValid() {
    	return false;
    }

}
