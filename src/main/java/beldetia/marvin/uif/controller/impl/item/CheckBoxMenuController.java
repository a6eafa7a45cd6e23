/*
 * Menu controller for toggle actions that are not radio actions: builds a check-box menu item from
 * the menu factory and binds it to the action's provider.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;

class CheckBoxMenuController extends AbstractMenuItemController {

    public CheckBoxMenuController(BindingProvider manager) {
        super(manager);
    }

    protected JComponent createAndBindItem() {
        JCheckBoxMenuItem result = getMenuFactory().createCheckBoxMenuItem();
        getProvider().bind(result);
        return result;
    }
}
