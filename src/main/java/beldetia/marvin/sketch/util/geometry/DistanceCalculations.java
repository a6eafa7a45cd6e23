package beldetia.marvin.sketch.util.geometry;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class DistanceCalculations {
    
    /**
     * Both locations are transformed and then compared in x and y only, so depth along z never
     * affects the result.
     */
    public static double calculate2DDistance(MolAtom a1, MolAtom a2, CTransform3D transform){
        DPoint3 loc1 = getTransformedAtomLocation(a1, transform);
        DPoint3 loc2 = getTransformedAtomLocation(a2, transform);
        return loc1.distance2D(loc2);
    }
    
    /**
     * The query point is placed at z = 0 and z is ignored, so (x, y) must already be in
     * transformed coordinates.
     */
    public static double calculate2DDistance(MolAtom a, double x, double y, CTransform3D transform){
        DPoint3 p = getTransformedAtomLocation(a, transform);
        return p.distance2D(new DPoint3(x, y, 0));
    }

    /**
     * returns true if the tocheck argument's location is inside the label
     * of the host argument.
     * 
     * @param host
     * @param tocheck
     * @param transform
     * @return 
     */
    public static boolean isLabelOfAtomContainingAtom(MolAtom host, MolAtom tocheck, CTransform3D transform){
        DPoint3 checkLocation = getTransformedAtomLocation(tocheck, transform);
        return host.insideLabel(checkLocation.x, checkLocation.y);
    }
    
    /**
     * Returns null for a null or empty array. On a tie the earliest atom is kept, because a later
     * one must be strictly nearer.
     */
    public static MolAtom findNearestAtom(DPoint3 point, CTransform3D transform, MolAtom ... atoms){
        if(atoms == null || atoms.length == 0){
            return null;
        }
        
        double minDistance = Double.MAX_VALUE;
        double currentDistance;
        MolAtom retval = null;
        
        for(MolAtom atom : atoms){
            if((currentDistance = calculate2DDistance(atom, point.x, point.y, transform)) < minDistance){
                minDistance = currentDistance;
                retval = atom;
            }
        }
        
        return retval;
    }
    
    public static MolAtom findNearestAtom(MolAtom examinedAtom, CTransform3D transform, MolAtom ... atoms){
        DPoint3 atomLoc = getTransformedAtomLocation(examinedAtom, transform);
        return findNearestAtom(atomLoc, transform, atoms);
    }
    
    public static double distanceFromBond(MolBond bond, CTransform3D transform, MolAtom atom){
        DPoint3 examinedAtomLoc = getTransformedAtomLocation(atom, transform);
        return distanceFromAtomPair(bond.getAtom1(), bond.getAtom2(), transform, examinedAtomLoc.x, examinedAtomLoc.y);
    }
    
    public static double distanceFromAtomPair(MolAtom a1, MolAtom a2, CTransform3D transform, double x, double y){
        DPoint3 a1loc = getTransformedAtomLocation(a1, transform);
        DPoint3 a2loc = getTransformedAtomLocation(a2, transform);
        return distanceFromLineSegment(a1loc, a2loc, new DPoint3(x, y, 0));
    }
    
    /**
     * Only examinedAtom's location is taken untransformed here. p1 and p2 are passed in as given
     * and all three are transformed by the overload below.
     */
    public static double distanceFromLineSegment(DPoint3 p1, DPoint3 p2, CTransform3D transform, MolAtom examinedAtom){ 
        return distanceFromLineSegment(p1, p2, examinedAtom.getLocation(), transform);
    }
    
    /**
     * transforms the location of the argument points according to the given transformation,
     * then returns the distance between p3 and the segment between
     * p1 and p2
     * 
     * @param p1
     * @param p2
     * @param p3
     * @param transform
     * @return 
     */
    public static double distanceFromLineSegment(DPoint3 p1, DPoint3 p2, DPoint3 p3, CTransform3D transform){
        // Transforms the argument points in place, so the caller's p1, p2 and p3 are modified by
        // this call.
        transform.transform(p1);
        transform.transform(p2);
        transform.transform(p3);

        return distanceFromLineSegment(p1, p2, p3);
    }

    /**
     * returns the distance between the examinedPoint and the segment between
     * the given points' locations
     * 
     * @param point1
     * @param point2
     * @param examinedPoint
     * @return 
     */
    public static double distanceFromLineSegment(DPoint3 point1, DPoint3 point2, DPoint3 examinedPoint) {
        double distance2 = 0;
        double segmentLength2 = dist2(point1, point2);
        // A zero-length segment is treated as a single point, which also avoids dividing by zero
        // below.
        if (segmentLength2 == 0) {
            distance2 = dist2(examinedPoint, point1);
        } else {
            // Dot product of (examined - p1) with (p2 - p1). Divided by the squared length it
            // gives t, the position of the foot of the perpendicular: t = 0 at point1 and t = 1 at
            // point2.
            double distanceFromLine2 = ((examinedPoint.x - point1.x) * (point2.x - point1.x) + (examinedPoint.y - point1.y) * (point2.y - point1.y));
            double t = distanceFromLine2 / segmentLength2;
            // Values of t outside [0, 1] are clamped to the nearer endpoint. For example, with p1
            // = (0,0), p2 = (2,0) and examined = (3,1), t = 1.5, so the distance to p2 is sqrt(2).
            if (t < 0) {
                distance2 = dist2(examinedPoint, point1);
            } else if (t > 1) {
                distance2 = dist2(examinedPoint, point2);
            } else {
                distance2 = dist2(examinedPoint, new DPoint3(point1.x + t * (point2.x - point1.x), point1.y + t * (point2.y - point1.y), 0));
            }
        }
        // The comparisons are done on squared distances, and the square root is taken only once at
        // the end. Only x and y take part.
        return Math.sqrt(distance2);
    }
    
    /**
     * returns the square of the argument
     * @param f
     * @return 
     */
    private static double sqr(double f){
        return f * f;
    }
    
    private static double dist2(DPoint3 v, DPoint3 w){
        return sqr(v.x - w.x) + sqr(v.y - w.y);
    }
    
    /**
     * returns the transformed location of the given atom
     * 
     * @param a
     * @param transformation
     * @return 
     */
    public static DPoint3 getTransformedAtomLocation(MolAtom a, CTransform3D transformation){
        // The transform is applied to the returned location in place, so whether the atom itself
        // moves depends on getLocation returning a copy.
        DPoint3 ret = a.getLocation();
        transformation.transform(ret);
        return ret;
    }
    
}
