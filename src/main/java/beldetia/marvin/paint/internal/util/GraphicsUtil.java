/*
 * Static helpers that draw lines, arcs and filled polygons on a Graphics2D and compute a depth fog
 * factor. setAntialias switches shape and text antialiasing together. The polygon and line helpers
 * bracket their drawing between beginPureStrokeControl and endPureStrokeControl, so a caller's
 * stroke-control hint is restored afterwards. drawLine also temporarily swaps the stroke for very
 * short lines and restores it before ending stroke control.
 */
package beldetia.marvin.paint.internal.util;

import beldetia.common.util.BasicEnvironment;
import beldetia.struc.DPoint3;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

public class GraphicsUtil {

    /**
     * Shape and text antialiasing are always set to the same state, so one flag controls both.
     */
    public static void setAntialias(Graphics2D g, boolean v) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		       v ? RenderingHints.VALUE_ANTIALIAS_ON :
		       RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
		       v ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON :
		       RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    //========= begin stroke control
    public static Object beginPureStrokeControl(Graphics2D g) {
	RenderingHints rh = g.getRenderingHints();
	// When the hint is already present, the previous value is saved and returned so
	// endPureStrokeControl can put it back.
	if(rh.containsKey(RenderingHints.KEY_STROKE_CONTROL)) {
	    Object oldsc = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
	    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, 
			       RenderingHints.VALUE_STROKE_PURE);
	    return oldsc;
	} else {
	    // With no existing hint, the pure value is added, and that same pure value is returned.
	    // Passing it to endPureStrokeControl therefore leaves pure stroke control in place.
	    g.addRenderingHints(new RenderingHints(RenderingHints.KEY_STROKE_CONTROL,
						   RenderingHints.VALUE_STROKE_PURE));
	    return g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
	}
    }
    /**
     * oldsc must be the value returned by the matching beginPureStrokeControl call on the same
     * Graphics2D.
     */
    public static void endPureStrokeControl(Graphics2D g, Object oldsc) {
	g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, oldsc);
    }

    public static void drawArc(Graphics2D g, DPoint3 start, DPoint3 end, double angle) {
	DPoint3 center = MPolyline.getArcCenter(start, end, angle);
            	
	// The radius is the distance from the computed centre to the start point.
	double r = center.distance2D(start);
        	
	// The y difference is taken as center minus end because screen y grows downward, while Arc2D
	// angles count counter-clockwise. The arc therefore begins at the end point and sweeps by
	// angle, which Arc2D reads as degrees.
	double startAngle = Math.atan2(center.y - end.y, end.x - center.x);
            	
	// the start angle is converted from radians to degrees
	g.draw(new Arc2D.Double(center.x - r, center.y - r,
		   2*r, 2*r, startAngle*180/Math.PI, angle,
		   Arc2D.OPEN));
    }
    
    public static void fillPolygon(Graphics2D g, double[] pxs, double[] pys) {
    	int n = pxs.length ==pys.length ? pxs.length : 0;
    	// Pure stroke control is on only while the path is filled and is reset before returning.
    	Object oldsc = beginPureStrokeControl(g);
    	GeneralPath gp = new GeneralPath();
    	gp.moveTo((float) pxs[0], (float) pys[0]);
    	for (int i = 1; i < n; i++) {
    		gp.lineTo((float)pxs[i], (float)pys[i]);
    	}
    	g.fill(gp);
    	endPureStrokeControl(g, oldsc);
    }
    
    public static void drawLine(Graphics2D g, double x1, double y1, double x2, double y2) {
	Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
	Object oldsc = beginPureStrokeControl(g);
	// A line counts as short when both endpoints fall in the same pixel by truncation or by
	// rounding. For example, (2.3, 5.1) to (2.8, 5.4) truncates to (2, 5) at both ends.
	boolean shortline = ((int)x1 == (int)x2 && (int)y1 == (int)y2)
	    || (Math.round(x1) == Math.round(x2) && Math.round(y1) == Math.round(y2));
	Stroke oldstroke = g.getStroke();
	Stroke stroke = oldstroke;
	// The stroke is only swapped when antialiasing is explicitly off and the current stroke is a
	// BasicStroke. Other strokes are drawn unchanged.
	if(aa == RenderingHints.VALUE_ANTIALIAS_OFF && shortline &&
	   stroke != null && stroke instanceof BasicStroke) {
	    BasicStroke bstroke = (BasicStroke)stroke; 
	    float thickness = bstroke.getLineWidth();
	    if(thickness <= 1) {
		int cap = bstroke.getEndCap();
		int join = bstroke.getLineJoin();
		float miterlimit = bstroke.getMiterLimit();
		float[] dash = bstroke.getDashArray();
		float phase = bstroke.getDashPhase();
		// Width 1.000001 keeps the cap, join, miter and dash of the original stroke and only
		// nudges the width just above 1.
		stroke = new BasicStroke(1.000001f, cap, join, miterlimit, dash, phase);
		g.setStroke(stroke);
	    }
	}
	if(shortline && (BasicEnvironment.isMacOs())) {//super dirty hack
	    try {
		// The stroke outline is filled instead of drawing the line. This uses the possibly widened
		// stroke from above.
		g.fill(stroke.createStrokedShape(new Line2D.Double(x1, y1, x2, y2)));
	    } catch (NullPointerException e) {
		e.printStackTrace();
	    }
	} else {
	    g.draw(new Line2D.Double(x1, y1, x2, y2));
	}
	// The original stroke is restored only if it was replaced, and this happens before stroke
	// control is reset.
	if(stroke != oldstroke) {
	    g.setStroke(oldstroke);
	}
	endPureStrokeControl(g, oldsc);
    }

    /**
     * The factor falls linearly from the far plane toward the near one and is scaled by 0.9 times
     * the intensity. For example, min 0, max 10, z 4 and intensity 1 give (10-4)/10 × 0.9 = 0.54.
     * A zero depth range yields 0.
     */
    public static double calcFogFactor(double screenCoordZ, double minZcoordinate, double maxZcoordinate, double fogIntensity) {
        double fogFactor = 0d;
    	if(maxZcoordinate - minZcoordinate != 0) {
	    fogFactor = (maxZcoordinate - screenCoordZ) / (maxZcoordinate - minZcoordinate);
	    fogFactor *= (fogIntensity * .9);
	}
    	return fogFactor;
    }
    //========= end stroke control
}
