/*
 * Paints double bonds as two sticks: the shape is two line thicknesses plus the spacing, and the
 * gradient repeats the single-stick pattern once for each line, mirrored about the centre. For
 * left or right alignment it replaces the base gradient transform with a rotation of plus or minus
 * 90 degrees about a point offset half a line width from the gradient's end point.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.paint;

import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.struc.MolBond;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class DoubleBondPaint extends AbstractBondPaint {
	/**
	 * Selects the rotation in correctWithAlignment; any value other than ALIGN_LEFT or
	 * ALIGN_RIGHT, null included, keeps the base transform.
	 */
	private DoubleBondAlignment.Value alignment;

	public DoubleBondPaint(DoubleBondAlignment.Value alignment) {
		this.alignment = alignment;
	}

	@Override
	protected Color[] getStickVerticalGradientColors() {
		return new Color[] { 
				STICK_GRADIENT_SEMI_TRANSPARENT_COLOR_COMPONENT, 
				STICK_GRADIENT_FULLY_TRANSPARENT_COLOR_COMPONENT, 
				STICK_GRADIENT_SEMI_TRANSPARENT_COLOR_COMPONENT, 
				STICK_GRADIENT_SEMI_TRANSPARENT_COLOR_COMPONENT, 
				STICK_GRADIENT_FULLY_TRANSPARENT_COLOR_COMPONENT, 
				STICK_GRADIENT_SEMI_TRANSPARENT_COLOR_COMPONENT };
	}

	@Override
	protected float[] getStickVerticalGradientSegmentation(float bondThickness, double bondSpacing) {
		float ratio = (float) (bondThickness / getShapeWidth(bondThickness, bondSpacing));
		// Example: thickness 2 and spacing 1 give width 5 and ratio 0.4, so stops 0.004, 0.2 and
		// 0.396 cover the first line and 0.604, 0.8 and 0.996 the second, while the gap between
		// them stays semi-transparent.
		return new float[] { ratio * SINGLE_STICK_GRADIENT_SEMI_TRANSPARENT_LENGHT_RATIO, 
				ratio / 2f, 
				ratio - ratio * SINGLE_STICK_GRADIENT_SEMI_TRANSPARENT_LENGHT_RATIO, 
				1f - (ratio - ratio * SINGLE_STICK_GRADIENT_SEMI_TRANSPARENT_LENGHT_RATIO), 
				1f - ratio / 2f,
				1f - ratio * SINGLE_STICK_GRADIENT_SEMI_TRANSPARENT_LENGHT_RATIO };
	}

	@Override
	protected double getShapeWidth(float bondThickness, double bondSpacing) {
		return 2f * bondThickness + bondSpacing;
	}

	@Override
	protected double getWireGradientLength(float bondThickness) {
		return bondThickness;
	}

	@Override
	protected AffineTransform correctWithAlignment(AffineTransform gradientTransformation, MolBond bond, double lineWith, double angle, Point2D gp1) {
		AffineTransform retval;
		if (alignment == DoubleBondAlignment.Value.ALIGN_LEFT) {
			// Left turns by +90 degrees and right by -90 degrees, both about the same pivot near
			// gp1.
			retval = AffineTransform.getRotateInstance(Math.PI / 2f, gp1.getX() - Math.cos(Math.abs(angle)) * lineWith / 2f, gp1.getY() + Math.sin(angle) * lineWith / 2f);
		} else if (alignment == DoubleBondAlignment.Value.ALIGN_RIGHT) {
			retval = AffineTransform.getRotateInstance(-Math.PI / 2f, gp1.getX() - Math.cos(Math.abs(angle)) * lineWith / 2f, gp1.getY() + Math.sin(angle) * lineWith / 2f);
		} else {/*do nothing*/
			retval = gradientTransformation;
		}

		return retval;
	}
}
