/*
 * Toolbar controller for actions that supply their own component: takes it from getToolBarItem,
 * passes it to the provider's bind and returns it for fill to add to the toolbar.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;

import javax.swing.JComponent;

class CustomToolBarItemController extends AbstractToolBarItemController {
    private ComponentProvider.ToolBarItemProvider provider;

    public CustomToolBarItemController(ComponentProvider.ToolBarItemProvider provider,
                                BindingProvider bindingProvider) {
        super(bindingProvider);
        this.provider = provider;
    }


    protected JComponent createAndBindItem() {
        JComponent result = provider.getToolBarItem();
        getProvider().bind(result);
        return result;
    }
}
