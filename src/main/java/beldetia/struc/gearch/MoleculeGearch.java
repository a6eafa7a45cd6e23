package beldetia.struc.gearch;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * A molecular search class.
 */
public class MoleculeGearch extends MoleculeGraphGearch {
    public MoleculeGearch(Molecule m) { super(m); }
    public MoleculeGearch(MoleculeGearch other, Molecule m, boolean hasxbond) {
	super(other, m, hasxbond);
    }

    @Override
    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph m, boolean hasxbond) {
	if (m instanceof Molecule) {
	    return new MoleculeGearch(this, (Molecule)m, hasxbond);
	} else {
	    return super.cloneMoleculeGraphGearch(m, hasxbond);
	}
    }

    @Override
    public void mergeFrags(int fragmentationType) {
        // 1: keep multicenters together, 2: keep multicenters and sgroups together
        switch (fragmentationType){
            case 1:
                mergeFragsKeepingMulticenters();
                break;
            case 2:
                mergeFragsKeepingSgroups();
            default:
        }
    }

    /**
     * For each non-empty S-group, all of its atoms in the molecule are merged into the fragment of
     * its first member atom.
     */
    private void mergeFragsKeepingSgroups() {
        //we choose the first fragment of an sgroup, and merge all other fragments
        //with this one
        //empty sgroups are ignored
        for (int k=0; k<((Molecule)molecule).getSgroupCount(); k++){
            Sgroup sgroup = ((Molecule)molecule).getSgroup(k);
            int i=0;
            int atomIndex = -1;
            int atomCount = sgroup.getAtomCount();
            //this first loop finds the first atom that belongs to the molecule
            for (i=0; i<atomCount && atomIndex == -1; i++){
                MolAtom atom = sgroup.getAtom(i);
                if (atom == null) continue;
                int index = molecule.indexOf(atom);
                //check if the atom belongs to the molecule
                if (index < 0 || index >= molecule.getAtomCount()) continue;
                atomIndex = index;
            }
            //skip the sgroup if it is empty
            if (atomIndex == -1) continue;

            //the following loop merges all other atoms with the first
            for (int j=i; j<atomCount; j++){
                MolAtom atom = sgroup.getAtom(j);
                if (atom == null) continue;
                int index = molecule.indexOf(atom);
                //check if the atom belongs to the molecule
                if (index < 0 || index >= molecule.getAtomCount()) continue;
                mergeFrags(atomIndex, index, 2);
            }

            //processing the multicenter atom
            //makes the assumptions that multicenter atoms only exist in multicenter
            //sgroups
            if(sgroup.getType() != 14) continue;

            //we know it is multicenter so no need to check
            MolAtom centralAtom = ((MulticenterSgroup) sgroup).getCentralAtom();
            //the central atom must exist
            if (centralAtom == null) continue;
            int centralIndex = molecule.indexOf(centralAtom);
            //to prevent exceptions, check the index
            //check if the atom belongs to the molecule
            if( centralIndex < 0 || centralIndex >= molecule.getAtomCount()) continue;
            // The central atom joins the same fragment as the S-group's atoms.
            mergeFrags(atomIndex, centralIndex, 2);
        }
    }

    /**
     * Merges only multicenter S-groups, attaching each member atom's fragment to the central
     * atom's.
     */
    private void mergeFragsKeepingMulticenters(){
        for (int k=0; k<((Molecule)molecule).getSgroupCount(); k++){
            Sgroup sgroup = ((Molecule)molecule).getSgroup(k);
            //processing the multicenter atom
            //makes the assumptions that multicenter atoms only exist in multicenter
            //sgroups
            if(sgroup.getType() != 14) continue;
            //we know it is multicenter so no need to check
            MolAtom centralAtom = ((MulticenterSgroup) sgroup).getCentralAtom();
            //the central atom must exist
            if (centralAtom == null) continue;
            int centralIndex = molecule.indexOf(centralAtom);
            //to prevent exceptions, check the index
            //check if the atom belongs to the molecule
            if( centralIndex < 0 || centralIndex >= molecule.getAtomCount()) continue;
            //merge the other neighbors
            for(int i = 0; i<sgroup.getAtomCount(); i++){
                MolAtom atom = sgroup.getAtom(i);
                if (atom == null) continue;
                int atIndex = molecule.indexOf(atom);
                //check if the atom belongs to the molecule
                if(atIndex < 0 || atIndex >= molecule.getAtomCount()) continue;
                // Uses connComps[1], the multicenter fragmentation.
                mergeFrags(atIndex, centralIndex, 1);
            }
        }
    }
}
