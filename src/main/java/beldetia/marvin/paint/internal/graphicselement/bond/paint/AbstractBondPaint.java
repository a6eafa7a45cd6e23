/*
 * Supplies the paint for a bond and builds shaded stick textures for it. getPaint returns the
 * configurer's paint for the bond. The stick path fills the bond's bounding box with the wire
 * paint, then overlays a linear transparency gradient laid across the bond. Subclasses supply the
 * gradient colors, the fraction stops and the total shape width, and may replace the gradient
 * transform through correctWithAlignment. The base class derives the gradient end points from the
 * bond's ending points and that width, and createDefaultPaint returns the single-bond variant.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.paint;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.MolBond;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public abstract class AbstractBondPaint {
	//transparent colors for stick gradient paints
	protected static final Color STICK_GRADIENT_SEMI_TRANSPARENT_COLOR_COMPONENT = new Color(255, 255, 255, 127);
	/**
	 * Both are white, so over the wire fill they only lighten it by their alpha; the gradients
	 * alternate these half-opaque and fully transparent stops.
	 */
	protected static final Color STICK_GRADIENT_FULLY_TRANSPARENT_COLOR_COMPONENT = new Color(255, 255, 255, 0);
	//ratio for a gradient in a linear coordinate system.
	//The gradient color is used to set the transparency of the "stick" although the color of the stick equals the color of the bond wire.
	protected static final float SINGLE_STICK_GRADIENT_SEMI_TRANSPARENT_LENGHT_RATIO = 0.01F;

	public static final AbstractBondPaint createDefaultPaint() {
		return new SingleBondPaint();
	}

	/**
	 * Ignores bondShape and returns the configurer's paint as is; it is final, so a subclass's
	 * getWirePaint override has no effect on it.
	 */
	public final Paint getPaint(MolBond bond, Shape bondShape, BondConfigurer configuration) {
		return configuration.getPaint(bond);
	}

	protected Paint getWirePaint(MolBond bond, BondConfigurer configuration) {
		return configuration.getPaint(bond);
	}

	@SuppressWarnings("unused")
	private final Paint getStickPaint(MolBond bond, Shape bondShape, BondConfigurer configuration) {
		// Anchoring the texture to the shape's own bounds maps the image exactly onto the area the
		// bond covers.
		Rectangle2D bondShapeBounds = bondShape.getBounds2D();
		BufferedImage img = createGradientImageForStick(bond, bondShapeBounds, configuration);
		return new TexturePaint(img, bondShapeBounds);
	}

	private BufferedImage createGradientImageForStick(MolBond bond, Rectangle2D bondShapeBounds, BondConfigurer configuration) {
		// Rounding up keeps fractional edges inside the image; bounds whose rounded width or
		// height is zero make the BufferedImage constructor throw.
		BufferedImage img = new BufferedImage(
				(int) Math.ceil(bondShapeBounds.getWidth()),
				(int) Math.ceil(bondShapeBounds.getHeight()),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D imageGraphics = img.createGraphics();

		// Moves the bounds' top-left corner to pixel (0,0); without it, fills in user coordinates
		// would land outside the image.
		AffineTransform translateToTopLeft = AffineTransform.getTranslateInstance(-bondShapeBounds.getMinX(), -bondShapeBounds.getMinY());
		imageGraphics.transform(translateToTopLeft);
		//we paint the base image with the wire paint
		imageGraphics.setPaint(getWirePaint(bond, configuration));
		imageGraphics.fill(bondShapeBounds);
		Point2D[] endPoints = configuration.getEndingPoints(bond);
		Point2D[] gradientPoints = getGradientPoints(endPoints, getShapeWidth(configuration.getLineWidth(bond), configuration.getLineSpacing()));
		//we set the initial gradient transformation and apply the alignment correction to it
		AffineTransform gradientTransformation = AffineTransform.getRotateInstance(Math.PI / 2d, minX(endPoints) + Math.abs(xDif(endPoints)) / 2d, minY(endPoints) + Math.abs(yDif(endPoints)) / 2d);
		// The default keeps this transform; the double-bond variant swaps it for left or right
		// alignment.
		gradientTransformation = correctWithAlignment(gradientTransformation, bond, configuration.getLineWidth(bond), angle(endPoints), gradientPoints[1]);
		imageGraphics.setPaint(new LinearGradientPaint(gradientPoints[0], gradientPoints[1], getStickVerticalGradientSegmentation(configuration.getLineWidth(bond), configuration.getLineSpacing()), getStickVerticalGradientColors(), MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, gradientTransformation));
		// This second fill lays the translucent white gradient over the wire color drawn above.
		imageGraphics.fill(bondShapeBounds);
		return img;
	}

	protected AffineTransform correctWithAlignment(AffineTransform gradientTransformation, MolBond bond, double lineWith, double angle, Point2D gp1) {
		return gradientTransformation;
	}

	//this method returns the end points of the segment used for linear gradient paint creation.
	protected Point2D[] getGradientPoints(Point2D[] endpoints, double gradientLength) {
		// Halving (bondLength - gradientLength) and (bondLength + gradientLength) centers a span
		// of gradientLength on the bond: length 10 and width 4 give offsets 3 and 7.
		double bondLength = endpoints[0].distance(endpoints[1]);
		Point2D[] gradientPoints = new Point2D[2];
		gradientPoints[0] = DrawingUtil.divideSegment(endpoints[0], endpoints[1], (bondLength - gradientLength) / 2d);
		gradientPoints[1] = DrawingUtil.divideSegment(endpoints[0], endpoints[1], (bondLength + gradientLength) / 2d);
		return gradientPoints;
	}

	protected abstract Color[] getStickVerticalGradientColors();

	/**
	 * Must give one fraction per color of getStickVerticalGradientColors, strictly increasing
	 * within 0 to 1, as LinearGradientPaint rejects anything else.
	 */
	protected abstract float[] getStickVerticalGradientSegmentation(float bondThickness, double bondSpacing);

	/**
	 * Total width across all of the bond's lines, used as the gradient length.
	 */
	protected abstract double getShapeWidth(float bondThickness, double bondSpacing);

	protected abstract double getWireGradientLength(float bondThickness);

	private double minX(Point2D[] points) {
		return Math.min(points[0].getX(), points[1].getX());
	}

	private double minY(Point2D[] points) {
		return Math.min(points[0].getY(), points[1].getY());
	}

	private double xDif(Point2D[] points) {
		return points[1].getX() - points[0].getX();
	}

	private double yDif(Point2D[] points) {
		return points[1].getY() - points[0].getY();
	}

	private double angle(Point2D[] points) {
		// Bond direction in radians from the first ending point to the second, within -pi to pi;
		// it is passed on to correctWithAlignment.
		return Math.atan2(yDif(points), xDif(points));
	}
}
