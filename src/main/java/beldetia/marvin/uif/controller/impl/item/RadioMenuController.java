/*
 * Menu controller for radio toggle actions: builds a radio-button menu item from the menu factory
 * and binds it to the action's provider when the item is first requested.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;
import javax.swing.JRadioButtonMenuItem;

class RadioMenuController extends AbstractMenuItemController {

    public RadioMenuController(BindingProvider provider) {
        super(provider);
    }

    protected JComponent createAndBindItem() {
        JRadioButtonMenuItem result = 
            getMenuFactory().createRadioButtonMenuItem();
        
        getProvider().bind(result);
        return result;
    }
}
