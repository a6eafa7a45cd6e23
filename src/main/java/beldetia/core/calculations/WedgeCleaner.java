/*
 * Places and checks wedge flags on single bonds around stereo centers so that the tetrahedral
 * parity computed from the 2D drawing matches a requested parity, and reports wedge bonds that do
 * not fit their center. Candidate bonds at an atom are ranked by a bit-packed priority key, turned
 * so the atom is their narrow end (atom1), and then stepped through wedge states while
 * Parity.localParityTH is recomputed after each change. setupStereoBonds prepares one ranked bond
 * array per atom, and setStereoAtoms then runs a recursive backtracking search over those arrays.
 * The collect methods compare bond flags against parity, chirality and a stereoClean'd clone to
 * find wrong, non-stereo or non-standard wedges.
 */
package beldetia.core.calculations;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.core.util.GeomUtil;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolAtomUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Every member is static and the class has no fields, so all wedge state lives in the flags of the
 * MolBond objects passed in; methods that step or mirror wedges change the caller's molecule
 * directly.
 */
public class WedgeCleaner {

    /**
     * Clears the wedge bits (mask 48) of every bond touching each listed atom. A bond shared by
     * two listed atoms is simply cleared twice, and an empty index list changes nothing.
     */
    static void clearWedges(MoleculeGraph mol, int... cluster) {
        for (int idx : cluster) {
            for (MolBond bond : mol.getAtom(idx).bonds()) {
                bond.setFlags(0, 48);
            }
        }
    }

    /**
     * Clears the wedge bits of each given bond, whichever end is the narrow one.
     */
    static void clearWedges(MolBond[] bonds) {
        for (MolBond bond : bonds) {
            bond.setFlags(0, 48);
        }
    }

    /**
     * Makes atom the first atom (the narrow end) of bond, reversing the bond only when needed.
     * Afterwards the up/down bits are exchanged (16 becomes 32 and 32 becomes 16), while 0 and 48
     * stay as they are. A bond already starting at atom is left untouched.
     */
    private static void swapBond(MolAtom atom, MolBond bond, int bondIdx,
                                 boolean[] swap) {
        if (atom != bond.getAtom1()) {
            bond.swap();

            // swap is null on the single-bond path from locateBondAccordingToPriority. Otherwise
            // each reversal toggles the entry, so an entry that reads true means the bond was
            // reversed an odd number of times.
            if (swap != null) {
                swap[bondIdx] = !swap[bondIdx];
            }

            // swapping the bond direction inverts up and down
            int flagBits = bond.getFlags() & 0x30;
            if (flagBits == 16) {
                bond.setFlags(32, 48);
            } else if (flagBits == 32) {
                bond.setFlags(16, 48);
            }
        }
    }

    /**
     * Locate the first bond according to priority rules.
     */
    static MolBond locateBondAccordingToPriority(MoleculeGraph mol,
                                                 MolBond excludedBond,
                                                 MolAtom atom,
                                                 int[] parityType,
                                                 boolean[] isRingBond,
                                                 boolean[] isBridgeAtom,
                                                 int[] atomInSmallestRing) {
        // Candidates are bond positions in atom's own bond list, not molecule bond indexes. Mask
        // 0x3f0 covers the wedge bits (0x30) and four higher bits, so any bond that already has
        // one of those bits set is never offered again.
        IntVector ligandIdxArray = new IntVector(4);
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            // skip previously processed (ie. double bond) bonds
            if ((bond != excludedBond) && (bond.getType() == 1) &&
                ((bond.getFlags() & 0x3f0) == 0)) {
                ligandIdxArray.add(i);
            }
        }

        // Passing true ranks every candidate but turns only the winner so that atom is its narrow
        // end; the other candidates keep their direction.
        MolBond[] bondAccordingToPriority =
                getBondAccordingToPriority(isBridgeAtom, parityType, atomInSmallestRing, null, mol, isRingBond,
                                           mol.indexOf(atom), ligandIdxArray, true);
        // The array is empty when atom has no single bond left that is free of flags, for example
        // when every single bond is already wedged or excluded.
        if (bondAccordingToPriority.length == 0) {
            return null;
        } else {
            return bondAccordingToPriority[0];
        }
    }

    /**
     * Counts ligands whose atomic number is not 1. Fewer than two means the ligand's only heavy
     * neighbour can be the center itself; a methyl carbon, for instance, counts 1 and is treated
     * as terminal.
     */
    private static boolean seemsTerminal(MolAtom atom) {
        int nonHydrogenLigand = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand.getAtno() != 1) {
                nonHydrogenLigand++;
            }
        }
        return nonHydrogenLigand < 2;
    }

    /**
     * Assigns already present wedges based on atom parity, returns true when
     * this atom is OK. If atom parity and local parity differ and
     * calculation is done only for the first atom (and it is not applied
     * previously) parity change of this atom is done based on wedge settings.
     */
    static boolean setParityUsingActualWedges(int atomIndex,
                                              MoleculeGraph mol,
                                              int[] parity,
                                              int[] stereoInfo,
                                              boolean[] isRingBond,
                                              boolean[] isBridgeAtom,
                                              int[] atomInSmallestRing,
                                              int[] ringCount,
                                              BitSet usedBonds) {
        // Both parities are compared with value 3 mapped to 0, so "either" and "no parity" are
        // treated as equal here.
        boolean useOnlyFirstAtom = mol.isOnlyFirstAtomInStereoCalculation();
        MolAtom atom = mol.getAtom(atomIndex);

        // remove either flags
        int parityValue = parity[atomIndex];
        parityValue = removeParityEither(parityValue);
        int localParityValue = mol.getLocalParity(atomIndex);
        localParityValue = removeParityEither(localParityValue);

        // On a mismatch, first-atom mode rewrites the existing wedges through changeActualWedges.
        // In any other mode the atom is reported as not OK and its bonds are left unchanged.
        if (parityValue != localParityValue) {
            if (useOnlyFirstAtom) {
                return changeActualWedges(atom, parityValue, mol, ringCount);
            } else {
                return false;
            }
        }
        // Set parity only for atoms having parity
        // This is needed if calculation is done only for first atom
        if (parityValue > 0 && useOnlyFirstAtom) {
            // Use wedges to calculate new parity
            MolBond[] wedges = getWedgesWithNarrowEnd(atom);
            // A second wedge is only added when exactly one wedge already starts at the atom;
            // atoms with no wedge or with several keep what they have.
            if (wedges.length == 1) {
                MolBond wedge = wedges[0];
                MolBond secondBond = null;
                if (secondWedgeNeeded(atomIndex, ringCount, atom, wedge)) {
                    secondBond = locateBondAccordingToPriority(mol, wedge, mol.getAtom(atomIndex), stereoInfo, isRingBond,
                                                               isBridgeAtom, atomInSmallestRing);
                }
                if (secondBond != null) {
                    // usedBonds is indexed by molecule bond index, so the caller can skip this
                    // bond when it handles other atoms.
                    usedBonds.set(mol.indexOf(secondBond));
                    setWedgeLocal(secondBond, parityValue, atom, ringCount, mol);
                }
            }
        }
        return true;
    }

    /**
     * Returns true when a second wedge should be assigned to known parity
     * atom. This method does not do checks for geometry condition
     */
    static boolean secondWedgeSuggested(int atomIndex, int[] ringCount, MolAtom atom) {
        // Suggests a second wedge for a center with four bonds that lies in fewer than two rings.
        // Only counts are checked here, not geometry.
        return atom.getBondCount() == 4 && ringCount[atomIndex] < 2;
    }

    /**
     * Checks IUPAC ST recommendations 1.1.2 and 1.2.2 for the actual bond.
     *
     * @param bond      The bond which should be supplied with wedges
     * @return true when bond geometries makes it necessary for a second wedge
     */
    static boolean secondWedgeNeeded(int atomIndex, int[] ringCount, MolAtom atom,
                                     MolBond bond) {
        // check "115" rule, 1.1.2
        // check "122" rule, 1.2.2
        return (secondWedgeSuggested(atomIndex, ringCount, atom) && checkIUPAC_ST_1_1_2(atom, bond))
               || atom.getBondCount() == 3 && ringCount[atomIndex] < 2 && checkIUPAC_ST_1_2_2(atom);
    }

    /**
     * True when the second entry returned by GeomUtil.getLargestBondAngle2D is larger than π
     * (180°).
     */
    private static boolean checkIUPAC_ST_1_2_2(MolAtom atom) {
        return GeomUtil.getLargestBondAngle2D(atom)[1] > Math.PI;
    }

    private static boolean checkIUPAC_ST_1_1_2(MolAtom atom, MolBond bond) {
        // The tolerance window is 120° ± 5°, which is about 2.007 to 2.182 radians. If the three
        // remaining bonds are spread at 120° each, every difference falls inside the window and
        // the result is false; a pair at 90° falls outside and gives true.
        double delta = 5 * Math.PI / 180;
        double degree_120 = 120 * Math.PI / 180;
        double delta_p = degree_120 + delta;
        double delta_m = degree_120 - delta;
        int nb = atom.getBondCount();
        // The array has room for all bonds except bond. If bond is not attached to atom, the loop
        // writes nb indexes into nb−1 slots, so bond must be one of atom's bonds.
        int[] bondIndexes = new int[nb - 1];
        int count = 0;
        for (int i = 0; i < nb; i++) {
            if (atom.getBond(i) != bond) {
                bondIndexes[count++] = i;
            }
        }
        double[] angles = GeomUtil.bondAngles(atom, bondIndexes);
        double[] diffs = GeomUtil.calcAngleDiffs(angles, bondIndexes, null);
        for (double diff : diffs) {
            if (diff > delta_p || diff < delta_m) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans from the last bond to the first, so the result lists bonds in reverse bond order. It
     * takes every bond with any wedge bit set (16, 32 or 48) whose narrow end is atom; wavy bonds
     * are included.
     */
    static MolBond[] getWedgesWithNarrowEnd(MolAtom atom) {
        List<MolBond> wedgeBonds = new ArrayList<MolBond>();
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = atom.getBond(i);
            int flagBits = bond.getFlags() & 0x30;
            if (flagBits != 0 && bond.getAtom1() == atom) {
                wedgeBonds.add(bond);
            }
        }
        return wedgeBonds.toArray(new MolBond[0]);
    }

    /**
     * @param bond     Bond to be changed. Using the atom to decide which end will be <code>stepWedge()</code>
     * @param parity   Parity of one end of this bond
     * @param atom     Atom representing parity on the one end of this bond.
     * @return true if successful
     */
    static boolean setWedgeLocal(MolBond bond, int parity, MolAtom atom, int[] ringCount, MoleculeGraph mol) {
        // The wedge is cleared first, so stepping starts from an unwedged state, and a parity of 0
        // leaves the bond plain.
        bond.setFlags(0, 48);
        if (parity == 0) {
            return true;
        }
        // For a definite parity the bond is stepped through its wedge states until the local
        // parity matches or stepWedge reports that no further state exists. On failure the bond
        // keeps the last state it reached.
        if (parity != 3) {
            if (bond.getAtom1() != atom) {
                bond.swap();
            }
            boolean step;
            boolean failure;
            int localParity;
            do {
                step = bond.stepWedge();
                localParity = getLocalParityWithoutEither(ringCount, mol, atom);
            } while ((failure = (parity != localParity)) && step);
            if (failure) {
                return false;
            }
        } else {
            // special case, we can't change the geometry so we'll set the
            // either type
            bond.setFlags(48, 48);
        }
        return true;
    }

    /**
     * @param parity      parity value to set around the atom
     * @return true if successful
     */
    static boolean setWedgesAroundAtomLocal(int atomIdx, int parity, int[] parityType, boolean[] isRingBond,
                                            boolean[] isBridgeAtom,
                                            int[] ringCount, int[] smallestRingSize, MoleculeGraph mol) {
        // Parity 0 needs no wedge at all, so the method returns success without touching any bond.
        if (parity == 0) {
            return true;
        }

        MolAtom atom = mol.getAtom(atomIdx);

        MolBond bond = locateBondAccordingToPriority(mol, null, atom, parityType, isRingBond, isBridgeAtom,
                                                     smallestRingSize);
        // There is no unwedged single bond around the atom, so no wedge can express the parity.
        if (bond == null) {
            // change in input, but there's no hope
            return false;
        }

        // An "either" parity is marked on the top-ranked bond only, and no second wedge is placed.
        if (parity == 3) {
            bond.setFlags(48, 48);
            return true;
        }

        // handle the typical OK cases
        if (secondWedgeNeeded(atomIdx, ringCount, atom, bond)) {
            MolBond bond2 = null;
            bond2 = locateNextBondForParitySettings(mol, bond, atomIdx, mol.getCtab(),
                                                    parityType, isRingBond, isBridgeAtom,
                                                    smallestRingSize);
            if (bond2 != null) {
                // Both bonds must start at atom before stepping, because their wedge bits are read
                // relative to the narrow end.
                if (bond.getAtom1() != atom) {
                    bond.swap();
                }
                if (bond2.getAtom1() != atom) {
                    bond2.swap();
                }
                return setTwoWedgesAroundAtom(parity, ringCount, mol, atom, bond, bond2);
            }
        }

        return setOneWedgeAroundAtom(parity, ringCount, mol, atom, bond);
    }

    static boolean setOneWedgeAroundAtom(int parity, int[] ringCount, MoleculeGraph mol,
                                         MolAtom atom, MolBond bond) {
        // Places value 16 first. If the resulting local parity is wrong, the wedge is mirrored to
        // 32 and checked once more. For example, a request of 1 that reads 2 with value 16 becomes
        // 32 and should then read 1; otherwise the method returns false.
        bond.setFlags(16, 48);
        int localParity = getLocalParityWithoutEither(ringCount, mol, atom);
        if (parity != localParity) {
            mirrorWedges(bond);
            localParity = getLocalParityWithoutEither(ringCount, mol, atom);
        }
        return parity == localParity;
    }

    /**
     * Computes the current tetrahedral parity of atom from the drawing and its wedges, with
     * "either" (3) reported as 0.
     */
    private static int getLocalParityWithoutEither(int[] ringCount, MoleculeGraph mol, MolAtom atom) {
        int localParity = Parity.localParityTH(mol, atom, ringCount);
        localParity = removeParityEither(localParity);
        return localParity;
    }

    /**
     * Only the value 3 is mapped to 0; parities 1, 2 and any other value pass through unchanged.
     */
    private static int removeParityEither(int localParity) {
        return localParity == 3 ? 0 : localParity;
    }

    static boolean setTwoWedgesAroundAtom(int parity, int[] ringCount, MoleculeGraph mol,
                                          MolAtom atom, MolBond bond,
                                          MolBond bond2) {
        // The first bond is fixed at 16 and the second is stepped until the local parity is no
        // longer 0. If the parity is then the opposite one, both wedges are mirrored together,
        // which keeps their relationship and inverts the result.
        bond.setFlags(16, 48);

        boolean step;
        int localParity;
        do {
            step = bond2.stepWedge();
            localParity = getLocalParityWithoutEither(ringCount, mol, atom);
        } while (step && localParity == 0);
        if (parity != localParity) {
            mirrorWedges(bond, bond2);
            localParity = getLocalParityWithoutEither(ringCount, mol, atom);
        }
        return parity == localParity;
    }

    /**
     * Since & binds tighter than ^ in Java, this is (flags & 0x30) ^ 0x30 written into mask 48. So
     * 16 becomes 32, 32 becomes 16, 48 becomes 0 and 0 becomes 48.
     */
    private static void mirrorWedges(MolBond... bonds) {
        for (MolBond bond : bonds) {
            bond.setFlags(bond.getFlags() & 0x30 ^ 0x30, 48);
        }
    }

    /**
     * Returns the next bond to carry a wedge: an existing wedge that is not excluded, or else the
     * first bond according to priority.
     */
    static MolBond locateNextBondForParitySettings(MoleculeGraph mol, MolBond excludedBond,
                                                   int atomIndex, int[][] ctab,
                                                   int[] stereoInfo,
                                                   boolean[] isRingBond, boolean[] isBridgeAtom,
                                                   int[] atomInSmallestRing) {
        // Assumes ctab[atomIndex][i] is the neighbour across atom.getBond(i), so both sequences
        // must share the same order.
        MolAtom atom = mol.getAtom(atomIndex);
        int[] ligands = ctab[atomIndex];
        for (int i = 0; i < ligands.length; i++) {
            int ligand = ligands[i];
            MolBond bond = atom.getBond(i);
            // An existing wedge is reused only when it is not the excluded bond and the neighbour
            // has bit 1 of stereoInfo clear. Its flags are cleared so the caller can step it from
            // the start.
            if (bond != excludedBond && (stereoInfo[ligand] & 1) == 0 && isWedge(bond)) {
                bond.setFlags(0, 48);
                return bond;
            }
        }
        return locateBondAccordingToPriority(mol, excludedBond, atom, stereoInfo, isRingBond, isBridgeAtom,
                                             atomInSmallestRing);
    }

    static MolBond[][] setupStereoBonds(int[] atomArray, boolean[] isBridgeAtom, int[] parityType, int[] ringCount,
                                        int[] atomInSmallestRing, int[] parity, boolean[] swap, boolean[] twoWedge,
                                        MoleculeGraph mol, int[][] ctab, BondTable btab, boolean[] isRingBond) {
        // usedbonds is shared across the whole atom loop, so a bond joining two listed atoms is
        // offered only to the one that comes first in atomArray.
        boolean useOnlyFirstAtom = mol.isOnlyFirstAtomInStereoCalculation();
        MolBond[][] bondArray = new MolBond[atomArray.length][];
        boolean[] usedbonds = new boolean[mol.getBondCount()];
        for (int i = 0; i < atomArray.length; i++) {
            int atomIndex = atomArray[i];
            IntVector ligandIdxWithPossibleWedges = new IntVector(4);

            MolAtom atom = mol.getAtom(atomIndex);
            int[] atomLigandIndexes = ctab[atomIndex];
            int chainLigandNo = 0;

            for (int j = 0; j < atomLigandIndexes.length; j++) {
                int ligandIndex = atomLigandIndexes[j];
                int bondIndex = btab.getBondIndex(atomIndex, ligandIndex);
                MolBond bond = atom.getBond(j);
                // Outside first-atom mode, bonds to neighbours whose parity is 3 ("either") are
                // not offered as wedge candidates.
                if (bond.getType() == 1 && !usedbonds[bondIndex] &&
                    (useOnlyFirstAtom || parity[ligandIndex] != 3)) {
                    ligandIdxWithPossibleWedges.add(j);
                    usedbonds[bondIndex] = true;
                }
            }
            for (int j = 0; j < atomLigandIndexes.length; j++) {
                int ligandIndex = atomLigandIndexes[j];

                if (ringCount[ligandIndex] == 0) {
                    chainLigandNo++;
                }
            }

            // Passing false turns every candidate so this atom is its narrow end, and swap records
            // each reversal by molecule bond index.
            MolBond[] bonds = getBondAccordingToPriority(isBridgeAtom, parityType, atomInSmallestRing, swap, mol,
                                                         isRingBond, atomIndex, ligandIdxWithPossibleWedges, false);
            bondArray[i] = bonds;
            // twoWedge is decided from the top-ranked bond only, and an atom with no candidates
            // never needs two wedges.
            twoWedge[i] = bonds.length > 0 ? secondWedgeNeeded(atomIndex, ringCount, atom, bonds[0]) : false;
        }
        return bondArray;
    }

    /**
     * Ranks candidates by OR-ing separate bit fields into one key per ligand, so a higher field
     * always outweighs every lower one. Bit 20 marks a terminal neighbour whose parityType bit 1
     * is clear; bit 19 marks a non-ring bond; bit 16 marks a neighbour whose parityType bit 1 is
     * clear; bit 15 marks a bridge neighbour with that bit clear; bits 8–11 hold 15 minus the
     * capped smallest ring size; bits 0–7 hold the atomic-number score.
     */
    private static MolBond[] getBondAccordingToPriority(boolean[] isBridgeAtom, int[] parityType,
                                                        int[] atomInSmallestRing, boolean[] swap,
                                                        MoleculeGraph mol, boolean[] isRingBond, int atomIndex,
                                                        IntVector ligandArray, boolean onlyFirstElement) {
        int[] neighbors = mol.getCtab()[atomIndex];
        BondTable btab = mol.getBondTable();
        MolAtom atom = mol.getAtom(atomIndex);
        int[] ligandIdxes = ligandArray.toArray();
        int[] ligandOrder = new int[ligandIdxes.length];

        orderBondToTerminal(ligandIdxes, ligandOrder, atom, neighbors, parityType);
        orderBridgeBond(ligandIdxes, ligandOrder, neighbors, parityType, isBridgeAtom);
        orderSmallestRingAndChainBond(mol, ligandIdxes, ligandOrder, atom, neighbors, atomInSmallestRing, isRingBond);
        orderBondBasedOnAtno(ligandIdxes, ligandOrder, atom);

        // Sorts so the highest key comes first, with ligandIdxes following its keys. A terminal
        // chain neighbour (bits 20, 19 and 16 set) therefore outranks a neighbour in a
        // six-membered ring, whose key is 1<<16 | 9<<8 | 1.
        ArrayTools.sortDescending(ligandOrder, ligandIdxes);

        // The condition is true for every candidate when onlyFirstElement is false, and only for
        // position 0 when it is true.
        for (int i = 0; i < ligandIdxes.length; i++) {
            if (!onlyFirstElement || (onlyFirstElement && i == 0)) {
                int lidx = ligandIdxes[i];
                MolBond bond = atom.getBond(lidx);
                int neighborIndex = neighbors[lidx];
                int bondIndex = btab.getBondIndex(atomIndex, neighborIndex);
                swapBond(atom, bond, bondIndex, swap);
            }
        }

        // The bonds are returned in ranked order, best first.
        return getBondsForAtom(atom, ligandIdxes);
    }

    private static MolBond[] getBondsForAtom(MolAtom atom, int[] ligandIdxes) {
        int numberOfLigands = ligandIdxes.length;
        MolBond[] reducedBondArray = new MolBond[numberOfLigands];
        for (int j = 0; j < numberOfLigands; j++) {
            reducedBondArray[j] = atom.getBond(ligandIdxes[j]);
        }
        return reducedBondArray;
    }

    /**
     * Only neighbours with bit 1 of parityTypes clear score here. They get bit 16, and bit 20 as
     * well when they look terminal.
     */
    private static void orderBondToTerminal(final int[] lidx, final int[] order, final MolAtom atom,
                                            final int[] neighbors, final int[] parityTypes) {
        for (int i = 0; i < lidx.length; i++) {
            int bondPos = lidx[i];
            MolAtom lig = atom.getLigand(bondPos);
            int neighborIndex = neighbors[bondPos];
            if ((parityTypes[neighborIndex] & 1) == 0) {
                if (seemsTerminal(lig)) {
                    order[i] |= (1 << 20);
                }
                order[i] |= (1 << 16);
            }
        }
    }

    private static void orderBondBasedOnAtno(final int[] bidx, final int[] order, final MolAtom atom) {
        for (int i = 0; i < bidx.length; i++) {
            int ligandIdx = bidx[i];
            MolAtom lig = atom.getLigand(ligandIdx);
            int atno = lig.getAtno();
            order[i] |= getAtomNumberPriority(atno);
        }
    }

    /**
     * Carbon gets the lowest score, 1, while any other element scores 255 minus its atomic number:
     * hydrogen 254, oxygen 247. Among otherwise equal ligands, heteroatoms and hydrogen are
     * therefore preferred over carbon. Values outside 0..255 throw, because they would spill out
     * of the low byte of the key.
     */
    private static int getAtomNumberPriority(int atomicNumber) {
        if (atomicNumber < 0 || atomicNumber > 255) {
            throw new IllegalArgumentException("Not supported atomic number");
        }
        if (atomicNumber == 6) {
            return 1;
        }
        return 255 - atomicNumber;
    }

    /**
     * Adds bit 15 for bridge-atom neighbours, but only when the neighbour's parityTypes bit 1 is
     * clear.
     */
    private static void orderBridgeBond(final int[] lidxes, final int[] order, final int[] neighbors,
                                        final int[] parityTypes, final boolean[] isBridgeAtom) {
        for (int i = 0; i < lidxes.length; i++) {
            int bondPos = lidxes[i];
            int neighborIdx = neighbors[bondPos];
            if ((parityTypes[neighborIdx] & 1) == 0) {
                if (isBridgeAtom[neighborIdx]) {
                    order[i] |= (1 << 15);
                }
            }
        }
    }

    /**
     * Smaller rings score higher: a 3-ring gives 12<<8 and a 6-ring gives 9<<8. Sizes of 15 or
     * more are capped to 15 and score 0, which keeps the field within bits 8–11.
     */
    private static void orderSmallestRingAndChainBond(final MoleculeGraph mol, final int[] bidx, final int[] order,
                                                      final MolAtom atom, final int[] neighbors, final int[] atomInSmallestRing,
                                                      final boolean[] isRingBond) {
        for (int i = 0; i < bidx.length; i++) {
            int ligandIdx = bidx[i];
            int ligandIdxInMol = neighbors[ligandIdx];
            MolBond bond = atom.getBond(ligandIdx);
            int bondIdx = mol.indexOf(bond);

            int smallestRingSize = atomInSmallestRing[ligandIdxInMol];
            smallestRingSize = smallestRingSize < 15 ? smallestRingSize : 15;
            order[i] |= ((15 - smallestRingSize) << 8);
            // A bond that is not in a ring gets bit 19, which ranks it above any ring bond with
            // the same higher bits.
            if (!isRingBond[bondIdx]) {
                order[i] |= (1 << 19);
            }
        }
    }

    /**
     * Clears plain up/down wedges (16 or 32) on every bond but keeps bonds whose wedge bits equal
     * 48.
     */
    static void resetUpDownFlags(MoleculeGraph mol) {
        for (int i = mol.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = mol.getBond(i);
            if ((bond.getFlags() & 0x30) != 48) {
                bond.setFlags(0, 48);
            }
        }
    }

    /**
     * Recursive backtracking over the cluster, one level per entry of atomArray starting at
     * clusterIndex. A level accepts its current wedges when the local parity (3 mapped to 0, bit 4
     * cleared) equals the requested parity and, if requested, the two wedges point opposite ways.
     * It then recurses to the next atom. When a deeper level fails or the check fails, this atom's
     * wedges are stepped and the loop retries, and running out of arrangements returns false.
     */
    static boolean setStereoAtoms(MolBond[][] bondarray, int[] atomArray, int clusterIndex, int[] parity,
                                  MoleculeGraph mol, int stereoinfo[], boolean twoWedge[],
                                  int[] ringCount, boolean niceWedgeArrangement) {
        MolBond bonds[] = bondarray[clusterIndex];
        // Each call builds fresh enumeration cursors, {first wedge, second wedge} per cluster
        // atom, so a deeper level restarts its arrangements every time a shallower level steps.
        int[][] position = new int[bondarray.length][];
        for (int i = 0; i < position.length; i++) {
            position[i] = new int[]{0, 1};
        }

        boolean OK = true;
        int atomIndex = atomArray[clusterIndex];
        MolAtom atom = mol.getAtom(atomIndex);
        boolean twoWedges = twoWedge[clusterIndex];

        for (; ; ) {
            if (removeUnspecFlag(getLocalParityWithoutEither(ringCount, mol, atom)) ==
                removeUnspecFlag(removeParityEither(parity[atomIndex]))
                && (!niceWedgeArrangement || oppositeWedges(bonds, twoWedges))) {
                // The last atom in the cluster returns true as soon as its own check passes.
                if (clusterIndex + 1 < atomArray.length) {
                    OK = setStereoAtoms(bondarray, atomArray, clusterIndex + 1, parity, mol, stereoinfo, twoWedge,
                                        ringCount, niceWedgeArrangement);
                    if (!OK) {
                        if (!stepWedges(bonds, twoWedges, atom, position, clusterIndex)) {
                            //no more configurations
                            stereoinfo[atomIndex] &= ~0x20;
                            return false;
                        }
                        // Bit 0x20 of stereoinfo is set after every successful step and cleared
                        // when the atom has no arrangement left.
                        stereoinfo[atomIndex] |= 0x20;
                    }
                }
                if (OK) {
                    return true;
                }
            } else {
                if (!stepWedges(bonds, twoWedges, atom, position, clusterIndex)) {
                    stereoinfo[atomIndex] &= ~0x20;
                    return false;
                }
                stereoinfo[atomIndex] |= 0x20;
            }
        }
    }

    /**
     * Atoms needing one wedge always pass. For two-wedge atoms the first two wedged bonds in array
     * order must carry different wedge bits; for example 16 with 32 passes and 16 with 16 fails.
     * Fewer than two wedges also passes.
     */
    private static boolean oppositeWedges(MolBond[] bonds, boolean twoWedges) {
        if (!twoWedges) {
            return true;
        }
        MolBond bond1 = null;
        MolBond bond2 = null;
        for (MolBond bond : bonds) {
            if (isWedge(bond)) {
                if (bond1 == null) {
                    bond1 = bond;
                } else if (bond2 == null) {
                    bond2 = bond;
                    break;
                }
            }
        }
        if (bond1 == null || bond2 == null) {
            return true;
        }
        return (bond1.getFlags() & 0x30) != (bond2.getFlags() & 0x30);
    }

    /**
     * Clears the bit of value 4, so 5 becomes 1 and 6 becomes 2.
     */
    private static int removeUnspecFlag(int parity) {
        return parity & (~4);
    }

    /**
     * Advances the arrangement for one atom, with position[index][0] as the cursor over the first
     * wedge. Only bonds whose narrow end is atom are stepped. A bond that cannot step any further
     * moves the cursor on and the search recurses. After the last bond the cursor is reset to 0
     * and false is returned, so the next enumeration starts again from the first bond.
     */
    static boolean stepWedges(MolBond[] bonds, boolean twoWedges, MolAtom atom,
                              int[][] position, int index) {
        if (bonds.length == 0) {
            return false;
        }
        int[] pos = position[index];
        for (int i = pos[0]; i < bonds.length; i++) {
            MolBond bond = bonds[i];
            if (bond.getAtom1() == atom) {
                if (isWedge(bond)) {
                    // With two wedges, an already wedged first bond stays put while the
                    // second-wedge cursor advances.
                    if (twoWedges) {
                        return stepSecondWedge(bonds, twoWedges, atom, position, index);
                    }
                    if (bond.stepWedge()) {
                        // move on further
                        return true;
                    } else {
                        position[index][0] = i + 1;
                        return stepWedges(bonds, twoWedges, atom, position, index);
                    }
                } else {
                    if (bond.stepWedge()) {
                        if (twoWedges) {
                            return stepSecondWedge(bonds, twoWedges, atom, position, index);
                        }
                        return true;
                    } else {
                        position[index][0] = i + 1;
                        return stepWedges(bonds, twoWedges, atom, position, index);
                    }
                }
            }
        }
        position[index][0] = 0;
        return false;
    }

    /**
     * True for any of 16, 32 or 48 in the wedge bits.
     */
    private static boolean isWedge(MolBond bond) {
        return (bond.getFlags() & 0x30) != 0;
    }

    /**
     * Tries to step a second bond starting at cursor pos[1]; every bond with its narrow end at
     * atom that cannot step further advances pos[1]. When none is left, the first bond at pos[0]
     * is stepped, or skipped if it is exhausted. pos[1] is then reset to pos[0]+1 so the second
     * wedge always comes after the first, and each pair is tried only once.
     */
    private static boolean stepSecondWedge(MolBond[] bonds, boolean twoWedges, MolAtom atom,
                                           final int[][] position, final int index) {
        final int[] pos = position[index];
        for (int j = pos[1]; j < bonds.length; j++) {
            MolBond b2 = bonds[j];
            if (b2.getAtom1() == atom) {
                if (b2.stepWedge()) {
                    // move on further
                    return true;
                } else {
                    pos[1]++;
                }
            }
        }

        MolBond bond = bonds[pos[0]];
        if (!bond.stepWedge()) {
            pos[0]++;
        }

        pos[1] = pos[0] + 1;

        return stepWedges(bonds, twoWedges, atom, position, index);
    }

    /**
     * Collect bonds in input which have wedge around a tetrahedral chiral center but the arrangement of the bonds is incorrect.
     */
    public static List<MolBond> collectIncorrectTetrahedralStereoBonds(MoleculeGraph mol) {
        List<MolBond> bonds = new LinkedList<MolBond>();
        if (!mol.isOnlyFirstAtomInStereoCalculation()) {
            return bonds;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // At atoms with parity 3 ("either"), any bond that starts there with stereo neither 0
            // nor 48 is reported. Each bond is checked only at its own atom1, so it is never added
            // twice.
            if (mol.getParity(i) == 3) {
                for (MolBond mb : mol.getAtom(i).bonds()) {
                    if (!isAttachBond(mb)) {
                        int bondStereo = mb.getStereo1(mb.getAtom1());
                        if ((mb.getAtom1() == mol.getAtom(i)) && bondStereo != 0 && bondStereo != 48) {
                            bonds.add(mb);
                        }
                    }
                }
            }
        }
        return bonds;
    }

    /**
     * Collect single bonds which are in wedge position at an atropisomerc bond
     */
    public static List<MolBond> collectIncorrectAtropStereoBonds(MoleculeGraph mol) {
        return AtropStereoBondVerifier.collectIncorrectAtropStereoBonds(mol);
    }

    /**
     * Search for single bonds which are in "up" or "down" position but not around atropisomeric bonds or chiral centers.
     */
    public static List<MolBond> collectNonStereoWedgeBonds(MoleculeGraph mol) {
        // A HashSet removes duplicates, so the order of the returned list is unspecified.
        Set<MolBond> nonStereoWedgeBonds = new HashSet<MolBond>();
        MoleculeGraph graphUnion = mol.getGraphUnion();

        for (MolBond bond : graphUnion.bonds()) {
            MolAtom atom1 = bond.getAtom1();
            if (!isAttachBond(bond) && !hasAttachmentLigand(atom1)) {
                int indexOfAtom1 = graphUnion.indexOf(atom1);
                if (bond.getStereo1(atom1) != 0) {
                    int chirality = graphUnion.getChirality(indexOfAtom1);
                    boolean ambigChirality = (chirality == 0 || chirality == 3);
                    //excluding CT having up/down bond and C=C both
                    if (ambigChirality && (!MolAtomUtil.hasBondWithType(atom1, 2) || (collectWavyBondsNearCTDoubleBonds(atom1).size() == 0))) {
                        nonStereoWedgeBonds.add(bond);
                    }
                }
            }
        }
        //excluding bonds which are either atrop stereo bonds or chirality bonds
        nonStereoWedgeBonds.removeAll(collectIncorrectTetrahedralStereoBonds(mol));
        nonStereoWedgeBonds.removeAll(AtropStereoBondVerifier.collectAtropStereoWedgeBonds(mol));
        List<MolBond> result = new ArrayList<MolBond>(nonStereoWedgeBonds);
        return result;
    }

    private static boolean hasAttachmentLigand(MolAtom atom) {
        for (MolAtom ligand : atom.ligands()) {
            // Reports whether any ligand has atomic number 134 or 138.
            if (ligand.getAtno() == 134 || ligand.getAtno() == 138) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when either end of the bond has atomic number 134 or 138; such bonds are left out of
     * every collection.
     */
    private static boolean isAttachBond(MolBond bond) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        return atom1.getAtno() == 134 || atom1.getAtno() == 138 || atom2.getAtno() == 134 || atom2.getAtno() == 138;
    }

    /**
     * Returns collection of non-standard stereo bonds (e.g. next to stereo centers which have incorrect parity value or stereo information)
     */
    public static List<MolBond> collectNonStandardStereoBonds(MoleculeGraph mol) {
        Set<MolBond> changedBonds = new HashSet<MolBond>();
        // The clone is cleaned instead of mol, so the caller's flags stay untouched and serve as
        // the reference for the comparison.
        MoleculeGraph clone = mol.clone();
        clone.stereoClean();

        MoleculeGraph graphUnion = mol.getGraphUnion();
        // Compares flags by bond index between the graph union and the cleaned clone, which
        // assumes both list their bonds in the same order.
        for (int i = 0; i < graphUnion.getBondCount(); i++) {
            MolBond bond = graphUnion.getBond(i);
            int bondFlags = bond.getFlags();
            if (!isAttachBond(bond) && !hasAttachmentLigand(bond.getAtom1())) {
                if (bondFlags != clone.getBond(i).getFlags()) {
                    changedBonds.add(graphUnion.getBond(i));
                }
            }
        }

        //excluding bonds which are either atrop stereo bonds or chirality bonds
        changedBonds.removeAll(collectNonStereoWedgeBonds(mol));
        changedBonds.removeAll(collectIncorrectTetrahedralStereoBonds(mol));
        changedBonds.removeAll(AtropStereoBondVerifier.collectAtropStereoWedgeBonds(mol));

        // Each remaining changed bond is widened to all wedges that start at its first atom.
        return new ArrayList<MolBond>(collectNeighboringWedgeBonds(changedBonds));
    }

    /**
     * For each changed bond, adds every bond that starts at the same first atom and has non-zero
     * stereo there. The changed bond itself is included only if it meets that test.
     */
    private static Set<MolBond> collectNeighboringWedgeBonds(Set<MolBond> changedBonds) {
        Set<MolBond> allBonds = new HashSet<MolBond>();
        for (MolBond bond : changedBonds) {
            for (MolBond connectedBond : bond.getAtom1().bonds()) {
                if (connectedBond.getStereo1(bond.getAtom1()) != 0) {
                    if (connectedBond.getAtom1() == bond.getAtom1()) {
                        allBonds.add(connectedBond);
                    }
                }
            }
        }
        return allBonds;
    }

    /**
     * Helps to arrange wedges in a proper way when the input contains invalid stereo information.
     *
     * @param mol MoleculeGraph with valence corrected
     */
    public static void rearrangeNonStandardStereoBonds(MoleculeGraph mol) {
        // The clone is stereoClean'd and used as the source of wedges for atoms with a definite
        // parity (neither 0 nor 3) whose chirality is not 3. Atom indexes and each atom's bond
        // order must match between the clone and the graph union.
        MoleculeGraph clone = mol.clone();
        clone.stereoClean();

        MoleculeGraph graphUnion = mol.getGraphUnion();
        for (int i = 0; i < graphUnion.getAtomCount(); i++) {
            int chirality = graphUnion.getChirality(i);
            int parity = graphUnion.getParity(i);
            if (parity != 0 && parity != 3) {
                if (chirality != 3) {
                    copyWedgeConfiguration(clone, graphUnion, i);
                }
            }
        }

        // Wavy bonds are handled after copying, so they see the copied wedges.
        arrangeStereoWavyBondsProperly(mol);
    }

    /**
     * Copies wedge bits bond by bond in the atom's bond order. A target bond whose first atom has
     * parity 0 is reversed so that its narrow end does not sit on a non-stereo atom.
     */
    private static void copyWedgeConfiguration(MoleculeGraph source, MoleculeGraph target, int atomIndex) {
        MolBond[] sourceBonds = source.getAtom(atomIndex).getBondArray();
        MolBond[] targetBonds = target.getAtom(atomIndex).getBondArray();
        for (int i = 0; i < sourceBonds.length; i++) {
            targetBonds[i].setFlags(sourceBonds[i].getFlags(), 48);
            if (target.getParity(target.indexOf(targetBonds[i].getAtom1())) == 0) {
                targetBonds[i].swap();
            }
        }
    }

    /**
     * Makes sure that when non-wavy bonds are replaced with wavy bond provides the right stereo configuration
     *
     * @param mol MoleculeGraph with valence corrected
     * @return true if wedge was reorganized
     */
    static boolean arrangeStereoWavyBondsProperly(MoleculeGraph mol) {
        Parity parity = new Parity();
        MoleculeGraph graphUnion = mol.getGraphUnion();
        parity.setMolecule(graphUnion);

        boolean modified = false;
        for (int i = 0; i < graphUnion.getAtomCount(); i++) {
            MolAtom atom = graphUnion.getAtom(i);
            int atomParity = parity.getParity(atom);
            if ((atomParity & 3) == 3) {
                // The second test excludes wavy bonds that start at double-bond atoms. It
                // therefore holds only when at least one wavy bond at this "either" center belongs
                // to the center itself, which also implies the first test.
                if (containsWavyBond(atom.getBondArray()) && containsWavyBond(atom.getBondArray(), collectWavyBondsNearCTDoubleBonds(mol))) {
                    // The results are OR-ed, so the method returns true if any center was changed.
                    modified |= Parity.setWigglyBondOnChiralCenter(atom);
                }
            }
        }
        return modified;
    }

    private static boolean containsWavyBond(MolBond[] bonds) {
        // Checks for any bond whose wedge bits equal 48, with nothing excluded.
        return containsWavyBond(bonds, new ArrayList<MolBond>());
    }

    private static boolean containsWavyBond(MolBond[] bonds, Collection<MolBond> excludeBonds) {
        for (MolBond bond : bonds) {
            // Exclusion uses List.contains, that is, equality between bond objects.
            if ((bond.getFlags() & 0x30) == 48 && !excludeBonds.contains(bond)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns wavy bonds starting at the atoms of double bonds.
     */
    static List<MolBond> collectWavyBondsNearCTDoubleBonds(MoleculeGraph mol) {
        // Both ends of every double bond are scanned. A wavy bond at an atom carrying two double
        // bonds can appear twice in the result.
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (MolBond bond : mol.getGraphUnion().bonds()) {
            if (bond.getBondType() == BondType.DOUBLE) {
                bonds.addAll(collectWavyBondsNearCTDoubleBonds(bond.getAtom1()));
                bonds.addAll(collectWavyBondsNearCTDoubleBonds(bond.getAtom2()));
            }
        }
        return bonds;
    }

    /**
     * Only bonds that start at atom with wedge bits equal to 48 are returned.
     */
    private static List<MolBond> collectWavyBondsNearCTDoubleBonds(MolAtom atom) {
        List<MolBond> result = new LinkedList<MolBond>();
        for (MolBond bond : atom.bonds()) {
            if (bond.getAtom1() == atom) {
                if ((bond.getFlags() & 0x30) == 48) {
                    result.add(bond);
                }
            }
        }
        return result;
    }


    private static void rearrangeNonStandardStereoBonds(Molecule molecule, List<MolBond> bonds) {
        // An empty bond list does nothing. Otherwise a selection is built from the narrow-end
        // atoms of the given bonds, their bonds and their neighbours, and only that selection is
        // stereoClean'd and then checked for wavy bonds.
        if (bonds.size() > 0) {
            int[] atomIndexes = getStereoAtoms(molecule, bonds);
            SelectionMolecule selectionMol = new SelectionMolecule();

            for (int i = 0; i < atomIndexes.length; i++) {
                MolAtom atom = molecule.getAtom(atomIndexes[i]);
                selectionMol.add(atom);
                for (MolBond bond : atom.bonds()) {
                    selectionMol.add(bond);
                    //also adding the neighboring atoms, otherwise changing the flags of the bond may affect the flags of one of its neighbor
                    selectionMol.add(bond.getOtherAtom(atom));
                }
            }

            selectionMol.stereoClean();
            arrangeStereoWavyBondsProperly(selectionMol);
        }
    }

    /**
     * Collects the distinct first atoms of the bonds. Their order follows HashSet iteration and is
     * therefore unspecified.
     */
    private static int[] getStereoAtoms(Molecule mol, List<MolBond> bonds) {
        Set<MolAtom> stereoAtoms = new HashSet<MolAtom>();
        for (MolBond bond : bonds) {
            stereoAtoms.add(bond.getAtom1());
        }
        int[] atomIndexes = new int[stereoAtoms.size()];
        int i = 0;
        for (MolAtom atom : stereoAtoms) {
            atomIndexes[i] = mol.indexOf(atom);
            i++;
        }
        return atomIndexes;
    }

    /**
     * Assign new wedges around atom based on input parity value
     *
     * @return true if parity was successfully changed
     */
    static boolean changeActualWedges(MolAtom atom, int parityValue, MoleculeGraph mol, int[] ringCount) {
        // Returns the wedges that have atom as their narrow end, in reverse bond order. The
        // parity-3 branch reads bonds[0], so at least one such wedge must exist there.
        MolBond[] bonds = getWedgesWithNarrowEnd(atom);
        // For "either", the last wedged bond in bond order becomes 48 and all the others are
        // cleared.
        if (parityValue == 3) {
            bonds[0].setFlags(48, 48);
            for (int i = 1; i < bonds.length; i++) {
                bonds[i].setFlags(0, 48);
            }
        } else if (parityValue == 0) {
            for (int i = 0; i < bonds.length; i++) {
                bonds[i].setFlags(0, 48);
            }
        } else {
            // For a definite parity each wedge is mirrored, so 16 becomes 32 and 32 becomes 16,
            // while a wavy 48 becomes 0.
            for (MolBond bond : bonds) {
                bond.setFlags(bond.getFlags() & 0x30 ^ 0x30, 48);
            }
        }
        int localParityValue = Parity.localParityTH(mol, atom, ringCount);
        // Success means the recomputed local parity equals the requested one, with 3 mapped to 0
        // on both sides.
        return removeParityEither(localParityValue) == removeParityEither(parityValue);
    }
}
