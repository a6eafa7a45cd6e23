package beldetia.marvin.uif.component;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Creates the toolbars and toolbar buttons of the controllers.
 */
public interface ButtonFactory {

    /**
     * Each call should return a new component, because a Swing component can have only one parent.
     */
    public JButton createButton();

    public JToggleButton createToggleButton();

    public JToolBar createToolBar();

    /**
     * @return a toggle button with a drop-down part that shows the popup menu
     */
    public JToggleButton createSplitToggleButton(JPopupMenu popupMenu);
}
