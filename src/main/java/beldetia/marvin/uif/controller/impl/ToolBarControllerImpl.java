/*
 * Drives a JToolBar for a ToolBarGroup that is filled by toolbar item controllers. A binding ties
 * the toolbar's name and visibility to the group's display properties. The button mode, large
 * icons and enabled settings form the ConfigurationContext that updateBindings pushes out. A
 * listener on the group re-runs updateBindings on "style" changes and replays deferred content on
 * "visible" changes. Content changes that arrive while the group is hidden are only marked dirty
 * and are rebuilt once it shows.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.StyledController;
import beldetia.marvin.uif.controller.impl.binding.Binding;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.Bindings;
import beldetia.marvin.uif.controller.impl.binding.ConfigurationContext;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.ToolBarItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JToolBar;

class ToolBarControllerImpl extends AbstractTopLevelController<ToolBarItemController, JToolBar> implements StyledController<JToolBar> {
    
    /**
     * Private identity key under which the toolbar's previous floatable flag is kept while it is
     * disabled.
     */
    private static final Object FLOATABLE_MEMENTO = new Object();

    private Binding binding;

    private boolean useLargeIcons = true;
    
    private boolean enabled = true;

    /**
     * True when a content change was skipped because the group was hidden.
     */
    private boolean dirty;

    private PropertyChangeListener listener;

    public ToolBarControllerImpl(ToolBarGroup group,
                                 BindingManager manager, ItemControllerFactory factory) {
        super(group, factory, manager);
        // Kept in a field so dispose can remove exactly this instance from the group.
        listener = new StyleChangeHandler(this, group);
        group.addPropertyChangeListener(listener);
        updateBindings();
    }

    @Override
    protected ToolBarItemController createController(Item command) {
        return getFactory().createToolBarController(command);
    }

    @Override
    protected void fillContainer(ToolBarItemController controller) {
        controller.fill(getComponent());
    }

    @Override
    protected JToolBar createContainer() {
        JToolBar result = getButtonFactory().createToolBar();
        // Stored so dispose can release it; it follows the group's display properties using the
        // context at creation time.
        binding = Bindings.bindNameAndVisibility(result, ((ToolBarGroup) getGroup()).getDisplayProperties(), getContext());
        // Applies the current enabled state at creation, so a toolbar built while disabled starts
        // non-floatable.
        updateContainer(result, isEnabled());
        return result;
    }

    @Override
    protected ConfigurationContext getContext() {
        // Button mode 0 gives true and false for the third and fourth flags, mode 1 gives false
        // and true, and any other value, such as 2, gives true for both.
        return new ConfigurationContext(getShowMenuIcons(), getShowMnemonic(),
                getButtonMode() != 1, getButtonMode() != 0,
                getUseLargeIcons(), isEnabled());
    }

    @Override
    public JToolBar getComponent() {
        return getContainer();
    }  

    
    private ToolBarGroup getToolBarGroup() {
        return (ToolBarGroup)getGroup();
    }    
    
    @Override
    public int getButtonMode() {
        return getToolBarGroup().getButtonStyle();
    }   

    @Override
    public void setButtonMode(int mode) {
        getToolBarGroup().setButtonStyle(mode);
        // The style is stored on the group, so the group's property listener may also call
        // updateBindings for the same change.
        updateBindings();
    }
    
            
    @Override
    public boolean getUseLargeIcons() {
        return useLargeIcons;
    }

    @Override
    public void setUseLargeIcons(boolean b) {
        useLargeIcons = b;
        updateBindings();
    }
    
        
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean b) {
        enabled = b;
        updateBindings();
        // Without a toolbar only the flag and context change; createContainer applies the state
        // later.
        if (hasComponent()) {
            updateContainer(getContainer(), b);
        }
    }    
   
    
    @Override
    protected void contentChanged() {
        // Nothing is built yet, so there is nothing to refresh and dirty stays unchanged.
        if (!hasComponent()) {
            return;
        }
        // A hidden group only records the change, so no items are rebuilt for a toolbar nobody
        // sees.
        if (!getGroup().isVisible()) {
            dirty = true;
            return;
        }

        dirty = false;
        super.contentChanged();
    }
    
    protected void visibilityChanged() {
        // A visibility change with no pending content does nothing; if the group is still hidden,
        // contentChanged just keeps dirty set.
        if (!dirty) {
            return;
        }
        contentChanged();
    }


    private void updateContainer(JToolBar toolBar, boolean b) {
        toolBar.setEnabled(b);
        if (b) {
            // The memento is null when the toolbar was never disabled, so repeated enabling leaves
            // floatable untouched.
            if (toolBar.getClientProperty(FLOATABLE_MEMENTO) != null) {
                Boolean floatable = (Boolean) toolBar.getClientProperty(FLOATABLE_MEMENTO);
                toolBar.putClientProperty(FLOATABLE_MEMENTO, null);
                toolBar.setFloatable(floatable);
            }
        } else {
            // Saving only when empty keeps the first value: a floatable toolbar disabled twice
            // stores TRUE, not the false set by the first call, and enabling restores TRUE.
            if (toolBar.getClientProperty(FLOATABLE_MEMENTO) == null) {
                toolBar.putClientProperty(FLOATABLE_MEMENTO, toolBar.isFloatable());
            }
            toolBar.setFloatable(false);
        }
    }

    @Override
    public void dispose() {
        if (binding != null) {
            binding.release();
        }
        // Guards against a missing group before removing the listener.
        if (getToolBarGroup() != null) {
            getToolBarGroup().removePropertyChangeListener(listener);
        }
        super.dispose();
    }

    private static class StyleChangeHandler extends WeakPropertyChangeListener{

        public StyleChangeHandler(ToolBarControllerImpl target, ToolBarGroup source) {
            super(target, source);
        }

        @Override
        protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
            // A null property name in a PropertyChangeEvent stands for an unspecified change, so
            // both the style and the visibility handling run.
            if (evt.getPropertyName() ==  null || evt.getPropertyName().equals("style")) {
                ((ToolBarControllerImpl) target).updateBindings();
            }
            if (evt.getPropertyName() ==  null || evt.getPropertyName().equals("visible")) {
                ((ToolBarControllerImpl)target).visibilityChanged();
            }
        }
    }
}
