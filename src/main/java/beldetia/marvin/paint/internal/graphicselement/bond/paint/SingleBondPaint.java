/*
 * Paints a single bond as one stick whose gradient spans one line thickness, semi-transparent
 * white at both edges fading to fully transparent at the centre.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.paint;

import java.awt.Color;

public class SingleBondPaint extends AbstractBondPaint {
	@Override
	protected Color[] getStickVerticalGradientColors() {
		return new Color[] { 
				STICK_GRADIENT_SEMI_TRANSPARENT_COLOR_COMPONENT, 
				STICK_GRADIENT_FULLY_TRANSPARENT_COLOR_COMPONENT, 
				STICK_GRADIENT_SEMI_TRANSPARENT_COLOR_COMPONENT };
	}

	@Override
	protected float[] getStickVerticalGradientSegmentation(float bondThickness, double bondSpacing) {
		// Fixed stops 0.01, 0.5 and 0.99 suffice because the single line fills the whole gradient
		// length.
		return new float[] { SINGLE_STICK_GRADIENT_SEMI_TRANSPARENT_LENGHT_RATIO, 
				0.5f, 
				1f - SINGLE_STICK_GRADIENT_SEMI_TRANSPARENT_LENGHT_RATIO };
	}

	@Override
	protected double getShapeWidth(float bondThickness, double bondSpacing) {
		return bondThickness;
	}

	@Override
	protected double getWireGradientLength(float bondThickness) {
		return bondThickness;
	}
}
