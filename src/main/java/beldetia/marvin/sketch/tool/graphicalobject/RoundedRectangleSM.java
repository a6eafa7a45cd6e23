/*
 * Sketch tool that draws rounded rectangles on top of the rectangle tool. The MRoundedRectangle
 * held by the superclass is cached in rrectangle, and each drag preview writes its corner radii
 * back into it. createTempObject builds the preview from the start and end points, scaling the
 * radii by the view scale. modkeyChange turns square mode on or off when the lowest modifier bit
 * changes. Custom serialization writes a version byte, a flag int and the coordinates of whichever
 * points exist; reading restores them and re-fetches the transient prototype.
 */
package beldetia.marvin.sketch.tool.graphicalobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MRoundedRectangle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RoundedRectangleSM extends RectangleSM {

    /**
     * Transient, so readObject must assign it again from getMObject after deserialization.
     */
    private transient MRoundedRectangle rrectangle;


	public RoundedRectangleSM(MolEditor e, ToolOwner owner, PaintSettings paintSettings, MolPainterTransformations transformations) {
        super(e, owner, new MRoundedRectangle(), paintSettings, transformations);
        rrectangle = (MRoundedRectangle)getMObject();
    }

    @Override
    public MRoundedRectangle getRectangle() {
        return rrectangle;
    }

    /**
     * Works on a clone so the prototype keeps its own state; the copy is converted to 2D only when
     * the lowest bit of its transformation option is set.
     */
    protected MRoundedRectangle newRoundedRectangle() {
        MRoundedRectangle rr = rrectangle.clone();
        if ((rr.getTOption() & 1) != 0) {
            rr.transformTo2D();
        }
        return rr;
    }

    @Override
    protected MObject createTempObject() {
        // No preview exists until both drag points are known.
        if (startPoint == null || getEndPoint() == null) {
            return null;
        }
        DPoint3 p1 = startPoint.getLocation();
        DPoint3 p2 = getEndPoint().getLocation();
        if (squareMode) {
            calcSquareEndPoint(p1, p2);
        }
        double w = Math.abs(p2.x - p1.x);
        double h = Math.abs(p2.y - p1.y);
        double s = transformations.getTransformScale();
        // Each radius is the side length times the view scale divided by 100. For example, width 4
        // and height 2 at scale 25 give radii 1.0 and 0.5.
        double aw = Math.abs(w * s / 100.0);
        double ah = Math.abs(h * s / 100.0);
        // The prototype keeps the latest radii, so later clones of it carry them too.
        rrectangle.setCornersRadius(aw, ah);
        return new MRoundedRectangle(new MPoint(p1), new MPoint(p2), aw, ah);
    }

    @Override
    public int modkeyChange(int mod) {
        // The editor's stored modifiers are compared with the new ones. Only a change in the
        // lowest bit flips square mode and returns 1; if the bit is unchanged, 0 is returned and
        // nothing happens.
        int oldmod = editor.getModifiers();
        if ((mod & 1) == 0
                && (oldmod & 1) != 0) {
            squareMode = false;
            return 1;
        } else if ((mod & 1) != 0
                && (oldmod & 1) == 0) {
            squareMode = true;
            return 1;
        }
        return 0;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        final int version = 0;
        // header of the version info including future versions
        oos.writeByte(version);
        // this lets you specify version specific data writing
        // you should never change the structure of already used versions

        int f = 0;
        // Bit 2 marks startPoint and bit 4 marks clickPoint, so the stream holds one byte, one int
        // and 0, 3 or 6 doubles.
        if (startPoint != null) {
            f |= 2;
        }
        if (clickPoint != null) {
            f |= 4;
        }
        oos.writeInt(f);
        if ((f & 2) != 0) {
            DPoint3 p = startPoint.getLocation();
            oos.writeDouble(p.x);
            oos.writeDouble(p.y);
            oos.writeDouble(p.z);
        }
        if ((f & 4) != 0) {
            DPoint3 p = clickPoint.getLocation();
            oos.writeDouble(p.x);
            oos.writeDouble(p.y);
            oos.writeDouble(p.z);
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException {
        final int version = 0;
        int vv = ois.readByte();
        // Versions equal to or lower than the current one are accepted; only newer ones are
        // rejected.
        if (vv > version) {
            throw new IOException("Cannot deserialize sketcher object with future version ("
                    + vv + ")");
        }

        int f = ois.readInt();
        if ((f & 2) != 0) {
            double x = ois.readDouble();
            double y = ois.readDouble();
            double z = ois.readDouble();
            // Points are rebuilt from their coordinates alone, as new MPoint objects.
            startPoint = new MPoint(x, y, z);
        } else {
            startPoint = null;
        }
        if ((f & 4) != 0) {
            double x = ois.readDouble();
            double y = ois.readDouble();
            double z = ois.readDouble();
            clickPoint = new MPoint(x, y, z);
        } else {
            clickPoint = null;
        }
        rrectangle = (MRoundedRectangle)getMObject();
    }
}
