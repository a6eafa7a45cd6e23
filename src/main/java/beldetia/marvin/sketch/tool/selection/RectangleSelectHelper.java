/*
 * Builds an axis-aligned rectangular selection between the pointer position at beginSelection and
 * its current position, in coordinates multiplied by 1000 and rounded. doSelection normalises the
 * corners and recomputes the selected objects only when the rectangle changes. Drawing maps both
 * corners back through the inverse view transform and draws either a plain rectangle or, when a
 * group creation dialog was given, a bracket outline.
 */
package beldetia.marvin.sketch.tool.selection;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.modules.sgroup.GroupCreationDialog;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

public class RectangleSelectHelper extends SelectHelper<Rectangle> {

    /**
     * Anchor corner fixed by beginSelection; doSelection needs it set first.
     */
    private Point firstPoint;

    public RectangleSelectHelper(MolEditor editor) {
        this(editor, null);
    }

    public RectangleSelectHelper(MolEditor editor,
            GroupCreationDialog groupCreationDialog) {
        super(editor, groupCreationDialog);
    }

    public void beginSelection() {
        DPoint3 ptr = editor.getScreenPointerPos();
        firstPoint = new Point(round(ptr.x), round(ptr.y));
        // A zero-size rectangle, so the first doSelection usually differs from it and triggers an
        // update.
        selShape = new Rectangle(firstPoint.x, firstPoint.y, 0, 0);
    }

    //true => dirty
    public boolean doSelection() {
        DPoint3 ptr = editor.getScreenPointerPos();

        int selX = firstPoint.x, selY = firstPoint.y,
                selWidth = round(ptr.x) - selX, selHeight = round(ptr.y) - selY;

        // Flips negative extents so the rectangle grows from its smaller corner: anchor x 5000
        // with pointer 2000 gives width -3000, which becomes x 2000 and width 3000.
        if (selWidth < 0) {
            selX += selWidth;
            selWidth = -selWidth;
        }
        if (selHeight < 0) {
            selY += selHeight;
            selHeight = -selHeight;
        }
        Rectangle r = new Rectangle(selX, selY, selWidth, selHeight);
        // Rectangle equality compares position and size, so an unchanged drag skips the costly
        // update.
        boolean dirty = !r.equals(selShape);

        if (dirty) {
            selDoc.clear();
            selDoc.clear();

            selShape = r;
            updateSelectionDoc();
        }

        dirty |= unselectSubSelection();
        return dirty;
    }

    protected void drawSelectionOutline(Graphics2D g, MolPainter painter) {
        // 0.001 undoes round's factor of 1000 before the inverse view transform.
        DPoint3 p1 = new DPoint3(0.001 * selShape.x, 0.001 * selShape.y, 0.0);
        DPoint3 p2 = new DPoint3(0.001 * (selShape.x + selShape.width),
                0.001 * (selShape.y + selShape.height), 0.0);
        CTransform3D t = painter.getTransformations().getInvViewTransform();
        t.transform(p1);
        t.transform(p2);
        painter.calcGP(p1);
        painter.calcGP(p2);

        // The group dialog given at construction chooses the bracket style.
        if (groupCreationDialog == null) {
            drawRectangleOutline(g, p1, p2);
        } else {
            drawGroupOutline(g, p1, p2);
        }
    }

    /** Draws a bracket-like outline, used when a group creation dialog is set. */
    private void drawGroupOutline(Graphics2D g, DPoint3 p1, DPoint3 p2) {
        // p3 and p4 are the remaining corners; p3 shares p1's y and p4 shares p2's y.
        DPoint3 p3 = new DPoint3(p2.x, p1.y, 0);
        DPoint3 p4 = new DPoint3(p1.x, p2.y, 0);
        // Each stub end lies one tenth of the way along a horizontal edge, measured from its own
        // corner.
        DPoint3 p5 = GeomUtil.calcDividingPoint(p1, p3, 0.1);
        DPoint3 p6 = GeomUtil.calcDividingPoint(p3, p1, 0.1);
        DPoint3 p7 = GeomUtil.calcDividingPoint(p2, p4, 0.1);
        DPoint3 p8 = GeomUtil.calcDividingPoint(p4, p2, 0.1);

        // Two vertical lines
        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y),
                (int) Math.ceil(p1.x), (int) Math.ceil(p2.y));
        g.drawLine((int) Math.ceil(p2.x), (int) Math.ceil(p2.y),
                (int) Math.ceil(p2.x), (int) Math.ceil(p1.y));

        // Short horizontal stubs from each corner (4 lines)
        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y),
                (int) Math.ceil(p5.x), (int) Math.ceil(p5.y));
        g.drawLine((int) Math.ceil(p3.x), (int) Math.ceil(p3.y),
                (int) Math.ceil(p6.x), (int) Math.ceil(p6.y));
        g.drawLine((int) Math.ceil(p2.x), (int) Math.ceil(p2.y),
                (int) Math.ceil(p7.x), (int) Math.ceil(p7.y));
        g.drawLine((int) Math.ceil(p4.x), (int) Math.ceil(p4.y),
                (int) Math.ceil(p8.x), (int) Math.ceil(p8.y));
    }

    /**
     * Four edges traced corner to corner form the closed rectangle.
     */
    private void drawRectangleOutline(Graphics2D g, DPoint3 p1, DPoint3 p2) {
        g.draw(new Line2D.Double(p1.x, p1.y, p2.x, p1.y));
        g.draw(new Line2D.Double(p2.x, p1.y, p2.x, p2.y));
        g.draw(new Line2D.Double(p2.x, p2.y, p1.x, p2.y));
        g.draw(new Line2D.Double(p1.x, p2.y, p1.x, p1.y));
    }
}
