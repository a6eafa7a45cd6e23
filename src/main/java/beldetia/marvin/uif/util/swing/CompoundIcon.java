/*
 * Paints two icons in a row with a fixed gap between them, each centred vertically; the width adds
 * both widths and the gap, and the height is the taller icon's, so the pair lays out as one icon.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Two icons side by side, both centred vertically.
 */
public class CompoundIcon implements Icon {

	private static final int GAP = 2;

	private final Icon first;
	private final Icon second;

	public CompoundIcon(Icon first, Icon second) {
		this.first = first;
		this.second = second;
	}

	public int getIconWidth() {
		return first.getIconWidth() + GAP + second.getIconWidth();
	}

	public int getIconHeight() {
		return Math.max(first.getIconHeight(), second.getIconHeight());
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		int height = getIconHeight();
		// For example, a 10-pixel icon in a 16-pixel-high pair starts 3 pixels down; an odd
		// difference rounds down.
		first.paintIcon(c, g, x, y + (height - first.getIconHeight()) / 2);
		// The second icon starts after the first icon's width plus the gap, which matches
		// getIconWidth.
		second.paintIcon(c, g, x + first.getIconWidth() + GAP, y + (height - second.getIconHeight()) / 2);
	}
}
