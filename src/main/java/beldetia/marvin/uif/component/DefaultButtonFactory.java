package beldetia.marvin.uif.component;

import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.DropDownToggleButton;
import beldetia.marvin.uif.util.swing.ExtendedToolBar;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.plaf.UIResource;

/**
 * {@link ButtonFactory} implementation that works with the layout and colors of the
 * selected look and feel implementation.
 * <p/>
 * Buttons are configured to work well within a toolbar and don't contain any margin if it's possible.
 *
 */
public final class DefaultButtonFactory implements ButtonFactory {
    private static final ButtonFactory INSTANCE = new DefaultButtonFactory();
    /**
     * One listener instance is shared by every configured button; it keeps no per-button state and
     * reads the button from the event source.
     */
    private static final PropertyChangeListener LISTENER = new UIListener();
    private static final MacMouseListener MAC_MOUSE_LISTENER = new MacMouseListener();
    
    /**
     * Returns a shared factory instance.
     *
     * @return the factory instance
     */
    public static ButtonFactory getInstance() {
        return INSTANCE;
    }
    
    /**
     * Creates a new <code>DefaultButtonFactory</code> instance.
     */
    private DefaultButtonFactory() {
        // no-op
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public JButton createButton() {
        JButton result = new JButton();
        configure(result);
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public JToggleButton createToggleButton() {
        JToggleButton result = new JToggleButton();
        configure(result);
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public JToolBar createToolBar() {
        ExtendedToolBar result = new ExtendedToolBar();
        configure((AbstractButton) result.getMoreComponent());
        result.setMargin(new Insets(0, 0, 0, 0));
        result.setRollover(true);
        return result;
    }
    
    /** {@inheritDoc} */
    @Override
    public JToggleButton createSplitToggleButton(JPopupMenu popupMenu) {
        DropDownToggleButton result = new DropDownToggleButton(null, popupMenu);
        configure(result);
        return result;
    }
    
    /**
     * Outside Aqua every margin is zeroed so toolbar buttons stay compact. Under Aqua a margin set
     * by code is cleared so the look and feel can install its own UIResource margin.
     */
    static void updateInsets(AbstractButton button) {
        if (!Utils.isLafAqua()) {
            button.setMargin(new Insets(0, 0, 0, 0));
        } else if (!(button.getMargin() instanceof UIResource)) {
            button.setMargin(null);
        }
    }
    
    /**
     * Must run on every button this factory hands out, including the toolbar overflow button, so
     * all of them share the same layout and rollover behavior.
     */
    private void configure(AbstractButton button) {
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setAlignmentX(0.0f);
        // Client property read by the Aqua look and feel to draw the button in toolbar style;
        // other look and feels ignore it.
        button.putClientProperty("JButton.buttonType", "toolbar");
        button.setAlignmentY(0.5f);
        // Toolbar buttons do not take focus, so clicking them leaves the keyboard focus where it
        // was.
        button.setFocusable(false);
        updateInsets(button);
        // A look and feel switch reinstalls default margins, so insets are reapplied each time the
        // UI property changes.
        button.addPropertyChangeListener("UI", LISTENER);
        configureMacRollover(button);
    }
    
    /**
     * Mac rollover support for AbstractButton subclasses.
     *
     * @param button must not be null
     */
    public static void configureMacRollover(AbstractButton button) {
        // Rollover is emulated only under Aqua: the border is hidden and the background is painted
        // opaque so the hover color set by the mouse listener is visible.
        if (Utils.isLafAqua()) {
            button.addMouseListener(MAC_MOUSE_LISTENER);
            button.setBorderPainted(false);
            button.setOpaque(true);
        }
    }
    
    private static class UIListener implements PropertyChangeListener {
        
        public UIListener() {
            // no-op
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Only reached for buttons this factory configured, so the source can be cast to
            // AbstractButton.
            updateInsets(((AbstractButton) evt.getSource()));
        }
    }
    
    /**
     * Updates the background colour of a button while the mouse hovers over it.
     */
    private static class MacMouseListener extends MouseAdapter {
        /**
         * @param e an event
         */
        @Override
        public void mouseEntered(MouseEvent e) {
            setHover(e, new Color(222, 222, 222));
        }
        
        /**
         * @param e an event
         */
        @Override
        public void mouseExited(MouseEvent e) {
            // Passing null restores the default background from the look and feel.
            setHover(e, null);
        }
        
        /**
         * @param e an event
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            // The hover color is also cleared on release, so a pressed button does not stay
            // highlighted.
            setHover(e, null);
        }
        
        /**
         * @param e must not be null
         * @param color may be null
         */
        private void setHover(MouseEvent e, Color color) {
            final Object source = e.getSource();
            // The listener may be attached to any component; events from anything other than a
            // button are ignored.
            if (source instanceof AbstractButton) {
                final AbstractButton b = (AbstractButton) source;
                b.setBackground(color);
            }
        }
    }
}
