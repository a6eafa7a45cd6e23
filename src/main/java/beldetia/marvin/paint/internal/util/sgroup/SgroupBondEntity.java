/*
 * Computes and queries the polyline drawn for a bond between two S-group atoms, with a shape that
 * depends on one of four layout types. The constructor and shiftUp both run calculatePoints, which
 * dispatches on type to a builder that places corner points relative to the endpoint atoms. For
 * three of the types, the builder also rotates each offset by the angle from bondAngle. The stored
 * points then feed hit testing through getDistanceTo, bounds through getBoundingRectangle, and
 * copies through clone. updateReferences retargets the endpoints to a new document by atom index
 * but leaves the points as they were.
 */
package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.core.calculations.DefaultSGroupChain;
import beldetia.core.calculations.SGroupChain;
import beldetia.marvin.sketch.util.geometry.DistanceCalculations;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.util.MDocumentCloneable;

import java.awt.Color;

public class SgroupBondEntity implements MDocumentCloneable {


	
	/**
	 * Vertical offset that lifts the first and last points of both bridge shapes above their
	 * atoms.
	 */
	private static final double BRAKEPOINT_BASE_DISTANCE = 0.2;
	
	private static final double STEP_X = 0.8;
	private static final double STEP_Y = 0.3;
	private static final double STEP_Y_CROSSLINE = 0.5;
	
	
	/**
	 * Extra riser height added per shiftUp call in the inline bridge; with shift 2 the riser is
	 * 0.3 + 2 * 0.3 = 0.9.
	 */
	private static final double SHIFT_DISTANCE = 0.3;
	
	private int type;
	private DPoint3[] points;
	private SgroupAtom from;
	private SgroupAtom to;
	/**
	 * Count of shiftUp calls; only the inline bridge builder reads it, so it changes no other
	 * shape.
	 */
	private int shift = 0;
	private boolean highlighted = false;
	
	private MolBond bond;
	
	private Color color;

	
	/**
	 * Points are built right away, so both atoms must already have locations, and a type outside
	 * the four constants makes this constructor throw IllegalStateException.
	 */
	public SgroupBondEntity(SgroupAtom from, SgroupAtom to, int type, MolBond bond) {
		this.from = from;
		this.to = to;
		this.type = type;
		this.bond = bond;
		this.color = Color.BLACK;
		calculatePoints();
	}

	public int getType() {
		return type;
	}

	public DPoint3[] getPoints() {
		return points;
	}

	public SgroupAtom getFrom() {
		return from;
	}

	public SgroupAtom getTo() {
		return to;
	}
	
	public MolBond getBond() {
		return bond;
	}
	
	public Color getColor() {
		return color;
	}
	
	public void setColor(Color c) {
		this.color = c;
	}

	public static final int BOND_CYCLIC = 0;
	public static final int BOND_INLINE_BRIDGE = 1;
	public static final int BOND_CROSSLINE_BRIDGE = 2;
	public static final int BOND_NEW_LINE = 3;

	/**
	 * Replaces the points array wholesale, so arrays handed out earlier by getPoints keep the old
	 * geometry.
	 */
	private void calculatePoints() {
		if (type == BOND_CYCLIC) {
			points = calculateCyclicPoints();
		} else if (type == BOND_INLINE_BRIDGE) {
			points = calculateInlineBridgePoints();
		} else if (type == BOND_CROSSLINE_BRIDGE) {
			points = calculateCrossLineBridgePoints();
		} else if (type == BOND_NEW_LINE) {
			points = calculateNewLineBondPoints();
		} else {
			throw new IllegalStateException("Invalid SgroupBondType");
		}
	}

	/**
	 * Builds six points with no rotation. The path rises 0.2 and then 0.5 above from, steps right
	 * 0.8, runs vertically to the level of the riser above to, then goes across to to. Example:
	 * from (0,0), to (5,-3) gives (0,0.2), (0,0.7), (0.8,0.7), (0.8,-2.3), (5,-2.3), (5,-2.8).
	 */
	private DPoint3[] calculateCrossLineBridgePoints() {
		DPoint3[] points = new DPoint3[6];

		points[0] = new DPoint3(from.getLocation());
		points[0].y += (BRAKEPOINT_BASE_DISTANCE);

		points[1] = new DPoint3(points[0].x, points[0].y + STEP_Y_CROSSLINE,
				points[0].z);

		points[2] = new DPoint3(points[1].x + 0.8, points[1].y, points[1].z);

		points[5] = new DPoint3(to.getLocation());
		points[5].y += (BRAKEPOINT_BASE_DISTANCE);

		points[4] = new DPoint3(points[5].x, points[5].y + STEP_Y_CROSSLINE,
				points[5].z);

		// Built last because it takes its x from the left leg and its y from the right leg.
		points[3] = new DPoint3(points[2].x, points[4].y, points[4].z);
		return points;
	}

	/**
	 * Four points: a riser above each atom joined by one span; every offset is rotated about the
	 * point it was measured from, by the bond angle flipped by the direction of to relative to
	 * from.
	 */
	private DPoint3[] calculateInlineBridgePoints() {
		// When both atoms share an x value the sign is 0, so the angle is 0 and the shape is
		// unrotated.
		double stepSign = Math.signum(to.getX() - from.getX());
		double angle = bondAngle() * stepSign;
		CTransform3D transform = new CTransform3D();
		transform.setRotation(0, 0, 1, angle);

		DPoint3[] points = new DPoint3[4];

		points[0] = new DPoint3(from.getLocation());
		points[0].y += (BRAKEPOINT_BASE_DISTANCE);
		transform.setRotationCenter(from.getLocation());
		transform.transform(points[0]);

		// Riser height grows with shift: 0.3 at shift 0, 0.6 after one shiftUp.
		points[1] = new DPoint3(points[0].x, points[0].y + (STEP_Y + shift
				* SHIFT_DISTANCE), points[0].z);
		transform.setRotationCenter(points[0]);
		transform.transform(points[1]);

		points[3] = new DPoint3(to.getLocation());
		points[3].y += (BRAKEPOINT_BASE_DISTANCE);
		transform.setRotationCenter(to.getLocation());
		transform.transform(points[3]);

		points[2] = new DPoint3(points[3].x, points[3].y + (STEP_Y + shift
				* SHIFT_DISTANCE), points[3].z);
		transform.setRotationCenter(points[3]);
		transform.transform(points[2]);
		return points;
	}

	/**
	 * Loops outward past both atoms and joins them 0.6 lower. Example with angle 0, from (0,0), to
	 * (3,0): stepSign 1 gives (-0.8,0), (-1.6,0), (-1.6,-0.6), (4.6,-0.6), (4.6,0), (3.8,0).
	 */
	private DPoint3[] calculateCyclicPoints() {
		double stepSign = Math.signum(to.getX() - from.getX());
		double angle = bondAngle() * stepSign;
		
		//Transform to rotate countorclockwise normally stepSign is 1 if not then it negates the angle
		CTransform3D transform = new CTransform3D();
		transform.setRotation(0, 0, 1, angle);
		
		//Each point is rotated around the point it was derived from
		DPoint3[] points = new DPoint3[6];
		
		points[0] = new DPoint3(from.getLocation());
		points[0].x -= (STEP_X * stepSign);
		transform.setRotationCenter(from.getLocation());
		transform.transform(points[0]);

		points[1] = new DPoint3(points[0].x - (STEP_X * stepSign), points[0].y, points[0].z);
		transform.setRotationCenter(points[0]);
		transform.transform(points[1]);

		points[2] = new DPoint3(points[1].x, points[1].y - (0.6 * stepSign), points[1].z);
		transform.setRotationCenter(points[1]);
		transform.transform(points[2]);

		points[5] = new DPoint3(to.getLocation());
		points[5].x += (STEP_X * stepSign);
		transform.setRotationCenter(to.getLocation());
		transform.transform(points[5]);

		points[4] = new DPoint3(points[5].x + (STEP_X * stepSign), points[5].y,
				points[5].z);
		transform.setRotationCenter(points[5]);
		transform.transform(points[4]);

		points[3] = new DPoint3(points[4].x, points[4].y - (0.6 * stepSign), points[4].z);
		transform.setRotationCenter(points[4]);
		transform.transform(points[3]);

		return points;
		
	}

	/**
	 * Unlike the other rotated shapes, the angle is not multiplied by the step sign, and the sign
	 * is taken from from minus to, so both legs run away from the other atom.
	 */
	private DPoint3[] calculateNewLineBondPoints() {
		
		double angle = bondAngle();
		
		CTransform3D transform = new CTransform3D();
		transform.setRotation(0, 0, 1, angle);
		
		double laneDistance = 2.1;
		double stepSign = Math.signum(from.getX() - to.getX());
		
		DPoint3[] points = new DPoint3[6];
		
		points[0] = new DPoint3(from.getLocation());
		points[0].x += (STEP_X * stepSign);
		transform.setRotationCenter(from.getLocation());
		transform.transform(points[0]);
		
		points[1] = new DPoint3(points[0].x + ( STEP_X * stepSign), points[0].y, points[0].z);
		transform.setRotationCenter(points[0]);
		transform.transform(points[1]);
		
		 
		// Drops the first leg by half of the 2.1 lane distance, 1.05 per step sign.
		points[2] = new DPoint3(points[1].x, points[1].y - (laneDistance / 2.0 * stepSign), points[1].z);
		transform.setRotationCenter(points[1]);
		transform.transform(points[2]);
		
		

		points[5] = new DPoint3(to.getLocation());
		points[5].x -= (STEP_X * stepSign);
		transform.setRotationCenter(to.getLocation());
		transform.transform(points[5]);

		points[4] = new DPoint3(points[5].x - (STEP_X * stepSign), points[5].y, points[5].z);
		transform.setRotationCenter(points[5]);
		transform.transform(points[4]);
		
		//We calculate the lane distance. If from and to are in the same line then this should be zero
		points[3] = new DPoint3(points[4].x, points[4].y + (calculateLaneDistance(transform) - (laneDistance / 2.0)) * stepSign, points[4].z);
		// calculateLaneDistance left the rotation center at the atoms' midpoint, so it is reset
		// here. Example with angle 0 and stepSign 1: if to sits 2.1 below from, p2 ends 1.05 below
		// from and p3 at to.y + (2.1 - 1.05), so both legs meet at the same height.
		transform.setRotationCenter(points[4]);
		transform.transform(points[3]);
		
		return points;
		
	}
	
	/**
	 * Inverts the rotation to undo the bond angle, rotates copies of both atoms about their
	 * midpoint, and returns their vertical gap in that unrotated frame. The second invert restores
	 * the caller's rotation, but the rotation center stays at the midpoint.
	 */
	private double calculateLaneDistance(CTransform3D transform) {
		transform.invert();
		
		DPoint3 distanceFrom = new DPoint3(from.getLocation());
		DPoint3 distanceTo = new DPoint3(to.getLocation());
		
		DPoint3 center = new DPoint3((distanceFrom.x + distanceTo.x) / 2.0, (distanceFrom.y + distanceTo.y) / 2.0, (distanceFrom.z + distanceTo.z) / 2.0);
		
		transform.setRotationCenter(center);
		transform.transform(distanceFrom);
		transform.transform(distanceTo);
		
		transform.invert();
		return Math.abs(distanceFrom.y - distanceTo.y);
	}

	/**
	 * Returns {minX - e, minY - e, maxX + 2e, maxY + 2e} over copies of the points mapped through
	 * the transform, with e the absolute epsylon; the stored points are not changed.
	 */
	public double[] getBoundingRectangle(CTransform3D transform, double epsylon) {
		double maxX = Double.NEGATIVE_INFINITY;
		double minX = Double.POSITIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		for (DPoint3 point : points) {
			DPoint3 p = new DPoint3(point);
			if (transform != null) {
				transform.transform(p);
				maxX = Math.max(p.x, maxX);
				minX = Math.min(p.x, minX);

				maxY = Math.max(p.y, maxY);
				minY = Math.min(p.y, minY);
			}
		}

		double e = Math.abs(epsylon);
		return new double[] { minX - e, minY - e, maxX + 2 * e,
				maxY + 2 * e };
	}
	
	/**
	 * Returns an angle in radians from asin(dy / distance), which lies between -pi/2 and pi/2 and
	 * ignores which side sg2 lies on. The inline and cyclic builders multiply it by the x
	 * direction to account for that. Example: sg1 (0,0), sg2 (3,4) gives asin(4/5), about 0.93.
	 */
	public double bondAngle() {
		
		SGroupChain fromChain = DefaultSGroupChain.buildChainFromSgroup(from.getSgroup());
		SgroupAtom sg1 = from;
		SgroupAtom sg2 = to;
		// When to lies in another lane of from's chain, the angle comes from the first S-group
		// ligand of from in from's own lane. The pair is ordered so sg1 has the smaller x, with
		// from chosen on a tie; if no such ligand exists, from and to are used.
		if (!fromChain.isInSameLane(from.getSgroup(), to.getSgroup())) {
			for (MolAtom ligand : from.getLigands()) {
				if (ligand instanceof SgroupAtom) {
					if (fromChain.isInSameLane(from.getSgroup(), ((SgroupAtom) ligand).getSgroup())) {
						if (ligand.getX() < from.getX()) {
							sg1 = (SgroupAtom) ligand;
							sg2 = from;
						} else {
							sg1 = from;
							sg2 = (SgroupAtom) ligand;
						}
						break;
					}
				}
			}
		}
		return Math.asin((sg2.getY() - sg1.getY()) / (sg1.getLocation().distance2D(sg2.getLocation())));
	}
	
	/**
	 * Each call raises the inline bridge riser by 0.3 and rebuilds the points; for other types the
	 * points come out the same.
	 */
	public void shiftUp() {
		this.shift++;
		calculatePoints();
	}
	
	@Override
	public boolean equals(Object obj) {
		// A MolBond matches when it joins the same two atom objects in either order; another
		// entity must match type and have from and to in the same order.
		if (obj instanceof MolBond) {
			MolBond b = (MolBond) obj;
			return (from == b.getAtom1() && to == b.getAtom2()) || 
					(from == b.getAtom2() && to == b.getAtom1());
		} else if (obj instanceof SgroupBondEntity) {
			SgroupBondEntity other = (SgroupBondEntity) obj;
			return (other.type == type && other.from == from && other.to == to);
		}
		return false;
	}
	
	/**
	 * Hashes on the wrapped bond only.
	 */
	@Override
	public int hashCode() {
		return bond.hashCode();
	}
	
	/**
	 * Returns the minimum, over consecutive point pairs, of the distance from atom to that segment
	 * under the transform. Every type yields at least four points, so Double.MAX_VALUE is never
	 * returned.
	 */
	public synchronized double getDistanceTo(MolAtom atom, CTransform3D transform) {
		double distance = Double.MAX_VALUE;
		for (int i = 1; i < points.length; i++) {
			DPoint3 p1 = new DPoint3(points[i - 1]);
			DPoint3 p2 = new DPoint3(points[i ]);
			double currentDistance = DistanceCalculations.distanceFromLineSegment(p1, p2, transform, atom);
			if (currentDistance < distance) {
				distance = currentDistance;
			}
		}
		return distance;
	}
	
	 /**
	  * Same segment-by-segment minimum for a raw x, y point, taken at z 0.
	  */
	 public synchronized double getDistanceTo(double x, double y, CTransform3D transform) {
	        double distance = Double.MAX_VALUE;
	        for (int i = 1; i < points.length; i++) {
	            //Copies keep the stored points from being overwritten by the transform.
	            DPoint3 p1 = new DPoint3(points[i - 1]);
	            DPoint3 p2 = new DPoint3(points[i]);
	            DPoint3 p3 = new DPoint3(x, y, 0.0);
	            double currentDistance = DistanceCalculations.distanceFromLineSegment(p1, p2, p3, transform);
	            if(currentDistance < distance) {
	                distance = currentDistance;
	            }
	        }
	        return distance;
	    }
	 
	 public boolean isHighlighted() {
		 return highlighted;
	 }
	 
	 public void setHighlighted(boolean highlighted) {
		 this.highlighted = highlighted;
	 }
	 
	 public int getShiftValue() {
		 return shift;
	 }
	 
	/**
	 * Counts as selected only when both endpoint atoms are.
	 */
	public boolean isSelected() {
		return from.isSelected() && to.isSelected();
	}
	
	/**
	 * super.clone shares from, to, bond and color with this entity. Only the points are copied
	 * deeply, each DPoint3 included, so moving a clone's point leaves the original untouched.
	 */
	@Override
	public SgroupBondEntity clone() {
		try {
			SgroupBondEntity clone = (SgroupBondEntity) super.clone();
			clone.points = new DPoint3[points.length];
			for (int i = 0; i < points.length; i++) {
				clone.points[i] = new DPoint3(points[i]);
			}
			return clone; 
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Uses the graph union of the first chemical structure in the document and returns null when
	 * the document has none.
	 */
	private MoleculeGraph getGrapUnionFromDocument(MDocument doc) {
		for (int i = 0; i < doc.getObjectCount(); i++) {
			MObject object = doc.getObject(i);
			if (object instanceof MChemicalStruct) {
				return ((MChemicalStruct) object).getMoleculeGraph().getGraphUnion();
			}
		}
		return null;
	}
	
	/**
	 * Maps from and to onto the atoms at the same indices in the new document's graph union; if
	 * either atom is missing from the old one, both references stay as they are. Points and bond
	 * are not recalculated here.
	 */
	public void updateReferences(MDocument oldDoc, MDocument newDoc) {
		
		MoleculeGraph oldMg = this.getGrapUnionFromDocument(oldDoc);
		MoleculeGraph newMg = this.getGrapUnionFromDocument(newDoc);
		
		int fromIndex = oldMg.indexOf(from);
		int toIndex = oldMg.indexOf(to);
		
		if (fromIndex > -1 && toIndex > -1) {
			this.from = (SgroupAtom) newMg.getAtom(fromIndex);
			this.to = (SgroupAtom) newMg.getAtom(toIndex);
		}
		
	}
}
