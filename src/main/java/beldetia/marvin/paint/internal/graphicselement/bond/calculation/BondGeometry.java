/*
 * Static geometry helpers for bond drawing: angles of an atom's bonds measured relative to a base
 * bond through that atom, and crossing points of a line with the flattened outline of a shape. The
 * angle methods work on the atoms' stored locations, not on graphical ones. getIntersectionPoints
 * repeatedly calls findIntersectingLineOnAreaBorder, which advances one shared PathIterator until
 * a border segment crosses the line. A ValueHolder carries the subpath's first point and the
 * previous point between those calls, and calculateIntersectionPoint then solves for where the
 * line and that segment meet.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class BondGeometry {

    /**
     * Private because the class offers only static methods.
     */
    private BondGeometry() {
    }

    /**
     * The index 'i' of the returned array will contain the angle between 
     * 'bond' and atom.getBondArray()[i] on atom 'atom'.
     * 
     * The angle of 'bond' itself is 0.
     */
    public static double[] getConnectingBondsRelativeTangent(MolBond bond, MolAtom atom) {
        // One slot per bond, in getBondArray order; j advances for every bond, including 'bond'
        // itself, so indices stay aligned with that array.
        double[] angles = new double[atom.getBondCount()];
        DPoint3 a1Location = atom.getLocation();
        DPoint3 a2Location = bond.getOtherAtom(atom).getLocation();
        double currentBondAngle = Math.atan2(
                a2Location.y - a1Location.y,
                a2Location.x - a1Location.x);

        // Rotating by minus the bond angle turns 'bond' onto the positive x axis, so each atan2
        // below yields an angle in (-pi, pi] relative to it; a neighbour at (0,1) with 'bond'
        // running along +x from (0,0) gives pi/2, and one at (0,-1) gives -pi/2.
        AffineTransform inverseBondRotation = AffineTransform.getRotateInstance(-currentBondAngle);

        int j = 0;
        /* 
         * Calculates the angle between 'bond' and each other bonds of atom,
         * regarding to the bond direction of 'bond' across 'atom'. (So the
         * angle of bond and bond will obviously mean 0 degree.)
         */
        for(MolBond b : atom.getBondArray()) {
            if(b != bond) {
                // The connecting atom is moved to the origin before rotating, because the rotation
                // pivots around the origin.
                Point2D atomLocation = b.getOtherAtom(atom).getLocation().toPoint2D();
                Point2D transformedAtomLocation = 
                    new Point2D.Double(
                            atomLocation.getX() - a1Location.x, 
                            atomLocation.getY() - a1Location.y);
                inverseBondRotation.transform(transformedAtomLocation, transformedAtomLocation);
                angles[j++] = Math.atan2(transformedAtomLocation.getY(),transformedAtomLocation.getX());
            } else {
                angles[j++] = 0;
            }
        } 
        return angles;
    }

    public static double[] getConnectingBondsRelativeTangentInverse(MolBond bond, MolAtom atom) {
        // Negating flips the sense of rotation, so pi/2 becomes -pi/2 while the base bond stays at
        // 0.
        double[] angles = getConnectingBondsRelativeTangent(bond, atom);
        for(int i=0;i<angles.length;i++) {
            angles[i] *= -1;
        }
        return angles;
    }
    
    /**
     * Calculates the angle between 'base' and 'target' regarding to the bond 
     * direction of 'base' across 'connector'. 
     */
    public static double getRelativeTangentOfConnectingBond(MolBond base, MolBond target, MolAtom connector) {
        // An identical bond returns 0 without any geometry, matching the 0 the array version
        // stores for 'bond'.
        if(base == target) return 0;
        
        DPoint3 a1Location = connector.getLocation();
        DPoint3 a2Location = base.getOtherAtom(connector).getLocation();
        double currentBondAngle = Math.atan2(
                a2Location.y - a1Location.y,
                a2Location.x - a1Location.x);

        AffineTransform inverseBondRotation = AffineTransform.getRotateInstance(-currentBondAngle);

        Point2D atomLocation = target.getOtherAtom(connector).getLocation().toPoint2D();
        Point2D transformedAtomLocation = 
            new Point2D.Double(
                    atomLocation.getX() - a1Location.x, 
                    atomLocation.getY() - a1Location.y);
        inverseBondRotation.transform(transformedAtomLocation, transformedAtomLocation);
        return Math.atan2(transformedAtomLocation.getY(), transformedAtomLocation.getX());
    }
    
    /**
     * Returns null when nothing crosses, the only point when there is one, and otherwise the
     * crossing with the greatest distance from the line's first point.
     */
    public static Point2D getFurthestIntersectionPointFromLineP1(Shape area, Line2D line,
            double flatness) {

        List<Point2D> intersectionPoints = getIntersectionPoints(area, line, flatness);
        // no intersection
        if (intersectionPoints.size() == 0) {
            return null;
        }
        if (intersectionPoints.size() == 1) {
            return intersectionPoints.get(0);
        }

        Point2D retval = new Point2D.Double();
        double distance = 0.0;
        for (Point2D p : intersectionPoints) {
            double actualDistance = p.distance(line.getP1());
            if (actualDistance > distance) {
                retval.setLocation(p);
                distance = actualDistance;
            }
        }
        return retval;
    }

    public static List<Point2D> getIntersectionPoints(Shape area, Line2D line, double flatness) {
        // Flattening approximates curves with straight segments, so the scan only has to handle
        // SEG_MOVETO, SEG_LINETO and SEG_CLOSE.
        PathIterator it = area.getPathIterator(null, flatness);
        ValueHolder holder = new ValueHolder();
        List<Point2D> points = new ArrayList<Point2D>();

        // Each call resumes where the previous one stopped. When the path ends without another
        // crossing, the segment and the point are null and nothing is added. A crossing exactly at
        // a vertex can be reported by both adjoining segments, so duplicate points are possible.
        while (!it.isDone()) {
            Line2D.Double intersectingSegment = findIntersectingLineOnAreaBorder(it, line, holder);
            Point2D point = calculateIntersectionPoint(line, intersectingSegment);
            if (point != null) {
                points.add(point);
            }
        }
        return points;
    }

    /**
     * Carries the current subpath's first point and the last visited point across successive
     * calls, since each call returns after one crossing.
     */
    private static class ValueHolder {
        Point2D.Double first = new Point2D.Double();
        Point2D.Double prev = new Point2D.Double();
    }

    private static Line2D.Double findIntersectingLineOnAreaBorder(PathIterator it, Line2D line, ValueHolder holder) {
        double[] seg = new double[6];
        Line2D.Double intersectingSegment = null;
        boolean intersects = false;
        while (!it.isDone() && !intersects) {
            int type = it.currentSegment(seg);
            switch (type) {
            case PathIterator.SEG_MOVETO:
                holder.first.setLocation(seg[0], seg[1]);
                // A new object is used so that prev does not share state with first; moving prev
                // later would otherwise also move first.
                holder.prev = new Point2D.Double(holder.first.x, holder.first.y);
                break;

            case PathIterator.SEG_LINETO:
            case PathIterator.SEG_CLOSE: // the iterator is flattened, so SEG_CLOSE is represented by a segment between the first and the last point

                // The closing edge is tested from the subpath's first point to its last point: seg
                // takes the previous point and prev becomes the first point.
                if (type == PathIterator.SEG_CLOSE) {
                    seg[0] = holder.prev.x;
                    seg[1] = holder.prev.y;
                    holder.prev.setLocation(holder.first);
                }

                intersects = line.intersectsLine(holder.prev.x, holder.prev.y, seg[0], seg[1]);
                if (intersects) {
                    intersectingSegment = new Line2D.Double(holder.prev.x, holder.prev.y, seg[0], seg[1]);
                }
                holder.prev.setLocation(seg[0], seg[1]);
                break;
            }
            // The iterator advances even after a hit, so the next call starts with the segment
            // after the crossing one.
            it.next();
        }
        return intersectingSegment;
    }

    private static Point2D calculateIntersectionPoint(Line2D line, Line2D.Double intersectingSegment) {
        // Solves the two lines as infinite lines using determinants; dotProd is the shared
        // denominator. For the line (0,0)-(2,0) and the segment (1,-1)-(1,1): dotProd = -4, t1 = 2
        // and t2 = 0, so x = (-2*2)/-4 = 1 and y = 0, giving the point (1,0). A segment collinear
        // with the line passes intersectsLine but makes dotProd 0, which gives infinite or NaN
        // coordinates.
        if (intersectingSegment != null) {
            // calculate the intersection point of line and intersectingSegment
            double dotProd = (intersectingSegment.x1 - intersectingSegment.x2) * (line.getY1() - line.getY2()) - (intersectingSegment.y1 - intersectingSegment.y2)
                    * (line.getX1() - line.getX2());
            Point2D.Double intersectionPoint = new Point2D.Double();
            double t1 = intersectingSegment.x1 * intersectingSegment.y2 - intersectingSegment.y1 * intersectingSegment.x2;
            double t2 = line.getX1() * line.getY2() - line.getY1() * line.getX2();
            intersectionPoint.x = ((line.getX1() - line.getX2()) * t1 - (intersectingSegment.x1 - intersectingSegment.x2) * t2) / dotProd;
            intersectionPoint.y = ((line.getY1() - line.getY2()) * t1 - (intersectingSegment.y1 - intersectingSegment.y2) * t2) / dotProd;
            return intersectionPoint;
        }
        return null;
    }

}
