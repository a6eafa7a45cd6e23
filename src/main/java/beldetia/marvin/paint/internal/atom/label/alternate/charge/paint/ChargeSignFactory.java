/*
 * Builds a charge label as an AWT Area: an optional magnitude number followed by a plus or minus
 * sign, optionally circled, moved so that its bounds start at the origin. The sign and circle
 * shapes are built once in static caches in unit coordinates, cloned for each use, then scaled by
 * the font size. The number comes from the font's glyph outlines at their own size. A zero charge
 * yields an empty area.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.charge.paint;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public class ChargeSignFactory {

	/**
	 * The unit sign shapes are multiplied by the font size times this factor. For a 12-point font
	 * the scale is 7.992, so the 1.1-unit sign frame becomes about 8.79 wide.
	 */
	private static final double FONT_SCALE_MODIFIER = 0.666;
	private static final double SIGN_SIZE = 0.7;
	private static final double MARGIN = 0.2;
	private static final double CENTER = 0.35;
	/**
	 * The diameter is SIGN_SIZE + MARGIN = 0.9. Shifted by MARGIN/2, the circle spans 0.1 to 1.0
	 * and shares the center 0.55 with the sign, which is shifted by MARGIN into 0.2 to 0.9.
	 */
	private static final Ellipse2D CIRCLE = new Ellipse2D.Double(0, 0, SIGN_SIZE + MARGIN, SIGN_SIZE + MARGIN);
	private static final Line2D VERTICAL_LINE = new Line2D.Double(CENTER, 0, CENTER, SIGN_SIZE);
	private static final Line2D HORIZONTAL_LINE = new Line2D.Double(0, CENTER, SIGN_SIZE, CENTER);
	private static final Area EMPTY_AREA_WITH_MARGIN = createEmptyAreaWithMargin(SIGN_SIZE, SIGN_SIZE, MARGIN);
	private static Area CIRCLE_CACHE = createCircle();
	private static Area PLUS_CACHE = createChargeSignShape(true);
	private static Area MINUS_CACHE = createChargeSignShape(false);
	
	private static Area createEmptyAreaWithMargin(double width, double height, double margin){
		// hairline frame that sets the bounds of the area including the margin
		Rectangle2D rect = new Rectangle2D.Double(0, 0, width+2*margin, height+2*margin);
		BasicStroke stroke = new BasicStroke(0.000001f, BasicStroke.CAP_BUTT,  BasicStroke.JOIN_MITER);
		return new Area(stroke.createStrokedShape(rect));
	}

	private static Area createCircle() {
		BasicStroke stroke = new BasicStroke(0.05f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
		Area circleArea = new Area(stroke.createStrokedShape(CIRCLE));
		AffineTransform transform = AffineTransform.getTranslateInstance(MARGIN/2, MARGIN/2);
		return new Area(transform.createTransformedShape(circleArea));
	}

	private static Area createChargeSignShape(boolean plus) {
		Area sign = new Area();
		BasicStroke stroke = new BasicStroke(0.1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
		sign.add(new Area(stroke.createStrokedShape(HORIZONTAL_LINE)));
		if (plus) {
			sign.add(new Area(stroke.createStrokedShape(VERTICAL_LINE)));
		}
		// The frame is cloned so that adding the sign leaves the shared EMPTY_AREA_WITH_MARGIN
		// unchanged.
		Area area = (Area) EMPTY_AREA_WITH_MARGIN.clone();
		AffineTransform transform = AffineTransform.getTranslateInstance(MARGIN, MARGIN); 
		area.add(new Area(transform.createTransformedShape(sign)));
		return area;
	}

	private final int charge;
	private final Font font;
	private final FontRenderContext context;
	private final boolean isCircled;

	ChargeSignFactory(int charge, Font font, FontRenderContext renderContext, boolean isCircled) {
		this.charge = charge;
		this.font = font;
		this.context = renderContext;
		this.isCircled = isCircled;
	}

	Area createChargeShape() {
		Area chargeArea = new Area();
		if (charge == 0) {
			return chargeArea;
		}
		Area number = createChargeNumberShape();
		Area sign = getSignShape(charge > 0);
		if (isCircled) {
			sign.add(getCircle());
		}
		scaleIt(sign);
		chargeArea.add(number);
		// Moves the number so its right edge sits at x = 0 and its top at y = 0. The sign frame
		// starts at the origin, so the sign then lands directly to the right of the number.
		transformToMiddleRight(chargeArea);
		chargeArea.add(sign);
		transformToUpperLeft(chargeArea);
		return chargeArea;
	}

	private Area createChargeNumberShape() {
		int chargeValue = Math.abs(charge);
		// A magnitude of 1 shows only the sign, so +1 and -1 get no digits.
		if (chargeValue < 2) {
			return new Area();
		}
		GlyphVector glyphs = font.createGlyphVector(context, Integer.toString(chargeValue));
		Shape number = glyphs.getOutline();
		Rectangle2D bounds = number.getBounds2D();
		// The frame is half the text width wide and the digits are shifted right by half their
		// width, which leaves a gap before the digits inside the combined bounds. Shifting down by
		// the height moves the above-baseline outline to start near y = 0.
		Area numberArea = createEmptyAreaWithMargin(bounds.getWidth()/2, bounds.getHeight(), 0);
		AffineTransform transform = AffineTransform.getTranslateInstance(bounds.getWidth()/2, bounds.getHeight());
		numberArea.add(new Area(transform.createTransformedShape(number)));
		return numberArea;
	}

	private Area getCircle() {
		return (Area) CIRCLE_CACHE.clone();
	}

	private Area getSignShape(boolean plus) {
		// The cached areas are cloned because Area is mutable and createChargeShape adds to and
		// transforms the result; returning the cache itself would alter every later sign.
		Area a = plus ? PLUS_CACHE : MINUS_CACHE;
		return (Area) a.clone();
	}

	private void transformToMiddleRight(Area chargeArea) {
		Rectangle2D bounds = chargeArea.getBounds2D();
		chargeArea.transform(AffineTransform.getTranslateInstance(-bounds.getMaxX(), -bounds.getY()));
	}

	private void transformToUpperLeft(Area chargeArea) {
		Rectangle2D bounds = chargeArea.getBounds2D();
		chargeArea.transform(AffineTransform.getTranslateInstance(-bounds.getX(), -bounds.getY()));
	}

	private void scaleIt(Area sign) {
		double scale = font.getSize2D() * FONT_SCALE_MODIFIER;
		AffineTransform transform = AffineTransform.getScaleInstance(scale, scale);
		sign.transform(transform);
	}
}
