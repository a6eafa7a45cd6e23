/*
 * Paints peptide bond sticks in solid blue. The wire paint is fixed blue instead of the
 * configurer's paint, and both gradient stops are blue, at 0.5 and 1, so the overlay adds no
 * shading. getPaint, being final, still returns the configurer's paint.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.paint;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.Color;
import java.awt.Paint;

public class TemporalPeptideBondPaint extends AbstractBondPaint {
	@Override
	protected Color[] getStickVerticalGradientColors() {
		return new Color[] { Color.BLUE, Color.BLUE };
	}

	@Override
	protected float[] getStickVerticalGradientSegmentation(float bondThickness, double bondSpacing) {
		return new float[] { 0.5f, 1f };
	}

	@Override
	protected Paint getWirePaint(MolBond bond, BondConfigurer configuration) {
		return Color.BLUE;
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
