package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.paint.AbstractBondPaint;
import beldetia.marvin.paint.internal.graphicselement.bond.paint.strategies.PaintStrategy;
import beldetia.marvin.paint.internal.graphicselement.bond.paint.strategies.PaintStrategySelector;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.struc.MolBond;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Common behavior for all bond representations.
 *
 */
public abstract class AbstractBondRepresentation implements BondRepresentation {

    protected final float BASIC_MITERLIMIT = 10f;
    private final MolBond bond;
    private final BondConfigurer configuration;
    private final Point2D[] endPoints;
    private final ShapeCalculator mainShapeCalculator;

    public AbstractBondRepresentation(MolBond bond, BondConfigurer configuration, ShapeCalculator mainShapeCalculator) {
        this.bond = bond;
        this.configuration = configuration;
        // End points are read once here, through the configurer, so any later changes to the bond
        // do not reach this representation.
        this.endPoints = getConfiguration().getEndingPoints(getBond());
        this.mainShapeCalculator = mainShapeCalculator;
    }

    protected abstract Shape createBondShape();

    /**
     * The shape is built anew on each call and the strategy is chosen for this particular
     * Graphics, so the same bond can be drawn to screen and to vector output.
     */
    @Override
    public final void paint(Graphics2D g) {
        Shape shape = createBondShape();
        Paint bondPaint = createBondPaint(shape);
        PaintStrategy strategy = PaintStrategySelector.getStrategyFor(g);
        strategy.execute(g, shape, getEndPoints(), bondPaint);
    }

    /**
     * Builds a new shape on every call instead of caching one.
     */
    @Override
    public final Rectangle2D getBounds() {
        return createBondShape().getBounds2D();
    }


    /**
     * Both branches call getPaint with the same arguments; only the paint instance differs.
     */
    protected final Paint createBondPaint(Shape bondShape) {
        final Paint paint;

        AbstractBondPaint bondPaint = createPaintInstance();
        if (bondPaint != null) {
            paint = bondPaint.getPaint(bond, bondShape, configuration);
        } else {
            bondPaint = AbstractBondPaint.createDefaultPaint();
            paint = bondPaint.getPaint(bond, bondShape, configuration);
        }

        return paint;
    }

    protected ShapeCalculator getMainShapeCalculator() {
        return mainShapeCalculator;
    }

    /**
     * Create the bond paint instance. If it returns a non null value then it
     * will be used to calculate the paint, else a default selected paint will
     * be used.
     *
     * @return the paint instance to use
     */
    protected AbstractBondPaint createPaintInstance() {
        return null;
    }

    protected Point2D[] getEndPoints() {
        return endPoints;
    }

    protected MolBond getBond() {
        return bond;
    }

    protected BondConfigurer getConfiguration() {
        return configuration;
    }

    /**
     * Straight-line distance between the two end points, e.g. (0,0) to (3,4) gives 5.
     */
    protected double getLength() {
        return getEndPoints()[0].distance(getEndPoints()[1]);
    }

    /**
     * Positions the shape on the line given by its end points.
     *
     * @return the same shape given as parameter but transformed with an AffineTransform on the line given by its end points.
     */
    protected Shape positionShape(Shape shape) {
        Point2D[] tips = getEndPoints();

        // Compute angle of line
        double angle = Math.atan2(tips[1].getY() - tips[0].getY(),
                tips[1].getX() - tips[0].getX());

        AffineTransform at = new AffineTransform();

        // Translate to start of line
        at.translate(tips[0].getX(), tips[0].getY());
        // Rotate to line angle
        at.rotate(angle);

        return at.createTransformedShape(shape);
    }

    /**
     * @see BondRepresentation#getBondShape()
     */
    @Override
    public final Shape getBondShape() {
        return createBondShape();
    }
}
