package beldetia.struc.util.moleculeutil;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * An utility class for normalization of the molecule structure.
 */
public class MaintenanceUtil
{
    /**
     * Computes the parity of every atom and stores it in the atom flags,
     * then recalculates hybridization and valences.
     * 
     * @param molecule the molecule to be corrected.
     */
    public static void fixAtomFlags(MoleculeGraph molecule)
    {
        //Store parity values for every atom.
        int[] parities = new int[molecule.getAtomCount()];
        
        // All parities are read before any flag is written, so writing flags cannot change the
        // later parity results.
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            parities[i] = molecule.getParity(i);
        }

        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            // 7 is the parity mask of the atom flags
            atom.setFlags(parities[i], 7);
        }
        
        // Hybridization and valence are recomputed after the parity flags are stored.
        molecule.calcHybridization();
        molecule.valenceCheck();
    }
    
    /** Clears the cis/trans flags of bonds that are not double bonds.
     * @param molecule  - the molecule to be corrected.
     */
    public static void fixBondFlags(MoleculeGraph molecule)
    {
        for (MolBond bond : molecule.bonds()) {
            // Non-double bonds that carry the 0x1c0 bits have them cleared; double bonds keep
            // them.
            if ((bond.getType() != BondType.DOUBLE.ordinal() && ((bond.getFlags() & 0x1c0) != 0))) {
                bond.setFlags(0, 0x1c0);
            }
        }
    }
}
