/*
 * Wraps a container's layout manager so that, before each size query or layout, separators are
 * shown or hidden to match the visible components around them: leading, trailing and back-to-back
 * separators are hidden. createWrapper wraps a given layout; install wraps a component's current
 * layout and wraps it again after each "UI" property change. A wrapper only recomputes when it is
 * marked dirty. Wrapper marks itself dirty from container and child listeners on add, remove, show
 * and hide, while Wrapper2 is marked dirty only through invalidateLayout.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.plaf.UIResource;

/**
 * Utility class to detect separators and remove them if necessary.
 * This class can be used to aid separators having visibility
 * correctly managed on containers which do not take cares of the
 * GUI themselves (eg JToolBar, JMenu)
 */

public class SeparatorHandlerLayout implements PropertyChangeListener {
	private SeparatorHandlerLayout() {
	}

	/**
	 * Creates a wrapper and returns it
	 * @param container container to wrap with
	 * @param delegate layout to delegate calls to
	 * 
	 * @return a wrapper for the delegate layout investigating the container contents.
	 */
	public static LayoutManager createWrapper(Container container, LayoutManager delegate) {
		return createWrapperImpl(container, delegate);
	}

	/**
	 * Installs SeparatorHandler layout on a child component of menubar/toolbar
	 * @param component to install
	 */
	public static void install(JComponent component) {
		// Only a warning; updateLayoutManager below keeps an existing Wrapper unchanged.
		if (component.getLayout() instanceof Wrapper) {
			System.err.println("Component layout is a Wrapper instance!");
		}
		SeparatorHandlerLayout handler = new SeparatorHandlerLayout();
		updateLayoutManager(component);
		// A look-and-feel change may install a new unwrapped layout; propertyChange then wraps
		// that one too.
		component.addPropertyChangeListener("UI", handler);
	}

	/**
	 * Reinstalls layout, in case the current layout is replaced/changed
	 * on a child component of menubar/toolbar
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (!(evt.getSource() instanceof Container)) {
			return;
		}
		updateLayoutManager((Container) evt.getSource());
	}

	private static void updateLayoutManager(Container component) {
		// A container with no layout manager is left alone, since there is nothing to delegate to.
		if (component.getLayout() == null) {
			return;
		}
		// A layout that is already a Wrapper or UIWrapper is kept as is.
		if (component.getLayout() instanceof Wrapper) {
			return;
		}
		component.setLayout(createWrapperImpl(component, component.getLayout()));
	}

	private static LayoutManager createWrapperImpl(Container container, LayoutManager layout) {
		if (layout == null) {
			return null;
		}

		// check if LayoutManager2 support is needed	    
		if (layout instanceof LayoutManager2) {
			// Wrappers of UIResource layouts are UIResources themselves, so Swing UI delegates,
			// which replace UIResource layouts on a UI change, still treat the wrapped layout as
			// replaceable.
			return (layout instanceof UIResource) ? 
				(LayoutManager) new UIWrapper2((LayoutManager2) layout) : 
					(LayoutManager) new Wrapper2((LayoutManager2) layout);
		} else {
			return (layout instanceof UIResource) ? new UIWrapper(container,layout) : new Wrapper(container, layout);
		}
	}

	private static abstract class AbstractWrapper implements LayoutManager {
		private final LayoutManager delegate;
		/**
		 * Starts true so that the first size query or layout computes separator visibility.
		 */
		private boolean dirty = true;
		/**
		 * While set, markDirty is ignored; updateContents sets it around its own visibility
		 * changes.
		 */
		private boolean updating;

		public AbstractWrapper(LayoutManager delegate) {
			this.delegate = delegate;
		}

		public void addLayoutComponent(String name, Component comp) {
			delegate.addLayoutComponent(name, comp);
		}

		public void removeLayoutComponent(Component comp) {
			delegate.removeLayoutComponent(comp);
		}

		public Dimension preferredLayoutSize(Container parent) {
			updateContents(parent);
			return delegate.preferredLayoutSize(parent);
		}

		public Dimension minimumLayoutSize(Container parent) {
			updateContents(parent);
			return delegate.minimumLayoutSize(parent);
		}

		public void layoutContainer(Container parent) {
			updateContents(parent);
			delegate.layoutContainer(parent);
		}

		protected final void markDirty() {
			if (!updating) {
				dirty = true;
			}
		}

		/**
		 * One pass decides visibility: a separator stays shown only when a visible non-separator
		 * comes before it and another comes after it, before the next separator. Example: [sep, A,
		 * sep, sep, B, sep] gives [hidden, A, shown, hidden, B, hidden].
		 */
		private void updateContents(Container container) {
			if (!dirty) {
				return;
			}
			updating = true;
			try {
				boolean b[] = new boolean[container.getComponentCount()];
				int lastSeparator = -1;
				boolean hasComponent = false;
				for (int i = 0; i < container.getComponentCount(); i++) {
					Component component = container.getComponent(i);
					// Non-separators keep their current visibility; only separator entries are
					// rewritten.
					b[i] = component.isVisible();
					if (component instanceof JSeparator) {
						// The first separator after a visible component is kept pending; every
						// other separator is hidden.
						if (hasComponent && lastSeparator == -1) {
							lastSeparator = i;
						} else {
							b[i] = false;
						}
					} else if (component.isVisible()) {
						if (lastSeparator != -1) {
							// hasComponent is always true here, because lastSeparator is only set
							// after a visible component, so the pending separator is shown, even
							// if it was hidden before.
							b[lastSeparator] = hasComponent;
							lastSeparator = -1;
						}
						hasComponent = true;
					}
				}
				// A pending separator with nothing visible after it is trailing, so it is hidden.
				if (lastSeparator != -1) {
					b[lastSeparator] = false;
				}
				for (int i = 0; i < b.length; i++) {
					// setVisible is called only where the computed value differs from the current
					// one.
					if (b[i] != container.getComponent(i).isVisible()) {
						container.getComponent(i).setVisible(b[i]);
					}
				}
			} finally {
				updating = false;
				// Cleared even if the pass throws, so it is not retried until a later change marks
				// the wrapper dirty.
				dirty = false;
			}
		}

		protected LayoutManager getDelegate() {
			return delegate;
		}

	}

	private static class Wrapper extends AbstractWrapper implements ContainerListener, ComponentListener {
		/**
		 * Listens to the container for adds and removes and to each current child for show and
		 * hide; children added later are hooked up in componentAdded.
		 */
		public Wrapper(Container container, LayoutManager delegate) {
			super(delegate);
			container.addContainerListener(this);
			for (Component component : container.getComponents()) {
				component.addComponentListener(this);
			}
		}

		public void componentAdded(ContainerEvent e) {
			if (check(e.getContainer())) {
				e.getChild().addComponentListener(this);
				markDirty();
			}
		}

		/**
		 * If the parent now uses a different layout, this wrapper has been replaced: it detaches
		 * from the child and ignores the event.
		 */
		private boolean check(Component component) {
			if (component.getParent() != null && component.getParent().getLayout() != this) {
				component.removeComponentListener(this);
				return false;
			}
			return true;
		}

		private boolean check(Container container) {
			if (container == null) {
				return false;
			}
			// Same rule for the container: once its layout is no longer this wrapper, the
			// container listener is removed.
			if (container.getLayout() != this) {
				container.removeContainerListener(this);
				return false;
			}
			return true;
		}

		public void componentRemoved(ContainerEvent e) {
			// Removal always detaches the child and marks the wrapper dirty, without the layout
			// check.
			e.getChild().removeComponentListener(this);
			markDirty();
		}

		/**
		 * Size and position changes do not affect which separators are shown.
		 */
		public void componentResized(ComponentEvent e) {
		}

		public void componentMoved(ComponentEvent e) {
		}

		public void componentShown(ComponentEvent e) {
			if (check(e.getComponent())) {
				markDirty();
			}
		}

		public void componentHidden(ComponentEvent e) {
			if (check(e.getComponent())) {
				markDirty();
			}
		}
	}

	/**
	 * Forwards the extra LayoutManager2 calls and registers no listeners; AWT containers call
	 * invalidateLayout when they are invalidated, and that is what marks this wrapper dirty.
	 */
	private static class Wrapper2 extends AbstractWrapper implements LayoutManager2 {
		public Wrapper2(LayoutManager2 delegate) {
			super(delegate);
		}

		private LayoutManager2 getDelegate2() {
			return (LayoutManager2) getDelegate();
		}

		public void addLayoutComponent(Component comp, Object constraints) {
			getDelegate2().addLayoutComponent(comp, constraints);
		}

		public Dimension maximumLayoutSize(Container target) {
			return getDelegate2().maximumLayoutSize(target);
		}

		public float getLayoutAlignmentX(Container target) {
			return getDelegate2().getLayoutAlignmentX(target);
		}

		public float getLayoutAlignmentY(Container target) {
			return getDelegate2().getLayoutAlignmentY(target);
		}

		public void invalidateLayout(Container target) {
			markDirty();
			getDelegate2().invalidateLayout(target);
		}
	}

	/**
	 * Wrapper plus the UIResource marker; chosen in createWrapperImpl.
	 */
	private final static class UIWrapper extends Wrapper implements UIResource {
		public UIWrapper(Container container, LayoutManager delegate) {
			super(container, delegate);
		}
	}
	
	private final static class UIWrapper2 extends Wrapper2 implements UIResource {
		public UIWrapper2(LayoutManager2 delegate) {
			super(delegate);
		}
	}
}
