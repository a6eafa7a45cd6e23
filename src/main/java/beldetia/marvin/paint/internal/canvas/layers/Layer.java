package beldetia.marvin.paint.internal.canvas.layers;

import beldetia.marvin.paint.internal.PaintSettings;

import java.awt.Graphics2D;

/**
 * One paint pass of the canvas, drawn onto a shared graphics.
 */
public interface Layer {

	/**
	 * Prints the layer to graphics.
	 * @param g graphics to print to. Painting on this will not effect the other layers
	 * @param settings Settings to paint
	 */
	void paintToGraphics(Graphics2D g, PaintSettings settings);
}
