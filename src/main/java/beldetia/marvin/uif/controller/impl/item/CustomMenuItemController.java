/*
 * Menu controller for actions that supply their own menu item, taken from getMenuItem. A JMenu is
 * bound through the JMenu form of bind and any other item through the general one. A null item is
 * neither bound nor added by fill.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

class CustomMenuItemController extends AbstractMenuItemController {
    private final ComponentProvider.MenuItemProvider provider;
    
    public CustomMenuItemController(ComponentProvider.MenuItemProvider provider,
            BindingProvider bindingProvider) {
        super(bindingProvider);
        this.provider = provider;
    }

    protected JComponent createAndBindItem() {
        JMenuItem result = provider.getMenuItem();
        if (result instanceof JMenu) {
            getProvider().bind((JMenu)result);
        } else if (result != null) {
            getProvider().bind(result);
        }
        
        return result;
    }
}
