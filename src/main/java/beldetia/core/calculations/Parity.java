/*
 * Computes and edits stereo descriptors of a MoleculeGraph: tetrahedral and allenic parities,
 * chirality codes and double-bond codes. setMolecule must run before the instance methods. It
 * copies the input, expanding superatom S-groups when it can. It fills per-atom tables such as the
 * stereoInfo bit flags, ring data, hydrogen counts and coordinates, and derives parity0D or
 * parity3D from them. Chirality and bond codes are computed lazily by ranking ligands in CIP-like
 * digraphs built from DiGraphElement trees. Setters write parities as atom flags in 0D or as
 * wedges in 2D, mostly through WedgeCleaner and ChiralClusterFinder, then copy the result back to
 * the caller's molecule through index maps.
 */
package beldetia.core.calculations;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.core.util.BondTable;
import beldetia.core.util.GeomUtil;
import beldetia.math.discrete.CombinationIterator;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.atomutil.MolAtomUtil;
import beldetia.struc.util.moleculeutil.TopologyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * An instance keeps the tables of the molecule last given to setMolecule, and its fields start
 * null, so the instance getters and setters assume that call came first. The static methods work
 * only on the MoleculeGraph passed to them and need no instance state.
 */
public final class Parity implements StereoConstants {

    /**
     * Equals 128 | 256, the two allenic chirality codes set together. getAlleneLikeChirality uses
     * it when the allenic local parity is neither 1 nor 2 but has a low bit set, for example 3.
     */
    private static final int CHIRALITY_MP = 384;

    /**
     * Wedge bits in the MolBond flags; getBondFlag and the parity routines compare ligand flags
     * against these values.
     */
    private static final int BOND_UP = 0x10;
    private static final int BOND_DOWN = 0x20;
    /**
     * Both wedge bits together (0x30) mark a bond drawn with either orientation, and the parity
     * routines return 3 when a ligand bond carries it. XOR with this value turns UP into DOWN and
     * back.
     */
    private static final int BOND_EITHER = BOND_UP | BOND_DOWN;

    /**
     * Integer.MAX_VALUE, so a hydrogen ligand gets a larger order value than any atom index when
     * orders are sorted or passed to MolAtom.paritySign.
     */
    private static final int H_ORDER = 0x7FFFFFFF;

    /**
     * One below H_ORDER; marks a hydrogen, real or missing, on the second end of an allenic
     * system. checkLocalALCondition counts values at or above this one as hydrogens, while
     * twoImplicitHcaseCoordinateCalc can still tell this value apart from H_ORDER.
     */
    private static final int ALLENIC_IMPL_H2 = 0x7FFFFFFE;
    /**
     * Added to the index of an explicit hydrogen in localParityTH and explicitHorder. This keeps
     * several explicit hydrogens ordered among themselves, yet above ordinary atom indexes and
     * above LP_ORDER.
     */
    private static final int EXPLICIT_H_ORDER = 0x40000000;
    /**
     * One below EXPLICIT_H_ORDER; given to ligands with atomic number 130 and to the missing
     * fourth ligand of sulfoxide-type centers.
     */
    private static final int LP_ORDER = 0x3FFFFFFF;

    static final int TERMINAL_ORDER = 0x00100000;

    static final int CHAIN_ORDER = 0x00080000;
    
    static final int NONCHIRAL_ORDER = 0x00010000;

    static final int BRIDGE_ORDER = 0x00008000;

    static final int SMALLESTRING_ORDER_SHIFT = 8;
    static final int SMALLESTRING_ORDER_MAXVALUE = 15;

    /**
     * Used two ways. In 2D it is an absolute bound on cross products when testing collinear
     * ligands. In the vector determinantToParity it is a relative bound: det2 squared below this
     * times the three squared vector lengths counts as planar.
     */
    static final double DET2_THRESHOLD = 1e-16;

    /**
     * A double bond in an SSSR ring is skipped when the smallest ring size of its first atom is
     * below this; for example, a bond whose first atom sits in a six-membered ring is skipped.
     */
    static final int MIN_RING_SIZE_FOR_TRANS_DB = 8;

    // comparison types of the digraph levels
    private static final int EZINFO = 1;
    /**
     * WEIGHT ranks branches by DiGraphElement.getWeight alone. EZINFO and RS instead weight the
     * current order and add topology bits: 0x1c0 for EZINFO and 0x18 for RS.
     */
    private static final int WEIGHT = 2;
    private static final int RS = 3;

    // likeness values of two ligands
    private static final int LIKE = 2;
    /**
     * isLike returns LIKE for equal nonzero topology bits at two levels and UNLIKE for differing
     * ones; compareRule4 adds the value to a branch weight.
     */
    private static final int UNLIKE = 1;

    /**
     * mol is the working copy, a clone or an S-group expanded clone, and every table indexes into
     * it. origmol is the caller's molecule, which results are copied back to.
     */
    private MoleculeGraph mol = null;
    private MoleculeGraph origmol = null;
    /**
     * Maps atoms of origmol, or atoms inside its superatom S-groups, to their counterparts in mol;
     * the MolAtom overloads of the getters and setters translate through it.
     */
    private Map<MolAtom, MolAtom> atomAtomMap = null;
    /**
     * Index i of origmol maps to an index in mol. The entries are the identity for plain clones
     * and may be negative for bonds missing from the expanded molecule; copyInfoToOriginal skips
     * those bonds.
     */
    private int[] bondIndexToExpanded = null;
    private int[] atomIndexToExpanded = null;

    /**
     * Snapshot of origmol.getGrinvCC() taken at the end of setMolecule, so a caller can compare it
     * with the molecule's current counter.
     */
    private long lastGrinvCC = 0;

    public long getGrinvCC() {
        return lastGrinvCC;
    }

    /**
     * Connection table of mol. Several methods pair ctab[i][j] with the j-th bond or ligand of
     * atom i, so they assume both lists share one order.
     */
    private int[][] ctab = null;
    private BondTable btab = null;

    /**
     * bit flags describing the stereo properties of each atom
     */
    private int[] stereoInfo = null;

    // STEREO INFO

    private static final int PARITY_TYPEMASK = 3;
    /**
     * ASYMMETRIC: all four ligand slots have different graph invariants. CHIRALCENTER: still a
     * tetrahedral center candidate after pruning. EQGRINV: some ligands share an invariant.
     * RINGATOM: the ring count is nonzero. The low two bits (PARITY_TYPEMASK) hold the parity
     * type, 1 for tetrahedral and 2 for allenic.
     */
    private static final int ASYMMETRIC = 4;
    private static final int CHIRALCENTER = 8;
    private static final int EQGRINV = 16;
    /**
     * HASWEDGE: the atom has a wedged bond (in only-first-atom mode, one starting at it).
     * HASPARITYVALUE: a parity is given, by the 0D flags, by a wedge in 2D, or for every 3D
     * candidate.
     */
    static final int HASWEDGE = 32;
    private static final int RINGATOM = 64;
    private static final int HASPARITYVALUE = 512;
    // END

    private boolean[] isRingBond = null;

    /**
     * storing the parities of the atoms before recalculation in 0D molecules
     */
    private int[] parity0D = null;

    /**
     * xyz coordinates of all atoms, three values per atom
     */
    private double[] xyz = null;

    /**
     * stores the number of the implicit and explicit hydrogens:
     * bits 0-7: implicit H count, bits 8-15: explicit H count, ISHYDROGEN: the atom itself is a hydrogen
     */
    private int[] hydrogenInfo = null;

    /**
     * fillHydrogenInfo sets this bit alone for plain hydrogen atoms, so their H-count bits read
     * zero.
     */
    private static final int ISHYDROGEN = 0x10000;
    private static final int HMASK = 0x000000FF;
    private static final int EXPLICITHOFFSET = 8;


    // CIP related flags
    private static final int SPHERIC = 0x01;
    /**
     * Option bits for generateDigraph. SPHERIC keeps visited atoms marked for the whole search
     * rather than only along the current path. AUXINFO lets neighbours without a kept chirality
     * code get one from generateAuxStereo.
     */
    private static final int AUXINFO = 0x02;
    /**
     * Worst rank among four ligands. compareLevel weights branches by (HYDROGEN_ORDER - order) *
     * 256, and getAlleneLikeChirality forces allenic hydrogens to this rank.
     */
    private static final int HYDROGEN_ORDER = 4;

    // flag : true if the atom is a lone pair
    private boolean[] isLP = null;
    /**
     * stores parities determined from coordinates
     */
    private int[] parity3D = null;

    /**
     * Resonance aromatic clone used for the stereo calculations. It is built in
     * stereogenicCenterCalculation or getAlleneLikeChirality and dropped after the allenic pass.
     */
    private MoleculeGraph moleculeForStereoCalculation = null;

    /**
     * Cache flags for the lazy chirality and allenic chirality passes; the setters clear them so
     * the next getter recomputes.
     */
    private boolean stereocalculated = false;
    private boolean axchiralityCalculated = false;
    // info storages
    // -------------
    private int[] chirality = null;
    /**
     * ez is indexed by bond of mol and chirality by atom; ringCount and atomInSmallestRing come
     * from TopologyUtil in setMolecule.
     */
    private int[] ez = null;
    private int[] ringCount = null;
    private int[] atomInSmallestRing = null;

    // methods

    public int getCTStereoforBond(MolBond bond) {

        // Without a map, the bond is looked up by index in origmol. Otherwise both end atoms are
        // translated to mol and the bond joining the copies is used, so the index fits the
        // possibly expanded working copy.
        if (atomAtomMap == null) {
            return getCTStereoforBond(origmol.indexOf(bond));
        }

        MolAtom endAtom1 = bond.getAtom1();
        MolAtom endAtom2 = bond.getAtom2();
        MolAtom cloneEndAtom1 = atomAtomMap.get(endAtom1);
        MolAtom cloneEndAtom2 = atomAtomMap.get(endAtom2);

        // An end atom with no counterpart in mol yields 0.
        if (cloneEndAtom1 == null || cloneEndAtom2 == null) {
            return 0;
        }

        MolBond cloneBond = cloneEndAtom1.getBondTo(cloneEndAtom2);
        return getCTStereoforBond(mol.indexOf(cloneBond));
    }

    /**
     * bidx is an index into mol's bonds. The result is the code from m.getStereo2 stored by
     * calculateEZ, or 0 for bonds never resolved.
     */
    public int getCTStereoforBond(int bidx) {
        // Runs the full lazy stereo pass once; later calls reuse ez until a setter clears
        // stereocalculated.
        if (!stereocalculated) {
            stereogenicCenterCalculation();
        }
        return ez[bidx];
    }

    /**
     * Returns the local parity of the atom for the given parity type (1: tetrahedral, 2: allenic).
     * For 0D molecules the stored parity flags are returned, otherwise the parity is calculated from the coordinates.
     *
     * @param m the molecule
     * @param atom the atom
     * @param parityType the parity type
     * @return the local parity
     */
    public static int getLocalParity(final MoleculeGraph m, MolAtom atom, int parityType) {
        // Ring counts are recomputed on every call. Below 2D the low three flag bits are returned
        // as stored; from 2D up the parity is computed from coordinates and wedges. A parityType
        // other than 1 or 2 gives 0.
        int dim = m.getDim();
        int[] ringCount = TopologyUtil.calculateRingCountsForAtoms(m);
        int p = 0;
        if (parityType == 1) {
            p = (dim < 2) ? (atom.getFlags() & 7) : localParityTH(m, atom, ringCount);
        } else if (parityType == 2) {
            p = (dim < 2) ? (atom.getFlags() & 7) : localParityAL(m, atom, ringCount);
        }
        return p;
    }

    /**
     * Deletes the parity information from the <code>MoleculeGraph</code> given as parameter.
     * @param m the given <code>MoleculeGraph</code>
     */
    public static void clearParityInfo(final MoleculeGraph m) {
        // 0D parities live in the low three atom flag bits and 2D parities in wedges, so each is
        // cleared its own way; 3D molecules are left as they are.
        int dim = m.getDim();
        if (dim == 0) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                beldetia.struc.MolAtom a = m.getAtom(i);
                a.setFlags(0, 7);
            }
        } else if (dim == 2) {
            clearWedges(m);
        }
    }

    /**
     * Deletes all of the wedges from the parameter molecule and its expanded superatom S-groups.
     * 
     * @param mol The molecule whose wedges are to be eliminated.
     */
    private static void clearWedges(final MoleculeGraph mol) {
        for (final MolBond bond : mol.bonds()) {
            // Clears both wedge bits, so wavy bonds lose their marking too.
            bond.setFlags(0, MolBond.UP | MolBond.DOWN);
        }
        if (mol instanceof Molecule) {
            for (final Sgroup sgroup : ((Molecule) mol).getSgroupArray()) {
                // Recurses into superatom S-groups whose getXState() is 2; the inner graphs of
                // other groups keep their wedges.
                if (sgroup instanceof SuperatomSgroup && sgroup.getXState() == 2) {
                    clearWedges(sgroup.getSgroupGraph());
                }
            }
        }
    }

    /**
     * Builds a throwaway instance, which runs valenceCheck on m, and reports atoms whose ligands
     * all have different graph invariants. Below four atoms stereoInfo stays zero, so every entry
     * is false.
     */
    public static boolean[] asymmetricAtoms(final MoleculeGraph m) {
        Parity p = new Parity();

        p.setMolecule(m);

        int ac = m.getAtomCount();
        boolean[] aa = new boolean[ac];
        int[] si = p.stereoInfo;

        for (int i = 0; i < ac; i++) {
           if ((si[i] & ASYMMETRIC) > 0) {
                aa[i] = true;
            }
        }

        return aa;
    }

    /**
     * Reports atoms still flagged as tetrahedral centers after setMolecule's pruning, which can
     * remove symmetric chain and ring atoms. Like asymmetricAtoms, it gives all false below four
     * atoms.
     */
    public static boolean[] chiralAtoms(final MoleculeGraph m) {
       int ac = m.getAtomCount();
       boolean[] cc = new boolean[ac];

       Parity p = new Parity();
       p.setMolecule(m);

       int[] si = p.stereoInfo;
       for (int i = 0; i < ac; i++) {
           if ((si[i] & CHIRALCENTER) > 0) {
               cc[i] = true;
           }
       }

       return cc;
    }

    /**
     * Returns <code>true</code> if the atom can have some parity.
     * @param atomIndex atom index
     * @return <code>true</code> if the atom can have parity, <code>false</code> otherwise
     */
    public boolean canHaveParity(final int atomIndex) {
        // Needs four or more atoms and a nonzero parity type, tetrahedral or allenic.
        // correctCanhaveparity raises the type bit for atoms that receive a parity.
        return (mol.getAtomCount() >= 4) && ((stereoInfo[atomIndex] & PARITY_TYPEMASK) > 0);
    }

    /**
     * Returns the parity value of the atom.
     * @param atom source molecule atom
     * @return the parity value of the atom
     */
    public int getParity(final MolAtom atom) {
        // Same translation scheme as getCTStereoforBond; an atom missing from mol gives 0.
        if (atomAtomMap == null) {
            return getParity(origmol.indexOf(atom));
        }

        MolAtom cloneAtom = atomAtomMap.get(atom);
        if (cloneAtom == null) {
            return 0;
        }
        return getParity(mol.indexOf(cloneAtom));
    }

    /**
     * Returns the parity value of the atom.
     * @param atomIndex atom index
     * @return the parity value of the atom
     */
    public int getParity(final int atomIndex) {

        // Molecules under four atoms carry no parity. 0D reads the values stored at setMolecule
        // time: 0 for non-stereo atoms and 3 for candidates without a value. Other dimensions read
        // parity3D, which stays 0 for atoms with no parity type.
        if (mol.getAtomCount() < 4) {
            return 0;
        }

        if (mol.getDim() == 0) {
            return parity0D[atomIndex];
        }

        return parity3D[atomIndex];
    }

    /**
     * Reset the parities in the molecule (e.g. because one of the atoms/ligands is changed).
     */
    public boolean resetParity() {
        // Reads the current parities and writes them back, which rebuilds all wedges in 2D and
        // rewrites the flags in 0D; 3D returns false.
        int[] parity = new int[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            parity[i] = getParity(i);
        }
        int d = mol.getDim();
        boolean success = false;
        if (d == 2) {
            success = setParity2D(parity);
        } else if (d == 0) {
            success = setParity0D(parity);
        }

        // When mol is a separate copy, the result is copied to the caller's molecule once more
        // after the set call.
        if (mol != origmol) {
            copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
        }
        return success;
    }


   /**
     * Returns the index of the wedged bonds that are in wrong position (violating the standard representation 
     * of stereocenters in drawings).
     * <p>
     * The normalized index can be obtained by:
     * 
     * {@code
     * int[] illegalStereo = Parity.getWedgeErrors(molecule);
     * int normalizedStereoIndex = Arrays.binarySearch(illegalStereo, originalStereoIndex); //will be negative if it isn't illegal
     * }
     * 
     * @param molecule molecule to search for wrong stereocenters.
     * @return Indexes of wrong stereocenters, in sorted order.
     */

    public static int[] getWedgeErrors(final MoleculeGraph molecule) {
        // Compares each bond's wedge bits against a stereoClean'ed clone. Bond i of the clone is
        // matched to bond i of the input, so the clone must keep bond order. Indexes are added in
        // rising order, which is why the result is sorted and suits Arrays.binarySearch.
        List<Integer> errorBonds = new ArrayList<Integer>();

        Molecule cloneMol = (Molecule) molecule.clone();
        cloneMol.stereoClean();

        for (int i = 0; i < cloneMol.getBondCount(); i++) {
            MolBond b1 = cloneMol.getBond(i);
            MolBond b2 = molecule.getBond(i);

            if ((b1.getFlags() & BOND_EITHER) != (b2.getFlags() & BOND_EITHER)) {
                errorBonds.add(i);
            }
        }

        int[] ret = new int[errorBonds.size()];
        int i = 0;
        for (int index : errorBonds) {
            ret[i++] = index;
        }

        return ret;
    }

     /**
     * Sets all parity values.
     * If the molecule is 0D, the parity values will be set to the {@link MolAtom#setFlags(int,int) MolAtom.setFlags()} method,
     * if the molecule is 2D, the geometry will be changed accordingly (the wedge of the possible stereocenters will be set).
     * @param parity parity values to be set
     * @param useActualWedges if <code>true</code>, the actual wedges are kept where possible
     * @return <code>true</code> on success
     */
    public boolean setParity(final int[] parity, final boolean useActualWedges) {
        // Runs before the length check so that the requested parities mark their atoms with
        // tetrahedral type. correctCanhaveparity itself skips arrays whose length differs from
        // stereoInfo.
        correctCanhaveparity(stereoInfo, parity);
        if (parity.length != mol.getAtomCount()) {
            return false;
        }
        // Any parity change invalidates the cached chirality and bond codes.
        stereocalculated = false;
        axchiralityCalculated = false;
        int dim = mol.getDim();
        if (dim == 0) {
            return setParity0D(parity);
        } else if (dim == 2) {
            // bondSwap records the bonds WedgeCleaner reverses, and bondFlags snapshots the wedge
            // bits so that a failed placement can be undone.
            boolean[] bondSwap = new boolean[mol.getBondCount()];
            int[] bondFlags = getBondFlags(mol);
            boolean[] isBridgeAtom = setBridgeAtoms(parity, mol);
           
            if (useActualWedges) {
                boolean allOK = true;
                BitSet usedBonds = new BitSet(mol.getBondCount());
                // Atoms are handled in index order with one shared usedBonds set, so a bond
                // claimed for one center is not reused for another. The loop stops at the first
                // atom that can't keep its drawn wedges.
                for (int i = 0; i < parity.length && allOK; i++) {
                    allOK = WedgeCleaner.setParityUsingActualWedges(i, mol, parity, stereoInfo, isRingBond,
                            isBridgeAtom, atomInSmallestRing, ringCount, usedBonds);
                }
                // On any failure, the up/down wedges are reset and the centers are re-wedged
                // cluster by cluster.
                if (!allOK) {
                    WedgeCleaner.resetUpDownFlags(mol);
                    if (!setupWedgesUsingChiralClusters(parity, bondSwap, bondFlags, isBridgeAtom)) {
                        return false;
                    }
                }
                // bondSwap stays all false when the actual wedges were kept, since only the
                // cluster placement fills it.
                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, bondSwap);
                return true;
            } else {
                return setParity2D(parity);
            }
        }
        // Dimensions other than 0 and 2 report failure.
        return false;
    }

    /**
     * Processes each connected cluster of stereo atoms found by ChiralClusterFinder; clusters
     * whose drawn parities already match are left alone.
     */
    private boolean setupWedgesUsingChiralClusters(final int[] parity, boolean[] bondSwap, int[] bondFlags, boolean[] isBridgeAtom) {
        Vector<int[]> chiralClusters = ChiralClusterFinder.findChiralClusters(parity, ctab, mol);
        for (int i = 0; i < chiralClusters.size(); i++) {
            int[] cluster = chiralClusters.elementAt(i);
            // if cluster parity is the same as the expected parity, nothing to do
            if (isParityEqual(cluster, parity, mol)) {
                continue;
            }
            // Wedges inside the cluster are cleared, and setupStereoBonds picks candidate bonds,
            // filling bondSwap and twoWedge. setStereoAtoms then assigns directions, first
            // honouring rings and, if that fails, ignoring them.
            WedgeCleaner.clearWedges(mol, cluster);
            boolean[] twoWedge = new boolean[cluster.length];
            MolBond[][] bondArray = WedgeCleaner.setupStereoBonds(cluster, isBridgeAtom, stereoInfo, 
                    ringCount, atomInSmallestRing, parity, bondSwap, twoWedge, mol, ctab, btab, isRingBond);
            if (!WedgeCleaner.setStereoAtoms(bondArray, cluster, 0, parity, mol, stereoInfo, twoWedge,
                    ringCount, true)) {
                // try again without considering the rings
                if (!WedgeCleaner.setStereoAtoms(bondArray, cluster, 0, parity, mol, stereoInfo, twoWedge,
                        ringCount, false)) {
                    // set everything back
                    restoreWedges(mol, bondFlags, bondSwap);
                    // restoreWedges resets every bond to the bondFlags snapshot, so clusters fixed
                    // earlier in this loop are undone as well; the restored state is then mirrored
                    // to origmol.
                    copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sets atom parities at specific atoms. If <code>idxes</code> is null, it sets the atom parities to all atoms.
     * The size of the <code>idxes</code> and the <code>p</code> array should be the same.
     * 
     * If <code>useActualWedges</code> is set true, then the wedges will be consistent to the actual wedges around the 
     * stereo centers.
     * If the wedges cannot be set this way, the parities are set by a new Parity instance on the molecule graph.
     *
     * @param m molecule graph which atoms parities will be set
     * @param idxes array of atom indexes. If null, sets the atom parities to all atoms.
     * @param p array of parity values
     * @param useActualWedges parity & wedges
     * @return <code>true</code> on success
     */
    public static boolean setLocalParity(final MoleculeGraph m, final int[] idxes, final int[] p, final boolean useActualWedges) {
        // The length of p must match idxes, or the atom count when idxes is null. Positions in p
        // pair with positions in idxes, not with atom indexes.
        int ac = m.getAtomCount();
        int l = (idxes == null) ? ac : idxes.length;
        if (l != p.length) {
            return false;
        }
        int dim = m.getDim();
        // 0D writes the flags directly and returns true without further checks.
        if (dim == 0) {
            setParity0D(m, idxes, p);
            return true;
        } else if (dim == 2) {
            // All-zero parities only need the wedges of the listed atoms removed.
            if (allValueEquals(p, 0)) {
                resetUpDownFlags(idxes, m);
                return true;
            }
            boolean success = true;
            int[] parityType = new int[ac];
            int[] cp = new int[ac];
            int[] localp = new int[ac];
            // cp starts as every atom's current local parity, and localp keeps that value only for
            // atoms that have a parity type. Requested values then overwrite cp at the listed
            // atoms. With idxes null, cp becomes p itself rather than a copy.
            for (int i = ac - 1; i >= 0; i--) {
                parityType[i] = m.getParityType(i);
                int lp = m.getLocalParity(i);
                cp[i] = lp;
                localp[i] = (parityType[i] != 0) ? lp : 0;
            }
            if (idxes != null) {
                for (int i = 0; i < l; i++) {
                    int idx = idxes[i];
                    cp[idx] = p[i];
                }
            } else {
                cp = p;
            }
            boolean[] isRingBond = TopologyUtil.calculateRingMembershipsForBonds(m);
            int[] smallestRingSize = TopologyUtil.calculateSmallestRingSizesForAtoms(m);
            int[] rc = TopologyUtil.calculateRingCountsForAtoms(m);
            // Bridge atoms are computed from the target parities, so neighbours that are about to
            // gain a parity count too.
            boolean[] isBridgeAtom = setBridgeAtoms(cp, m);
            if (useActualWedges) {
                success = useActualWedgeParitySetting(m, idxes, parityType, cp, localp, isRingBond, smallestRingSize, rc, isBridgeAtom);
            } else {
                // Without actual wedges, the old wedges of the listed atoms are dropped and each
                // atom is wedged on its own. success collects failures with &=, so later atoms are
                // still tried after one fails.
                resetUpDownFlags(idxes, m);
                for (int i = l - 1; i >= 0; i--) {
                    int idx = (idxes == null) ? i : idxes[i];
                    int par = cp[idx];
                    success &= WedgeCleaner.setWedgesAroundAtomLocal(idx, par, parityType, isRingBond, isBridgeAtom, rc, smallestRingSize, m);
                }
            }
            // If any atom failed, a fresh Parity instance rebuilds every wedge of m from cp with
            // the cluster method.
            if (!success) {
                Parity parityModule = new Parity();
                parityModule.setMolecule(m);
                success = parityModule.setParity2D(cp); // fallback in case the wedges couldn't be added
            }
            return success;
        }
        return false;
    }

    /**
     * p[i] belongs to the i-th listed atom, or to atom i when idxes is null; only the low three
     * flag bits are replaced.
     */
    private static void setParity0D(final MoleculeGraph m, final int[] idxes, final int[] p) {
        boolean allAtoms = (idxes == null);
        int l = (allAtoms) ? m.getAtomCount() : idxes.length;
        for (int i = l - 1; i >= 0; i--) {
            int idx = (allAtoms) ? i : idxes[i];
            MolAtom a = m.getAtom(idx);
            a.setFlags(p[i], 7);
        }
    }


   /**
     * The method sets the parity, based on the actual wedges and synthetic ones, on the defined atoms (<code>idxes</code>).
     *
     * @param m molecule graph which atoms parities will be set
     * @param idxes array of atom indexes. If null, sets the atom parities to all atoms.
     * @param parityType the parities types of the atoms
     * @param cp the expected parities of the atoms (the result we want to set)
     * @param localp the actual parities of the atoms (calculated from wedges and synthetic ones)
     * @param isRingBond ring membership of the bonds
     * @param sr the smallest ring value of the atoms
     * @param rc the ring counts 
     * @param isBridgeAtom bridge atom flags
     * @return <code>true</code> on success
     */
    private static boolean useActualWedgeParitySetting(final MoleculeGraph m, final int[] idxes, 
            final int[] parityType, final int[] cp, final int[] localp,
            final boolean[] isRingBond, final int[] sr, final int[] rc, final boolean[] isBridgeAtom) {
        // Compares each listed atom's current local parity lp with the expected one and changes
        // only what differs. An atom with no parity yet gets new wedges. Expected 0 deletes the
        // wedges starting at the atom. An undefined current parity (3) reuses the bonds of its
        // wedges. Otherwise the existing wedges are changed. Atoms that are already right may
        // still get a suggested second wedge.
        boolean success = true;
        int l = (idxes == null) ? m.getAtomCount() : idxes.length;
        for (int i = l - 1; i >= 0; i--) {
            int idx = (idxes == null) ? i : idxes[i];
            MolAtom a = m.getAtom(idx);
            int lp = localp[idx];
            int parityExpected = cp[idx];
            if (parityExpected != lp) {
                if (lp == 0) { 
                    success &= WedgeCleaner.setWedgesAroundAtomLocal(idx, parityExpected, parityType, isRingBond, isBridgeAtom, rc, sr, m);
                } else {
                    if (parityExpected == 0) {
                        deleteWedgesFromAtom(a);
                        success &= true;
                    } else if (lp == 3) {
                        // The wedges whose narrow end is at the atom are cleared and their bonds
                        // reused. bond1 is re-wedged, and a second wedge, when needed, uses the
                        // next existing wedge bond or, failing that, one picked by priority.
                        MolBond[] bonds = WedgeCleaner.getWedgesWithNarrowEnd(a);
                        WedgeCleaner.clearWedges(bonds);
                        MolBond bond1 = bonds[0];
                        if (WedgeCleaner.secondWedgeNeeded(idx, rc, a, bond1)) {
                            MolBond bond2;
                            if (bonds.length > 1) {
                                bond2 = bonds[1];
                            } else {
                                bond2 = WedgeCleaner.locateBondAccordingToPriority(m, bond1, a, parityType, isRingBond, isBridgeAtom, sr);
                            }
                            success &= WedgeCleaner.setTwoWedgesAroundAtom(parityExpected, rc, m, a, bond1, bond2);
                        } else {
                            success &= WedgeCleaner.setOneWedgeAroundAtom(parityExpected, rc, m, a, bond1);
                        }
                    } else {
                        success &= WedgeCleaner.changeActualWedges(a, parityExpected, m, rc);
                        // Expected 3 means undefined, which gets no second wedge.
                        if (parityExpected != 3) {
                            addSecondWedgeForWedgedAtomIfSuggested(m, parityType, isRingBond, sr,
                                    rc, isBridgeAtom, idx, a, parityExpected);
                        }
                    }
                }
            } else if ((parityExpected != 0) && (parityExpected != 3)) {
                // Atoms whose parity is already right and defined may still gain the second wedge
                // that WedgeCleaner suggests.
                addSecondWedgeForWedgedAtomIfSuggested(m, parityType, isRingBond, sr,
                        rc, isBridgeAtom, idx, a, parityExpected);
            }
        }
        return success;
    }


   /**
    * Adds a second wedge to an atom that already has exactly one wedge, if a second wedge is suggested.
    * 
    * @return <code>false</code> if the atom has no wedge or the wedge could not be set
    */
    private static boolean addSecondWedgeForWedgedAtomIfSuggested(final MoleculeGraph m, final int[] parityType,
            final boolean[] isRingBond, final int[] sr, final int[] rc, final boolean[] isBridgeAtom, 
            final int idx, final MolAtom a, final int parityExpected) {
        // Works only from wedges whose narrow end is at the atom. Finding none means the drawing
        // disagrees with the expected parity, and this is reported on stderr.
        MolBond[] wedgedBonds = WedgeCleaner.getWedgesWithNarrowEnd(a);
        boolean success = true;
        if ((wedgedBonds == null) || (wedgedBonds.length < 1)) {
            success = false;
            System.err.println("No wedged bond found for 2D molecule with parity value."); //NOI18N
        } else {
            // With exactly one wedge and a suggestion from WedgeCleaner, another bond is picked by
            // priority and wedged to match parityExpected.
            if ((wedgedBonds.length < 2) && (WedgeCleaner.secondWedgeSuggested(idx, rc, a))) {
                MolBond bond2 = WedgeCleaner.locateBondAccordingToPriority(m, wedgedBonds[0], a, parityType, isRingBond, isBridgeAtom, sr);
                success &= WedgeCleaner.setOneWedgeAroundAtom(parityExpected, rc, m, a, bond2);
            }
        }
        return success;
    }


    /**
     * Clears the stereo flags of the wedged bonds whose narrow end is at the atom.
     * @param a the atom whose substituents are affected
     */
    private static void deleteWedgesFromAtom(final MolAtom a) {
        // Only bonds with a wedge bit set whose first atom is a are cleared. Wedges pointing into
        // a from neighbours keep their flags.
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            if (((b.getFlags() & BOND_EITHER) != 0) && (b.getAtom1() == a)) {
                b.setFlags(0, 1008);
            }
        }
    }

    /**
     * Undefined (3) is treated as 0 on both sides, so a cluster drawn without defined stereo
     * matches a request of 0 or 3.
     */
    private static boolean isParityEqual(final int[] cluster, final int[] parity, final MoleculeGraph m) {
        for (final int idx: cluster) {
            int p = parity[idx];
            p = (p == 3) ? 0 : p;
            int lp = m.getLocalParity(idx);
            lp = (lp == 3) ? 0 : lp;
            if (p != lp) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the low three flag bits of every atom and mirrors them to origmol; the array length
     * must equal the atom count.
     */
    private boolean setParity0D(final int[] parity) {
        if (parity.length != mol.getAtomCount()) {
            return false;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            a.setFlags(parity[i], 7);
        }

        copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);

        return true;
    }

    /**
     * Rebuilds all wedges of the 2D drawing from parity. It refuses arrays of the wrong length and
     * molecules under four atoms, marks requested atoms as tetrahedral, drops stray wavy bonds,
     * clears up/down wedges and refreshes HASWEDGE. It then places wedges per chiral cluster.
     */
    private boolean setParity2D(final int[] parity) {
        if ((parity.length != mol.getAtomCount()) || (mol.getAtomCount() < 4)) {
            return false;
        }

        correctCanhaveparity(stereoInfo, parity);

        clearWavyBondsConnectedToNonStereoAtoms(mol, stereoInfo);

        // Wedges are reset before bondFlags is taken below, so a failed placement restores this
        // cleared state rather than the original wedges.
        WedgeCleaner.resetUpDownFlags(mol);

        // HASWEDGE must reflect the bonds after the reset, since stereoInfo is passed to
        // WedgeCleaner while bonds are chosen.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).hasWedgedBond()) {
                stereoInfo[i] |= HASWEDGE;
            } else {
                stereoInfo[i] &= ~HASWEDGE;
            }
        }

        boolean[] bondSwap = new boolean[mol.getBondCount()];
        int[] bondFlags = getBondFlags(mol);
        boolean[] isBridgeAtom = setBridgeAtoms(parity, mol);
        
        if (!setupWedgesUsingChiralClusters(parity, bondSwap, bondFlags, isBridgeAtom)) {
            return false;
        }
        
        // Runs after placement, so it sees the final wedges.
        WedgeCleaner.arrangeStereoWavyBondsProperly(mol);

        copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, bondSwap);

        return true;
    }

    /**
     * First collects the bonds to keep: every bond of a tetrahedral center, plus the wavy bonds
     * WedgeCleaner finds near cis/trans double bonds. Then each wavy bond (both wedge bits) that
     * touches a non-center atom and is not kept gets cleared. A wavy bond from a center to a
     * non-center survives because the first pass keeps it.
     */
    private static void clearWavyBondsConnectedToNonStereoAtoms(final MoleculeGraph m, final int[] stereoInfo) {
        Set<MolBond> excludedBonds = new HashSet<MolBond>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            if ((stereoInfo[i] & CHIRALCENTER) != 0) {
                MolAtom atom = m.getAtom(i);
                int bondCount = MoleculeUtil.getBondCount(atom);
                for (int j = 0; j < bondCount; j++) {
                    excludedBonds.add(MoleculeUtil.getBond(atom, j));
                }
            }
        }
        
        excludedBonds.addAll(WedgeCleaner.collectWavyBondsNearCTDoubleBonds(m));
        
        for (int i = 0; i < m.getAtomCount(); i++) {
            if ((stereoInfo[i] & CHIRALCENTER) == 0) {
                MolAtom atom = m.getAtom(i);
                int bondCount = MoleculeUtil.getBondCount(atom);
                for (int j = 0; j < bondCount; j++) {
                    MolBond bond = MoleculeUtil.getBond(atom, j);
                    if ((!excludedBonds.contains(bond)) && ((bond.getFlags() & BOND_EITHER) == BOND_EITHER)) {
                        bond.setFlags(0, BOND_EITHER);
                    }
                }
            }
        }
    }

    /**
     * With idxes null, the whole molecule is reset through WedgeCleaner. Otherwise only bonds
     * whose first atom is listed lose a single up or down bit, while wavy bonds keep both bits.
     * Bonds whose first atom is not in this graph (indexOf below 0) are skipped.
     */
    private static void resetUpDownFlags(final int[] idxes, final MoleculeGraph m) {
        if (idxes == null) {
            WedgeCleaner.resetUpDownFlags(m);
            return;
        }
        BitSet ids = new BitSet();
        for (final int idx: idxes) {
            ids.set(idx);
        }
        for (int i = m.getBondCount() - 1; i >= 0; i--) {
            MolBond b = m.getBond(i);
            int atom1Idx = m.indexOf(b.getAtom1());
            if ((atom1Idx >= 0) && (ids.get(atom1Idx))) {
                if ((b.getFlags() & BOND_EITHER) != BOND_EITHER) {
                    b.setFlags(0, BOND_EITHER);
                }
            }
        }
    }

    /**
     * Sets parity of a specific atom.
     * If the molecule is 0D, the parity value will be set to the {@link MolAtom#setFlags(int,int) MolAtom.setFlags()} method,
     * if the molecule is 2D, the geometry will be changed accordingly (the bond of the wedge will be set).
     * @param atomIndex index of the atom whose parity will be set
     * @param parityToSet parity value
     * @return <code>true</code> on success
     */
    public boolean setParity(final int atomIndex, final int parityToSet) {
        // Values 4 and 7 are refused, as are molecules under four atoms. In 0D only the atom's
        // flags change. In 2D the atom's whole chiral cluster is re-wedged, since moving one wedge
        // can change neighbouring parities.
        if ((mol.getAtomCount() >= 4) && (parityToSet != 4) && (parityToSet != 7)) {
            stereocalculated = false;
            axchiralityCalculated = false;

            if (mol.getDim() == 0) {
                MolAtom atom = mol.getAtom(atomIndex);
                atom.setFlags(parityToSet, 7);
                // HASPARITYVALUE is set even for value 0. incGrinvCCOnly is called on mol, and
                // copyInfoToOriginal repeats it on origmol when the two differ.
                stereoInfo[atomIndex] |= HASPARITYVALUE;
                mol.incGrinvCCOnly();

                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
            } else if (mol.getDim() == 2) {
                // Compares with the parity derived from the current wedges; a match needs no
                // redraw.
                if (getParity(atomIndex) == parityToSet) {
                    // nothing to do
                    return true;
                }

                // The full parity array, with only the target changed, lets ChiralClusterFinder
                // return the cluster containing atomIndex.
                int[] parities = new int[mol.getAtomCount()];
                for (int i = 0; i < mol.getAtomCount(); i++) {
                    parities[i] = getParity(i);
                }
                parities[atomIndex] = parityToSet;

                int[] cluster = ChiralClusterFinder.findChiralClusters(parities, atomIndex, mol, ctab);

                // Every non-wavy wedge on any bond of a cluster atom is removed, whichever end is
                // narrow, and HASWEDGE is refreshed to match.
                for (final int aCluster: cluster) {
                    beldetia.struc.MolAtom atom = mol.getAtom(aCluster);
                    for (int j = 0; j < atom.getBondCount(); j++) {
                        beldetia.struc.MolBond bond = atom.getBond(j);
                        if ((bond.getFlags() & BOND_EITHER) != BOND_EITHER) {
                            bond.setFlags(0, BOND_EITHER);
                        }
                    }
                    if (mol.getAtom(aCluster).hasWedgedBond()) {
                        stereoInfo[aCluster] |= HASWEDGE;
                    } else {
                        stereoInfo[aCluster] &= ~HASWEDGE;
                    }
                }

                boolean[] isBridgeAtom = setBridgeAtoms(parities, mol);
                boolean[] bondSwap = new boolean[mol.getBondCount()];
                int[] bondFlags = getBondFlags(mol);
                // bondFlags was taken after the wedges were cleared, so a failed placement
                // restores the cleared cluster.
                boolean[] twoWedge = new boolean[cluster.length];

                MolBond[][] bondArray = WedgeCleaner.setupStereoBonds(cluster, isBridgeAtom, stereoInfo, 
                        ringCount, atomInSmallestRing, parities, bondSwap, twoWedge, mol, ctab, btab, isRingBond);

                if (!WedgeCleaner.setStereoAtoms(bondArray, cluster, 0, parities, mol, stereoInfo, twoWedge, 
                        ringCount, true)) {
                    if (!WedgeCleaner.setStereoAtoms(bondArray, cluster, 0, parities, mol, stereoInfo, twoWedge, 
                            ringCount, false)) {
                        // set everything back
                        restoreWedges(mol, bondFlags, bondSwap);
                        copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, null);
                        return false;
                    }
                }

                // HASPARITYVALUE is recomputed from the new drawing and set only when the
                // resulting local parity is 1 or 2.
                for (final int aCluster: cluster) {
                    int localParity = mol.getLocalParity(aCluster);
                    stereoInfo[aCluster] &= ~HASPARITYVALUE;
                    if ((localParity == 1) || (localParity == 2)) {
                        stereoInfo[aCluster] |= HASPARITYVALUE;
                    }
                }

                copyInfoToOriginal(mol, origmol, atomIndexToExpanded, bondIndexToExpanded, bondSwap);
                // Copies bit 4 of the requested parity onto the original atom's flags.
                updateAtomFlag(atomIndex, parityToSet);
            }
            return true;
        }

        return false;
    }

    /**
     * Scans atomAtomMap for the original atom whose copy is at atomIndex and writes bit 4 of
     * newParity into its flags. Since parityToSet is neither 4 nor 7, that bit is set for 5 and 6
     * and cleared otherwise.
     */
    private void updateAtomFlag(final int atomIndex, final int newParity) {
        MolAtom cloneAtom = mol.getAtom(atomIndex);
        for (Map.Entry<MolAtom, MolAtom> entry : atomAtomMap.entrySet()) {
            if (entry.getValue() == cloneAtom) {
                entry.getKey().setFlags(newParity & 4, 4);
                return;
            }
        }
    }

    // marks atoms which have at least two bridgehead neighbours with parity
    private static boolean[] setBridgeAtoms(final int[] p, final MoleculeGraph m) {
        // p holds parities or wedge settings, and a neighbour counts when its entry is positive
        // and TopologyUtil calls it a bridgehead. Example: an atom whose neighbours 3 and 9 have p
        // values 1 and 2 and are both bridgeheads is marked. The IntVector is reused, so it is
        // cleared after each atom.
        boolean[] ba = new boolean[m.getAtomCount()];

        int[][] ctab = m.getCtab();
        IntVector neighborsWithParity = new IntVector(3);

        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int j = 0; j < ctab[i].length; j++) {
                if (p[ctab[i][j]] > 0) {
                    // it is definitely a parity value or a wedge setting
                    neighborsWithParity.add(ctab[i][j]);
                }
            }

            if (neighborsWithParity.size() > 1) {
                int bridgeHeadCount = 0;
                for (int j = 0; j < neighborsWithParity.size(); j++) {
                    if (TopologyUtil.isBridgeHeadAtom(m, neighborsWithParity.get(j)) && ++bridgeHeadCount == 2) {
                        ba[i] = true;
                        break;
                    }
                }
            }
            neighborsWithParity.clear();
        }

        return ba;
    }

    /**
     * Calculates and returns the chirality of the atom.
     *
     * @param atom atom
     * @return chirality code
     */
    public int getChirality(final MolAtom atom) {
        // Same translation as getParity(MolAtom); missing atoms give 0.
        if (atomAtomMap == null) {
            return getChirality(origmol.indexOf(atom));
        }

        MolAtom cloneAtom = atomAtomMap.get(atom);
        if (cloneAtom == null) {
            return 0;
        }
        return getChirality(mol.indexOf(cloneAtom));
    }


    /**
     * Calculates and returns the chirality of the atom.
     *
     * @param idxAtom atom index
     * @return chirality code
     */
    public int getChirality(final int idxAtom) {
        // Below four atoms nothing is chiral. Two-bond atoms go to the allenic path. Others
        // trigger the lazy pass and read chirality[] only for atoms still flagged CHIRALCENTER.
        if (mol.getAtomCount() < 4) {
            return 0;
        }

        // atoms with two bonds are handled as allene like centers
        if (mol.getAtom(idxAtom).getBondCount() == 2) {
            return getAlleneLikeChirality(idxAtom);
        }

        int result;

        stereogenicCenterCalculation();

        // in 2D the chirality is undefined if the chiral center has no wedge
        if (mol.getDim() != 2) {
            result = ((stereoInfo[idxAtom] & CHIRALCENTER) > 0) ? chirality[idxAtom] : 0;
        } else {
            // In 2D a center with no wedge reports 3 (undefined) rather than its computed code.
            result = ((stereoInfo[idxAtom] & CHIRALCENTER) > 0) ? (((stereoInfo[idxAtom] & HASWEDGE) > 0) ? chirality[idxAtom] : 3) : 0;
        }

        // An undefined center drawn with a wiggly bond reports 24, which is 8 | 16, both chirality
        // bits set.
        if (result == 3 && MolAtomUtil.hasAtomWigglyBond(mol.getAtom(idxAtom))) {
            result = 24;
        }

        return result;
    }

    
    
    /**
     * Tries to set the molecule's chiralities to the specified values, by generating all odd / even combinations for the
     *      parities of stereochemical species, and checking if any of them generates all the chiralities that should be set.
     *
     * @param chiralities The chiralities to be set.
     *      The key of the Map indicates the index of the stereocenter, and the associated value is the chirality.
     * @return True, if successful.
     */
    public boolean setChirality(final Map<Integer, Integer> chiralities) {
        // The parities of the listed atoms are saved first, so a failed search can put them back
        // through setParity.
        Map<Integer, Integer> originalParities = saveOriginalParities(chiralities);

        boolean success = trySetAllChiralities(chiralities);

        if (success == true) {
            return true;
        }

        setOriginalChiralityBack(originalParities);

        return false;
    }

    private void setOriginalChiralityBack(Map<Integer, Integer> originalParities) {
        for (Map.Entry<Integer, Integer> parity : originalParities.entrySet()) {
            setParity(parity.getKey(), parity.getValue());
        }
    }

    private Map<Integer, Integer> saveOriginalParities(final Map<Integer, Integer> chiralities) {
        Map<Integer, Integer> origParities = new HashMap<Integer, Integer>();
        for (Map.Entry<Integer, Integer> chirality : chiralities.entrySet()) {
            origParities.put(chirality.getKey(), getParity(chirality.getKey()));
        }
        return origParities;
    }

    /**
     * Tries all 2^N assignments of parity 1 or 2 to the N listed atoms. After each assignment,
     * setMolecule(origmol) reloads the tables from the caller's molecule, where the setters copied
     * the new flags or wedges, so getChirality sees fresh values. Example: N = 3 tries up to 8
     * assignments, stopping at the first that gives every requested chirality.
     */
    private boolean trySetAllChiralities(final Map<Integer, Integer> chiralities) {
        int numOfAtoms = chiralities.size();

        List<int[]> oddEvenCombinations = generateOddEvenCombinations(numOfAtoms);

        for (int[] oddEven: oddEvenCombinations) {
            setAllParities(chiralities, oddEven);

            setMolecule(origmol);

            if (checkAllChiralities(chiralities)) {
                return true;
            }
        }

        return false;
    }

    private boolean checkAllChiralities(final Map<Integer, Integer> chiralities) {
        for (Map.Entry<Integer, Integer> chirality : chiralities.entrySet()) {
            int atomIdx = chirality.getKey();
            int toSetchirality = chirality.getValue();

            if (getChirality(atomIdx) != toSetchirality) {
                return false;
            }
        }

        return true;
    }

    /**
     * Map entries pair with oddEven by iteration position; the order stays stable as long as the
     * map is not modified.
     */
    private void setAllParities(final Map<Integer, Integer> chiralities, final int[] oddEven) {
        int oddEvenIdx = 0;
        for (Map.Entry<Integer, Integer> chirality : chiralities.entrySet()) {
            int atomIdx = chirality.getKey();
            setParity(atomIdx, oddEven[oddEvenIdx++]);
        }
    }

    /**
     * Produces 2^N arrays grouped by how many entries are 2. For each size i from 0 to N, every
     * i-element index combination from CombinationIterator becomes 2 and the rest stay 1. Example
     * N = 2: [1,1], then the two arrays with one 2, then [2,2]. The list grows exponentially with
     * N.
     */
    static List<int[]> generateOddEvenCombinations(final int N) {
        List<int[]> oddEvens = new ArrayList<int[]>();

        for (int i = 0; i <= N; ++i) {
            CombinationIterator iterator = new CombinationIterator(N, i);

            while (iterator.hasNext()) {
                int[] combination = iterator.next();
                int[] oddEven = new int[N];
                Arrays.fill(oddEven, 1);

                for (final int aCombination: combination) {
                    oddEven[aCombination] = 2;
                }
                oddEvens.add(oddEven);
            }
        }

        return oddEvens;
    }



    /**
     * Sets the chirality of the atom.
     *
     * @param atom atom
     * @param val chirality code
     * @return <code>true</code> on success
     */
    public boolean setChirality(final MolAtom atom, final int val) {
        // Translates through atomAtomMap like the getters; an atom with no copy in mol gives
        // false.
        if (atomAtomMap == null) {
            return setChirality(origmol.indexOf(atom), val);
        }

        MolAtom cloneAtom = atomAtomMap.get(atom);
        return (cloneAtom != null) && setChirality(mol.indexOf(cloneAtom), val);
    }

    /**
     * Sets the chirality of the atom.
     * @param idxAtom atom index
     * @param val chirality code (must not contain multifragment info)
     * @return <code>true</code> on success
     */
    public boolean setChirality(final int idxAtom, final int val) {
        // Chirality is computed before the dimension test, and 3D molecules are refused. A code
        // with bit 8 or 16 (mask 0x18) other than 24 needs a parity search. Anything else, such as
        // 0 or 3, goes straight to setParity as a parity value.
        int c = getChirality(idxAtom);
        if (mol.getDim() > 2) {
            return false;
        }
        if (c == val) {
            return true;
        }

        if ((val & 0x18) != 0 && val != 24) {
            return trySetParityForChirality(idxAtom, val, c);
        }
        return setParity(idxAtom, val);
    }

    /**
     * If the center already has bit 8 or 16, XOR with 3 swaps parity 1 and 2, inverting it.
     * Otherwise parity 1 is tried and, if the chirality still differs, parity 2. Example: parity 1
     * giving code 8 with 16 requested leads to setParity(idx, 2). A final check restores the
     * original parity p when neither worked.
     */
    private boolean trySetParityForChirality(final int idxAtom, final int chiralityToSet, int calculatedChirality) {
        boolean success;
        int p = getParity(idxAtom);

        // invert local parity
        if ((calculatedChirality & 0x18) != 0) { // if the center is already R or S
            success = setParity(idxAtom, p ^ 0x3);
        } else {
            // convert local parity
            success = setParity(idxAtom, 1);
            calculatedChirality = getChirality(idxAtom);
            if (calculatedChirality != chiralityToSet) {
                success = setParity(idxAtom, 2);
            }
        }

        // restore the original parity if the chirality could not be set
        if (getChirality(idxAtom) != chiralityToSet) {
            setParity(idxAtom, p);
            success = false;
        }

        return success;
    }



    // STEREO CENTER CALCULATION
    // -------------------------
    private void stereogenicCenterCalculation() {
        // Splits tetrahedral centers and candidate double bonds by whether their ligands share
        // no-stereo graph invariants: those without ties are constitutional, the others
        // topographical. It then computes chirality and bond codes, feeding constitutional results
        // into the topographical passes.
        if (!stereocalculated) {
            // creating a resonance aromatic form
            moleculeForStereoCalculation = mol.clone();
            Aromata.createResonanceAromaticForm(moleculeForStereoCalculation);
            MoleculeGraph m = moleculeForStereoCalculation;
            replaceDoubleBondsForTH(m);
            // Counts are ORed into hydrogenInfo, so repeated calls leave the same bits.
            fillHydrogenInfo(hydrogenInfo, m);

            int ac = m.getAtomCount();
            int bc = m.getBondCount();
            ez = new int[bc];

            int[] grinv_Nostereo = new int[ac];
            GraphInvariants graphInvCalculator = new GraphInvariants();
            int grinvOptions = 89;
            // Invariants without stereo are computed on mol but used with the clone's indexes, so
            // both must keep one atom order.
            graphInvCalculator.calculate(mol, grinv_Nostereo, grinvOptions);

            IntVector tmp1 = new IntVector(ac);
            IntVector tmp2 = new IntVector(ac);
            // Only flagged tetrahedral centers are split. Ligands sharing an invariant put the
            // center in topographicalTH; otherwise it goes to constitutionalTH.
            for (int i = 0; i < ac; i++) {
                // stereo calculation is done only on tetrahedral chiral centers
                if (((stereoInfo[i] & CHIRALCENTER) > 0) && ((stereoInfo[i] & 1) != 0)) {
                    if (hasEqualGriv(ctab[i], grinv_Nostereo)) {
                        tmp2.add(i);
                    } else {
                        tmp1.add(i);
                    }
                }
            }
            int[] constitutionalTH = tmp1.toArray();
            int[] topographicalTH = tmp2.toArray();
            tmp1.clear();
            tmp2.clear();

            boolean[] grDiffer = new boolean[2];
            BitSet ringBonds = m.getSSSRBondSet();
            // Bond types are read from an aromatized copy, so bonds that become aromatic are not
            // treated as double. Bond i is taken to be the same bond in both copies.
            MoleculeGraph aromaticMolecule = m.clone();
            aromaticMolecule.aromatize();
            for (int i = 0; i < bc; i++) {
                MolBond b = m.getBond(i);
                int t = aromaticMolecule.getBond(i).getType();
                if (t == MolBond.DOUBLE) {
                    grDiffer[0] = false;
                    grDiffer[1] = false;

                    MolAtom a1 = b.getAtom1();
                    MolAtom a2 = b.getAtom2();
                    int idx1 = m.indexOf(a1);
                    int idx2 = m.indexOf(a2);

                    int minRS = 0;
                    // minRS stays 0 for chain bonds, so the size test below skips them; ring bonds
                    // take the smallest ring size of the first atom.
                    if (ringBonds.get(i)) {
                        minRS = m.getSmallestRingSizeForIdx()[idx1];
                    }

                    // Each end must pass checkLigandAndBonds, which also sets grDiffer[0] or
                    // grDiffer[1] when that end's substituents differ by invariant.
                    if (!checkLigandAndBonds(a1, ctab[idx1], idx2, 0, grDiffer, grinv_Nostereo, hydrogenInfo, idx1)) {
                        continue;
                    }
                    if (!checkLigandAndBonds(a2, ctab[idx2], idx1, 1, grDiffer, grinv_Nostereo, hydrogenInfo, idx2)) {
                        continue;
                    }
                    if ((minRS != 0) && (minRS < MIN_RING_SIZE_FOR_TRANS_DB)) {
                        continue; // double bonds in small rings are not stereogenic
                    }
                    // Bonds whose ends both differ by invariant are constitutional; the others
                    // need the stereo of neighbouring centers to rank their substituents.
                    if (grDiffer[0] && grDiffer[1]) {
                        tmp1.add(i);
                    } else {
                        tmp2.add(i);
                    }
                }
            }
            int[] constitutionalEZ = tmp1.toArray();
            int[] topographicalEZ = tmp2.toArray();

            // actual calculations
            calculateTHChirality(m, constitutionalTH, ctab, stereoInfo, ringCount, chirality, null, hydrogenInfo);
            int[] ez_atoms = new int[ac];
            calculateEZ(m, constitutionalEZ, ctab, null, ez_atoms, ez, hydrogenInfo, stereoInfo);

            boolean changed;
            // calculateTHChirality marks each index as done (-1) on its first pass, while
            // calculateEZ marks only resolved bonds. Later rounds therefore retry just the
            // unresolved bonds with the chirality known so far. The loop ends when a round
            // resolves nothing new with a nonzero code.
            do {
                changed = calculateTHChirality(m, topographicalTH, ctab, stereoInfo, ringCount, chirality, ez_atoms, hydrogenInfo);
                changed |= calculateEZ(m, topographicalEZ, ctab, chirality, ez_atoms, ez, hydrogenInfo, stereoInfo);
            } while (changed);
        }

        stereocalculated = true;

    }

    /**
     * A null ez selects constitutional ranking. Otherwise centers are ranked using neighbouring
     * chirality and bond codes, but only for ring or asymmetric atoms. Centers lacking
     * HASPARITYVALUE get a null order, which calculateChiralirtyFromOrder turns into 0, stored as
     * 3. Each processed index is overwritten with -1, so a second call skips it.
     */
    private static boolean calculateTHChirality(final MoleculeGraph m, final int[] idxes, final int[][] ctab,
            final int[] stereoInfo, final int[] ringCount, final int[] chirality, final int[] ez, final int[] hinfo) {

        boolean constitutionalMode = ez == null;
        boolean success = false;
        boolean[] pseudo_asymm = new boolean[1];

        int dim = m.getDim();

        for (int i = 0; i < idxes.length; i++) {
            pseudo_asymm[0] = false;
            int idx = idxes[i];
            if (idx >= 0) {
                int[] an = ctab[idx];
                int c = 0;
                // A ligand past atomic number 118 leaves c at 0, so the center gets 3.
                if (!hasAmbiguousLigand(an, m)) {
                    int[] order = null;
                    if ((stereoInfo[idx] & HASPARITYVALUE) > 0) {
                        if (constitutionalMode) {
                            order = orderCIPConstitutional(an, idx, m, hinfo);
                        } else if ((stereoInfo[idx] & RINGATOM) != 0 || (stereoInfo[idx] & ASYMMETRIC) != 0) {
                            order = orderCIPTopographical(an, idx, m, chirality, ez, pseudo_asymm, hinfo, stereoInfo);
                        } else {
                            order = null;
                        }
                    }
                    c = calculateChiralirtyFromOrder(order, dim, m, idx, an, ringCount, pseudo_asymm[0]);
                }
                chirality[idx] = (c == 0) ? 3 : c;
                success |= c != 0;
                idxes[i] = -1;
            }
        }

        return success;
    }

    /**
     * True when any listed atom has an atomic number above 118.
     */
    private static boolean hasAmbiguousLigand(final int[] idxes, final MoleculeGraph m) {
        for (final int idx: idxes) {
            MolAtom a = m.getAtom(idx);
            if (a.getAtno() > 118) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each pending bond, picks the reference ligand at both ends with getCTLigand. Only when
     * both exist is the getStereo2 code stored on the bond and on both end atoms, and the entry
     * set to -1. Unresolved bonds stay pending for the next round.
     */
    private static boolean calculateEZ(final MoleculeGraph m, final int[] idxes, final int[][] ctab,
            final int[] chirality, final int[] ezAtoms, final int[] ezBonds, final int[] hinfo,
            final int[] stereoInfo) {
        MolAtom a1;
        MolAtom a4;
        boolean success = false;

        for (int i = 0; i < idxes.length; i++) {
            int idx = idxes[i];

            if (idx >= 0) {
                MolBond b = m.getBond(idx);
                MolAtom a2 = b.getAtom1();
                int idx2 = m.indexOf(a2);
                MolAtom a3 = b.getAtom2();
                int idx3 = m.indexOf(a3);

                a1 = getCTLigand(idx2, ctab[idx2], idx3, m, chirality, ezAtoms, hinfo, stereoInfo);
                if (a1 != null) {
                    a4 = getCTLigand(idx3, ctab[idx3], idx2, m, chirality, ezAtoms, hinfo, stereoInfo);
                    if (a4 != null) {
                        int ct = m.getStereo2(b, a1, a4);

                        ezBonds[idx] = ct;
                        ezAtoms[idx2] = ct;
                        ezAtoms[idx3] = ct;

                        success |= ct != 0;

                        idxes[i] = -1;
                    }
                }
            }
        }

        return success;
    }

    /**
     * Only parity type 2 atoms qualify. The first call computes codes for every allenic atom in
     * mol with a nonzero local parity and caches them in chirality[]; later calls just read the
     * entry. Local parity 1 maps to 128 and 2 to 256; other values with low bits, such as 3, map
     * to CHIRALITY_MP.
     */
    private int getAlleneLikeChirality(final int idxAtom) {

        int ptype = mol.getParityType(idxAtom);
        if (ptype != 2) {
            return 0;
        }

        if (!axchiralityCalculated) {

            if (moleculeForStereoCalculation == null) {
                moleculeForStereoCalculation = mol.clone();
                Aromata.createResonanceAromaticForm(moleculeForStereoCalculation);
            }
            fillHydrogenInfo(hydrogenInfo, moleculeForStereoCalculation);

            int ac = mol.getAtomCount();

            for (int i = 0; i < ac; i++) {
                ptype = mol.getParityType(i);
                int p = mol.getLocalParity(i);
                if (ptype == 2 && p != 0) {
                    int ch = (p == 1) ? 128 : ((p == 2) ? 256 : p);
                    if ((ch & 3) != 0) {
                        ch = CHIRALITY_MP;
                    } else {
                        // collecting the surrounding atoms
                        int[] an = new int[4];
                        int[] an_c = new int[4];
                        int[] o_p = new int[4];

                        // n == 0 means the allenic ligand walk failed, and the atom keeps its
                        // previous entry.
                        int n = getAllenicLigandsAndBondFlags(i, an, an_c, ctab, moleculeForStereoCalculation, null, o_p);
                        if (n == 0) {
                            continue;
                        }

                        // CIP ranks of the four end substituents, with missing ones at rank 4.
                        int[] o_c = orderCIPConstitutionalAL(an, an_c, moleculeForStereoCalculation, idxAtom, hydrogenInfo);

                        // setting hydrogen order values
                        for (int j = 0; j < 4; j++) {
                            // Plain hydrogen ligands are forced to the lowest rank,
                            // HYDROGEN_ORDER.
                            int idx = an[j];
                            if (idx >= 0) {
                                o_c[j] = ((hydrogenInfo[idx] & ISHYDROGEN) != 0) ? HYDROGEN_ORDER : o_c[j];
                            }
                        }
                    ch = calculateAlleneChiralityFromOrder(o_c, o_p, ch);
                    }
                    chirality[i] = ch;
                }
            }
            // The resonance clone is dropped; stereogenicCenterCalculation builds its own when it
            // runs.
            moleculeForStereoCalculation = null;
        }



        axchiralityCalculated = true;

        return chirality[idxAtom];
    }

    /**
     * fixAxialLigands first ranks the end holding the best ligand above the other end. If the
     * permutation sign of the CIP ranks matches that of the index-based order o_p, 0x180 is XORed
     * in, swapping 128 and 256. A zero sign (tied ranks) gives 0.
     */
    private static int calculateAlleneChiralityFromOrder(final int[] o_c, final int[] o_p, int ch) {
        fixAxialLigands(o_c);

        int sign_c = MolAtom.paritySign(o_c[0], o_c[1], o_c[2], o_c[3]);
        int sign_p = MolAtom.paritySign(o_p[0], o_p[1], o_p[2], o_p[3]);
        return (sign_c == 0) ? 0 : ((sign_c == sign_p) ? ch ^ 0x180 : ch);
    }

    /**
     * o holds ranks, lower being better, for two ends: slots 0-1 and slots 2-3. The best ligand
     * keeps its rank, its same-end partner gets min+1, and both ligands of the other end are
     * raised by min+1. Example: [2,4,1,3] has min 1 at slot 2, so slot 3 becomes 2 and slots 0 and
     * 1 become 4 and 6, giving [4,6,1,2].
     */
    private static void fixAxialLigands(final int[] o) {
        int min_val = Integer.MAX_VALUE;
        int min_idx = -1;
        for (int j = 0; j < 4; j++) {
            int o_c = o[j];
            if (o_c < min_val) {
                min_val = o_c;
                min_idx = j;
            }
        }
        int pair = min_idx % 2;
        pair ^= 1;
        pair = min_idx / 2 * 2 + pair;
        o[pair] = min_val + 1;

        int n = min_val + 1;
        for (int j = 0; j < 4; j++) {
            if (j == min_idx || j == pair) {
                continue;
            }
            o[j] += n;
        }
    }

    /**
     * Tests one end of a candidate double bond, which needs two or three neighbours and
     * getAttach() of 0. A two-neighbour end with an explicit hydrogen is rejected; otherwise its
     * lone substituent counts as differing. Substituents are the neighbours other than oidx that
     * are not on another multiple bond. More than one multiple bond, counting the partner and
     * ignoring aromatic and type 9, fails. Query atoms and a fixed list of atomic numbers fail
     * too. grinvDiffer[v] ends true when the two substituent invariants differ.
     */
    private static boolean checkLigandAndBonds(final MolAtom a, final int[] an, final int oidx, final int v,
            final boolean[] grinvDiffer, final int[] grinv, final int[] hinfo, final int c) {

        int l = an.length;
        if (l < 2 || l > 3) {
            return false;
        }

        if (a.getAttach() != 0) {
            return false;
        }

        int expH = (hinfo[c] >> EXPLICITHOFFSET) & HMASK;

        if (l == 2) {
            if (expH > 0) {
                return false;
            }
            grinvDiffer[v] = true;
        }

        int[] g = new int[2];
        int idx;
        int n = 0;
        int numberOfDoubleBonds = 0;
        for (int i = 0; i < l; i++) {
            MolBond b = a.getBond(i);
            int t = b.getType();
            idx = an[i];
            if (idx == oidx || (t >= MolBond.DOUBLE && t != MolBond.AROMATIC && t != 9)) {
                numberOfDoubleBonds++;
                continue;
            }
            if (l > 2) {
                MolAtom al = a.getLigand(i);
                int atno = al.getAtno();
                if (al.isQuery() || atno == 128 || atno == 129 || atno == 131
                        || atno == 132 || atno == 134 || atno == 138) {
                    return false;
                }
            }
            g[n++] = grinv[idx];
        }

        if (numberOfDoubleBonds > 1) {
            return false;
        }

        grinvDiffer[v] |= g[0] != g[1];

        return true;
    }

    /**
     * Returns the reference substituent at atom i1 for the bond to i2: the only one when i1 has
     * two neighbours, otherwise the better-ranked of the two. A substituent on a bond of type 9
     * makes the other one the reference without ranking. A null ranking, or both ranks equal to 2,
     * gives null and leaves the bond pending.
     */
    private static MolAtom getCTLigand(final int i1, final int[] an, final int i2, final MoleculeGraph m,
            final int[] chirality, final int[] ez, final int[] hinfo, final int[] stereoInfo) {

        if (an.length == 2) {
            int i = (an[0] == i2) ? an[1] : an[0];
            return m.getAtom(i);
        }

        boolean[] pseudo_asymm = new boolean[1];
        pseudo_asymm[0] = false;
        int i;
        int[] order = null;

        int[] anr = new int[2];
        int n = 0;
        for (int j = 0; j < 3; j++) {
            final int lidx = an[j];
            if (lidx != i2) {
                anr[n++] = lidx;
            }
        }

        int coordBondIdx = coordBondIdx(m, i1, anr);
        if (coordBondIdx == 0) {
            return m.getAtom(anr[1]);
        } else if (coordBondIdx == 1) {
            return m.getAtom(anr[0]);
        }

        if (chirality == null) {
            order = orderCIPConstitutional(anr, i1, m, hinfo);
        } else {
            order = orderCIPTopographical(anr, i1, m, chirality, ez, pseudo_asymm, hinfo, stereoInfo);
        }

        if ((order == null) || (allEquals(order, 2))) {
            return null;
        }

        // minimumOf returns the slot with the lowest order value, which is the best rank.
        i = minimumOf(order);
        return m.getAtom(anr[i]);
    }

    /**
     * Index within anr of the first substituent joined to atomIdx by a bond of type 9, or -1.
     */
    private static int coordBondIdx(final MoleculeGraph mg, final int atomIdx, final int[] anr) {
        for (int i = 0; i < anr.length; i++) {
            int ligandIdx = mg.getAtom(atomIdx).getLigandIndex(mg.getAtom(anr[i]));
            if (mg.getAtom(atomIdx).getBond(ligandIdx).getType() == 9) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Calculate the chirality from the order of the atoms. If allDifferent(o) is false the chirality can not be defined
     * and 0 is returned.
     *
     * @param o order of the substituents
     * @param dim dimension
     * @param m molecule
     * @param idx center atom to query
     * @param an substituents
     * @param ringCount ring counts of the atoms
     * @param psa pseudo asymmetric center
     * @return 0 if allDifferent(o) is false, or the chirality of the center
     */
    private static int calculateChiralirtyFromOrder(final int[] o, final int dim, final MoleculeGraph m, final int idx,
            final int[] an, final int[] ringCount, final boolean psa) {
        // An order is usable only when all ranks differ; null orders and ties give 0. Below 2D the
        // stored flag parity is converted. Ligand keys (the index, H_ORDER for hydrogens, LP_ORDER
        // for atomic number 130) are sorted descending with o moved in step. A negative
        // permutation sign of the ranks then flips the parity. From 2D up the parity comes from
        // geometry instead.
        if (allDifferentIn(o)) { // chirality is defined only when the substituents are different
            int p;
            if (dim < 2) {
                int[] ans = new int[an.length];
                for (int i = 0; i < an.length; i++) {
                    MolAtom a = m.getAtom(an[i]);
                    ans[i] = (a.isPlainHydrogen()) ? H_ORDER : ((a.getAtno() == 130) ? LP_ORDER : an[i]);
                }
                ArrayTools.sortDescending(ans, o);
                // step one: get the local parity of the atom
                MolAtom a = m.getAtom(idx);
                p = a.getFlags() & 7;
                // step two: transform local parity to true parity
                int o4 = an.length == 4 ? o[3] : -1;
                int sign = MolAtom.paritySign(o[0], o[1], o[2], o4);
                // XOR with 3 maps 1 to 2 and 2 to 1 and keeps bit 4. 0 becomes 3, while 3 becomes
                // 0 and is turned back into 3 on the next line.
                p = sign < 0 ? p ^ 0x3 : p;
                p = p == 0 ? 3 : p;
            } else {
                int i4;
                int o4;
                if (an.length == 4) {
                    i4 = an[3];
                    o4 = o[3];
                } else {
                    MolAtom a = m.getAtom(idx);
                    i4 = -1;
                    // A missing fourth ligand is ranked as a lone pair on sulfoxide-type atoms and
                    // as a hydrogen otherwise.
                    o4 = isSulfoxideType(a) ? LP_ORDER : H_ORDER;
                }
                p = stereoCalculationTH(m, idx, an[0], an[1], an[2], i4, o[0], o[1], o[2], o4, ringCount);
            }

            // step three: transform local parity to chirality
            int c = p & 3;
            c = c == 1 ? (psa ? 32 : 8) : c == 2 ? (psa ? 64 : 16) : c;
            c |= p & 4;
            return c;
        }
        return 0;
    }

    /**
     * Only three- or four-neighbour atoms get a value. The order values are neighbour indexes,
     * with explicit hydrogens lifted by EXPLICIT_H_ORDER, so the local parity is relative to index
     * order rather than CIP rank.
     */
    static int localParityTH(final MoleculeGraph m, final MolAtom c, final int[] ringCount) {
        // determine the surrounding atoms
        int idxatom = m.indexOf(c);
        // setting their orders (explicit H-s should get lower order for this)
        int[] an = m.getCtab()[idxatom];
        int[] order = new int[4];

        int i4;
        if (an.length == 4) {
            MolAtom a = m.getAtom(an[3]);
            order[3] = a.isPlainHydrogen() ? EXPLICIT_H_ORDER + an[3] : (a.getAtno() == 130 ? LP_ORDER : an[3]);
            i4 = an[3];
        } else if (an.length == 3) {
            order[3] = isSulfoxideType(c) ? LP_ORDER : H_ORDER;
            i4 = -1;
        } else {
            return 0;
        }
        explicitHorder(m, an, order);

        return stereoCalculationTH(m, idxatom, an[0], an[1], an[2], i4, order[0], order[1], order[2], order[3], ringCount);
    }

    /**
     * Fills the orders of the first three neighbours with the same keys localParityTH gives the
     * fourth.
     */
    private static void explicitHorder(final MoleculeGraph m, final int[] an, final int[] order) {
        // explicit hydrogens should have lower CIP order
        MolAtom a = m.getAtom(an[0]);
        order[0] = a.isPlainHydrogen() ? EXPLICIT_H_ORDER + an[0] : (a.getAtno() == 130 ? LP_ORDER : an[0]);
        a = m.getAtom(an[1]);
        order[1] = a.isPlainHydrogen() ? EXPLICIT_H_ORDER + an[1] : (a.getAtno() == 130 ? LP_ORDER : an[1]);
        a = m.getAtom(an[2]);
        order[2] = a.isPlainHydrogen() ? EXPLICIT_H_ORDER + an[2] : (a.getAtno() == 130 ? LP_ORDER : an[2]);
    }

    /**
     * Computes the allenic local parity of c from the substituents at both ends of its cumulated
     * chain. At least two real substituents are needed. A hydrogen pair on one end, or three
     * hydrogens in all, gives 0, and wavy bonds in 2D give 3. With only two real substituents a
     * third reference point is synthesised. A resulting 3 is returned as 0.
     */
    private static int localParityAL(final MoleculeGraph m, final MolAtom c, final int[] ringCount) {
        int idxAtom = m.indexOf(c);

        int[][] ctab = m.getCtab();
        int[] f = new int[4]; // flags around atom
        Arrays.fill(f, 0);
        int[] o = new int[4]; // orders, order 2147483647 means H

        int[] an = new int[4];
        int[] an_c = new int[4];
        int n = getAllenicLigandsAndBondFlags(idxAtom, an, an_c, ctab, m, f, o);

        if (n > 1) {
            if (!checkLocalALCondition(o)) {
                return 0;
            }

            rearrangeAlleneLigands(an, an_c, o, f);

            if (m.getDim() == 2) {
                for (int i = 0; i < 4; i++) {
                    if (f[i] == BOND_EITHER) {
                        return 3; // with a wavy bond the parity isn't defined
                    }
                }
            }

            // a3 is null when the third slot holds a missing ligand, and its coordinates then
            // start as zeros.
            MolAtom a1 = an[0] >= 0 ? m.getAtom(an[0]) : null;
            MolAtom a2 = an[1] >= 0 ? m.getAtom(an[1]) : null;
            MolAtom a3 = an[2] >= 0 ? m.getAtom(an[2]) : null;

            double z_x = c.getX();
            double z_y = c.getY();
            double z_z = c.getZ();
            double refFrame_coords[][] = {
                {a1.getX(), a1.getY(), a1.getZ()},
                {a2.getX(), a2.getY(), a2.getZ()},
                {(a3 == null) ? 0d : a3.getX(), (a3 == null) ? 0d : a3.getY(), (a3 == null) ? 0d : a3.getZ()}
            };

            int dim = m.getDim();

            if (n == 2) {
                boolean chp = twoImplicitHcaseCoordinateCalc(m, idxAtom, f, o, an, an_c, dim, refFrame_coords);

                if (!chp) {
                    return 0;
                }
            }

            if (dim == 2) {
                for (int i = 0; i < 4; i++) {
                    if (f[i] == BOND_EITHER) {
                        return 3; // with a wavy bond the parity isn't defined
                    }
                }
            }

            int p = determinantToParity(dim, idxAtom, an[0], an[1], an[2], an[3], o[0], o[1], o[2], o[3], f,
                    refFrame_coords[0][0], refFrame_coords[0][1], refFrame_coords[0][2],
                    refFrame_coords[1][0], refFrame_coords[1][1], refFrame_coords[1][2],
                    refFrame_coords[2][0], refFrame_coords[2][1], refFrame_coords[2][2],
                    z_x, z_y, z_z,
                    m, ringCount, 2, false);
            return (p == 3) ? 0 : p;
        }

        return 0;
    }

    /**
     * Supplies the third reference point when only two real substituents exist. In 2D a wedge on
     * one of the first two is required, and that ligand's x,y are replaced by getWedgedProjection.
     * The XOR test picks ligand 0 or ligand 1 as reference. The third point copies its x,y with z
     * 0, or in 3D is that ligand mirrored across the line from the center to its end atom.
     */
    private static boolean twoImplicitHcaseCoordinateCalc(final MoleculeGraph m, final int idxAtom, final int[] f, final int[] o, final int[] an, final int[] an_c, final int dim, final double[][] refFrame_coords) {

        if ((dim == 2) && (f[0] == 0) && (f[1] == 0)) {
            return false;
        }

        if (dim == 2) {
            double[] coords = getWedgedProjection(idxAtom, an, an_c, f, m);

            if (f[0] > 0) {
                refFrame_coords[0][0] = coords[0];
                refFrame_coords[0][1] = coords[1];
            } else if (f[1] > 0) {
                refFrame_coords[1][0] = coords[0];
                refFrame_coords[1][1] = coords[1];
            }
        }

        // handling the implicit hydrogen case
        if ((o[2] == ALLENIC_IMPL_H2) ^ (an[2] == -an[0] - 1)) {
            int refIdx = 0;
            refFrame_coords[2][0] = refFrame_coords[refIdx][0];
            refFrame_coords[2][1] = refFrame_coords[refIdx][1];
            refFrame_coords[2][2] = 0;

            if (dim == 3) {
                DPoint3 p = mirrorPointToLine(an[refIdx], idxAtom, an_c[refIdx], m);
                refFrame_coords[2][0] = p.x;
                refFrame_coords[2][1] = p.y;
                refFrame_coords[2][2] = p.z;
            }
        } else {
            int refIdx = 1;
            refFrame_coords[2][0] = refFrame_coords[refIdx][0];
            refFrame_coords[2][1] = refFrame_coords[refIdx][1];
            refFrame_coords[2][2] = 0;

            if (dim == 3) {
                DPoint3 p = mirrorPointToLine(an[refIdx], idxAtom, an_c[refIdx], m);
                refFrame_coords[2][0] = p.x;
                refFrame_coords[2][1] = p.y;
                refFrame_coords[2][2] = p.z;
            }
        }

        return true;
    }

    /**
     * Moves missing ligands (negative indexes) among the first three slots to the end, applying
     * the same move to all four parallel arrays so the slots stay aligned. If slot 2 is still
     * missing and slot 3 carries a wedge, the two swap so that the wedged ligand is used.
     */
    private static void rearrangeAlleneLigands(final int[] an, final int[] an_c, final int[] o, final int[] f) {
        // rearrange ligands so that real ligands get in front and implicit hydrogens slide down
        for (int i = 0; i < 3; i++) {
            if (an[i] < 0) {
                putToTheBottom(an, i);
                putToTheBottom(an_c, i);
                putToTheBottom(o, i);
                putToTheBottom(f, i);
            }
        }

        if ((an[2] < 0) && (f[3] > 0)) {
            change(an, 2, 3);
            change(an_c, 2, 3);
            change(o, 2, 3);
            change(f, 2, 3);
        }
    }

    /**
     * Uses the first of slots 0 and 1 with a positive flag. Returns the center plus the
     * center-to-end-atom vector scaled by its dot product with the center-to-ligand vector.
     */
    private static double[] getWedgedProjection(final int idx, final int[] an, final int[] an_c, final int[] f, final MoleculeGraph m) {
        // find the one which has wedged bond
        int i;
        for (i = 0; i < 2; i++) {
            if (f[i] > 0) {
                break;
            }
        }

        MolAtom c = m.getAtom(idx);
        MolAtom e1 = m.getAtom(an_c[i]);
        MolAtom li = m.getAtom(an[i]);

        double cx = c.getX();
        double cy = c.getY();

        double cli[] = {li.getX() - cx, li.getY() - cy};
        double ce1[] = {e1.getX() - cx, e1.getY() - cy};

        double len = cli[0] * ce1[0] + cli[1] * ce1[1];

        return (new double[]{cx + len * ce1[0], cy + len * ce1[1]}); // projection

    }

    /**
     * o values at or above ALLENIC_IMPL_H2 are hydrogens, and sideH restarts at slot 2, the second
     * end. Two hydrogens on one end, or three in all, return false. Example: [5, H, H, 7] passes
     * with one hydrogen per end.
     */
    private static boolean checkLocalALCondition(final int[] o) {
        int sideH = 0;
        int allH = 0;

        for (int i = 0; i < 4; i++) {
            if (i == 2) {
                sideH = 0;
            }
            if (o[i] >= ALLENIC_IMPL_H2) {
                sideH++;
                allH++;
            }
            if (sideH == 2 || allH == 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * Computes an atom's parity from the cached xyz and flags. Tetrahedral: the orders are
     * neighbour indexes, with H_ORDER for hydrogens and LP_ORDER for lone pairs; base points at
     * the fourth neighbour's coordinates, or at the center when only three exist. Allenic: the
     * ligands come from the cumulated chain and base is the center. Wavy bonds in 2D give 3; other
     * neighbour counts give 0.
     */
    private int calculateParityFromCoordinates(final int idxAtom) {
        int paritytype = stereoInfo[idxAtom] & PARITY_TYPEMASK;
        int[] an = null;
        int[] an_c = null;
        int[] f = new int[4]; // flags around atom
        Arrays.fill(f, 0);
        int o1 = -1;
        int o2 = -1;
        int o3 = -1;
        int o4 = -1;
        int base = -1; // pointer shift in xyz coordinates
        boolean useOnlyFirstAtom = mol.isOnlyFirstAtomInStereoCalculation();

        if (paritytype == 1) {
            an = ctab[idxAtom];
            int l = an.length;
            MolAtom c = mol.getAtom(idxAtom);
            //getting the wedges
            f[0] = getBondFlag(mol.getBond(btab.getBondIndex(idxAtom, an[0])), c, useOnlyFirstAtom);
            f[1] = getBondFlag(mol.getBond(btab.getBondIndex(idxAtom, an[1])), c, useOnlyFirstAtom);
            f[2] = getBondFlag(mol.getBond(btab.getBondIndex(idxAtom, an[2])), c, useOnlyFirstAtom);
            o1 = ((hydrogenInfo[an[0]] & ISHYDROGEN) != 0) ? H_ORDER : (isLP[an[0]] ? LP_ORDER : an[0]);
            o2 = ((hydrogenInfo[an[1]] & ISHYDROGEN) != 0) ? H_ORDER : (isLP[an[1]] ? LP_ORDER : an[1]);
            o3 = ((hydrogenInfo[an[2]] & ISHYDROGEN) != 0) ? H_ORDER : (isLP[an[2]] ? LP_ORDER : an[2]);

            if (l == 4) {
                int t = an[3];
                f[3] = getBondFlag(mol.getBond(btab.getBondIndex(idxAtom, t)), c, useOnlyFirstAtom);
                o4 = ((hydrogenInfo[t] & ISHYDROGEN) != 0) ? H_ORDER : (isLP[t] ? LP_ORDER : t);
                // (t << 1) + t is 3 * t, the offset of atom t's x coordinate in xyz.
                base = (t << 1) + t;
            } else if (l == 3) {
                MolAtom a = mol.getAtom(idxAtom);
                o4 = isSulfoxideType(a) ? LP_ORDER : H_ORDER;
                base = (idxAtom << 1) + idxAtom;
                // the fourth ligand has no coordinates: it is an implicit H atom or a lone pair
            } else {
                return 0;
            }
            // an is padded to four entries with -1 so stereoCalculation can read an[3].
            an = new int[4];
            Arrays.fill(an, -1);
            System.arraycopy(ctab[idxAtom], 0, an, 0, l);

        } else if (paritytype == 2) {
            int[] o = new int[4];
            an = new int[4];
            an_c = new int[4];

            int n = getAllenicLigandsAndBondFlags(idxAtom, an, an_c, ctab, mol, f, o);

            if (n <= 1) {
                return 0;
            }

            rearrangeAlleneLigands(an, an_c, o, f);

            o1 = o[0];
            o2 = o[1];
            o3 = o[2];
            o4 = o[3];
            base = (idxAtom << 1) + idxAtom;
        }

        if (mol.getDim() == 2) {
            for (int i = 0; i < 4; i++) {
                if (f[i] == BOND_EITHER) {
                    return 3; // with a wavy bond the parity isn't defined
                }
            }
        }

        return stereoCalculation(idxAtom, an, an_c, o1, o2, o3, o4, base, f, paritytype);
    }

    /**
     * Reads coordinates from xyz at offsets of 3 * index. The point at base is the one the ligand
     * vectors start from, and the first two or three ligands form the frame. A missing third
     * ligand, possible only on the allenic path, is synthesised.
     */
    private int stereoCalculation(final int idxAtom, final int[] an, final int[] an_c, final int o1, final int o2, final int o3, final int o4, final int base, final int[] bf, final int paritytype) {
        int dim = mol.getDim();
        int[] o = {o1, o2, o3, o4};
        double zx = xyz[base];
        double zy = xyz[base + 1];
        double zz = xyz[base + 2];

        int ref = (an[0] << 1) + an[0];
        double a1_x = xyz[ref];
        double a1_y = xyz[ref + 1];
        double a1_z = xyz[ref + 2];

        ref = (an[1] << 1) + an[1];
        double a2_x = xyz[ref];
        double a2_y = xyz[ref + 1];
        double a2_z = xyz[ref + 2];

        double a3_x = 0;
        double a3_y = 0;
        double a3_z = 0;

        double refFrame_coords[][] = {
            {a1_x, a1_y, a1_z},
            {a2_x, a2_y, a2_z},
            {a3_x, a3_y, a3_z}
        };

        if (an[2] >= 0) {
            ref = (an[2] << 1) + an[2];
            refFrame_coords[2][0] = xyz[ref];
            refFrame_coords[2][1] = xyz[ref + 1];
            refFrame_coords[2][2] = xyz[ref + 2];
        } else {
            boolean chp = twoImplicitHcaseCoordinateCalc(mol, idxAtom, bf, o, an, an_c, dim, refFrame_coords);

            if (!chp) {
                return 0;
            }
        }

        return determinantToParity(dim, idxAtom, an[0], an[1], an[2], an[3], o[0], o[1], o[2], o[3], bf,
                refFrame_coords[0][0], refFrame_coords[0][1], refFrame_coords[0][2],
                refFrame_coords[1][0], refFrame_coords[1][1], refFrame_coords[1][2],
                refFrame_coords[2][0], refFrame_coords[2][1], refFrame_coords[2][2],
                zx, zy, zz,
                mol, ringCount, paritytype, true);
    }

    /**
     * Reflects atom x through the line from p1 to p2. t places the foot q of the perpendicular
     * from x0, and the result is q + (q - x0). Example: the line (0,0,0)-(1,0,0) with x0 =
     * (0.5,1,0) gives t = 0.5, q = (0.5,0,0) and the result (0.5,-1,0).
     */
    public static DPoint3 mirrorPointToLine(final int x, final int p1, final int p2, final MoleculeGraph m) {
        DPoint3 x0 = m.getAtom(x).getLocation();
        DPoint3 x1 = m.getAtom(p1).getLocation();
        DPoint3 x2 = m.getAtom(p2).getLocation();

        DPoint3 x1_x0 = new DPoint3(x1);
        x1_x0.subtract(x0);

        DPoint3 x2_x1 = new DPoint3(x2);
        x2_x1.subtract(x1);

        double t = -(x1_x0.x * x2_x1.x + x1_x0.y * x2_x1.y + x1_x0.z * x2_x1.z)
                / (x2_x1.x * x2_x1.x + x2_x1.y * x2_x1.y + x2_x1.z * x2_x1.z);

        // q is the projected position on the mirror line
        DPoint3 q = new DPoint3(t * x2_x1.x, t * x2_x1.y, t * x2_x1.z);
        q.add(x1);

        // vector from the atom to the projection
        DPoint3 x0q = new DPoint3(q);
        x0q.subtract(x0);

        // and position of the mirrored position
        DPoint3 p = new DPoint3(q);
        p.add(x0q);

        return p;
    }

    /**
     * Gives back the flag according to the current bond flag.
     *
     * @param b the current bond
     * @param c the atom with reference to which the flag can be correctly estimated
     * @return UP/DOWN/0 flag
     */
    private static int getBondFlag(final MolBond b, final MolAtom c, final boolean useOnlyFirstAtom) {
        // getStereo1 reports the flag as seen from c; in only-first-atom mode, a wedge whose first
        // atom isn't c is ignored.
        int f = b.getStereo1(c);
        if (useOnlyFirstAtom && (b.getAtom1() != c)) {
            f = 0;
        }
        return f;
    }

    /**
     * Collects the ligands at both ends of an allene like system (e.g. [A]-1-2-3-2-1-[B], [A]-1-2-2-1-[B])
     * together with their orders and bond flags.
     *
     * @param idx index of the atom whose neighbors can be searched
     * @param ligIdxes ligand indexes on output, missing ligands are encoded as negative values
     * @param cLigIdxes atoms which belong to the different ligands
     * @param ctab connection table
     * @param m compound under test
     * @param f chiral flags
     * @param o chiral orders
     * @return number of real ligands, 0 if the system is not allene like
     */
    private static int getAllenicLigandsAndBondFlags(final int idx, final int[] ligIdxes, final int[] cLigIdxes, final int[][] ctab, final MoleculeGraph m, final int[] f, final int[] o) {
        // For each neighbour of idx, walks through two-neighbour atoms whose bonds are all double
        // until reaching an end atom. It then records that end's substituents: index, order
        // (hydrogens get H_ORDER on the first end and ALLENIC_IMPL_H2 on the second) and, when f
        // is given, the wedge flag. Each end fills two slots. A revisited atom, an end with four
        // or more neighbours or fewer than two, or unequal walk lengths return 0.
        int n = 0;
        int cn = 0;
        int realLigandCount = 0;
        MolAtom a;
        int[] an_l;
        int[] an = ctab[idx];
        int depth = 0;
        for (int i = 0; i < an.length; i++) {
            int wedgeCount = 0;
            int storedWedgeFlag = 0;

            int lig = an[i];
            int from = idx;
            int next;
            int index;

            int d = 0;
            BitSet used = new BitSet();
            do {
                used.set(lig);
                an_l = ctab[lig];
                a = m.getAtom(lig);
                if ((an_l.length == 2) && (hasOnlyDoubleBond(a))) {
                    next = getIndexNotTo(from, an_l);
                    from = lig;
                    lig = next;
                    d++;
                    if (used.get(lig)) {
                        return 0;
                    }
                } else {
                    if (an_l.length >= 4) {
                        return 0;
                    }
                    for (int j = 0; j < an_l.length; j++) {
                        // adding all ligands which are not previously visited
                        index = an_l[j];
                        if (index != from) {
                            ligIdxes[n] = index;
                            o[n] = m.getAtom(index).isPlainHydrogen() ? ((n < 2) ? H_ORDER : ALLENIC_IMPL_H2) : index;
                            if (f != null) {
                                f[n] = getBondFlag(a.getBond(j), a, m.isOnlyFirstAtomInStereoCalculation());
                                if (f[n] != 0) {
                                    wedgeCount++;
                                    storedWedgeFlag = f[n];
                                }
                            }
                            realLigandCount++;
                            n++;
                            if (cLigIdxes != null) {
                                cLigIdxes[cn++] = lig;
                            }
                        }
                    }
                    if (an_l.length == 2) {
                        // the missing second ligand is indicated with a - (minus) sign
                        ligIdxes[n] = -ligIdxes[n - 1] - 1;
                        o[n] = (n < 2) ? H_ORDER : ALLENIC_IMPL_H2;
                        n++;
                        if (cLigIdxes != null) {
                            cLigIdxes[cn++] = lig;
                        }
                    } else if (an_l.length < 2) { // we couldn't get any information
                        return 0;
                    }
                    // A single wedge at an end gives the other slot of that end the opposite
                    // direction; XOR with BOND_EITHER turns 0x10 into 0x20 and back.
                    if ((f != null) && (wedgeCount == 1)) {
                        // if there's just one wedge, set the opposite wedge to the other substituent
                        for (int j = 0; j < 2; j++) {
                            if (f[n - 1 - j] == 0) {
                                f[n - 1 - j] = storedWedgeFlag ^ BOND_EITHER;
                            }
                        }
                    }
                    from = -1;
                }
            } while (from >= 0);
            // Both directions must pass the same number of middle atoms, so idx sits in the middle
            // of the chain.
            if (i == 0) {
                depth = d;
            } else if (depth != d) {
                return 0;
            }
        }


        return realLigandCount;
    }

    /**
     * Also true for an atom with no bonds; the caller checks the neighbour count first.
     */
    private static boolean hasOnlyDoubleBond(final MolAtom a) {
        int bc = a.getBondCount();

        for (int i = 0; i < bc; i++) {
            MolBond b = a.getBond(i);
            if (b.getType() != MolBond.DOUBLE) {
                return false;
            }
        }

        return true;
    }

    /**
     * First neighbour that is not idx, or -1.
     */
    private static int getIndexNotTo(final int idx, final int[] an) {
        for (final int neighbour: an) {
            if (neighbour != idx) {
                return neighbour;
            }
        }
        return -1;
    }

    /**
     * Ligands are read through c.getLigand(0..3), so their order must match the indexes i1..i4
     * taken from ctab. With three ligands the center itself is the z point, and f[3] is -1, a
     * value no wedge test matches.
     */
    private static int stereoCalculationTH(final MoleculeGraph m, final int i0, final int i1, final int i2, final int i3, final int i4, final int o1, final int o2, final int o3, final int o4, final int[] ringCount) {
        MolAtom c = m.getAtom(i0);
        MolAtom a_z = ((i4 == -1) ? c : c.getLigand(3));
        MolAtom a1 = c.getLigand(0);
        MolAtom a2 = c.getLigand(1);
        MolAtom a3 = c.getLigand(2);

        double z_x = a_z.getX();
        double z_y = a_z.getY();
        double z_z = a_z.getZ();

        double a1_x = a1.getX();
        double a1_y = a1.getY();
        double a1_z = a1.getZ();

        double a2_x = a2.getX();
        double a2_y = a2.getY();
        double a2_z = a2.getZ();

        double a3_x = a3.getX();
        double a3_y = a3.getY();
        double a3_z = a3.getZ();

        int dim = m.getDim();

        int[] f = new int[4];
        for (int i = 0; i < 3; i++) {
            f[i] = getBondFlag(c.getBond(i), c, m.isOnlyFirstAtomInStereoCalculation());
        }
        if (i4 >= 0) {
            f[3] = getBondFlag(c.getBond(3), c, m.isOnlyFirstAtomInStereoCalculation());
        } else { // no fourth ligand
            f[3] = -1;
        }
        if (m.getDim() == 2) {
            for (int i = 0; i < 4; i++) {
                if (f[i] == BOND_EITHER) {
                    return 3; // with a wavy bond the parity isn't defined
                }
            }
        }

        return determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, f,
                a1_x, a1_y, a1_z, a2_x, a2_y, a2_z, a3_x, a3_y, a3_z,
                z_x, z_y, z_z,
                m, ringCount, 1, true);
    }

    /**
     *
     * Calculation the parity value of the selected atom.
     *
     * @return 1 (odd), 2 (even) or 3 (ambiguous), combined with the unspecified flag of the atom
     */
    private static int determinantToParity(final int dim, final int i0, final int i1, final int i2, final int i3, final int i4, final int o1, final int o2, final int o3, final int o4, final int[] bf, final double a1x, final double a1y, final double a1z, final double a2x, final double a2y, final double a2z, final double a3x, final double a3y, final double a3z, final double zx, final double zy, final double zz, final MoleculeGraph m, final int[] ringCount, final int paritytype, final boolean checkRule_ST_1_1_10) {
        // Vectors run from the z point (fourth ligand or center) to the three frame ligands, and
        // bit 4 of the center's flags is passed into the result. In 2D the z components come only
        // from wedges: the fourth ligand's wedge sets zin2d and shifts all three by -zin2d, and
        // each ligand's own wedge adds +1 or -1. The triple product gives the rotation and
        // MolAtom.paritySign gives the sign of the order; their product picks 2 or 1.
        MolAtom c = m.getAtom(i0);
        int unspec = c.getFlags() & 4;

        double ax = a1x - zx;
        double ay = a1y - zy;
        double az = a1z - zz;
        double bx = a2x - zx;
        double by = a2y - zy;
        double bz = a2z - zz;
        double cx = a3x - zx;
        double cy = a3y - zy;
        double cz = a3z - zz;

        int ups = 0;
        int downs = 0;
        int wedgeIndex = 0;

        if (dim == 2) {
            int zin2d = 0;
            int f;
            // here the 'z' coordinate is defined only: "up" means +1, "down" means -1

            //ligand 3
            f = bf[3];
            if ((i4 >= 0) && (f != 0)) {
                if (f == BOND_UP) {
                    zin2d = 1;
                    ups++;
                } else if (f == BOND_DOWN) {
                    zin2d = -1;
                    downs++;
                } else if (f == BOND_EITHER) {
                    return 3;
                }
                // wedgeIndex ends as the last wedged slot in the order 3, 0, 1, 2; it is read only
                // when exactly one wedge exists.
                wedgeIndex = 3;
            }
            az = -zin2d;

            //ligand 0
            f = bf[0];
            if (f != 0) {
                if (f == BOND_UP) {
                    az += 1;
                    ups++;
                } else if (f == BOND_DOWN) {
                    az += -1;
                    downs++;
                } else if (f == BOND_EITHER) {
                    return 3;
                }
                wedgeIndex = 0;
            }

            //ligand 1
            bz = -zin2d;
            f = bf[1];
            if (f != 0) {
                if (f == BOND_UP) {
                    bz += 1;
                    ups++;
                } else if (f == BOND_DOWN) {
                    bz += -1;
                    downs++;
                } else if (f == BOND_EITHER) {
                    return 3;
                }
                wedgeIndex = 1;
            }

            //ligand 2
            cz = -zin2d;
            f = bf[2];
            if (f != 0) {
                if (f == BOND_UP) {
                    cz += 1;
                    ups++;
                } else if (f == BOND_DOWN) {
                    cz += -1;
                    downs++;
                } else if (f == BOND_EITHER) {
                    return 3;
                }
                wedgeIndex = 2;
            }

            if (checkRule_ST_1_1_10) { 
                // a single wedge drawn in a wrong position gives an undefined parity
                if ((i4 >= 0) && (ringCount == null || ringCount[i0] == 0) && ((ups + downs == 1) && incorrectWedgeRepresentation(wedgeIndex, m.getAtom(i0)))) {
                    return 3;
                }
            }
            
            // Three-ligand tetrahedral centers: if two in-plane vectors are collinear and the
            // third is wedged, the collinear pair gets the opposite z, so the triple product is no
            // longer zero. Example: a = (1,0,0), b = (-1,0,0) and c wedged up (cz = 1) give az =
            // bz = -1, and the determinant becomes 2 * cy.
            if ((paritytype == 1) && (i4 < 0)) {
                if ((cz != 0) && (Math.abs(ax * by - ay * bx) < DET2_THRESHOLD) && (Math.abs(ax * bz - az * bx) < DET2_THRESHOLD)) {
                    az = -cz;
                    bz = -cz;
                } else if ((bz != 0) && (Math.abs(ax * cy - ay * cx) < DET2_THRESHOLD) && (Math.abs(ax * cz - az * cx) < DET2_THRESHOLD)) {
                    az = -bz;
                    cz = -bz;
                } else if ((az != 0) && (Math.abs(bx * cy - by * cx) < DET2_THRESHOLD) && (Math.abs(bx * cz - bz * cx) < DET2_THRESHOLD)) {
                    bz = -az;
                    cz = -az;
                }
            }

            // A drawing without any wedge has no parity.
            if (ups == 0 && downs == 0) {
                return 3;
            }

            if (ups == 4 || downs == 4) {
                return 3; // if all the four wedges are the same then the parity isn't defined
            }

            // with more wedges (except the case of 3 ups or downs) only one wedge is kept for each calculation
            if ((paritytype == 1)) {
                if (i4 >= 0) {
                    if (!((ups == 3) || (downs == 3)) && ((ups + downs) > 1)) {
                        return keepOneWedgeOnly(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, bf,
                                a1x, a1y, a1z,
                                a2x, a2y, a2z,
                                a3x, a3y, a3z,
                                zx, zy, zin2d, m, ringCount);
                    }
                } else {
                    if ((ups != 0) && (downs != 0)) {
                        return keepOneWedgeOnly(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, bf,
                                a1x, a1y, a1z,
                                a2x, a2y, a2z,
                                a3x, a3y, a3z,
                                zx, zy, zin2d, m, ringCount);
                    }
                }
            }
        }

        // rotation sign of the ligands around the center
        int rot = determinantToParity(ax, ay, az, bx, by, bz, cx, cy, cz, dim);
        if (rot == 3) {
            return 3;
        }

        int sign = MolAtom.paritySign(o1, o2, o3, o4);
        if (rot < 0) {
            sign = -sign;
        }
        // Example: rot = -1 and paritySign = +1 give a sign of -1, hence parity 1, or 5 when bit 4
        // of the center flags is set. A zero sign from tied orders gives 3.
        return (sign > 0) ? (2 | unspec) : ((sign < 0) ? (1 | unspec) : 3);
    }

    
    /**
     * Checks whether a stereocenter with only one defined wedge and its neighbours is drawn according to the standard representation 
     * of stereocenters, i.e. the two smallest angles between the wedged neighbour and the other neighbours
     * don't add up to nearly a straight angle.
     * 
     * In such cases wavy bonds should be drawn instead. 
     * 
     * @param wedgeIndex index of wedged neighbour. 
     * @param center stereocenter atom instance.
     * @return true, if the neighbours span an illegal (wide) angle
     */
    private static boolean incorrectWedgeRepresentation(final int wedgeIndex, final beldetia.struc.MolAtom center) {
        // Called only for four-ligand centers, so bonds 0 to 3 exist. For the wedged bond, the
        // absolute normalized angle differences to the three other bonds are sorted, and the two
        // smallest are summed and tested against the fixed limit.
        double[] bondAngles = GeomUtil.bondAngles(center, new int[]{0, 1, 2, 3});
        double[] diff = new double[3];
        for (int i = 0; i < 3; i++) {
            diff[i] = Math.abs(GeomUtil.normalizeAngle(bondAngles[wedgeIndex] - bondAngles[(wedgeIndex + i + 1) % 4]));
        }
        Arrays.sort(diff);
        return diff[0] + diff[1] > 3.122743097668254;
    }

    /**
     * ab = a × b and ac = a × c. In 3D, if their unit vectors are nearly equal or opposite (a
     * distance under 0.035 from 0 or from 2), the result is 3. Otherwise det2 = (a × b) · c
     * decides: positive gives 1, negative gives -1, and a value small relative to the vector
     * lengths gives 3. Example: a, b, c along the x, y, z axes give det2 = 1, so 1; c = -z gives
     * -1.
     */
    private static int determinantToParity(final double ax, final double ay, final double az, final double bx, final double by, final double bz, final double cx, final double cy, final double cz, final int dim) {
        double ab_x = ay * bz - az * by;
        double ab_y = az * bx - ax * bz;
        double ab_z = ax * by - ay * bx;

        double ac_x = ay * cz - az * cy;
        double ac_y = az * cx - ax * cz;
        double ac_z = ax * cy - ay * cx;

        double a_sq = ax * ax + ay * ay + az * az;
        double b_sq = bx * bx + by * by + bz * bz;
        double c_sq = cx * cx + cy * cy + cz * cz;

        if (dim > 2) { // to distinguish planar (2D) case
            double ab_sq = ab_x * ab_x + ab_y * ab_y + ab_z * ab_z;
            double ac_sq = ac_x * ac_x + ac_y * ac_y + ac_z * ac_z;

            double ab_l = Math.sqrt(ab_sq);
            double ac_l = Math.sqrt(ac_sq);

            double dx = ab_x / ab_l - ac_x / ac_l;
            double dy = ab_y / ab_l - ac_y / ac_l;
            double dz = ab_z / ab_l - ac_z / ac_l;

            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);

            d = (d < Math.abs(d - 2)) ? d : Math.abs(d - 2);

            if (d < .035) {
                // setting linear configuration to parity undefined
                return 3;
            }
        }

        double det2 = ab_x * cx + ab_y * cy + ab_z * cz;

        if ((det2 * det2) < (DET2_THRESHOLD * a_sq * b_sq * c_sq)) {
            return 3;
        }

        return (det2 > 0) ? 1 : -1;
    }

    /**
     * Recomputes the parity once per wedge, keeping only that wedge (slots with flag 0 or -1 are
     * skipped) and turning the representation rule off. Agreeing results are returned;
     * disagreement gives 3. For centers in more than one ring, a retry drops the wedges toward
     * ring atoms. If none can be dropped, the 3 stands. The retry may call back here once, but
     * then no further ring wedge can be removed, so it ends.
     */
    private static int keepOneWedgeOnly(final int dim, final int i0, final int i1, final int i2, final int i3, final int i4, final int o1, final int o2, final int o3, final int o4, final int[] f, final double a1x, final double a1y, final double a1z, final double a2x, final double a2y, final double a2z, final double a3x, final double a3y, final double a3z, final double zx, final double zy, final double zz, final MoleculeGraph m, final int[] ringCount) {
        int[] fn = new int[4];
        int[] p = new int[4];
        int n = 0;
        if (f[0] > 0) {
            fn[0] = f[0];
            fn[3] = 0;
            fn[2] = 0;
            fn[1] = 0;
            p[n++] = determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, fn,
                    a1x, a1y, a1z, a2x, a2y, a2z, a3x, a3y, a3z, zx, zy, zz, m, ringCount, 1, false);
        }
        if (f[1] > 0) {
            fn[1] = f[1];
            fn[3] = 0;
            fn[2] = 0;
            fn[0] = 0;
            p[n++] = determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, fn,
                    a1x, a1y, a1z, a2x, a2y, a2z, a3x, a3y, a3z, zx, zy, zz, m, ringCount, 1, false);
        }
        if (f[2] > 0) {
            fn[2] = f[2];
            fn[3] = 0;
            fn[1] = 0;
            fn[0] = 0;
            p[n++] = determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, fn,
                    a1x, a1y, a1z, a2x, a2y, a2z, a3x, a3y, a3z, zx, zy, zz, m, ringCount, 1, false);
        }
        if (f[3] > 0) {
            fn[3] = f[3];
            fn[2] = 0;
            fn[1] = 0;
            fn[0] = 0;
            p[n++] = determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, fn,
                    a1x, a1y, a1z, a2x, a2y, a2z, a3x, a3y, a3z, zx, zy, zz, m, ringCount, 1, false);
        }
        int parity = allEquals(p, n) ? p[0] : 3;

        if ((parity == 3) && (ringCount != null) && (ringCount[i0] > 1)) {
            // a new try without the contributions of the in-ring wedges
            fn[0] = (ringCount[i1] > 0) ? 0 : f[0];
            fn[1] = (ringCount[i2] > 0) ? 0 : f[1];
            fn[2] = (ringCount[i3] > 0) ? 0 : f[2];
            fn[3] = (i4 >= 0 && ringCount[i4] > 0) ? 0 : f[3];
            if (fn[0] == f[0] && fn[1] == f[1] && fn[2] == f[2] && fn[3] == f[3]) {
                return parity;
            }
            parity = determinantToParity(dim, i0, i1, i2, i3, i4, o1, o2, o3, o4, fn,
                    a1x, a1y, a1z, a2x, a2y, a2z, a3x, a3y, a3z, zx, zy, zz, m, ringCount, 1, false);
        }

        return parity;
    }

    /**
     * Checks whether there are same graph invariant values on the ligands of the current atom
     *
     * @param an ligand list
     * @param g graph invariants
     * @return true if two grinvs are equivalent
     */
    private static boolean hasEqualGriv(final int[] an, final int[] g) {
        // Reads an[0] to an[2] unconditionally, so an must hold at least three entries.
        int a = g[an[0]];
        int b = g[an[1]];
        int c = g[an[2]];

        if (an.length == 4) {
            int d = g[an[3]];
            if (a == d || b == d || c == d) {
                return true;
            }
        }
        return a == b || a == c || b == c;
    }

    /**
     * Returns the number of different grinv-s around an atom. The atom has to be potential chiral center.
     *
     * @param an ligand list
     * @param g graph invariants
     * @return number of different grinvs
     */
    private static int differentGrinvs(final int[] an, final int[] g) {
        // A missing fourth ligand counts as the distinct value -1. Sorted values are scanned for
        // equal neighbours, with common starting at 1, so four distinct values give 4. Examples:
        // {7,7,9,12} gives 3, {7,7,7,9} gives 2, and three distinct ligands plus -1 give 4.
        int[] s = {g[an[0]], g[an[1]], g[an[2]], (an.length == 4) ? g[an[3]] : -1};
        Arrays.sort(s);
        int common = 1;
        for (int i = 1; i < s.length; i++) {
            if (s[i - 1] == s[i]) {
                common++;
            }
        }
        return 5 - common;
    }

    /**
     * Fields not cleared here, such as hydrogenInfo, atomAtomMap and the index maps, are
     * reassigned by setMolecule before use.
     */
    private void reset() {
        mol = null;
        xyz = null;
        stereoInfo = null;
        parity0D = null;
        parity3D = null;
        chirality = null;
        ctab = null;
        btab = null;
        stereocalculated = false;
        axchiralityCalculated = false;
        moleculeForStereoCalculation = null;
        ringCount = null;
    }

    /**
     * Sets the molecule and calculates its stereo information.
     * The valence check of the molecule is performed here.
     * @param m the molecule
     */
    public void setMolecule(final MoleculeGraph m) {

        // valenceCheck runs on the caller's molecule before copying. The order below matters. The
        // ring data must exist before testParityCondition, whose nitrogen test reads it. Its
        // HASPARITYVALUE flags feed the ring pruning, and setParityValues needs the final
        // CHIRALCENTER flags.
        reset();
        m.valenceCheck();

        origmol = m;

        int dim = m.getDim();

        bondIndexToExpanded = new int[m.getBondCount()];
        atomIndexToExpanded = new int[m.getAtomCount()];

        mol = expandSgroup(m, bondIndexToExpanded, atomIndexToExpanded);

        // Runs on the working copy mol.
        StereoUtil.replaceDoublePhosphateBond(mol);

        int ac = mol.getAtomCount();
        ctab = mol.getCtab();
        btab = mol.getBondTable();

        hydrogenInfo = new int[ac];
        stereoInfo = new int[ac];

        // Under four atoms no stereo is computed: only stereoInfo, hydrogenInfo and, in 0D, an
        // all-zero parity0D exist, and the change counter is still recorded.
        if (ac < 4) {
            if (dim == 0) {
                parity0D = new int[ac];
            }

            lastGrinvCC = origmol.getGrinvCC();

            return;
        }

        // 0D parities are read from the low three flag bits before any table is built.
        int[] storedParity = new int[ac];
        if (dim == 0) {
            for (int i = 0; i < ac; i++) {
                int p = mol.getAtom(i).getFlags() & 7;
                storedParity[i] = p;
            }

            parity0D = new int[ac];
        }

        ringCount = TopologyUtil.calculateRingCountsForAtoms(mol);
        isRingBond = TopologyUtil.calculateRingMembershipsForBonds(mol);
        atomInSmallestRing = TopologyUtil.calculateSmallestRingSizesForAtoms(mol);

        int[][] cssr = mol.getCSSR();

        int[] grinv = new int[ac];
        int grinvOptions = 91;
        mol.getGrinv(grinv, grinvOptions);

        if (dim != 0) {
            isLP = new boolean[ac];
            // Coordinates are packed as x, y, z per atom at offset 3 * index.
            xyz = new double[(ac << 1) + ac]; // all 3 coordinates in one array

            parity3D = new int[ac];
        }

        chirality = new int[ac];


        int[] allenicC = new int[ac];
        testParityCondition(allenicC, grinv);

        assignAlleneParity(ctab, stereoInfo, allenicC, grinv);

        removeSuperfluousChiralCenterFlag(stereoInfo, grinv, ctab, cssr, mol);

        setParityValues(dim, storedParity);

        lastGrinvCC = origmol.getGrinvCC();
    }

    /**
     * Method for actually calculating the parity (from coordinates and/or parity values)
     * @param dim dimension of the compound
     * @param storedParity parities stored in the atom flags (0D only)
     */
    private void setParityValues(final int dim, final int[] storedParity) {
        // In 0D, non-candidates get 0 and candidates without a stored value get 3. Otherwise the
        // first pass records hydrogen and lone-pair marks and coordinates, and drops HASWEDGE from
        // non-centers. The second pass computes parity3D for tetrahedral centers (in 2D only when
        // they have a wedge, else 3) and for allenic atoms, turning 0 into 3. Atoms of neither
        // kind keep 0.
        int ac = mol.getAtomCount();
        for (int i = 0; i < ac; i++) {
            MolAtom atom = mol.getAtom(i);
            boolean canhTHpar = (stereoInfo[i] & CHIRALCENTER) > 0;
            boolean canhALpar = (stereoInfo[i] & PARITY_TYPEMASK) == 2;

            if (dim == 0) {
                // atoms which can't have parity get 0
                int par = storedParity[i];
                parity0D[i] = (!canhTHpar && !canhALpar) ? 0 : ((par == 0) ? 3 : par);
            } else {
                hydrogenInfo[i] |= atom.isPlainHydrogen() ? ISHYDROGEN : 0;
                isLP[i] = atom.getAtno() == 130;

                if (!canhTHpar) {
                    stereoInfo[i] &= ~HASWEDGE; // planar or degenerate atoms shouldnt get any wedge
                }

                int offset = (i << 1) + i;
                xyz[offset] = atom.getX();
                xyz[offset + 1] = atom.getY();
                xyz[offset + 2] = atom.getZ();
            }
        }

        if (dim != 0) {
            boolean d3 = (dim == 3);

            for (int i = 0; i < ac; i++) {
                int pt = stereoInfo[i] & PARITY_TYPEMASK; // atom parity information
                boolean canhTHpar = (stereoInfo[i] & CHIRALCENTER) > 0;

                int p;
                if (pt == 1 && canhTHpar) {
                    parity3D[i] = d3 ? ((p = calculateParityFromCoordinates(i)) == 0 ? 3 : p)
                            : (((stereoInfo[i] & HASWEDGE) > 0) ? calculateParityFromCoordinates(i) : 3);
                } else if (pt == 2) {
                    parity3D[i] = ((p = calculateParityFromCoordinates(i)) == 0 ? 3 : p);
                }
            }
        }
    }

    /**
     * Marks allene middle carbons (two neighbours, both carbons on double bonds) with allenicC 1
     * and flags tetrahedral candidates. A candidate has fewer than two hydrogens, and neighbours
     * plus implicit H plus lone pair must equal four. Atoms with atomic number 15 or 16 and three
     * neighbours count one lone pair. Nitrogen also qualifies when TopologyUtil.isRigidN says so.
     * Example: a carbon with three neighbours and one implicit H gives 3 + 1 + 0 = 4.
     */
    private void testParityCondition(final int[] allenicC, final int[] grinv) {

        int dim = mol.getDim();

        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            int atno = atom.getAtno();
            int[] an = ctab[i];
            int nLigands = an.length;
            int eH = 0; // explicit H neighbor number
            int dbC = 0;

            for (int j = 0; j < nLigands; j++) {
                MolAtom a = mol.getAtom(an[j]);
                if (a.isPlainHydrogen()) {
                    eH++;
                }

                MolBond b = atom.getBond(j);
                if (atno == 6 && b.getType() == MolBond.DOUBLE && a.getAtno() == 6) {
                    dbC++;
                }
            }

            if (dbC == 2 && nLigands == 2) {
                allenicC[i] = 1;
                continue;
            }

            // checking whether the atom can be a tetrahedral stereo center
            int iH = atom.getImplicitHcount();
            int lp = (atno == 16 || atno == 15) && an.length == 3 ? 1 : 0;
            boolean canhTHpar = (iH + eH < 2) && (nLigands + iH + lp == 4) && TopologyUtil.isParityConform(atom);

            if (atno == 7) {
                canhTHpar |= TopologyUtil.isRigidN(atom, i, btab, ctab, ringCount, isRingBond, atomInSmallestRing);
            }

            if (canhTHpar) {
                stereoInfo[i] |= CHIRALCENTER | 1; // chiral center with tetrahedral parity type

                int ringc = ringCount[i];
                if (ringc != 0) {
                    stereoInfo[i] |= RINGATOM;
                }

                // Four different invariant values (see differentGrinvs) mark the center
                // asymmetric. Otherwise two chain ligands with equal invariants remove
                // CHIRALCENTER, while the parity type bit stays.
                int numberOfDifferentGrinvs = differentGrinvs(an, grinv);
                if (numberOfDifferentGrinvs > 3) {
                    stereoInfo[i] |= ASYMMETRIC;
                } else {
                    if (equalChainGrinv(i, an, btab, grinv, isRingBond)) { // equal chain ligands: not a chiral center
                        stereoInfo[i] &= ~CHIRALCENTER;
                    }

                    stereoInfo[i] |= EQGRINV;
                }

                // For HASPARITYVALUE, 0D needs low flag bits other than 0 and 7, and 2D needs a
                // wedge; every 3D candidate gets it.
                if (dim == 0) {
                    int f = atom.getFlags() & 7;
                    if ((f != 0) && (f != 7)) {
                        stereoInfo[i] |= HASPARITYVALUE;
                    }
                } else if (dim == 2) {
                    if (mol.isOnlyFirstAtomInStereoCalculation()) {
                        if (hasWedge(atom)) {
                            stereoInfo[i] |= HASWEDGE | HASPARITYVALUE; // set the HASPARITYVALUE flag only if there is some wedge
                        }
                    } else if (atom.hasWedgedBond()) {
                        stereoInfo[i] |= HASWEDGE | HASPARITYVALUE; // set the HASPARITYVALUE flag only if there is some wedge
                    }
                } else { // 3D

                    stereoInfo[i] |= HASPARITYVALUE;
                }

            }
        }
    }

    // checks whether two ligands connected by non-ring bonds have the same graph invariant
    private static boolean equalChainGrinv(final int idx, final int[] an, final BondTable btab, final int[] g, final boolean[] inR) {
        // Only ligands on non-ring bonds start a comparison, but the partner may be any later
        // ligand. Example: a center bearing two methyl groups on chain bonds returns true.
        int ligandIdx2;
        int l = an.length;
        for (int j = 0; j < l; j++) {
            int ligandidx1 = an[j];
            int bidx = btab.getBondIndex(idx, ligandidx1);
            if (!inR[bidx]) {
                for (int k = j + 1; k < l; k++) {
                    ligandIdx2 = an[k];
                    if (g[ligandidx1] == g[ligandIdx2]) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Removes the chiral center flag from chain atoms without the asymmetric flag and from
     * ring atoms that are not stereogenic.
     */
    private static void removeSuperfluousChiralCenterFlag(final int[] stereoInfo, final int[] grinv, final int[][] ctab, final int[][] cssr, final MoleculeGraph m) {
        checkChainAtoms(stereoInfo);

        checkRingAtoms(stereoInfo, grinv, ctab, cssr, m);
    }

    /**
     * Chain atoms without the asymmetric flag are not chiral centers.
     */
    private static void checkChainAtoms(final int[] stereoInfo) {
        // A chain center must be asymmetric to stay a center.
        int l = stereoInfo.length;

        for (int i = 0; i < l; i++) {
            int info = stereoInfo[i];
            if (((info & CHIRALCENTER) > 0) && ((info & RINGATOM) == 0)) {
                if ((info & ASYMMETRIC) == 0) {
                    stereoInfo[i] &= ~CHIRALCENTER;
                }
            }
        }
    }

    /**
     * For each CSSR ring, centers without a parity value are checked first. Those with values are
     * checked only when every such center lost its flag, or when there were none. Flags cleared
     * for one ring affect the rings after it.
     */
    private static void checkRingAtoms(final int[] stereoInfo, final int[] grinv, final int[][] ctab, final int[][] cssr, final MoleculeGraph m) {
        int[][] cssrIdxesForAtoms = m.getCSSRIdxesForAtoms();

        for (final int[] r: cssr) {
           boolean nonDefinedChiralCenter = checkRingAtomsWithoutParityValue(stereoInfo, grinv, ctab, cssr, cssrIdxesForAtoms, m, r);

           if (!nonDefinedChiralCenter) {
                checkRingAtomsWithParityValue(stereoInfo, grinv, ctab, cssr, cssrIdxesForAtoms, m, r);
            }
        }
    }

    /**
     * Clears CHIRALCENTER from at most one atom per ring: the first symmetric center with a value
     * whose ring branches all match.
     */
    private static void checkRingAtomsWithParityValue(final int[] stereoInfo, final int[] grinv, final int[][] ctab, final int[][] cssr, final int[][] cssrIFAs, final MoleculeGraph m, final int[] r) {

        for (final int idx: r) {
            int info = stereoInfo[idx];
            // symmetric ring atom with parity value
            if ((info & CHIRALCENTER) != 0 && (info & ASYMMETRIC) == 0 && (info & HASPARITYVALUE) != 0
                    && (!hasNonEqualLigandinRingBranch(idx, cssr, cssrIFAs[idx], m, ctab, grinv, stereoInfo, CHIRALCENTER))) {
                stereoInfo[idx] &= ~CHIRALCENTER; // not chiral in ring
                break;
            }
        }
    }

    /**
     * Symmetric ring centers with no parity value lose CHIRALCENTER when their ring branches
     * match; one that keeps it makes the method return true.
     */
    private static boolean checkRingAtomsWithoutParityValue(final int[] stereoInfo, final int[] grinv, final int[][] ctab, final int[][] cssr, final int[][] cssrIFAs, final MoleculeGraph m, final int[] r) {
        boolean nonDefinedChiralCenter = false;

        for (final int idx: r) {
            int info = stereoInfo[idx];
            // symmetric ring atom without parity value
            if (((info & CHIRALCENTER) != 0) && ((info & ASYMMETRIC) == 0) && ((info & HASPARITYVALUE) == 0)) {

                if (!hasNonEqualLigandinRingBranch(idx, cssr, cssrIFAs[idx], m, ctab, grinv, stereoInfo, HASPARITYVALUE)) {
                    stereoInfo[idx] &= ~CHIRALCENTER; // not chiral in ring
                } else {
                    nonDefinedChiralCenter = true;
                }
            }
        }

        return nonDefinedChiralCenter;
    }

    /**
     * Walks along the rings of the atom and compares the atoms reached with the same graph invariants.
     *
     * @param idx index of the atom
     * @param cssr tables of simple sssr
     * @param cssrIFA cssr index for atoms table
     * @param m the compound
     * @param ctab Connection table
     * @param grinv graph invariant
     * @param stereoInfo stereo info table
     * @param flag flag to check
     * @return false if the chiral center flag can be removed
     */
    private static boolean hasNonEqualLigandinRingBranch(final int idx, final int[][] cssr, final int[] cssrIFA, final MoleculeGraph m, final int[][] ctab, final int[] grinv, final int[] stereoInfo, final int flag) {
        // Walks outward from idx through the atoms of every ring containing it. Each step removes
        // the current frontier from s and groups the frontier's remaining neighbours in s by
        // invariant, dropping single-atom groups on the first step. Each group is checked with
        // isEqualParity, and any mismatch returns true. lastCheck is set once only two ring atoms
        // remain. The walk ends when no group is found or s is empty, returning false.
        BitSet s = getRingBitSetForAtom(cssr, cssrIFA);
        BitSet start = new BitSet();
        BitSet previousAtoms = new BitSet();
        start.set(idx);

        boolean lastCheck = false;
        boolean firstCheck = true;
        do {
            s.andNot(start);
            if (s.cardinality() == 2) {
                lastCheck = true;
            }

            BitSet[] idxsWithSameGrinv = getAtomIndexesWithSameGrinv(start, s, ctab, grinv);
            if (firstCheck) {
                idxsWithSameGrinv = clearSingularGraphInvariant(idxsWithSameGrinv);
                firstCheck = false;
            }
            previousAtoms.clear();
            previousAtoms.or(start);
            start.clear();

            for (final BitSet atomIdxesWithSameGrinv: idxsWithSameGrinv) {
                if (!isEqualParity(atomIdxesWithSameGrinv, stereoInfo, ctab, grinv, m, flag, previousAtoms, lastCheck)) {
                    return true;
                }
                start.or(atomIdxesWithSameGrinv);
            }
        } while (start.cardinality() != 0 && s.cardinality() != 0);
        return false;
    }

    // keeps only the sets with more than one atom
    private static BitSet[] clearSingularGraphInvariant(final BitSet[] bitsets) {
        List<BitSet> bitsetlist = new ArrayList<BitSet>();

        for (final BitSet set: bitsets) {
            if (set.cardinality() > 1) {
                bitsetlist.add(set);
            }
        }

        return bitsetlist.toArray(new BitSet[bitsetlist.size()]);
    }

    private static boolean isBondBetween(final MolAtom atom1, final MolAtom atom2) {
        for (int i = 0; i < atom1.getBondCount(); i++) {
            if (atom1.getBond(i).getAtom2() == atom2 || atom1.getBond(i).getAtom1() == atom2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the atoms with the same graph invariant have corresponding stereo information.
     * 
     *  (*) 1. more than 2 atoms with parity values are not equal
     *  (*) 2. at the last check the two atoms should be bonded, and their normalized parities should be equal
     *
     * @return true if the parities are equal
     */
    private static boolean isEqualParity(final BitSet atomIdxes, final int[] stereoInfo, final int[][] ctab, final int[] grinv, final MoleculeGraph m, final int flag, final BitSet previousAtoms, final boolean lastCheck) {
        // A one-atom group matches unless that atom has the flag; an empty group matches. Larger
        // groups fail if only some members have parity values. Groups with values fail above two
        // members, on the last step unless the two atoms are bonded, or when normalizedParity
        // differs. Groups without values match.
        int length = atomIdxes.cardinality();
        if (length < 2) {
            return length != 1 || (stereoInfo[atomIdxes.nextSetBit(0)] & flag) == 0;
        }

        // if only some of the atoms have parity values, then there are non equal parities
        int hasParity;
        int idx = atomIdxes.nextSetBit(0);
        hasParity = (stereoInfo[idx] & HASPARITYVALUE);
        boolean allAtomHasParity = hasParity != 0;
        for (idx = atomIdxes.nextSetBit(idx + 1); idx >= 0; idx = atomIdxes.nextSetBit(idx + 1)) {
            if (hasParity != (stereoInfo[idx] & HASPARITYVALUE)) {
                return false;
            }
        }

        if (allAtomHasParity) {
            if (length > 2) { // rule 1.
                return false;
            }

            // rule 2.
            if (lastCheck && !isBondBetween(m.getAtom(idx = atomIdxes.nextSetBit(0)), m.getAtom(atomIdxes.nextSetBit(idx + 1)))) {
                return false;
            }

            idx = atomIdxes.nextSetBit(0);
            int p = normalizedParity(idx, ctab[idx], grinv, m, previousAtoms);
            for (idx = atomIdxes.nextSetBit(idx + 1); idx >= 0; idx = atomIdxes.nextSetBit(idx + 1)) {
                if (p != normalizedParity(idx, ctab[idx], grinv, m, previousAtoms)) {
                    return false;
                }
            }
        }
        return true;
    }

    
    /**
     * Calculates the parity of an atom normalized by the graph invariants of its neighbours.
     * 
     * @param idx Index of the atom which is normalized
     * @param an indexes of the atom's neighbours
     * @param grinv graph invariant array
     * @param m molecule
     * @param previousAtoms atoms whose invariants are replaced by the maximal value if the invariants are not different
     * @return The normalized parity
     */
    private static int normalizedParity(final int idx, final int[] an, final int[] grinv, final MoleculeGraph m, final BitSet previousAtoms) {
        // Returns -1 for more than four neighbours. The permutation sign of the neighbours'
        // invariants (a missing fourth is -1) is multiplied by the sign of their index order. The
        // local parity is flipped between 1 and 2 when the product is -1. It becomes 0 when the
        // invariants still tie after visited neighbours are set to Integer.MAX_VALUE. Example:
        // product -1 with local parity 1 gives 2; parity 3 stays 3.
        if (an.length > 4) {
            return -1;
        }
        int[] normalizedAn = new int[]{grinv[an[0]], grinv[an[1]], grinv[an[2]], (an.length < 4) ? -1 : grinv[an[3]]};

        int sign = MolAtom.paritySign(normalizedAn[0], normalizedAn[1], normalizedAn[2], normalizedAn[3]);
        if (sign == 0) {
            for (int i = 0; i < an.length; i++) {
                if (previousAtoms.get(an[i])) {
                    normalizedAn[i] = Integer.MAX_VALUE;
                }
            }

            sign = MolAtom.paritySign(normalizedAn[0], normalizedAn[1], normalizedAn[2], normalizedAn[3]);
        }

        sign *= MolAtom.paritySign(an[0], an[1], an[2], (an.length < 4) ? -1 : an[3]);

        int p = m.getLocalParity(idx);
        // shift parity "p" according to the permutation of neighbors
            return sign == 1 ? p : (sign == 0 ? 0 : (p == 1 ? 2 : (p == 2 ? 1 : p)));
    }

    /**
     * Groups the active neighbours of the start atoms by their graph invariants.
     *
     * @param start atoms whose neighbours are grouped
     * @param activeAtoms atoms which can be selected
     * @param ctab connection table
     * @param grinv graph invariants
     * @return the groups of atom indexes with the same graph invariant
     */
    private static BitSet[] getAtomIndexesWithSameGrinv(final BitSet start, final BitSet activeAtoms, final int[][] ctab, final int[] grinv) {
        // Buckets the neighbours of the start atoms that are still in activeAtoms by invariant;
        // the array follows HashMap value order, so groups come unsorted.
        int actualLigand;
        int actGrinv;
        HashMap<Integer, BitSet> grinvSelectedIndexes = new HashMap<Integer, BitSet>();

        int ac = ctab.length;
        for (int i = start.nextSetBit(0); i >= 0; i = start.nextSetBit(i + 1)) {
            for (int j = 0; j < ctab[i].length; j++) {
                actualLigand = ctab[i][j];
                if (!activeAtoms.get(actualLigand)) {
                    continue;
                }
                actGrinv = grinv[actualLigand];
                if (!grinvSelectedIndexes.containsKey(actGrinv)) {
                    BitSet set = new BitSet(ac);
                    set.set(actualLigand);
                    grinvSelectedIndexes.put(Integer.valueOf(actGrinv), set);
                } else {
                    BitSet set = grinvSelectedIndexes.get(actGrinv);
                    set.set(actualLigand);
                }
            }
        }

        BitSet[] bitSets = new BitSet[grinvSelectedIndexes.keySet().size()];
        
        return grinvSelectedIndexes.values().toArray(bitSets);
    }

    /**
     * Union of the atoms of the listed CSSR rings.
     */
    private static BitSet getRingBitSetForAtom(final int[][] cssr, final int[] ringIdexesForAtom) {
        BitSet ringBitset = new BitSet();
        for (final int ringIdx: ringIdexesForAtom) {
            int[] ring = cssr[ringIdx];
            for (final int aRing: ring) {
                ringBitset.set(aRing);
            }
        }

        return ringBitset;
    }

    /**
     * Atoms with four bonds get single bonds only (and valence 4 if the valence property is set),
     * so that they can be handled as tetrahedral centers.
     *
     * @param m MoleculeGraph
     */
    private static void replaceDoubleBondsForTH(final MoleculeGraph m) {
        // Changes the stereo clone only. Each atom with exactly four bonds gets all its multiple
        // bonds set to single, which also changes the neighbour at the other end, and valence
        // property 4 unless the property is -1.
        int ac = m.getAtomCount();
        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            int bc = a.getBondCount();

            if (bc == 4) {
                if (a.getValenceProp() != -1) {
                    a.setValenceProp(4);
                }
                for (int j = bc - 1; j >= 0; j--) {
                    MolBond b = a.getBond(j);
                    if (b.getType() > MolBond.SINGLE) {
                        b.setType(MolBond.SINGLE);
                    }
                }
            }
        }
    }

   

    /**
     * Sets the allenic parity type for the middle atoms of allene bridges, e.g. [A]-1-2-3-2-1-[B], [A]-1-2-2-1-[B],
     * if the substituents at both ends are different.
     *
     * @param ctab connection table 
     * @param stereoInfo stereo info table
     * @param allenicC allenic grades of the atoms
     * @param grinv graph invariants
     */
    private static void assignAlleneParity(final int[][] ctab, final int[] stereoInfo, final int[] allenicC, final int[] grinv) {
        // Grades atoms along cumulated chains. Each round raises atoms at or above the level that
        // have two neighbours also at or above it. Rounds stop when nothing changes or the raised
        // set repeats. An atom graded above both neighbours gets parity type 2. The type is
        // dropped if the end invariants are not all different. Example: in C1=C2=C3=C4=C5, C2 to
        // C4 start at 1, and C3 rises to 2 and gets the type.
        BitSet s_0;
        BitSet s_1 = null;
        boolean changed;
        int ac = ctab.length;
        int level = 1;

        // calculating grades of the atoms
        do {
            changed = false;
            s_0 = s_1;
            s_1 = new BitSet();
            for (int i = 0; i < ac; i++) {
                int alc = allenicC[i];
                if (alc >= level) {
                    int[] an = ctab[i];
                    int n = 0;
                    for (int j = 0; j < an.length; j++) {
                        int lig = an[j];
                        if (allenicC[lig] >= level) {
                            n++;
                        }
                        if (n == 2) {
                            break;
                        }
                    }
                    if (n == 2) {
                        allenicC[i]++;
                        changed = true;
                        s_1.set(i);
                    }
                }
            }
            level++;
        } while (changed && (s_0 == null || !(s_1.equals(s_0)))); // to handle symmetric cyclic allenes

        // only allenic bridge atoms might have assigned chirality value
        for (int i = 0; i < ac; i++) {
            int alc = allenicC[i];
            if (ctab[i].length == 2 && alc > 0) {
                boolean setP = true;
                int[] an = ctab[i];
                for (final int lig: an) {
                    if (allenicC[lig] >= alc) {
                        setP = false;
                        break;
                    }
                }
                if (setP) {
                    stereoInfo[i] |= 2;
                }
            }
        }

        // checking the substituents at the ends of the bridge
        for (int i = 0; i < ac; i++) {
            if ((stereoInfo[i] & 2) > 0) {
                int alc = allenicC[i];
                int[] an = ctab[i];
                for (int k = 0; k < 2; k++) {
                    int lig = an[k];
                    int from = i;
                    int[] an_l = ctab[lig];
                    int l = an_l.length;
                    // For alc 1 the loop is skipped and an_l is the neighbour list of the adjacent
                    // atom; otherwise an_l is the list read on the last step, and the invariant
                    // test below reads it.
                    for (int j = 0; j < alc - 1; j++) {
                        // following the chain from the bridge atom to the other end
                        an_l = ctab[lig];
                        if (l == 2) {
                            if (an_l[0] == from) {
                                from = lig;
                                lig = an_l[1];
                            } else {
                                from = lig;
                                lig = an_l[0];
                            }
                        } else {
                            stereoInfo[i] &= ~2;
                            break;
                        }
                    }

                    int[] grinvs = new int[l];
                    for (int m = 0; m < l; m++) {
                        grinvs[m] = grinv[an_l[m]];
                    }
                    if (!allDifferentIn(grinvs)) {
                        stereoInfo[i] &= ~2;
                        break;
                    }

                    // Once the type bit is gone, the second end is not checked.
                    if ((stereoInfo[i] & PARITY_TYPEMASK) == 0) {
                        break;
                    }
                }
            }
        }
    }


    /**
     * 0D molecules and non-expandable graphs are cloned; the others get their superatom S-groups
     * expanded.
     */
    private MoleculeGraph expandSgroup(final MoleculeGraph inputMoleculeGraph, final int[] bondIndexToExpanded, final int[] atomIndexToExpanded) {
        if ((inputMoleculeGraph.getDim() != 0) && (isExpandable(inputMoleculeGraph))) {
            return createExpandedClone(inputMoleculeGraph, bondIndexToExpanded, atomIndexToExpanded);
        } else {
            return createClone(inputMoleculeGraph, bondIndexToExpanded, atomIndexToExpanded);
        }
    }

    private MoleculeGraph createClone(final MoleculeGraph inputMoleculeGraph, final int[] bondIndexToExpanded, final int[] atomIndexToExpanded) {
        MoleculeGraph molGraph = inputMoleculeGraph.clone();
        // The index maps are set to the identity, treating clone positions as equal to the
        // original ones.
        atomAtomMap = createIdentityMap(inputMoleculeGraph, molGraph);
        identityFunction(atomIndexToExpanded);
        identityFunction(bondIndexToExpanded);
        return molGraph;
    }

    /**
     * Maps atoms before expansion and records the unexpanded atoms and bonds in a
     * SelectionMolecule view. It then expands and looks each recorded item up in the expanded
     * molecule with indexOf to build the index maps.
     */
    private MoleculeGraph createExpandedClone(final MoleculeGraph inputMoleculeGraph, final int[] bondIndexToExpanded, final int[] atomIndexToExpanded) {
        Molecule molecule = (Molecule) inputMoleculeGraph;
        Molecule expandedMol = molecule.clone();
        atomAtomMap = createAtomAtomMap(molecule, expandedMol);
        SelectionMolecule origMol = new SelectionMolecule();
        expandedMol.clonelesscopy(origMol);
        expandedMol.expandSgroups();
        createConversionIndexes(origMol, expandedMol, bondIndexToExpanded, atomIndexToExpanded);
        return expandedMol;
    }

    private boolean isExpandable(final MoleculeGraph inputMolecule) {
        return (inputMolecule instanceof Molecule) && ((Molecule) inputMolecule).isExpandable(0);
    }

    private static void identityFunction(final int[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = i;
        }
    }

    /**
     * Pairs atoms by position.
     */
    private static Map<MolAtom, MolAtom> createIdentityMap(final MoleculeGraph original, final MoleculeGraph molecule) {
        Map<MolAtom, MolAtom> atomMap = new HashMap<MolAtom, MolAtom>();
        for (int i = 0; i < original.getAtomCount(); i++) {
            atomMap.put(original.getAtom(i), molecule.getAtom(i));
        }

        return atomMap;
    }

    /**
     * Superatom atoms are replaced, recursively, by the mapping of the atoms inside their
     * S-groups, so callers can pass atoms from inside such a group.
     */
    private static Map<MolAtom, MolAtom> createAtomAtomMap(final MoleculeGraph origMol, final MoleculeGraph cloneMol) {
        Map<MolAtom, MolAtom> atomAtomMap = new HashMap<MolAtom, MolAtom>();

        for (int i = 0; i < origMol.getAtomCount(); i++) {
            MolAtom atom = origMol.getAtom(i);
            MolAtom cloneAtom = cloneMol.getAtom(i);

            if (atom instanceof SgroupAtom) {
                SuperatomSgroup sasg = ((SgroupAtom) atom).getSgroup();
                SuperatomSgroup cloneSasg = ((SgroupAtom) cloneAtom).getSgroup();
                atomAtomMap.putAll(createAtomAtomMap(sasg.getSgroupGraph(), cloneSasg.getSgroupGraph()));
            } else {
                atomAtomMap.put(atom, cloneAtom);
            }
        }

        return atomAtomMap;
    }

    /**
     * indexOf may give -1 for items the expanded molecule lacks; copyInfoToOriginal skips such
     * bonds.
     */
    private static void createConversionIndexes(final SelectionMolecule m, final Molecule me, final int[] bondIndex, final int[] atomIndex) {

        int ac = m.getAtomCount();
        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            atomIndex[i] = me.indexOf(a);
        }

        int ec = m.getBondCount();
        for (int i = 0; i < ec; i++) {
            MolBond b = m.getBond(i);
            bondIndex[i] = me.indexOf(b);
        }
    }

    /**
     * Does nothing when mol is origmol. 0D copies the low three flag bits atom by atom through
     * aidx and calls incGrinvCCOnly on the target. 2D copies wedge bits through bidx, first
     * reversing target bonds whose working copy was swapped. 3D copies nothing.
     */
    private static void copyInfoToOriginal(final MoleculeGraph from, final MoleculeGraph to, final int[] aidx, final int[] bidx, final boolean[] swap) {

        if (from == to) {
            return;
        }

        int dim = from.getDim();

        MolAtom t;
        MolAtom f;

        if (dim == 0) {
            for (int i = to.getAtomCount() - 1; i >= 0; i--) {
                t = to.getAtom(i);
                f = from.getAtom(aidx[i]);
                t.setFlags(f.getFlags(), 7);
            }
            to.incGrinvCCOnly();
        } else if (dim == 2) {
            MolBond t1;
            MolBond f1;
            for (int i = to.getBondCount() - 1; i >= 0; i--) {
                if (bidx[i] >= 0) { // bonds might not be mapped to the 'from' bond list
                    t1 = to.getBond(i);
                    f1 = from.getBond(bidx[i]);
                    if (swap != null && swap[bidx[i]]) {
                        t1.swap();
                    }
                    t1.setFlags(f1.getFlags(), BOND_EITHER);
                }
            }
        }
    }

    /**
     * Checks c[0] through c[n] inclusive, treating 3 as 0; in 0D the values must match exactly,
     * and otherwise bit 4 is ignored.
     */
    static boolean parityCheck(final int n, final int[] c, final int[] parity, final MoleculeGraph m) {
        int p;
        int lp;
        for (int i = 0; i <= n; i++) {
            p = parity[c[i]];
            p = (p == 3) ? 0 : p;
            lp = m.getLocalParity(c[i]);
            lp = (lp == 3) ? 0 : lp;
            if ((m.getDim() == 0) && (p != lp)) {
                return false;
            } else if ((p & ~4) != (lp & ~4)) {
                return false;
            }
        }

        return true;
    }

    // CIP ORDERING METHODS
    // --------------------
    private static int[] orderCIPConstitutional(final int[] an, final int c, final MoleculeGraph m, final int[] hinfo) {

        int[][] ctab = m.getCtab();
        int level = 1;
        boolean ready = false;
        boolean leavesGenerated = true;
        BitSet used = new BitSet(m.getAtomCount());

        DiGraphElement graph = new DiGraphElement(m.getAtom(c), c);

        while (!ready && (leavesGenerated = generateDigraph(graph, level, c, -1, m, ctab, used, null, null, c, hinfo, 0))) {
            if (level == 1) {
                removeBranch(graph, an);
            }
            ready = compareLevel(graph, level, null, WEIGHT);
            if (!ready && (level > 1)) {
                resetAtomsAtAtoms(graph, level, false, null, null);
            }
            level++;
        }

        if (!leavesGenerated) {
            return null;
        }

        int[] order = new int[an.length];
        for (int i = 0; i < an.length; i++) {
            MolAtom a = m.getAtom(an[i]);
            order[i] = graph.getBranch(a).getOrder();
        }

        return order;
    }

    /**
     * Keeps branches with a negative index (duplicates) or an index in an, and compacts the array.
     */
    private static void removeBranch(final DiGraphElement g, final int[] an) {
        DiGraphElement[] branches = g.getBranches();
        int n = 0;
        if (branches != null) {
            int l = branches.length;
            for (int i = 0; i < l; i++) {
                if (branches[i] == null) {
                    continue;
                }
                int idx = branches[i].getIdx();
                if (idx < 0 || ArrayTools.contains(an, idx)) {
                    n++;
                } else {
                    branches[i] = null;
                }
            }
            DiGraphElement[] br = new DiGraphElement[n];
            n = 0;
            for (final DiGraphElement branch: branches) {
                if (branch != null) {
                    br[n++] = branch;
                }
            }
            g.setBranches(br);
        }
    }

    /**
     * Root cc gets four branches, one per allenic slot, with DiGraphElement(1) standing in for
     * missing ligands; the ligands and their end atoms are marked used. Level 1 is compared with
     * the end-atom array c reordered alongside the branches, so recurseDigraphGeneration later
     * gives each branch its own end atom as parent. Missing ligands get order 4.
     */
    private static int[] orderCIPConstitutionalAL(final int[] an, final int[] c, final MoleculeGraph m, final int cc, final int[] hinfo) {

        int[][] ctab = m.getCtab();
        int level = 1;

        BitSet used = new BitSet(m.getAtomCount());
        DiGraphElement graph = new DiGraphElement(m.getAtom(cc), cc);

        DiGraphElement[] branch = new DiGraphElement[an.length];
        for (int i = 0; i < an.length; i++) {
            int idx = an[i];
            if (idx >= 0) {
                MolAtom a = m.getAtom(idx);
                branch[i] = new DiGraphElement(a, idx, 0, 0, null);
                used.set(idx);
            } else {
                branch[i] = new DiGraphElement(1);
            }
            used.set(c[i]);
        }
        graph.setBranches(branch);

        boolean ready = compareLevel(graph, level, c, WEIGHT);
        level++;
        if (!ready) {
            resetAtomsAtAtoms(graph, level, false, null, null);
        }

        while (!ready && recurseDigraphGeneration(graph, level, c, m, ctab, used, null, null, 0, hinfo)) {
            ready = compareLevel(graph, level, null, WEIGHT);
            if (!ready && (level > 1)) {
                resetAtomsAtAtoms(graph, level, false, null, null);
            }
            level++;
        }

        int[] order = new int[an.length];
        for (int i = 0; i < an.length; i++) {
            int idx = an[i];
            if (idx >= 0) {
                MolAtom a = m.getAtom(an[i]);
                order[i] = graph.getBranch(a).getOrder();
            } else {
                order[i] = 4;
            }
        }

        return order;
    }

    /**
     * Ranking in spheric mode with auxiliary stereo. Neighbours of c outside an are marked used,
     * so the digraph does not expand them. Each level is ranked by weight, settled branches are
     * released, repeated atoms are capped by resetGraph, and growth stops when generateDigraph
     * finds nothing new or a collision. Ties are then broken by subrules 3 to 5, and psa[0]
     * becomes true if subrule 5 decided.
     */
    private static int[] orderCIPTopographical(final int[] an, final int c, final MoleculeGraph m, final int[] chirality, final int[] ez, final boolean[] psa, final int[] hinfo, final int[] stereoInfo) {
        final int type = SPHERIC | AUXINFO;
        int[][] ctab = m.getCtab();
        int level = 1;

        BitSet usedPL = new BitSet(m.getAtomCount());
        BitSet usedAL = new BitSet(m.getAtomCount());
        int[] fan = ctab[c];
        for (final int aFan: fan) {
            if (!ArrayTools.contains(an, aFan)) {
                usedPL.set(aFan);
                usedAL.set(aFan);
            }
        }

        DiGraphElement graph = new DiGraphElement(m.getAtom(c), c);

        while (generateDigraph(graph, level, c, -1, m, ctab, usedPL, usedAL, chirality, ez, c, hinfo, type, stereoInfo)) {
            compareLevel(graph, level, null, WEIGHT);
            if (level > 1) {
                resetAtomsAtAtoms(graph, level, true, usedPL, usedAL);
            }
            resetGraph(graph, level, m);
            level++;
        }

        digraphTopoComparison(graph, level, psa);

        int[] order = new int[an.length];
        for (int i = 0; i < an.length; i++) {
            MolAtom a = m.getAtom(an[i]);
            order[i] = graph.getBranch(a).getOrder();
        }

        return order;
    }

    /**
     * Counts atom indexes at level - 1. The first node on each path whose atom occurs more than
     * once has its children's indexes set to -1, so they are not expanded further.
     */
    private static void resetGraph(final DiGraphElement g, final int level, final MoleculeGraph m) {
        int[] count = new int[m.getAtomCount()];
        setCountAtLevel(g, count, level - 1);
        ArrayList<DiGraphElement> commonIndexes = new ArrayList<DiGraphElement>();
        addCommonElements(g, count, commonIndexes);
        for (final DiGraphElement e: commonIndexes) {
            DiGraphElement[] branches = e.getBranches();
            if (branches != null) {
                for (final DiGraphElement branch: branches) {
                    if (branch != null) {
                        branch.setIdx(-1);
                    }
                }
            }
        }
    }

    /**
     * Counts each non-negative index among the nodes exactly level steps below g.
     */
    private static void setCountAtLevel(final DiGraphElement g, final int[] c, final int level) {
        DiGraphElement[] branches = g.getBranches();
        if (branches != null) {
            for (final DiGraphElement branch: branches) {
                if (branch == null) {
                    continue;
                }
                if (level == 1) {
                    int idx = branch.getIdx();
                    if (idx >= 0) {
                        c[idx]++;
                    }
                } else {
                    setCountAtLevel(branch, c, level - 1);
                }
            }
        }
    }

    /**
     * Depth-first: collects a node when its atom occurs more than once, and does not descend below
     * it.
     */
    private static void addCommonElements(final DiGraphElement g, final int[] count, final ArrayList<DiGraphElement> cI) {
        DiGraphElement[] b = g.getBranches();
        if (b != null) {
            for (final DiGraphElement aB: b) {
                if (aB == null) {
                    continue;
                }

                int idx = aB.getIdx();
                if (idx >= 0) {
                    if (count[idx] > 1) {
                        cI.add(aB);
                    } else {
                        addCommonElements(aB, count, cI);
                    }
                }
            }
        }
    }

    /**
     * Single used set: no collision tracking and no stereoInfo filter.
     */
    private static boolean generateDigraph(final DiGraphElement g, final int level, final int c, final int f, final MoleculeGraph m, final int[][] ctab, final BitSet used, final int[] ch, final int[] ez, final int cc, final int[] hydrogenInfo, final int type) {
        return generateDigraph(g, level, c, f, m, ctab, used, null, ch, ez, cc, hydrogenInfo, type, null);
    }

    /**
     * At level 1, expands node c into branch elements: each neighbour except the parent f and the
     * implicit hydrogens. When not spheric and c is not the root, duplicates for multiple bonds
     * and one averaged aromatic element are added too. A neighbour already in usedPL becomes a
     * duplicate with index -1. Deeper levels recurse into children with real indexes. Returns true
     * when something was added and no atom reappeared in usedAL.
     */
    private static boolean generateDigraph(final DiGraphElement g, final int level, final int c, final int f, final MoleculeGraph m, final int[][] ctab, final BitSet usedPL, final BitSet usedAL, final int[] ch, final int[] ez, final int cc, final int[] hydrogenInfo, final int type, final int[] stereoInfo) {
        boolean sphericMode = (type & SPHERIC) != 0;
        boolean digraphGenerated = false;
        boolean newElementCollision = false;

        usedPL.set(c);
        if (usedAL != null) {
            usedAL.set(c);
        }

        MolAtom a = m.getAtom(c);
        int ll = a.getBondCount();

        if (level == 1) {
            // bl must equal the number of elements added below; numberOfImplicitAtoms counts the
            // same multiple-bond duplicates.
            int bl = ll;
            // branch count: bonds without the parent plus implicit hydrogens and implicit duplicate atoms
            if (f != -1) {
                bl--;
            }
            int impH = hydrogenInfo[c] & HMASK;
            bl += impH;
            if (!sphericMode && (c != cc)) {
                bl += numberOfImplicitAtoms(a, m.getAtom(cc), m.getAtom(f));
            }

            // A leaf: nothing to add.
            if (bl == 0) {
                if (!sphericMode) {
                    usedPL.clear(c);
                }
                return false;
            }

            DiGraphElement[] branch = new DiGraphElement[bl];
            int n = 0;

            int[] an = ctab[c];
            for (int i = 0; i < ll; i++) {
                int idx = an[i];
                MolAtom l = m.getAtom(idx);
                if (idx != f) {
                    int chi = 0;
                    if (ch != null) {
                        chi = ch[idx];
                    }
                    int ezi = 0;
                    if (ez != null) {
                        ezi = ez[idx];
                    }
                    if (!usedPL.get(idx)) {
                        // Only bits 8 and 16 of a neighbour's chirality are kept, and only when
                        // stereoInfo is given and the neighbour is not flagged CHIRALCENTER.
                        chi &= 0x18;
                        chi = ((stereoInfo != null) && ((stereoInfo[idx] & CHIRALCENTER) == 0)) ? chi : 0;
                        if ((chi == 0) && ((type & AUXINFO) != 0) && (m.getParityType(idx) == 1)) {
                            // auxiliary stereo info
                            chi = generateAuxStereo(idx, l, g, cc, ch, ez, m, hydrogenInfo);
                        }

                        branch[n++] = new DiGraphElement(l, idx, chi, ezi, g);
                        if (usedAL != null) {
                            // A second arrival at an atom in usedAL marks a collision, which makes
                            // this level-1 call report failure.
                            if (usedAL.get(idx)) {
                                newElementCollision = true;
                            }
                            usedAL.set(idx);
                        }
                    } else {
                        branch[n++] = new DiGraphElement(l, -1, chi, ezi, true);
                    }
                }
            }

            if ((c != cc) && !sphericMode) {

                int aromAtnoFromAromBond = 0;
                int aromBondCount = 0;

                for (int i = 0; i < ll; i++) {
                    int l_idx = an[i];
                    if (l_idx == cc && l_idx == f) {
                        continue;
                    }
                    MolAtom l = m.getAtom(l_idx);
                    MolBond b = a.getBond(i);

                    int btype = b.getType();
                    // duplicate atoms for multiple bonds
                    if (btype == MolBond.TRIPLE) {
                        branch[n++] = new DiGraphElement(l, -1, true);
                        branch[n++] = new DiGraphElement(l, -1, true);
                    } else if (btype == MolBond.DOUBLE) {
                        branch[n++] = new DiGraphElement(l, -1, true);
                    } else if (btype == MolBond.AROMATIC) {
                        aromAtnoFromAromBond += l.getAtno();
                        aromBondCount++;
                    }
                }

                if (aromAtnoFromAromBond != 0) {
                    // one ligand with the average of the aromatic atomic numbers
                    branch[n++] = new DiGraphElement(aromAtnoFromAromBond * 10000 / aromBondCount);
                }
            }

            for (int i = 0; i < impH; i++) {
                // Implicit hydrogens are built with 10000, the same scale as the aromatic average,
                // where 10000 corresponds to atomic number 1.
                branch[n++] = new DiGraphElement(10000);
            }
            g.setBranches(branch);
            digraphGenerated = true;
        } else { // level > 1
            int idx;
            int pidx;

            DiGraphElement[] branches = g.getBranches();
            pidx = g.getIdx();

            if (branches != null) {
                for (final DiGraphElement gl: branches) {
                    idx = gl.getIdx();
                    if (idx >= 0) {
                        digraphGenerated |= generateDigraph(gl, level - 1, idx, pidx, m, ctab, usedPL, usedAL, ch, ez, cc, hydrogenInfo, type, stereoInfo);
                    }
                }
            }
        }

        // Outside spheric mode the atom leaves the path on return, so other branches may visit it
        // again.
        if (!sphericMode) {
            usedPL.clear(c);
        }

        // digraphGenerated = true if there are at least one branch
        // newElementCollision = true if there is an used atom in the AL neighborhood
        return digraphGenerated && !newElementCollision;
    }

    /**
     * Gives neighbour idx a chirality code from its own local parity when that parity is 1 or 2. A
     * separate digraph rooted at idx is grown for up to nine levels. Occurrences of the main root
     * cc in branches other than the one toward g's atom are made phantom. The ranking then feeds
     * calculateChiralirtyFromOrder without ring counts.
     */
    private static int generateAuxStereo(final int idx, final MolAtom c, final DiGraphElement g, final int cc, final int[] chirality, final int[] ez, final MoleculeGraph m, final int[] hinfo) {
        int lp = m.getLocalParity(idx);
        if ((lp == 0) || (lp == 3)) {
            return 0;
        }

        int[][] ctab = m.getCtab();

        BitSet used = new BitSet(m.getAtomCount());
        DiGraphElement graph = new DiGraphElement(c, idx);

        int level = 1;
        int maxLevel = 10; // the digraph is generated below this level only
        while (level < maxLevel && generateDigraph(graph, level, idx, -1, m, ctab, used, chirality, ez, idx, hinfo, 0)) {
            DiGraphElement[] branches = graph.getBranches();
            int brIdx = g.getIdx();
            // Without an atom index, g can't be matched to a branch, so no code is given.
            if (brIdx < 0) {
                return 0;
            }
            for (int i = branches.length - 1; i >= 0; i--) {
                final DiGraphElement branch = branches[i];
                if (brIdx != branch.getIdx()) {
                    replaceIdxWithPhantom(branch, cc);
                }
            }
            compareLevel(graph, level, null, WEIGHT);
            if (level > 1) {
                resetAtomsAtAtoms(graph, level, false, null, null);
            }
            level++;
        }

        int[] an = ctab[idx];
        int[] order = new int[an.length];
        for (int i = 0; i < an.length; i++) {
            MolAtom a = m.getAtom(an[i]);
            order[i] = graph.getBranch(a).getOrder();
        }

        return calculateChiralirtyFromOrder(order, m.getDim(), m, idx, an, null, false);
    }

    /**
     * Depth-first: the matching node becomes a phantom, and its subtree is not visited.
     */
    private static void replaceIdxWithPhantom(final DiGraphElement g, final int idx) {
        if (g == null) {
            return;
        }

        if (g.getIdx() == idx) {
            g.setToPhantom();
        } else {
            DiGraphElement[] branches = g.getBranches();
            if (branches == null) {
                return;
            }
            for (int j = branches.length - 1; j >= 0; j--) {
                replaceIdxWithPhantom(branches[j], idx);
            }
        }
    }

    /**
     * Grows each top branch one level, giving branch i the parent f[i] and g's index as root.
     */
    private static boolean recurseDigraphGeneration(final DiGraphElement g, final int level, final int[] f, final MoleculeGraph m, final int[][] ctab, final BitSet used, final int[] ch, final int[] ez, final int type, final int[] hinfo) {
        boolean digraphGenerated = false;
        DiGraphElement[] branches = g.getBranches();
        if (branches != null) {
            for (int i = 0; i < branches.length; i++) {
                DiGraphElement gl = branches[i];
                int idx = gl.getIdx();
                if (idx >= 0) {
                    digraphGenerated |= generateDigraph(gl, level - 1, idx, f[i], m, ctab, used, ch, ez, g.getIdx(), hinfo, type);
                }
            }
        }
        return digraphGenerated;
    }

    /**
     * Applies the comparison subrules 3, 4 and 5 on the digraph.
     *
     * @param g the digraph
     * @param depth the depth of the digraph
     * @param psa set to true if subrule 5 decided
     * @return true if the branches could be ordered
     */
    private static boolean digraphTopoComparison(final DiGraphElement g, final int depth, final boolean[] psa) {
        // Subrule 3 compares the levels below depth using EZINFO; subrules 4 and 5 then go through
        // compareDigraphBranches. The first subrule that separates every branch decides.
        for (int subrule = 3; subrule < 6; subrule++) {
            if (subrule == 3) {
                boolean ready = false;
                int level = 1;
                while (!ready && (level < depth)) {
                    ready = compareLevel(g, level++, null, EZINFO);
                }
                if (ready) {
                    return true;
                }
            } else if (compareDigraphBranches(subrule, g, depth, psa)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries levels from 1 upward, stopping below depth or when the subrule separates all branches.
     */
    private static boolean compareDigraphBranches(final int subrule, final DiGraphElement g, final int depth, final boolean[] psa) {
        int level = 1;
        boolean moreStep;
        do {

            moreStep = !compareUntilLevel(subrule, g, level, psa);
            level++;
        } while (moreStep && level < depth);
        return !moreStep;
    }

    private static boolean compareUntilLevel(final int subrule, final DiGraphElement g, final int l, final boolean[] psa) {
        if (subrule == 4) {
            return compareRule4(g, l);
        } else if (subrule == 5) {
            boolean success = compareRule5(g, l);
            if (success) {
                psa[0] = true;
            }
            return success;
        }

        return false;
    }

    /**
     * Each branch starts at (4 - order) * 1000, so rank 1 weighs 3000 and rank 4 nothing. For each
     * reference level i below l, the selector x walks every path, adding LIKE or UNLIKE when the
     * topology at level l matches or differs from level i. step[2] reports how deep a path ran
     * out, which advances x like an odometer. After each i the branches are re-sorted and
     * re-ranked, returning true as soon as all differ.
     */
    private static boolean compareRule4(final DiGraphElement g, final int l) {
        // looking for unlike atoms at the first different level
        // setting the weights \omega
        int[] x = new int[l];
        DiGraphElement[] an = g.getBranches();
        int anl = an.length;
        int w[] = new int[anl];
        for (int i = 0; i < anl; i++) {
            w[i] = (4 - an[i].getOrder()) * 1000;
        }

        int stepLevel; // level where the recursion stopped
        int[] step = new int[4];
        for (int i = 1; i < l; i++) {
            do {
                step[2] = Integer.MIN_VALUE;
                for (int j = 0; j < anl; j++) {
                    x[0] = j;
                    if (w[j] > 0) {
                        step[0] = l;
                        step[1] = i;
                        int likeness = isLike(g, x, step);
                        if (likeness >= 0) {
                            w[j] += likeness;
                        }
                    }
                }
                stepLevel = step[2];
                if (stepLevel > 1) {
                    x[stepLevel - 1]++;
                }
                for (int k = stepLevel; k < l; k++) {
                    x[k] = 0;
                }
            } while (stepLevel > 1);
            ArrayTools.sortDescending(w, an);
            replaceNumbers(w);
            for (int j = 0; j < an.length; j++) {
                an[j].setOrder(w[j]);
                w[j] = (4 - an[j].getOrder()) * 1000;
            }
            g.setBranches(an);
            if (allDifferentIn(w)) {
                return true;
            }
        }

        return false;
    }

    private static boolean compareRule5(final DiGraphElement g, final int l) {
        // comparison with the R/S information of the branches
        return compareLevel(g, l, null, RS);
    }

    /**
     * s[0] and s[1] are the two levels compared, and s[2] collects the deepest point where a path
     * ended. The result -1 means a path ended, and 0 means either side lacks bits 8 and 16.
     */
    private static int isLike(final DiGraphElement g, final int[] x, final int[] s) {
        int l1 = s[0];
        int l2 = s[1];

        int t1 = getTopologyAtLevel(g, x, l1, 0);
        int t2 = getTopologyAtLevel(g, x, l2, 0);
        if (t1 < 0) {
            s[2] = (-t1 > s[2]) ? -t1 : s[2];
        } else {
            s[2] = l1;
        }

        if ((t1 < 0 || t2 < 0)) {
            return -1;
        } else if ((t1 > 0 && t2 > 0)) {
            if (t1 == t2) {
                return LIKE;
            }
            return UNLIKE;
        } else {
            return 0;
        }
    }

    /**
     * Follows x[i] down d levels and returns bits 8 and 16 of the reached node's topology, or -i
     * when the selector runs past the children at depth i.
     */
    private static int getTopologyAtLevel(final DiGraphElement g, final int[] x, final int d, final int i) {
        DiGraphElement[] an = g.getBranches();
        if (an == null || x[i] > an.length - 1) {
            return -i;
        }

        if (d == 1) {
            return an[x[i]].getTopology() & 0x18;
        } else {
            int w = getTopologyAtLevel(an[x[i]], x, d - 1, i + 1);
            if (w < 0 && x[i] > an.length - 1) {
                return -i;
            }
            return w;
        }
    }

    /**
     * Ranks g's branches at level l below g. For l == 1, branch weights are sorted descending
     * (with aarray in step) and replaced by ranks. For deeper levels each subtree is ranked first.
     * Per-branch selectors then step through the sorted descendants at depth l - 1, and order()
     * merges the new weights with the previous ranks. This repeats until all branches differ or no
     * descendants remain. Returns whether every rank differs.
     */
    private static boolean compareLevel(final DiGraphElement g, final int l, final int[] aarray, final int type) {
        DiGraphElement[] an = g.getBranches();
        if (an == null) {
            return true;
        }

        if (l == 1) {
            // setting the weights
            int[] w = new int[an.length];
            for (int i = 0; i < an.length; i++) {
                if (type != WEIGHT) {
                    w[i] = (HYDROGEN_ORDER - an[i].getOrder()) * (1 << 8); // the order overweights the topological info
                } else {
                    w[i] = (an[i].getWeight());
                }

                if (type == EZINFO) {
                    w[i] += (an[i].getTopology() & 0x1c0);
                } else if (type == RS) {
                    w[i] += (an[i].getTopology() & 0x18);
                }
            }

            if (aarray == null) {
                ArrayTools.sortDescending(w, an);
            } else {
                ArrayTools.sortDescending(w, aarray, an);
            }
            replaceNumbers(w);
            for (int i = 0; i < an.length; i++) {
                an[i].setOrder(w[i]);
            }
            return allDifferentIn(w);
        } else {
            for (final DiGraphElement aAn: an) {
                compareLevel(aAn, l - 1, null, type);
            }

            boolean more = true;
            int d;

            // setting the weights
            int[] w = new int[an.length];

            // selectors
            int[][] x = new int[w.length][];
            for (int i = 0; i < x.length; i++) {
                x[i] = new int[l - 1];
            }

            boolean alldiff;
            do {
                for (int i = 0; i < an.length; i++) {
                    w[i] = getWeight(an[i], x[i], l - 1, type);
                }
                // Every branch ran out at the top selector level, so nothing is left to compare.
                if (allEqual(-(l - 1), w)) {
                    // no atoms left, all atoms are equal
                    more = false;
                } else if (allNegative(w)) {
                    d = getNegMax(w);
                    int depth = -d;
                    if (depth < l - 1) {
                        for (int i = 0; i < x.length; i++) {
                            if (w[i] == d) {
                                x[i][depth]++;
                                for (int j = 0; j < depth; j++) {
                                    x[i][j] = 0;
                                }
                            }
                        }
                    } else {
                        more = false;
                    }
                } else { // some atoms have a chance to break the tie
                    // Branches that still have a value step to their next descendant.
                    for (int i = 0; i < x.length; i++) {
                        if (w[i] >= 0) {
                            x[i][0]++;
                        }
                    }
                }
                alldiff = order(w, an, x);
            } while (more && !alldiff);
            return alldiff;
        }

    }

    /**
     * Descends through x[d - 1] at each depth, and -d means this depth has no such child. At depth
     * 1 it returns the element weight, or the order-based weight plus the stereo bits for the
     * given type.
     */
    private static int getWeight(final DiGraphElement g, final int[] x, final int d, final int type) {
        DiGraphElement[] an = g.getBranches();
        if (an == null || x[d - 1] > an.length - 1) {
            return -d; // not enough bonds at this level, the negative depth of this level is returned
        }

        if (d == 1) {
            int w;
            if (type != WEIGHT) {
                w = (HYDROGEN_ORDER - an[x[d - 1]].getOrder()) * (1 << 8); // the order overweights the topological info
            } else {
                w = (an[x[d - 1]].getWeight());
            }

            if (type == EZINFO) {
                w += (an[x[d - 1]].getTopology() & 0x1c0);
            } else if (type == RS) {
                w += (an[x[d - 1]].getTopology() & 0x18);
            }
            return w;
        } else {
            int w = getWeight(an[x[d - 1]], x, d - 1, type);
            if (w < 0 && x[d - 1] > an.length - 1) {
                return -d;
            }
            return w;
        }
    }

    /**
     * Earlier ranks dominate: each weight becomes max(w, 0) + (max + 5) * (5 - order). Example:
     * weights [30, 10] with orders [1, 1] give [170, 150] and ranks 1, 2. With orders [2, 1] they
     * give [135, 150], so the second branch ranks first. The selectors in x are sorted with their
     * branches.
     */
    private static boolean order(final int[] w, final DiGraphElement[] an, final int[][] x) {
        if (allNegative(w)) {
            // there is no way to compare the atoms
            return false;
        } else {
            int o_max = 5; // MAXIMUM ORDER NUMBER (PSEUDO)
            int w_max = getMax(w) + o_max;
            for (int i = 0; i < w.length; i++) {
                if (w[i] < 0) {
                    w[i] = 0;
                }
                w[i] += w_max * (o_max - an[i].getOrder());
            }
            ArrayTools.sortDescending(w, an, x);
            replaceNumbers(w);
            for (int i = 0; i < w.length; i++) {
                an[i].setOrder(w[i]);
            }
            return allDifferentIn(w);
        }
    }

    /**
     * Removes the indexes of the uniquely ordered branches, and (if not spheric) of the branches
     * which have the same atoms at the bottom level.
     *
     * @param g the digraph
     * @param level the actual level
     * @param spheric spheric mode
     * @param used1 used atoms to update
     * @param used2 used atoms to update
     */
    private static void resetAtomsAtAtoms(final DiGraphElement g, final int level, final boolean spheric, final BitSet used1, final BitSet used2) {
        // Relies on branches being sorted by order. A branch whose order no other branch shares is
        // settled: its indexes are removed and freed from the used sets. Outside spheric mode, two
        // branches reaching the same non-empty atom set at the bottom level are removed too.
        DiGraphElement[] branches = g.getBranches();
        if (branches == null) {
            return;
        }

        int l = branches.length;
        for (int i = 0; i < l; i++) {
            DiGraphElement branch = branches[i];
            int o = branch.getOrder();
            boolean unique = true;
            int n = 0;
            for (int j = i + 1; j < l; j++) {
                int on = branches[j].getOrder();
                if (on != o) {
                    break;
                }
                n++;
                unique = false;
            }
            if (unique) {
                removeIdxes(branch, used1, used2);
            } else {
                i += n;
            }
        }

        if (!spheric) {
            BitSet[] bottomIdxs = new BitSet[l];
            for (int i = 0; i < l; i++) {
                DiGraphElement branch = branches[i];
                bottomIdxs[i] = getBottomIdxSet(branch, level);
            }

            for (int i = 0; i < l; i++) {
                BitSet s1 = bottomIdxs[i];
                if ((s1 != null) && (s1.cardinality() > 0)) {
                    for (int j = i + 1; j < l; j++) {
                        BitSet s2 = bottomIdxs[j];
                        if (s1.equals(s2)) {
                            removeIdxes(branches[i], null, null);
                            removeIdxes(branches[j], null, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Recursively sets indexes to -1. used2 is cleared together with used1, so both must be given
     * or neither.
     */
    private static void removeIdxes(final DiGraphElement g, final BitSet used1, final BitSet used2) {
        DiGraphElement[] branches = g.getBranches();
        int l = branches == null ? -1 : branches.length;
        for (int i = 0; i < l; i++) {
            removeIdxes(branches[i], used1, used2);
        }
        if (used1 != null) {
            int idx = g.getIdx();
            if (idx >= 0) {
                used1.clear(idx);
                used2.clear(idx);
            }
        }
        g.setIdx(-1);
    }

    /**
     * Atom indexes level - 1 steps below g.
     */
    private static BitSet getBottomIdxSet(final DiGraphElement g, final int level) {
        BitSet s = new BitSet();
        setAtomIdxAtLevel(s, g, level - 1);
        return s;
    }

    private static void setAtomIdxAtLevel(final BitSet s, final DiGraphElement g, final int level) {
        DiGraphElement[] branches = g.getBranches();
        if (branches == null) {
            return;
        }
        if (level == 1) {
            for (final DiGraphElement branch: branches) {
                if (branch == null) {
                    continue;
                }
                int idx = branch.getIdx();
                if (idx >= 0) {
                    s.set(idx);
                }
            }
        } else {
            for (final DiGraphElement branch: branches) {
                if (branch == null) {
                    continue;
                }
                setAtomIdxAtLevel(s, branch, level - 1);
            }
        }
    }

    /**
     * Counting the atoms which are not represented explicitly in the connection table.
     *
     * @param a atom
     * @param c the origin atom where the digraph starts
     * @param f atom which generated this atom branch
     * @return number of implicit atoms
     */
    private static int numberOfImplicitAtoms(final MolAtom a, final MolAtom c, final MolAtom f) {

        // Counts duplicate atoms: t - 1 for each bond type from 1 up to below AROMATIC, and one
        // for the first aromatic bond only. This matches the elements generateDigraph adds.
        MolAtom l;
        MolBond b;
        int n = 0;
        boolean calcAromBond = true;

        for (int i = 0; i < a.getBondCount(); i++) {
            b = a.getBond(i);
            l = a.getLigand(i);

            if (l == c && l == f) {
                continue;
            }

            int t = b.getType();
            n += (t > 0 && t < MolBond.AROMATIC) ? t - 1 : 0;
            if (t == MolBond.AROMATIC && calcAromBond) {
                n += 1;
                calcAromBond = false;
            }
        }

        return n;
    }

    /**
     * Replaces the highest number to 1, second highest to 2 ..., the numbers keeps their relative value
     *
     * @param x arrays which will be modified
     */
    private static void replaceNumbers(final int[] x) {
        // Ties share the rank of their first sorted position. Example: [50, 20, 50, 10] becomes
        // [54, 24, 54, 14] after adding the length, then the ranks [1, 3, 1, 4].
        int[] tmp;
        int a;
        int l = x.length;

        tmp = new int[l];

        for (int i = 0; i < l; i++) {
            x[i] += l;
            tmp[i] = x[i];
        }

        ArrayTools.sortDescending(tmp);

        int p = -1;
        for (int i = 0; i < tmp.length; i++) {
            a = tmp[i];
            if (p != a) {
                //replacing
                for (int j = 0; j < x.length; j++) {
                    if (x[j] == a) {
                        x[j] = i + 1;
                    }
                }
            }
            p = a;
        }
    }

    /**
     * null counts as not all different; zero or one element counts as all different.
     */
    private static boolean allDifferentIn(final int[] x) {
        if (x == null) {
            return false;
        }
        if (x.length <= 1) {
            return true;
        }

        Set<Integer> ints = new HashSet<Integer>();
        for (final int aX: x) {
            ints.add(aX);
        }
        return x.length == ints.size();
    }

    /**
     * Integer.MIN_VALUE when no value is negative.
     */
    private static int getNegMax(final int[] x) {
        int max = Integer.MIN_VALUE;

        for (final int aX: x) {
            if (aX < 0 && aX > max) {
                max = aX;
            }
        }

        return max;
    }

    private static int getMax(final int[] x) {
        int max = Integer.MIN_VALUE;

        for (final int aX: x) {
            if (aX > max) {
                max = aX;
            }
        }

        return max;
    }

    /**
     * Checks the order numbers if all of them are negative
     *
     * @param x orders
     * @return true if there is no positive order number left
     */
    private static boolean allNegative(final int[] x) {
        for (final int aX: x) {
            if (aX >= 0) {
                return false;
            }
        }

        return true;
    }

    private static boolean allEqual(final int n, final int[] x) {
        for (final int aX: x) {
            if (aX != n) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the array index of the minimum value, -1 if there is no value below Integer.MAX_VALUE,
     * -3 if there are equal values below Integer.MAX_VALUE
     *
     * @param x array
     * @return array index, -1, -3
     */
    private static int minimumOf(final int[] x) {
        int i;
        int min = Integer.MAX_VALUE;
        int at = -1;
        boolean more = false;
        for (i = 0; i < x.length; i++) {
            if (x[i] == min) {
                more = true;
            } else if (x[i] < min) {
                at = i;
                min = x[i];
            }
        }
        return more ? -3 : at;
    }

    private static void change(final int[] x, final int i, final int j) {
        int l = x.length;
        if (i > l - 1 || j > l - 1) {
            return;
        }
        int t = x[i];
        x[i] = x[j];
        x[j] = t;
    }

    /**
     * Puts one element of an array to the end
     *
     * @param pool array
     * @param x array index of the element what will be at the end
     */
    private static void putToTheBottom(final int[] pool, final int x) {
        // Example: [a, b, c, d] with x = 1 becomes [a, c, d, b].
        int l = pool.length;
        int[] temp = new int[l];
        temp[l - 1] = pool[x];
        System.arraycopy(pool, 0, temp, 0, x);
        System.arraycopy(pool, x + 1, temp, x, l - x - 1);
        System.arraycopy(temp, 0, pool, 0, l);
    }

    /**
     * Hydrogens get only ISHYDROGEN. Other atoms have explicit counts ORed into bits 8-15 and
     * implicit counts into bits 0-7, and bits already set are kept.
     */
    private static void fillHydrogenInfo(final int[] h, final MoleculeGraph m) {
        int ac = m.getAtomCount();
        MolAtom a;

        for (int i = 0; i < ac; i++) {
            a = m.getAtom(i);

            if (a.isPlainHydrogen()) {
                h[i] = ISHYDROGEN;
            } else {
                h[i] |= getExplicitHcount(a) << EXPLICITHOFFSET;
                h[i] |= a.getImplicitHcount();
            }
        }
    }

    private static int getExplicitHcount(final MolAtom a) {
        int l = a.getBondCount();
        int n = 0;

        for (int i = 0; i < l; i++) {
            MolAtom ligand = a.getLigand(i);
            if (ligand.isPlainHydrogen()) {
                n++;
            }
        }

        return n;
    }

    /**
     * Non-nitrogen atoms passing isParityConform; their missing fourth ligand is ranked as a lone
     * pair.
     */
    private static boolean isSulfoxideType(final MolAtom a) {
        return a.getAtno() != 7 && TopologyUtil.isParityConform(a);
    }

    /**
     * True for an empty array.
     */
    private static boolean allValueEquals(final int[] v, final int x) {
        for (int i: v) {
            if (i != x) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks x[0] through x[n - 1]; x must not be empty.
     */
    private static boolean allEquals(final int[] x, final int n) {
        int v = x[0];
        for (int i = 1; i < n; i++) {
            if (v != x[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sets parity type bit 1 for every atom with a nonzero requested parity, so canHaveParity
     * accepts it; arrays of different lengths are left alone.
     */
    private static void correctCanhaveparity(final int[] stereoInfo, final int[] parity) {
        if ((stereoInfo == null) || (stereoInfo.length != parity.length)) {
            return;
        }

        for (int i = parity.length - 1; i >= 0; i--) {
            if (parity[i] != 0) {
                stereoInfo[i] |= 1;
            }
        }
    }

    /**
     * Snapshot of each bond's wedge bits, indexed like mol's bonds.
     */
    private static int[] getBondFlags(final MoleculeGraph m) {
        int bc;
        int[] f;
        MolBond b;

        bc = m.getBondCount();
        f = new int[bc];
        for (int i = 0; i < bc; i++) {
            b = m.getBond(i);
            f[i] = b.getFlags() & BOND_EITHER;
        }

        return f;
    }

    /**
     * Swaps bonds back before rewriting their wedge bits from the snapshot.
     */
    private static void restoreWedges(final MoleculeGraph m, final int[] wedge, final boolean[] swap) {
        int l;
        MolBond b;
        l = wedge.length;
        for (int i = 0; i < l; i++) {
            b = m.getBond(i);
            if (swap[i]) {
                b.swap();
            }
            b.setFlags(wedge[i], BOND_EITHER);
        }
    }

    /**
     * Only wedges starting at a count; wavy bonds (both bits set) do not.
     */
    private static boolean hasWedge(final MolAtom a) {
        int f;
        int l = a.getBondCount();
        for (int i = 0; i < l; i++) {
            MolBond b = a.getBond(i);
            f = b.getFlags() & BOND_EITHER;
            if ((f == BOND_UP || f == BOND_DOWN) && b.getAtom1() == a) { // wedge starting at the atom
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a 2D molecule and a nonzero parity. In only-first-atom mode, wedges starting at the
     * atom are deleted first. A bond chosen by WedgeCleaner's priority gets both wedge bits and is
     * reversed if needed, so the atom becomes its first atom.
     */
    public static boolean setWigglyBondOnChiralCenter(final MolAtom atom) {
        MoleculeGraph mol = atom.getParent();

        if ((mol.getDim() != 2) || (mol.getParity(mol.indexOf(atom)) == 0)) {
            return false;
        }

        if (mol.isOnlyFirstAtomInStereoCalculation()) {
            deleteWedgesFromAtom(atom);
        }

        int atomCount = mol.getAtomCount();
        boolean[] isRingBond = TopologyUtil.calculateRingMembershipsForBonds(mol);
        int[] smallestRing = TopologyUtil.calculateSmallestRingSizesForAtoms(mol);
        int[] parityType = new int[atomCount];
        int[] localParity = new int[atomCount];

        for (int i = 0; i < localParity.length; i++) {
            parityType[i] = mol.getParityType(i);
            localParity[i] = mol.getLocalParity(i);
        }

        boolean[] isBridgeAtom = setBridgeAtoms(localParity, mol);

        MolBond bond = WedgeCleaner.locateBondAccordingToPriority(atom.getParent(), null, atom, parityType, isRingBond, isBridgeAtom, smallestRing);

        if (bond != null) {
            bond.setFlags(BOND_EITHER, BOND_EITHER);
            if (bond.getAtom1() != atom) {
                bond.swap();
            }
        }

        return bond != null;
    }
}
