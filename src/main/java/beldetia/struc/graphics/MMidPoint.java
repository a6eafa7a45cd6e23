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
 * Represents a point that lies in the middle of polyline segments.
 * 
 */
@PublicAPI
public class MMidPoint extends MPoint {

    private static final long serialVersionUID = 5307361876930807239L;

    /**
     * A midpoint variant that always reports the location computed from its polyline, ignoring any
     * dragged position.
     */
    public static class Sticky extends MMidPoint {

        private static final long serialVersionUID = 3223068581543532992L;

        public Sticky(final MPolyline parent, final int start) {
            super(parent, start, 0, 0, 0);
        }
        protected Sticky(final MMidPoint other) {
            super(other);
        }

        @Override
        public Sticky clone() {
            final Sticky clone = (Sticky)super.clone();
            // The superclass clone is wrapped in the copy constructor so the result is a Sticky
            // with the same parent and index.
            return new Sticky(clone);
        }

        /**
         * Always returns the fixed location
         */
        @Override
        public void getLocation(final DPoint3 p, final CTransform3D trot) {
            getFixedLocation(p, trot);
        }

    }


    /**
     * Position in the parent polyline. This point lies between the points at positions 
     * <code>polylinePointIndex</code> and <code>polylinePointIndex+1</code>.
     */
    protected transient int polylinePointIndex;
    /**
     * The polyline this point was taken from.
     */
    protected transient MPolyline parentLine;

    /**
     * Flag that is <code>true</code> if middle point was dragged.
     */
    private transient boolean xyzSet = false;

    protected MMidPoint(final MPolyline parentLine, final int polylinePointIndex, final double x, final double y, final double z) {
        super(x, y, z);

        this.polylinePointIndex = polylinePointIndex;
        this.parentLine = parentLine;
    }

    protected MMidPoint(final MMidPoint other) {
        super(other);

        this.polylinePointIndex = other.polylinePointIndex;
        this.parentLine = other.parentLine;
        this.xyzSet = other.xyzSet;
    }

    /**
     * Two MidPoints match if the target segments match in the polyline.
     */
    @Override
    public boolean equals(final Object o) {
        if (o instanceof MMidPoint) {
            final MMidPoint mmp = (MMidPoint)o;
            // Equality uses only the segment index and the identity of the parent polyline, not
            // coordinates, so a dragged and an undragged midpoint of one segment are equal.
            return polylinePointIndex == mmp.polylinePointIndex &&
                    parentLine == mmp.parentLine;
        }
        return false;
    }

    @Override
    public MMidPoint clone() {
        final MMidPoint clone = (MMidPoint)super.clone();
        // Cloning always yields a Sticky, so the copy follows the polyline instead of keeping a
        // dragged position.
        return new Sticky(clone);
    }

    @Override
    public boolean isSelectableNow() {
        MPolyline l = parentLine;

        // Selectable only if the polyline is not selected and no point is
        // being added at another position.
        if (l != null && !l.isSelected() && (l.internalPointAddCount == 0 || l.internalPointPos == polylinePointIndex)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * MMidPoint is a child of MPolyline.
     */
    @Override
    public boolean isChildOf(final MObject o) {
        return parentLine == o;
    }

    /**
     * Position in the parent polyline. This point lies between the points at <code>polylinePointIndex</code> and
     * <code>polylinePointIndex+1</code>
     */
    public int getPositionInPolyline() {
        return polylinePointIndex;
    }

    public MPolyline getParentLine() {
        return parentLine;
    }

    void setParentLine(final MPolyline parentLine) {
        this.parentLine = parentLine;
    }

    /**
     * The middle point will "disappear" from the middle of the polyline. Instead a real point will be added between the
     * adjacent points.
     */
    @Override
    public void addNotify(final MDocument doc) {
        parentLine.internalPointPos = polylinePointIndex;
        parentLine.internalPointAddCount++;
    }

    /**
     * The middle point will be "visible" in the document as a middle point again.
     */
    @Override
    public void removeNotify(final MDocument doc) {
        // The add count is a nesting counter; the position is reset only when the last pending
        // addition is removed, so addNotify and removeNotify calls must pair up.
        if (--parentLine.internalPointAddCount == 0) {
            parentLine.internalPointPos = 0;
        }
    }

    /**
     * Returns the dragged location if the point was moved, otherwise the location derived from the parent polyline.
     */
    @Override
    public void getLocation(final DPoint3 p, final CTransform3D trot) {
        if (xyzSet) {
            getDraggedLocation(p, trot);
        } else {
            getFixedLocation(p, trot);
        }
    }


    private void getDraggedLocation(final DPoint3 p, final CTransform3D trot) {
        super.getLocation(p, trot);
    }


    protected void getFixedLocation(final DPoint3 p, final CTransform3D trot) {
        final int n = parentLine.getPointCount();
        for (int i = 0; i < n; i++) {
            // If this object has already been inserted as a real polyline point, its own
            // coordinates are used instead of the segment midpoint.
            if (parentLine.points[i] == this) {
                super.getLocation(p, trot);
                return;
            }
        }

        // The modulo wraps the last segment of a closed polyline: with 4 points, index 3 joins
        // point 3 to point 0.
        final int pos = polylinePointIndex % n;

        final DPoint3 lp = parentLine.getMidPointLocation(pos, trot);
        p.set(lp);
    }

    @Override
    public void setLocation(final DPoint3 p, final CTransform3D trot) {
        super.setLocation(p, trot);
        correctArcAngle(trot);
    }

    @Override
    public void transform(final CTransform3D src1, final int action, final CTransform3D trot) {
        super.transform(src1, action, trot);
        correctArcAngle(trot);
    }

    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer(super.toString());
        buf.append('[');
        buf.append(parentLine.toString());
        buf.append(',');
        buf.append(polylinePointIndex);
        buf.append(']');
        return buf.toString();
    }

    /**
     * Make the polyline follow the midpoint like in the interactive manipulation (dragging).
     */
    private void correctArcAngle(final CTransform3D trot) {
        int pos = polylinePointIndex;

        final MPolyline p = parentLine;
        final int pnum = p.getPointCount();

        final DPoint3 startPoint = p.getPointRef(pos % pnum, trot).getLocation(trot);
        final DPoint3 lp2 = p.getPointRef((pos + 1) % pnum, trot).getLocation(trot);
        // From now on, location queries return the stored dragged coordinates rather than the
        // computed midpoint, so the arc below is fitted to the new position.
        xyzSet = true;
        final DPoint3 middle = getLocation(trot);

        // coordinates may be flipped by the transformation
        boolean flip = trot != null && !(trot.determinant2D() > 0);
        double len = flip ? -1 : 1;

        p.transformArc(startPoint, lp2, middle, len);
    }

    /**
     * Serialize this object.
     */
    private void writeObject(final ObjectOutputStream oos) throws IOException {
        // write serial int 1 byte
        oos.writeByte(0);

        oos.writeInt(polylinePointIndex);
        // The parent is written as a full object, so deserializing a midpoint also restores or
        // shares its polyline.
        oos.writeObject(parentLine);
    }

    /**
     * Deserialize this object.
     */
    private void readObject(final ObjectInputStream ois) throws ClassNotFoundException, IOException {

        // read the serial int
        final int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize middle point object " + "with future version (" + version + ")");
        }

        polylinePointIndex = ois.readInt();
        parentLine = (MPolyline)ois.readObject();
    }
}
