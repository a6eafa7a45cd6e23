/*
 * Compares two drawing objects attribute by attribute and returns a message for the first
 * difference found, or null when none is found. The factory's diff handles nulls, requires both
 * objects to have the same runtime class and, unless told to ignore it, the same selection state.
 * It then picks a nested differ that matches the object's type. Each differ calls its parent's
 * diff first, so checks run from general ones (colours) to specific ones (thickness, points,
 * subtype fields) and stop at the first mismatch. Polyline points and electron-flow other ends are
 * compared through new factory instances that carry the same ignoreSelection flag.
 */
package beldetia.core.util.differ;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;

import java.util.SortedMap;
import java.util.TreeMap;

class MObjectDifferFactory {

    /**
     * Holds the differ chosen by the latest diff call. It is replaced on each call that gets past
     * the null, type and selection checks, and is read only inside diff.
     */
    protected MObjectDiffer differ = null;
    /**
     * When true, diff skips the isSelected check. The nested differs are inner classes, so they
     * read this same flag and pass it on to the factories they create for points and other ends.
     */
    protected boolean ignoreSelection = false;

    public void ignoreSelection(boolean ignore) {
        ignoreSelection = ignore;
    }

    //will return null if equal or a difference string
    String diff(MObject obj1, MObject obj2) {
        // Two nulls count as equal. Exactly one null gives a "mobject" message saying which side
        // is null, so every later step can dereference both objects.
        if (obj1 == null && obj2 == null) {
            return null;
        } else if (obj1 == null || obj2 == null) {
            return obj1 == null ? DifferUtils.getAttributeDifferenceString("mobject", "null", "not null") : DifferUtils.getAttributeDifferenceString("mobject", "not null", "null");
        }
        // Requiring the exact same runtime class is what lets each differ cast obj2 to the type
        // that was tested on obj1. For example, an MRectangle compared with a plain MPolyline
        // stops here and reports both class names.
        if (!compareType(obj1, obj2)) {
            return DifferUtils.getAttributeDifferenceString("mobject dynamic type", obj1.getClass().getName(), obj2.getClass().getName());
        }
        // Selection is checked before any drawn attribute, so two objects that differ in both
        // selection and colour report only the selection.
        if (!ignoreSelection) {
            if (!compareSelection(obj1, obj2)) {
                return DifferUtils.getAttributeDifferenceString("selection", obj1.isSelected(), obj2.isSelected());
            }
        }
        // Subtypes are tested inside their parent's branch, so MBracket and MRoundedRectangle are
        // reached only when obj1 is also an MRectangle. An object that matches none of the listed
        // types gets the base differ, which compares only colour, line colour and background.
        if (obj1 instanceof MPolyline) {
            if (obj1 instanceof MRArrow) {
                differ = new MRArrowDiffer();
            } else if (obj1 instanceof MAssigner) {
                differ = new MAssignerDiffer();
            } else if (obj1 instanceof MRectangle) {
                if (obj1 instanceof MBracket) {
                    differ = new MBracketDiffer();
                } else if (obj1 instanceof MRoundedRectangle) {
                    differ = new MRoundedRectangleDiffer();
                } else {
                    differ = new MRectangleDiffer();
                }
            } else {
                differ = new MPolylineDiffer();
            }
        } else if (obj1 instanceof MPoint) {
            if (obj1 instanceof MAtomSetPoint) {
                differ = new MAtomSetPointDiffer();
            } else if (obj1 instanceof MEFlowBasePoint) {
                differ = new MEFlowBasePointDiffer();
            } else {
                differ = new MPointDiffer();
            }
        } else {
            differ = new MObjectDiffer();
        }
        // The chosen differ is an inner instance, so it sees this factory's ignoreSelection when
        // it recurses.
        return differ.diff(obj1, obj2);
    }

    /**
     * True only when diff finds no difference; the message itself is discarded.
     */
    boolean equals(MObject obj1, MObject obj2) {
        return diff(obj1, obj2) == null;
    }

    /**
     * Uses Class.equals, so a subclass instance never matches an instance of its superclass, even
     * when all fields are identical.
     */
    protected static boolean compareType(MObject obj1, MObject obj2) {
        return obj1.getClass().equals(obj2.getClass());
    }

    protected boolean compareSelection(MObject obj1, MObject obj2) {
        return obj1.isSelected() == obj2.isSelected();
    }

    /**
     * Base of the differ chain. Each subclass override calls super.diff first and then runs its
     * own checks, and the shared result field carries whichever check failed.
     */
    private class MObjectDiffer {

        /**
         * Scratch slot that each diff assigns while testing, so after a call it holds the last
         * message the differ produced.
         */
        protected String result = null;

        /**
         * Checks run in the order colour, line colour, background, and the first mismatch is
         * returned.
         */
        public String diff(MObject obj1, MObject obj2) {
            if ((result = compareColor(obj1, obj2)) != null) {
                return result;
            }
            if ((result = compareLineColor(obj1, obj2)) != null) {
                return result;
            }
            if ((result = compareBackground(obj1, obj2)) != null) {
                return result;
            }

            return null;
        }

        public boolean equals(MObject obj1, MObject obj2) {
            return diff(obj1, obj2) == null;
        }

        /**
         * Equal when both values are null, or when obj1's value equals obj2's. Any other case,
         * including obj1 null with obj2 set, returns a message with both values. The two helpers
         * below follow the same pattern.
         */
        protected String compareBackground(MObject obj1, MObject obj2) {
            if ((obj1.getBackground() == null && obj2.getBackground() == null)
                    || (obj1.getBackground() != null
                    && obj1.getBackground().equals(obj2.getBackground()))) {
                return null;
            }
            return DifferUtils.getAttributeDifferenceString("mobject background", obj1.getBackground(), obj2.getBackground());
        }

        protected String compareLineColor(MObject obj1, MObject obj2) {
            if ((obj1.getLineColor() == null && obj2.getLineColor() == null)
                    || (obj1.getLineColor() != null
                    && obj1.getLineColor().equals(obj2.getLineColor()))) {
                return null;
            }
            return DifferUtils.getAttributeDifferenceString("mobject line color", obj1.getLineColor(), obj2.getLineColor());
        }

        protected String compareColor(MObject obj1, MObject obj2) {
            if ((obj1.getColor() == null && obj2.getColor() == null)
                    || (obj1.getColor() != null
                    && obj1.getColor().equals(obj2.getColor()))) {
                return null;
            }
            return DifferUtils.getAttributeDifferenceString("mobject color", obj1.getColor(), obj2.getColor());
        }
    }

    private class MPolylineDiffer extends MObjectDiffer {

        @Override
        public String diff(MObject obj1, MObject obj2) {

            // Colours are checked before any polyline field, so a colour mismatch hides any
            // polyline difference.
            if ((result = super.diff(obj1, obj2)) != null) {
                return result;
            }

            // These casts hold because the factory already required both objects to share obj1's
            // class.
            MPolyline pl1 = (MPolyline) obj1;
            MPolyline pl2 = (MPolyline) obj2;
            if ((result = compareThickness(pl1, pl2)) != null) {
                return result;
            }
            if ((result = compareArcAngle(pl1, pl2)) != null) {
                return result;
            }
            if ((result = compareArrows(pl1, pl2)) != null) {
                return result;
            }
            if ((result = comparePoints(pl1, pl2)) != null) {
                return result;
            }

            return null;
        }

        protected String comparePoints(MPolyline pl1, MPolyline pl2) {
            // Index 1 is reported as the head and index 0 as the tail, here and in compareArrows.
            // Skips and the point count are checked before any point, so the loop below can index
            // both lines with the same i.
            if (pl1.getSkip(1) != pl2.getSkip(1)) {
                return DifferUtils.getAttributeDifferenceString("mpolyline head skip", pl1.getSkip(1), pl2.getSkip(1));
            }
            if (pl1.getSkip(0) != pl2.getSkip(0)) {
                return DifferUtils.getAttributeDifferenceString("mpolyline tail skip", pl1.getSkip(0), pl2.getSkip(0));
            }
            if (pl1.getPointCount() != pl2.getPointCount()) {
                return DifferUtils.getAttributeDifferenceString("mpolyline point coount", pl1.getPointCount(), pl2.getPointCount());
            }
            // Points are compared pairwise in index order, and the first differing pair's message
            // is returned. A line with zero points passes once its skips and count match.
            for (int i = 0; i < pl1.getPointCount(); i++) {
                // A fresh factory is used per point and given this factory's ignoreSelection
                // setting, so point selection is compared only when selection is not ignored.
                MObjectDifferFactory pointFactory = new MObjectDifferFactory();
                pointFactory.ignoreSelection(ignoreSelection);
                String diffStr = pointFactory.diff(pl1.getPoint(i), pl2.getPoint(i));
                if (diffStr != null) {
                    return diffStr;
                }
            }
            return null;
        }

        protected String compareArrows(MPolyline pl1, MPolyline pl2) {
            // If any of the six head or tail values differ, one message is returned that lists all
            // six pairs, not only the mismatched one.
            if (pl1.getArrowFlags(1) != pl2.getArrowFlags(1)
                    || pl1.getArrowFlags(0) != pl2.getArrowFlags(0)
                    || pl1.getArrowLength(1) != pl2.getArrowLength(1)
                    || pl1.getArrowLength(0) != pl2.getArrowLength(0)
                    || pl1.getArrowWidth(1) != pl2.getArrowWidth(1)
                    || pl1.getArrowWidth(0) != pl2.getArrowWidth(0)) {
                return "mpolyline arrows\n arrowFlags Head: 1: " + pl1.getArrowFlags(1) + " 2: " + pl2.getArrowFlags(1)
                        + "\n arrowFlags Tail: 1: " + pl1.getArrowFlags(0) + " 2: " + pl2.getArrowFlags(0)
                        + "\n arrowLegth: HEAD 1:" + pl1.getArrowLength(1) + " 2: " + pl2.getArrowLength(1)
                        + "\n arrowLength TAIL 1:" + pl1.getArrowLength(0) + " 2: " + pl2.getArrowLength(0)
                        + "\n arrowWidth Head 1:" + pl1.getArrowWidth(1) + " 2: " + pl2.getArrowWidth(1)
                        + "\n arrowWidth Tail 1:" + pl1.getArrowWidth(0) + " 2: " + pl2.getArrowWidth(0);

            }
            return null;
        }

        protected String compareArcAngle(MPolyline pl1, MPolyline pl2) {
            // Compared with no tolerance, unlike point locations, which allow a small distance.
            if (pl1.getArcAngle() != pl2.getArcAngle()) {
                return DifferUtils.getAttributeDifferenceString("mpolyline arc angle", pl1.getArcAngle(), pl2.getArcAngle());
            }
            return null;
        }

        protected String compareThickness(MPolyline pl1, MPolyline pl2) {
            if (pl1.getThickness() != pl2.getThickness()) {
                return DifferUtils.getAttributeDifferenceString("mpolyline thickness", pl1.getThickness(), pl2.getThickness());
            }
            return null;
        }
    }

    private class MRArrowDiffer extends MPolylineDiffer {

        @Override
        public String diff(MObject obj1, MObject obj2) {
            // Every polyline check runs first, so the arrow type is compared only when colours,
            // thickness, arc angle, arrows and points all agree.
            if ((result = super.diff(obj1, obj2)) != null) {
                return result;
            }
            MRArrow plo1 = (MRArrow) obj1;
            MRArrow plo2 = (MRArrow) obj2;

            if ((result = compareArrowType(plo1, plo2)) != null) {
                return result;
            }
            return null;
        }

        protected String compareArrowType(MRArrow plo1, MRArrow plo2) {
            if (plo1.getType() != plo2.getType()) {
                return DifferUtils.getAttributeDifferenceString("mrarrow type", plo1.getType(), plo2.getType());
            }
            return null;
        }
    }

    private class MAssignerDiffer extends MPolylineDiffer {

        @Override
        public String diff(MObject obj1, MObject obj2) {
            // The order is compared only after all colour and polyline checks pass.
            if ((result = super.diff(obj1, obj2)) != null) {
                return result;
            }
            MAssigner plo1 = (MAssigner) obj1;
            MAssigner plo2 = (MAssigner) obj2;

            if ((result = compareOrder(plo1, plo2)) != null) {
                return result;
            }

            return null;
        }

        protected String compareOrder(MAssigner plo1, MAssigner plo2) {
            if (plo1.getOrder() != plo2.getOrder()) {
                return DifferUtils.getAttributeDifferenceString("massigner order", plo1.getOrder(), plo2.getOrder());
            }
            return null;
        }
    }

    private class MRectangleDiffer extends MPolylineDiffer {

        @Override
        public String diff(MObject obj1, MObject obj2) {

            // Rectangle options come after all polyline checks, including the per-point
            // comparison.
            if ((result = super.diff(obj1, obj2)) != null) {
                return result;
            }

            MRectangle plo1 = (MRectangle) obj1;
            MRectangle plo2 = (MRectangle) obj2;

            if ((result = compareOptions(plo1, plo2)) != null) {
                return result;
            }

            return null;
        }

        protected String compareOptions(MRectangle plo1, MRectangle plo2) {
            // TCenter is checked before TOption, and only the first mismatch is reported.
            if (plo1.getTCenter() != plo2.getTCenter()) {
                return DifferUtils.getAttributeDifferenceString("mrectangle t center", plo1.getTCenter(), plo2.getTCenter());
            }
            if (plo1.getTOption() != plo2.getTOption()) {
                return DifferUtils.getAttributeDifferenceString("mrectangle t option", plo1.getTOption(), plo2.getTOption());
            }
            return null;
        }
    }

    private class MBracketDiffer extends MRectangleDiffer {

        @Override
        public String diff(MObject obj1, MObject obj2) {

            // Bracket orientation and type are compared only after all rectangle and polyline
            // checks pass.
            if ((result = super.diff(obj1, obj2)) != null) {
                return result;
            }

            MBracket plo1 = (MBracket) obj1;
            MBracket plo2 = (MBracket) obj2;

            if ((result = compareBracketOptions(plo1, plo2)) != null) {
                return result;
            }

            return null;
        }

        protected String compareBracketOptions(MBracket plo1, MBracket plo2) {
            if (plo1.getBracketOrientation() != plo2.getBracketOrientation()) {
                return DifferUtils.getAttributeDifferenceString("mbracket orientation", plo1.getBracketOrientation(), plo2.getBracketOrientation());
            }
            if (plo1.getType() != plo2.getType()) {
                return DifferUtils.getAttributeDifferenceString("mbracket type", plo1.getType(), plo2.getType());
            }
            return null;
        }
    }

    private class MRoundedRectangleDiffer extends MRectangleDiffer {

        @Override
        public String diff(MObject obj1, MObject obj2) {

            // Arc width and then arc height are compared, only after all rectangle checks pass.
            if ((result = super.diff(obj1, obj2)) != null) {
                return result;
            }

            MRoundedRectangle plo1 = (MRoundedRectangle) obj1;
            MRoundedRectangle plo2 = (MRoundedRectangle) obj2;

            if ((result = compareArcOptions(plo1, plo2)) != null) {
                return result;
            }

            return null;
        }

        protected String compareArcOptions(MRoundedRectangle plo1, MRoundedRectangle plo2) {
            if (plo1.getArcWidth() != plo2.getArcWidth()) {
                return DifferUtils.getAttributeDifferenceString("mroundedrectangle arc width", plo1.getArcWidth(), plo2.getArcWidth());
            }
            if (plo1.getArcHeight() != plo2.getArcHeight()) {
                return DifferUtils.getAttributeDifferenceString("mroundedrectangle arc height", plo1.getArcHeight(), plo2.getArcHeight());
            }
            return null;
        }
    }

    private class MPointDiffer extends MObjectDiffer {

        /**
         * Largest distance between two locations that still counts as the same place. For example,
         * (0,0) and (0.0005,0.0005) are about 0.0007 apart and count as equal, while (0,0) and
         * (0.002,0) do not.
         */
        private static final double EPSILON = 0.001;

        @Override
        public String diff(MObject obj1, MObject obj2) {

            if ((result = super.diff(obj1, obj2)) != null) {
                return result;
            }

            MPoint plo1 = (MPoint) obj1;
            MPoint plo2 = (MPoint) obj2;

            if ((result = compareLocation(plo1, plo2)) != null) {
                return result;
            }

            return null;
        }

        protected String compareLocation(MPoint plo1, MPoint plo2) {
            // The test is strictly greater than, so a distance of exactly EPSILON still counts as
            // equal.
            if (plo1.getLocation().distance(plo2.getLocation()) > EPSILON) {
                return DifferUtils.getAttributeDifferenceString("mpoint location", plo1.getLocation(), plo2.getLocation());
            }
            return null;
        }
    }

    private class MAtomSetPointDiffer extends MPointDiffer {

        @Override
        public String diff(MObject obj1, MObject obj2) {

            // super.diff runs the colour checks and then compareLocation, which this class
            // overrides to do nothing. Atom set points are therefore matched by their atoms and
            // weights, not by position.
            if ((result = super.diff(obj1, obj2)) != null) {
                return result;
            }

            MAtomSetPoint plo1 = (MAtomSetPoint) obj1;
            MAtomSetPoint plo2 = (MAtomSetPoint) obj2;

            if ((result = compareAtomsAndWeights(plo1, plo2)) != null) {
                return result;
            }
            if (result != null) {
                return result;
            }

            return null;
        }

        /**
         * Returning null turns off the location check inherited from MPointDiffer for this type.
         */
        @Override
        protected String compareLocation(MPoint plo1,
                                         MPoint plo2) {
            return null;
        }

        protected String compareAtomsAndWeights(MAtomSetPoint plo1, MAtomSetPoint plo2) {
            MolAtom[] atoms1 = plo1.getAtoms();
            MolAtom[] atoms2 = plo2.getAtoms();
            double[] weights1 = plo1.getWeights();
            double[] weights2 = plo2.getWeights();

            // Two null atom arrays count as equal and skip the weight comparison entirely, while
            // one null side is a difference.
            if (atoms1 == null && atoms2 == null) {
                return null;
            } else if (atoms1 == null || atoms2 == null) {
                return atoms1 == null ? DifferUtils.getAttributeDifferenceString("matomsetpoint atom", "null", "not null") : DifferUtils.getAttributeDifferenceString("matomsetpoint atom", "not null", "null");
            }

            // Both maps are keyed by each atom's index within its parent, so the comparison
            // ignores atom order and object identity. TreeMap keeps the keys sorted, so the
            // reported index sets and the loop below run in ascending order.
            SortedMap<Integer, Double> atomIndexToWeightMap1 = new TreeMap<Integer, Double>();
            SortedMap<Integer, Double> atomIndexToWeightMap2 = new TreeMap<Integer, Double>();

            for (int i = 0; i < atoms1.length; i++) {
                // A missing weights array gives every atom weight 0. If two atoms share an index,
                // the later atom's weight replaces the earlier one. For example, atoms at indexes
                // 3 and 1 with weights 0.5 and 0.2 give {1=0.2, 3=0.5}, the same map as the
                // reversed atom order with reversed weights.
                atomIndexToWeightMap1.put(atoms1[i].getParent().indexOf(atoms1[i]), (weights1 == null ? 0 : weights1[i]));
            }
            for (int i = 0; i < atoms2.length; i++) {
                atomIndexToWeightMap2.put(atoms2[i].getParent().indexOf(atoms2[i]), (weights2 == null ? 0 : weights2[i]));
            }

            // A difference in the index sets, such as {1,3} against {1,4}, is reported before any
            // weight is compared.
            if (!atomIndexToWeightMap1.keySet().equals(atomIndexToWeightMap2.keySet())) {
                return DifferUtils.getAttributeDifferenceString("matomsetpoint atom indexes", atomIndexToWeightMap1.keySet(), atomIndexToWeightMap2.keySet());
            }
            for (int i : atomIndexToWeightMap1.keySet()) {
                // Weights are compared with Double.equals and must match exactly. For example, 0.5
                // and 0.5000001 differ here, even though point locations are given a tolerance.
                if (!atomIndexToWeightMap1.get(i).equals(atomIndexToWeightMap2.get(i))) {
                    return DifferUtils.getAttributeDifferenceString("matomsetpoint " + i + "th atom weight", atomIndexToWeightMap1.get(i), atomIndexToWeightMap2.get(i));
                }
            }
            return null;
        }
    }

    private class MEFlowBasePointDiffer extends MPointDiffer {

        @Override
        public String diff(MObject obj1, MObject obj2) {

            // As for atom set points, the inherited location check is turned off, so after the
            // colours this compares only the attached atom and the other end.
            if ((result = super.diff(obj1, obj2)) != null) {
                return result;
            }

            MEFlowBasePoint plo1 = (MEFlowBasePoint) obj1;
            MEFlowBasePoint plo2 = (MEFlowBasePoint) obj2;

            if ((result = compareAtoms(plo1, plo2)) != null) {
                return result;
            }

            return null;
        }

        /**
         * Returning null skips the inherited location check for this type.
         */
        @Override
        protected String compareLocation(MPoint plo1,
                                         MPoint plo2) {
            return null;
        }

        protected String compareAtoms(MEFlowBasePoint plo1, MEFlowBasePoint plo2) {

            MolAtom atom1 = plo1.getAtom();
            MolAtom atom2 = plo2.getAtom();
            // Two missing atoms count as equal and skip the other-end comparison, while exactly
            // one missing atom is a difference.
            if (atom1 == null && atom2 == null) {
                return null;
            } else if (atom1 == null || atom2 == null) {
                return atom1 == null ? DifferUtils.getAttributeDifferenceString("eflowbasepoint atom", "null", "not null") : DifferUtils.getAttributeDifferenceString("eflowbasepoint atom", "not null", "null");
            }
            // Atoms are matched by their index within their own parents, so atoms from two
            // different molecules count as the same when their indexes agree, for example when
            // both are the fifth atom.
            if (atom1.getParent().indexOf(atom1) !=
                atom2.getParent().indexOf(atom2)) {
                return DifferUtils.getAttributeDifferenceString("eflowbasepoint atoms", atom1.getParent().indexOf(atom1), atom2.getParent().indexOf(atom2));
            }
            // The other end is compared through a fresh factory given this factory's
            // ignoreSelection setting, and its own subtype differ is picked by its dynamic class.
            MObjectDifferFactory otherEndFactory = new MObjectDifferFactory();
            otherEndFactory.ignoreSelection(ignoreSelection);
            String diffStr = otherEndFactory.diff(plo1.
                    getOtherEnd(), plo2.getOtherEnd());
            if (diffStr != null) {
                return diffStr;
            }

            return null;
        }
    }
}
