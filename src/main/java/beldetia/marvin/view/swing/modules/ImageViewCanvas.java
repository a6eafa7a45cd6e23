/*
 * Fills the background, then draws the image centred, or from the top left where the image is
 * larger than the component.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * Shows an image at its own size, centred in the component.
 */
public class ImageViewCanvas extends JComponent {

	private static final long serialVersionUID = 1L;

	private final Image image;

	public ImageViewCanvas(Image image) {
		this.image = image;
	}

	@Override
	public Dimension getPreferredSize() {
		int w = image.getWidth(this);
		int h = image.getHeight(this);
		// An image's width and height are -1 until they are known, so the preferred size is at
		// least 1 by 1.
		return new Dimension(Math.max(w, 1), Math.max(h, 1));
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		int x = (getWidth() - image.getWidth(this)) / 2;
		int y = (getHeight() - image.getHeight(this)) / 2;
		g.drawImage(image, Math.max(x, 0), Math.max(y, 0), this);
	}
}
