package beldetia.marvin.sketch.tool;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.marvin.sketch.tool.selection.NoSelectHelper;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.NetUtil;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class representing an editing mode in MarvinSketch.
 *
 */
public abstract class SketchMode extends AbstractTool implements
        Cloneable {
    ///////////////////////////// protected members ////////////////////////////
    /**
     * The reference to the MarvinSketch object which owns the mode object.
     */
    protected transient MolEditor editor;
    /**
     * Determines the MObject actually pointed in the document.
     */
    protected MObject pointedMObject;
    /**
     * Determines the parent of the actually pointed MObject in the document.
     */
    protected MObject pointedMObjectParent;
    /**
     * Select helper which does not do anything when the user selects object using this mode
     */
    protected final NoSelectHelper noSelectHelper;
    ///////////////////////////// private members ///////////////////////////////
    private transient EditorContext context;
    /**
     * Tool owner passed in at construction; branch operations and mode switches are routed through
     * it.
     */
    private transient ToolOwner owner;

    /**
     * Constructor.
     * @param editor reference of the editor object which uses this mode class.
     */
    protected SketchMode(MolEditor editor, ToolOwner owner) {
        this.editor = editor;
        this.context = editor.getContext();
        this.owner = owner;
        // Created once per mode so subclasses can share one helper that ignores selection
        // gestures.
        this.noSelectHelper = new NoSelectHelper(editor);
    }

    @Override
    public void setNotifiy() {
    }

    public ToolOwner getOwner() {
        return owner;
    }

    /**
     * Returns true if this mode is equal to the argument.
     */
    public abstract boolean containedObjectEquals(EditorTool o);

    /**
     * Two modes are equal only when they have the same runtime class and containedObjectEquals
     * agrees, so subclasses decide what state matters.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        // The cast cannot fail here because both objects share the same concrete class.
        return containedObjectEquals((AbstractTool) obj);
    }

    //////////////////////////// information retrieval methods ///////////////////
    // documentation is in AbstractTool.java //
    public Molecule getMol() {
        // Base modes carry no molecule of their own; modes that place a structure return it.
        return null;
    }

    public MolAtom[] getPointableAtoms(Molecule mol) {
        // By default every atom of the molecule may be pointed at; subclasses narrow this list.
        return mol.getAtomArray();
    }

    /**
     * It is called to check whether the mode can point at atoms or not.
     * @return true if the mode can point at molecule atoms.
     */
    public boolean canPointToAtom() {
        return false;
    }

    /**
     * It is called to check whether the mode can point at bonds or not.
     * @return true if the mode can point at molecule bonds.
     */
    public boolean canPointToBond() {
        return false;
    }

    public boolean canPointToSgroup() {
        return false;
    }

    public MolBond[] getPointableBonds(Molecule mol) {
        return mol.getBondArray();
    }

    public boolean canPointToAtomPair() {
        return false;
    }

    public boolean canPointToMMidPoint() {
        return false;
    }

    /**
     * A ratio of 1.0 leaves the atom-pair hit distance unscaled.
     */
    public double getPointedAtomPairMinDstRatio() {
        return 1.0;
    }

    public double[] getAtomPairLocationWeights() {
        // Null means no weighting is applied to atom-pair locations.
        return null;
    }

    public MolAtom[][] getPointableAtomPairs(Molecule mol) {
        // An empty array means this mode offers no atom pairs to point at.
        return new MolAtom[0][];
    }

    public boolean canPointToMObject() {
        return false;
    }

    public boolean isCurrentJoinHighlighted() {
        return true;
    }

    public boolean isRubber() {
        return false;
    }

    public boolean isSelector() {
        return false;
    }

    public boolean isSelectHelperSelecting() {
        return false;
    }

    //////////////////////////// event-management methods ////////////////////////
    /**
     * Moves the object to the position 'point'.
     * @param point reference of the point to move object to.
     */
    public void moveTo(DPoint3 point) {
    }

    /**
         * Reacts to the action of pressing a mouse button (handler of MousePressed event).
         * @param dblClick true if the button was double-clicked.
     * @param modifiers mask of the current state of the mouse (1-st bit marks the state of Ctrl,
     *                  2-nd bit marks the state of Shift keys, 3-rd bit marks the state of 1-st mouse button,
     *                  4-th bit marks the state of 2-nd mouse button, 5-th bit marks the state of 3-rd mouse button).
         * @param ev reference of the event object which belongs to this event.
     * @return The return value is possible positive integer flagbuf (detailed in <c>DROW</c> type constants) when
     *         the corresponding actions have to be made before the method returns.<br>
     *         Examples for flagbuf values:<br>
     *         <i>DROW_REPAINT</i> means the method existed at a point in which the document has been changed in a sense.
     *                           In this case the document changed event has been fired, the arbitraries which keep
     *                           synchronised the document with itself must be repainted.<br>
     *         <i>DROW_ABORT</i> means the user has aborted an editing or obtaining operation, the document is
     *                           consistent.
     */
    public abstract int buttonDown(boolean dblClick, int modifiers,
            MouseEvent ev);

    /**
     * Reacts to the action of releasing a mouse button (handler of <c>MouseReleased</c> event).
     * The only difference from ButtonDown and ModifierChange methods is that here also the
     * mouse button states have changed.
         * @param modifiers modifiers mask of the state of mouse modifier keys
     * @param doHist context does historization needed
         * @param ev reference of the corresponding java.awt.event.MouseEvent event.
     * @return The return value is possible positive integer flagbuf (detailed in <c>DROW</c> type constants) when
     *         the corresponding actions have to be made before the method returns.<br>
     *         Examples for flagbuf values:<br>
     *         <i>DROW_REPAINT</i> means the method existed at a point in which the document has been changed in a sense.
     *                           In this case the document changed event has been fired, the arbitraries which keep
     *                           synchronised the document with itself must be repainted.<br>
     *         <i>DROW_ABORT</i> means the user has aborted an editing or obtaining operation, the document is
     *                           consistent.
     */
    public abstract int buttonUp(int modifiers, boolean doHist, MouseEvent ev);

    /**
     * Reacts to the tool of moving mouse (handler of MouseoverImage event).
     * @param modifiers mask of the current state of the mouse (1-st bit marks the state of Ctrl,
     *                  2-nd bit marks the state of Shift keys, 3-rd bit marks the state of 1-st mouse button,
     *                  4-th bit marks the state of 2-nd mouse button, 5-th bit marks the state of 3-rd mouse button).
         * @param ev reference of the event object which belongs to this event.
     * @return false only when the arbitary keeps the document synchronised with some foreign entity, and
     *         the synchronisation has to be refreshed.
     */
    public abstract boolean pointerMove(int modifiers, MouseEvent ev);

    /**
     * Reacts to the tool of dragging the mouse (handler of MouseDragged event).
     * @param modifiers mask of the current state of the mouse (1-st bit marks the state of Ctrl,
     *                  2-nd bit marks the state of Shift keys, 3-rd bit marks the state of 1-st mouse button,
     *                  4-th bit marks the state of 2-nd mouse button, 5-th bit marks the state of 3-rd mouse button).
         * @param e reference of the event object which belongs to this event.
     */
    public abstract boolean pointerDrag(int modifiers, MouseEvent e);

    /**
     * Reacts to the action of changing the modifier keys state (handler of ModifierChanged event).
     * @param modkeys mask of the current state of the mouse (1-st bit marks the state of Ctrl,
     *                  2-nd bit marks the state of Shift keys, 3-rd bit marks the state of 1-st mouse button,
     *                  4-th bit marks the state of 2-nd mouse button, 5-th bit marks the state of 3-rd mouse button).
     * @return The return value is possible positive integer flagbuf (detailed in <c>DROW</c> type constants) when
     *         the corresponding actions have to be made before the method returns.<br>
     *         Examples for flagbuf values:<br>
     *         <i>DROW_REPAINT</i> means the method existed at a point in which the document has been changed in a sense.
     *                           In this case the document changed event has been fired, the arbitraries which keep
     *                           synchronised the document with itself must be repainted.<br>
     *         <i>DROW_ABORT</i> means the user has aborted an editing or obtaining operation, the document is
     *                           consistent.
     */
    public int modkeyChange(int modkeys) {
        // Zero carries no DROW flags, so a modifier change triggers no repaint or abort by
        // default.
        return 0;
    }

    /**
     * Resets the mode to its initial state; it is called e.g., when the mode is
     * switched out of this, or in a notification of the document.
     */
    public void reset() {
    }

    ///////////////////////////// painting methods ////////////////////////////////
    // documentation is in AbstractTool.java //
    public void paintTemps1(Graphics2D g) {
    }

    public void prepareMolPaint() {
    }

    /**
     * It is called to paint the scaling factor of the selection in the molecule view.
     * @param g reference of the Graphics object.
     * @param p Central position of the helper points.
     */
    public void paintScaleFactor(Graphics2D g, DPoint3 p) {
    }

    public boolean isTemporaryObjectPaintingNeeded() {
        return false;
    }

    public void paintTemporaryObject(Graphics2D g) {
    }

    public boolean isFloatingObjectPainted() {
        // A floating object and a temporary object are never painted at the same time.
        return !isTemporaryObjectPaintingNeeded();
    }

    ///////////////////////// search and edit geometry methods ///////////////////
    /**
     * Finds a document object which can be pointed at a given point
     * @param x x coordinate of the point
     * @param y y coordinate of the point
     * @param distance if not null, receives the distance of the closest object
     * @return MObject hit or null if no object is pointed
     */
    protected MObject findObjectAt(double x, double y, double[] distance) {
        // Returns the closest object within the editor's stick distance, preferring one that is
        // not the dragged object or its parent.
        MDocument doc = editor.getDocument();
        MObject draggedObj = doc.getDraggedObject(), closest = null;
        MObject closestNonDragged = null;

        double dmin = Double.MAX_VALUE, dminNonDragged = Double.MAX_VALUE, d;
        CTransform3D trot = editor.getPainter().getTransformations().getViewTransform();
        List<MObject> list = doc.getAllObjects();
        // Iterates from the end of the list so that, on equal distance, the later object wins the
        // strict less-than test.
        for (int i = list.size() - 1; i >= 0; --i) {
            MObject po = list.get(i);
            if ((d = po.distanceFrom(x, y, trot)) < dmin &&
                    d < editor.getStickdst()) {
                dmin = d;
                closest = po;
            }

            // Skips the dragged object and any object it is a child of, so a drag can snap onto
            // something other than itself.
            if (draggedObj != null && po != draggedObj &&
                    !draggedObj.isChildOf(po) &&
                    d < dminNonDragged && d < editor.getStickdst()) {
                dminNonDragged = d;
                closestNonDragged = po;
            }
        }

        if (distance != null) {
            // Written even on a miss, in which case it stays Double.MAX_VALUE.
            distance[0] = dmin;
        }
        // The non-dragged candidate takes priority even if the dragged object is nearer.
        return (closestNonDragged != null) ? closestNonDragged : closest;
    }

    /**
     * Calculates and sets pointedMObject and pointedObjectParent. If closest graphical object
     * is found practices 2 level search for pointing deeper in object hierarchy.
     * @param x x coordinate of the pointer
     * @param y y coordinate of the pointer
     */
    protected void calculatePointedObjects(double x, double y) {
        double[] dist = new double[1];
        pointedMObject = findObjectAt(x, y, dist);

        // A distance of exactly zero keeps the whole object; otherwise a nearby transformable
        // control point is preferred over it.
        if (pointedMObject != null && dist[0] != 0) {
            MObject o;
            if ((o = getPointedPointOfMObject(pointedMObject, x, y)) != null &&
                    o.isTransformable()) {
                pointedMObjectParent = pointedMObject;
                pointedMObject = o;
            }
        }

        // Rounded rectangles under the pointer override the result above, so a corner handle can
        // be grabbed even when another object is nearer.
        List<MObject> rrList = findRoundedRectanglesPointerIn(x, y);
        //prefer rounded rectangle in front
        for (int i = rrList.size() - 1; i >= 0; --i) {
            MObject po = rrList.get(i);
            if (po != null) {
                MObject o;
                if ((o = getPointedPointOfMObject(po, x, y)) != null &&
                        o.isTransformable()) {
                    pointedMObjectParent = po;
                    pointedMObject = o;
                }
            }
        }
    }

    /**
     * Returns the document object which the mouse pointer is located at.
     * @return reference of the document object which the mouse pointer is located
     * at; it may reference to a MArrow of MTextBox type objects.
     */
    public MObject getPointedMObject() {
        return pointedMObject;
    }

    public MObject getPointedMObjectParent() {
        return pointedMObjectParent;
    }

    public boolean detectMObjectHit(double x, double y) {
        // Both fields are cleared first because calculatePointedObjects only assigns the parent
        // when it descends to a point.
        pointedMObject = null;
        pointedMObjectParent = null;
        calculatePointedObjects(x, y);
        return pointedMObject != null;
    }

    /**
     * Finds all MRoundedRectangle objects which the Point (x,y)E R2 specified point lies in.
     * @param x x coordinate of the point
     * @param y y coordinate of the point
     * @return List of hit MRoundedRectangle objects
     */
    protected List<MObject> findRoundedRectanglesPointerIn(double x, double y) {
        MDocument doc = editor.getDocument();
        CTransform3D trot = editor.getPainter().getTransformations().getViewTransform();

        List<MObject> list = doc.getAllObjects();
        List<MObject> rectList = new ArrayList<>();

        // Collects rectangles in reverse document order, so the front-most rectangle comes first.
        for (int i = list.size() - 1; i >= 0; --i) {
            MObject po = list.get(i);
            if (po instanceof MRoundedRectangle &&
                    po.containsPoint(new DPoint3(x, y, 0), trot)) {
                rectList.add(po);
            }
        }
        return rectList;
    }

    /**
     * Finds the closest point to the given position in the document object obj
     */
    protected MObject getPointedPointOfMObject(MObject obj, double x, double y) {
        MPoint q = null;
        // Stick distance is squared here so that squared distances can be compared without square
        // roots.
        double dsq, dx, dy, dmaxsq = editor.getStickdst();
        DPoint3 pp;
        dmaxsq *= dmaxsq;
        CTransform3D trot = editor.getPainter().getTransformations().getViewTransform();
        for (int i = 0; i < obj.getPointRefCount(); ++i) {
            MPoint p = obj.getPointRef(i, trot);
            pp = p.getLocation(trot);
            dx = pp.x - x;
            dy = pp.y - y;
            dsq = dx * dx + dy * dy;
            if (dsq < dmaxsq) {
                q = p;
                // Shrinking the limit to each match makes the loop keep the nearest point; null is
                // returned when none lies within stick distance.
                dmaxsq = dsq;
            }
        }
        return q;
    }

    //////////////////////////// other methods ////////////////////////////////////
    protected boolean tryOpenSgroupURL(boolean dblClick, int modifiers,
                                       PointedObject po) {
        // Returns true whenever a data label is pointed, even when no URL is opened, so the caller
        // treats the click as handled.
        if (po instanceof SgroupPO && ((SgroupPO) po).isDataLabelPointed) {
            // The URL opens only on a double click or when the modifier mask equals exactly 18.
            if (modifiers == 18 || dblClick) {
                DataSgroup dsg = (DataSgroup) ((SgroupPO) po).getSgroup();
                // The data is opened as a URL only for field type 4.
                if (dsg.getFieldType() == 4) {
                    NetUtil.openURL(dsg.getData());
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Frees the resources.
     */
    public void release() {
    }

    public boolean isClipboardEnabled() {
        return true;
    }

    int branch(MolAtom atom, Component dialogParent) {
        final AtomActions action = new AtomActions(editor);
        return action.branch(atom, getOwner(), dialogParent);
    }

    int branch(MolAtom atom, Component dialogParent, int bondType,
               int modifiers) {
        final AtomActions action = new AtomActions(editor);
        return action.branch(atom, getOwner(), dialogParent, bondType,
                modifiers);
    }

    protected void fireBondChanged() {
        editor.fireMoleculeChanged("SketchEvent-BondChanged");
    }

    public EditorContext getContext() {
        return context;
    }

    public int hashCode() {
        // Returns a constant hash code; it is consistent with equals because equal modes always
        // share the same hash.
        return 0;
    }
}
