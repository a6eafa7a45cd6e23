/*
 * Represents a rectangle as an MPolyline of four corner points, stored in NW, NE, SE, SW order to
 * match the P_* constants, and adds four side-midpoint handles, a chosen anchor (tCenter) and an
 * optional no-rotation mode (tOption). calcCenter returns the anchor. transformTo2D and the
 * non-rotating matrix from convertTransform are both built around that anchor. transform and
 * distanceFrom pass their matrices through convertTransform first. Both settings are exposed as
 * the string attributes toption and tcenter and are kept by custom serialization. Static helpers
 * re-attach sticky points to cloned rectangles, and getClip turns the corners into an AWT clipping
 * shape.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Class for rectangles in molfiles, stored as four corner points.
 */
@PublicAPI
public class MRectangle extends MPolyline {
    private static final long serialVersionUID = 2948229815278089239L;

    /**
     * Do not rotate objects to stay vertical/horizontal
     */
    public static final int T_NOROT  = 1;

    /**
     * Point on the top-left corner
     */
    public static final int P_NW =0;
    /**
     * Point on the top-right corner
     */
    public static final int P_NE =1;
    /**
     * Point on the bottom-right corner
     */
    public static final int P_SE =2;
    /**
     * Point on the bottom-left corner
     */
    public static final int P_SW =3;
    /**
     * Point on the middle of the rectangle
     */
    public static final int P_CENTER =4;

    /**
     * Point on the middle of the topside of the rectangle
     */
    public static final int P_N =5;
    /**
     * Point on the middle of the right side of the rectangle
     */
    public static final int P_E =6;
    /**
     * Point on the middle of the bottom side of the rectangle
     */
    public static final int P_S =7;
    /**
     * Point on the middle of the left side of the rectangle
     */
    public static final int P_W =8;

    /**
     * Indexed by the P_* value, so P_NAMES[i] is the attribute text for anchor i; getAttribute
     * reads it by index and setAttribute searches it.
     */
    private static final String[] P_NAMES = new String[9];
    static{
        P_NAMES[P_NE] = "NE";
        P_NAMES[P_NW] = "NW";
        P_NAMES[P_SW] = "SW";
        P_NAMES[P_SE] = "SE";
        P_NAMES[P_CENTER] = "CENTER";
        P_NAMES[P_N] = "N";
        P_NAMES[P_E] = "E";
        P_NAMES[P_S] = "S";
        P_NAMES[P_W] = "W";
    }

    /**
     * Bit flags for transform behaviour; only T_NOROT is tested, in convertTransform and
     * getAttribute.
     */
    private transient byte tOption = 0;
    // 0-3: corners, 4: center, >4: middle of a side
    private transient byte tCenter = 4;

    /**
     * When internalPointAddCount is non-zero, getPointRef marks the handle whose index equals
     * internalPointPos as selected; clone resets both to 0.
     */
    transient byte internalPointPos = 0; // for serialization
    transient int internalPointAddCount = 0; // for serialization

    /**
     * Both corners at the origin, so the rectangle starts out with zero width and height.
     */
    public MRectangle() {
        this(new MPoint(0, 0, 0), new MPoint(0, 0, 0), null, null);
    }

    public MRectangle(MPoint a, MPoint b) {
        this(a, b, null, null);
    }

    /**
     * setCorners derives the other two corners from these diagonal points.
     */
    public MRectangle(MPoint a, MPoint b, Color color, Color selcolor) {
        super(true, color, selcolor);
    	this.setCorners(a, b);
    }

    /**
     * Copies the anchor and the transform option; internalPointPos and internalPointAddCount are
     * not copied and stay 0.
     */
    protected MRectangle(MRectangle o) {
        super(o);
        this.tOption = o.tOption;
        this.tCenter = o.tCenter;
    }

    /**
     * Writes the anchor chosen by tCenter into result: a corner for 0–3, MPolyline's center for
     * P_CENTER, otherwise the midpoint of one side's two corners.
     */
    @Override
    public void calcCenter(DPoint3 result, CTransform3D tmpTransform) {
        if (tCenter>=0 && tCenter < 4) {
            getPointRef(tCenter-P_NW, tmpTransform).getLocation(result, tmpTransform);
        } else {
            if (tCenter == P_CENTER) {
                super.calcCenter(result, tmpTransform);
            } else {
                // middle of a side: the two corners of that side
                int i, j;
                // P_N, P_E and P_S pick their side's corners; every other value, P_W included,
                // falls to the last branch and averages NW and SW.
                if (tCenter == P_N) {
                    i = P_NW; j = P_NE;
                } else if (tCenter == P_E) {
                    i = P_NE; j = P_SE;
                } else if (tCenter == P_S) {
                    i = P_SE; j = P_SW;
                } else {
                    i = P_NW; j = P_SW;
                }
                DPoint3 p1 = getPointRef(i, tmpTransform).getLocation(tmpTransform);
                DPoint3 p2 = getPointRef(j, tmpTransform).getLocation(tmpTransform);
                result.x = (p1.x+p2.x)/2;
                result.y = (p1.y+p2.y)/2;
                result.z = (p1.z+p2.z)/2;
            }
        }
    }

    /**
     * With T_NOROT set, the corners are only scaled and shifted by the converted matrix, never
     * rotated.
     */
    @Override
    public void transform(CTransform3D m, int a, CTransform3D pick2TransformRef) {
        super.transform(convertTransform(m, false), a, pick2TransformRef);
    }

    /**
     * Rebuilds the rectangle axis-aligned in the xy plane, keeping its side lengths and its anchor
     * position. Example: anchor P_CENTER at (10,5,0), NW–NE length 4 and NW–SW length 2 give NW
     * (8,6,0), NE (12,6,0), SE (12,4,0), SW (8,4,0).
     */
    public void transformTo2D() {
        // center before modification
        DPoint3 center = new DPoint3();
        // Taken before any corner moves, since the new corners are placed relative to it.
        calcCenter(center, null);
        // determines width and height
        DPoint3[] p = new DPoint3[4];
        for (int i=0; i<p.length; i++) {
            // Reads MPolyline's stored corners rather than the overriding getPointRef, which
            // builds new MRectanglePoint objects.
            p[i] = super.getPointRef(i, null).getLocation();
        }
        double hx = p[P_NE].x - p[P_NW].x;
        double hy = p[P_NE].y - p[P_NW].y;
        double hz = p[P_NE].z - p[P_NW].z;
        double hr = Math.sqrt(hx*hx + hy*hy + hz*hz); // horizontal length

        double vx = p[P_SW].x - p[P_NW].x;
        double vy = p[P_SW].y - p[P_NW].y;
        double vz = p[P_SW].z - p[P_NW].z;
        double vr = Math.sqrt(vx*vx + vy*vy + vz*vz); // vertical length

        // starts with default coordinates
        DPoint3[] q = new DPoint3[4];
        // Offsets of each corner from the anchor; north is +y, so with a north anchor SE and SW
        // sit at -vr.
        if (tCenter==P_NW) {
            q[P_NW] = new DPoint3(0.0, 0.0, 0.0);
            q[P_NE] = new DPoint3(hr, 0.0, 0.0);
            q[P_SE] = new DPoint3(hr, -vr, 0.0);
            q[P_SW] = new DPoint3(0.0, -vr, 0.0);
        } else if (tCenter==P_NE) {
            q[P_NW] = new DPoint3(-hr, 0.0, 0.0);
            q[P_NE] = new DPoint3(0.0, 0.0, 0.0);
            q[P_SE] = new DPoint3(0.0, -vr, 0.0);
            q[P_SW] = new DPoint3(-hr, -vr, 0.0);
        } else if (tCenter==P_SE) {
            q[P_NW] = new DPoint3(-hr, vr, 0.0);
            q[P_NE] = new DPoint3(0.0, vr, 0.0);
            q[P_SE] = new DPoint3(0.0, 0.0, 0.0);
            q[P_SW] = new DPoint3(-hr, 0.0, 0.0);
        } else if (tCenter==P_SW) {
            q[P_NW] = new DPoint3(0.0, vr, 0.0);
            q[P_NE] = new DPoint3(hr, vr, 0.0);
            q[P_SE] = new DPoint3(hr, 0.0, 0.0);
            q[P_SW] = new DPoint3(0.0, 0.0, 0.0);
        } else if (tCenter==P_CENTER) {
            q[P_NW] = new DPoint3(-hr/2, vr/2, 0.0);
            q[P_NE] = new DPoint3(hr/2, vr/2, 0.0);
            q[P_SE] = new DPoint3(hr/2, -vr/2, 0.0);
            q[P_SW] = new DPoint3(-hr/2, -vr/2, 0.0);
        } else if (tCenter == P_N) {
            q[P_NW] = new DPoint3(-hr/2, 0.0, 0.0);
            q[P_NE] = new DPoint3(hr/2, 0.0, 0.0);
            q[P_SE] = new DPoint3(hr/2, -vr, 0.0);
            q[P_SW] = new DPoint3(-hr/2, -vr, 0.0);
        } else if (tCenter == P_E) {
            q[P_NW] = new DPoint3(-hr, vr/2, 0.0);
            q[P_NE] = new DPoint3(0.0, vr/2, 0.0);
            q[P_SE] = new DPoint3(0.0, -vr/2, 0.0);
            q[P_SW] = new DPoint3(-hr, -vr/2, 0.0);
        } else if (tCenter == P_S) {
            q[P_NW] = new DPoint3(-hr/2, vr, 0.0);
            q[P_NE] = new DPoint3(hr/2, vr, 0.0);
            q[P_SE] = new DPoint3(hr/2, 0.0, 0.0);
            q[P_SW] = new DPoint3(-hr/2, 0.0, 0.0);
        } else if (tCenter == P_W) {
            q[P_NW] = new DPoint3(0.0, vr/2, 0.0);
            q[P_NE] = new DPoint3(hr, vr/2, 0.0);
            q[P_SE] = new DPoint3(hr, -vr/2, 0.0);
            q[P_SW] = new DPoint3(0.0, -vr/2, 0.0);
        }
        // corrects center of default coordinates
        for (int i=0; i < 4; i++) {
            // Shifts the offsets by the anchor and writes them into the stored corners; all four z
            // values become center.z.
            q[i].x += center.x;
            q[i].y += center.y;
            q[i].z += center.z;
            super.getPointRef(i, null).setLocation(q[i], null);
        }
    }

    /**
     * Returns m itself unless T_NOROT is set. In that case it returns a new matrix with uniform
     * scale plus translation that sends the anchor p0 where m would send it. Example: scale 2,
     * anchor (1,1,0) mapped by m to (5,7,0) gives m03 = 5-2 = 3 and m13 = 7-2 = 5, so (1,1,0)
     * still lands on (5,7,0).
     */
    public CTransform3D convertTransform(CTransform3D m, boolean forpaint) {
        if ((tOption & T_NOROT) != 0) {
            // removes rotation -> corner points are the same after transformation
            DPoint3 p = new DPoint3();
            calcCenter(p, null);
            double scale = m.getScale();
            // old coordinates
            DPoint3 p0 = new DPoint3(p);
            // new central point
            m.transform(p);
            // creates (0, 0) -> (p.x, p.y) non-rotating transform
            m = new CTransform3D();
            m.setZero();
            // For painting with a negative scale, x and z get -scale and y keeps scale, so only y
            // flips; the translations still put the anchor on p.
            if (forpaint && scale < 0) {
                m.m00 = -scale; m.m11 = scale; m.m22 = -scale;
                m.m03 = p.x + scale*p0.x;
                m.m13 = p.y - scale*p0.y;
                m.m23 = p.z + scale*p0.z;
            } else {
                m.m00 = scale; m.m11 = scale; m.m22 = scale;
                m.m03 = p.x - scale*p0.x;
                m.m13 = p.y - scale*p0.y;
                m.m23 = p.z - scale*p0.z;
            }
            m.m33 = 1.0;
        }

        return m;
    }

    @Override
    public void addAttributeKeys(List<String> al) {
        super.addAttributeKeys(al);
        al.add("toption");
        al.add("tcenter");
    }

    @Override
    public String getAttribute(String a) {
        String ret = super.getAttribute(a);
        if (ret != null) 
            return ret;

        // Returns null for the default 0 and "NOROT" for T_NOROT; any other value throws.
        if (a.equalsIgnoreCase("toption")) {
            if (tOption != 0) {
                if (tOption == T_NOROT) {
                    return "NOROT";
                }
                throw new RuntimeException("Illegal MRectangle transform options: "+tOption);
            }
        } else if (a.equalsIgnoreCase("tcenter")) {
            // The default anchor P_CENTER yields null, so only other anchors are reported by name.
            if (tCenter != P_CENTER) {
                return P_NAMES[tCenter];
            }
        } else {
            return null;
        }

        return null;
    }

    @Override
    public void setAttribute(String a, String v) {
        // null and "ALLOW_ALL" clear the options, "NOROT" sets T_NOROT, any other value throws.
        if (a.equalsIgnoreCase("toption")) {
            if (v==null || v.equals("ALLOW_ALL")) {
                tOption = 0;
            } else if (v.equals("NOROT")) {
                tOption = T_NOROT;
            } else {
                throw new RuntimeException("Illegal MRectangle transform options: "+tOption);
            }
        } else if (a.equalsIgnoreCase("tcenter")) {
            // Case-sensitive match on the names; an unknown or null value leaves tCenter
            // unchanged.
            for (int i=0; i<P_NAMES.length; i++) {
                if (P_NAMES[i].equals(v)) {
                    tCenter = (byte)i;
                    return;
                }
            }
        } else {
            super.setAttribute(a, v);
        }
    }

    @Override
    public double distanceFrom(double x, double y, CTransform3D tf) {
        // Hit testing uses the converted transform with forpaint true.
        return super.distanceFrom(x, y, convertTransform(tf, true));
    }

    /**
     * Corner order NW, NE, SE, SW matches the P_* indices; the two derived corners take the mean z
     * of the given points. Example: topLeft (0,2,0) and bottomRight (3,0,0) give NE (3,2,0) and SW
     * (0,0,0).
     */
    public void setCorners(MPoint topLeft, MPoint bottomRight) {
        MPoint[] points = new MPoint[4];
    	DPoint3 a = topLeft.getLocation();
    	DPoint3 b = bottomRight.getLocation();
    	double z = (a.z+b.z)/2;
    	points[0] = new MPoint(topLeft);
    	points[1] = new MPoint(b.x, a.y , z);
    	points[2] = new MPoint(bottomRight);
    	points[3] = new MPoint(a.x, b.y, z);
    	setPoints(points);
    }

    public int getTOption() {
        return tOption;
    }

    /**
     * The value is cast to byte without checks; only the T_NOROT bit is acted on.
     */
    public void setTOption(int op) 
    {
        tOption = (byte)op;
    }

    public int getTCenter()
    {
        return tCenter;
    }

    /**
     * getAttribute indexes P_NAMES with this value, so it has to be one of the P_* constants 0–8.
     */
    public void setTCenter(int c)
    {
        tCenter = (byte)c;
    }

    /**
     * Copies the transient settings explicitly and clears the selection markers, so the clone
     * shows no selected handle.
     */
    @Override
    public MRectangle clone() {
        MRectangle ret = (MRectangle)super.clone();
        ret.tOption = tOption;
        ret.tCenter = tCenter;
        ret.internalPointPos = 0;
        ret.internalPointAddCount = 0;
        return ret;
    }

    /**
     * Left empty, so the four corners cannot be removed one by one.
     */
    @Override
    public void removeChild(MObject child) {
    }

    /**
     * Four corners plus four side midpoints.
     */
    @Override
    public int getPointRefCount() {
        return 8;
    }

    /**
     * Indices 0–3 give a corner. 4–7 give the midpoint of corners index&3 and (index+1)&3, so 4 is
     * NW–NE, 5 NE–SE, 6 SE–SW and 7 SW–NW. Each call builds a new MRectanglePoint.
     */
    @Override
    public MPoint getPointRef(int index, CTransform3D tmpTransform) {
        double x, y, z;
        if (index<4) {
            DPoint3 loc = super.getPointRef(index, tmpTransform).getLocation(null);
            x = loc.x;
            y = loc.y;
            z = loc.z;
        } else {
            DPoint3 loc1 = super.getPointRef(index&3, tmpTransform).getLocation(null);
            DPoint3 loc2 = super.getPointRef((index+1)&3, tmpTransform).getLocation(null);
            x = (loc1.x+loc2.x)/2;
            y = (loc1.y+loc2.y)/2;
            z = (loc1.z+loc2.z)/2;
        }
        MPoint ret = new MRectanglePoint(this, index, x, y, z);
        if (internalPointAddCount != 0 && internalPointPos == index) {
            ret.setSelected(true);
        }
        return ret;
    }

    /**
     * For rectangle we have to re-set the auxiliary points in copy-paste.
     * @param oldv the original objects
     * @param newv the cloned objects, in the same order as the originals
     */
    public static void fixRectanglePointClones(MObject[] oldv, MObject[] newv) {
        // Requires oldv and newv aligned index by index. Each sticky point of an old polyline is
        // re-parented to the clone of the rectangle that owned it, found by that rectangle's
        // position in oldv.
        for (int i=0; i<newv.length; i++) {
            MObject oldo = oldv[i];
            if (oldo instanceof MPolyline) {
                MObject newo = newv[i];
                for (int j=0; j<oldo.getPointCount(); j++) {
                    MObject oldp = oldo.getPointRef(j, null);
                    if (oldp instanceof MRectanglePoint.Sticky) {
                        MRectanglePoint.Sticky newp = (MRectanglePoint.Sticky)newo.getPointRef(j, null);
                        int rect = findParentRect(oldp, oldv);
                        // If no rectangle in oldv owns the point, the new point is left as it is.
                        if (rect >= 0) {
                            newp.setParentRect((MRectangle)newv[rect]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Auxiliary points of MRectangle should be fixed in clonings.
     * */
    @Override
    public void fixClonedPoints(MObject[] oldv, MObject[] newv, int i) {
        // Same repair as fixRectanglePointClones, limited to this object's points and its clone at
        // newv[i].
        MObject newo = newv[i];
        for (int j=0; j<getPointCount(); j++) {
            MObject oldp = getPointRef(j, null);
            if (oldp instanceof MRectanglePoint.Sticky) {
                MRectanglePoint.Sticky newp = (MRectanglePoint.Sticky)newo.getPointRef(j, null);
                int rect = findParentRect(oldp, oldv);
                if (rect >= 0) {
                    newp.setParentRect((MRectangle)newv[rect]);
                }
            }
        }
    }

    /**
     * Returns the index of the first MRectangle in rectSet that question is a child of, or -1.
     */
    private static int findParentRect(MObject question, MObject[] rectSet) {
        for (int rect=0; rect<rectSet.length; rect++) {
            MObject parent = rectSet[rect];
            if (parent instanceof MRectangle) {
                if (question.isChildOf(parent)) {
                    return rect;
                }
            }
        }
        return -1;
    }

    /**
     * Corners are taken in transformed coordinates when a transform is given, else as stored.
     */
    public final Shape getClip(CTransform3D tmpTransform) {
        DPoint3[] p = new DPoint3[4];
        for (int i=0; i<p.length; i++) {
            if (tmpTransform == null) {
                p[i] = super.getPointRef(i, tmpTransform).getLocation();
            } else {
                p[i] = super.getPointRef(i, tmpTransform).getLocation(tmpTransform);
            }
        }
        // NW-SE diagonal
        double ex = p[P_NW].x - p[P_SE].x;
        // Moves NW and SE one unit further apart along their diagonal, so the clip reaches
        // slightly past the outline. Example: NW (0,0) and SE (3,4) give the unit vector
        // (-0.6,-0.8), so NW becomes (-0.6,-0.8) and SE (3.6,4.8).
        double ey = p[P_NW].y - p[P_SE].y;
        double er = Math.sqrt(ex*ex + ey*ey);
        ex /= er;
        ey /= er;
        p[P_NW].x += ex;
        p[P_NW].y += ey;
        p[P_SE].x -= ex;
        p[P_SE].y -= ey;
        // NE-SW diagonal
        ex = p[P_NE].x - p[P_SW].x;
        ey = p[P_NE].y - p[P_SW].y;
        er = Math.sqrt(ex*ex + ey*ey);
        ex /= er;
        ey /= er;
        p[P_NE].x += ex;
        p[P_NE].y += ey;
        p[P_SW].x -= ex;
        p[P_SW].y -= ey;

        int[] xx = new int[p.length];
        int[] yy = new int[p.length];
        for (int i=0; i<p.length; i++) {
            xx[i] = (int)Math.round(p[i].x);
            yy[i] = (int)Math.round(p[i].y);
        }

        // exact rectangle?
        if (xx[P_NW]==xx[P_SW] && xx[P_NE]==xx[P_SE] && 
            yy[P_NW]==yy[P_NE] && yy[P_SE]==yy[P_SW]) {
            // Still axis-aligned after rounding, so a Rectangle is returned; the +1 makes xmax and
            // ymax inclusive.
            int xmin = Math.min(xx[P_NW], xx[P_NE]);
            int ymin = Math.min(yy[P_NW], yy[P_SE]);
            int xmax = Math.max(xx[P_NW], xx[P_NE]);
            int ymax = Math.max(yy[P_NW], yy[P_SE]);
            return new Rectangle(xmin,ymin,xmax-xmin+1,ymax-ymin+1);
        }
        // A rotated or skewed outline is returned as a four-point polygon instead.
        return new Polygon(xx, yy, xx.length);
    }


    private void writeObject(ObjectOutputStream out) throws IOException{
        // Version 1 adds tOption and tCenter after the selection state; readObject must read the
        // fields in this same order.
        out.writeByte(1);  // version

        out.writeByte(internalPointPos);
        out.writeInt(internalPointAddCount);

        out.writeByte(tOption);
        out.writeByte(tCenter);
    }

    private void readObject(ObjectInputStream in) 
        throws ClassNotFoundException, IOException {
        int version = in.readByte();
        if (version > 1 ) {
            throw new IOException("Cannot deserialize rectangle object with future version ("+version+")");
        }
        
        internalPointPos = in.readByte();
        internalPointAddCount = in.readInt();

        // Transient field initializers do not run on deserialization, so the default anchor is set
        // here for version 0 streams, which carry no tOption or tCenter.
        tCenter = P_CENTER;
        if (version > 0)
        {
            tOption = in.readByte();
            tCenter = in.readByte();
        }

    }

}
