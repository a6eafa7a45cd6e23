/*
 * Anything that can hand out a rendered image of itself through getImage.
 */
package beldetia.calculations.ui;

import java.awt.Image;

public interface Drawable {
	
	public Image getImage();
}
