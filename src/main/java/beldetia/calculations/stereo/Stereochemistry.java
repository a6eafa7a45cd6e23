package beldetia.calculations.stereo;

import beldetia.core.calculations.Parity;
import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.MoleculeGraph;

import com.beldetia.common.annotations.PublicAPI;

/**
 *
 * This class is used to store intermediate calculation results and/or enantiomers for
 * a given molecule. To create enantiomers
 *
 * <code>
 * enantiomer = Stereochemistry.getEnantiomer(molecule);
 * </code>
 *
 *
 */
@PublicAPI
public class Stereochemistry {

    /** Constant for odd numbered permutation of 3. */
    public final static int ODD = 1;
    /** Constant for even numbered permutation of 3. */
    public final static int EVEN = 2;		

    /**
     * Bits of initialized that say which cached result is valid; CHIRALCENTERMASK and
     * ASYMMETRYMASK are also reused as per-atom flags in atoms.
     */
    private final static int GRAPHINVARIANTMASK = 1 << 1;
    private final static int ATOMTABLEMASK = 1 << 2;
    private final static int CHIRALCENTERMASK = 1 << 3;
    private final static int ASYMMETRYMASK = 1 << 4;

    /** reference to molecule.*/
    private MoleculeGraph mol;

    private int initialized = 0;

    /**core chemical perception data per atom
    * bit flags: {@link #ASYMMETRYMASK} asymmetric atoms, {@link #CHIRALCENTERMASK} chirality centers
    */
    private int[] atoms;
    /**
     * btab is taken once in setMolecule and is not cleared by initialized, so it reflects the
     * molecule at that time.
     */
    private BondTable btab;
    private int ctab[][];
    private int[] graphInvariant;

    /**
     * Returns the molecule used by this Stereoschemistry object.
     * 
     * @return molecule reference
     */

    public MoleculeGraph getMolecule() {
        return mol;
    }

    /**
     * Sets the molecule to be investigated. Most other methods use the
     * molecule set with this method.
     * 
     * @param mol molecule
     */
    public void setMolecule(MoleculeGraph mol) {
        this.mol = mol;
        // Resets atom flags and caches; call again after editing the molecule, since nothing here
        // notices changes on its own.
        atoms = new int[mol.getAtomCount()];
        btab = mol.getBondTable();
        // everything should be recalculated
        initialized = 0;
    }

    /** Returns the number of asymmetric atoms.
        @return number that will be 0 or more.
        @see #asymmetricAtoms
        */
    public int asymmetricAtomCount() {
        if ((initialized & ASYMMETRYMASK) == 0) {
            // calculate
            findAsymmetricAtoms();
        }
        int result = 0;
        for (int i = 0; i < atoms.length; i++) {
            if ((atoms[i] & ASYMMETRYMASK) == ASYMMETRYMASK) {
                result ++;
            }
        }
        return result;
    }
    /** returns the list of asymmetric atoms.
                @return array that is 'null' is there are no asymmetric atoms.
                @see #asymmetricAtomCount
                */
    public int[] asymmetricAtoms() {
        int c = asymmetricAtomCount();
        if (c == 0) {
            return null;
        }
        int[] result = new int[c];
        c = 0;
        for (int i = 0; i < atoms.length; i++) {
            if ((atoms[i] & ASYMMETRYMASK) == ASYMMETRYMASK) {
                result[c] = i;
                c++;
            }
        }
        return result;
    }

    private int[][] atomTable() {
        if ((initialized & ATOMTABLEMASK) == 0) {
            ctab = mol.getCtab();
            initialized |= ATOMTABLEMASK;
        }
        return ctab;
    }
    /** Returns the number of chirality centers.
     * @return number that will be 0 or more.
     * @see #chiralCenters
     */
    public int chiralCenterCount() {
        if ((initialized & CHIRALCENTERMASK) == 0) {
            // calculate
            findChiralCenters();
        }
        int result = 0;
        for (int i = 0; i < atoms.length; i++) {
            if ((atoms[i] & CHIRALCENTERMASK) == CHIRALCENTERMASK) {
                result ++;
            }
        }
        return result;
    }
    /** returns the list of chirality centers.
     * @return array that is 'null' is there are no chirality centers.
     * @see #chiralCenterCount
     */
    public int[] chiralCenters() {
        int c = chiralCenterCount();
        if (c == 0) {
            return null;
        }
        int[] result = new int[c];
        c = 0;
        for (int i = 0; i < atoms.length; i++) {
            if ((atoms[i] & CHIRALCENTERMASK) == CHIRALCENTERMASK) {
                result[c] = i;
                c++;
            }
        }
        return result;
    }



    /** marks the asymmetric atoms in {@link #atoms} and updates {@link #initialized}*/
    private void findAsymmetricAtoms() {
        // A null result is treated as no asymmetric atoms, but the cache bit is still set so it is
        // not recomputed.
        boolean[] asymmetricAtoms = Parity.asymmetricAtoms(mol);
        if (asymmetricAtoms != null) {
            for (int i = 0; i < asymmetricAtoms.length; i++) {
                if (asymmetricAtoms[i]) {
                    atoms[i] |= ASYMMETRYMASK;
                }
            }
        }
        initialized |= ASYMMETRYMASK;
    }

    /** marks the chirality centers in {@link #atoms} and updates {@link #initialized}*/
    private void findChiralCenters() {
        boolean[] chiralAtoms = Parity.chiralAtoms(mol);
        if (chiralAtoms != null) {
            for (int i = 0; i < chiralAtoms.length; i++) {
                if (chiralAtoms[i]) {
                    atoms[i] |= CHIRALCENTERMASK;
                }
            }
        }
        initialized |= CHIRALCENTERMASK;
    }

    /**
     * Returns the graph invariant values for the included atoms.
     *
     * @return the graph invariant values for the included atoms
     */
    public int[] graphInvariant() {
        if ((initialized & GRAPHINVARIANTMASK) == 0) {
            // Sized by atoms.length, so it relies on setMolecule having been called for the
            // current atom count.
            graphInvariant = new int[atoms.length];
            mol.calcDehydrogenizedGrinv(graphInvariant);
            initialized |= GRAPHINVARIANTMASK;
        }
        return graphInvariant;
    }

    /** Determines if the given atom is an asymmetric atom.
        @param a an atom index
        @return true if the atom is assymetric */
    public boolean isAsymmetricAtom(int a) {
        // Fills ctab if needed; the loops below read the field directly.
        atomTable();
        // 3 or four connected (including hydrogens)
        int d = ctab[a].length;
        if (d < 3 || d > 4) {
            return false;
        }
        // A three-connected atom can count only when an implicit hydrogen makes it the fourth
        // substituent.
        if (d == 3) {
            if (mol.getAtom(a).getImplicitHcount() == 0) {
                return false;
            }
        }
        for (int i=0; i < ctab[a].length; i++) {
            // Explicit hydrogens with no mass number set are all the same and reduce the count of
            // distinct ligands; an isotope-labelled H still counts.
            if (mol.getAtom(ctab[a][i]).getAtno() == 1 && mol.getAtom(ctab[a][i]).getMassno() == 0) {
                d--;
                if (d < 3) {
                    return false;
                }
            }
        }
        graphInvariant();
        for (int i = 0; i < ctab[a].length; i++) {
            for (int j = i + 1; j < ctab[a].length; j++) {
                // Two neighbours with equal invariants mean two identical substituents, so the
                // atom is not asymmetric.
                if (graphInvariant[ctab[a][i]] == graphInvariant[ctab[a][j]]) {
                    return false;
                }
            }
        }
        return true;

    }
    /**
     * Determines whether the molecule in question is chiral, that is having at
     * least one R or S center.
     * 
     * @return true if the molecule is chiral
     */
    public boolean isChiral() {
        // Loops over atoms.length, so this returns false until setMolecule has been called; 8 and
        // 16 are the R and S values tested in stereo(int).
        for (int i = 0; i < atoms.length; i++) {
            int ch = mol.getChirality(i);
            if (ch == 8 || ch == 16) {
                return true;
            }
        }
        return false;
    }

    /** Determines is the given atom is a Chirality center.
        @param a an atom index
        @return true if the specified atom is a chiral center */
    public boolean isChiralCenter(int a) {
        // Unlike isAsymmetricAtom, this relies on the molecule's own parity with no symmetry
        // check.
        return mol.getParity(a) != 0;
    }

    /**
     * Returns the stereochemical label of the given atom.
     * 
     * @param a atom
     * @return R, S or empty string
     */
    public String stereo(int a) {
        switch (mol.getChirality(a)) {
            case 8 :
                return "R";
            case 16 :
                return "S";
            default :
                return "";
        }
    }

    /**
     * Gives the stereochemical label of the given bond. The bond is specified
     * by its end points.
     * 
     * @param a1 first idex atom
     * @param a2 second idex atom
     * @return E, Z or empty string
     */
    public String stereo(int a1, int a2) {
        if (btab.getBondIndex(a1, a2) == -1) {
            return "";
        }
        switch (mol.getStereo2(mol.getBond(btab.getBondIndex(a1, a2)))) {
            case 128 :
                return "Z";
            case 64 :
                return "E";
            default :
                return "";
        }
    }

    /**
     * Returns the number of defined stereo double bonds. 
     * @return double bond count
     */
    public int stereoDoubleBondCount() {
        int c = 0;
        // Only pairs with i < j are visited, so each bond is counted once; 128 and 64 are the Z
        // and E values tested in stereo(int, int).
        for (int i=0;i<btab.getAtomCount();i++) {
            for (int j=i+1;j<btab.getAtomCount();j++) {
                if (btab.getBondIndex(i, j) == -1) {
                    continue;
                }
                int s = mol.getStereo2(mol.getBond(btab.getBondIndex(i, j)));
                if (s == 128 || s == 64) {
                    c++;
                }
            }
        }
        return c;
    }

    public static <T extends MoleculeGraph> T getEnantiomer(T m) {
        int dim = m.getDim();
        // Works on a clone, so the input molecule is never changed.
        T enant = (T) m.clone();
        int ac = enant.getAtomCount();
        if (dim == 0) {
            //get enantiomer for 0D by inverting the parities
            int[] p = new int[ac];
            for (int i = 0; i < ac; i++) {
                int parity = enant.getParity(i);
                // Only parities 1 and 2 are swapped; 0 and other values are copied as is.
                parity = ((parity == 1) ? 2 : ((parity == 2) ? 1 : parity));
                p[i] = parity;
            }
            enant.setParity(p);
        } 
		else if ((dim == 2) || (dim == 3)) {
            // mirror the coordinates on the x axis
            CTransform3D t = new CTransform3D();
            t.setIdentity();
            // Negating x is a mirror reflection, which inverts every stereo center; z is kept, so
            // 3D wedge-free geometry is mirrored too.
            t.m00 = -1;
            enant.transform(t);
        }
		else {
            // Any dimension other than 0, 2 or 3 gives no enantiomer.
            throw new RuntimeException("Not suppported dimension for enantiomer generation");
        }
        return enant;
    }
    
    /**
     * Return all the possible stereocenters of the molecule.
     * @param m Structure graphs for which the stereocenters should be extracted
     * @return int[] Atom IDs of the possible stereocenter atoms
     */
    public static int[] getPossibleAtomCenteredStereoAtoms(MoleculeGraph m) {
        return StereoUtil.getPossibleAtomCenteredStereoAtoms(m);
    }
    
    /**
     * Return all possible stereocenters where parity is not defined. 
     * 
     * @param m Structure graphs for which the stereocenters should be extracted
     * @return int[] Atom IDs of the possible stereocenter atoms without parity
     */
    public static int[] getPossibleAtomCenteredStereoAtomsWithNoParity(MoleculeGraph m) {
        return StereoUtil.getPossibleAtomCenteredStereoAtomsWithNoParity(m);
    }
    
}
