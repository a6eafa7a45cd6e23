/*
 * Fills the whole screen area, starting at the origin, with the background color from the paint
 * settings.
 */
package beldetia.marvin.paint.internal.canvas.layers;

import beldetia.marvin.paint.internal.PaintSettings;

import java.awt.Dimension;
import java.awt.Graphics2D;

public class BackgroundLayer implements Layer {

	private Dimension screen = null;

	@Override
	public void paintToGraphics(Graphics2D g, PaintSettings settings) {
		g.setColor(settings.getColors().getBackground());
		// The screen size is read from the settings only on the first paint when onScreen was not
		// called; after that the cached size is reused, even if the settings report another size.
		if (screen == null) {
			screen = settings.getScreen();
		}
		g.fillRect(0, 0, screen.width, screen.height);
	}

	public BackgroundLayer onScreen(Dimension screen) {
		this.screen = screen;
		return this;
	}

}
