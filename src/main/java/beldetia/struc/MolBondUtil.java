package beldetia.struc;

import beldetia.common.util.Pair;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Utility class containing static methods for bonds.
 */
public class MolBondUtil {

    /**
     * Returns indices of specified bonds in molecule
     */
    public static int[] getBondIndexes(MolBond[] bonds, MoleculeGraph mol) {
        // Result is parallel to the input: xbondi[i] is the index of bonds[i], and a bond outside
        // mol gets whatever indexOf returns for it.
        int[] xbondi = new int[bonds.length];

        for (int i = 0; i < bonds.length; i++) {
            xbondi[i] = mol.indexOf(bonds[i]);
        }
        return xbondi;
    }

    /**
     * Collects the indexes of the bonds connecting two sgroup atoms.
     *
     * @param mol   the molecule to look for bonds
     * @param atom1 atom1 used to look for a matching molbonds
     * @param atom2 atom2 used to look for a matching molbonds
     * @return The list of bond indexes between atom1 and atom2. Empty list if no bonds found.
     */
    public static List<Integer> getBonds(MoleculeGraph mol, SgroupAtom atom1, SgroupAtom atom2) {
        List<Integer> bonds = new ArrayList<>();

        // Only atom1's bonds are scanned; several bonds to atom2 each add an index, in atom1's
        // bond order.
        for (MolBond bond : atom1.bonds()) {
            if (atom2 == bond.getOtherAtom(atom1)) {
                bonds.add(mol.indexOf(bond));
            }
        }
        return bonds;
    }

    /**
     * Removes hydrogen bonds.
     *
     * @return a map which contains the original index of hydrogen bonds and also the bonds itself
     */
    public static Map<Integer, MolBond> removeHydrogenBonds(Molecule mol) {
        // TreeMap keys the removed bonds by their pre-removal index in ascending order, so a
        // caller can reinsert them lowest first and restore the original positions.
        Map<Integer, MolBond> hydrogenBonds = new TreeMap<>();

        // Indexes are collected before any removal; removing inside this loop would shift later
        // indexes and skip bonds.
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond bond = mol.getBond(i);

            // 10: hydrogen bond type
            if (bond.getType() == 10) {
                hydrogenBonds.put(i, bond);
            }
        }

        // Removal happens only after the scan, so the stored keys stay the original indexes.
        for (MolBond molBond : hydrogenBonds.values()) {
            mol.removeBond(molBond);
        }
        return hydrogenBonds;
    }

    /**
     * Collects small ring double bond stereos.
     *
     * @return Collection of pairs (double bond, stereo flag)
     */
    public static Collection<Pair<MolBond, Integer>> collectSmallRingDoubleBondStereos(MoleculeGraph mol) {
        Collection<Pair<MolBond, Integer>> results = new ArrayList<>();

        // Only double bonds that lie in an SSSR ring are considered.
        for (MolBond bond : mol.getBondArray()) {
            if (bond.getType() != MolBond.DOUBLE || !mol.getSSSRBondSet().get(mol.indexOf(bond))) {
                continue;
            }
            MolAtom pillar1 = bond.getAtom1();
            MolAtom pillar2 = bond.getAtom2();

            MolAtom ligand1 = null;
            // Takes the first non-double bond of each end as its reference ligand; an end with no
            // such bond is skipped.
            for (MolBond ligand1Bond : pillar1.bonds()) {
                if (ligand1Bond != bond && ligand1Bond.getType() != MolBond.DOUBLE) {
                    ligand1 = ligand1Bond.getOtherAtom(pillar1);
                    break;
                }
            }
            if (ligand1 == null) {
                continue;
            }
            MolAtom ligand2 = null;
            for (MolBond ligand2Bond : pillar2.bonds()) {
                if (ligand2Bond != bond && ligand2Bond.getType() != MolBond.DOUBLE) {
                    ligand2 = ligand2Bond.getOtherAtom(pillar2);
                    break;
                }
            }
            if (ligand2 == null) {
                continue;
            }
            // The ring-based stereo is in terms of the chosen ligands; transformCT below converts
            // it to the flags stored on the bond.
            int stereo = getSmallRingStereo(mol.indexOf(ligand1), mol.indexOf(pillar1), mol.indexOf(pillar2), mol.indexOf(ligand2), mol);

            // Zero means the bond end atoms share no ring shorter than 8 atoms, and such bonds are
            // left out.
            if (stereo != 0) {
                stereo = bond.transformCT(ligand1, ligand2, stereo);
                results.add(new Pair<>(bond, stereo));
            }
        }
        return results;
    }


    /**
     * Sets the stereo information for small rings.
     */
    public static void setSmallRingDoubleBondStereos(MoleculeGraph mol) {
        // Stereo is collected for all bonds first and applied afterwards, so flags set on one bond
        // cannot change another bond's result.
        Collection<Pair<MolBond, Integer>> smallRingDoubleBonds = collectSmallRingDoubleBondStereos(mol);

        for (Pair<MolBond, Integer> bondInfo : smallRingDoubleBonds) {
            // 192 is the mask 64|128, so only those two stereo bits are replaced.
            bondInfo.left().setFlags(bondInfo.right(), 192);
        }
    }

    /**
     * Gives the stereo configuration around a central double bond
     * where the atoms involved are the atoms with the given indexes.
     * index2,index3 are indices of atoms connected by a double bond.<br>
     *
     * Also note:
     * <pre>
     *    atom1   atom4
     *     \     /
     *      atom2=atom3
     * </pre>
     *
     * @param index1 index of the first atom
     * @param index2 index of the second atom
     * @param index3 index of the third atom
     * @param index4 index of the fourth atom
     * @param grcheck passed to {@link MoleculeGraph#getStereo2}
     * @return the stereo flags of the double bond; for double bonds in small rings
     * the stereo is derived from the ring membership of the ligands
     * @throws java.lang.IllegalArgumentException if any of the indexes has no atom
     *                                            or the atoms at index2 and index3 are not connected
     */
    public static int getDoubleBondStereo(int index1, int index2, int index3, int index4, MoleculeGraph mol, boolean grcheck) {
        MolAtom a1 = mol.getAtom(index1);
        if (a1 == null) {
            throw new IllegalArgumentException("Molecule has no atom index " + index1);
        }
        MolAtom a2 = mol.getAtom(index2);
        if (a2 == null) {
            throw new IllegalArgumentException("Molecule has no atom index " + index2);
        }
        MolAtom a3 = mol.getAtom(index3);
        if (a3 == null) {
            throw new IllegalArgumentException("Molecule has no atom index " + index3);
        }
        MolAtom a4 = mol.getAtom(index4);
        if (a4 == null) {
            throw new IllegalArgumentException("Molecule has no atom index " + index4);
        }
        // Only a direct bond between index2 and index3 is accepted; it is not checked to be a
        // double bond.
        MolBond b = a2.getBondTo(a3);
        if (b == null) {
            throw new IllegalArgumentException(index2 + " and " + index3 + " has no connection");
        }
        int stereo = mol.getStereo2(b, a1, a4, grcheck);
        // Ring-derived stereo overrides getStereo2 only when one of the bits 64, 128 or 256 is set
        // and the bond lies in an SSSR ring.
        if ((stereo & 0x1c0) != 0 &&
                mol.getSSSRBondSet().get(mol.indexOf(b))) {
            int f = getSmallRingStereo(index1, index2, index3, index4, mol);
            if (f != 0) {
                // Bit 256 is kept from the bond's own flags and the ring result supplies 64 or
                // 128, e.g. flags 0x100 with f=64 gives 0x140.
                return (b.getFlags() & 0x100 | f);
            }
        }
        return stereo;
    }

    private static int getSmallRingStereo(int index1, int index2, int index3, int index4, MoleculeGraph mol) {
        boolean[] inR = inSmallRing(index1, index2, index3, index4, mol);
        // Both ends share a small ring; exactly one ligand in that ring gives 64, both or neither
        // gives 128.
        if (inR[1] && inR[2]) {
            if (inR[0] ^ inR[3]) {
                return 64;
            } else {
                return 128;
            }
        }
        return 0;
    }

    private static boolean[] inSmallRing(int index1, int index2, int index3, int index4, MoleculeGraph mol) {
        int[][] sssr = mol.getSSSR();

        int[] smallring = null;

        for (int i = 0; i < sssr.length; i++) {
            int[] ring = sssr[i];

            // Small means fewer than 8 atoms; the first SSSR ring holding both ends is used, even
            // if a later one is smaller.
            if (ring.length < 8) {
                boolean index2InRing = false;
                boolean index3InRing = false;

                for (int j = 0; j < ring.length; j++) {
                    // The else-if is fine because index2 and index3 are different atoms of one
                    // bond.
                    if (ring[j] == index2) {
                        index2InRing = true;
                    } else if (ring[j] == index3) {
                        index3InRing = true;
                    }
                }

                if (index2InRing && index3InRing) {
                    smallring = ring;
                    break;
                }
            }
        }

        if (smallring == null) {
            // Result order follows the arguments: ligand1, end1, end2, ligand2.
            return new boolean[]{false, false, false, false};

        } else {
            boolean index1InRing = false;
            boolean index4InRing = false;

            for (int i = 0; i < smallring.length; i++) {
                if (smallring[i] == index1) {
                    index1InRing = true;
                }
                if (smallring[i] == index4) {
                    index4InRing = true;
                }
            }
            return new boolean[]{index1InRing, true, true, index4InRing};
        }
    }


    //------------------------------------------ Static Methods  -----------------------

    public static boolean hasBondWigglyNeighbour(MolBond bond) {
        return beldetia.struc.util.atomutil.MolAtomUtil.hasAtomWigglyBond(bond.getAtom1())
                || beldetia.struc.util.atomutil.MolAtomUtil.hasAtomWigglyBond(bond.getAtom2());
    }

    /**
     * Searches for ct-bond configuration which would result in a 'special' stereobond configuration,
     * when the molecule is dispatched to 2D dimension.
     *
     * @return true, if the special configuration exist
     * @see MoleculeGraph#getStereo2
     */
    public static boolean isDegenerateCTBond(MolBond b, MoleculeGraph mg) {
        int dim = mg.getDim();
        MolAtom atom1 = b.getAtom1();
        MolAtom atom2 = b.getAtom2();

        // Only getDim() values 2 and 3 are checked; any other dimension gives false.
        if (dim == 2) {
            // 2D
            return hasCollinearLigand(b, atom1, atom2) || hasCollinearLigand(b, atom2, atom1) || hasLigandsOnSameSide(b, atom1, atom2) || hasLigandsOnSameSide(b, atom2, atom1);
        } else if (dim == 3) {
            // 3D
            return hasLigandsInSameCisTransPosition(b, atom1, atom2);
        }
        // 0D
        return false;
    }

    private static boolean hasLigandsInSameCisTransPosition(MolBond b, MolAtom atom1, MolAtom atom2) {
        MolAtom ligand1 = b.getCTAtom1();
        MolAtom ligand2 = b.getCTAtom4();
        int stereo = b.calcStereo2(ligand1, ligand2);
        MolAtom otherLigand1, otherLigand2;

        int bondCount1 = atom1.getBondCount();
        int bondCount2 = atom2.getBondCount();

        // Only atom1's other ligand is tried when atom1 has more than two bonds; atom2 is checked
        // only when atom1 has two or fewer.
        if (bondCount1 > 2) {
            // compare with another ligand of atom1
            otherLigand1 = null;
            for (int i = 0; i < bondCount1; i++) {
                MolAtom l = atom1.getLigand(i);
                // Picks the first ligand of atom1 that is neither the CT reference ligand nor the
                // other end of the bond.
                if (l != ligand1 && l != atom2) {
                    otherLigand1 = l;
                    break;
                }
            }
            // Swapping one ligand for another on the same end should flip the stereo, so an equal
            // result marks a degenerate geometry.
            if (stereo == b.calcStereo2(otherLigand1, ligand2)) {
                return true;
            }
        } else if (bondCount2 > 2) {
            // compare with another ligand of atom2
            otherLigand2 = null;
            for (int i = 0; i < bondCount2; i++) {
                MolAtom l = atom2.getLigand(i);
                if (l != ligand2 && l != atom1) {
                    otherLigand2 = l;
                    break;
                }
            }
            if (stereo == b.calcStereo2(ligand1, otherLigand2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param checkedAxisEnd the axis end to check
     * @param otherAxisEnd   the other axis end
     * @return true if checkedAxisEnd has three ligands, two of them on the same sides of the axis
     */
    private static boolean hasLigandsOnSameSide(MolBond bond, MolAtom checkedAxisEnd, MolAtom otherAxisEnd) {
        if (checkedAxisEnd.getBondCount() == 3) {
            MolAtom ligand1, ligand2;
            ligand1 = checkedAxisEnd.getLigand(0);
            ligand2 = checkedAxisEnd.getLigand(1);

            // Replaces whichever of the first two ligands is the other axis end with the third
            // ligand, leaving the two outside neighbours.
            if (ligand1 == otherAxisEnd) {
                ligand1 = checkedAxisEnd.getLigand(2);
            } else if (ligand2 == otherAxisEnd) {
                ligand2 = checkedAxisEnd.getLigand(2);
            }
            // 128 from calcStereo2 means the two ligands of the same end compare as if on one side
            // of the axis.
            if (bond.calcStereo2(ligand1, ligand2) == 128) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param checkedAxisEnd the axis end to check
     * @param otherAxisEnd   the other axis end
     * @return true if checkedAxisEnd has at least one collinear ligand (except otherAxisEnd)
     */
    private static boolean hasCollinearLigand(MolBond bond, MolAtom checkedAxisEnd, MolAtom otherAxisEnd) {
        for (int i = 0; i < checkedAxisEnd.getBondCount(); i++) {
            MolAtom ligand = checkedAxisEnd.getLigand(i);

            // The bond partner itself is skipped because it always lies on the bond axis.
            if (ligand != otherAxisEnd && bond.isCollinear(ligand)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if both bonds are referencing to the same atoms.
     * Given an SgroupAtom, it will find the atom instance inside the Sgroup that belongs to the bond.
     *
     * @param bond1 Bond instance to compare to
     * @param bond2 Referenced bond instance to compare to
     */
    public static boolean equals(MolBond bond1, MolBond bond2) {
        if (bond1 == null || bond2 == null)
            return false;
        MolAtom thisAtom1 = bond1.getAtom1();
        MolAtom thisAtom2 = bond1.getAtom2();
        MolAtom thatAtom1 = bond2.getAtom1();
        MolAtom thatAtom2 = bond2.getAtom2();


        // The referenced atoms may be Sgroup atoms; resolve them to the atom instances inside the Sgroups
        if ((thisAtom1 == thatAtom1 && thisAtom2 == thatAtom2) ||
                (thisAtom1 == thatAtom2 && thisAtom2 == thatAtom1)) {
            if (thisAtom1 instanceof SgroupAtom) {
                thisAtom1 = SuperatomSgroupUtil.getMolAtomInstanceInSgroupAtom((SgroupAtom) thisAtom1, bond1);
            }
            if (thisAtom2 instanceof SgroupAtom) {
                thisAtom2 = SuperatomSgroupUtil.getMolAtomInstanceInSgroupAtom((SgroupAtom) thisAtom2, bond1);
            }

            if (thatAtom1 instanceof SgroupAtom) {
                thatAtom1 = SuperatomSgroupUtil.getMolAtomInstanceInSgroupAtom((SgroupAtom) thatAtom1, bond2);
            }
            if (thatAtom2 instanceof SgroupAtom) {
                thatAtom2 = SuperatomSgroupUtil.getMolAtomInstanceInSgroupAtom((SgroupAtom) thatAtom2, bond2);
            }
        }
        return (thisAtom1 == thatAtom1 && thisAtom2 == thatAtom2) || (thisAtom1 == thatAtom2 && thisAtom2 == thatAtom1);
    }

    /**
     * Returns all bonds with type bondType
     *
     * @param molecule the molecule to check
     * @param bondType the type of the bonds to collect
     * @return List of bonds
     */
    public static List<MolBond> getBonds(MoleculeGraph molecule, int bondType) {
        List<MolBond> bonds = new ArrayList<>();

        for (MolBond bond : molecule.bonds()) {
            if (bond.getType() == bondType) {
                bonds.add(bond);
            }
        }
        return bonds;
    }

    public static int getBondCountWithType(MoleculeGraph molecule, int bondType) {
        int c = 0;
        for (MolBond bond : molecule.bonds()) {
            if (bond.getType() == bondType) {
                c++;
            }
        }
        return c;
    }

    /**
     * Computes a hash of the double bond stereo information of the molecule by summing the squared
     * stereo values of every ligand pair around each double bond.
     *
     * @return long Hash value representing the stereo of the double bonds in molecule
     */
    public static long calculateDoubleBondStereoHash(Molecule molecule) {
        // Summed in an int and widened only at return, so large sums wrap before reaching the
        // long.
        int hash = 0;

        List<MolBond> doubleBonds = getBonds(molecule, MolBond.DOUBLE);
        for (MolBond doubleBond : doubleBonds) {
            // Sets remove duplicate ligands, and each end's opposite atom is dropped so only
            // outside neighbours are paired.
            Set<MolAtom> leftAtoms = new HashSet<>(); // stereo left atoms
            leftAtoms.addAll(doubleBond.getAtom1().ligands());
            leftAtoms.remove(doubleBond.getAtom2());

            Set<MolAtom> rightAtoms = new HashSet<>(); // stereo right atoms
            rightAtoms.addAll(doubleBond.getAtom2().ligands());
            rightAtoms.remove(doubleBond.getAtom1());

            int pillar1Ind = molecule.indexOf(doubleBond.getAtom1());
            int pillar2Ind = molecule.indexOf(doubleBond.getAtom2());

            for (MolAtom atom1 : leftAtoms) {
                for (MolAtom atom2 : rightAtoms) {
                    int ligand1Ind = molecule.indexOf(atom1);
                    int ligand2Ind = molecule.indexOf(atom2);

                    // Every left-right pair adds its stereo squared, e.g. flags 64 add 4096.
                    int v = getDoubleBondStereo(ligand1Ind, pillar1Ind, pillar2Ind, ligand2Ind, molecule, false);
                    hash += v * v;
                }
            }
        }
        return hash;
    }

    /**
     * A helper method for determining the existence of a particular type of bond in an mol.
     *
     * @param mol      The molecule to test.
     * @param bondType The bond type to search for in the molecule.
     * @return True if bond with the bond type exists in the molecule.
     */
    public static boolean hasBondWithType(Molecule mol, int bondType) {
        for (MolBond bond : mol.bonds()) {
            if (bond.getType() == bondType)
                return true;
        }
        return false;
    }

    public static int countAtomsHavingBondCount(MoleculeGraph mol, int bondCount) {
        int count = 0;
        for (MolAtom atom : mol.atoms()) {
            if (atom.getBondCount() == bondCount) {
                count++;
            }
        }
        return count;
    }

    public static Set<Integer> getBondTypes(Molecule mol) {
        Set<Integer> bondTypes = Sets.newHashSet();
        for (MolBond bond : mol.bonds()) {
            bondTypes.add(bond.getType());
        }
        return bondTypes;
    }

    /**
     * Despite the plural name, takes one bond index; returns 0 when the bond is in no SSSR ring,
     * otherwise the smallest ring size in bonds.
     */
    public static int getSmallestRingSizeForBondIndexes(MoleculeGraph mol, int bIdx) {
        BitSet[] sssrBondSets = mol.getSSSRBondsAsBitSet();
        int min = Integer.MAX_VALUE;

        for (BitSet s : sssrBondSets) {
            if (s.get(bIdx)) {
                // Bond count of a ring equals its atom count, so a cyclohexane bond gives 6.
                min = min <= s.cardinality() ? min : s.cardinality();
            }
        }
        return min == Integer.MAX_VALUE ? 0 : min;
    }


    private MolBondUtil() {
    }
}
