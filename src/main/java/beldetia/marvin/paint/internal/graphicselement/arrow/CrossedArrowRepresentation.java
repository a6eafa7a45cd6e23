/*
 * Builds a crossed arrow by taking the plain straight arrow and merging a stroked X into the
 * middle of its shaft. As a document object it becomes a polyline with the crossed head flag, and
 * it is not offered as a reaction arrow.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MPolyline;

import java.awt.geom.Area;
import java.awt.geom.Path2D;

/**
 * Straight arrow crossed out in the middle of its shaft (a reaction that does not work).
 */
class CrossedArrowRepresentation extends SingleArrowRepresentation {

    CrossedArrowRepresentation() {
    }

    CrossedArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        super(mpl, transformations);
    }

    @Override
    Path2D createArrow(double length, double scale) {
        Area arrow = new Area(super.createArrow(length, scale));
        // This is the midpoint of the shaft, which ends where the head starts. With length 10 and
        // a scaled head length of 2, the cross sits at 4, and each arm spans half the head width
        // up and down.
        double middle = (length - Math.min(headLength * scale, length)) / 2;
        double arm = headWidth / 2 * scale;
        Path2D.Double cross = new Path2D.Double();
        cross.moveTo(middle - arm, -arm);
        cross.lineTo(middle + arm, arm);
        cross.moveTo(middle - arm, arm);
        cross.lineTo(middle + arm, -arm);
        // The X is stroked with the arrow's thickness and added to the arrow's area, so the result
        // is a single outline.
        arrow.add(new Area(stroke(cross, scale, null)));
        return new Path2D.Double(arrow);
    }

    @Override
    public MObject getMObject() {
        return DashedArrowRepresentation.createPolylineArrow(this, MPolyline.ARROW_CROSSED_FLAG);
    }

    @Override
    public boolean isAvailableForReaction() {
        return false;
    }
}
