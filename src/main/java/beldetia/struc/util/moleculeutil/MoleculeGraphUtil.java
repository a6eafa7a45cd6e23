package beldetia.struc.util.moleculeutil;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Utility class for MoleculeGraph.<br>
 */
@Deprecated
public class MoleculeGraphUtil {
    
    private MoleculeGraphUtil() {
    }
    
    /**
     * Creates a connection table.
     * <br>
     * Atom indices are in the k..n range where <code>k</code> the
     * index of the first hydrogen and <code>n</code> is the number
     * of all atoms including the hydrogens. The hydrogen indices
     * starts with <code>k</code> in order of appearence od the atoms
     * the hydrogen is belonging to.
     *
     * @param mol molecule to generate the connection table
     * @return <code>int[][]</code> the connection table
     * @see beldetia.struc.MoleculeGraph#getCtab
     */
    public static int[][] createCHTable(MoleculeGraph mol) {
        // Heavy atoms keep indices 0..atomCount-1; implicit hydrogens are appended after them, so
        // the table has atomCount + implicitHCount rows.
        final int atomCount = mol.getAtomCount();
        final int implicitHCount = mol.getImplicitHcount();
        final int[][] chtab = new int[atomCount + implicitHCount][];
        // Next free hydrogen index; starts right after the last heavy atom and grows in atom
        // order, e.g. with 2 heavy atoms carrying 3 and 1 hydrogens, the H rows are 2,3,4 then 5.
        int hydrogenIndex = atomCount;
        for (int i = 0; i < atomCount; i++) {
            final MolAtom atom = mol.getAtom(i);
            final int bondCount = atom.getBondCount();
            final int hCount = mol.getAtom(i).getImplicitHcount();
            // creates the array for the heavy atom
            chtab[i] = new int[bondCount + hCount];
            for (int j = 0; j < bondCount; j++) {
                // Neighbour order follows the atom's bond order, so column j matches bond j.
                chtab[i][j] = mol.indexOf(atom.getBond(j).getOtherAtom(atom));
            }
            // adds the hydrogens
            for (int j = bondCount; j < chtab[i].length; j++) {
                chtab[i][j] = hydrogenIndex;
                // Each hydrogen row holds only its parent heavy atom; this assumes the per-atom H
                // counts sum to the molecule-level implicit H count, or the table index overflows.
                chtab[hydrogenIndex] = new int[]{i};
                hydrogenIndex++;
            }
        }
        return chtab;
    }
    
    /**
     * Creates a bond connection table.
     *
     * @param mol molecule to generate the bond connection table
     * @return <code>MolBond[][]</code> the bond connection table
     */
    public static MolBond[][] createBondConnectionTable(MoleculeGraph mol) {
        final int atomCount = mol.getAtomCount();
        final MolBond[][] bctab = new MolBond[atomCount][];
        for (int i = 0; i < atomCount; i++) {
            final MolAtom atom = mol.getAtom(i);
            final int bondCount = atom.getBondCount();
            // Rows are aligned with createCHTable: entry j of row i is bond j of atom i, not a
            // neighbour index.
            bctab[i] = new MolBond[bondCount];
            for (int j = 0; j < bondCount; j++) {
                bctab[i][j] = atom.getBond(j);
            }
        }
        return bctab;
    }
    
}
