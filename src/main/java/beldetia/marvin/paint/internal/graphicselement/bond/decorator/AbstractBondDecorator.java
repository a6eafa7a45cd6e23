package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Base of the bond decorators: the colour of the marks and placing a mark built around the origin
 * onto the bond, turned with it.
 */
abstract class AbstractBondDecorator implements BondDecorator {

    /**
     * @return the bond's colour, or the foreground colour where the bond is coloured by a gradient
     */
    protected Color getPaintingColorForDecorator(MolBond bond, BondConfigurer config) {
        Paint paint = config.getPaint(bond);
        // A gradient has no single colour for a mark, so the foreground colour is used instead.
        return paint instanceof Color ? (Color) paint : config.getForegroundColor();
    }

    /** The shape turned along the line and moved to its middle. */
    protected Shape getTransformedShapeToHalfWayOnLine(Shape shape, Point2D p1, Point2D p2) {
        return transformOnto(shape, p1, p2, 0.5);
    }

    /** The shape turned along the line and moved to a third of the way from p1 to p2. */
    protected Shape getTransformedShapeToThirdWayOnLine(Shape shape, Point2D p1, Point2D p2) {
        return transformOnto(shape, p1, p2, 1.0 / 3);
    }

    /**
     * The rotation is appended after the translation, so it acts on the shape first: the mark
     * turns about its own origin and then moves. Example: p1 (0,0), p2 (10,0), ratio 0.5 puts the
     * origin at (5,0).
     */
    private static Shape transformOnto(Shape shape, Point2D p1, Point2D p2, double ratio) {
        AffineTransform at = AffineTransform.getTranslateInstance(p1.getX() + (p2.getX() - p1.getX()) * ratio,
                p1.getY() + (p2.getY() - p1.getY()) * ratio);
        // Angle of the direction from p1 to p2; when the two points coincide atan2 gives 0 and the
        // mark is not turned.
        at.rotate(Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX()));
        return at.createTransformedShape(shape);
    }
}
