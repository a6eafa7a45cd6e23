/*
 * Two half-transparent grays (alpha 127) used to paint bond previews.
 */
package beldetia.marvin.paint.internal.canvas.layers;

import java.awt.Color;

public interface BondFeedbackConstants {

	/**
	 * This darker gray is picked for light backgrounds and the lighter one for dark backgrounds.
	 */
	Color LIGHTBG_FEEDBACK_COLOR = new Color(100, 100, 100, 127);

	Color DARKBG_FEEDBACK_COLOR = new Color(150, 150, 150, 127);

}
