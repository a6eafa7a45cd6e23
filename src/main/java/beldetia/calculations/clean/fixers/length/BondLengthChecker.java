/*
 * Flags bonds whose squared length strays from the square of an expected length by more than 2% of
 * that square, and separately marks bonds that are almost zero long. Bonds touching a multicenter
 * attachment are skipped by both tests. The Result carries the expected length and the zero-length
 * set to BondLengthFixer, which refuses to work when that set is not empty.
 */
package beldetia.calculations.clean.fixers.length;

import beldetia.calculations.clean.fixers.interfaces.BondCheckerResult;
import beldetia.calculations.clean.fixers.interfaces.Checker;
import beldetia.calculations.clean.fixers.util.FixerUtil;
import beldetia.calculations.clean.fixers.util.SetWithBitSet;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;

import java.util.BitSet;
import java.util.Set;

/**
 * Find bonds that have an unacceptable length. The tolerance is 2% of the squared expected bond length.
 * <p>
 * Bond length checker does not evaluate the bond lengths for connections, that are involved with multicenter attachments.
 * Coordinates are needed in case of a {@link Structure2D}.
 */
public final class BondLengthChecker<T extends BasicStructure & Structure2D>
        implements Checker<T> {

    /**
     * Standard length of carbon-carbon bond.
     */
    private static final double CC_LENGTH = 1.54;

    private static final double TOLERANCE_PERCENTAGE = 0.02;
    
    /**
     * Compared against the squared length, so it marks bonds shorter than 0.1.
     */
    private static final double EPSILON_ZERO_LENGTH = 0.01;

    public static final class Result<T extends BasicStructure & Structure2D>
            implements BondCheckerResult<T> {

        private final T structure;
        private final Set<Integer> invalidBonds;
        private final double expectedBondLength;
        private final BitSet zeroLengthBonds;

        private Result(T structure, Set<Integer> invalidBonds, double expectedBondLength, BitSet zeroBonds) {
            this.structure = structure;
            this.invalidBonds = invalidBonds;
            this.expectedBondLength = expectedBondLength;
            this.zeroLengthBonds = zeroBonds;
        }

        /**
         * Read by BondLengthFixer.isFixPossible in the same package.
         */
        BitSet getZeroLengthBonds() {
            return zeroLengthBonds;
        }
        
        @Override
        public Set<Integer> getInvalidBonds() {
            return invalidBonds;
        }

        @Override
        public T getStructure() {
            return structure;
        }

        public double getExpectedBondLength() {
            return expectedBondLength;
        }

    }

    public static <T extends Structure2D & BasicStructure> Result<T> collectWrongConnectionLengths(
            T structure, double expectedBondLength) {
        Set<Integer> invalidBonds = new SetWithBitSet(structure.getConnectionCount());

        double expectedBondLengthSqr = expectedBondLength * expectedBondLength;
        // With the carbon-carbon length 1.54 the square is 2.3716 and epsilon is 0.047432, so
        // squared lengths from 2.324168 to 2.419032 pass, i.e. lengths of roughly 1.5245 to
        // 1.5553.
        double epsilon = TOLERANCE_PERCENTAGE * expectedBondLengthSqr;
        BitSet zeroLengthBonds = new BitSet(structure.getConnectionCount());

        for (int i = 0; i < structure.getConnectionCount(); i++) {
            if (!FixerUtil.isConnectedToMultiCenter(structure, i)) {
                double bondLengthSquare = FixerUtil.getBondLengthSquare(structure, i);
                // A near-zero bond also lands in invalidBonds whenever 98% of the expected square
                // exceeds 0.01, as it does for 1.54.
                if(bondLengthSquare <EPSILON_ZERO_LENGTH){
                    zeroLengthBonds.set(i);
                }
                if (Math.abs(bondLengthSquare - expectedBondLengthSqr) > epsilon) {
                    invalidBonds.add(i);
                }
            }
        }
        return new Result<>(structure, invalidBonds, expectedBondLength, zeroLengthBonds);
    }

    @Override
    public boolean check(T structure) {
        // check uses the fixed carbon-carbon length; the fixer takes the length to restore from
        // the Result instead.
        return collectWrongConnectionLengths(structure, CC_LENGTH).getInvalidBonds().size() == 0;
    }
}
