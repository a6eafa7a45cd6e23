/*
 * Tracks mouse state for the sketch editor in static fields shared by every caller. It records
 * whether a button is held, whether a selection tool started the press, which object the press
 * landed on, and whether the hovered object changed. Mouse handlers update this state through the
 * mouse and drag methods, and it is read through the is getters and getAtom or getBond.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingPositionCalculator;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.tool.AbstractSelectSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class CalculationPromoter {

    private static boolean pressing;
    private static boolean selecting;
    private static boolean hoverChanged;
    private static PointedObject pointing;
    private static PointedObject hover;

    /**
     * The second check overrides the first whenever the new object is non-null; if both old and
     * new are null, hoverChanged keeps its previous value.
     */
    public static void mouseMoved(PointedObject pointedObject) {
        if (hover != null) {
            hoverChanged = !hover.equals(pointedObject);
        }

        if (pointedObject != null) {
            hoverChanged = !pointedObject.equals(hover);
        }

        hover = pointedObject;
    }

    public static void mousePressed(EditorTool tool, PointedObject pointedObject) {
        pressing = true;
        pointing = pointedObject;
        // Only a press made with an AbstractSelectSM tool counts as selecting.
        selecting = tool instanceof AbstractSelectSM;
    }

    public static void mouseReleased() {
        AtomMappingPositionCalculator.clearCache();
        // A release is counted as a hover change even when the pointer has not moved; every
        // press-related field is reset.
        hoverChanged = true;
        pressing = false;
        selecting = false;
        pointing = null;
    }

    public static void mouseWheelMoved() {
        hoverChanged = true;
    }

    public static boolean isMousePressing() {
        // Also true while SketchScrollPane records a press of its own.
        return pressing || SketchScrollPane.pressing;
    }

    public static boolean isPointingToAtomPO() {
        return pointing instanceof AtomPO;
    }

    public static boolean isPointingToBondPO() {
        return pointing instanceof BondPO;
    }

    public static boolean isSelecting() {
        return selecting;
    }

    public static boolean isHoverChanged() {
        return hoverChanged;
    }

    public static void dragDropEnd() {
        pressing = false;
    }

    /**
     * Starting a drag ends selecting but leaves pressing set until dragDropEnd or mouseReleased.
     */
    public static void initDrag() {
        selecting = false;
    }

    public static MolAtom getAtom() {
        // Valid only when isPointingToAtomPO is true; otherwise the cast fails, or with nothing
        // pointed getAtom is called on null.
        return ((AtomPO) pointing).getAtom();
    }

    public static MolBond getBond() {
        // Valid only when isPointingToBondPO is true, for the same reason as getAtom.
        return ((BondPO) pointing).getBond();
    }

}
