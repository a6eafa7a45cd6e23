/*
 * Turns mouse drags on a molecule canvas into rotation or zoom steps on a 3D transform, measuring
 * each motion from the pointer position and time stored by initDrag. Subclasses supply the
 * painter: its scale converts pixel offsets to angles, and its display options give the navigation
 * bits. Call initDrag at drag start; rot3D adds to the running angle totals until initDrag resets
 * them.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public abstract class MolCanvas extends JComponent {

    private static final long serialVersionUID = -5462802359996287421L;
    
    /**
     * Drag start position. The methods here never update it, so every delta is measured from the
     * press point.
     */
    protected int draggedPointerX, draggedPointerY;
    protected double dragPhi;
    protected double dragPhiX;     // the phi components for keeping track
    protected double dragPhiY;
    private long dragWhen;

    public abstract MolPainter getPainter();

    public void initDrag(MouseEvent ev) {
        draggedPointerX = ev.getX();
        draggedPointerY = ev.getY();
        dragWhen = ev.getWhen();
        dragPhi = 0.0;
        dragPhiX = 0.0;
        dragPhiY = 0.0;
    }

    public int getNavMode() {
        // navigation bits of the display options
        return getPainter().getCommon().getDispopts() & 0x38;
    }

    protected long getDragTime(MouseEvent ev) {
        return ev.getWhen() - dragWhen;
    }

    public void zoomRotate(MouseEvent ev, CTransform3D transform, boolean enablerot) {
        Dimension d = getSize();
        double dx = ev.getX() - draggedPointerX;
        double dy = ev.getY() - draggedPointerY;
        // Mostly horizontal motion rotates about z by 0.5*dx/scale, e.g. dx 40 at scale 20 gives
        // 1.0.
        if (Math.abs(dx) > Math.abs(dy) && enablerot) {
            double mag = getPainter().getScale();
            double phi = 0.5 * dx / mag;
            transform.setRotation(0.0, 0.0, 1.0, phi);
        } else {
            // The vertical fraction is clamped to ±0.1, so a 300 px drag on a 600 px canvas (0.5)
            // still scales by only 1.1.
            double c = dy / d.height;  // c : -1.0 .. 1.0
            if (c > 0.1) {
                c = 0.1;
            }
            if (c < -0.1) {
                c = -0.1;
            }
            transform.setScale(1.0 + c);
        }
    }

    public void rotZ(MouseEvent ev, CTransform3D transform) {
        Dimension d = getSize();
        double mag = getPainter().getScale();
        // Pointer offset from the canvas centre, y pointing up, normalized unless shorter than one
        // pixel. phi is its cross product with half the drag, so circling the centre turns the
        // view about z.
        double rx = (double) (ev.getX() - d.width / 2);
        double ry = (double) (d.height / 2 - ev.getY());
        double r = Math.sqrt(rx * rx + ry * ry);
        if (r >= 1.0) {
            rx /= r;
            ry /= r;
        }
        double dx = 0.5 * (double) (ev.getX() - draggedPointerX);
        double dy = 0.5 * (double) (draggedPointerY - ev.getY());
        double phi = (rx * dy - ry * dx) / mag;
        transform.setRotation(0.0, 0.0, 1.0, phi);
    }

    public void rot3D(MouseEvent ev, CTransform3D transform) {
        double mag = getPainter().getScale();
        double xphi = 0.5 * (double) (ev.getY() - draggedPointerY) / mag;
        double yphi = 0.5 * (double) (ev.getX() - draggedPointerX) / mag;
        // The rotation axis is (xphi, yphi), and the angle is the length of that vector.
        double phi = Math.sqrt(xphi * xphi + yphi * yphi);
        dragPhi += phi;
        dragPhiX += xphi;
        dragPhiY += yphi;
        transform.setRotation(xphi, yphi, 0.0, phi);
    }

    public DPoint3 calcTransformCenter(int nav, DPoint3 currentCenter) {
        DPoint3 center = new DPoint3(currentCenter);
        MolPainter painter = getPainter();

        // For nav 24 the copy of the current center is returned unchanged.
        if (nav != 24) {
            // take the middle of the canvas and map it back through the view transformation
            center.x = getSize().width / 2;
            center.y = getSize().height / 2;
            center.z *= painter.getScale();
            painter.calcMolP(center);
            painter.getTransformations().viewTransform(center);
        }
        return center;
    }
}
