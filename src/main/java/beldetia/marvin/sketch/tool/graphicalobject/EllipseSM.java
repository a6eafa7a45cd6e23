/*
 * Ellipse-drawing tool that reuses the rectangle tool's click and drag handling and swaps in an
 * MEllipse as the template shape and as the preview. The constructor hands a new MEllipse up to
 * RectangleSM and keeps a typed reference to the object the superclass then reports. Holding Shift
 * turns squareMode on, so the preview is bounded by a square. Session serialization stores only
 * the start and click points. The transient ellipse reference is restored from the superclass
 * after reading.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MEllipse;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class EllipseSM extends beldetia.marvin.sketch.tool.graphicalobject.RectangleSM{

	private transient MEllipse ellipse;

    public EllipseSM(MolEditor editor, ToolOwner owner, PaintSettings paintSettings, MolPainterTransformations transformations) {
        super(editor, owner, new MEllipse(), paintSettings, transformations);
        ellipse = (MEllipse)super.getMObject();
    }    

    public MEllipse getEllipse() {
        return ellipse;
    }

    /**
     * Copies the template so later edits to the template do not alter the returned ellipse. When
     * bit 0 of the transform option is set, the copy is flattened with transformTo2D.
     */
    protected MEllipse newEllipse() {
    	MEllipse e = ellipse.clone();
        if ((e.getTOption() & 1) != 0) {
            e.transformTo2D();
        }
        return e;
    }

    /**
     * Builds the preview shape for the current gesture, spanning from the start point to the
     * current end point, and returns null until a start point is set. In squareMode p2 is moved so
     * both sides match, e.g. start (0,0) and pointer (3,5) give (3,3).
     */
    protected MObject createTempObject() {
        if (startPoint != null && getEndPoint() != null) {
            DPoint3 p1 = startPoint.getLocation();
            DPoint3 p2 = getEndPoint().getLocation();
            if (squareMode) {
                calcSquareEndPoint(p1, p2);
            }
            return new MEllipse(new MPoint(p1), new MPoint(p2));
        }
        return null;
    }

    /**
     * Reacts only to a change of the Shift bit between the editor's current modifiers and the new
     * ones. A release returns 1 with squareMode off, a press returns 1 with squareMode on, and
     * anything else returns 0.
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


    private static final int F_START_POINT = 0x02;
    private static final int F_CLICK_POINT = 0x04;

    /**
     * Writes a version byte, then a flag word saying which points exist, then x, y, z of each
     * present point in start, click order. readObject must consume them in the same order.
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
     * Rejects any version above 0, then rebuilds the points from the flag word, leaving absent
     * points null.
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
        // The ellipse field is transient, so it is re-linked to the superclass's object after
        // reading.
        ellipse = (MEllipse)super.getMObject();
    }

}
