package beldetia.calculations.clean.hydrogenclean;

import beldetia.struc.DPoint3;

/**
 * A straight line between two points in 3D space, represented by the end points.
 */
final class Segment {
    private final DPoint3 endPoint1;
    private final DPoint3 endPoint2;
    
    public Segment(DPoint3 endPoint1, DPoint3 endPoint2) {
    	this.endPoint1 = endPoint1;
		this.endPoint2 = endPoint2;
	}
    
    public DPoint3 getEndPoint1() {
    	return endPoint1;
    }
    
    public DPoint3 getEndPoint2() {
    	return endPoint2;
    }
    
    @Override
    public String toString() {
    	return endPoint1 + ", " + endPoint2;
    }
}
