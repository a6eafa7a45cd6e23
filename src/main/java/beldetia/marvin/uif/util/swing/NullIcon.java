/*
 * An icon that reports a fixed width and height but paints nothing, so it only reserves that much
 * space.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;

public class NullIcon implements Icon, Serializable {
	/**
	 * Shared zero-by-zero instance that takes up no space.
	 */
	public static final Icon NULL_ICON = new NullIcon();
	
	private int height;
	private int width;

	/**
	 * Square icon: NullIcon(16) reports 16 by 16.
	 */
	public NullIcon(int dimension) {
		this(dimension, dimension);
	}
	
	public NullIcon(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public NullIcon() {
		this(0, 0);
	}

	public int getIconHeight() {
		return height;
	}

	public int getIconWidth() {
		return width;
	}

	public void paintIcon(Component component, Graphics g, int x, int y) {
	}
}
