/*
 * One factory supplies every Swing menu container and each of the three menu item kinds, so code
 * that assembles menus can have all its components come from a single implementation.
 */
package beldetia.marvin.uif.component;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Creates the menu components of the controllers.
 */
public interface MenuFactory {

    public JMenuBar createMenuBar();

    public JMenu createMenu();

    public JPopupMenu createPopupMenu();

    public JMenuItem createMenuItem();

    public JCheckBoxMenuItem createCheckBoxMenuItem();

    public JRadioButtonMenuItem createRadioButtonMenuItem();
}
