/*
 * Opaque selection colors, split by light or dark background, plus selection sizes.
 */
package beldetia.marvin.paint.internal.canvas.layers;

import java.awt.Color;

public interface SelectionDisplayConstants {

	Color DARKBG_SELECTION_COLOR = new Color(76, 125, 76);

	Color DARKBG_RUBBER_COLOR = new Color(125, 76, 76);

	Color LIGHTBG_SELECTION_COLOR = new Color(192, 255, 192);

	Color LIGHTBG_RUBBER_COLOR = new Color(255, 192, 192);

	/**
	 * 2 × 1.54 / 4 = 0.77, twice the bond selection width of 0.385.
	 */
	double NOSTRUCTURE_SELECTION_RADIUS = 2.0d * 1.54d / 4.0d;
	
	double MOBJECT_CONTROLPOINT_SELECTION_RADIUS = 0.385;

	double MOBJECT_LINE_SELECTION_WIDTH = (0.77d / 2d);
	
	double ATOM_SELECTION_RADIUS = 0.5133333333333333;
	
	double BOND_SELECTION_WIDTH = 0.77d / 2.0d;
}
