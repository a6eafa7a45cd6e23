/*
 * Turns a polyline into a representation whose shape is computed at each call. It reads the
 * polyline's current points, maps them through the given transform, closes the path when the
 * polyline's closed flag is set, and strokes the path with the polyline's scaled thickness.
 */
package beldetia.marvin.paint.internal.graphicselement.line;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.geom.Path2D;

/**
 * Creates the representation of polylines: the line through their points (closed for closed
 * polylines) stroked with their thickness.
 */
public final class LineRepresentationFactory {

    private LineRepresentationFactory() {
    }

    public static LineRepresentation createRepresentation(MPolyline polyline) {
        return (CTransform3D transform) -> {
            Path2D.Double path = new Path2D.Double();
            int n = polyline.getPointCount();
            for (int i = 0; i < n; i++) {
                DPoint3 p = polyline.getPoint(i).getLocation(transform);
                // The first point starts the path and each later point adds a segment; with no
                // points the path stays empty.
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            if ((polyline.getFlags() & MPolyline.CLOSED_FLAG) != 0) {
                path.closePath();
            }
            // The thickness is scaled into graphical units, and abs keeps the width positive under
            // a negative scale: thickness 0.1 and scale -20 give width 2.
            float width = (float) Math.abs(polyline.getThickness() * transform.getScale());
            return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(path);
        };
    }
}
