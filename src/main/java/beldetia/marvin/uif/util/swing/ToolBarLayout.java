package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Lays the toolbar components out in one row (or column, following the toolbar's orientation) at
 * their preferred sizes. Components that do not fit get a zero size and the "more" button is
 * shown at the end instead; {@link ExtendedToolBar} lists those components in its popup.
 */
public class ToolBarLayout implements LayoutManager {

	private final JToolBar toolBar;
	private final int orientation;
	private JButton moreButton;
	private boolean moreAlwaysVisible;

	public ToolBarLayout(JToolBar toolBar, JButton moreButton, int orientation) {
		this.toolBar = toolBar;
		this.moreButton = moreButton;
		this.orientation = orientation;
	}

	public JButton getMoreButton() {
		return moreButton;
	}

	public void setMoreButton(JButton moreButton) {
		this.moreButton = moreButton;
		toolBar.revalidate();
	}

	/**
	 * Keeps the more button shown even when every component fits.
	 */
	public void setMoreAlwaysVisible(boolean moreAlwaysVisible) {
		this.moreAlwaysVisible = moreAlwaysVisible;
		toolBar.revalidate();
	}

	private boolean isHorizontal() {
		// The toolbar's current orientation wins; the constructor's orientation is used only
		// without a toolbar.
		return (toolBar != null ? toolBar.getOrientation() : orientation) == SwingConstants.HORIZONTAL;
	}

	private int length(Dimension d) {
		return isHorizontal() ? d.width : d.height;
	}

	private int breadth(Dimension d) {
		return isHorizontal() ? d.height : d.width;
	}

	private Dimension toDimension(int length, int breadth, Insets insets) {
		return isHorizontal()
				? new Dimension(length + insets.left + insets.right, breadth + insets.top + insets.bottom)
				: new Dimension(breadth + insets.left + insets.right, length + insets.top + insets.bottom);
	}

	private boolean isLaidOut(Component component) {
		// The more button is placed separately, always at the far end.
		return component.isVisible() && component != moreButton;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		int length = 0;
		int breadth = 0;
		for (Component component : parent.getComponents()) {
			if (isLaidOut(component)) {
				Dimension size = component.getPreferredSize();
				length += length(size);
				breadth = Math.max(breadth, breadth(size));
			}
		}
		// The more button adds length only when it is always shown; otherwise the preferred size
		// is the size at which nothing overflows.
		if (moreButton != null && moreAlwaysVisible) {
			length += length(moreButton.getPreferredSize());
		}
		// Its breadth always counts, so the row keeps its height when the button appears.
		if (moreButton != null) {
			breadth = Math.max(breadth, breadth(moreButton.getPreferredSize()));
		}
		return toDimension(length, breadth, parent.getInsets());
	}

	/**
	 * Only the more button must fit; the other components can move into its popup.
	 */
	public Dimension minimumLayoutSize(Container parent) {
		Dimension size = moreButton != null ? moreButton.getPreferredSize() : new Dimension();
		return toDimension(length(size), breadth(size), parent.getInsets());
	}

	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		Dimension parentSize = parent.getSize();
		int available = isHorizontal()
				? parentSize.width - insets.left - insets.right
				: parentSize.height - insets.top - insets.bottom;
		int breadth = isHorizontal()
				? parentSize.height - insets.top - insets.bottom
				: parentSize.width - insets.left - insets.right;

		int total = 0;
		for (Component component : parent.getComponents()) {
			if (isLaidOut(component)) {
				total += length(component.getPreferredSize());
			}
		}
		// The more button appears only when the components overflow, unless it is always visible.
		boolean showMore = moreButton != null && (moreAlwaysVisible || total > available);
		int moreLength = showMore ? length(moreButton.getPreferredSize()) : 0;
		// Components must end before the more button: with 300 available and a 24-long button they
		// get 276.
		int limit = showMore ? available - moreLength : available;

		int position = 0;
		boolean full = false;
		for (Component component : parent.getComponents()) {
			if (!isLaidOut(component)) {
				continue;
			}
			Dimension size = component.getPreferredSize();
			// Once one component does not fit, all later ones are hidden too, so the popup holds a
			// tail of the toolbar in order.
			if (full || position + length(size) > limit) {
				// does not fit: left visible with zero size, to be shown in the popup
				full = true;
				component.setBounds(0, 0, 0, 0);
				continue;
			}
			// stretched across the row as far as its maximum size allows, like BoxLayout
			int across = Math.min(Math.max(breadth(size), breadth(component.getMaximumSize())), breadth);
			place(component, position, length(size), across, breadth, insets);
			position += length(size);
		}
		if (moreButton != null) {
			if (showMore) {
				Dimension size = moreButton.getPreferredSize();
				// Flush with the far end of the row.
				place(moreButton, available - moreLength, moreLength, Math.min(breadth(size), breadth), breadth, insets);
			} else {
				moreButton.setBounds(0, 0, 0, 0);
			}
		}
	}

	/**
	 * Sets the bounds with the component centred across the row.
	 */
	private void place(Component component, int position, int length, int size, int breadth, Insets insets) {
		// Integer division: a 20-wide component in a 25-wide row sits 2 pixels in.
		int offset = (breadth - size) / 2;
		if (isHorizontal()) {
			component.setBounds(insets.left + position, insets.top + offset, length, size);
		} else {
			component.setBounds(insets.left + offset, insets.top + position, size, length);
		}
	}
}
