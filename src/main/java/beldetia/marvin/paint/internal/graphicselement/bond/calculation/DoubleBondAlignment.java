package beldetia.marvin.paint.internal.graphicselement.bond.calculation;

import beldetia.marvin.paint.internal.util.BondTypeUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.BitSet;

/**
 * This class determines whether a two-line double bond
 * should be centered, drawn on the left or the right.
 * 
 * If the bond has the bond alignment property set, then it has a predefined alignment. Otherwise
 * the alignment is calculated from the surroundings of the bond.
 * 
 */
public class DoubleBondAlignment {

    // constant for checking if two angles are similar
    private static final double MAX_ANGLE_CONSIDERED_HORIZONTAL = Math.PI / 180.0;

    /**
     * The possible alignments of a two-line double bond.
     */
    public enum Value {
        ALIGN_LEFT, ALIGN_RIGHT, ALIGN_CENTER
    }

    /**
     * This is the API method for this class, use it to get the appropriate {@link Value}.
     */
    public static Value getAlignmentOf(MolBond bond, boolean isLabel1Visible, boolean isLabel2Visible) {
        if (bond.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_BOND_ALIGNMENT.toString()) != null) {
            // A stored alignment wins over every geometric rule; its string must exactly match an
            // enum constant name, otherwise valueOf throws IllegalArgumentException.
            return Value.valueOf((String) bond.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_BOND_ALIGNMENT.toString()));
        } else if (canBeCenteredBasedOnBondType(bond) && 
                (isCenteredBasedOnProperties(bond, isLabel1Visible, isLabel2Visible) || isCenteredBasedOnConnections(bond))) {
            return Value.ALIGN_CENTER;
        } else {
            return calculateAlignment(bond);
        }
    }

    /**
     * Find the appropriate alignment based on the number of rings it is part of and if it is a part of
     * more than one, which of them is more important.
     */
    private static Value calculateAlignment(MolBond bond) {
        int[] rings = ringIndicesOfBond(bond);
        // Only the first two SSSR rings holding the bond are considered; a bond shared by three or
        // more rings is handled like one in two.
        if (rings[0] != -1) {
            if (rings[1] != -1) {
                return calculateAlignmentInTwoRings(bond, rings);
            } else {
                return getAlignmentOfPoint(bond, 
                        calcGeometricCenter(bond.getParent(), bond.getParent().getSSSR()[rings[0]]));
            }
        } else {
            Value alignment = getAlignmentBasedOnConnectingBonds(bond);
            // CENTER from the neighbours means they balance or there are none; the bond direction
            // then picks a side, so this method never returns CENTER from that branch.
            if (alignment == Value.ALIGN_CENTER) {
                return getAlignmentBasedOnBondDirection(bond);
            } else {
                return alignment;
            }
        }
    }

    /**
     * Decides the alignment from the direction of the bond.
     * This is used to distinguish between the two bond alignments in case
     * the surroundings of the bond do not decide.
    */
    private static Value getAlignmentBasedOnBondDirection(MolBond bond) {
        double angle = Math.atan2(bond.getAtom2().getY() - bond.getAtom1().getY(), 
                bond.getAtom2().getX() - bond.getAtom1().getX());
        // Orients by which atom is lower so that the chosen side stays the same whichever atom is
        // listed first; an exactly horizontal bond (within 1e-6) falls to the x comparison below.
        if (bond.getAtom1().getY() < bond.getAtom2().getY()) {
            return (Math.signum(angle) <= 0) ? Value.ALIGN_RIGHT : Value.ALIGN_LEFT;
        } else {
            if (Math.abs(bond.getAtom1().getY() - bond.getAtom2().getY()) < 1e-6) {
                if (bond.getAtom1().getX() < bond.getAtom2().getX()) {
                    return (Math.signum(angle) <= 0) ? Value.ALIGN_RIGHT : Value.ALIGN_LEFT;
                } else {
                    // For a horizontal bond pointing in -x, atan2 gives +PI (or -PI for a -0.0
                    // dy), so this normally yields RIGHT, matching the +x case where signum 0 also
                    // gives RIGHT.
                    return (Math.signum(angle) < 0) ? Value.ALIGN_LEFT : Value.ALIGN_RIGHT;
                }
            } else {
                return (Math.signum(angle) <= 0) ? Value.ALIGN_LEFT : Value.ALIGN_RIGHT;
            }
        }
    }

    // return the indices of at most two SSSR rings containing the bond, -1 where there is none
    private static int[] ringIndicesOfBond(MolBond bond) {
        int[] retval = new int[] {-1, -1};
        int j = 0;
        MoleculeGraph parent = bond.getParent();
        if (parent != null) {
            BitSet[] sssr = parent.getSSSRBondsAsBitSet();
            // Stops after two matches; indexOf is re-evaluated per ring, and a bond not in the
            // parent gives -1, which BitSet.get rejects with an exception.
            for (int i = 0; i < sssr.length && j < 2; i++) {
                if (sssr[i].get(parent.indexOf(bond))) {
                    retval[j++] = i;
                }
            }
        }
        return retval;
    }


    // if bond belongs to more than one, then determine which of them is more characteristic
    private static Value calculateAlignmentInTwoRings(MolBond bond, int[] ringIndices) {
        int[][] sssr = bond.getParent().getSSSR();
        Value v = getAlignmentBasedOnAtomCountsInRings(bond, ringIndices, sssr);
        if (v == null) {
            v = getAlignmentBasedOnSimilarBondsInRings(bond, ringIndices, sssr);
        }
        // LEFT is the fixed tie-break when neither ring size nor similar-bond counts decide.
        return (v != null) ? v : Value.ALIGN_LEFT;
    }

    // try to decide which ring is more characteristic by examining the number of similar
    // bonds within the rings
    private static Value getAlignmentBasedOnSimilarBondsInRings(MolBond bond, int[] ringIndices, int[][] sssr) {
        int similarBondCountInRing0 = getNumberOfSimilarBondsInRing(bond, ringIndices[0]);
        int similarBondCountInRing1 = getNumberOfSimilarBondsInRing(bond, ringIndices[1]);
        // The ring with more bonds of the same type as this one wins; the bond itself is counted
        // in both, so it does not change the comparison.
        if (similarBondCountInRing0 < similarBondCountInRing1) {
            return getAlignmentOfPoint(bond, 
                    calcGeometricCenter(bond.getParent(), sssr[ringIndices[1]]));
        } else if (similarBondCountInRing0 > similarBondCountInRing1) {
            return getAlignmentOfPoint(bond, 
                    calcGeometricCenter(bond.getParent(), sssr[ringIndices[0]]));
        }
        return null;
    }

    // try to decide which ring is more characteristic by examining the number of atoms - it assumes
    // a six-membered ring is more important
    private static Value getAlignmentBasedOnAtomCountsInRings(MolBond bond, int[] ringIndices, int[][] sssr) {
        // Only decides when exactly one of the two rings has six atoms; two six-rings or two other
        // sizes fall through to the similar-bond count.
        if (sssr[ringIndices[0]].length == 6 && sssr[ringIndices[1]].length != 6) {
            return getAlignmentOfPoint(bond, 
                    calcGeometricCenter(bond.getParent(), sssr[ringIndices[0]]));
        } else if (sssr[ringIndices[0]].length != 6 && sssr[ringIndices[1]].length == 6) {
            return getAlignmentOfPoint(bond, 
                    calcGeometricCenter(bond.getParent(), sssr[ringIndices[1]]));
        }
        return null;
    }

    // count the similar bonds within a ring
    private static int getNumberOfSimilarBondsInRing(MolBond bond, int ringIndex) {
        BitSet bondSSSR = bond.getParent().getSSSRBondsAsBitSet()[ringIndex];
        int sameBondCountInRing = 0;
        // BitSet.length() is one past the highest set bit, so all ring bonds are visited.
        for (int i = 0; i < bondSSSR.length(); i++) {
            if (bondSSSR.get(i)) {
                if (bond.getParent().getBond(i).getType() == bond.getType()) {
                    sameBondCountInRing++;
                }
            }
        }
        return sameBondCountInRing;
    } 

    // decide the alignment by the positions of the bonds attached to the atoms of the bond
    private static Value getAlignmentBasedOnConnectingBonds(MolBond bond) {
        int i = 0;
        // Atom2 is summed before atom1, but addition order does not change the result; each
        // neighbour counts +1 if left of the bond, otherwise -1.
        i = calculateAlignmentSumFor(bond, bond.getAtom2(), i);
        i = calculateAlignmentSumFor(bond, bond.getAtom1(), i);
        // A positive sum means more neighbours on the left, so the double line is drawn on the
        // left, toward them.
        return i == 0 ? Value.ALIGN_CENTER :
            i < 0 ? Value.ALIGN_RIGHT :
                Value.ALIGN_LEFT;
    }

    // decide which side is more important by the bonds attached to a given atom
    private static int calculateAlignmentSumFor(MolBond bond, MolAtom atom1, int i) {
        int k = i;
        for (MolBond b : atom1.getBondArray()) {
            if (bond != b) {
                if (getAlignmentOfPoint(bond, b.getOtherAtom(atom1).getLocation().toPoint2D()) 
                        == Value.ALIGN_LEFT) {
                    k++;
                } else if (bond != b){
                    k--;
                }
            }
        }
        return k;
    }

    // returns the geometric center of the ring
    private static Point2D calcGeometricCenter(MoleculeGraph mol, int[] atomIndices) {
        double x = 0.0;
        double y = 0.0;
        int length = atomIndices.length;
        int i = 0;
        for (i = 0; i < length; i++) {
            x += mol.getAtom(atomIndices[i]).getLocation().x;
            y += mol.getAtom(atomIndices[i]).getLocation().y;
        }
        // An empty ring would give NaN coordinates; SSSR rings always have atoms, so this is not
        // reached in the calls here.
        return new Point2D.Double( x/length, y/length);
    }

    // determines whether point interest is right sided or left sided from  base
    // the algorithm transforms point so base becomes y=0
    private static Value getAlignmentOfPoint(MolBond base, Point2D interest) {
        Point2D startPoint = base.getAtom1().getLocation().toPoint2D();  
        Point2D endPoint = base.getAtom2().getLocation().toPoint2D();
        double phi = Math.atan2(endPoint.getY() - startPoint.getY(), 
                endPoint.getX() - startPoint.getX());
        AffineTransform transform = AffineTransform.getRotateInstance(-phi);
        // The interest point is overwritten in place with its coordinates relative to atom1 in a
        // frame where the bond runs along the positive x axis; callers pass fresh points, so no
        // shared location is changed.
        transform.transform(new Point2D.Double(interest.getX() - startPoint.getX(), 
                interest.getY()-startPoint.getY()), interest);
        // Negated so that a point on the positive-y side of the bond line (rotated frame) gives a
        // negative value and maps to ALIGN_LEFT; for example, a rotated point (1, 1) gives tangent
        // -PI/4, so LEFT.
        double tangent = -Math.atan2(interest.getY(), interest.getX());
        // Points within 0.001 rad of the bond line, either beyond atom2 or on its extension, count
        // as neither side; an angle near PI is not caught here, so a point behind atom1 is classed
        // by the sign of a value near +-PI.
        if (Math.abs(tangent) < 0.001) {
            return Value.ALIGN_CENTER;
        } else {
            return (int) Math.signum(tangent) == 1 ? Value.ALIGN_RIGHT : Value.ALIGN_LEFT;
        }
    }

    // if a bond can be centered (opposing to the other alignments)
    private static boolean canBeCenteredBasedOnBondType(MolBond bond) {
        return !isAromaticTypeBond(bond.getType()) && !bond.isBold() && !bond.isHashed();
    }

    // if there is no information explicitly specified that the bond should be aligned in a certain way
    // it checks if the atoms around the bond provide indication for centering
    private static boolean isCenteredBasedOnConnections(MolBond bond) {

        return isCenteredBasedOnConnectingBondTypes(bond)
            || isCenteredBasedOnConnectingBondAngles(bond)
            || isCenteredBasedOnBondCount(bond);
    }

    // the bond should be centered if it is not drawn as a double line or
    // the labels of its atoms are displayed, ie. -> S
    private static boolean isCenteredBasedOnProperties(MolBond bond, boolean isLabel1Visible,
            boolean isLabel2Visible) {
        if (!BondTypeUtil.isDoubleLine(bond) || isCenteredBasedOnLabelVisibility(bond, isLabel1Visible, isLabel2Visible)) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isCenteredBasedOnLabelVisibility(MolBond bond, boolean isLabel1Visible,
            boolean isLabel2Visible) {
        boolean bothAtomLabelVisible = isLabel1Visible && isLabel2Visible; 
        // A terminal atom paired with a visible label on the other atom centers the bond, for
        // example a C=O whose O label is shown.
        boolean atom1TerminalAtom2Visible = isTerminalAtom(bond.getAtom1()) && isLabel2Visible;
        boolean atom2TerminalAtom1Visible = isTerminalAtom(bond.getAtom2()) && isLabel1Visible;
        if (bothAtomLabelVisible || atom1TerminalAtom2Visible || atom2TerminalAtom1Visible) {
            return true;
        }
        return false;
    }



    // checks whether the atom has only one bond
    private static boolean isTerminalAtom(MolAtom atom) {
        // Counts the bond itself, so 1 means the given bond is the atom's only bond.
        return atom.getBondCount() == 1;
    }

    // checks whether exactly one other bond is connected at the given atom
    // (as opposed to the case when 2 or more other bonds are attached)
    private static boolean isOneBondConnectingAt(MolAtom atom) {
        // Two bonds at the atom means the given bond plus exactly one other.
        return atom.getBondCount() == 2;
    }

    private static boolean isMoreThanOneBondConnectingAt(MolAtom atom) {
        return atom.getBondCount() > 2;
    }

    // two-line double bond should be centered if both atoms are terminal atoms, or
    // one of them is terminal and at the other one more than one bond is connected
    private static boolean isCenteredBasedOnBondCount(MolBond bond) {
        boolean bothAtomIsTerminal = isTerminalAtom(bond.getAtom1())
            && isTerminalAtom(bond.getAtom2());
        // Terminal at one end with a branch point at the other, for example a carbonyl O on a ring
        // carbon, centers the bond.
        boolean atom1IsTerminalAtom2HasMoreConnections = isTerminalAtom(bond.getAtom1()) 
            && isMoreThanOneBondConnectingAt(bond.getAtom2());
        boolean atom2IsTerminalAtom1HasMoreConnections = isTerminalAtom(bond.getAtom2())
            && isMoreThanOneBondConnectingAt(bond.getAtom1());
        return atom1IsTerminalAtom2HasMoreConnections
            || atom2IsTerminalAtom1HasMoreConnections
            || bothAtomIsTerminal;
    }

    // checks whether at any of the atoms another bond of the same type as the given bond is connected
    private static boolean isCenteredBasedOnConnectingBondTypes(MolBond bond) {
        boolean ret = false;
        ret |= haveSameConnectingBondType(bond.getAtom1(), bond);
        ret |= haveSameConnectingBondType(bond.getAtom2(), bond);
        return ret;
    }

    private static boolean haveSameConnectingBondType(MolAtom atom, MolBond bond) {
        for (MolBond b : atom.getBondArray()) {
            // Any neighbouring bond of the same type, for example a cumulated C=C=C, centers the
            // bond.
            if (b != bond && b.getType() == bond.getType()) {
                return true;
            }
        }
        return false;
    }

    // checks if 
    // 1. one of the atoms of the bond is an ending atom (terminal vertex), and the angle between
    // the given bond and the single connecting bond at the other atom is 180 degree (the two bonds form a line )
    // 2. exactly one other bond connects at each atom of the bond, and both of them
    // form a line with the given bond
    private static boolean isCenteredBasedOnConnectingBondAngles(MolBond bond) {
        boolean atom1IsTerminalAtom2ConnectionIsInline = isTerminalAtom(bond.getAtom1())
            && isOneBondConnectingAt(bond.getAtom2())
            && isConnectingBondHaveSameTangent(bond, bond.getAtom2());
        boolean atom2IsTerminalAtom1ConnectionIsInline = isTerminalAtom(bond.getAtom2())
            && isOneBondConnectingAt(bond.getAtom1())
            && isConnectingBondHaveSameTangent(bond, bond.getAtom1());
        boolean bothAtomHasOneConnection = isOneBondConnectingAt(bond.getAtom1())
            && isOneBondConnectingAt(bond.getAtom2());
        boolean bothAtomHaveOneConnectionInLine =  bothAtomHasOneConnection
            && isConnectingBondHaveSameTangent(bond, bond.getAtom1())
            && isConnectingBondHaveSameTangent(bond, bond.getAtom2());
        return atom1IsTerminalAtom2ConnectionIsInline
            || atom2IsTerminalAtom1ConnectionIsInline
            || bothAtomHaveOneConnectionInLine;
    }

    // checks whether the bond connecting at the given atom is in line with the given bond
    private static boolean isConnectingBondHaveSameTangent(MolBond bond, MolAtom atAtom) {
        double tangentOfBond = BondGeometry.getConnectingBondsRelativeTangent(bond, atAtom)[0];
        // Uses only the first relative tangent, which is meaningful because callers first ensure
        // exactly one other bond at the atom; the bonds count as collinear when within 1 degree of
        // PI.
        return (Math.PI - Math.abs(tangentOfBond)) < MAX_ANGLE_CONSIDERED_HORIZONTAL;
    }

    private static boolean isAromaticTypeBond(int bondType) {
        return (bondType == MolBond.AROMATIC || bondType == MolBond.SINGLE_OR_AROMATIC || bondType == MolBond.DOUBLE_OR_AROMATIC);
    }
}
