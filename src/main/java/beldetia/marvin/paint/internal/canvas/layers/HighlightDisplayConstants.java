/*
 * Translucent highlight colors and highlight sizes. The join radius is multiplied by the view
 * scale before use, so it is measured in model units.
 */
package beldetia.marvin.paint.internal.canvas.layers;

import java.awt.Color;

public interface HighlightDisplayConstants {

	Color DARKBG_HIT_COLOR = new Color(0, 110, 0, 180);
	
	Color DARKBG_RUBBER_COLOR = new Color(110, 0, 0, 180);
	
	Color LIGHTBG_HIT_COLOR = new Color(0, 221, 0, 180);

	Color LIGHTBG_RUBBER_COLOR = new Color(221, 0, 0, 180);
	
	/**
	 * The error colors share the rubber hues but use alpha 70 instead of 180, so they are much
	 * fainter.
	 */
	Color DARKBG_ERROR_COLOR = new Color(110, 0, 0, 70);
	
	Color LIGHTBG_ERROR_COLOR = new Color(221, 0, 0, 70);
	
	Color MERGE_JOIN_COLOR = new Color(221, 0, 221, 180);
	
	Color MOBJECT_CONTROLPOINT_HIT_COLOR = new Color(0, 0, 221, 180);

	Color HIT_HINT_COLOR = new Color(120, 120, 120, 120);
	
	Color RGROUP_HIGHLIGHT_COLOR = new Color(160,160,160,60);
	
	Color VALENCE_ERROR_COLOR = new Color(221, 0, 0, 50);
	
	double MOBJECT_CONTROLPOINT_HIGHLIGHT_RADIUS = (0.77 / (1.5 * 2));
	
	double MOBJECT_LINE_HIGHLIGHT_WIDTH = (0.77 / (1.5 * 2));

	/**
	 * HighLightLayer doubles this value and multiplies it by the view scale to get the join stroke
	 * width. 0.77/3 ≈ 0.2567 is the same as BOND_HIGHLIGHT_WIDTH.
	 */
	double JOIN_HIGHLIGHT_RADIUS = (0.77 / (1.5 * 2));
	
	double ATOM_HIGHLIGHT_RADIUS = 0.308;

	double ATOM_ERROR_RADIUS = 0.385;

	double BOND_HIGHLIGHT_WIDTH = 0.25666666666666665;

	double CHARGE_HIGHLIGHT_RADIUS = 0.1925;
	
	double NOSTRUCTURE_HIGHLIGHT_RADIUS = 0.5133333333333333;
	
	double SGROUP_RELATED_ATOMS_HIGHLIGHT_RIM = 0.10266666666666667;
	
	double VALENCE_ERROR_HIGHLIGHT_RADIUS = 0.5133333333333333;
}
