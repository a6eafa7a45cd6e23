package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.action.GUIDefaults;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.ConfigurationContext;
import beldetia.marvin.uif.controller.support.AbstractGroupController;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * A base implementation for {@link TopLevelController} interface.
 *
 */
abstract class AbstractTopLevelController<T extends ItemController, E extends JComponent> extends AbstractGroupController<T, E> implements TopLevelController<E> {
    private boolean showMenuIcons;
    private boolean showMnemonic;
    private ButtonFactory buttonFactory;
    private MenuFactory menuFactory;
    private BindingManager manager;
    private PropertyChangeListener uiHandler;
    
    /**
     * Creates a new controller instance.
     *
     * @param group the group that is handled by this controller
     * @param factory the factory that creats the component controllers
     * @param manager the manager that handles the state of the related displayed component items
     */
    public AbstractTopLevelController(ItemGroup group, ItemControllerFactory factory, BindingManager manager) {
        super(group, factory);
        this.manager = manager;
        init();
    }
    
    /**
     * Initial icon and mnemonic settings come from the GUI defaults; the setters change them later
     * for each controller.
     */
    private void init() {
        //Consider ui defaults for now
        this.showMenuIcons = GUIDefaults.getDefaultMenuIconVisible();
        this.showMnemonic = GUIDefaults.getDefaultMnemonicVisible();
    }
    
    @Override
    protected void initContainer(E container) {
        // The handler holds this controller only weakly, so the container's listener does not keep
        // a disposed controller reachable.
        uiHandler = new UIHandler(this, container);
        container.addPropertyChangeListener(uiHandler);
    }
    
    /**
     * Creates a configuration context that is related to this controller.
     * The context is used by the component bindings to present new state by the changed properties.
     *
     * @return configuration context related to this controller
     */
    protected ConfigurationContext getContext() {
        // A fresh context is built from the current flags each time bindings are updated.
        return new ConfigurationContext(getShowMenuIcons(), getShowMnemonic());
    }
    
    /**
     * Updates the properties of the bindings based on the ItemController configuration.
     */
    protected final void updateBindings() {
        // The binding manager always gets the new context, but the container is only relaid out
        // when this controller owns one.
        manager.setContext(getContext());
        if (hasComponent()) {
            getContainer().revalidate();
            getContainer().repaint();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getShowMenuIcons() {
        return showMenuIcons;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getShowMnemonic() {
        return showMnemonic;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setShowMenuIcons(boolean showMenuIcons) {
        // Setting the same value again does nothing, which avoids an unneeded binding update and
        // repaint.
        if (showMenuIcons != getShowMenuIcons()) {
            this.showMenuIcons = showMenuIcons;
            updateBindings();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setShowMnemonic(boolean showMnemonic) {
        if (showMnemonic != getShowMnemonic()) {
            this.showMnemonic = showMnemonic;
            updateBindings();
        }
    }
    
    /**
     * Returns the button factory related to this controller.
     *
     * @return the factory that is used to create button components in this controller
     */
    
    ButtonFactory getButtonFactory() {
        return buttonFactory;
    }
    
    /**
     * Sets the button factory related to this controller.
     * The factory is used for presenting a button component.
     *
     * @param buttonFactory the button factory related to this controller
     */
    void setButtonFactory(ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
    }
    
    /**
     * Returns the menu factory related to this controller.
     *
     * @return the factory that is used to create menu components in this controller
     */
    
    MenuFactory getMenuFactory() {
        return menuFactory;
    }
    
    /**
     * Sets the menu factory related to this controller.
     * The factory is used for presenting a menu component.
     *
     * @param value the menu factory related to this controller
     */
    void setMenuFactory(MenuFactory value) {
        menuFactory = value;
    }
    
    /**
     * Called when the UI of the related Swing component was changed.
     */
    protected void uiChanged() {
        updateUI();
    }
    
    /**
     * Bindings are released before the listener is removed and the superclass disposes the
     * container.
     */
    @Override
    public void dispose() {
        //Dispose the bindings before the component and itself
        manager.releaseAll();
        
        if (hasComponent()) {
            getContainer().removePropertyChangeListener(uiHandler);
        }
        super.dispose();
    }
    
    /**
     * Weak property listener to handle UI changes in the component.
     */
    private static class UIHandler extends WeakPropertyChangeListener {
        public UIHandler(AbstractTopLevelController<?, ?> target, Object source) {
            super(target, source);
        }
        
        @Override
        protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
            // A null property name means any property may have changed, so it is treated as a
            // possible UI change as well.
            if ((evt.getPropertyName() == null) || ("UI".equals(evt.getPropertyName()))) {
                ((AbstractTopLevelController<?, ?>) target).uiChanged();
            }
        }
    }
    
    @Override
    public void setEnabled(boolean b) {
        //nothing
    }
    
    
    /**
     * This controller always reports itself enabled, and setEnabled above ignores its argument.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }
}
