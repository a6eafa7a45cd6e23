/*
 * Fallback menu controller for plain actions: creates an ordinary menu item from the menu factory
 * and binds it to the action's provider when first needed.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

class DefaultMenuItemController extends AbstractMenuItemController {

    public DefaultMenuItemController(BindingProvider provider) {
        super(provider);
    }
    
    protected JComponent createAndBindItem() {
        JMenuItem result = getMenuFactory().createMenuItem();
        getProvider().bind(result);
        return result;
    }
}
