/*
 * A bracket drawn over the four corner points inherited from MRectangle, whose type picks round
 * arcs, square lines, chevron lines or brace arcs, and whose orientation picks both sides (double)
 * or one side (single). getShapes turns corner pairs into Java2D shapes through
 * getBracketForPoints and getBracketShapes, which dispatch on the type to the per-type geometry
 * helpers. updateBoundingRect reuses the same shapes to widen a bounds array. The attribute
 * methods map type and orientation to upper-case names and back, and custom serialization writes a
 * version byte followed by both values.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
    The MBracket is a data container for bracket-like objects. These
    can be round, square, braces and chevrons. 
*/
@PublicAPI
public class MBracket extends MRectangle{

	private static final long serialVersionUID = -5775562691065011181L;

	/**
	 * Round bracket type 
	 */
	public static final int T_ROUND = 0;

	/**
	 * Square bracket type 
	 */
	public static final int T_SQUARE = 1;
	/**
	 * Braces bracket type 
	 */
	public static final int T_BRACES = 2;
	/**
	 * Chevrons bracket type 
	 */
	public static final int T_CHEVRONS = 3;
	
	/* Bracket type, orientation */

	private int bracketType = 0;
	/**
	 * Defaults are T_ROUND and T_DOUBLE. Orientation values share no range with the type values,
	 * but both are plain ints with no range check in the setters.
	 */
	private int bracketOrientation = 5;
	

    //orientation
    
	public static final int T_SINGLE = 4;
	public static final int T_DOUBLE = 5;

	/**
	 * Sweep angles in degrees for the Arc2D built by getArcBetweenPointsWithAngle: one 90-degree
	 * arc per round side, and four 75-degree arcs per brace side.
	 */
	public static final double ARC_ROUND = 90;
	public static final double ARC_BRACES = 75;

    public MBracket(){
    	this(new MPoint(0, 0, 0),new MPoint(0, 0, 0), null);
    }

    public MBracket(MPoint f, MPoint t){
        this(f,t,null);
    }

    public MBracket(MPoint f, MPoint t, Color color){
        super(f, t, color, null);
    }

    /**
     * Copy constructor; the rectangle state comes from the MRectangle copy constructor and only
     * the two bracket fields are copied here.
     */
    protected MBracket(MBracket b) {
        super((MRectangle)b);
        this.bracketType = b.bracketType;
        this.bracketOrientation = b.bracketOrientation;
    }

    /**
     * Returns false.
     */
    @Override
	public boolean hasBackground() {
        return false;
    }

    /**
     * The argument is the target: this object's properties are written into l.
     */
    public void copyProperties(MBracket l){
        super.copyProperties(l);
        l.bracketType = this.bracketType;
        l.bracketOrientation = bracketOrientation;
    }

	/**
	 * Returns the type of the bracket
	 * @return type 
	 * @see #setType
	 */
	public int getType(){ return bracketType;}
	
	/**
	 * Sets the type of the bracket
	 * @param t type
	 *
	 * @see #getType
	 */
	public void setType(int t){ bracketType = t; }

    public MBracket clone() {
        MBracket b = (MBracket)super.clone();
        b.bracketType = bracketType;
        b.bracketOrientation = bracketOrientation;
        return b;
    }

    /**
     * A mirroring transform (negative determinant in 3D or in the 2D part) triggers reverse()
     * after the points are moved.
     */
    public void transform(CTransform3D t, int fl, CTransform3D trot){
        super.transform(t, fl, trot);
        if(t.determinant()<0||t.determinant2D()<0)reverse();
    }

    public void addAttributeKeys(List<String> l) {
        super.addAttributeKeys(l);
        l.add("type");
        l.add("orientation");
    }


    /**
     * Keys match case-insensitively. A stored type or orientation outside the constants, possible
     * through setType or setBracketOrientation, makes this throw.
     */
    public String getAttribute(String key){
        if(key.equalsIgnoreCase("type")){
        	int t = bracketType;
        	if(t==T_ROUND) return "ROUND";
        	if(t==T_SQUARE) return "SQUARE";
        	if(t==T_BRACES) return "BRACES";
        	if(t==T_CHEVRONS) return "CHEVRONS";
        	throw new RuntimeException("invalid bracket type value "+t);
        }
        if(key.equalsIgnoreCase("orientation")){
        	if(bracketOrientation == T_DOUBLE)return "DOUBLE";
        	if(bracketOrientation == T_SINGLE)return "SINGLE";
        	throw new RuntimeException("invalid orientation type value ");
        }
        return super.getAttribute(key);
    }

    /**
     * Values must be the exact upper-case names; any other spelling throws
     * IllegalArgumentException and leaves the field unchanged.
     */
    public void setAttribute(String key, String value){
        if(key.equalsIgnoreCase("type")){
        	int t;
            if(value.equals("ROUND")) t = T_ROUND;
            else if(value.equals("SQUARE")) t = T_SQUARE;
            else if(value.equals("BRACES")) t = T_BRACES;
            else if(value.equals("CHEVRONS")) t = T_CHEVRONS;
            else throw new IllegalArgumentException("unknown bracket type "+value);
        	bracketType = t;
        }
        else if(key.equalsIgnoreCase("orientation")){
        	int or;
        	if(value.equals("DOUBLE")) or = T_DOUBLE;
        	else if(value.equals("SINGLE"))or=T_SINGLE; 
        	else throw new IllegalArgumentException("unknown orientation type "+value);
        	bracketOrientation = or;
        }
        else super.setAttribute(key, value);
    }

    public int getBracketOrientation() {
        return bracketOrientation;
    }

    public void setBracketOrientation(int bracketOrientation) {
        this.bracketOrientation = bracketOrientation;
    }
    
    /**
     * Inside test for a rectangle using distances to the infinite lines through its four edges: a
     * point lies between two parallel edges only if its distance to each is at most the gap
     * between them. For corners (0,0),(4,0),(4,2),(0,2), l1=4 and l2=2; the point (1,1) gives
     * d1=d3=1 and d2=3, d4=1, so it is true, while (5,1) gives d4=5>4, so it is false.
     */
    public boolean enclosesPoint(double x, double y){
    	double l1=0,l2 = 0;
    	
    	DPoint3 p0 = getPoint(0).getLocation();
    	DPoint3 p1 = getPoint(1).getLocation();
    	DPoint3 p2 = getPoint(2).getLocation();
    	DPoint3 p3 = getPoint(3).getLocation();
    	Line2D l1p1p2 = new Line2D.Double(p0.x, p0.y, p1.x, p1.y);
    	Line2D l2p2p3 = new Line2D.Double(p1.x, p1.y, p2.x, p2.y);
    	Line2D l3p4p3 = new Line2D.Double(p3.x, p3.y, p2.x, p2.y);
    	Line2D l4p1p4 = new Line2D.Double(p0.x, p0.y, p3.x, p3.y);

    	l1 = p0.distance(p1);
    	l2 = p2.distance(p1);

    	double d1, d2,d3,d4;
    	
    	d1 = l1p1p2.ptLineDist(x, y);
    	d2 = l2p2p3.ptLineDist(x, y);
    	d3 = l3p4p3.ptLineDist(x, y);
    	d4 = l4p1p4.ptLineDist(x, y);
        
    	return d1<=l2 && d3<=l2 && d2<=l1 && d4<=l1;
    }
    
    /**
     * Single brackets expose two handles. Double brackets expose the four corners plus two side
     * midpoints.
     */
    public int getVisiblePointRefCount(){
        return bracketOrientation == T_SINGLE ? 2 : 6;
    }

    /**
     * In single mode handle 1 is remapped to corner 3, so the handles are corners 0 and 3. Indices
     * 4 and 5 are the midpoints of edges 0–3 and 1–2, the two bracket sides. The returned point
     * carries the remapped index and is marked selected when an inherited point insertion is
     * pending at that index.
     */
    public MPoint getVisiblePointRef(int i, CTransform3D trot) {
    	if( bracketOrientation == T_SINGLE){
    		if(i==0) i = 0;
    		else if(i==1) i=3;
    	}
    	
    	double x,y,z;

        if(i<4){
            DPoint3 p = super.getPointRef(i, trot).getLocation(null);
            x=p.x;
            y=p.y;
            z=p.z; 
        } else{
            int m = (i==4) ? 0 : 1;
            int n = (i==4) ? 3 : 2;
            DPoint3 p1 = super.getPointRef(m, trot).getLocation(null);
            DPoint3 p2 = super.getPointRef(n, trot).getLocation(null);
            x = (p1.x+p2.x)/2;
            y = (p1.y+p2.y)/2;
            z = (p1.z+p2.z)/2; 
        }
        MPoint p = new MRectanglePoint(this, i, x,y,z);
        if(internalPointAddCount!=0&&internalPointPos==i) p.setSelected(true);
        return p;
    }

    /**
     * xyminm is {minX, minY, maxX, maxY} and only grows outward. The padding is half the line
     * thickness scaled by pretrf, so pretrf must not be null here.
     */
    public void updateBoundingRect(double[] xyminm, CTransform3D pretrf){
    	List<Shape> shapes = getShapes(pretrf);
    	Rectangle2D r = sumUpRectangles(shapes);
    	applyRectangelToBounds(xyminm, r, Math.abs(pretrf.getScale()*this.getThickness()/2));
    }

	private void switchPoints(DPoint3 p1, DPoint3 p2){
		DPoint3 temp = new DPoint3(p1);
		p1.set(p2);
		p2.set(temp);
	}

	private Rectangle2D sumUpRectangles(List<Shape> shapes) {
		// With no shapes, a zero-size rectangle at the origin is returned.
		if(shapes.isEmpty())return new Rectangle2D.Double();
		Rectangle2D r = shapes.get(0).getBounds2D();
		for(int i = 1; i< shapes.size();i++){
			r.add(shapes.get(i).getBounds2D());
		}
		return r;
	}
	
	/**
	 * Draws a brace as two S-shaped halves. The tip is the midpoint pushed back by k times the
	 * perpendicular of p1→p2 (k≈0.1036), and both ends are pushed forward by the same offset. q1
	 * and q2 halve the tip-to-end spans, and alternating ±75° arcs join tip→q→end. p1 and p2 are
	 * modified in place.
	 */
	private List<Shape> getBracesArcs(DPoint3 p1, DPoint3 p2){
		double x12 = p2.x-p1.x, y12 = p2.y-p1.y;
		double k = (Math.sqrt(2)-1)/4;
		double dx = k*y12,
                dy = -k*x12;
		DPoint3 p0 = new DPoint3((p1.x+p2.x)/2, (p1.y+p2.y)/2, (p1.z+p2.z)/2);
		
		p0.x = (p0.x-dx);
		p0.y = (p0.y-dy);
		p1.x = p1.x+dx;
		p1.y = p1.y+dy;
		p2.x = p2.x+dx;
		p2.y = p2.y+dy;
		
		DPoint3 q1 =  new DPoint3((p0.x+p1.x)/2, (p0.y+p1.y)/2, (p0.z+p1.z)/2);
		DPoint3 q2 =  new DPoint3((p0.x+p2.x)/2, (p0.y+p2.y)/2, (p0.z+p2.z)/2);
		
		List<Shape> arcs = new ArrayList<Shape>();
		arcs.add(getArcBetweenPointsWithAngle(p0, q1, -ARC_BRACES));
		arcs.add(getArcBetweenPointsWithAngle(p0, q2, ARC_BRACES));
		arcs.add(getArcBetweenPointsWithAngle(q1, p1, ARC_BRACES));
		arcs.add(getArcBetweenPointsWithAngle(q2,p2, -ARC_BRACES));
		return arcs;
	}
	

	/**
	 * For p1=(0,0), p2=(0,10): dx=1, dy=0, so the tip is at (-1,5) and the arms end at (1,0) and
	 * (1,10). The chevron depth is 20% of the side length.
	 */
	private List<Shape> getChevronLines(DPoint3 p1, DPoint3 p2){
		double x12 = p2.x-p1.x, y12 = p2.y-p1.y;
		double k = 0.1;
		double 
		dx = k*y12,
		dy = -k*x12;
		double x = (p1.x + p2.x)/2 - dx, y = (p1.y + p2.y)/2 - dy;
		Line2D l1 = new Line2D.Double(x, y, p1.x + dx, p1.y + dy);
		Line2D l2 = new Line2D.Double(x, y, p2.x + dx, p2.y + dy);
		List<Shape> shapes = new ArrayList<Shape>();
		shapes.add(l1);
		shapes.add(l2);
		return shapes;
	}

	private void applyRectangelToBounds(double[] xyminm, Rectangle2D r, double th) {
		if(r.getMinX()-th<xyminm[0])  xyminm[0] = r.getMinX()-th; 
        if(r.getMinY()-th<xyminm[1])  xyminm[1] = r.getMinY()-th;
        if(r.getMaxX()+th>xyminm[2])  xyminm[2] = r.getMaxX()+th;
        if(r.getMaxY()+th>xyminm[3])  xyminm[3] = r.getMaxY()+th;
	}
	
	
	/**
	 * Both endpoints are shifted by the same perpendicular offset (k≈0.1036 of the side length)
	 * before a 90° arc is drawn between them. The difference is taken p1−p2 here, while the other
	 * helpers use p2−p1 and receive their points swapped. The points are modified in place.
	 */
	private Arc2D calcualateRoundBracketArc(DPoint3 p1, DPoint3 p2){
		
		double x12 = p1.x - p2.x, y12 = p1.y - p2.y;
		
		double k = (Math.sqrt(2)-1)/4;
		double dx = k*y12,
                dy = -k*x12;
		
		p1.x = p1.x+dx;
		p1.y = p1.y+dy;
		p2.x = p2.x+dx;
		p2.y = p2.y+dy;
		
		Arc2D arc = getArcBetweenPointsWithAngle(p1, p2, ARC_ROUND);
		return arc; 
	}

	/**
	 * The start angle is the direction from the center to p2, with y negated to match Arc2D's
	 * angle convention in y-down coordinates. The arc sweeps the given angle from there, and a
	 * negative angle sweeps the opposite way. The radius uses only x and y.
	 */
	private Arc2D getArcBetweenPointsWithAngle(DPoint3 p1, DPoint3 p2, double angle) {
		// arc center
		DPoint3 p0 = MPolyline.getArcCenter(p1, p2, angle);
		
    	// arc radius
    	double r = p0.distance2D(p1);
    	// start angle degree
    	double startAngle = Math.atan2(p0.y-p2.y, p2.x-p0.x);
    	Arc2D arc = new Arc2D.Double(p0.x - r, p0.y - r, 2*r, 2*r, startAngle*180/Math.PI, angle, Arc2D.OPEN);
		return arc;
	}

	/**
	 * Calculates the left bracket of the MBracket object. If the numbering of
	 * the points is correct, the handles of the left bracket
	 * are 0 and 3. Squares and chevrons exclude orientation, so the calculated brackets
	 * will use the points 0 and 3 too.
	 * @param transform if not null, the shapes are transformed by the transform.
	 * @return the shapes of the left bracket
	 */
	public List<Shape> getLeftBracket(CTransform3D transform) {
		List<Shape> shapes = getBracketForPoints(transform, 0, 3);
		return shapes;
	}

	private List<Shape> getBracketForPoints(CTransform3D transform, int index0, int index1) {
		DPoint3 p1 = getPoint(index0).getLocation(transform);
		DPoint3 p2 = getPoint(index1).getLocation(transform);
		// Under a mirroring 2D transform the endpoints are swapped so the offsets computed from
		// p1→p2 still point to the same side relative to the drawn rectangle.
		if(transform != null && transform.determinant2D()<0)switchPoints( p1, p2);
		List<Shape> shapes = getBracketShapes(transform, p1, p2);
		return shapes;
	}

	/**
	 * Calculates the right bracket of the MBracket object. If the numbering of
	 * the points is correct, the handles of the right bracket
	 * are 1 and 2.
	 * @param transform if not null, the shapes are transformed by the transform.
	 * @return the shapes of the right bracket
	 */
	public List<Shape> getRightBracket(CTransform3D transform) {
		// The points are passed as 2,1, reverse to the left side's 0,3, so the offsets bend the
		// right side the opposite way.
		return getBracketForPoints(transform, 2, 1);
	}
	
	private List<Shape> getBracketShapes(CTransform3D transform, DPoint3 p1, DPoint3 p2) {
		List<Shape> shapes = new ArrayList<Shape>();
		if(bracketType == T_ROUND)shapes.add(calcualateRoundBracketArc(p1, p2));
		else if(bracketType == T_SQUARE){
			// The result is used as a cap on the serif size in getSquareLines. With a null
			// transform it is 2×1.54 = 3.08.
			double length = getSquareBracketTopPartLength(transform);
			shapes.addAll(getSquareLines(p2, p1, length));
		}
		else if(bracketType == T_CHEVRONS)shapes.addAll(getChevronLines(p2,p1));
		else if(bracketType == T_BRACES)shapes.addAll( getBracesArcs( p2, p1));
		return shapes;
	}
	
	/*
	 * Calculates twice the transformed bond length
	 */
	private double getSquareBracketTopPartLength(CTransform3D transform){
		DPoint3 orig = new DPoint3();
		DPoint3 ref = new DPoint3(1.54, 0, 0);
		if(transform != null){
			transform.transform(ref);
			transform.transform(orig);
		}
		return 2*ref.distance2D(orig);
	}
	
	/**
	 * Draws the spine plus two serifs perpendicular to it, each 10% of the spine. A component is
	 * scaled down when it exceeds bondLength: for p1=(0,0), p2=(0,30) and bondLength 3.08, xratio
	 * becomes 0.1×3.08/30, so dx=0.308 and each serif is 0.1×bondLength long.
	 */
	private List<Shape> getSquareLines(DPoint3 p1, DPoint3 p2, double bondLength) {

		Line2D l0 = new Line2D.Double(p1.x, p1.y, p2.x, p2.y);

		double xratio = 0.1;
		double yratio = -0.1;
		double x12 = p2.x - p1.x, y12 = p2.y - p1.y;
		if (Math.abs(y12) > bondLength)
			xratio = xratio * Math.abs(bondLength / y12);
		if (Math.abs(x12) > bondLength)
			yratio = yratio * Math.abs(bondLength / x12);
		double
		dx = xratio * y12,
		dy = yratio * x12;

		Line2D l1 = new Line2D.Double(p1.x, p1.y, p1.x + dx, p1.y + dy);
		Line2D l2 = new Line2D.Double(p2.x, p2.y, p2.x + dx, p2.y + dy);
		List<Shape> shapes = new ArrayList<Shape>();
		shapes.add(l0);
		shapes.add(l1);
		shapes.add(l2);
		return shapes;
	}
	
	/**
	 * Returns the shapes of the bracket with a rotation 
	 * of the optional transform parameter.
	 * @param transform The rotating transform
	 * @return The described shapes.
	 */
	public List<Shape> getShapes(CTransform3D transform){
		// Single orientation draws one side from corners 3 and 0, reversed relative to
		// getLeftBracket.
		if(getBracketOrientation() == T_DOUBLE){
			List<Shape> parents = getLeftBracket(transform);
			parents.addAll(getRightBracket(transform));
			return parents;
		}
		else return getBracketForPoints(transform, 3, 0);
	}

	/**
	 * Only this class's fields are written; the inherited state goes through the superclass's own
	 * serialization. Version 1 carries the orientation.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeByte(1);		
		oos.writeShort((short) bracketType);
		oos.writeShort((short) bracketOrientation);
	}
	
	private void readObject(ObjectInputStream ois) throws IOException {
		int version = ois.readByte();
		if (version > 1)
			throw new IOException("Cannot deserialize bracket object "
					+ "with future version (" + version + ")");
		bracketType = ois.readShort();
		// Version 0 streams carry no orientation, so they read as double brackets.
		bracketOrientation = T_DOUBLE;
		if (version > 0) {
			bracketOrientation = ois.readShort();
		}		
	}
}
