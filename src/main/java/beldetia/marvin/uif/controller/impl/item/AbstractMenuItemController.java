/*
 * Menu-side base whose fill methods add the lazily built component to a menu, menu bar or popup.
 * They add nothing when createAndBindItem yields null, as a custom item provider may.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.MenuItemController;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

abstract class AbstractMenuItemController
    extends AbstractItemController
    implements MenuItemController {

    public AbstractMenuItemController(BindingProvider provider) {
        super(provider);
    }

    public void fill(JMenu menu) {
        if (getComponent() != null) {
            menu.add(getComponent());
        }
    }

    public void fill(JMenuBar menuBar) {
        if (getComponent() != null) {
            menuBar.add(getComponent());
        }
    }

    public void fill(JPopupMenu popup) {
        // Reads the component once; the other fill methods call getComponent twice, and the second
        // call returns the cached one.
        JComponent component = getComponent();
        if (component != null) {
            popup.add(component);
        }
    }
}
