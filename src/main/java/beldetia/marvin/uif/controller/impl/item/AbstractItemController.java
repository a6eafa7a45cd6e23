/*
 * Builds one Swing component for an action on demand and ties it to a BindingProvider. Subclasses
 * supply createAndBindItem. getComponent calls it on first use and caches the result. dispose
 * passes the cached component to the provider's release and clears it, so a later call builds a
 * fresh one. ItemFactory.configure sets the button and menu factories after construction, so they
 * must be in place before the first getComponent call.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.ItemController;

import javax.swing.JComponent;

abstract class AbstractItemController implements ItemController {
    private ButtonFactory buttonFactory;
    private MenuFactory menuFactory;
    private BindingProvider bindingProvider;
    /**
     * Null until getComponent first runs, and null again after dispose.
     */
    private JComponent component;

    public AbstractItemController(BindingProvider bindingProvider) {
        this.bindingProvider = bindingProvider;
    }
    
    protected boolean hasComponent() {
        return component != null;
    }

    abstract protected JComponent createAndBindItem();

    final protected JComponent getComponent() {
        if (!hasComponent()) {
            component = createAndBindItem();
        }
        return component;
    }
    
    final protected BindingProvider getProvider() {
        return bindingProvider;
    }
    
    final protected void setProvider(BindingProvider provider) {
        bindingProvider = provider;
    }

    public void dispose() {
        if (hasComponent()) {
            getProvider().release(component);
            component = null;
        }
    }

    public boolean isDynamic() {
        return false;
    }    
    
    ButtonFactory getButtonFactory() {
        return buttonFactory;
    }
    
    void setButtonFactory(ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
    }

    MenuFactory getMenuFactory() {
        return menuFactory;
    }
    
    public void updateUI() {
        // Refreshes the look only of a built component that has not been added to a container.
        if (hasComponent() && component.getParent() == null) {
            component.updateUI();
        }
    }

    void setMenuFactory(MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
    }            
}
