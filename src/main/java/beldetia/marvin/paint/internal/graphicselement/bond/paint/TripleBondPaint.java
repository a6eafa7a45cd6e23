/*
 * Paints triple bonds as three sticks using nine gradient stops, three for each line, with the
 * middle line's stops grouped around 0.5. The shape width here is one thickness plus two spacings.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.paint;

import java.awt.Color;

public class TripleBondPaint extends AbstractBondPaint {
	@Override
	protected Color[] getStickVerticalGradientColors() {
		return new Color[] { 
				STICK_GRADIENT_SEMI_TRANSPARENT_COLOR_COMPONENT,
				STICK_GRADIENT_FULLY_TRANSPARENT_COLOR_COMPONENT, 
				STICK_GRADIENT_SEMI_TRANSPARENT_COLOR_COMPONENT, 
				STICK_GRADIENT_SEMI_TRANSPARENT_COLOR_COMPONENT,
				STICK_GRADIENT_FULLY_TRANSPARENT_COLOR_COMPONENT, 
				STICK_GRADIENT_SEMI_TRANSPARENT_COLOR_COMPONENT, 
				STICK_GRADIENT_SEMI_TRANSPARENT_COLOR_COMPONENT,
				STICK_GRADIENT_FULLY_TRANSPARENT_COLOR_COMPONENT, 
				STICK_GRADIENT_SEMI_TRANSPARENT_COLOR_COMPONENT};
	}

	@Override
	protected float[] getStickVerticalGradientSegmentation(float bondThickness, double bondSpacing) {
		float ratio = (float) (bondThickness / getShapeWidth(bondThickness, bondSpacing));
		// Example: thickness 1 and spacing 1 give width 3 and ratio 1/3, so the stops run 0.0033,
		// 0.167, 0.33, then 0.335, 0.5, 0.665, then 0.67, 0.833, 0.9967. They stay increasing only
		// while ratio is below about 0.337.
		float[] segmentation = new float[] { 
				ratio * SINGLE_STICK_GRADIENT_SEMI_TRANSPARENT_LENGHT_RATIO, 
				ratio / 2f, 
				ratio - ratio * SINGLE_STICK_GRADIENT_SEMI_TRANSPARENT_LENGHT_RATIO, 
				0.5f - (ratio - ratio * SINGLE_STICK_GRADIENT_SEMI_TRANSPARENT_LENGHT_RATIO) / 2f, 
				0.5f, 
				0.5f + (ratio - ratio * SINGLE_STICK_GRADIENT_SEMI_TRANSPARENT_LENGHT_RATIO) / 2f, 
				1f - (ratio - ratio * SINGLE_STICK_GRADIENT_SEMI_TRANSPARENT_LENGHT_RATIO), 
				1f - ratio / 2f,
				1f - ratio * SINGLE_STICK_GRADIENT_SEMI_TRANSPARENT_LENGHT_RATIO };
		return segmentation;
	}

	@Override
	protected double getShapeWidth(float bondThickness, double bondSpacing) {
		double width = bondThickness + 2d * bondSpacing;
		return width;
	}

	@Override
	protected double getWireGradientLength(float bondThickness) {
		return bondThickness;
	}
}
