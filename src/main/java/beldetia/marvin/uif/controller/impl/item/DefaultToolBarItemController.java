/*
 * Fallback toolbar controller for plain actions: creates a button from the button factory and
 * binds it to the action's provider when first needed.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JButton;
import javax.swing.JComponent;

class DefaultToolBarItemController extends AbstractToolBarItemController {

    public DefaultToolBarItemController(BindingProvider provider) {
        super(provider);
    }


    protected JComponent createAndBindItem() {
        JButton result = getButtonFactory().createButton();
        getProvider().bind(result);
        return result;
    }
}
