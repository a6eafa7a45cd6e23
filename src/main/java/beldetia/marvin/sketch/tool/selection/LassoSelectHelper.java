/*
 * Builds a freehand polygon selection from pointer positions, kept in screen coordinates
 * multiplied by 1000 and rounded. beginSelection starts the polygon at the pointer. Each
 * doSelection appends the pointer only after a noticeable move, then recomputes the selected
 * objects once the polygon has at least three vertices. drawSelectionOutline maps the vertices
 * back through the inverse view transform and draws a closed path.
 */
package beldetia.marvin.sketch.tool.selection;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Line2D;

public class LassoSelectHelper extends SelectHelper<Polygon> {

    public LassoSelectHelper(MolEditor editor) {
        super(editor, null);
    }

    public void beginSelection() {
        DPoint3 ptr = editor.getScreenPointerPos();

        selShape = new Polygon();
        selShape.addPoint(round(ptr.x), round(ptr.y));
    }

    //true => dirty
    public boolean doSelection() {
        DPoint3 ptr = editor.getScreenPointerPos();
        boolean dirty = false;

        int x = round(ptr.x), y = round(ptr.y);
        // Offset from the last vertex in the scaled units. The squared length must exceed 100,
        // that is more than 10 units or 0.01 screen units: rx=6 and ry=8 give exactly 100 and are
        // ignored.
        int rx = selShape.xpoints[selShape.npoints - 1] - x,
                ry = selShape.ypoints[selShape.npoints - 1] - y;
        // ignore very small pointer movements
        if (rx * rx + ry * ry > 100) {
            selDoc.clear();

            selShape.addPoint(x, y);

            // replace the polygon with a copy trimmed to its point count
            selShape = new Polygon(selShape.xpoints, selShape.ypoints, selShape.npoints);

            // Fewer than three vertices enclose no area, so selDoc stays cleared.
            if (selShape.npoints > 2) {
                updateSelectionDoc();
            }

            dirty = true;
        }

        // Runs even when the pointer barely moved, so a cleared containing object still marks the
        // view dirty.
        dirty |= unselectSubSelection();
        return dirty;
    }

    protected void drawSelectionOutline(Graphics2D g, MolPainter painter) {
        double prevx = 0.0, prevy = 0.0;
        DPoint3 p = new DPoint3();
        CTransform3D t = painter.getTransformations().getInvViewTransform();
        // i runs one past the last vertex and j wraps to 0, closing the polygon; only that closing
        // edge is drawn in the highlight colour.
        for (int i = 0; i <= selShape.npoints; i++) {
            int j = i % selShape.npoints;
            // 0.001 undoes the factor of 1000 applied by round.
            p.x = 0.001 * (double) selShape.xpoints[j];
            p.y = 0.001 * (double) selShape.ypoints[j];
            p.z = 0.0;

            t.transform(p);
            painter.calcGP(p);

            if (i != 0) {
                if (i == selShape.npoints) {
                    g.setColor(painter.getColors().getHighlightColor());
                }
                g.draw(new Line2D.Double(prevx, prevy, p.x, p.y));
            }

            prevx = p.x;
            prevy = p.y;
        }
    }
}
