/*
 * Chooses and builds the controller for an action in a menu or toolbar. Each action gets a
 * BindingProvider from the BindingManager, looked up by display properties or by face name. The
 * controller class follows the action's type: custom-component provider, dynamic menu provider,
 * action group, toggle (radio or check box) or plain action. Every AbstractItemController it
 * returns gets this factory's current button and menu factories before it is handed out.
 */
package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.ActionGroup;
import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.controller.support.SeparatorController;
import beldetia.marvin.uif.controller.support.ToolBarItemController;
import beldetia.marvin.uif.model.DisplayProperties;

import javax.swing.Action;

public class ItemFactory {
    private ButtonFactory buttonFactory;
    private MenuFactory menuFactory;

    private final BindingManager manager;

    public ItemFactory(BindingManager manager, MenuFactory menuFactory,
            ButtonFactory buttonFactory) {
        this.manager = manager;
        this.menuFactory = menuFactory;
        this.buttonFactory = buttonFactory;
    }

    public MenuItemController createController(Action action,
        DisplayProperties properties) {

        // A null action in a menu stands for a separator.
        if (action == null) {
            return new SeparatorController();
        }

        return createController(action, createProvider(action, properties));
    }

    public MenuItemController createController(Action action) {
        return createController(action, (DisplayProperties) null);
    }

    public MenuItemController createController(Action action, String faceName) {

        if (action == null) {
            return new SeparatorController();
        }

        return createController(action, createProvider(action, faceName));
    }

    /**
     * Uses the given provider as is and handles dynamic providers; unlike the overloads above, it
     * does not turn a null action into a separator.
     */
    public MenuItemController createController(Action action,
        BindingProvider provider) {
        return createControllerImpl(action, provider, true);
    }

    public MenuItemController createDynamicChildController(
            DynamicMenuProvider parent, Action action) { 
        if (action == null) {
            return new SeparatorController();
        }

        // Dynamic handling is off only when the child action is the parent provider itself, so a
        // provider that lists itself becomes a plain item instead of a DynamicMenuItem that would
        // expand it again.
        return createControllerImpl(action, 
                createProvider(action, (DisplayProperties)null), 
                        parent != action);
    }
    
    private MenuItemController createControllerImpl(Action action,
        BindingProvider provider, boolean handleDynamic) {

        AbstractMenuItemController result;

        // The checks run in order, so an action that both supplies its own menu item and is a
        // dynamic provider gets the custom controller.
        if (action instanceof ComponentProvider.MenuItemProvider) {
            result = new CustomMenuItemController((ComponentProvider.MenuItemProvider) action,
                    provider);
        } else if ((action instanceof DynamicMenuProvider) && handleDynamic) {
            // Returned directly, skipping configure, because DynamicMenuItem is not an
            // AbstractItemController and builds its children through this factory.
            return new DynamicMenuItem((DynamicMenuProvider) action, this);
        } else if (AbstractExtendedAction.isToggleAction(action)) {
            if (AbstractExtendedAction.isRadio(action)) {
                result = new RadioMenuController(provider);
            } else {
                result = new CheckBoxMenuController(provider);
            }
        } else {
            result = new DefaultMenuItemController(provider);
        }

        configure(result);
        return result;
    }

    public ToolBarItemController createToolBarController(Action action) {
        return createToolBarController(action, (DisplayProperties) null);
    }

    public ToolBarItemController createToolBarController(Action action,
        DisplayProperties properties) {
        BindingProvider provider = createProvider(action, properties);
        AbstractToolBarItemController result;

        if (action instanceof ComponentProvider.ToolBarItemProvider) {
            result = new CustomToolBarItemController((ComponentProvider.ToolBarItemProvider) action,
                    provider);
        } else if (action instanceof ActionGroup) {
            ActionGroup group = (ActionGroup) action;
            // The group's button is bound through a provider for its default action, or for the
            // group when it has none, the same choice the controller makes when the default
            // changes.
            Action defaultAction = group.getDefaultAction() != null ? group.getDefaultAction()
                                                                    : group;
            result =
                new ActionGroupToolbarController(createProvider(defaultAction),
                    group, this);
        } else if (AbstractExtendedAction.isToggleAction(action)) {
            result = new ToggleItemController(provider);
        } else {
            result = new DefaultToolBarItemController(provider);
        }

        configure(result);

        return result;
    }

    public BindingProvider createProvider(Action action, String faceName) {
        return manager.createProvider(action, faceName);
    }

    public BindingProvider createProvider(Action action) {
        return createProvider(action, (DisplayProperties) null);
    }

    public BindingProvider createProvider(Action action,
        DisplayProperties properties) {
        return manager.createProvider(action, properties);
    }

    /**
     * The factories are copied at creation time; later setButtonFactory or setMenuFactory calls
     * affect only controllers created afterwards.
     */
    private void configure(AbstractItemController result) {
        result.setButtonFactory(buttonFactory);
        result.setMenuFactory(menuFactory);
    }

    public void setButtonFactory(ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
    }

    public void setMenuFactory(MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
    }
}
