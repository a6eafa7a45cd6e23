/*
 * Builds the outline of a bold bond as a six-point polygon in a local frame where the bond runs
 * along the x axis from 0 to its length, and shapes each end to meet the neighbouring bonds at
 * that atom. getShape asks getOffsets for eight numbers, four per end, and each group of four
 * comes from calculateOffsetsAt working on an AngleProvider. That helper filters the atom's bonds,
 * splits them by the sign of their relative angle into a positive and a negative side, and records
 * the smallest and largest angle on each side. Depending on which sides hold bonds and whether
 * they are bold, stereo-flagged or plain, the end becomes a mitre, a single slanted cut or a cut
 * along a neighbouring wedge's border. Wedge fitting recurses into the neighbour's far end, and
 * the mitre's center point can call TriangleShapeCalculator.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.shape;

import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.BondGeometry;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.marvin.paint.internal.util.BondTypeUtil;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Holds no per-bond state apart from the shared EPS. Every offset is a distance along the bond's
 * own axis, in the units of the configured line widths, and a positive value moves a corner past
 * the atom, away from the bond's middle.
 */
public class BoldShapeCalculator implements ShapeCalculator {

    /**
     * Nudge added to or subtracted from several offsets, and the center x used when a bold
     * neighbour meets this end. Being static and not final, it is shared by every calculator and
     * subclass; at 0.0 those terms change nothing.
     */
    protected static double EPS = 0.0;

    /**
     * Creates the shape of a plain bold bond by calculating the necessary offsets
     * using {@link #getOffsets} method and constructing the shape using these offsets. 
     */
    @Override
    public Shape getShape(MolBond bond, BondConfigurer configuration) {
        
        // Distance between the two ending points the configurer reports; the polygon's second end
        // sits at x = length.
        double length  = configuration.getEndingPoints(bond)[0].distance(
                configuration.getEndingPoints(bond)[1]);
        
        // The two long edges run at y = −width/2 and y = +width/2.
        double width  = configuration.getBoldLineWidth();
        
        // Indices 0–3 shape the first end and 4–7 the second; an all-zero array yields a plain
        // rectangle from (0, −w/2) to (length, w/2).
        double[] offsets = getOffsets(bond, configuration);
        Path2D polygon = new Path2D.Double();

        // The first end is mirrored, with corners at x = −offset. The path runs from end 1's
        // center point to its −w/2 corner, then to end 2's −w/2 corner, center and +w/2 corner,
        // and back to end 1's +w/2 corner.
        polygon.moveTo(-offsets[2],offsets[3]);
        polygon.lineTo(-offsets[0],-width/2.0);
        // At the second end offsets are added to the length, so here too a positive value reaches
        // past the atom.
        polygon.lineTo(length+offsets[4],-width/2.0);
        polygon.lineTo(length+offsets[6],offsets[7]);
        polygon.lineTo(length+offsets[5],width/2.0);
        polygon.lineTo(-offsets[1],width/2.0);
        polygon.closePath();
        return polygon;
    }

    /**
     * Calculates the offsets for a plain bold bond.
     * The first four values belong to the end at the first atom,
     * the last four values to the end at the second atom.
     * Ends with a visible atom label keep zero offsets.
     */
    protected double[] getOffsets(MolBond bond, BondConfigurer configuration) {
        // Zero-filled, so an end whose label is shown stays square.
        double [] offsets = new double[8];
        
        if(!configuration.isLabel1Visible(bond)) {
            // The relative tangents give the angles of the first atom's bonds, indexed like
            // atom.getBond(i); the provider filters them and finds the extremes per side.
            AngleProvider atom1 = new AngleProvider(
                    bond.getAtom1(),
                    BondGeometry.getConnectingBondsRelativeTangent(bond, bond.getAtom1()),configuration);
            
            System.arraycopy(calculateOffsetsAt(atom1, bond, configuration), 0, offsets, 0, 4);
        }
        
        if(!configuration.isLabel2Visible(bond)) {
            // The second atom is described with the inverse relative tangents, and its four values
            // land in indices 4–7.
            AngleProvider atom2 = new AngleProvider(
                    bond.getAtom2(), 
                    BondGeometry.getConnectingBondsRelativeTangentInverse(bond, bond.getAtom2()),configuration);
    
            System.arraycopy(calculateOffsetsAt(atom2, bond,configuration), 0, offsets, 4, 4);
        }
        return offsets;
    }

    /**
     * Calculates the four offsets of the bond end at the atom of the given angle provider,
     * fitting the end to the connecting bonds on the positive and negative sides.
     */
    protected double[] calculateOffsetsAt(AngleProvider angles, 
            MolBond bond, BondConfigurer configuration) {
        // Stays all zero, a square end, when neither side holds a bond after filtering.
        double[] offsets = new double[4];

        // Width of this bond at this atom: the bold width if BondTypeUtil treats it as bold there,
        // else its normal line width.
        double baseBondWidth = getBondWidth(bond, configuration, angles.atom);
        // With bonds on both sides the end becomes a mitre: the −w/2 corner is fitted to the
        // positive bond with the smallest angle and the +w/2 corner to the negative bond closest
        // to zero.
        if(angles.bondCountOnSideOf(AngleId.MIN_POSITIVE) > 0 && 
                angles.bondCountOnSideOf(AngleId.MAX_NEGATIVE) > 0 ) {
            
            // Example, plain neighbour at 2π/3 with bold width 4 and line width 1: base
            // cot(2π/3)·2 ≈ −1.155, correction 0.5/sin(2π/3) ≈ 0.577, one-side result ≈ −1.732, so
            // offsets[0] ≈ 1.732.
            offsets[0] = -calculateOffsetForBothSideFitting(
                    AngleId.MIN_POSITIVE, angles, baseBondWidth,configuration);
            
            offsets[1] = calculateOffsetForBothSideFitting(
                    AngleId.MAX_NEGATIVE, angles, baseBondWidth,configuration);
            
            /* Applying a simple positioning offset when a bold bond is connected. */
            if( angles.isBoldBondAt(AngleId.MIN_POSITIVE) || 
                    angles.isBoldBondAt(AngleId.MAX_NEGATIVE)) {
                // The center point then sits on the axis at x = −EPS, since offsets[3] stays 0.
                offsets[2] = EPS;
            } else {
                /* Neither connecting bond is bold: the center point lies at the crossing of their borders */
                Point2D b = calculateCenterOffsetForTwoConnectingBond(angles, configuration);
                offsets[2] = b.getX();
                offsets[3] = b.getY();
            }
        } //connecting bonds on the positive side only
        else if(angles.bondCountOnSideOf(AngleId.MIN_POSITIVE) > 0) {
            /* The offsets are calculated for the positive side, 
             * then mirrored to fit the bond's orientation */
            double[] offs = calculateOffsetsForAngle(angles, AngleId.MIN_POSITIVE, bond, configuration,baseBondWidth);
            // Corner 0 takes the negated value of corner 1 and corner 1 that of corner 0, the
            // center x flips sign and its y is kept, which reflects the result across the bond
            // axis.
            offsets[0] = -offs[1];
            offsets[1] = -offs[0];
            offsets[2] = -offs[2];
            offsets[3] = offs[3];
        } //connecting bonds on the negative side only
        else if(angles.bondCountOnSideOf(AngleId.MAX_NEGATIVE) > 0) {
            // Negative side only: the layout returned by calculateOffsetsForAngle already fits, so
            // the values are copied unchanged.
            double[] offs = calculateOffsetsForAngle(angles, AngleId.MAX_NEGATIVE, bond, configuration,baseBondWidth);
            offsets[0] = offs[0];
            offsets[1] = offs[1];
            offsets[2] = offs[2];
            offsets[3] = offs[3];
        } 
        
        return offsets;
    }
    
    /**
     * Wedge fitting is used only when the neighbour has a stereo flag and this atom is its atom1;
     * any other neighbour, including a stereo bond whose atom2 is this atom, gets the one-side
     * formula. Callers make sure primaryAngle's side holds a bond, since isStereoBondAt reads its
     * flags.
     */
    private double calculateOffsetForBothSideFitting(
            AngleId primaryAngle, AngleProvider angles, 
            double baseBondWidth, BondConfigurer configuration) {
        if(angles.isStereoBondAt(primaryAngle) && 
                angles.atom == angles.getConnectingBond(primaryAngle).getAtom1()) {
            return calculateOffsetForTrapezoidWedge(angles, primaryAngle, configuration);
        }
        return caclulateOffsetForOneSide(primaryAngle, angles, baseBondWidth, configuration);
    }

    /**
     * base = cot(angle)·w/2 is the x where a border at distance w/2 from this bond's axis meets
     * the neighbour's axis, and correction = (neighbour width/2)/sin(angle) moves that crossing
     * onto the neighbour's border. A non-bold neighbour subtracts the correction; a bold one adds
     * it, less EPS in the correction's sign.
     */
    private double caclulateOffsetForOneSide(
            AngleId primaryAngle, AngleProvider angles, 
            double baseBondWidth, BondConfigurer configuration) {
        double connectionAngle = angles.getConnectionAngle(primaryAngle);
        MolBond connectingBond = angles.getConnectingBond(primaryAngle);
        double connectingBondWidth = getBondWidth(
                connectingBond, configuration, angles.atom);

        double offset = calculateOffsetBase(connectionAngle, baseBondWidth);
        double correction = calculateOffsetCorrection(connectionAngle, connectingBondWidth);

        if(angles.isSingleBondLikeAt(primaryAngle)) {
            offset -= correction;
        } else {
            offset += correction - Math.signum(correction) * EPS;
        }

        return offset;
    }

    /**
     * Finds where this bond's border at y = sign(angle)·w/2 crosses one straight side of a
     * neighbouring wedge. That side runs from half the neighbour's line width off its axis at this
     * atom to half the bold width off its axis at the far end. The far end is extended along the
     * neighbour's axis by that bond's own corner offset at its atom2.
     */
    private double calculateOffsetForTrapezoidWedge(
            AngleProvider angles, AngleId angle, BondConfigurer config) {
        MolBond otherBond = angles.getConnectingBond(angle);
        double angleValue = angles.getConnectionAngle(angle);
        Point2D[] otherBondEndPoints = config.getEndingPoints(otherBond);
        double otherBondLength = otherBondEndPoints[0].distance(otherBondEndPoints[1]);

        // A fresh provider at the neighbour's atom2 gives that far end's offsets through
        // calculateOffsetsAt.
        AngleProvider otherSideOfOtherBond = new AngleProvider(
                otherBond.getAtom2(), 
                BondGeometry.getConnectingBondsRelativeTangent(otherBond, otherBond.getAtom2()),
                config);

        double[] otherBondOffsets = calculateOffsetsAt(otherSideOfOtherBond, otherBond, config);
        double angleSignum = Math.signum(angleValue);
        // Index 1, the +w/2 corner, is used for a positive angle and index 0 otherwise.
        double relevantOtherBondOffsetValue = angleSignum > 0 ? otherBondOffsets[1] : otherBondOffsets[0];

        // The wedge's wide end and this bond both use the bold width.
        double otherBondBoldWidth = config.getBoldLineWidth();
        double otherBondNarrowWidth = config.getLineWidth(otherBond);
        double thisBondWidth = config.getBoldLineWidth();

        Point2D projectionOfOtherSideRelevantPointToBondLine = new Point2D.Double(
                Math.cos(angleValue) * (otherBondLength + relevantOtherBondOffsetValue),
                Math.sin(angleValue) * (otherBondLength + relevantOtherBondOffsetValue));

        Point2D otherSideRelevantPoint = new Point2D.Double(
                projectionOfOtherSideRelevantPointToBondLine.getX() + 
                 Math.cos(angleValue + angleSignum*Math.PI/2.0)*(otherBondBoldWidth/2),
                 projectionOfOtherSideRelevantPointToBondLine.getY() + 
                 Math.sin(angleValue + angleSignum*Math.PI/2.0)*(otherBondBoldWidth/2));

        Point2D thisSideRelevantPoint = new Point2D.Double(
                otherBondNarrowWidth/2*Math.cos(angleValue + angleSignum*Math.PI/2.0),
                otherBondNarrowWidth/2*Math.sin(angleValue + angleSignum*Math.PI/2.0));

        // Linear interpolation x = Px + (y − Py)/(Qy − Py)·(Qx − Px) at y = sign·w/2, with P at
        // this atom and Q at the far end, and the result is multiplied by the angle's sign.
        return angleSignum*( thisSideRelevantPoint.getX() +
                (angleSignum*thisBondWidth/2-thisSideRelevantPoint.getY())/(otherSideRelevantPoint.getY()-thisSideRelevantPoint.getY()) *
                (otherSideRelevantPoint.getX()-thisSideRelevantPoint.getX())
                );
    }

    /**
     * Returns the mitre's center point as the crossing of two border lines, one per neighbour.
     * Each line runs from half the neighbour's width at this atom to half its width at the other
     * atom, with the far end placed at −(cos θ, sin θ)·length.
     */
    private Point2D calculateCenterOffsetForTwoConnectingBond(
            AngleProvider angles, BondConfigurer configuration) {

        /* intersection between the facing border lines of the two connecting bonds */
        Point2D interSectionPoint = new Point2D.Double();
        double negativeAngle = angles.getConnectionAngle(AngleId.MAX_NEGATIVE);
        double positiveAngle = angles.getConnectionAngle(AngleId.MIN_POSITIVE);

        MolBond connectingBondOnNegativeSide = angles.getConnectingBond(AngleId.MAX_NEGATIVE);
        MolBond connectingBondOnPositiveSide = angles.getConnectingBond(AngleId.MIN_POSITIVE);
        // The widths at the two atoms differ when a bond is bold at only one of them, which tilts
        // its border line against its axis.
        double negativeSideThisSideBondWidth = getBondWidth(connectingBondOnNegativeSide, configuration, angles.atom);
        double negativeSideOtherSideBondWidth = getBondWidth(connectingBondOnNegativeSide, configuration, connectingBondOnNegativeSide.getOtherAtom(angles.atom));
        double positiveSideThisSideBondWidth = getBondWidth(connectingBondOnPositiveSide, configuration, angles.atom);
        double positiveSideOtherSideBondWidth = getBondWidth(connectingBondOnPositiveSide, configuration,  connectingBondOnPositiveSide.getOtherAtom(angles.atom));

        Point2D[] negativeSideBondEndPoints = configuration.getEndingPoints(connectingBondOnNegativeSide);
        double negativeSideBondLength = negativeSideBondEndPoints[0].distance(
                negativeSideBondEndPoints[1]);

        // A stereo neighbour is lengthened by the absolute value of an offset from
        // TriangleShapeCalculator for that bond: index 3 on the negative side, index 2 on the
        // positive side.
        if(angles.isStereoBondAt(AngleId.MAX_NEGATIVE)){
            double [] offsets = new TriangleShapeCalculator().getOffsets(connectingBondOnNegativeSide, configuration);
            negativeSideBondLength += Math.abs(offsets[3]);
        }

        Point2D line1Point2Projection = new Point2D.Double(
                -Math.cos(negativeAngle) * negativeSideBondLength,-Math.sin(negativeAngle) * negativeSideBondLength);

        Point2D[] positiveSideBondEndPoints = configuration.getEndingPoints(connectingBondOnPositiveSide);
        double positiveSideBondLength = positiveSideBondEndPoints[0].distance(positiveSideBondEndPoints[1]);

        if(angles.isStereoBondAt(AngleId.MIN_POSITIVE)){
            double [] offsets = new TriangleShapeCalculator().getOffsets(connectingBondOnPositiveSide, configuration);
            positiveSideBondLength += Math.abs(offsets[2]);
        }

        Point2D line2Point2Projection = new Point2D.Double(
                -Math.cos(positiveAngle) * positiveSideBondLength,-Math.sin(positiveAngle) * positiveSideBondLength);

        // Start points lie half the width at this atom from the origin, shifted by −(θ − π/2) for
        // the negative neighbour and by −(θ + π/2) for the positive one.
        Point2D line1Point1 = new Point2D.Double(
                -Math.cos(negativeAngle-Math.PI/2) * (negativeSideThisSideBondWidth/2),
                -Math.sin(negativeAngle-Math.PI/2) * (negativeSideThisSideBondWidth/2));
        Point2D line1Point2 = new Point2D.Double(
                line1Point2Projection.getX()-Math.cos(negativeAngle-Math.PI/2) * (negativeSideOtherSideBondWidth/2),
                line1Point2Projection.getY()-Math.sin(negativeAngle-Math.PI/2) * (negativeSideOtherSideBondWidth/2));
        Point2D line2Point1 = new Point2D.Double(
                -Math.cos(positiveAngle+Math.PI/2) * (positiveSideThisSideBondWidth/2),
                -Math.sin(positiveAngle+Math.PI/2) * (positiveSideThisSideBondWidth/2));
        Point2D line2Point2 = new Point2D.Double(
                line2Point2Projection.getX()-Math.cos(positiveAngle+Math.PI/2) * (positiveSideOtherSideBondWidth/2),
                line2Point2Projection.getY()-Math.sin(positiveAngle+Math.PI/2) * (positiveSideOtherSideBondWidth/2));

        double _11x = line1Point1.getX();
        double _11y = line1Point1.getY();
        double _12x = line1Point2.getX();
        double _12y = line1Point2.getY();
        double _21x = line2Point1.getX();
        double _21y = line2Point1.getY();
        double _22x = line2Point2.getX();
        double _22y = line2Point2.getY();

        double numerator = _21y - _11y + (_11x - _21x) * (_22y - _21y) / (_22x - _21x);
        double denominator = _12y - _11y - (_12x - _11x) / (_22x - _21x) * (_22y - _21y);
        double ratio = numerator / denominator;

        if (Double.valueOf(ratio).isInfinite() || Double.valueOf(ratio).isNaN()) {
            ratio = 0.0;
        }

        interSectionPoint.setLocation(
                _11x + ratio * (_12x - _11x), _11y + ratio * (_12y - _11y));

        return interSectionPoint;
    }
    
    /**
     * Stereo fitting is chosen only when the neighbour is stereo-flagged and its atom1 is one of
     * this bond's two atoms; otherwise ordinary one-side fitting applies. Both return the layout
     * that the negative-side branch of calculateOffsetsAt copies unchanged.
     */
    private double[] calculateOffsetsForAngle(
            AngleProvider angles, AngleId primaryAngle, 
            MolBond bond, BondConfigurer configuration, double baseBondWidth) {
        double [] offs = null;
        MolBond connectingBond = angles.getConnectingBond(primaryAngle);
        if(angles.isStereoBondAt(primaryAngle) &&
                (connectingBond.getAtom1() == bond.getAtom1() || connectingBond.getAtom1() == bond.getAtom2()) ) {
            offs = calculateSingleSideStereoFittingOffsets(bond, angles, primaryAngle, configuration);
        } else {
            offs = calculateSingleSideFittingOffsets(angles, primaryAngle, baseBondWidth, configuration);
        }
        return offs;
    }

    /**
     * Index 1 starts at base = cot(angle)·w/2 and index 0 at its negative, and both are then
     * pulled toward the neighbour's border by the width correction. Example, plain neighbour at
     * −2π/3, w = 4, line width 1: base ≈ 1.155, correction ≈ −0.577, result ≈ (−0.577, 1.732,
     * 0.577, 0).
     */
    private double[] calculateSingleSideFittingOffsets(
            AngleProvider angles, AngleId primaryAngle, 
            double baseBondWidth, BondConfigurer configuration) {
        double[] retval = new double[4];

        double baseOffset = calculateOffsetBase(
                angles.getConnectionAngle(primaryAngle), baseBondWidth);

        double offsetCorrection = 0.0;
        double alternativeOffsetCorrection = 0.0;

        // With a bold nearest neighbour and another bond further out on the same side, corner 0 is
        // fitted to that outer bond, the side pair, using its angle and its width correction.
        if(angles.bondCountOnSideOf(primaryAngle) > 1 &&
                angles.isBoldBondAt(primaryAngle)) {
            retval[0] = -1.0*calculateOffsetBase(
                    angles.getConnectionAngle(primaryAngle.getSidePair()), baseBondWidth);

            alternativeOffsetCorrection = calculateOffsetCorrection(
                    angles.getConnectionAngle(primaryAngle.getSidePair()), 
                    getBondWidth(angles.getConnectingBond(primaryAngle.getSidePair()), configuration, angles.atom));
        } else {
            retval[0] = -1.0*baseOffset;
        }

        offsetCorrection = calculateOffsetCorrection(
                angles.getConnectionAngle(primaryAngle), 
                getBondWidth(angles.getConnectingBond(primaryAngle), configuration, angles.atom));

        retval[1] = baseOffset;

        if(!angles.isBoldBondAt(primaryAngle)) {
            // A zero alternative correction means no side-pair fitting took place, so the primary
            // neighbour's correction is used. A non-bold neighbour pulls both corners back and
            // puts the center x at −correction.
            retval[0] -= alternativeOffsetCorrection == 0.0 ? offsetCorrection : alternativeOffsetCorrection;
            retval[1] -= offsetCorrection;
            retval[2] = -offsetCorrection;
        } else {
            // Bold neighbour: corner 1 advances by the correction, EPS nudges both corners, and
            // the center sits at −sign(angle)·EPS.
            retval[0] -= alternativeOffsetCorrection == 0.0 ? offsetCorrection : alternativeOffsetCorrection;
            retval[0] += Math.signum(retval[0])*EPS;
            retval[1] += offsetCorrection - Math.signum(offsetCorrection)*EPS;
            retval[2] = - Math.signum(angles.getConnectionAngle(primaryAngle))*EPS;
        }

        return retval;
    }

    /**
     * The neighbour's far corner (X, Y) is found as in the trapezoid case but shifted half the
     * bold width to the other side of its axis. Corner 1 is then w·X/(Y + sign·boldWidth/2) and
     * the center x is half of that; corner 0 and the center y stay at zero, with EPS subtracted
     * where it appears.
     */
    private double[] calculateSingleSideStereoFittingOffsets(
            MolBond thisBond, AngleProvider angles, AngleId angle,
            BondConfigurer config) {
        MolBond otherBond = angles.getConnectingBond(angle);
        double angleValue = angles.getConnectionAngle(angle);
        Point2D[] otherBondEndPoints = config.getEndingPoints(otherBond);
        double otherBondLength = otherBondEndPoints[0].distance(otherBondEndPoints[1]);

        AngleProvider otherSideOfOtherBond = new AngleProvider(
                otherBond.getAtom2(), 
                BondGeometry.getConnectingBondsRelativeTangent(otherBond, otherBond.getAtom2()),
                config);

        double[] otherBondOffsets = calculateOffsetsAt(otherSideOfOtherBond, otherBond,config);
        double angleSignum = Math.signum(angleValue);
        double relevantOtherBondOffsetValue = angleSignum > 0 ? otherBondOffsets[1] : otherBondOffsets[0];

        double otherBondBoldWidth = config.getBoldLineWidth();
        double thisBondWidth = config.getBoldLineWidth();

        Point2D projectionOfOtherSideRelevantPointToBondLine = new Point2D.Double(
                Math.cos(angleValue) * (otherBondLength + relevantOtherBondOffsetValue),
                Math.sin(angleValue) * (otherBondLength + relevantOtherBondOffsetValue));

        Point2D otherSideRelevantPoint = new Point2D.Double(
                projectionOfOtherSideRelevantPointToBondLine.getX() + 
                 Math.cos(angleValue - angleSignum*Math.PI/2.0)*(otherBondBoldWidth/2),
                 projectionOfOtherSideRelevantPointToBondLine.getY() + 
                 Math.sin(angleValue - angleSignum*Math.PI/2.0)*(otherBondBoldWidth/2));


        double[] retval = new double[4];

        retval[0] = 0 - EPS;
        retval[1] = thisBondWidth*otherSideRelevantPoint.getX()/
                (otherSideRelevantPoint.getY()+angleSignum*(otherBondBoldWidth/2))-EPS;
        retval[2] = (thisBondWidth/2)*otherSideRelevantPoint.getX()/
                (otherSideRelevantPoint.getY()+angleSignum*(otherBondBoldWidth/2))-EPS;
        retval[3] = 0;

        return retval;
    }

    /**
     * Computes cot(angle)·w/2 through tan(π/2 − angle). Angles within 1e-6 of ±π, a straight
     * continuation, give 0, as does π/2; π/4 gives w/2.
     */
    private double calculateOffsetBase(double angle, double bondWidth) {
        if(Math.abs(Math.abs(angle)-Math.PI) < 0.000001) {
            return 0.0;
        }
        return Math.tan(Math.PI/2.0-angle)*bondWidth/2.0;
    }

    /**
     * Gives (width/2)/sin(angle), e.g. 0.5 for width 1 at π/2 and ≈ 0.577 at 2π/3. It is negative
     * for negative angles and 0 near ±π.
     */
    private double calculateOffsetCorrection(double angle, double connectingBondWidth) {
        if(Math.abs(Math.abs(angle)-Math.PI) < 0.000001) {
            return 0.0;
        }
        return connectingBondWidth/2.0/Math.sin(angle);
    }

    /**
     * A null bond counts as zero width. The bold test is made per atom, so one bond can report
     * different widths at its two ends.
     */
    protected double getBondWidth(MolBond bond, BondConfigurer configuration, MolAtom atom) {
        if(bond == null) {
            return 0.0;
        }
        if(BondTypeUtil.isConsideredBoldBondAtAtom(bond, atom)) {
            return configuration.getBoldLineWidth();
        } else {
            return configuration.getLineWidth(bond);
        }
    }
        
    /**
     * Names the four extremes an AngleProvider records: the smallest and largest angle on the
     * positive side and on the negative side.
     */
    private enum AngleId {
        MIN_POSITIVE, MAX_POSITIVE, MIN_NEGATIVE,MAX_NEGATIVE;

        /**
         * Maps each extreme to the other extreme on the same side, e.g. MIN_POSITIVE to
         * MAX_POSITIVE.
         */
        public AngleId getSidePair() {
            switch (this) {
            case MAX_NEGATIVE: return MIN_NEGATIVE;
            case MAX_POSITIVE: return MIN_POSITIVE;
            case MIN_NEGATIVE: return MAX_NEGATIVE;
            case MIN_POSITIVE: return MAX_POSITIVE;
            default: return null;
            }
        }
    }
    
    /**
     * angles[i] belongs to atom.getBond(i). After construction it holds how many filtered bonds
     * lie on each side and the position of the smallest and largest angle per side. Positions
     * start at −1, so the accessors check the counts before using them.
     */
    protected class AngleProvider {

        private MolAtom atom;
        private double[] angles;
        private BondConfigurer bondDrawingConfiguration;

        private int positiveCount = 0;
        private int negativeCount = 0;

        private int maxNegativeValueIdx = -1;
        private int minNegativeValueIdx = -1;
        private int maxPositiveValueIdx = -1;
        private int minPositiveValueIdx = -1;

        public AngleProvider(MolAtom atom, double[] angles, BondConfigurer configuration) {
            this.angles = angles;
            this.atom = atom;
            this.bondDrawingConfiguration = configuration;

            // Starts from every bond position, then filters them and gathers the extremes.
            int[] indices = new int[angles.length];

            for(int i=0;i<angles.length;i++) {
                indices[i] = i;
            }

            initialize(preFilterIndices(indices));
        }

        /**
         * When any bold bond with a non-zero angle exists, every non-bold bond is removed, and any
         * bond failing isFittingToBond is removed as well. Because retval shrinks while i walks
         * the original array, the current element sits at i − j, where j counts the removals so
         * far.
         */
        private int[] preFilterIndices(int[] indices) {

            boolean hasBoldBond = hasBoldBond(indices);
            int[] retval = indices;
            int j=0;
            for(int i=0;i<indices.length;i++) {
                if(hasBoldBond && !isBoldBondAtIndex(indices[i])
                        || !isFittingToBond(atom,atom.getBond(indices[i]))){
                    retval = copyArrayWithoutElementAt(retval, i-j);
                    j++;
                }
            }
            return retval;
        }

        /**
         * The counts are reset here; gatherNamedAngles overwrites the extreme positions for each
         * side that gets at least one bond.
         */
        private void initialize(int[] indices) {

            negativeCount = 0;
            positiveCount = 0;
            gatherNamedAngles(indices);

            // Two bold bonds on the negative side closer than 7.5° (≈ 0.131 rad) are treated as
            // one: the one nearer zero is removed and gathering runs again on the shorter list.
            if(negativeCount > 1 && Math.abs(
                    angles[maxNegativeValueIdx] - angles[minNegativeValueIdx])<7.5/180*Math.PI &&
                    isBoldBondAtIndex(maxNegativeValueIdx) && 
                    isBoldBondAtIndex(minNegativeValueIdx)) {
                int idx = searchValueIdx(indices, maxNegativeValueIdx);
                initialize(copyArrayWithoutElementAt(indices, idx));
            }

            // Same merge on the positive side, dropping the smallest positive angle.
            if(positiveCount > 1 && Math.abs(
                    angles[minPositiveValueIdx] - angles[maxPositiveValueIdx])<7.5/180*Math.PI &&
                    isBoldBondAtIndex(minPositiveValueIdx) && 
                    isBoldBondAtIndex(maxPositiveValueIdx)) {
                int idx = searchValueIdx(indices, minPositiveValueIdx);
                initialize(copyArrayWithoutElementAt(indices, idx));
            }
        }

        /**
         * Bonds within 7.5° of the axis are skipped. Non-bold bonds within 7.5° of ±π are skipped
         * too, while bold ones there are kept. The starting bounds ±Double.MIN_VALUE lie just
         * beyond zero, so the first accepted angle on a side sets both its min and its max.
         */
        private void gatherNamedAngles(int[] indices) {
            double maxNegative = -Double.MAX_VALUE;
            double minPositive = Double.MAX_VALUE;
            double minNegative = -Double.MIN_VALUE;
            double maxPositive = Double.MIN_VALUE;

            for(int i=0;i<indices.length;i++) {
                if(isBoldBondAtIndex(indices[i]) && Math.abs(angles[indices[i]]) > 7.5/180*Math.PI ||
                   !isBoldBondAtIndex(indices[i]) && Math.abs(angles[indices[i]]) > 7.5/180*Math.PI && Math.abs(angles[indices[i]]) < 172.5/180*Math.PI) {
                    if(angles[indices[i]] < 0 && angles[indices[i]] > maxNegative) {
                        maxNegative = angles[indices[i]];
                        maxNegativeValueIdx = indices[i];
                    }
                    if(angles[indices[i]] < 0 && angles[indices[i]] < minNegative) {
                        minNegative = angles[indices[i]];
                        minNegativeValueIdx = indices[i];
                    }
                    if(angles[indices[i]] > 0 && angles[indices[i]] > maxPositive) {
                        maxPositive = angles[indices[i]];
                        maxPositiveValueIdx = indices[i];
                    }
                    if(angles[indices[i]] > 0 && angles[indices[i]] < minPositive) {
                        minPositive = angles[indices[i]];
                        minPositiveValueIdx = indices[i];
                    }
                    if(angles[indices[i]] < 0) {
                        negativeCount++;
                    }

                    if(angles[indices[i]] > 0) {
                        positiveCount++;
                    }
                }
            }
        }

        /**
         * Position of value in values, or −1 if it is absent.
         */
        private int searchValueIdx(int[] values, int value) {
            for(int i=0;i<values.length;i++) {
                if(values[i] == value) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Angle 0.0 is excluded, so a bold bond at exactly 0 does not switch the filter to
         * bold-only.
         */
        private boolean hasBoldBond(int[] indices) {
            for(int i=0;i<indices.length;i++) {
                if(isBoldBondAtIndex(indices[i]) && angles[indices[i]] != 0.0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * i is a bond position on the atom, not an index into a filtered list.
         */
        private boolean isBoldBondAtIndex(int i) {
            return BondTypeUtil.isConsideredBoldBondAtAtom(atom.getBond(i),atom);
        }

        /**
         * Rejects a null bond, a type-2 bond whose DoubleBondAlignment is ALIGN_CENTER, flags with
         * both 0x30 bits set, flags with any 0xc0 bit set unless 0x100 is also set, and
         * SINGLE_OR_DOUBLE bonds. It also rejects coordinate bonds unless the style is SOLID or
         * this atom is their atom1, and ANY bonds whose style, with AUTO resolved from the bond's
         * properties, is not SOLID.
         */
        private boolean isFittingToBond(MolAtom atom, MolBond target) {
            if (target == null) {
                return false;
            }
            boolean retval = true;
            retval &= (target.getType() == 2 && DoubleBondAlignment.Value.ALIGN_CENTER == DoubleBondAlignment.getAlignmentOf(target, bondDrawingConfiguration.isLabel1Visible(target), bondDrawingConfiguration.isLabel2Visible(target))) ? false : true;
            retval &= (target.getFlags() & 0x30) == 48 ? false : true;
            retval &= ((target.getFlags() & 0xc0) == 0 || (target.getFlags() & 0x100) != 0) ? true : false;
            BondType t = target.getBondType();
            retval &= t == BondType.SINGLE_OR_DOUBLE ? false : true;
            retval &= t != BondType.COORDINATE || bondDrawingConfiguration.getCoordinateBondStyle() == CoordinateBondStyle.SOLID || target.getAtom1() == atom;
            if (t == BondType.ANY) {
                AnyBondStyle s = bondDrawingConfiguration.getAnyBondStyle();
                if (s == AnyBondStyle.AUTO) {
                    s = AnyBondStyle.getStyleFromPropertiesOf(target);
                }
                retval &= s == AnyBondStyle.SOLID;
            }
            return retval;
        }

        /**
         * Returns a new array one element shorter, copying the parts before and after idx; idx
         * must be a valid position.
         */
        private int[] copyArrayWithoutElementAt(int[] array, int idx) {
            int[] retval = new int[array.length-1];
            System.arraycopy(array, 0, retval, 0, idx);
            System.arraycopy(array, idx+1, retval, idx, array.length - idx - 1);
            return retval;
        }

        /**
         * The MIN and MAX extremes on one side report the same count.
         */
        public int bondCountOnSideOf(AngleId id) {
            switch(id) {
            case MAX_NEGATIVE: return negativeCount;
            case MAX_POSITIVE: return positiveCount;
            case MIN_NEGATIVE: return negativeCount;
            case MIN_POSITIVE: return positiveCount;
            default: return 0;
            }
        }

        /**
         * Returns null for an empty side; otherwise the bond at the stored extreme position.
         */
        public MolBond getConnectingBond(AngleId id) {
            switch(id) {
            case MAX_NEGATIVE: return negativeCount > 0 ? atom.getBond(maxNegativeValueIdx) : null;
            case MAX_POSITIVE: return positiveCount > 0 ? atom.getBond(maxPositiveValueIdx) : null;
            case MIN_NEGATIVE: return negativeCount > 0 ? atom.getBond(minNegativeValueIdx) : null;
            case MIN_POSITIVE: return positiveCount > 0 ? atom.getBond(minPositiveValueIdx) : null;
            default: return null;
            }
        }

        /**
         * Relative angle in radians of that extreme, or 0.0 for an empty side; its sign tells the
         * sides apart.
         */
        public double getConnectionAngle(AngleId id) {
            switch(id) {
            case MAX_NEGATIVE: return negativeCount > 0 ? angles[maxNegativeValueIdx] : 0.0;
            case MAX_POSITIVE: return positiveCount > 0 ? angles[maxPositiveValueIdx] : 0.0;
            case MIN_NEGATIVE: return negativeCount > 0 ? angles[minNegativeValueIdx] : 0.0;
            case MIN_POSITIVE: return positiveCount > 0 ? angles[minPositiveValueIdx] : 0.0;
            default: return 0.0;
            }
        }
        
        /**
         * False for an empty side.
         */
        public boolean isBoldBondAt(AngleId id) {
        	MolBond b = getConnectingBond(id);
        	if(b == null) {
        		return false;
        	}
        	return BondTypeUtil.isConsideredBoldBondAtAtom(b,this.atom);
        }
        
        /**
         * Unlike isBoldBondAt there is no null guard here, so callers use it only when that side
         * holds a bond.
         */
        public boolean isSingleBondLikeAt(AngleId id) {
        	MolBond b = getConnectingBond(id);
        	return !BondTypeUtil.isConsideredBoldBondAtAtom(b, atom);
        }
        
        /**
         * Any bit of 0x30 set counts as stereo. The flags are read directly, so the side must hold
         * a bond.
         */
        public boolean isStereoBondAt(AngleId id) {
            MolBond b = getConnectingBond(id);
            return (b.getFlags() & 0x30) != 0;
        }
    }
}
