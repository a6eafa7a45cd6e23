package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.geom.Arc2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Stores arcs, straight lines, polylines, and arrows.
 */
@PublicAPI
public class MPolyline extends MObject {
    
	private static final long serialVersionUID = 4958026600768388648L;
	
	/** Default line thickness (in coordinate units). */
	public static final double DEFAULT_THICKNESS = 0.0625;

	/** Default arrowhead length (in coordinate units). */
	public static final double DEFAULT_ARROW_HEAD_LENGTH = 0.6;

	/** Default arrowhead width (in coordinate units). */
	public static final double DEFAULT_ARROW_HEAD_WIDTH = 0.4;

	/** Default length of reaction arrow "cross". (in coordinate units). */
	public static final double DEFAULT_MAX_CROSS_SIZE = 1.75;

	/** Default width of equilibrium arrowheads (in coordinate units). */
	public static final double DEFAULT_EQUILIBRIUM_HEAD_WIDTH = 3.5;

	/** Default width of retrosynthetic arrowheads (in coordinate units). */
	public static final double DEFAULT_RETROSYNTHETIC_HEAD_WIDTH = 3.0;

    /** Tail.*/
	public static final int TAIL = 0;

    /** Head.*/
	public static final int HEAD = 1;

    /** Closed flag. */
	public static final int CLOSED_FLAG = 1;

	/** Flag to indicate that a line object has its own broadness value. */
	public static final int THICKNESS_SET_FLAG = 2;

	/** Flag to draw a backward arrowhead. */
	public static final int ARROW_BACK_FLAG = 1;

	/**
	 * Left and right half arrow bits. If set => half, full otherwise,
	 * if both bits set => half & backhalf.
	 */
	public static final int ARROW_HALF_MASK = 6;

	/**
	 * Flag for the left straight half arrow.
	 */
	public static final int ARROW_HALF_LEFT = 2;

	/**
	 * Flag for the right straight half arrow.
	 */
	public static final int ARROW_HALF_RIGHT = 4;

	/**
	 * Mask of the retrosynthetic and equilibrium arrow head flags.
	 */
	public static final int ARROW_GROUP1_MASK = 24;


	/**
	 * Flag to draw a retrosyntetic arrow head.
	 */
	public static final int ARROW_RETROSYNTHETIC_FLAG = 8;

	/**
	 * Flag to draw an equilibrium arrow head.
	 */
	public static final int ARROW_EQUILIBRIUM_FLAG = 16;

	/**
	 * Mask of the dashed, crossed and curved arrow flags.
	 */
	public static final int ARROW_GROUP2_MASK = 224;

	/**
	 * Flag to draw dashed arrow line.
	 */
	public static final int ARROW_DASHED_FLAG = 32;

	/**
	 * Flag to draw a crossed arrow.
	 */
	public static final int ARROW_CROSSED_FLAG = 64;

	/**
	 * Flag to draw a curved arrow.
	 */
	public static final int ARROW_CURVED_FLAG = 128;

    /**
     * Array of end points.
     */
	protected transient MPoint[] points;	

    /** Line thickness. */
	private transient double thickness = 0;

    /** Arc angle. */
	private transient double arcAngle = 0;

    /** Arrowhead lengths: indices are TAIL=0 and HEAD=1. */
	private transient double[] arrowLength = null;

	private transient double[] arrowWidth = null;
	private transient int flags = 0;

	// flags are: - closed		- flag (in flags var)
	// 			  - broadness	- broadness is set (in flags var)
	//			  - arrowheads	- TAIL and HEAD flags (in arrowFlags array)

	/** 
	 * Array of arrow flags: indices are TAIL=0 and HEAD=1,
	 * lazy instantiation.
	 */
	protected transient int[] arrowFlags = null;

	/** 
	 * Array of end point skip-factors: indices are TAIL=0 and HEAD=1,
	 * lazy instantiation.
	 */
	private transient double[] endPointSkips = null;
	
	int internalPointPos;
	int internalPointAddCount;

	/**
	 * Construct a polyline without points, (to be used by subclasses).
	 */
	public MPolyline() {
		this(null, null, null, null);
	}

	/**
	 * Construct a straight line.
	 * @param p1 First point
	 * @param p2 Last point
	 */
	public MPolyline(MPoint p1, MPoint p2) {
		this(p1, p2, null, null);
	}

	/**
	 * Construct a straight line.
	 * @param p1 First point
	 * @param p2 Last point
	 * @param c Line color.
	 * @param background Background for closed lines.
	 */
	public MPolyline(MPoint p1, MPoint p2, Color c, Color background) {
		super(c, c, background);
        if (null == p1 || null == p2)
        {
            points = new MPoint[0];
        } else
        {
            points = new MPoint[2];
            // The endpoints are cloned so that the caller's MPoint objects are never shared with
            // this line.
            points[TAIL] = p1.clone();
            points[HEAD] = p2.clone();
        }
		flags = 0;
		internalPointPos = 0;
		internalPointAddCount = 0;
	}

	/**
	 * Construct an empty (without points) polyline.
	 * @param closed Whether the first and last point should be connected.
	 * @param c Line color.
	 * @param background Background for closed lines.
	 */
	protected MPolyline(boolean closed, Color c, Color background) {
		super(c, c, background);
		this.points = new MPoint[0];
		flags = closed ? CLOSED_FLAG : 0;
		internalPointPos = 0;
		internalPointAddCount = 0;
	}

	protected MPolyline(MPolyline l) {
		super(l);
        MPoint[] startp = l.points;
        this.points = new MPoint[startp.length];
        for (int i = 0; i < startp.length; i++)
        {
            this.points[i] = startp[i].clone();
        }
		// Arrow and flag data come from l while the points were cloned above. The internal point
		// fields are reset.
		l.copyProperties(this);
		internalPointPos = 0;
		internalPointAddCount = 0;
	}

	/** 
	 * Constructs a new line by extending the given line object
	 * with the given point.
	 */
	public MPolyline(MPolyline l, MPoint p) {
		super(l.getColor(), l.getLineColor(), l.getBackground());
        MPoint[] startp = l.points;
        this.points =
            new MPoint[startp.length + 1];
        for (int i = 0; i < startp.length; i++)
        {
            this.points[i] = startp[i].clone();
        }
        // This extension constructor copies only the colors and points, so thickness, arc angle,
        // flags and arrow data keep their defaults.
        this.points[startp.length] = p.clone();
		internalPointPos = 0;
		internalPointAddCount = 0;
	}

    /**
     * Copies all data (except the coordinates of the line points)
     * to the provided object.
     * @param l Line to copy the data to.
     */

	public void copyProperties(MPolyline l) {
		l.thickness = this.thickness;
		l.arcAngle = this.arcAngle;
		l.arrowLength = copyArrowProp(this.arrowLength);
		l.arrowWidth = copyArrowProp(this.arrowWidth);
		l.flags = this.flags;
		if (this.arrowFlags != null)
		{
			System.arraycopy(this.arrowFlags, 0, (l.arrowFlags = new int[this.arrowFlags.length]), 0, this.arrowFlags.length);
		}
		
		if (this.endPointSkips != null) {
			System.arraycopy(this.endPointSkips, 0, (l.endPointSkips = new double[this.endPointSkips.length]), 0, this.endPointSkips.length);
		}
	}

	public boolean isArrow() {
		return arrowFlags != null;
	}

	/** Enable or disable arrow drawing for the line. */
	public void setArrow(boolean v) {
		// Enabling allocates zeroed arrays, and disabling discards all arrow flags, lengths and
		// widths together.
		if ((v && isArrow()) || (!v && !isArrow())) {
			return;
		} else if (v) {
			arrowFlags = new int[2];
			arrowLength = new double[2];
			arrowWidth = new double[2];
		} else {
			arrowFlags = null;
			arrowLength = null;
			arrowWidth = null;
		}
	}
   
    /**
     * Set the points of this line. The number of points is the length
     * of the argument array.
     * @param p Array of points.
     */

    public void setPoints(MPoint[] p) {
        // Only the array is copied, so this line keeps references to the caller's MPoint objects.
        System.arraycopy(p, 0, this.points = new MPoint[p.length], 0, p.length);
    }
	

	/**
     * Clone a line.
     * The clone operation does not preserve {@link MMidPoint}s, of course.
     */

	@Override
	public MPolyline clone() {
		MPolyline clone = (MPolyline) super.clone();
        clone.points =
            new MPoint[this.points.length];
        for (int i = 0; i < this.points.length; i++)
        {
            clone.points[i] = this.points[i].clone();
        }
		if (null != this.arrowLength)
		{
			clone.arrowLength = new double[this.arrowLength.length];
			System.arraycopy(this.arrowLength, 0, clone.arrowLength, 0, this.arrowLength.length);
		}
		if (null != this.arrowWidth)
		{
			clone.arrowWidth = new double[this.arrowWidth.length];
			System.arraycopy(this.arrowWidth, 0, clone.arrowWidth, 0, this.arrowWidth.length);
		}
		if (this.arrowFlags != null)
		{
			System.arraycopy(this.arrowFlags, 0, (clone.arrowFlags = new int[this.arrowFlags.length]), 0, this.arrowFlags.length);
		}
		
		if (this.endPointSkips != null) {
			System.arraycopy(this.endPointSkips, 0, (clone.endPointSkips = new double[this.endPointSkips.length]), 0, this.endPointSkips.length);
		}
		
		clone.internalPointPos = 0;
		clone.internalPointAddCount = 0;
		return clone;
	}
    
    /** 
     * Returns the internal flags. 
     * The interpretation of that value depends on the concrete subclass.
     * @return Flags.
     */

	public int getFlags() {
		return flags;
	}

    /**
     * Sets the internal flags. 
     * The interpretation of that value depends on the concrete subclass.
     * @param f Flags.
     */

	public void setFlags(int f) {
		flags = f;
	}

    /**
     * Get internal arrow flags for TAIL or HEAD.
     * The interpretation of that value depends on the concrete subclass.
     * @param i TAIL or HEAD
     * @return Arrow flags.
     */

	public int getArrowFlags(int i) {
		return (arrowFlags != null) ? arrowFlags[i] : 0;
	}
    
    /**
     * Sets internal arrow flags for TAIL or HEAD.
     * The interpretation of that value depends on the concrete subclass.
     * @param i TAIL or HEAD
     * @param f Arrow flags.
     */

	public void setArrowFlags(int i, int f) {
		// A nonzero value turns arrow mode on. A zero value on a line without an arrow changes
		// nothing and does not create the arrays.
		if (f != 0)
		{
			setArrow(true);
		}
		if (arrowFlags != null)
		{
			arrowFlags[i] = f;
		}
		return;
	}
	
    /**
     * 
     * @param i TAIL or HEAD
     * @return SKip.
     */
	public double getSkip(int i) {
		return (endPointSkips != null) ? endPointSkips[i] : 0;
	}
	
	/**
	 * 
	 * @param i TAIL or HEAD
	 * @param d Skip, zero removes it.
	 */

	public void setSkip(int i, double d) {
		// A zero skip at both ends frees the array, so getSkip and the serialized data report no
		// skips.
		if (d != 0) {
			if (endPointSkips == null) {
				endPointSkips = new double[2];
			}
			endPointSkips[i] = d;
		} else if (endPointSkips != null) {
			if (endPointSkips[1 - i] == 0) {
				endPointSkips = null;
			} else {
				endPointSkips[i] = 0;
			}
		}
	}
	
	/**
     * Line objects do not use the color property.
	 */
	public boolean hasColor() {
		return false;
	}

	/**
     * Line objects always have line color. (They may be white, but not {@code null}.)
	 */
	public boolean hasLineColor() {
		return true;
	}

	/** Returns {@code true} if this line object has a distinct fill-color. */
	public boolean hasBackground() {
		return (flags & CLOSED_FLAG) != 0;
	}
	
    /**
     * Explicit thickness can be set for polylines.
     * @return Whether it's set.
     */

	public boolean isThicknessSet() {
		return (flags & THICKNESS_SET_FLAG) != 0;
	}
    
    /**
     * @return Thickness if it is set, otherwise the default thickness.
     */

	public double getThickness() {
		return isThicknessSet() ? thickness : DEFAULT_THICKNESS;
	}

    /**
     * Set the thickness. Zero value resets to default thickness.
     * @param w Thickness.
     */

	public void setThickness(double w) {
		// Zero clears the set flag, so getThickness falls back to DEFAULT_THICKNESS and the
		// attribute reads as null.
		if (w == 0) {
			flags &= ~THICKNESS_SET_FLAG;
		} else {
			flags |= THICKNESS_SET_FLAG;
		}
		thickness = w;
	}

	/** Return the angle of the segments, which is 0 for straight lines. */
	public double getArcAngle() {
		return arcAngle;
	}

	/** Return radius of this arc after the given transformation or 0 if it's a straight line */
	public double getArcRadius(CTransform3D t) {
		return (arcAngle != 0) ? getArcRadius(points[TAIL].getLocation(t), 
											  points[HEAD].getLocation(t),
											  arcAngle) : 0;
	}

	/** Set the angle of segments (in degrees). The angle below 7.5 degrees will be considered 0 (line). */
	public void setArcAngle(double phi) {
		arcAngle = phi;
		// Angles under 7.5° in magnitude are stored as exactly 0, which the rest of the class
		// treats as a straight line.
		if (Math.abs(phi) < 7.5) {
			arcAngle = 0; // let's make this a line
			return;
		}
		arcAngle = phi;
	}

    /**
     * Returns the length of the arrowhead drawn at given endpoint.
     * @param i TAIL or HEAD
     * @return Length of arrow.
     */

	public double getArrowLength(int i) {
		return (arrowLength != null) ? arrowLength[i] : 0;
	}

    /**
     * Sets the length of the arrowhead drawn at given endpoint.
     * @param i TAIL or HEAD
     * @param l Arrow length.
     */

	public void setArrowLength(int i, double l) {
		if (l != 0) {
			setArrow (true);
		}
		if (arrowLength != null) {
			arrowLength[i] = l;
		}
		return;
	}

	public double getArrowWidth(int i) {
		// A null array means no arrow, so both ends report zero.
		return (arrowWidth != null) ? arrowWidth[i] : 0;
	}

	public void setArrowWidth(int i, double l) {
		// Clearing the last nonzero width drops the whole arrow, so isArrow() becomes false.
		// Clearing only one end zeroes that end's flags, length and width.
		if (l == 0) {
			if (arrowWidth != null) {
				if (arrowWidth[1 - i] == 0) {
					setArrow(false);
				} else {
					arrowFlags[i] = 0;
					arrowLength[i] = 0;
					arrowWidth[i] = 0;
				}
			}
		} else {
			setArrow(true);
			arrowWidth[i] = l;
		}
		return;
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
	public int getPointCount() {
		return points.length;
	}

    public MPoint[] getPoints() {
        int npoints = getPointCount();
        MPoint[] p = new MPoint[npoints];
        for(int i = 0; i < p.length; i++)
        {
            p[i] = getPoint(i);
        }
        return p;
    }

    /**
     * Returns a clone of point number {@code i}.
     * @param i Point position.
     * @return Point number {@code i}.
     */
    @Override
    public MPoint getPoint(int i)
    {
        return points[i].clone();
        
    }

    /**
     * Returns the number of line points for which references can be retrieved.
     * Lines have mid-points.
     * 
     * References numbered less than the number of points n reference
     * the actual points; the rest reference the midpoints between
     * neighbouring points. Open lines have n - 1 midpoints, closed
     * polylines have n (the last one between the last and the first point).
     */

    @Override
	public int getPointRefCount() {
		int n = points.length;
		boolean closed = ((flags & CLOSED_FLAG) != 0);
		// Each point has one ref, plus one midpoint per segment: n−1 segments for open lines and n
		// for closed lines. For example, 3 points give 5 refs when open and 6 when closed.
		return closed ? 2*n : 2*n - 1;
	}

    /**
     * Returns a reference to a point or a mid-point.
     * See {@link #getPointRefCount} for more information.
     * @param i Point position.
     * @param trot Transformation, may be {@code null}.
     * 
     * @return Point or a mid-point.
     */
    @Override
	public MPoint getPointRef(int i, CTransform3D trot) {

		int n = points.length;
		
		if (i < n)
		{
            return points[i];
		}
		

        // Indices at or after n address midpoints, and i % n is the starting point of the segment.
        // For n = 3 on a closed line, refs 3, 4 and 5 are the midpoints of segments 0→1, 1→2 and
        // 2→0.
        DPoint3 q = getMidPointLocation(i % n, trot);
        
		if (trot != null)
		{
			// The midpoint is computed in transformed space, so it is mapped back with the inverse
			// so that the MMidPoint holds untransformed coordinates like the real points.
			CTransform3D tinvrot = new CTransform3D(trot);
			tinvrot.invert();
			tinvrot.transform(q);
		}

		MPoint p = new MMidPoint(this, i % n, q.x, q.y, q.z);
		// Select the anchor point if needed
		if (internalPointAddCount != 0 && internalPointPos == i) {
			p.setSelected(true); 
		}
		return p;
	}

	/**
	 * Fix references for mid-points in the clone.
	 * @param originals Array of original objects.
	 * @param clones Array of cloned objects.
	 */

	public static void fixMidPointClones(MObject[] originals, MObject[] clones) {
		for (int i = 0; i < clones.length; i++) {
			MObject original = originals[i];
			if (original instanceof MPolyline) {
				MObject clone = clones[i];
				for (int j = 0; j < original.getPointCount(); j++) {
					MObject originalRef = original.getPointRef(j,null); // TODO I. select of the right trf
					if (originalRef instanceof MMidPoint.Sticky) {
						MMidPoint.Sticky cloneRef = (MMidPoint.Sticky)clone.getPointRef(j, null); // TODO II. select of the right trf
						MObject parent = originalRef;
						int parentIndex = findParentLine(parent, originals);
						if (parentIndex >= 0) {
							cloneRef.setParentLine((MPolyline)clones[parentIndex]);
						}
					}
				}
			}
		}
	}

	private static int findParentLine(MObject obj, MObject[] originals) {
		for (int index = 0; index < originals.length; index++) {
			MObject candidate = originals[index];
			if ((candidate instanceof MPolyline) && obj.isChildOf(candidate)) {
				return index;
			}
		}
		return -1;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void transform(CTransform3D t, int opts, CTransform3D trot)
    {
        int npoints = getPointCount();
        for (int i = 0; i < npoints; i++)
        {
            MPoint mp = points[i];
            mp.transform(t, opts, trot);
        }

        // Arrow sizes and skips scale with the absolute scale so that a mirroring transform cannot
        // make them negative. A skip or length that scales to zero is cleared by its setter.
        double c = Math.abs(t.getScale());
        for (int i = TAIL; i <= HEAD; i++)
        {
            setArrowLength(i, getArrowLength(i) * c);
            setArrowWidth(i, getArrowWidth(i) * c);
            setSkip(i, getSkip(i) * c);
        }
        // A negative 2D determinant means the transform mirrors the plane, so the arc must bend to
        // the other side. For example, a mirror with m00 = -1 and m11 = 1 gives -1 and flips the
        // sign of arcAngle.
        if ((t.m00 * t.m11 - t.m01 * t.m10) < 0)

        {
            arcAngle = -arcAngle;
        }

        // Bit 1 of opts together with exactly two points re-fits the arc. This happens only when
        // neither endpoint is transformable, so the curve is recomputed from the transformed arc
        // midpoint instead.
        if ((opts & 1) != 0 && npoints == 2)

        {
            MPoint mp0 = getPoint(TAIL);
            MPoint mp1 = getPoint(HEAD);

            if (!mp0.isTransformable() && !mp1.isTransformable()) {
                transformArc(mp0, mp1, t, trot);
            }
        }
    }
    
    /** 
     * Reverses the order of the points. 
     * Must be called only on object removed from documents.
     * Calling it on objects in documents may lead to problem,
     * e.g., undo and redo become disrupted. 
     */
    
	public void reverse() {
		for (int i = 0; i < points.length / 2; i++) {
			MPoint t = points[i];
			points[i] = points[points.length - i - 1];
			points[points.length - i - 1] = t;
		}
		return;
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
	public void updateBoundingRect(double[] xyminm, CTransform3D pretrf) {

		double angle = getArcAngle();

		// A pretransform with determinant exactly 1 negates the arc angle, in line with the y-axis
		// inversion used for drawing.
		if (pretrf.determinant() == 1) {
			angle = -getArcAngle();
		}

		if (angle == 0) {
			super.updateBoundingRect(xyminm, pretrf, getThickness() / 2);
		} else {
			updateArcBounds(xyminm, pretrf);
		}

		if (!isArrow()) {
			return;
		}
		
		for (int i = 0; i < getPointCount() - 1; i++) {

			DPoint3 p1 = getPoint(i).getLocation();
			DPoint3 p2 = getPoint(i + 1).getLocation();
			pretrf.transform(p1);
			pretrf.transform(p2);

			double length = Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));

			// This computes the offsets of the arrowhead barbs from the segment's unit direction,
			// scaled by the arrow width and the transform scale. Both y offsets use the head
			// length index 1.
			double headDistanceX = (p2.x - p1.x) / length * getArrowWidth(1) * pretrf.getScale() / 1.54;
			double headDistanceY = (p2.y - p1.y) / length * getArrowWidth(1) * pretrf.getScale() / 1.54 - arrowLength[1] / 2d
					* Math.abs(pretrf.getScale());
			double tailDistanceX = (p2.x - p1.x) / length * getArrowWidth(0) * pretrf.getScale() / 1.54;
			double tailDistanceY = (p2.y - p1.y) / length * getArrowWidth(0) * pretrf.getScale() / 1.54 - arrowLength[1] / 2d
					* Math.abs(pretrf.getScale());

			// equilibrium and retrosynthetic heads are wider than the arrow width
			double specialArrowWidth = getSpecialArrowHeadWidth();
			// Equilibrium and retrosynthetic heads multiply the offsets by their wider factors,
			// 3.5 and 3.0.
			headDistanceX = headDistanceX * specialArrowWidth;
			tailDistanceX = tailDistanceX * specialArrowWidth;
			headDistanceY = headDistanceY * specialArrowWidth;
			tailDistanceY = tailDistanceY * specialArrowWidth;

			DPoint3 headLeft = new DPoint3(p2.x, p2.y, 0);
			if ((getArrowFlags(HEAD) & ARROW_HALF_LEFT) == 0) {
				headLeft = new DPoint3(p2.x + headDistanceY, p2.y - headDistanceX, 0);
			}

			DPoint3 headRight = new DPoint3(p2.x, p2.y, 0);
			if ((getArrowFlags(HEAD) & ARROW_HALF_RIGHT) == 0) {
				headRight = new DPoint3(p2.x - headDistanceY, p2.y + headDistanceX, 0);
			}

			DPoint3 tailLeft = new DPoint3(p1.x, p1.y, 0);
			if ((getArrowFlags(TAIL) & ARROW_HALF_LEFT) == 0) {
				tailLeft = new DPoint3(p1.x + tailDistanceY, p1.y - tailDistanceX, 0);
			}

			DPoint3 tailRight = new DPoint3(p1.x, p1.y, 0);
			if ((getArrowFlags(TAIL) & ARROW_HALF_RIGHT) == 0) {
				tailRight = new DPoint3(p1.x - tailDistanceY, p1.y + tailDistanceX, 0);
			}

			CTransform3D rot = new CTransform3D();
			// Each head is turned by half the arc angle about its own endpoint, the head one way
			// and the tail the opposite way, so that the barbs follow the arc tangent rather than
			// the chord.
			rot.setRotation(0.0, 0.0, 1.0, angle * Math.PI / 180 / 2.0);
			rot.setRotationCenter(p2);

			rot.transform(headLeft);
			rot.transform(headRight);

			rot.setRotation(0.0, 0.0, 1.0, -angle * Math.PI / 180 / 2.0);
			rot.setRotationCenter(p1);

			rot.transform(tailLeft);
			rot.transform(tailRight);

			updateBoundsByPoint(xyminm, headLeft);
			updateBoundsByPoint(xyminm, headRight);
			updateBoundsByPoint(xyminm, tailLeft);
			updateBoundsByPoint(xyminm, tailRight);

			updateCrossBounds(xyminm, pretrf, p1, p2);
		}
	}

	private double getSpecialArrowHeadWidth() {
		double specialArrowWidth = 1;
		
		if ((getArrowFlags(HEAD) & ARROW_EQUILIBRIUM_FLAG) != 0 ) {
			specialArrowWidth = DEFAULT_EQUILIBRIUM_HEAD_WIDTH;
		}

		if ((getArrowFlags(HEAD) & ARROW_RETROSYNTHETIC_FLAG) != 0) {
			specialArrowWidth = DEFAULT_RETROSYNTHETIC_HEAD_WIDTH;
		}
		return specialArrowWidth;
	}
    
    /**
     * If the line contains a cross as a part of reaction-arrow handling, this method modifies the bounding box values of 
     * {@code xyminm} if the {@code crossBounds} are bigger. 
     */

	private void updateCrossBounds(double[] xyminm, CTransform3D pretrf, DPoint3 p1, DPoint3 p2) {
		double length = Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
		if ((getArrowFlags(HEAD) & ARROW_CROSSED_FLAG) != 0) {
			// The cross arm is capped at a quarter of the arrow length, so short arrows get a
			// cross no longer than their own line.
			double l = Math.min(DEFAULT_MAX_CROSS_SIZE * pretrf.getScale() / 2, length/4);
			// The arms lie at 45° to the arrow, and the second pair is rotated a further 90°.
			double alpha = p1.angle2D(p2.x, p2.y) + Math.PI / 4;

			double dx = l * Math.sin(alpha), dy = l * Math.cos(alpha);
			DPoint3 p0 = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, 0); // reaction arrow middlepoint

			updateBoundsByPoint(xyminm, new DPoint3(p0.x + dx, p0.y - dy, 0));
			updateBoundsByPoint(xyminm, new DPoint3(p0.x - dx, p0.y + dy, 0));

			alpha += Math.PI / 2;
			dx = l * Math.sin(alpha);
			dy = l * Math.cos(alpha);

			updateBoundsByPoint(xyminm, new DPoint3(p0.x + dx, p0.y - dy, 0));
			updateBoundsByPoint(xyminm, new DPoint3(p0.x - dx, p0.y + dy, 0));
		}
	}
	
    /**
     * If the line is an arc, this method modifies the bounding box values of 
     * {@code xyminm} if the {@code arcBounds} are bigger. 
     */

	private void updateArcBounds(double[] xyminm, CTransform3D pretrf) {
		double angle = getArcAngle();

		if (pretrf.determinant() == 1) {
			angle = -getArcAngle();
		}

		for (int i = 0; i < getPointCount() - 1; i++) {

			DPoint3 p1 = getPoint(i).getLocation(pretrf);
			DPoint3 p2 = getPoint(i + 1).getLocation(pretrf);
			DPoint3 center = getArcCenter(p1, p2, angle);

			double r = center.distance2D(p1);
			double startAngle = Math.atan2((center.y - p2.y), p2.x - center.x);
			Arc2D arc = new Arc2D.Double(center.x - r, center.y - r, 2d * r, 2d * r,
										 startAngle * 180 / Math.PI, angle, Arc2D.OPEN);
			// Multiplying by the sign of the scale keeps the half-thickness padding positive under
			// a negative scale.
			double t = getThickness() / 2d * pretrf.getScale() * Math.signum(pretrf.getScale());
			DPoint3 upperLeft = new DPoint3(arc.getBounds2D().getMinX() - t, arc.getBounds2D().getMinY() - t, 0);
			DPoint3 lowerright = new DPoint3(arc.getBounds2D().getMaxX() + t, arc.getBounds2D().getMaxY() + t, 0);
			updateBoundsByPoint(xyminm, upperLeft);
			updateBoundsByPoint(xyminm, lowerright);
		}
	}

    
    /**
     * If the point is outside the given bounding box, this method modifies the bounding box values of 
     * {@code xyminm} to include the point {@code p}. 
     */

	private void updateBoundsByPoint(double[] xyminm, DPoint3 p) {
		if (p.x < xyminm[0]) {
			xyminm[0] = p.x;
		}
		if (p.y < xyminm[1]) {
			xyminm[1] = p.y;
		}
		if (p.x > xyminm[2]) {
			xyminm[2] = p.x;
		}
		if (p.y > xyminm[3]) {
			xyminm[3] = p.y;
		}
		return;
	}

	/**
     * Modify arc line parameters to match the new arc defined by the transform. This 
	 * is able to handle if the ends of the arc are rotated outside.
	 */
	
    private void transformArc(MPoint mp0, MPoint mp1, CTransform3D t,
            CTransform3D trot) {

        DPoint3 p1 = mp0.getLocation(trot);
        DPoint3 p2 = mp1.getLocation(trot);
        double sign;
        // A null or mirroring rotation is treated as sign −1, matching the arc-direction rule used
        // in other places.
        if (trot != null && !(trot.determinant2D() > 0)) {
            sign = -1;
        } else {
            sign = 1;
        }

        double angle = -sign * arcAngle;
        DPoint3 p4 = getArcMiddlePoint(p1, p2, angle);
        CTransform3D tinvrot = new CTransform3D(trot);
        tinvrot.invert();
        CTransform3D t2 = new CTransform3D(trot);
        t2.mul(t);
        t2.mul(tinvrot);
        t2.transform(p4);
        
        transformArc(p1, p2, p4, sign);

    }
    
    /**
     * Modify arc as if p1, p2, p4 is transformed. 
     * @param p1 First point.
     * @param p2 Second point
     * @param p4 p4
     * @param sign Positive or negative.
     */
    void transformArc(DPoint3 p1,DPoint3 p2,DPoint3 p4, double sign)
    {
        double flip = sign;
        DPoint3 p3 = getLineMiddlePoint(p1, p2);

        // The cross product tells which side of p1→p2 the point p4 lies on. A negative value
        // reverses the bend direction.
        if ((p2.x - p1.x) * (p4.y - p1.y) - (p2.y - p1.y) * (p4.x - p1.x) < 0) {
            flip = -flip;
        }

        DPoint3 p0 = getArcCenter(p1, p2, p4);
        double old = arcAngle;

        if (p0 == null) {
            arcAngle = 0;
        } else {
            double r01 = p0.distance2D(p1);
            double r03 = p0.distance2D(p3);
            // The chord half-length, r01 and r03 form a right triangle, so acos(r03/r01) is half
            // the central angle. For example, r03 = r01/2 gives alpha = 2·60° = 120°.
            double alpha = 2 * Math.acos(r03 / r01);

            // When p4 lies on the same side of the chord as the center, the arc is the major one,
            // so the central angle is taken as 360° minus alpha.
            if ((p4.x - p3.x) * (p3.x - p0.x) + (p4.y - p3.y) * (p3.y - p0.y) < 0) {
                alpha = 2 * Math.PI - alpha;
            }
            arcAngle = flip * alpha * 180.0 / Math.PI;

        }
        
        // When the arc bends to the opposite side, left and right half arrowheads would swap
        // visually, so the half-arrow bits are mirrored to keep their drawn side.
        if ((old >= 0 && arcAngle < 0) || (old < 0 && arcAngle >= 0)) {
            if (arrowFlags != null)
            {
                setArrowFlags(TAIL, getMirroredArrowFlags(TAIL));
                setArrowFlags(HEAD, getMirroredArrowFlags(HEAD));
            }
        }
        
        // This uses the same 7.5° threshold as setArcAngle, so near-straight results collapse to a
        // line.
        if (Math.abs(arcAngle) < 7.5) {
            arcAngle = 0; // let's make this a line
        }

    }
    
    /**
     * Unselect all the points.
     */

    @Override
    public void unselectContents()
    {
        int npoints = getPointCount();
        for (int i = 0; i < npoints; i++)
        {
            MPoint mp = points[i];
            mp.setSelected(false);
        }
    }
    
    /**
     * {@inheritDoc}
     */

    @Override
    public void calcCenter(DPoint3 p, CTransform3D trot) {
        int npoints = getPointCount();
        double x = 0, y = 0, z = 0;
        DPoint3 tmp = new DPoint3(0,0,0);
        for (int i = 0; i < npoints; i++) {
            MPoint mp = getPoint(i);
            mp.getLocation(tmp, trot);
            x += tmp.x;
            y += tmp.y;
            z += tmp.z;
        }
        // An empty polyline divides by zero and yields NaN coordinates.
        p.x = x / npoints;
        p.y = y / npoints;
        p.z = z / npoints;
    }

    /**
     * Get midpoint location.
     * @param i Index of the first midpoint.
     * @param t Transform to apply.
     * @return Location of the midpoint between the {@code i}'th and ({@code i+1}'th) point.
     */

	public DPoint3 getMidPointLocation(int i, CTransform3D t) {
        int n = points.length;
		double angle = arcAngle;
		DPoint3 p1 = points[i].getLocation(t);
		DPoint3 p2 = points[(i + 1) % n].getLocation(t);
		if (angle == 0) {
			return getLineMiddlePoint(p1, p2);
		} else {
			// Screen coordinates usually invert the y axis, so with a null or
			// orientation-preserving transform the stored angle is negated before geometry. A
			// mirroring transform keeps it as it is.
			if (t == null || t.determinant2D() > 0) {
				angle = -angle;
			}
			return getArcMiddlePoint(p1, p2, angle);
		}
	}

    /**
     * {@inheritDoc}
     */

    @Override
	public double distanceFrom(double x, double y, CTransform3D t) {
		return distanceFrom(this, x, y, t);
	}

    @Deprecated
	public static void rotate(DPoint3 center, double dphi, DPoint3 p) {
		double phi = Math.atan2(p.y - center.y, p.x - center.x);
		double r = center.distance2D(p);
		phi += dphi;
		p.x = center.x + r * Math.cos(phi);
		p.y = center.y + r * Math.sin(phi);
	}

	public static DPoint3 getLineMiddlePoint(DPoint3 p1, DPoint3 p2) {
		return (new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2));
	}

	public static double getArcRadius(DPoint3 pointA, DPoint3 pointB, double angle) {
		double distAB = pointA.distance2D(pointB);
		double distEB = distAB / 2.0;

		double radius = distEB / Math.sin(Math.toRadians(angle / 2.0));
		return Math.abs(radius);
	}

	/**
	 * Returns the center point of an arc starting from the first point with the given angle and crossing the second point
	 */
	public static DPoint3 getArcCenter(DPoint3 p1, DPoint3 p2, double angle) {

		// The angle from the chord to the line joining its end to the center is 90° minus half the
		// arc angle. Its sign follows the bend direction.
		double dphi = Math.toRadians(angle > 0 ? 90 - angle / 2 : -90 - angle / 2);

		DPoint3 p3 = getLineMiddlePoint(p1, p2);
		double dx13 = p3.x - p1.x;
		double dy13 = p3.y - p1.y;

		double tandphi = Math.tan(dphi);
		double px0 = p3.x - dy13 * tandphi;
		double py0 = p3.y + dx13 * tandphi;

		return new DPoint3(px0, py0, p3.z);
	}
    
    /**
     * Returns the center point of an arc from three points
     * @return null if the points lie on a line
     */
    
	private static DPoint3 getArcCenter(DPoint3 p1, DPoint3 p2, DPoint3 p4) {

		double x1 = p1.x;
		double y1 = p1.y;
		double x2 = p2.x;
		double y2 = p2.y;
		double x4 = p4.x;
		double y4 = p4.y;
		// Twice the signed area of the triangle. Values near zero mean collinear points, which
		// have no finite circumcenter.
		double denom = x4 * y1 - x4 * y2 + x1 * y2 - x1 * y4 + x2 * y4 - x2 * y1;
		
		if (Math.abs(denom) < 1.0e-12) {
			return null;
		}

		double x0 = 0.5 * (
				x4 * x4 * y1 - x4 * x4 * y2 - y1 * y2 * y2
				+ y1 * y1 * y2 + x1 * x1 * y2 + y4 * x2 * x2
				+ y4 * y4 * y1 - y1 * x2 * x2 - y4 * x1 * x1
				- y4 * y4 * y2 - y4 * y1 * y1 + y4 * y2 * y2
			) / denom;
		double y0 = -0.5 * (
				-x4 * x1 * x1 - x4 * y1 * y1 + x2 * x1 * x1
				+ x4 * x2 * x2 + x4 * y2 * y2 + x1 * x4 * x4
				- x1 * x2 * x2 - x1 * y2 * y2 - x2 * x4 * x4
				- x2 * y4 * y4 + x1 * y4 * y4 + x2 * y1 * y1
			) / denom;

		double z0 = (p1.z + p2.z) / 2;

		return (new DPoint3(x0, y0, z0));
	}

	/**
	 *Returns the location of the arc midpoint of an arc starting from the first point with the given angle and crossing the second point
	 */
	private static DPoint3 getArcMiddlePoint(DPoint3 p1, DPoint3 p2, double angle) { // angle in degrees

        // The angle is in degrees: angle·π/720 equals (angle/4) in radians. For example, a 180°
        // arc gives π/4.
        double alpha = angle * Math.PI / (2 * 360) ;	// a quarter of the arc angle
													// in radians
		DPoint3 p0 = getArcCenter(p1, p2, angle);	// arc center

		double r12 = 0.5 * p1.distance2D(p2);	// half the distance between p1 and p2
		// An inscribed angle is half the central angle of the same arc, so the chord to the arc
		// midpoint deviates from p1→p2 by a quarter of the arc angle. Its length is the half-chord
		// divided by the cosine of that deviation.
		double r14 = r12 / Math.cos(alpha);		// distance from p1 to the arc midpoint
		double beta = -alpha + Math.atan2(p2.y - p1.y, p2.x - p1.x); // direction from p1
																// to the arc
																// midpoint

		return (new DPoint3(p1.x + r14 * Math.cos(beta), p1.y	+ r14 * Math.sin(beta), p0.z));
	}

	public boolean isEmpty() {
		int npoints = getPointCount();
		// Fewer than two points cannot form a segment.
		return npoints < 2;
	}

	/** 
	 * Closed lines with color <b>and</b> background have no outlines.
	 */
	public boolean hasOutline() {
		// An outline is drawn whenever a line color exists. With no line color, it is drawn only
		// if there is no filled face.
		return (getLineColor() != null) || !hasFace();
	}

	public boolean hasFace() {
		return (flags & CLOSED_FLAG) != 0 && (getBackground() != null);
	}

	/** {@inheritDoc} */
	public void removeChild(MObject o) {
		// Arrows ignore child removal, so their point count never drops.
		if (isArrow()) {
			return; // nothing for arrows
		}

		if (o instanceof MPoint) {
			for (int i = 0; i < points.length; i++) {
				if (points[i] == o) {
					removePoint(i);
					return;
				}
			}
		}
		return;
	}

	/** {@inheritDoc} */
	public void addAttributeKeys(List<String> v) {
		String keystr = "thickness arcAngle headSkip headFlags headLength headWidth tailSkip tailFlags tailLength tailWidth";
		super.addAttributeKeys(v);
		for (StringTokenizer st = new StringTokenizer(keystr);
			 st.hasMoreElements();) {
			v.add(st.nextToken());
		}
	}

	/** {@inheritDoc} */
	public String getAttribute(String s) {
		if (s.equalsIgnoreCase("thickness")) {
			return (flags & THICKNESS_SET_FLAG) != 0 ? String.valueOf(thickness) : null;
		} else if (s.equalsIgnoreCase("arcAngle")) {
			return arcAngle != 0 ? String.valueOf(arcAngle) : null;
		} else if (s.equalsIgnoreCase("headFlags")) {
			return getArrowPropAsString(arrowFlags, HEAD);
		} else if (s.equalsIgnoreCase("headLength")) {
			return getArrowPropAsString(arrowLength, HEAD);
		} else if (s.equalsIgnoreCase("headWidth")) {
			return getArrowPropAsString(arrowWidth, HEAD);
		} else if (s.equalsIgnoreCase("headSkip")) {
			return getArrowPropAsString(endPointSkips, HEAD);
		} else if (s.equalsIgnoreCase("tailFlags")) {
			return getArrowPropAsString(arrowFlags, TAIL);
		} else if (s.equalsIgnoreCase("tailLength")) {
			return getArrowPropAsString(arrowLength, TAIL);
		} else if (s.equalsIgnoreCase("tailWidth")) {
			return getArrowPropAsString(arrowWidth, TAIL);
		} else if (s.equalsIgnoreCase("tailSkip")) {
			return getArrowPropAsString(endPointSkips, TAIL);
		} else {
			return super.getAttribute(s);
		}
	}

	/** {@inheritDoc} */
	public void setAttribute(String s, String v) {
		if (s.equalsIgnoreCase("thickness")) {
			setThickness(Double.valueOf(v).doubleValue());
		} else if (s.equalsIgnoreCase("arcAngle")) {
			setArcAngle(Double.valueOf(v).doubleValue());
		} else if (s.equalsIgnoreCase("headFlags")) {
			setArrowFlags(HEAD, Integer.parseInt(v));
		} else if (s.equalsIgnoreCase("headLength")) {
			setArrowLength(HEAD, Double.valueOf(v).doubleValue());
		} else if (s.equalsIgnoreCase("headWidth")) {
			setArrowWidth(HEAD, Double.valueOf(v).doubleValue());
		} else if (s.equalsIgnoreCase("headSkip")) {
			setSkip(HEAD, Double.valueOf(v).doubleValue());
		} else if (s.equalsIgnoreCase("tailFlags")) {
			setArrowFlags(TAIL, Integer.parseInt(v));
		} else if (s.equalsIgnoreCase("tailLength")) {
			setArrowLength(TAIL, Double.valueOf(v).doubleValue());
		} else if (s.equalsIgnoreCase("tailWidth")) {
			setArrowWidth(TAIL, Double.valueOf(v).doubleValue());
		} else if (s.equalsIgnoreCase("tailSkip")) {
			setSkip(TAIL, Double.valueOf(v).doubleValue());
		} else {
			super.setAttribute(s, v);
		}
	}

	/**
	 * Returns {@code true} if the given atom is contained by this line object. 
	 */

	public boolean containsAtom(MolAtom a) {
		for (int i = 0; i < points.length; i++) {
			if (points[i].containsAtom(a)) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	public void replaceAtom(MolAtom orig, MolAtom a) {
		for (int i = 0; i < points.length; i++) {
			points[i].replaceAtom(orig, a);
		}
		return;
	}

	/** {@inheritDoc} */
	public boolean checkValidity(MDocument doc, Collection<MolAtom> invec) {
		boolean ret = true;
		for (int i = 0; i < points.length; i++) {
			if (!points[i].checkValidity(doc, invec)) {
				ret = false;
			}
		}
		return ret;
	}

	/** {@inheritDoc} */
	public void finishCloning(MDocument olddoc, MDocument newdoc) {
		for (int i = 0; i < points.length; i++) {
			points[i].finishCloning(olddoc, newdoc);
		}
		return;
	}

	/** Removes ith point, i.e. points so that
	 * length - 1 indexable points remain
	 */
	private void removePoint(int i) {
        // Copying the parts before and after index i leaves length−1 points in the original order.
        MPoint[] d = new MPoint[points.length - 1];
		System.arraycopy(points, 0, d, 0, i);
		System.arraycopy(points, i + 1, d, i, d.length - i);
		points = d;
	}

	private static double[] copyArrowProp(double[] x) {
		if (x != null) {

			// Arrow property arrays always hold exactly the TAIL and HEAD entries, so only indices
			// 0 and 1 are copied.
			double[] y = new double[2];
			y[0] = x[0];
			y[1] = x[1];
			return y;
		} else {
			return null;
		}
	}

	private static String getArrowPropAsString(Object o, int i) {
		if (o == null) {
			return null;
		} else if (o instanceof double[]) {
			double[] x = (double[]) o;
			// Zero entries report as null, so unset properties are omitted as attributes.
			return x[i] != 0 ? String.valueOf(x[i]) : null;
		} else if (o instanceof int[]) {
			int[] x = (int[]) o;
			return x[i] != 0 ? String.valueOf(x[i]) : null;
		} else {
			throw new RuntimeException("unhandled arrow property class " + o.getClass());
		}
	}

	private static double distanceFrom(MPolyline l, double x, double y, CTransform3D t) {

		double dmin = Double.MAX_VALUE, d;
		
		double angle = l.getArcAngle();

		// This negates the angle under the same rule as getMidPointLocation, so hit testing
		// matches the drawn arc.
		if ((angle != 0) && (t == null || t.determinant2D() > 0)) {
			angle = -angle;
		}

		int flags = l.getFlags();

		int npoints = l.getPointCount();

		DPoint3 tp1 = new DPoint3(), tp2 = new DPoint3();
		// Open lines start at segment 1 (points 0→1). Closed lines start at 0, which pairs the
		// last point with the first through the modulo.
		for (int i = (flags & CLOSED_FLAG) != 0 ? 0 : 1; i < npoints; i++) {

			MPoint p1 = l.getPoint((i + npoints - 1) % npoints);
			MPoint p2 = l.getPoint(i);
			DPoint3 pp1 = p1.getLocation(t);
			DPoint3 pp2 = p2.getLocation(t);
			tp1.set(pp1);
			tp2.set(pp2);

			DPoint3 p0 = null;

			if (angle != 0) {
				p0 = getArcCenter(pp1, pp2, angle);
			}

			double x1 = x - tp1.x,
				   y1 = y - tp1.y,
				   x2 = x - tp2.x,
				   y2 = y - tp2.y;
			double rx = tp2.x - tp1.x,
				   ry = tp2.y - tp1.y;
			// Two coincident points give rxy = 0, and the unit direction then becomes NaN.
			double rxy = Math.sqrt(rx * rx + ry * ry);
			double ex = rx / rxy;
			double ey = ry / rxy;

			// constrain to arc
			// 1. endpoints
			if (x1 * ex + y1 * ey < 0 && Math.abs(angle) < 180) {
				d = Math.sqrt(x1 * x1 + y1 * y1);
			} else if (x2 * ex + y2 * ey > 0 && Math.abs(angle) < 180) {
				d = Math.sqrt(x2 * x2 + y2 * y2);
				// 2. within arc
			} else if (p0 != null) {
				double r01 = getArcRadius(pp1, pp2, angle);
				double x0 = x - p0.x,
					   y0 = y - p0.y;
				double r0 = Math.sqrt(x0 * x0 + y0 * y0);
				d = Math.abs(r01 - r0);
			} else {
				double nx =   -ey,
					   ny =    ex;
				d = Math.abs(x1 * nx + y1 * ny);
			}

			if (d < dmin) {
				dmin = d;
			}
		}
		if (l.hasFace()) {
			int[] xx = new int[npoints];
            int[] yy = new int[npoints];
			for (int i = 0; i < npoints; i++) {
				MPoint p = l.getPoint(i);
				DPoint3 tp = p.getLocation(t);
				// java.awt.Polygon stores int coordinates, so locations are scaled by 1000 before
				// rounding to keep three decimals of precision for the point-in-face test.
				xx[i] = (int) Math.round(1000 * tp.x);
				yy[i] = (int) Math.round(1000 * tp.y);
			}
			Polygon poly = new Polygon(xx, yy, xx.length);
			if (poly.contains((int)Math.round(1000 * x), (int)Math.round(1000 * y))) {
				dmin = 0;
			}
		}

		return dmin;
	}
	
	/** Return the mirror of arrow flags specified by {@code i}.*/
	
	protected int getMirroredArrowFlags(int i)
	{
		int f = arrowFlags[i];
		int half = f & ARROW_HALF_MASK,
			f0 = f & (~ARROW_HALF_MASK);

		if (half == ARROW_HALF_LEFT)
		{
			return f0 | ARROW_HALF_RIGHT;
		}

		if (half == ARROW_HALF_RIGHT)
		{
			return f0 | ARROW_HALF_LEFT;
		}

		return f;
	}
	
    /** {@inheritDoc} */

	public void fixClonedPoints(MObject[] originals, MObject[] clones,int index) {
		// mid points
				MObject clone = clones[index];
				for (int j = 0; j < this.getPointCount();j ++) {
					MObject originalRef = this.getPointRef(j,null); // TODO I. select of the right trf
					if (originalRef instanceof MMidPoint.Sticky) {
						MMidPoint.Sticky cloneRef = (MMidPoint.Sticky)clone.getPointRef(j, null); // TODO II. select of the right trf
						MObject parent = originalRef;
						int parentIndex = findParentLine(parent, originals);
						if (parentIndex >= 0) {
							cloneRef.setParentLine((MPolyline)clones[parentIndex]);
						}
					}
				}
	}
	
	/**
	 * Custom stream layout: version byte, point count and points, flags, thickness only when
	 * THICKNESS_SET_FLAG is set, arc angle, then a bit set (1 = skips follow, 2 = arrow data
	 * follows) and finally the internal point fields. readObject must read fields in exactly this
	 * order, so any change here needs a version bump and a matching branch there.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeByte(2); // version
		oos.writeInt(this.points.length);
		for (int i = 0; i < this.points.length;i++)
		{
			oos.writeObject(this.points[i]);
		}
		oos.writeInt(this.flags);
		if ((flags & THICKNESS_SET_FLAG) != 0) 
		{
			oos.writeDouble(this.thickness);
		}
		
		// version > 0
		
		oos.writeDouble(arcAngle);
		
		int f = this.endPointSkips != null ? 1 : 0;
		
		if (isArrow())
		{
			f |= 2;
		}
		
		oos.writeInt(f);
		if ((f & 1) != 0) {
			oos.writeDouble(endPointSkips[0]); 
			oos.writeDouble(endPointSkips[1]);
		}
		if ((f & 2) != 0) {
			for (int i = 0; i < 2;i++)
			{
				oos.writeInt(arrowFlags[i]);
				oos.writeDouble(arrowLength[i]);
				oos.writeDouble(arrowWidth[i]);
			}
		}
		
		// version > 1
		oos.writeInt(internalPointPos);
		oos.writeInt(internalPointAddCount);
	}
	
	/**
	 * Reads the layout written by writeObject. Version 0 stops after flags and thickness, version
	 * 1 adds arc angle, skips and arrow data, version 2 adds the internal point fields. Versions
	 * above 2 are rejected with an IOException.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException{
		int version = ois.readByte();

		if (version > 2) {
			throw new IOException("Cannot deserialize line object with future version (" + version + ")");
		}
		
	    int n = ois.readInt();
			
		this.points = new MPoint[n];
		for (int i = 0; i < n;i++)
		{
			this.points[i] = (MPoint)ois.readObject();
		}
		flags = ois.readInt();
		// Thickness is present in the stream only when the flag bit was set at write time, so the
		// bit must be tested before reading the next double.
		if ((this.flags & THICKNESS_SET_FLAG) != 0) 
		{
			thickness = ois.readDouble();
		}
		
		// version > 0
		
		if (version > 0)
		{
			arcAngle = ois.readDouble();
	
			int f = ois.readInt();
			if ((f & 1) != 0) // endPointSkip present?
			{
				endPointSkips = new double[2];
				endPointSkips[0] = ois.readDouble();
				endPointSkips[1] = ois.readDouble();
			}
			if ((f & 2) != 0) {
				// setArrow(true) allocates the three two-element arrays that the loop below fills.
				// Without it the writes would hit null arrays.
				this.setArrow(true);
				for (int i = 0; i < 2; i++) {
					arrowFlags[i] = ois.readInt();
					arrowLength[i] = ois.readDouble();
					arrowWidth[i] = ois.readDouble();
				}
			}
		}
		if (version > 1)
		{
			internalPointPos = ois.readInt();
			internalPointAddCount = ois.readInt();
		}
	}
	
    /**
     * Notifies the object prior to its removal from the given document.
     * Sticky points of other lines in the document that refer to this
     * object are replaced by plain points.
     * @param doc Document.
     */

	@Override
    public void removeNotify(MDocument doc) {
        removeStickyPointsReference(doc);
    }

	private void removeStickyPointsReference(MDocument doc) {
		// Every polyline in the document is scanned. Sticky points anchored to this object are
		// replaced by plain points at their current location so that they do not refer to a
		// removed parent.
		for (MObject mo : doc.getAllObjects()) {
			if (mo instanceof MPolyline && ((MPolyline)mo).isThereStickyPointsTo(this)) {
				((MPolyline)mo).regenStickyPointsTo(this);
			}
		}
	}
	
	private void regenStickyPointsTo(MObject parent) {
		MPoint[] newPoints = new MPoint[points.length];
	int i = 0;
		for (MPoint point : getPoints()) {
			if (isStickyPointOf(point, parent)) {
				// The new point keeps the sticky point's location but loses its link. Other points
				// keep their original instances.
				newPoints[i] = new MPoint(point.getLocation());
			} else {
				newPoints[i] = points[i];
			}
			i++;
		}
		setPoints(newPoints);
	}

	private boolean isStickyPointOf(MPoint point, MObject parent) {
		return point instanceof MMidPoint.Sticky && ((MMidPoint.Sticky)point).getParentLine() == parent ||
				point instanceof MRectanglePoint.Sticky && ((MRectanglePoint.Sticky)point).getParentRect() == parent;
	}

	private boolean isThereStickyPointsTo(MObject parent) {
		for (MPoint point : getPoints()) {
			if (isStickyPointOf(point, parent)) {
				return true;
			}
		}
		return false;
	}


}
