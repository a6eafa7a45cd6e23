/*
 * Checks a 2D structure's SSSR rings for bonds whose length departs from an expected value, and
 * packages what RingFixer needs to redraw those rings. Fused bonds are found first, so that such a
 * bond can become a ring's reference. collectWrongRings then compares squared bond lengths ring by
 * ring and marks bonds that are out of tolerance or nearly zero. For each ring with a bad bond it
 * records one reference bond and the ring's count of fused bonds, all bundled into a Result.
 */
package beldetia.calculations.clean.fixers.ring;

import beldetia.calculations.clean.fixers.interfaces.BondCheckerResult;
import beldetia.calculations.clean.fixers.interfaces.Checker;
import beldetia.calculations.clean.fixers.util.FixerUtil;
import beldetia.calculations.clean.fixers.util.SetWithBitSet;
import beldetia.common.util.IntVector;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.RingSearch;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;
import beldetia.struc.interfaces.chemicalgraph.StructureWithDoubleBondStereo;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class RingChecker<T extends BasicStructure & Structure2D & RingSearch & StructureWithDoubleBondStereo> implements Checker<T> {

    /**
     * Default expected bond length for check; the tolerance scales with its square.
     */
    private static final double DEFAULT_LENGTH = 1.54;

    /**
     * Squared-length threshold, so a flagged bond shorter than 0.1 is also recorded as zero
     * length.
     */
    private static final double EPSILON_ZERO_LENGTH = 0.01;

    /**
     * Passes only when every SSSR ring bond lies within tolerance of the default length.
     */
    @Override
    public boolean check(final T structure) {
        return collectWrongRings(structure, DEFAULT_LENGTH).getInvalidBonds().isEmpty();
    }

    /**
     * A bond fails when the gap between its squared length and expected squared length exceeds 4%
     * of the latter: with 1.54, that is 2.3716 and the tolerance 0.0949, so a 1.60 bond (2.56)
     * fails while a 1.56 bond (2.4336) passes. A bond lying in two rings is tested twice, and the
     * set keeps it once.
     */
    public static <T extends BasicStructure & Structure2D & RingSearch & StructureWithDoubleBondStereo> Result<T> collectWrongRings(final T structure, final double expectedConnectionLength) {
        final double expectedLengthSquare = Math.pow(expectedConnectionLength, 2);
        final double acceptedEpsilon = 0.04 * expectedLengthSquare;
        final Set<Integer> invalidBondSet = new SetWithBitSet(structure.getConnectionCount());
        final Map<Integer, Integer> referenceBonds = new HashMap<Integer, Integer>();
        final Map<Integer, Integer> fusedBondCounts = new HashMap<Integer, Integer>();
        final BitSet[] ringBonds = structure.getSSSRBondsAsBitSet();
        final Map<Integer, IntVector> fusedBonds = findFusedBonds(structure);
        final BitSet zeroLengthBonds = new BitSet(structure.getConnectionCount());

        for (int ringIdx = 0; ringIdx < ringBonds.length; ringIdx++) {
            boolean hasWrongLengthConnection = false;
            final BitSet ring = ringBonds[ringIdx];
            int referenceBond = -1;
            int fusedBondCount = 0;
            // The reference is the last fused bond met in index order, or the ring's first bond
            // when none is fused; it is chosen whatever its own length, and isFixPossible rejects
            // a zero-length one.
            for (int bondIdx = ring.nextSetBit(0); bondIdx >= 0; bondIdx = ring.nextSetBit(bondIdx + 1)) {
                final double bondLength = FixerUtil.getBondLengthSquare(structure, bondIdx);
                if (fusedBonds.containsKey(bondIdx)) {
                    fusedBondCount++;
                    referenceBond = bondIdx;
                } else if (referenceBond == -1) {
                    referenceBond = bondIdx;
                }
                if (Math.abs(bondLength - expectedLengthSquare) > acceptedEpsilon) {
                    invalidBondSet.add(bondIdx);
                    hasWrongLengthConnection = true;
                    // Only bonds already out of tolerance can be marked zero length.
                    if (bondLength < EPSILON_ZERO_LENGTH) {
                        zeroLengthBonds.set(bondIdx);
                    }
                }
            }
            // Rings whose bonds all pass get no entry, so these key sets name exactly the rings to
            // redraw.
            if (hasWrongLengthConnection) {
                referenceBonds.put(ringIdx, referenceBond);
                fusedBondCounts.put(ringIdx, fusedBondCount);
            }
        }
        return new Result<T>(structure, expectedConnectionLength, referenceBonds, fusedBonds, fusedBondCounts, invalidBondSet, zeroLengthBonds);
    }

    /**
     * Maps each bond lying in an even, nonzero number of SSSR rings to those rings' indexes. XOR
     * over all rings leaves bonds in an odd number of rings, and XOR with the union keeps the
     * rest: a bond in two rings toggles to 0 and back to 1, while one in one or three rings ends
     * as 0.
     */
    private static <T extends BasicStructure & Structure2D & RingSearch> Map<Integer, IntVector> findFusedBonds(final T structure) {
        final Map<Integer, IntVector> fusedConnectionsAndRings = new HashMap<Integer, IntVector>();
        final BitSet[] ringBonds = structure.getSSSRBondsAsBitSet();
        final BitSet fusedBonds = new BitSet(structure.getConnectionCount());
        final BitSet allRingBonds = new BitSet(structure.getConnectionCount());
        for (BitSet ring : ringBonds) {
            fusedBonds.xor(ring);
            allRingBonds.or(ring);
        }
        fusedBonds.xor(allRingBonds);
        if (!fusedBonds.isEmpty()) {
            for (int ringIndex = 0; ringIndex < ringBonds.length; ringIndex++) {
                final BitSet ring = ringBonds[ringIndex];
                // Cloned so that and() leaves the ring's own bit set unchanged.
                final BitSet fusedInRing = (BitSet) ring.clone();
                fusedInRing.and(fusedBonds);
                for (int bond = fusedInRing.nextSetBit(0); bond >= 0; bond = fusedInRing.nextSetBit(bond + 1)) {
                    addRingIndex(fusedConnectionsAndRings, bond, ringIndex);
                }
            }
        }
        return fusedConnectionsAndRings;
    }

    /**
     * Creates the bond's list on first use; indexes arrive ascending because the caller loops over
     * rings in order.
     */
    private static void addRingIndex(final Map<Integer, IntVector> fusedConnectionsAndRings, final int bond, final int ringIndex) {
        IntVector ringIndexes = fusedConnectionsAndRings.get(bond);
        if (ringIndexes == null) {
            ringIndexes = new IntVector();
            fusedConnectionsAndRings.put(bond, ringIndexes);
        }
        ringIndexes.add(ringIndex);
    }

    /**
     * Bundles one check run; the package-private getters are read by RingFixer.
     */
    public static final class Result<T extends BasicStructure & Structure2D & RingSearch> implements BondCheckerResult<T> {

        private final T structure;

        private final double expectedConnectionLength;

        /**
         * Ring index to reference bond, only for rings holding a bad bond.
         */
        private final Map<Integer, Integer> referenceBonds;

        /**
         * Covers every fused bond in the structure, not just those in bad rings.
         */
        private final Map<Integer, IntVector> fusedBonds;

        /**
         * Same keys as referenceBonds.
         */
        private final Map<Integer, Integer> fusedBondCounts;

        private final Set<Integer> invalidBonds;

        private final BitSet zeroLengthBonds;

        Result(final T structure, final double expectedConnectionLength, final Map<Integer, Integer> referenceBonds, final Map<Integer, IntVector> fusedBonds, final Map<Integer, Integer> fusedBondCounts, final Set<Integer> invalidBonds, final BitSet zeroLengthBonds) {
            this.structure = structure;
            this.expectedConnectionLength = expectedConnectionLength;
            this.referenceBonds = referenceBonds;
            this.fusedBonds = fusedBonds;
            this.fusedBondCounts = fusedBondCounts;
            this.invalidBonds = invalidBonds;
            this.zeroLengthBonds = zeroLengthBonds;
        }

        @Override
        public Set<Integer> getInvalidBonds() {
            return invalidBonds;
        }

        Map<Integer, Integer> getReferenceBonds() {
            return referenceBonds;
        }

        public double getExpectedConnectionLength() {
            return expectedConnectionLength;
        }

        @Override
        public T getStructure() {
            return structure;
        }

        BitSet getZeroLengthBonds() {
            return zeroLengthBonds;
        }

        Map<Integer, IntVector> getFusedBonds() {
            return fusedBonds;
        }

        Map<Integer, Integer> getFusedBondCounts() {
            return fusedBondCounts;
        }

    }

}
