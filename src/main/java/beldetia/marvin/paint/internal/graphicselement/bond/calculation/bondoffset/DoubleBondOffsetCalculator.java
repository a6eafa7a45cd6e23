/*
 * Computes how far each of the two lines of a double bond is offset at each end, derived from the
 * angles of the neighbouring bonds. The constructor rejects bonds that are not drawn as double
 * lines. It also caches the line width, the spacing and the label visibility of both atoms from
 * the configurer. getOffsets works on each end whose atom label is hidden: it picks the nearest
 * connecting bond on each side and converts its angle into an offset according to the alignment.
 * Finally conformWithLineCaps adds half the line width where the cap style or atom bond count
 * requires it.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation.bondoffset;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.BondGeometry;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.marvin.paint.internal.util.BondTypeUtil;
import beldetia.struc.MolBond;

public class DoubleBondOffsetCalculator {


    private MolBond bond;
    private DoubleBondAlignment.Value alignment;

    private double bondWidth;
    private double spacing;

    /**
     * When a label is visible at an end, getOffsets computes no angle-based offset for that end.
     */
    private boolean label1Visible;
    private boolean label2Visible;


    public DoubleBondOffsetCalculator(MolBond bond, DoubleBondAlignment.Value alignment, BondConfigurer configuration) {
        if (!BondTypeUtil.isDoubleLine(bond)) {
            throw new IllegalArgumentException("MolBond " + bond.toString() + " is not suitable to use with this class.");
        }

        this.bond = bond;
        this.alignment = alignment;

        bondWidth = configuration.getLineWidth(bond);
        spacing = configuration.getLineSpacing();

        label1Visible = configuration.isLabel1Visible(bond);
        label2Visible = configuration.isLabel2Visible(bond);
    }


    /**
     * 
     * @return double[leftOffset1, leftOffset2, rightOffset1, rightOffset2]
     *      [0] - offset of the left line at atom1
     *      [1] - offset of the left line at atom2
     *      [2] - offset of the right line at atom1
     *      [3] - offset of the right line at atom2
     */
    public double[] getOffsets() {
        // Ends with a visible label stay 0 here, although conformWithLineCaps can still add half
        // the line width there when the cap is butt.
        double[] offsets = new double[]{0, 0, 0, 0};

        if (!label1Visible) {
            double[] anglesAtAtom = BondGeometry.getConnectingBondsRelativeTangent(bond, bond.getAtom1());
            double[] s = calculateOffsets(anglesAtAtom);
            offsets[0] = s[0];
            offsets[2] = s[1];
        }

        if (!label2Visible) {
            // Atom2 uses the inverse tangent call while atom1 uses the plain one. Both results
            // feed the same calculateOffsets and land in the atom2 slots [1] and [3].
            double[] anglesAtAtom = BondGeometry.getConnectingBondsRelativeTangentInverse(bond, bond.getAtom2());
            double[] s = calculateOffsets(anglesAtAtom);
            offsets[1] = s[0];
            offsets[3] = s[1];
        }

        conformWithLineCaps(offsets);
        
        return offsets;
    }


    /**
     * 
     * @param angles the angles of the connecting bonds relative to the bond
     * @return double[leftOffset, rightOffset]
     */
    private double[] calculateOffsets(double[] angles) {
        
        double[] offsets = new double[2];

        // When no angle qualifies, the sentinels -1 and 1 make the following > 0 and < 0 tests
        // fail, so that side gets no offset.
        double minPositiveAngle = searchMinPositive(angles);
        double maxNegativeAngle = searchMaxNegative(angles);

        // Centered trims each line by the nearest bond on its own side. Left trims only the left
        // line, using the positive side if present and otherwise the negative side. Any other
        // alignment trims only the right line, preferring the negative side.
        if (alignment == DoubleBondAlignment.Value.ALIGN_CENTER) {
            if (minPositiveAngle > 0) {
                offsets[0] = calculateCenteredOffset(minPositiveAngle);
            }
            if (maxNegativeAngle < 0) {
                offsets[1] = calculateCenteredOffset(-maxNegativeAngle);
            }
        } else if (alignment == DoubleBondAlignment.Value.ALIGN_LEFT) {
            if (minPositiveAngle > 0) {
                offsets[0] = calculateAlignedOffset(minPositiveAngle);
            } else if (maxNegativeAngle < 0) {
                offsets[0] = calculateAlignedOffset(-maxNegativeAngle);
            }
        } else {
            if (maxNegativeAngle < 0) {
                offsets[1] = calculateAlignedOffset(-maxNegativeAngle);
            } else if (minPositiveAngle > 0) {
                offsets[1] = calculateAlignedOffset(minPositiveAngle);
            }
        }

        return offsets;
    }


    /**
     * Only angles from π/12 to 11π/12 give a nonzero result. For example, angle π/3 with spacing 6
     * gives tan(π/6)·6/2 ≈ 1.73, angle π/2 gives 0, and angles past π/2 give negative values.
     */
    protected double calculateCenteredOffset(double angle) {
        if (angle > 0 && angle >= Math.PI / 12 && angle <= (11 * Math.PI / 12)) {
            return (Math.tan(Math.PI / 2 - angle) * spacing) / 2;
        } else {
            return 0;
        }
    }


    /**
     * Obtuse angles shrink the offset: angle 2π/3 gives tan(π/6)·spacing ≈ 0.577·spacing, which
     * nears 0 as the angle nears π. Any angle in (0, π/2] gives the full spacing, and non-positive
     * angles give 0.
     */
    private double calculateAlignedOffset(double angle) {
        if (angle > Math.PI / 2) {
            return Math.tan((Math.PI - angle) / 2) * spacing;
        } else if (angle > 0 && angle <= Math.PI / 2) {
            return spacing;
        } else {
            return 0;
        }
    }


    private double searchMaxNegative(double[] array) {
        // Only angles in (-11π/12, -π/12] count, because the start value itself is excluded by the
        // strict comparison.
        double maxNegativeValue = -11d * Math.PI / 12;
        boolean hasNegativeValue = false;

        for (int i = 0; i < array.length; i++) {
            if (array[i] > maxNegativeValue && array[i] <= -Math.PI / 12) {
                maxNegativeValue = array[i];
                hasNegativeValue = true;
            }
        }

        return (hasNegativeValue == true ? maxNegativeValue : 1);
    }


    private double searchMinPositive(double[] array) {
        double minPositiveValue = Double.MAX_VALUE;
        boolean hasPositiveValue = false;

        for (int i = 0; i < array.length; i++) {
            // The 1e-11 floor keeps zero and round-off angles out of the positive side.
            if (array[i] < minPositiveValue && array[i] > 1e-11) {
                minPositiveValue = array[i];
                hasPositiveValue = true;
            }
        }

        return (hasPositiveValue == true ? minPositiveValue : -1);
    }


    private void conformWithLineCaps(double[] offsets) {
        // butt line caps at double bonds are different from single bond lines
        if (alignment == DoubleBondAlignment.Value.ALIGN_LEFT || ((isCapButt() && alignment != DoubleBondAlignment.Value.ALIGN_RIGHT))) {
            // At each end this applies when the label is hidden and the atom's bond count is not
            // one, or whenever the cap is butt.
            if ((!label1Visible && bond.getAtom1().getBondCount() != 1) || isCapButt()) {
                offsets[0] += bondWidth / 2;
            }
            if ((!label2Visible && bond.getAtom2().getBondCount() != 1) || isCapButt()) {
                offsets[1] += bondWidth / 2;
            }
        }
        
        if (alignment == DoubleBondAlignment.Value.ALIGN_RIGHT) {
            if ((!label1Visible && bond.getAtom1().getBondCount() != 1) || isCapButt()) {
                offsets[2] += bondWidth / 2;
            }
            if ((!label2Visible && bond.getAtom2().getBondCount() != 1) || isCapButt()) {
                offsets[3] += bondWidth / 2;
            }
        }
    }


    private boolean isCapButt() {
        // A bold or hashed bond, or either bit of the 0x0030 mask being set, counts as a butt cap.
        int stereoFlags = bond.getFlags() & 0x0030;
        return bond.isBold() || bond.isHashed() || (stereoFlags & 0x10) != 0 || (stereoFlags & 0x20) != 0;
    }
}
