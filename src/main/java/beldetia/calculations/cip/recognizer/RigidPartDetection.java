package beldetia.calculations.cip.recognizer;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * This class contains the detection of rigid parts in molecular graph.
 */
class RigidPartDetection {

    private RigidPartDetection() {
    }

    /**
     * This class is stores of rings which is grouped by ring size (3, 5, 7-membered rings are in one group)
     */
    private static class RingCollection {
        private List<BitSet> rings = new ArrayList<>();
        private BitSet gatheredRings = new BitSet();

        public RingCollection() {
        }

        public void addRing(BitSet ring) {
            rings.add(ring);
            gatheredRings.or(ring);
        }

        public void addRingCollection(RingCollection ringCollection) {
            rings.addAll(ringCollection.rings);
            gatheredRings.or(ringCollection.gatheredRings);
        }

        public boolean hasCommonBond(BitSet ring) {
            return gatheredRings.intersects(ring);
        }

        public boolean hasCommonBond(RingCollection ringCollection) {
            return gatheredRings.intersects(ringCollection.gatheredRings);
        }

        public boolean hasBond(int bondIndex) {
            return gatheredRings.get(bondIndex);
        }

        /**
         * Returns a fresh set, so the caller may change it without touching this collection.
         */
        public BitSet getCommonBonds(RingCollection ringCollection) {
            BitSet result = new BitSet(gatheredRings.size());
            result.or(gatheredRings);
            result.and(ringCollection.gatheredRings);
            return result;
        }

        public BitSet getRingContainingBond(int bondIndex) {
            for (BitSet ring : rings) {
                if (ring.get(bondIndex)) {
                    return ring;
                }
            }
            // An empty set stands for "not found"; callers test isEmpty() rather than null.
            return new BitSet();
        }

        public BitSet getFusedRing(BitSet fusedToThisRing, int bondIndex) {
            for (BitSet ring : rings) {
                if (ring.get(bondIndex) && hasExactlyOneCommonBond(ring, fusedToThisRing)) {
                    return ring;
                }
            }
            return new BitSet();
        }

        /**
         * returns rings in the form of two cycles (A,B)
         *
         * @param ring the ring to fuse with the stored rings
         * @return the bond sets of the fused ring pairs without their common bond
         */
        public List<BitSet> getFusedRingPairs(BitSet ring) {
            List<BitSet> result = new ArrayList<>();
            for (BitSet otherRing : rings) {
                if (hasExactlyOneCommonBond(ring, otherRing)) {
                    // The xor drops the single shared bond, so the result is the outer cycle of
                    // the two rings; for two fused six-membered rings that is 6 + 6 - 2 = 10
                    // bonds.
                    BitSet ringUnion = new BitSet(ring.size());
                    ringUnion.or(otherRing);
                    ringUnion.xor(ring);
                    result.add(ringUnion);
                }
            }
            return result;
        }

        private boolean hasExactlyOneCommonBond(BitSet ring, BitSet otherRing) {
            BitSet intersection = new BitSet(ring.size());
            intersection.or(otherRing);
            intersection.and(ring);
            return intersection.cardinality() == 1;
        }
    }

    /**
     * This method detects ring fusions and double bonds in the molecule. Each double bond and each
     * ring bond set (single rings and fused rings) is returned as one rigid part.
     *
     * @param molecule the molecule to examine
     * @return the double bond rigid parts followed by the ring rigid parts
     */
    public static RigidPart[] detectRigidParts(MoleculeGraph molecule) {
        //find double bonds
        IntVector doubleBonds = findDoubleBonds(molecule);

        //find ring fusions
        int[][] cssr = molecule.getCSSR();
        List<BitSet> ringRigidParts = new ArrayList<>();
        RingCollection oddMemberedRings = new RingCollection();
        RingCollection fourMemberedRings = new RingCollection();
        RingCollection sixMemberedRings = new RingCollection();
        // Rings are checked in CSSR order, and each ring is only paired with rings of its group
        // seen before it, so every fused pair is reported once.
        for (int[] ring : cssr) {
            switch (ring.length) {
                //there is no 1 or 2 membered ring
                case 1:
                case 2:
                    throw new RuntimeException("Error in CSSR result: 1 or 2 membered ring found.");
                case 3:
                case 5:
                case 7:
                    BitSet ringBitSet = generateRingBitSet(ring, molecule);
                    checkRing(ringBitSet, oddMemberedRings, ringRigidParts);
                    break;
                // Four- and six-membered rings are also kept as rigid parts on their own, while
                // odd rings only show up through fused pairs or odd-even-odd chains.
                case 4:
                    ringBitSet = generateRingBitSet(ring, molecule);
                    checkRing(ringBitSet, fourMemberedRings, ringRigidParts);
                    ringRigidParts.add(ringBitSet);
                    break;
                case 6:
                    ringBitSet = generateRingBitSet(ring, molecule);
                    checkRing(ringBitSet, sixMemberedRings, ringRigidParts);
                    ringRigidParts.add(ringBitSet);
                    break;
                default:
                    //exclude every ring with more than 7 members
            }
        }

        if (oddMemberedRings.hasCommonBond(fourMemberedRings) || oddMemberedRings.hasCommonBond(sixMemberedRings)) {
            // This reuses the four-membered collection itself, so after this line
            // fourMemberedRings also holds the six-membered rings; it is not used separately
            // afterwards.
            RingCollection evenMemberedRings = fourMemberedRings;
            evenMemberedRings.addRingCollection(sixMemberedRings);
            ringRigidParts.addAll(findOddEvenOddChains(oddMemberedRings, evenMemberedRings, molecule));
        }

        //generate output
        int rigidPartCount = doubleBonds.size() + ringRigidParts.size();
        // The output order is fixed: all double bond parts first, then ring parts in the order
        // they were collected.
        RigidPart[] rigidParts = new RigidPart[rigidPartCount];
        for (int i = 0; i < doubleBonds.size(); i++) {
            rigidParts[i] = new DoubleBondRigidPart(doubleBonds.get(i), molecule);
        }
        for (int i = 0; i < ringRigidParts.size(); i++) {
            rigidParts[doubleBonds.size() + i] = new RingRigidPart(ringRigidParts.get(i), molecule);
        }

        return rigidParts;
    }

    /**
     * This method store the double bond indexes in the molecule.
     *
     * @param molecule the molecule to examine
     * @return the indexes of the double bonds
     */
    private static IntVector findDoubleBonds(MoleculeGraph molecule) {
        IntVector doubleBonds = new IntVector();
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond bond = molecule.getBond(i);
            if (bond.getType() == 2) {
                doubleBonds.add(molecule.indexOf(bond));
            }
        }
        return doubleBonds;
    }

    /**
     * This method checks one ring and store the rings that has one common bond with that ring (in the form of two
     * cycles). These two cycles form one rigid part.
     *
     * @param ring the ring to check
     * @param rings the already collected rings of the same group
     * @param rigidParts the list the fused ring pairs are added to
     */
    private static void checkRing(BitSet ring, RingCollection rings, List<BitSet> rigidParts) {
        // Pairs are searched before the ring is added, so a ring is never paired with itself.
        if (rings.hasCommonBond(ring)) {
            rigidParts.addAll(rings.getFusedRingPairs(ring));
        }
        rings.addRing(ring);
    }

    private static BitSet generateRingBitSet(int[] ring, MoleculeGraph molecule) {
        // Every atom pair of the ring is tested for a bond, which costs n*(n-1)/2 lookups; rings
        // here have at most 7 members.
        BitSet toReturn = new BitSet(molecule.getBondCount());
        for (int i = 0; i < ring.length; i++) {
            MolAtom a1 = molecule.getAtom(ring[i]);
            for (int j = i + 1; j < ring.length; j++) {
                MolAtom a2 = molecule.getAtom(ring[j]);
                MolBond bond = a1.getBondTo(a2);
                if (bond != null) {
                    toReturn.set(molecule.indexOf(bond));
                }
            }
        }

        // Each ring bond joins two atoms of the ring, so an n-membered ring should give exactly n
        // bonds; a chord between ring atoms would make the count larger.
        assert toReturn.cardinality() == ring.length;
        return toReturn;
    }

    /**
     * Finds the Odd-Even-Odd fusion for the odd membered rings and even membered rings.
     * Odd-Even-Odd fusion is two odd rings fused to the ends of a chain of even rings.
     *
     * @param oddMemberedRings the odd membered rings
     * @param evenMemberedRings the even membered rings
     * @param molecule the molecule containing the rings
     * @return the bond sets of the found chains
     */
    private static List<BitSet> findOddEvenOddChains(RingCollection oddMemberedRings, RingCollection evenMemberedRings,
            MoleculeGraph molecule) {
        BitSet oddEvenCommonBonds = oddMemberedRings.getCommonBonds(evenMemberedRings);
        List<BitSet> rigidParts = new ArrayList<>();

        // Each bond shared by an odd and an even ring is tried as a chain start; the same chain
        // can be reached from either end, which the contains check below deduplicates.
        for (int bond = oddEvenCommonBonds.nextSetBit(0); bond >= 0; bond = oddEvenCommonBonds.nextSetBit(bond + 1)) {
            BitSet rigidPart = new BitSet(molecule.getBondCount());
            BitSet checkedBonds = new BitSet(molecule.getBondCount());
            // go through the even rings until find the first odd ring
            // store the first ring to search odd chain
            BitSet firstEvenRing = evenMemberedRings.getRingContainingBond(bond);
            BitSet chainRing = firstEvenRing;
            int chainBond = bond;
            BitSet oddRing1 = oddMemberedRings.getFusedRing(firstEvenRing, bond);
            boolean chainEnd = oddRing1.isEmpty();
            while (!chainEnd) {
                // Xor of consecutive fused rings cancels each shared bond, leaving the outline of
                // the chain built so far.
                rigidPart.xor(chainRing);
                checkedBonds.set(chainBond);
                int oppositeBond = getOppositeBond(chainRing, chainBond, molecule);
                // Returning to a bond already used means the even rings close into a loop, so no
                // odd ring can end the chain.
                if (checkedBonds.get(oppositeBond)) {
                    // one ring around
                    chainEnd = true;
                } else {
                    // the even chain found, check if odd fusion found
                    if (oddMemberedRings.hasBond(oppositeBond)) {
                        // odd fusion found, check the opposite but one odd membered ring - stop if exists and found
                        BitSet oddRing2 = oddMemberedRings.getFusedRing(chainRing, oppositeBond);
                        if (!oddRing2.isEmpty()) {
                            // OE..EO chain found
                            rigidPart.xor(oddRing1);
                            rigidPart.xor(oddRing2);
                            // BitSet equality compares set bits, so a chain already found from its
                            // other end is skipped.
                            if (!rigidParts.contains(rigidPart)) {
                                rigidParts.add(rigidPart);
                            }
                            chainEnd = true;
                        }
                    }
                }
                if (!chainEnd) {
                    chainBond = oppositeBond;
                    // The walk moves to the even ring that shares exactly the opposite bond with
                    // the current ring; an empty result ends the chain without adding anything.
                    chainRing = evenMemberedRings.getFusedRing(chainRing, chainBond);
                    if (chainRing.isEmpty()) {
                        chainEnd = true;
                    }
                }
            }
        }
        return rigidParts;
    }

    /**
     * Return the bond index which is the opposite end of bond in the ring.
     *
     * @param ring the bonds of an even membered ring
     * @param bond the index of the starting bond
     * @param molecule the molecule containing the ring
     * @return the index of the opposite bond
     */
    private static int getOppositeBond(BitSet ring, int bond, MoleculeGraph molecule) {
        if (ring.cardinality() % 2 == 1) {
            throw new IllegalArgumentException("Size of the ring must be even.");
        }
        // Half the ring size gives the bond straight across, for example the third bond along from
        // the start in a six-membered ring.
        int stepCount = ring.cardinality() / 2;
        MolBond previousMolBond = molecule.getBond(bond);
        // The walk starts at atom 1 of the bond; in an even ring either direction reaches the same
        // opposite bond.
        MolAtom actAtom = previousMolBond.getAtom1();

        for (int i = 0; i < stepCount; i++) {
            for (int j = 0; j < actAtom.getBondCount(); j++) {
                MolBond actMolBond = actAtom.getBond(j);
                // Only the first matching ring bond per atom is taken; each ring atom has exactly
                // two bonds in the ring.
                if (actMolBond != previousMolBond) {
                    if (ring.get(molecule.indexOf(actMolBond))) {
                        actAtom = actMolBond.getOtherAtom(actAtom);
                        previousMolBond = actMolBond;
                        break;
                    }
                }
            }
        }
        return molecule.indexOf(previousMolBond);
    }
}
