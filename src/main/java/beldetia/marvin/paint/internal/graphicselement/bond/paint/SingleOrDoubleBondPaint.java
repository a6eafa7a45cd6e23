/*
 * Reuses the three-line gradient colors and stops, with the shape measured as one thickness plus
 * one spacing.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.paint;

public class SingleOrDoubleBondPaint extends TripleBondPaint {
	@Override
	protected double getShapeWidth(float bondThickness, double bondSpacing) {
		return bondThickness + bondSpacing;
	}
}
