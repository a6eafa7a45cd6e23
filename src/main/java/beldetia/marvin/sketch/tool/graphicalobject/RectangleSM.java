/*
 * Rectangle-drawing tool that commits a shape either by two clicks or by pressing, dragging more
 * than one unit and releasing. setCorners computes the corners into the template rectangle, then a
 * copy from newRectangle is added to the document, so those two calls must stay in that order.
 * With Shift held, squareMode trims the end point so the shape is a square. When the template is
 * an MBracket, atoms inside the new bracket are added to its containing Sgroup. Session
 * serialization keeps only the start and click points.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.tool.MObjectSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectangle;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RectangleSM extends MObjectSM {

	private static final long serialVersionUID = 7651042804024754357L;

	protected transient MPoint startPoint;

	/**
	 * Pointer position at the last press; buttonUp uses it to tell a drag from a plain click.
	 */
	protected transient MPoint clickPoint;

	/**
	 * Template shape: setCorners overwrites its points and newRectangle copies it.
	 */
	private transient MRectangle rectangle;

	protected boolean squareMode;

    public RectangleSM(MolEditor editor, ToolOwner owner, MRectangle r, PaintSettings paintSettings, MolPainterTransformations transformations) {
        super(editor, owner, r, paintSettings, transformations);

        startPoint = null;
        clickPoint = null;

        squareMode = false;

        rectangle = r;
    }

    public void reset() {
        super.reset();

        startPoint = null;
        clickPoint = null;
        squareMode = false;
    }

    public MRectangle getRectangle() {
        return rectangle;
    }

    /**
     * Two-click mode: the first press stores the start, and a second press at a different point
     * commits the shape and returns 2. A double click drops the start. In squareMode the square is
     * computed in the coordinates of the painter's transform matrix and written back into p.
     */
    public int buttonDown(boolean dblClick, int modifiers, MouseEvent ev) {
        int ret = 0;

        MPoint p = editor.getMPointerPos();
        clickPoint = p;

        if (dblClick) {
            startPoint = null;            
        } else if (startPoint == null) {
            startPoint = p;
        } else {
            p = getEndPoint();
            if (!p.equals(startPoint)) {
            	if (squareMode) {
                    CTransform3D trot = editor.getPainter().getTransformations().getTransformMatrix();
                    DPoint3 p1 = startPoint.getLocation(trot);
                    DPoint3 p2 = p.getLocation(trot);
                    calcSquareEndPoint(p1, p2);
                    p.setLocation(p2, trot);
                }
                setCorners(startPoint, p);
                addObject(newRectangle());
                startPoint = null;
                editor.historize(true);
                updateStructure(editor);
                ret = 2;
            }
        }
        return ret;
    }
    
        
	/**
	 * Drag mode commits only if the pointer left the press point and distanceFrom on the start's x
	 * and y exceeds 1. Otherwise it returns 0, so a second click can still finish the shape.
	 */
	public int buttonUp(int modifiers, boolean doHist, MouseEvent ev) {
        MPoint p = editor.getMPointerPos();

        if (startPoint != null && clickPoint != null && !p.equals(clickPoint)) {
            p = getEndPoint();

            if (p.distanceFrom(startPoint.getLocation().x, startPoint.getLocation().y) > 1) {
                if (squareMode) {
                    CTransform3D trot = editor.getPainter().getTransformations().getTransformMatrix();
                    DPoint3 p1 = startPoint.getLocation(trot);
                    DPoint3 p2 = p.getLocation(trot);
                    calcSquareEndPoint(p1, p2);
                    p.setLocation(p2, trot);
                }
                setCorners(startPoint, p);
                addObject(newRectangle());
                startPoint = null;
                editor.historize(true);

                updateStructure(editor);

                return 2;
            }            
        }

        return 0;
    }

    /**
     * Acts only for MBracket templates: every atom of the molecule that the bracket contains and
     * that is not yet in the containing Sgroup is added to it.
     */
    private void updateStructure(MolEditor med){
    	Molecule mol = med.getMol();
    	if (rectangle instanceof MBracket){
    		//add hit atoms to the smallest common Sgroup
    		Sgroup sg = SgroupUtilShadow.findContainingSgroup((MBracket)rectangle, mol);
    		MolAtom atom;
    		for (int i=0;i<mol.getAtomCount();++i){
    			atom = mol.getAtom(i);
    			if (rectangle.containsAtom(atom) && (sg.indexOf(atom)==-1)){
    				sg.add(atom);
    			}
    		}
    	}
    }

    protected void addObject(MObject o) {
        MDocument doc = editor.getDocument();
        doc.addObject(o);
    }

    protected MRectangle newRectangle() {
        MRectangle r = rectangle.clone();
        if ((r.getTOption() & 1) != 0) {
            r.transformTo2D();
        }
        return r;
    }

    /**
     * Maps both points into view space, builds the axis-aligned box there with z set to the mean
     * depth, and maps the four corners back. Example: view points (4,1,0) and (1,3,2) give corners
     * (1,3,1), (4,3,1), (4,1,1), (1,1,1), in that order, starting at min x and max y.
     */
    protected void setCorners(MPoint p1, MPoint p2) {
    	MolPainter painter = editor.getPainter(); 
        DPoint3 pp1 = p1.getLocation();
        DPoint3 pp2 = p2.getLocation();
        painter.getTransformations().viewTransform(pp1);
        painter.getTransformations().viewTransform(pp2);
        double x1 = pp1.x;
        double y1 = pp1.y;
        double x2 = pp2.x;
        double y2 = pp2.y;
        double z  = (pp1.z + pp2.z) / 2.0;
        double xmin, xmax, ymin, ymax;
        if (x1 < x2) {
            xmin = x1;
            xmax = x2;
        } else {
            xmin = x2;
            xmax = x1;
        }
        if (y1 < y2) {
            ymin = y1;
            ymax = y2;
        } else {
            ymin = y2;
            ymax = y1;
        }
        pp1.x = xmin;
        pp1.y = ymax;
        pp1.z = z;
        pp2.x = xmax;
        pp2.y = ymax;
        pp2.z = z;
        DPoint3 pp3 = new DPoint3(xmax, ymin, z);
        DPoint3 pp4 = new DPoint3(xmin, ymin, z);
        MPoint[] points = new MPoint[4];
        points[0] = new MPoint(pp1);
        points[1] = new MPoint(pp2);
        points[2] = new MPoint(pp3);
        points[3] = new MPoint(pp4);
        // corners were computed in view space, map them back to model space
        for (int i = 0; i < points.length; i++) {
            points[i].transform(painter.getTransformations().getInvViewTransform(), 0,
            		painter.getTransformations().getViewTransform());
        }
        rectangle.setPoints(points);
    }

    public boolean pointerMove(int modifiers, MouseEvent ev) {
        return startPoint != null;
    }

    public boolean pointerDrag(int modifiers, MouseEvent ev) {
        return startPoint != null;
    }

    /**
     * Builds the preview for the gesture in progress, or null without a start point. Squaring here
     * uses untransformed coordinates.
     */
    protected MObject createTempObject() {
        if (startPoint != null && getEndPoint() != null) {
            DPoint3 p1 = startPoint.getLocation();
            DPoint3 p2 = getEndPoint().getLocation();
            if (squareMode) {
                calcSquareEndPoint(p1, p2);
            }
            return new MRectangle(new MPoint(p1), new MPoint(p2));
        }
        return null;
    }

    /**
     * Snaps to an MPoint under the pointer when there is one, and otherwise uses the pointer
     * position.
     */
    protected MPoint getEndPoint() {
        Object o = editor.getObjectAtPointer();
        MObject mo = (o != null && o instanceof MObject) ? (MObject)o : null;
        if (mo != null && mo instanceof MPoint) return (MPoint)mo;
        return editor.getMPointerPos();
    }

	/**
	 * Only a change of the Shift bit against the editor's current modifiers toggles squareMode and
	 * returns 1; otherwise it returns 0.
	 */
	public int modkeyChange(int mod) {        
        int oldmod = editor.getModifiers();
        if ((mod & KeyEvent.SHIFT_MASK) == 0 && (oldmod & KeyEvent.SHIFT_MASK) != 0) {
            squareMode = false;
            return 1;
        } else if ((mod & KeyEvent.SHIFT_MASK) != 0 && (oldmod & KeyEvent.SHIFT_MASK) == 0) {
            squareMode = true;
            return 1;
        }
        return 0;
    }


	/**
	 * Shortens the longer side so both sides equal the shorter one, moving p2 toward p1. Example:
	 * p1 (0,0) and p2 (5,3) give dx 5 and dy 3, so p2.x becomes 3; p2 (-5,3) gives -3. Equal sides
	 * are left alone.
	 */
	protected void calcSquareEndPoint(DPoint3 p1, DPoint3 p2) {
        double dx = Math.abs(p1.x - p2.x);
        double dy = Math.abs(p1.y - p2.y);
        if (dx < dy) {
            if (p1.y < p2.y) {
                p2.y -= dy - dx;
            } else {
                p2.y += dy - dx;
            }
        } else if (dx > dy) {
            if (p1.x < p2.x) {
                p2.x += dy - dx;
            } else {
                p2.x -= dy - dx;
            }
        }
    }

    private static final int F_START_POINT = 0x02;
    private static final int F_CLICK_POINT = 0x04;

    /**
     * Writes version 0, then a flag word for which points exist, then x, y, z of the start and
     * click points in that order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); // version
        int f = 0;
        if (startPoint != null) f |= F_START_POINT;
        if (clickPoint != null) f |= F_CLICK_POINT;
        oos.writeInt(f);
        DPoint3 p;
        if ((f & F_START_POINT) != 0) {
            p = startPoint.getLocation();
            oos.writeDouble(p.x);
            oos.writeDouble(p.y);
            oos.writeDouble(p.z);
        }
        if ((f & F_CLICK_POINT) != 0) {
            p = clickPoint.getLocation();
            oos.writeDouble(p.x);
            oos.writeDouble(p.y);
            oos.writeDouble(p.z);
        }
    }

    /**
     * Rejects versions above 0 and rebuilds the points in write order, leaving missing ones null.
     * The transient rectangle is re-linked to the superclass's object.
     */
    private void readObject(ObjectInputStream ois) throws IOException {
        int version = ois.readByte();
        if (version > 0) throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        int f = ois.readInt();
        double x, y, z;
        if ((f & F_START_POINT) != 0) {
            x = ois.readDouble();
            y = ois.readDouble();
            z = ois.readDouble();
            startPoint = new MPoint(x, y, z);
        } else {
            startPoint = null;
        }
        if ((f & F_CLICK_POINT) != 0) {
            x = ois.readDouble();
            y = ois.readDouble();
            z = ois.readDouble();
            clickPoint = new MPoint(x, y, z);
        } else {
            clickPoint = null;
        }
        rectangle = (MRectangle)super.getMObject();
    }    

}
