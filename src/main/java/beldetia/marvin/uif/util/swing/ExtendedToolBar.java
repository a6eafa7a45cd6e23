package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Extended toolbar implementation with horizontal/vertical tool button
 * packing. If insufficient width/height is available, some of the toolbar
 * containments could become invisible. In such case, a secondary popup is
 * displayed, which contains all those component which are currently invisible.
 * This latter button is also called "more button" in this site.
 */
public class ExtendedToolBar extends JToolBar {
	
	/**
	 * Special client property key to indicate that the component is merely a
	 * filler instance, simply acting a placeholder. 
	 */
	protected static final Object PLACEHOLDER_KEY = new Object();

	/**
	 * Custom layout, which controls the toolbar visibility
	 */
	protected ToolBarLayout layout;
	
	/**
	 * Default constructor with horizontal orientation
	 */
	public ExtendedToolBar() {
		this(SwingConstants.HORIZONTAL);
	}

	/**
	 * Constructor with orientation
	 */
	public ExtendedToolBar(int orientation) {
		this(null, orientation);
	}
	
	/**
     * Creates a new tool bar with the given name and orientation.
     *
     * @param name the name of the tool bar, which is a
     *		localization-independent string used by
     *		the UI
     * @param orientation the orientation of the tool bar
     * @see #setName
     * @see #getName
     * @see #setOrientation
     */
	public ExtendedToolBar(String name, int orientation) {
		super(name, orientation);
		// The layout is created before any component is added, because addImpl reads it on every
		// add; the super constructor adds nothing here.
		layout = new ToolBarLayout(this, null, orientation);
		JButton arrowButton = new DefaultArrowButton();
		layout.setMoreButton(arrowButton);
		
		// JToolBar's own setLayout is overridden to do nothing, so the wrapped layout has to be
		// installed through super; the separator wrapper then delegates sizing and placement to
		// ToolBarLayout.
		super.setLayout(SeparatorHandlerLayout.createWrapper(this, layout));
	}
	
	/**
	 * Constructor with name and horizontal orientation
	 */
	public ExtendedToolBar(String name) {
		this(name, SwingConstants.HORIZONTAL);
	}

	/**
	 * Returns the current secondary container popup button, which currently
	 * is set to this button.
	 * @see #setMoreComponent(JButton)
	 */
	public JComponent getMoreComponent() {
		return layout.getMoreButton();
	}

	/**
	 * Sets the secondary container popup button. This button is always
	 * displayed, and if it is not null, it entail the toolbar's width
	 * respectively. By default, this button displays a popup containing
	 * the components which do not fit into the toolbar.
	 * @see #getMoreComponent()
	 */
	public void setMoreComponent(JButton button) {
		JComponent more = getMoreComponent();
		if (more != null) {
			remove(more);
		}
		// The new button is registered before it is added, so addImpl re-adds the new button, not
		// the removed old one, as the final child.
		layout.setMoreButton(button);
		add(button);
	}

	/**
	 * Ignored, the toolbar always uses its own layout.
	 */
	public void setLayout(LayoutManager mgr) {
	}

	/**
	 * Removes all components and adds the secondary component. 
	 */
	public void removeAll() {
		// After super.removeAll the more button is gone too, so it is added back to keep it the
		// final child.
		super.removeAll();
		if (layout.getMoreButton() != null) {
			add(layout.getMoreButton());
		}
	}

	/**
	 * Overridden to add the secondary popup button, if the current
	 * popup button is not null.
	 */
	protected void addImpl(Component comp, Object constraints, int index) {
		super.addImpl(comp, constraints, index);
		if (layout.getMoreButton() != null) {
			// Re-adding the more button at the last index moves it behind the component just
			// added, so it always stays the final child of the toolbar.
			super.addImpl(layout.getMoreButton(), null, getComponentCount() - 1);
		}
	}
	
	/**
	 * set the popup button to be act as disabled
	 * @see java.awt.Component#setEnabled(boolean)
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// This throws if the more button has been set to null.
		getMoreComponent().setEnabled(enabled);
	}

	private class DefaultArrowButton extends JButton implements PropertyChangeListener {
		
		public DefaultArrowButton() {
			updateIcon();
			setFocusable(false);
			// The button listens to the whole toolbar, so an orientation change swaps the arrow
			// icon to point the matching way.
			ExtendedToolBar.this.addPropertyChangeListener(this);
			addActionListener(new PopupAction());
		}

		private void updateIcon() {
			setIcon(createIcon());
		}

		private Icon createIcon() {
			return new ArrowIcon(getOrientation());
		}

		public void propertyChange(PropertyChangeEvent evt) {
			String name = evt.getPropertyName();
			if (name.equals("orientation")) {
				updateIcon();
			}
		}
	}

	/**
	 * Popup handler class
	 */
	private class PopupAction implements ActionListener {
		private Popup popup;
		private JComponent container;

		public PopupAction() {
		}

		/**
		 * Pops up the hidden components, unless the popup is already shown
		 */
		public void actionPerformed(ActionEvent e) {
			// A non-null popup means one is already showing; a second click is ignored until
			// cancelPopup clears it.
			if (popup != null) {
				return;
			}
			container = createContainer();
			// When every component fits, no popup is shown, so popup stays null and the next click
			// tries again.
			if (container.getComponentCount() == 0) {
				return;
			}
			showPopup();
		}

		private JComponent createContainer() {
			List<Component> items = null;
			
			items = getInvisibleComponents();
			
			// Keeps the more button shown while its hidden components are moved into the popup,
			// which could otherwise make everything fit.
			layout.setMoreAlwaysVisible(true);
			JToolBar result = new JToolBar();
			result.setFloatable(false);
			result.setLayout(SeparatorHandlerLayout.createWrapper(result, new BoxLayout(result, BoxLayout.X_AXIS)));
			addItems(items, result);
			return result;
		}

		private void addItems(List<Component> items, JComponent result) {
			for (Component component : items) {
				// A filler with the same sizes, border and alignment takes the component's slot
				// first, so the toolbar layout does not change while the popup is open.
				replace((JComponent) component);
				result.add(component);
			}
			invalidate();
			repaint();
		}

		private List<Component> getInvisibleComponents() {
			List<Component> items = new ArrayList<>(3);
			Component[] comps = getComponents();
			for (Component component : comps) {
				// The layout gives components that do not fit a zero size while leaving them
				// visible; the more button itself is excluded.
				if (component.isVisible() && component.getWidth() == 0 && component.getHeight() == 0
						&& component != getMoreComponent()) {
					items.add(component);
				}
			}
			return items;
		}

		private void replace(JComponent component) {
			int i = getComponentIndex(component);
			JComponent placeHolder = new Box.Filler(component.getMinimumSize(), component.getPreferredSize(), component
					.getMaximumSize());
			placeHolder.putClientProperty(PLACEHOLDER_KEY, Boolean.TRUE);
			placeHolder.setBorder(component.getBorder());
			placeHolder.setAlignmentX(component.getAlignmentX());
			placeHolder.setAlignmentY(component.getAlignmentY());
			remove(component);
			add(placeHolder, i);
		}

		private void showPopup() {
			Point pos = getMoreComponent().getLocationOnScreen();
			if (getOrientation() == HORIZONTAL) {
				pos.translate(0, getMoreComponent().getHeight());
			} else {
				pos.translate(getMoreComponent().getWidth(), 0);
			}
			pos = adjustPopupLocationToFitScreen(container, getMoreComponent(), pos.x, pos.y);
			popup = PopupFactory.getSharedInstance().getPopup(ExtendedToolBar.this, container, pos.x, pos.y);
			popup.show();
			new PopupHandler(this, SwingUtilities.getWindowAncestor(getMoreComponent()), container);
		}

		void cancelPopup() {
			if (popup != null) {
				// Cleared before the popup is hidden and the components return, so the layout can
				// hide the more button again if everything now fits.
				layout.setMoreAlwaysVisible(false);
				popup.hide();
				empty();
				popup = null;
			}
		}

		private void empty() {
			// Walking backwards keeps the remaining indices valid while placeholders are removed.
			for (int i = getComponentCount() - 1; i >= 0; i--) {
				if (getComponent(i) instanceof JComponent) {
					JComponent component = (JComponent) getComponent(i);
					if (component.getClientProperty(PLACEHOLDER_KEY) != null) {
						remove(i);
					}
				}
			}
			
			// The components come back at the end of the toolbar in popup order, not in the slots
			// their placeholders held.
			Component[] components = container.getComponents();
			for (int i = 0; i < components.length; i++) {
				add(components[i]);
			}
			ExtendedToolBar.this.revalidate();
			ExtendedToolBar.this.repaint();
		}
	}
	
	/**
	 * This method adjusts the location of the popup to fit the current
	 * screen size. If the container would extend beyond the screen, it is
	 * moved back inside the screen bounds.
	 * 
	 * For multiple monitor configuration, the origins of logical coordinate
	 * spaces may be located <i>below</i> the (0;0) point.
	 */
	static Point adjustPopupLocationToFitScreen(Component container, Component invoker, int xposition, int yposition) {
		Point p = new Point(xposition, yposition);
		if (GraphicsEnvironment.isHeadless()) {
			return p;
		}

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		GraphicsConfiguration gc = null;

		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gd = ge.getScreenDevices();
		// The screen containing the requested point is chosen; if none contains it, the invoker's
		// screen is used, and failing that the default screen size with no insets.
		for (int i = 0; i < gd.length; i++) {
			if (gd[i].getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
				GraphicsConfiguration dgc = gd[i].getDefaultConfiguration();
				if (dgc.getBounds().contains(p)) {
					gc = dgc;
					break;
				}
			}
		}

		if (gc == null && invoker != null) {
			gc = invoker.getGraphicsConfiguration();
		}

		Insets screenInsets;
		Rectangle screenBounds;
		if (gc != null) {
			screenInsets = toolkit.getScreenInsets(gc);
			screenBounds = gc.getBounds();
		} else {
			screenInsets = new Insets(0, 0, 0, 0);
			screenBounds = new Rectangle(toolkit.getScreenSize());
		}

		int scrWidth = screenBounds.width - Math.abs(screenInsets.left + screenInsets.right);
		int scrHeight = screenBounds.height - Math.abs(screenInsets.top + screenInsets.bottom);

		Dimension size = container.getPreferredSize();

		// The sums are computed as long so a position near Integer.MAX_VALUE plus the popup size
		// cannot overflow.
		long pw = ((long) p.x) + size.width;
		long ph = ((long) p.y) + size.height;

		// Example: screen x 0, width 1920, popup 300 wide at x 1800 gives 2100, so x becomes 1620.
		if (pw > screenBounds.x + scrWidth) {
			p.x = screenBounds.x + scrWidth - size.width;
		}

		if (ph > screenBounds.y + scrHeight) {
			p.y = screenBounds.y + scrHeight - size.height;
		}

		// Applied last, so a popup larger than the screen is pinned to the left or top edge rather
		// than pushed off it.
		if (p.x < screenBounds.x) {
			p.x = screenBounds.x;
		}

		if (p.y < screenBounds.y) {
			p.y = screenBounds.y;
		}

		return p;
	}

	/**
	 * Bridges the window grabber to the popup action, so a dismissal detected by the grabber
	 * closes the popup and returns its components.
	 */
	private static class PopupHandler extends WindowGrabber {
		private PopupAction action;

		public PopupHandler(PopupAction action, Window target, Container popup) {
			super(target, popup);
			this.action = action;
		}

		protected void cancelPopup() {
			action.cancelPopup();
		}
	}
	
}
