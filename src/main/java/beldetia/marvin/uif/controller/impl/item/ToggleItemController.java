/*
 * Toolbar controller for toggle actions: builds a toggle button from the button factory and binds
 * it to the action's provider when first requested.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;
import javax.swing.JToggleButton;

class ToggleItemController extends AbstractToolBarItemController {

    public ToggleItemController(BindingProvider provider) {
        super(provider);        
    }

    protected JComponent createAndBindItem() {
        JToggleButton result = getButtonFactory().createToggleButton();
        getProvider().bind(result);
        return result;
    }
}
