package beldetia.marvin.paint.internal.graphicselement.bond.shape;

import beldetia.struc.MolBond;

/**
 * This class is able to select the right shape calculator based on the bond properties.
 *
 */
public class ShapeCalculatorSelector {

    private static ShapeCalculatorSelector instance = new ShapeCalculatorSelector();

    public static ShapeCalculatorSelector getInstance() {
        return instance;
    }

    /**
     * Select which calculator should be used for the given bond.
     * @param bond  the bond for what a calculator is needed
     * @return      the selected calculator
     */
    public ShapeCalculator selectCalculatorFor(MolBond bond) {
        // Order matters: bold and hashed are checked before the direction bits, so a bold bond
        // that is also flagged up still gets the bold shape.
        if (bond.isBold()) {
            return new BoldShapeCalculator();
        } else if (bond.isHashed()) {
            return new HashedShapeCalculator(new BoldShapeCalculator());
        } else if (isUp(bond)) {
            return new TriangleShapeCalculator();
        } else if (isDown(bond)) {
            return new HashedShapeCalculator(new TriangleShapeCalculator());
        } else if (isWavy(bond)) {
            return new ZigZagShapeCalculator();
        } else {
            return new LineShapeCalculator();
        }
    }

    /**
     * Up, down and wavy are the three non-zero values of the two-bit field under mask 0x30, and
     * they are matched exactly rather than as single bits.
     */
    private boolean isUp(MolBond bond) {
        return isFlagSet(bond, 16);
    }

    private boolean isDown(MolBond bond) {
        return isFlagSet(bond, 32);
    }

    private boolean isWavy(MolBond bond) {
        // 48 equals 0x30, both direction bits set, so this does not overlap with isUp or isDown.
        return isFlagSet(bond, 48);
    }

    // compares the bond direction bits (0x30) of the flags
    private boolean isFlagSet(MolBond bond, int flag) {
        return (bond.getFlags() & 0x30) == flag;
    }
}
