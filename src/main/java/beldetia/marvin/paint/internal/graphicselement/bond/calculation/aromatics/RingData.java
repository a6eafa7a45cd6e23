/*
 * Holds the geometry and paint state of one ring outline in screen coordinates and turns it into a
 * drawable AWT shape. The constructor fixes the center, the half-axes and an optional thickness.
 * Angle, color and selection are set afterwards. getEllipse builds the rotated ellipse from
 * whatever angle is current when it is called, so setAngle must come first.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics;

import beldetia.marvin.geom.EllipticalArc;
import beldetia.struc.DPoint3;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;

/**
 * Represents ring in 2D coords.
 * Mainly aggregates data elements of the ring. Some of the data elements are passed in the constructor most of the
 * others are setted by additional methods (like setAngle(), setSelected() etc....).
 */
public final class RingData {


    private DPoint3 center;
    private double width;
    private double height;
    private double phi;
    private boolean selected;
    private Paint color;
    /**
     * Nullable; it is returned unchanged by getThickness.
     */
    private Double thickness;

    public RingData(final DPoint3 center, final double width, final double height, final Double thickness) {
        this.center = center;
        this.width = width;
        this.height = height;
        this.thickness = thickness;
    }

    public void setAngle(double phi) {
        this.phi = phi;
    }


    public void setColor(Paint color) {
        this.color = color;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    public Paint getColor() {
        return color;
    }


    public boolean isSelected() {
        return selected;
    }


    public Shape getEllipse(double bondSpacing, double lineThickness) {
        Shape ellipse = createAwtEllipse();
        return ellipse;
    }


    private Shape createEllipticalArc() {
        double x = center.x;
        double y = center.y;

        EllipticalArc e = new EllipticalArc(x, y, width, height, phi);
        e.setDefaultFlatness(3d);
        return e;
    }


    /**
     * width and height act as half-axes. The bounding box spans center ± width by center ± height,
     * so center (10,5) with width 4 and height 2 gives a box starting at (6,3) that is 8 wide and
     * 4 high.
     */
    private Shape createAwtEllipse() {
        double x = center.x - width;
        double y = center.y - height;

        Ellipse2D ellipse = new Ellipse2D.Double(x, y, 2 * width, 2 * height);
        // The transform translates to the origin, rotates by phi radians and translates back, so
        // the ellipse turns about its own center rather than about the coordinate origin.
        AffineTransform tr = AffineTransform.getTranslateInstance(center.x, center.y);
        tr.concatenate(AffineTransform.getRotateInstance(phi));
        tr.concatenate(AffineTransform.getTranslateInstance(-center.x, -center.y));
        return tr.createTransformedShape(ellipse);
    }

    public Double getThickness() {
        return thickness;
    }
}
