package beldetia.struc.util.moleculeutil;

import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;

public class TopologyUtil {

    /*
     * Algorithm to bridge head recognition.Identifiy atom with at least three ring-atom ligand.
     * 
     * 1. Identifiy atom with at least three ring-atom ligand.
     * 2. Select the minimal ring set and select all ring containing the future.
     * 3. union of ligand atom set
     * 4. pairwise intersections of rings
     * 5. if any intersection has cardiality > 2 union of tested atom-ligand has cardiality of three 
     * ->it is agfter bridged head condition
     */
    
    public static boolean isBridgeHeadAtom(final MoleculeGraph mol, final int atom) {
    
        // Needs at least three bonds and three ring ligands before the costlier SSSR comparison.
        if (mol.getAtom(atom).getBondCount() < 3) {
            return false;
        }
        int ligandsInRing = 0;
        for (final MolAtom ma : mol.getAtom(atom).ligands()) {
            if(mol.isAtomInRing(ma)) {
                ligandsInRing++;
            }
        }
        if (ligandsInRing < 3) {
            return false;
        }
        
        final List<BitSet> relevantRings = getRelevantRingSet(mol, atom);
        final BitSet ligandsTo = new BitSet(mol.getAtomCount());
        for (final MolAtom ma :mol.getAtom(atom).ligands()) {
            ligandsTo.set(mol.indexOf(ma));
        }
        final List<BitSet> iSets = new LinkedList<BitSet>();
        final List<BitSet> uSets = new LinkedList<BitSet>();
        // Builds pairwise intersections and unions of the SSSR rings through the atom, stored at
        // the same list positions so index i pairs them.
        for (int i = 0; i < relevantRings.size() - 1; i++) {
            for (int j = i+1; j < relevantRings.size(); j++) {
                iSets.add(intersect(relevantRings.get(i), relevantRings.get(j)));
                uSets.add(union(relevantRings.get(i), relevantRings.get(j)));
            }
        }

        for (int i = 0; i < iSets.size(); i++) {
            final BitSet intersection = iSets.get(i);
            
            // Two rings sharing more than two atoms share a path, not just a bond; the atom is a
            // bridgehead if those rings together cover exactly three of its ligands.
            if (intersection.cardinality() > 2) {
                if(intersect(uSets.get(i), ligandsTo).cardinality() == 3) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    private static BitSet union(final BitSet a, final BitSet b) {
        final BitSet result = new BitSet();
        result.or(a);
        result.or(b);
        return result;
    }
    
    private static BitSet intersect(final BitSet a, final BitSet b) {
        final BitSet result = new BitSet();
        result.or(a);
        result.and(b);
        return result;
    }
    
    private static BitSet[] sssrBitSet(final int ac, final int[][] sssr) {
        
        final BitSet[] result = new BitSet[sssr.length];
        int i = 0;
        for (final int[] ring : sssr) {
            // The size is only a hint; BitSet grows as needed.
            result[i] = new BitSet(ac);
            for (final int r : ring) {
                result[i].set(r);
            }
            i++;
        }
        return result;
    }
    
    private static List<BitSet> getRelevantRingSet(MoleculeGraph mol, final int atom) {
        final BitSet sssrSet[] = sssrBitSet(mol.getAtomCount(), mol.getSSSR());
        
        final List<BitSet> relevantRings = new LinkedList<BitSet>();
        for (final BitSet ring : sssrSet) {
            if (ring.get(atom)) {
                relevantRings.add(ring);
            }
        }
        
        return relevantRings;
    }
    
    /**
     * Determines if the input nitrogen atom is a rigid nitrogen.
     * Uses simple heuristics.
     * 
     * The nitrogen is rigid if it has at least three ligands and
     * 1.) # of ligands > 3, or
     * 2.) its smallest ring has size 3, or
     * 3.) it is in at least two rings AND each ligand bond is a single ring bond
     *     AND no ligand has more than two ring bonds
     *
     * @param nitrogen nitrogen to be tested
     * @return true if and only if the nitrogen atom is a rigid nitrogen
     */
    public static boolean isRigidN(MolAtom nitrogen) {
        final MoleculeGraph m = nitrogen.getParent();
        if (m == null) {
            return false;
        }
        final int[] ringCount = TopologyUtil.calculateRingCountsForAtoms(m);
        final int[] atomInSmallestRing = TopologyUtil.calculateSmallestRingSizesForAtoms(m);
        final boolean[] isRingBond = TopologyUtil.calculateRingMembershipsForBonds(m);
        
        return isRigidN(nitrogen, m.indexOf(nitrogen), m.getBondTable(), 
                        m.getCtab(), ringCount, isRingBond, atomInSmallestRing);
    }
    
    public static boolean isImineN(MolAtom nitrogen) {
        // nitrogen with exactly two bonds: one single and one double
        if (nitrogen.getAtno() != 7) {
            return false;
        }
        final MolBond[] bonds = nitrogen.getBondArray();
        if (bonds.length != 2) {
            return false;
        }
        if (containsBond(bonds, 1) && containsBond(bonds, 2)) {
            return true;
        }
        return false;
    }
    
    private static boolean containsBond(MolBond[] bonds, int type) {
        for (final MolBond bond : bonds) {
            if (bond.getType() == type) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isRigidN(final MolAtom nitrogen, final int idx, final BondTable btab, 
            final int[][] ctab, final int[] ringCount, final boolean[] isRingBond, 
            final int[] atomInSmallestRing) {
        final int[] neighbours = ctab[idx];
        final int neighbourCount = neighbours.length;
        // ctab rows give the neighbour count; the atom must be nitrogen with at least three
        // neighbours.
        if (nitrogen.getAtno() != 7 || neighbourCount < 3) {
            return false;
        }
        if (neighbourCount > 3) {
            return true;
        }
        if (atomInSmallestRing[idx] == 3) {
            return true;
        }
        if (ringCount[idx] < 2) {
            return false;                
        }
        for (int i = 0; i < neighbourCount; i++) {
            // Assumes bond i of the atom leads to ctab neighbour i, as in getCtab ordering.
            final MolBond bond = nitrogen.getBond(i);
            final int bondType = bond.getType();
            final int ligandIdx = neighbours[i];
            // Every bond must be a single ring bond and no ligand may carry more than two ring
            // bonds.
            if (!isRingBond[btab.getBondIndex(idx, ligandIdx)] ||                    
                bondType != 1 ||                    
                hasThreeRingBond(ligandIdx, ctab[ligandIdx], btab, isRingBond)) {
                return false;
            }
        }
        return true;
    }
    
    private static boolean hasThreeRingBond(final int idx, final int[] neighbours, final BondTable btab, 
                                            final boolean[] isRingBond) {
        final int neighbourCount = neighbours.length;
        if (neighbourCount < 3) {
            return false;
        }
        int ringBondCount = 0;
        for (int i = 0; i < neighbourCount; i++) {            
            final int ligandIdx = neighbours[i];            
            if (isRingBond[btab.getBondIndex(idx, ligandIdx)]) {
                ringBondCount++;
            }
        }
        return (ringBondCount > 2);
    }
    
    /**
     * Returns an array containing the ring count for each atom.
     *
     * This is a mandatory input for {@link #isRigidN(MolAtom, int, BondTable, int[][], int[], boolean[], int[]) }
     * @param mol the molecule to be examined
     * @return the ring counts for the molecule
     */
    public static int[] calculateRingCountsForAtoms(MoleculeGraph mol) {
        final int[] ringCount = new int[mol.getAtomCount()];
        final int[][] cssr = mol.getCSSR();
        for (final int[] ring : cssr) {
            for (final int atomIndex : ring) {
                // An atom gets one count per CSSR ring containing it.
                ringCount[atomIndex] += 1;
            }
        }
        return ringCount;        
    }
    
    /**
     * Returns array containing the smallest ring size for atoms.
     * This is a mandatory input for {@link #isRigidN(MolAtom, int, BondTable, int[][], int[], boolean[], int[]) }
     * This is a 0 if the atom is not in a ring. 
     * @param mol the molecule to be examined
     * @return the smallest ring size for each atom
     */
    public static int[] calculateSmallestRingSizesForAtoms(MoleculeGraph mol) {
        final int[] atomInSmallestRing = new int[mol.getAtomCount()];
        final int[][] cssr = mol.getCSSR();
        for (final int[] ring : cssr) {
            for (final int atomIndex : ring) {
                // Keeps the first ring size seen, which is the smallest only if getCSSR lists
                // rings by increasing size.
                if (atomInSmallestRing[atomIndex] == 0) {
                    atomInSmallestRing[atomIndex] = ring.length;
                }                 
            }
        }
        return atomInSmallestRing;
    }
    
    public static boolean[] calculateRingMembershipsForBonds(MoleculeGraph mol) {
        final boolean[] isRingBond = new boolean[mol.getBondCount()];
        final BondTable btab = mol.getBondTable();
        final int[][] cssr = mol.getCSSR();
        for (final int[] ring : cssr) {
            for (int j = 0; j < ring.length; j++) {
                final int ringAtomIndex = ring[j];                
                // Wraps the last atom back to the first so the closing bond is marked too.
                final int nextRingAtomIndex = ring[j+1 < ring.length ? j + 1 : 0];
                final int bondIndex = btab.getBondIndex(ringAtomIndex, nextRingAtomIndex);
                isRingBond[bondIndex] = true;
            }
        }
        return isRingBond;
    }
    
    /**
     * Returns true if and only if the atom is parity conform.
     * 
     * 1. a double bond is allowed only on S, P or uncharged N, towards N, O, S or P,
     *    and at most two of them: otherwise not conform
     * 2. a triple bond: not conform
     * 3. ligand count below 4, no double bond, no implicit H, no charge,
     *    and not in column 15: not conform
     * 4. conform otherwise
     *
     * @param atom the input atoms to be analyzed
     * @return true if and only if the atom is parity conform
     */
    public static boolean isParityConform(MolAtom atom) {
        final int atno = atom.getAtno();
        // Only S, P or uncharged N may carry double bonds here.
        final boolean centerS = atno == 16 || atno == 15 || (atno == 7 && atom.getCharge() == 0);
        final int ligandCount = atom.getBondCount();
        int doubleBondCount = 0;
        for (int i = 0; i < ligandCount; i++) {
            final MolBond bond = atom.getBond(i);
            final int bondType = bond.getType();
            if (bondType == 2) {
                doubleBondCount++;
                if (!centerS) {
                    return false;
                }
                final MolAtom ligand = atom.getLigand(i);
                final int ligandAtno = ligand.getAtno();
                if (doubleBondCount > 2 || !(ligandAtno == 7 || ligandAtno == 8 || ligandAtno == 16 || ligandAtno == 15)) {
                    return false;
                }
            } else if (bondType > 2) { // triple
                return false;
            }
        }
        // Atoms with four or more ligands, or with an allowed double bond, are conform; the rest
        // need implicit H, charge or group 15. This inverts rule 3 of the doc.
        if ((ligandCount < 4) && (doubleBondCount == 0)) {
            if (atom.getImplicitHcount() != 0 ||
                atom.getCharge() != 0 ||
                PeriodicSystem.getColumn(atom.getAtno()) == 15) {
                return true;                
            }                
        } else {
            return true;
        }  
        return false;
    }
    
    public static int[][] convertSSSRBondSetsToConnectedBondIndexArray(final BitSet[] sssrBondSet, 
                                                                       final MoleculeGraph molecule) {
        final int[][] sssrBondArray = new int[sssrBondSet.length][];
        for (int i = 0; i < sssrBondSet.length; i++) {
            final BitSet bondSet = sssrBondSet[i];            
            final int[] sssrBonds = convertSSSRBondSetToBondIndexArray(bondSet, molecule);
            sssrBondArray[i] = sssrBonds;
        }
        return sssrBondArray;
    }
    
    /**
     * Returns an array containing connected bond indices ordered to form the bond path for
     * a ring system represented as a BitSet.
     * 
     * This is employed for getting aromatic ring SSSR bond table and other ring related 
     * tools.
     * @param ringBondSet indices of the ring bonds
     * @param molecule the molecule containing the bonds
     * @return the bond indices in path order
     */
    public static int[] convertSSSRBondSetToBondIndexArray(final BitSet ringBondSet, 
                                                           final MoleculeGraph molecule) {
        // Works on a copy so the caller's BitSet is not emptied.
        final BitSet set = (BitSet) ringBondSet.clone();
        final int[] sssrBonds = new int[set.cardinality()];
        int nextBondIdx = set.nextSetBit(0);
        int i = 0;
        MolAtom commonAtom = null;
        while (nextBondIdx >= 0) {
            sssrBonds[i++] = nextBondIdx;
            set.clear(nextBondIdx);
            final MolBond bond = molecule.getBond(nextBondIdx);                                   
            // The first bond starts from atom1; each later step moves to the far end of the
            // current bond, walking the ring in order.
            final MolAtom atom = (commonAtom != null) ? bond.getOtherAtom(commonAtom) : bond.getAtom1();
            commonAtom = atom;
            for (final MolBond atomBond : atom.getBondArray()) {
                final int bondIdx = molecule.indexOf(atomBond);
                if (set.get(bondIdx)) {
                    nextBondIdx = bondIdx;
                    break;
                }
                // Reset on each non-matching bond; a later match overwrites it, and -1 stays only
                // when no unvisited ring bond touches the atom, ending the walk.
                nextBondIdx = -1;
            }
        }
        return sssrBonds;        
    }

    
}
