/*
 * Records pointer input for the editor: a newest-first history of pointer positions capped at 200
 * entries, plus drag, modifier and mouse-inside flags set by event handlers. Each new position is
 * pushed to the front and at once updates the drag angle, and the delta, distance, moved and angle
 * getters all compare the front entry with the one after it. When fewer than two positions are
 * recorded, the missing ones are taken as a freshly constructed DPoint3.
 */
package beldetia.marvin.sketch;

import beldetia.struc.DPoint3;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds the information collected from GUI events
 */
public class EditorInput {

    private boolean dragged;

    private int modifiers;

    /**
     * Index 0 is the newest position and index 1 the previous one; reset replaces the whole list
     * with an empty one.
     */
    private List<DPoint3> pointerHistory;

    /**
     * Radians from Math.atan2, so between -π and π; zero after reset until calculateDragAngle
     * finds a usable movement.
     */
    private double pointerDragPhi;

    private boolean mouseInside;

    public EditorInput() {
        reset();
    }

    public boolean isMouseInside() {
        return mouseInside;
    }

    public void setMouseInside(boolean mouseInside) {
        this.mouseInside = mouseInside;
    }

    /**
     * Returns if the most current mouse button streak is dragged.
     */
    public boolean isDragged() {
        return dragged;
    }

    public void setDragged(boolean dragged) {
        this.dragged = dragged;
    }

    public int getModifiers() {
        return modifiers;
    }

    public void setModifiers(int modifiers) {
        this.modifiers = modifiers;
    }

    public DPoint3 getPointerLocation() {
        if (pointerHistory.size() == 0)
            return new DPoint3();
        return pointerHistory.get(0);
    }

    public void setPointerLocation(DPoint3 location) {
        // The argument is wrapped in a new DPoint3 before storing, and the angle is recomputed
        // only after the push because calculateDragAngle reads the new front entry.
        historizePointerLocation(new DPoint3(location));
        calculateDragAngle();
    }

    private void historizePointerLocation(DPoint3 location) {
        // maintain a history of pointer locations, newest first
        pointerHistory.add(0, location);
        // limit the size of the mouse location history
        if (pointerHistory.size() > 200)
            pointerHistory.remove(pointerHistory.size() - 1);
    }

    private DPoint3 getPointerPrevLocation() {
        if (pointerHistory.size() < 2)
            return new DPoint3();
        return pointerHistory.get(1);
    }

    /**
     * Measures the angle the pointer have been moving. 
     * It ignores the small movements that are under 1 unit.
     */
    private void calculateDragAngle() {
        boolean largerThanUnitFound = false;
        // Scans from the previous entry backwards in time and stops at the first one more than one
        // unit away (squared distance above 1); the angle points from that older position to the
        // current one. Example: current (3,4), entry 1 at (3,4.5) gives 0.25 and is skipped, entry
        // 2 at (0,0) gives 25, so the angle is atan2(4,3) ≈ 0.927.
        for (int i = 1; i < pointerHistory.size() && !largerThanUnitFound; i++) {
            double dx = getPointerLocation().x - pointerHistory.get(i).x;
            double dy = getPointerLocation().y - pointerHistory.get(i).y;
            double r = dx * dx + dy * dy;
            if (r > 1) {
                pointerDragPhi = Math.atan2(dy, dx);
                largerThanUnitFound = true;
            }
        }
        // Reached when every recorded step stays within one unit; with at least two entries it
        // uses the second-oldest entry minus the current position, and keeps the previous angle if
        // either difference is zero.
        if (!largerThanUnitFound && pointerHistory.size() > 1) {
            double px = pointerHistory.get(pointerHistory.size() - 2).x - getPointerLocation().x;
            double py = pointerHistory.get(pointerHistory.size() - 2).y - getPointerLocation().y;
            if (px != 0 && py != 0) {
                pointerDragPhi = Math.atan2(py, px);
            }
        }
    }

    public double getPointerDeltaX() {
        return getPointerLocation().x - getPointerPrevLocation().x;
    }

    public double getPointerDeltaY() {
        return getPointerLocation().y - getPointerPrevLocation().y;
    }

    public double getPointerDeltaZ() {
        return getPointerLocation().z - getPointerPrevLocation().z;
    }

    public DPoint3 getPointerMovementVector() {
        return new DPoint3(getPointerDeltaX(), getPointerDeltaY(),
                getPointerDeltaZ());
    }

    public double getPointerMovementDistance() {
        return new DPoint3(getPointerDeltaX(), getPointerDeltaY(),
                getPointerDeltaZ()).distance(new DPoint3());
    }

    public boolean isPointerMoved() {
        // With fewer than two entries this compares against a freshly constructed DPoint3, so the
        // result then depends only on the front entry.
        return !getPointerLocation().equals(getPointerPrevLocation());
    }

    /**
     * Only the history and the angle are cleared; dragged, modifiers and mouseInside keep their
     * values. The constructor relies on this to create the list.
     */
    public void reset() {
        pointerHistory = new LinkedList<DPoint3>();
        pointerDragPhi = 0;
    }

    public double getPointerDragPhi() {
        return pointerDragPhi;
    }

    public double getPointerMovementAngleFromPoint(DPoint3 origo) {
        // The result is the change in polar angle around origo and is not wrapped: previous (1,0)
        // and current (0,1) around (0,0) give π/2, while a step across the negative x axis gives a
        // value near ±2π.
        double comp1 = Math.atan2(getPointerLocation().y - origo.y, getPointerLocation().x - origo.x);
        double comp2 = Math.atan2(getPointerPrevLocation().y - origo.y, getPointerPrevLocation().x - origo.x); 
        return comp1 - comp2;
    }

}
