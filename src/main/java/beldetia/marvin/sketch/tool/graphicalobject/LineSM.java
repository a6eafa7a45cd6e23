/*
 * Line and polyline drawing tool. A line is made by pressing at one point and either releasing
 * elsewhere or clicking a second point. In polyline mode each further click extends the same
 * polyline until a double click ends it. Unless Shift is held or the pointer is over an object,
 * the end point snaps so the line angle is a multiple of π/60 (3 degrees), both in the
 * createTempObject preview and in the committed line. Pressing and dragging with no start point
 * moves the MObject under the pointer instead. New lines copy their properties from the template
 * polyline, and Sgroups of atoms at the line ends are ungrouped before the line is added.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.tool.MObjectSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LineSM extends MObjectSM{

	private static final long serialVersionUID = -3027378722557760362L;

	/**
	 * Anchor of the line being drawn, or null when no line is in progress. It is set through
	 * setStartPoint so that cursorMoved is cleared with it.
	 */
	protected transient MPoint startPoint;

	/**
	 * Becomes true once the first segment of the current polyline is in the document. Later clicks
	 * then replace the document's last object rather than adding a new one.
	 */
	private transient boolean polylineAdded;

	/**
	 * Pointer position at the last button press; buttonUp compares against it to tell a cancelled
	 * drag.
	 */
	private transient MPoint clickPoint;

	/**
	 * Template whose properties are copied onto every new line; it is also the object handed to
	 * the superclass.
	 */
	protected transient MPolyline polyline;

	protected transient boolean cursorMoved;

	/**
	 * Object being moved by a drag that started with no start point. While it is non-null the
	 * canPointTo methods return false.
	 */
	protected transient MObject draggedObject;

	/**
	 * Shift state from the last press or pointer event; when set, angle snapping is skipped in the
	 * preview.
	 */
	protected boolean shiftPressed;

	private boolean isPolyLine;

    public LineSM(MolEditor editor, ToolOwner owner, MPolyline line, boolean isPolyLine, PaintSettings paintSettings, MolPainterTransformations transformations) {
        super(editor, owner, line, paintSettings, transformations);

        startPoint = null;
        polylineAdded = false;
        clickPoint = null;
        polyline = null;
        cursorMoved = false;
        draggedObject = null;
        shiftPressed = false;

        this.isPolyLine = false;

        polyline = line;
        this.isPolyLine = isPolyLine;
    }

    public void reset() {
        super.reset();
        setStartPoint(null);
        clickPoint = null;
        polylineAdded = false;
        cursorMoved = false;
        draggedObject = null;
    }

    public MPolyline getPolyline() {
        return polyline;
    }

    public boolean canPointToAtom() {
        return draggedObject == null;
    }

    public boolean canPointToBond() {
        return draggedObject == null;
    }

    public boolean canPointToMObject() {
        return draggedObject == null;
    }



	/**
	 * The first press stores the pointer as start point if it is valid. A later press checks that
	 * the end point differs from the start and is valid, snaps it unless Shift is held or an
	 * object is pointed at, and commits it. In polyline mode the polyline grows and the end
	 * becomes the next start; otherwise a single line is added and the start is cleared. Returns 2
	 * after committing and recording history, else 0. A double click just ends the gesture.
	 */
	public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev) {
        int ret = 0;
        shiftPressed = (modifiers & KeyEvent.SHIFT_MASK) != 0;

        MPoint p = editor.getMPointerPos();
        clickPoint = p;
        MDocument doc = editor.getDocument();
        PointedObject po = editor.getPointedObject();

        if (dblClick) {
            setStartPoint(null);
            polylineAdded = false;
        } else {
            if (startPoint == null) {
                if (isValidStartPoint(p)) setStartPoint(p);
            } else {
                p = getEndPoint();
                if (p.equals(startPoint) || !isValidEndPoint(p)) {
                    return ret;
                }
                if (po == null && (modifiers & KeyEvent.SHIFT_MASK) == 0) {
                    calcPointTo15DegreesLine(p);
                }

                if (isPolyLine) {
                    if (polylineAdded) {
                        // Relies on the polyline added for this gesture still being the last
                        // object in the document. That object is replaced by a copy extended with
                        // p.
                        int i = doc.getObjectCount() - 1;
                        MPolyline l = (MPolyline)doc.getObject(i);
                        doc.setObject(createPolyline(l, p), i);
                    } else {                        
                        MPolyline l = createLine(startPoint, p);
                        addObject(l);
                        polylineAdded = true;
                    }                    
                    
                    if (isValidStartPoint(p)) setStartPoint(p);
                } else {
                    MPolyline l = createLine(startPoint, p);
                    addObject(l);
                    setStartPoint(null);
                }
                editor.historize(true);
                ret = 2;
            }
        }
        return ret;
    }

    

	/**
	 * Finishes a press-drag-release line. If the pointer moved but came back to the press point,
	 * reset cancels the gesture. In polyline mode releases do nothing, because segments are
	 * committed on press.
	 */
	public int buttonUp(int modifiers, boolean doHist, MouseEvent ev) {
        MPoint p = editor.getMPointerPos();

        if (startPoint != null && clickPoint != null) {
            if (cursorMoved && p.equals(clickPoint)) {
                reset();
                return 0;
            }
            if (isPolyLine)
                return 0;

            p = getEndPoint();

            if (p.equals(startPoint) || !isValidEndPoint(p)) {
                return 0;
            }

            PointedObject po = editor.getPointedObject();
            if (po == null && (modifiers & KeyEvent.SHIFT_MASK) == 0) {
                calcPointTo15DegreesLine(p);
            }

            MPolyline l = createLine(startPoint, p);
            
            boolean skip = false;
            // MRArrow lines are not added here, but skip stays false, so history is still
            // recorded.
            if (l != null && !(l instanceof MRArrow)) {
            	skip = addObject(l);
            }
            setStartPoint(null);

            if (!skip) {
                editor.historize(true);
            }
            return 2;
        } else if (draggedObject != null) {
            draggedObject = null;
            editor.historize(true);
            return 2;
        }
        return 0;
    }

	/**
	 * Snaps p so the direction from p to startPoint is the nearest multiple of π/60. Example: an
	 * angle of 0.1 rad is 1.91 steps, which rounds to 2, so the point is rotated around the start
	 * by about 0.0047 rad. The rotation about the z axis is wrapped between the inverse view and
	 * view transforms, and the result is written back into p.
	 */
	private void calcPointTo15DegreesLine(MPoint p) {
        DPoint3 p1 = startPoint.getLocation();
        DPoint3 p2 = p.getLocation();
        double dx = p1.x - p2.x;
        double dy = p1.y - p2.y;
        // atan2 is skipped for coincident points, so the angle is 0 and no rotation occurs.
        double f = (dx == 0.0 && dy == 0.0) ? 0.0 : Math.atan2(dy, dx);
        double df = Math.PI / 60;
        double phi = Math.round(f / df) * df;
        // rotate (screen space)
        CTransform3D t = new CTransform3D();
        t.setRotation(0.0, 0.0, 1.0, phi - f);
        t.setRotationCenter(p1);
        // back to model space
        CTransform3D t2 = editor.getPainter().getTransformations().getInvViewTransform();
        t2.mul(t);
        t2.mul(editor.getPainter().getTransformations().getViewTransform());
        t2.setRotationCenter(p1);
        // do the transform
        t2.transform(p2);
        p.setLocation(p2, null);
    }

	/**
	 * Returns true only when there is no line, and callers use that to skip the history step.
	 * Otherwise it breaks up the Sgroups of every atom behind an MAtomSetPoint end, adds the line
	 * and returns false.
	 */
	protected boolean addObject(MPolyline l) {
        if (l == null) return true;
        for (int i = 0; i < l.getPointCount(); i++) {
            MPoint p = l.getPoint(i);
            if (p instanceof MAtomSetPoint) {
                MolAtom[] atoms = ((MAtomSetPoint)p).getAtoms();
                for (int j = 0; j < atoms.length; j++) {
                    SgroupUtilShadow.ungroupSgroupOf(atoms[j], false,editor.getContext());

                }
            }
        }
        MDocument doc = editor.getDocument();
        doc.addObject(l);
        return false;
    }

	protected MPoint getStartPoint() {
        return startPoint;
    }

	protected void setStartPoint(MPoint p) {
        cursorMoved = false;
        startPoint = p;
    }

	/**
	 * Any motion marks cursorMoved, which buttonUp uses to detect a cancelled drag. Returns true
	 * while a line is in progress.
	 */
	public boolean pointerMove(int modifiers, MouseEvent ev) {
        cursorMoved = true;
        shiftPressed = (modifiers & KeyEvent.SHIFT_MASK) != 0;
        return startPoint != null;
    }

	/**
	 * With a line in progress this only tracks state. Otherwise the first drag over an MObject
	 * grabs it, and each drag translates it by the pointer delta since the last event.
	 */
	public boolean pointerDrag(int modifiers, MouseEvent ev) {
        cursorMoved = true;
        shiftPressed = (modifiers & KeyEvent.SHIFT_MASK) != 0;
        if (startPoint != null) return true;
        if (draggedObject == null) {
            PointedObject po = editor.getPointedObject();
            if (po != null && po instanceof MObjectPO) {
                draggedObject = ((MObjectPO)po).getMObject();
            }
        }
        if (draggedObject != null) {
            DPoint3 dpos = editor.getPointerPosDiff();
            CTransform3D T = new CTransform3D();
            T.setTranslation(dpos);
            draggedObject.transform(T, 1, editor.getPainter().getTransformations().getViewTransform());
            return true;
        }
        return false;
    }

	/**
	 * Applies the same snapping as calcPointTo15DegreesLine to a copy of the end point, so the
	 * preview matches what a click would commit. The transforms come from the tool's own
	 * transformations.
	 */
	protected MObject createTempObject() {
        if (startPoint != null && getEndPoint() != null) {
            DPoint3 p1 = startPoint.getLocation();
            DPoint3 p2 = getEndPoint().getLocation();
            PointedObject po = getContext().getPointedObject();
            if (!shiftPressed && po == null) {
                // calc angle, round to 3 degrees, then rotate back to 3D
                double dx = p1.x - p2.x;
                double dy = p1.y - p2.y;
                double f = (dx == 0.0 && dy == 0.0) ? 0.0 : Math.atan2(dy, dx);
                double df = Math.PI / 60;
                double phi = Math.round(f / df) * df;
                // rotate (screen space)
                CTransform3D t = new CTransform3D();
                t.setRotation(0.0, 0.0, 1.0, phi - f);
                t.setRotationCenter(p1);
                // back to 3D space
                CTransform3D t2 = transformations.getInvViewTransform();
                t2.mul(t);
                t2.mul(transformations.getViewTransform());
                t2.setRotationCenter(p1);
                // do the transform
                t2.transform(p2);
            }
            return createLineBetween(p1, p2);
        }
        return null;
    }

	protected MPolyline createLineBetween(DPoint3 p1, DPoint3 p2) {
        return createLine(new MPoint(p1), new MPoint(p2));
    }

	/**
	 * Overridable end point; here it is the raw pointer position, with no snapping to objects.
	 */
	protected MPoint getEndPoint() {
        return editor.getMPointerPos();
    }

	protected MPolyline createPolyline(MPolyline l, MPoint p) {
        return new MPolyline(l, p);
    }

	/**
	 * Every new line goes through initLine so it carries the template's properties.
	 */
	protected MPolyline createLine(MPoint p1, MPoint p2) {
        MPolyline l = new MPolyline(p1, p2);
        initLine(l);
        return l;
    }

	protected void initLine(MPolyline l) {
        if (polyline != null) {
            polyline.copyProperties(l);
        }
    }

	/**
	 * Validity hook for subclasses; it accepts any point here, as does isValidEndPoint.
	 */
	protected boolean isValidStartPoint(MPoint p) {
        return true;
    }

	protected boolean isValidEndPoint(MPoint p) {
        return true;
    }
	
	// -- Serialization of sketcher session

    private static final int SERIAL_VERSION = 2;
    
    /**
     * Writes only the format version and isPolyLine; no other field is stored.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(SERIAL_VERSION);
        oos.writeBoolean(isPolyLine);
    }

    private void readObject(ObjectInputStream ois) throws IOException {        
        int version = ois.readByte();

        if (version > SERIAL_VERSION) throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");

        // Version 0 data carried an extra int, which is read and discarded to keep the stream
        // aligned.
        if (version == 0) {            
            ois.readInt();
        }
        // The polyline flag is written from version 2 on; older data leaves it false.
        if (version >= 2) {
            isPolyLine = ois.readBoolean();
        }
        // polyline is transient, so it is re-linked to the superclass's object.
        polyline = (MPolyline)super.getMObject();
    }
}
