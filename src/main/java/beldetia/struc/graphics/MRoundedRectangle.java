package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

@PublicAPI
public class MRoundedRectangle extends MRectangle {

    // sizes define the radius of the oval used at the corners
    private double arcWidth = 0.0;
    private double arcHeight = 0.0;

    public MRoundedRectangle()
    {
        this(new MPoint(0.0, 0.0, 0.0), new MPoint(0.0, 0.0, 0.0), null);
    }

    /** (x1, y1), and (x2, y2) are two opposite points of the rectangle
     * @param p1 first corner of the rectangle
     * @param p2 point on a diagonal of the rectangle
     */
    public MRoundedRectangle(MPoint p1, MPoint p2) {
        this(p1, p2, (Color)null);
    }

    public MRoundedRectangle(MPoint p1, MPoint p2, double aw, double ah) {
        this(p1, p2, aw, ah, null);
    }

    /** (x1, y1), and (x2, y2) are two opposite points of the rectangle
     * @param p1 first corner of the rectangle
     * @param p2 point on a diagonal of the rectangle
     * @param c line color of rectangle. Note: fill color can be set using setFillColor()
     */
    public MRoundedRectangle(MPoint p1, MPoint p2, Color c) {
        super(p1, p2, c, null);
    }

    public MRoundedRectangle(MPoint p1, MPoint p2, double aw, double ah, Color c) {
        super(p1, p2, c, null);
        arcWidth = aw;
        arcHeight = ah;
    }

    protected MRoundedRectangle(MRoundedRectangle rr) {
        super (rr);
        arcWidth = rr.arcWidth;
        arcHeight = rr.arcHeight;
    }

    public MRoundedRectangle clone() {
        MRoundedRectangle clone = (MRoundedRectangle)super.clone();
        return clone;
    }


    public void setArcWidth(double aw) {
        this.arcWidth = aw;
    }

    public void setArcHeight(double ah) {
        this.arcHeight = ah;
    }

    public double getArcWidth() {
        return arcWidth;
    }

    public double getArcHeight() {
        return arcHeight;
    }


    public void setCornersRadius(double aw, double ah) {
        arcWidth = aw;
        arcHeight = ah;
    }

    /** adds the given values to the arc sizes
     * @param aw value added to the arc width
     * @param ah value added to the arc height
     */
    public void correctCornersRadius(double aw, double ah) {
        arcWidth += aw;
        arcHeight += ah;
    }

    public void addAttributeKeys(List<String> l) {
        super.addAttributeKeys(l);
        l.add("arcWidth");
        l.add("arcHeight");
    }

    public String getAttribute(String s) {
        if (s.equalsIgnoreCase("arcWidth")) {
            // A zero arc is reported as no attribute, so square corners write no arcWidth or
            // arcHeight.
            return (arcWidth != 0) ? String.valueOf(arcWidth) : null;
        } else if (s.equalsIgnoreCase("arcHeight")) {
            return (arcHeight != 0) ? String.valueOf(arcHeight) : null;
        } else {
            return super.getAttribute(s);
        }
    }


    public void setAttribute(String s, String v) {
        if (s.equalsIgnoreCase("arcWidth")) {
            // Double.valueOf throws NumberFormatException on text that is not a number.
            setArcWidth(Double.valueOf(v));
        } else if (s.equalsIgnoreCase("arcHeight")) {
            setArcHeight(Double.valueOf(v));
        } else {
            super.setAttribute(s, v);
        }
    }

    public boolean containsPoint(DPoint3 p, CTransform3D trot) {
    	// The hit test uses the clip shape, so clicks on the cut-off corner areas miss the
    	// rectangle.
    	Shape sr = getClip(trot);
        return sr.contains(p.x, p.y);
    }

    public int getPointRefCount() {
        // Positions 8..11 are created on every call by getInnerPointRef, not stored.
        return 12; // 8 points of the rectangle and 4 arc handle points
    }

    public MPoint getPointRef(int i, CTransform3D trot) {
    	MPoint p;
    	if (i < 8) {
    		p = super.getPointRef(i, trot);
    	} else {
    		p = getInnerPointRef(i, trot);
    		// The selection mark is also set inside getInnerPointRef, so setting it here again has
    		// no further effect.
    		if (internalPointAddCount != 0 && internalPointPos == i) {
                p.setSelected(true);
            }
    	}
        return p;
    }

    /** @return the arc handle point at the given position of the rounded rectangle */
    public MPoint getInnerPointRef(int i, CTransform3D trot) {
        // The handle sits near corner i & 3 and is found from the directions to its two
        // neighbouring corners.
        DPoint3 p0 = getPointRef(i & 3, trot).getLocation(null);
        DPoint3 p1 = getPointRef((i + 1) & 3, trot).getLocation(null);
        DPoint3 p3 = getPointRef((i + 3) & 3, trot).getLocation(null);
        double d01 = Math.hypot(p0.x - p1.x, p0.y - p1.y);
        double d03 = Math.hypot(p0.x - p3.x, p0.y - p3.y);

        double arw = arcWidth;
        double arh = arcHeight;

        double[] beta = new double[2];
        if (i == 8 || i == 10) {
            beta[0] = Math.PI - p0.angle2D(p1.x, p1.y);
            beta[1] = p0.angle2D(p3.x, p3.y);
            // Each arc is limited to half of its edge, and the other arc is scaled by the same
            // factor to keep the ratio. Example: d03 = 4, arh = 3, arw = 6 gives arw = 4 and arh =
            // 2.
            if (d03 < 2 * arh) {
                arw *= d03 / (2 * arh);
                arh = d03 / 2.0;
            }
            if (d01 < 2 * arw) {
                arh *= d01 / (2 * arw);
                arw = d01 / 2.0;
            }
        } else {
            beta[0] = p0.angle2D(p3.x, p3.y);
            beta[1] = Math.PI - p0.angle2D(p1.x, p1.y);
            if (d03 < 2 * arw) {
                arh *= d03 / (2 * arw);
                arw = d03 / 2.0;
            }
            if (d01 < 2 * arh) {
                arw *= d01 / (2 * arh);
                arh = d01 / 2.0;
            }
        }

        double[] m = new double[2];
        double[] n = new double[2];

        double s = arw;
        for (int k = 0; k <= 1; ++k) {
            m[k] = s * Math.cos(beta[k]);
            n[k] = s * Math.sin(beta[k]);
            s = arh;
        }

        double x, y;
        if (i == 8 || i == 10) {
            // Handles 8 and 10 mirror the x offset of handles 9 and 11, because their beta angles
            // are measured from the other edge.
            x = p0.x - m[0] + m[1];
            y = p0.y + n[0] + n[1];
        } else {
            x = p0.x + m[0] - m[1];
            y = p0.y + n[0] + n[1];
        }
        double z = p0.z;

        // A fresh point is built each time, so moving it does not change the arcs;
        // MRectanglePoint.transform passes the change back through setCornersRadius.
        MPoint p = new MRectanglePoint(this, i, x, y, z);
        if (internalPointAddCount != 0 && internalPointPos == i) {
            p.setSelected(true);
        }
        return p;
    }


    private void writeObject(ObjectOutputStream oos) throws IOException {
        // The version byte stays 1 and arcWidth and arcHeight follow it as optional data, which
        // readers that do not expect them skip. Data without them leaves the arcs at 0.
        oos.writeByte(1);
        oos.writeDouble(arcWidth);
        oos.writeDouble(arcHeight);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 1) {
            throw new IOException("Cannot deserialize bracket object with future version (" + version + ")");
        }
        if (ois.available() > 0) {
            arcWidth = ois.readDouble();
            arcHeight = ois.readDouble();
        }
    }
}
