package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

public class AtomUtil {
    public static int indexOf(MolAtom atom, EditorContext context) {
        Molecule m = context.getContainedMolecule();
        synchronized (m.getLock()) {
            MoleculeGraph umol = m.getGraphUnion();
            return umol.indexOf(atom);
        }
    }
    
    /**
     * Returns two rows of length equal to the bond count: row 0 marks ligands with more than one
     * bond as 1 and the rest as -1, and row 1 holds the bond positions 0..n-1.
     */
    public static int[][] bondIndices(MolAtom atom) {
        int[][] bi = new int[2][];
        int n = 0;

	    /* n becomes 1 if at least one ligand of the atom has
	       more than one bond. */

      	for (int i = 0; i < atom.getBondCount(); i++)
                if (atom.getLigand(i).getBondCount() > 1) {
                        n++;
                        break;
                }

        /* bi[0] is only filled when such a ligand exists, otherwise it
           stays empty. */

      	bi[0] = new int[n * atom.getBondCount()];
      	bi[1] = new int[atom.getBondCount()];
			
    	for (int i = 0; i < atom.getBondCount(); i++){
                if (atom.getLigand(i).getBondCount() > 1){
                        if (n > 0) bi[0][i] = 1;
                        bi[1][i] = i; 
                } else{
                        if (n > 0) bi[0][i] = -1;
                        bi[1][i] = i;
	        }
        }
    	return bi;
    }
}
