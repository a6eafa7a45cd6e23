package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Point for the rectangle graphic object i.e. {@link MRectangle}.
 * Graphics rectangle must be closed therefore some internal points are dependent on a more fundamental one.
 */
@PublicAPI
public class MRectanglePoint extends MPoint {

    /**
     * Serialized form is written by writeObject and readObject below, so the transient fields are
     * still stored, behind a leading version byte.
     */
    private static final long serialVersionUID = -3067277054033050963L;

    /**
     * Positions 0..3 are corners, 4..7 are edge midpoints, and 8..11 are the arc handles of a
     * rounded rectangle.
     */
    protected transient byte positionInRect; // position on the rectangle

    protected transient MRectangle parentRect;

    /** in this subclass, coordinates depend on the rectangle corners' coordinates.
    *  Corner positions (0..3) take the location of the corner at that position,
    *  other positions take the middle of the edge between corner position and position+1.
    */
    public static class Sticky extends MRectanglePoint {
        private static final long serialVersionUID = 3364078480306200948L;

        public Sticky(MRectangle r, int pos) {
            super (r, pos, 0.f, 0.f, 0.f);
        }

        protected Sticky(MRectanglePoint p) {
            super (p);
        }

        /** returns a copy of this point.
         * @return the copy of this object
         */
        public Sticky clone() {
            MRectanglePoint clone = super.clone();
            return new Sticky(clone);
        }

        public void getLocation(DPoint3 q, CTransform3D trot) {
            // For positions 4..7, i & 3 and (i + 1) & 3 pick the edge's two corners: position 7
            // uses corners 3 and 0.
            final int i = positionInRect;

            if (i < 4) {
                // this corner point takes the location of the rectangle's corner
                MPoint p = parentRect.getPointRef(i, trot);
                p.getLocation(q, trot);
            } else {
                int i1 = i & 3;
                int i2 = (i + 1) & 3;

                // these inner points of rectangle are positioned in the center of the edge
                DPoint3 p1 = parentRect.getPointRef(i1, trot).getLocation(null);
                DPoint3 p2 = parentRect.getPointRef(i2, trot).getLocation(null);
                q.x = (p1.x + p2.x) / 2.f;
                q.y = (p1.y + p2.y) / 2.f;
                q.z = (p1.z + p2.z) / 2.f;
                if (trot != null) trot.transform(q);
            }
        }
    }

    /** protected constructor
     * @param r the parent MRectangle object
     * @param i position of the point in the rectangle
     * @param x X coordinate
     * @param y Y coordinate
     * @param z Z coordinate
     */
    protected MRectanglePoint(MRectangle r, int i, double x, double y, double z) {
        super(x, y, z);
        this.positionInRect = (byte)i;
        this.parentRect = r;
    }

    /** @param p the object being copied
     */
    protected MRectanglePoint(MRectanglePoint p) {
        super(p);
        this.positionInRect = p.positionInRect;
        this.parentRect = p.parentRect;
    }

    public boolean equals(Object o) {
        if (o instanceof MRectanglePoint) {
            MRectanglePoint mrp = (MRectanglePoint)o;
            // Equality is by parent identity and position, not by coordinates, so two points at
            // the same spot on different rectangles differ.
            return (positionInRect == mrp.positionInRect && parentRect == mrp.parentRect);
        } else {
            return false;
        }
    }

    public MRectanglePoint clone() {
        MRectanglePoint clone = (MRectanglePoint)super.clone();
        // Every clone becomes a Sticky, so the copy follows the rectangle's corners instead of
        // keeping its own coordinates.
        return new Sticky(clone);
    }

    @Override
    public boolean isSelectableNow() {
        MRectangle r = parentRect;
        // A point can be selected only while the rectangle itself is not selected and, if a point
        // was added, only when it is that same added point.
        return r != null
                && !r.isSelected()
                && ( (r.internalPointAddCount == 0) || r.internalPointPos == positionInRect );
    }

    @Override
    public boolean isChildOf(MObject o) {
        return parentRect == o; // check against the identity
    }

    public int getPositionInRect() {
        return positionInRect;
    }

    public MRectangle getParentRect() {
        return parentRect;
    }

    void setParentRect(MRectangle r) {
        parentRect = r;
    }

    public void addNotify(MDocument doc) {
        // Records which position was added so that isSelectableNow and getPointRef only allow and
        // mark that one; removeNotify undoes this.
        parentRect.internalPointPos = positionInRect;
        parentRect.internalPointAddCount++;
    }

    public void removeNotify(MDocument doc) {
        // The position is cleared only when the last add is removed, so adds and removes must come
        // in pairs.
        if (--parentRect.internalPointAddCount == 0) {
            parentRect.internalPointPos = 0;
        }
    }

    public void setLocation(DPoint3 p, CTransform3D t) {
        super.setLocation(p, t);
        correctOtherCorners(t);
    }

    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        super.transform(t, opts, trot);

        // Positions above 7 are arc handles, and moving one changes the corner radii instead of
        // the corners. This needs the parent to be an MRoundedRectangle.
        if (positionInRect > 7) {
            correctRoundedCorners(trot);
        } else {
            correctOtherCorners(trot);
        }
    }

    public String toString() {
        return "MRectanglePoint " + positionInRect + " " + parentRect;
    }

    /** if the corner is moved (or due to handle selection) then the arc sizes have to be corrected
     * @param trot Transform to apply (may be null)
     */
    private void correctRoundedCorners(CTransform3D trot) {
        // Ezentul sarok a=u+x*unit_x+y*unit_y
        // ahol alfa x unit_x ala essik, og 3*90 fokkal elfordul balfele
        // a fenti egyenlet x es y-ra megoldo rendszerrel lehet byetat szamolni
        MRoundedRectangle r = (MRoundedRectangle)parentRect;
        DPoint3 myloc = getLocation(trot);

        int i = positionInRect;
        // j alternates between handles 8,10 and 9,11, which swaps the roles of the width and
        // height arcs; k flips the sign of the angle to match.
        int j = (i - 8) & 1;
        int k = (j == 0) ? 1 : -1;
        DPoint3 corner = r.getPoint(i & 3).getLocation(null);
        DPoint3 p1 = r.getPoint((i + 1) & 3).getLocation(null);
        DPoint3 p3 = r.getPoint((i + 3) & 3).getLocation(null);

        // omega is the interior angle at the corner between its two neighbouring corners.
        double omega = corner.angle2D(p1.x, p1.y) - corner.angle2D(p3.x, p3.y);
        // The tolerance grows with line thickness and is also used as the smallest radius when a
        // computed radius comes out negative.
        double d = 0.1 * r.getThickness();
        double aw = 0.;
        double ah = 0.;

        if (   (omega <= Math.PI / 2 + d && omega >= Math.PI / 2 - d)
            || (omega <= Math.PI * 3 / 2 + d && omega >= Math.PI * 3 / 2 - d)
            || (omega <= -Math.PI / 2 + d && omega >= -Math.PI / 2 - d) ) { // the corner is a right angle
            Double alpha = myloc.angle2D(corner.x, corner.y) - p3.angle2D(corner.x, corner.y);
            double dx = myloc.x - corner.x;
            double dy = myloc.y - corner.y;
            aw = Math.hypot(dx, dy) * Math.sin(j * Math.PI * 0.5 + k * alpha);
            ah = Math.hypot(dx, dy) * Math.cos(j * Math.PI * 0.5 + k * alpha);
        } else { // general case
            Double alpha, beta;
            if (i == 8 || i == 10) {
                alpha = myloc.angle2D(corner.x, corner.y) - p3.angle2D(corner.x, corner.y); // edge "1"
                beta = - myloc.angle2D(corner.x, corner.y) + p1.angle2D(corner.x, corner.y); // edge "2"
            } else {
                alpha = -myloc.angle2D(corner.x, corner.y) + p1.angle2D(corner.x, corner.y);
                beta = myloc.angle2D(corner.x, corner.y) - p3.angle2D(corner.x, corner.y);
                omega = Math.PI - omega;
            }

            // Distance from the corner to the handle, split into the two arc sizes with the law of
            // sines.
            double f = Math.hypot(myloc.x - corner.x, myloc.y - corner.y); // length of edge 'f'
            aw = f * Math.sin(alpha) / Math.sin(omega);
            ah = f * Math.sin(beta) / Math.sin(omega);
        }
        // A negative radius, from a handle dragged past the corner, is clamped to d.
        if (aw < 0) aw = d;
        if (ah < 0) ah = d;
        r.setCornersRadius(aw, ah);
    }

    private void correctOtherCorners(CTransform3D trot) {
        MRectangle r = parentRect;
        MPoint[] mcorners = new MPoint[4];
        DPoint3[] corners = new DPoint3[4];
        for (int i = 0; i < 4; ++i) {
            mcorners[i] = r.getPoint(i);
            corners[i] = mcorners[i].getLocation(trot);
        }

        DPoint3 myloc = getLocation(trot);
        final int i = positionInRect;

        if (i < 4) {
            // avoid collapsed rectangles
            double dx = myloc.x - corners[(i + 2) & 3].x;
            double dy = myloc.y - corners[(i + 2) & 3].y;
            // If a dragged corner comes within 0.1 of the opposite corner on either axis, the move
            // is ignored so the rectangle cannot collapse.
            if (Math.abs(dx) < 0.1 || Math.abs(dy) < 0.1) return;
        }

        double ex = corners[1].x - corners[0].x;
        double ey = corners[1].y - corners[0].y;
        double re = Math.sqrt(ex * ex + ey * ey);
        // Unit vectors along edge 0→1 and edge 3→0. Edges shorter than 0.01 are left unnormalised
        // so there is no division by near zero.
        if (re > 0.01) {
            ex = ex / re;
            ey = ey / re;
        }

        double fx = corners[0].x - corners[3].x;
        double fy = corners[0].y - corners[3].y;
        double rf = Math.sqrt(fx * fx + fy * fy);
        if (rf > 0.01) {
            fx = fx / rf;
            fy = fy / rf;
        }


        MPoint mq1, mq2;

        double dx, dy;
        DPoint3 q1, q2;
        if (i < 4) {
            dx = myloc.x - corners[i].x;
            dy = myloc.y - corners[i].y;
            q1 = corners[(i + 1) & 3];
            q2 = corners[(i + 3) & 3];
            mq1 = mcorners[(i + 1) & 3];
            mq2 = mcorners[(i + 3) & 3];
            // For even corners the two neighbours are swapped so that q1 moves along e and q2
            // along f, whatever the winding.
            if ((i & 1) == 0) {
                 DPoint3 tp = q1;
                 q1 = q2;
                 q2 = tp;
                 MPoint tmp = mq1;
                 mq1 = mq2;
                 mq2 = tmp;
            }
        } else {
            int j = i & 3;
            q1 = corners[j];
            q2 = corners[(j + 1) & 3];
            mq1 = mcorners[j];
            mq2 = mcorners[(j + 1) & 3];
            DPoint3 midp = new DPoint3((q1.x + q2.x) / 2, (q1.y + q2.y) / 2, 0.f);
            dx = myloc.x - midp.x;
            dy = myloc.y - midp.y;
        }

        // The drag offset is projected onto each edge direction; each neighbour or edge end moves
        // by only its own component.
        double e = dx * ex + dy * ey;
        ex *= e;
        ey *= e;
        double f = dx * fx + dy * fy;
        fx *= f;
        fy *= f;

        if (i < 4) {
            mcorners[i].setLocation(myloc, trot);
            mq1.setLocation(new DPoint3(q1.x + ex, q1.y + ey, q1.z), trot);
            mq2.setLocation(new DPoint3(q2.x + fx, q2.y + fy, q2.z), trot);
        } else {
            double gx = ex;
            double gy = ey;
            // Odd midpoints (5, 7) sit on edges 1→2 and 3→0 and move along e; even ones (4, 6)
            // move along f.
            if ((i & 1) == 0) {
                gx = fx;
                gy = fy;
            }
            mq1.setLocation(new DPoint3(q1.x + gx, q1.y + gy, q1.z), trot);
            mq2.setLocation(new DPoint3(q2.x + gx, q2.y + gy, q2.z), trot);
        }
        // All four corners are written back together, so the rectangle stays closed.
        r.setPoints(mcorners);
    }

    @Override
    public boolean isTransformable() {
        // For bracket orientation 4, only the corners can be transformed; the non-corner points
        // are fixed.
        if (parentRect instanceof MBracket
                && ((MBracket)parentRect).getBracketOrientation() == 4
                && positionInRect > 3) {
            return false;
        } else {
            return super.isTransformable();
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
        oos.writeByte(positionInRect);
        oos.writeObject(parentRect);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // Version 0 is the only format written; higher versions are rejected.
        if (version > 0) {
            throw new IOException("Cannot deserialize rectangle point object with future version (" + version + ")");
        }
        positionInRect = ois.readByte();
        parentRect = (MRectangle)ois.readObject();
    }

}
