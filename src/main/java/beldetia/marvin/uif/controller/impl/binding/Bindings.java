/*
 * A static factory that picks a Binding class and a configurer for each Swing component type.
 * Plain menu items, menus and other buttons get ButtonBinding. Radio and check menu items and
 * toggle buttons get ToggleButtonBinding. Bare components get ComponentBinding or
 * ComponentNameBinding. Menus use MenuConfigurer, menu items MenuItemConfigurer and buttons
 * ToolBarButtonConfigurer. Overloads without a context create a fresh default ConfigurationContext
 * on each call.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.model.DisplayProperties;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

public final class Bindings {

    /**
     * Not instantiable; every member is static.
     */
    private Bindings() {
    }

    public static Binding bind(JMenuItem menuItem, Action action, ActionProperties face, DisplayProperties properties) {
        // Each call builds its own default context, so separate bindings made this way never share
        // one.
        return bind(menuItem, action, face, properties, new ConfigurationContext());
    }
    
    public static Binding bind(JMenuItem menuItem, Action action, ActionProperties face, DisplayProperties properties, ConfigurationContext initialContext) {
        return new ButtonBinding(menuItem, action, face, properties, MenuItemConfigurer.getInstance(), initialContext);
    }

    public static Binding bind(JMenu menuItem, Action action, ActionProperties face, DisplayProperties properties) {
        return bind(menuItem, action, face, properties, new ConfigurationContext());
    }
    
    public static Binding bind(JMenu menu, Action action, ActionProperties face, DisplayProperties properties, ConfigurationContext initialContext) {
        return new ButtonBinding(menu, action, face, properties, MenuConfigurer.getInstance(), initialContext);
    }
    
    
    public static Binding bind(JRadioButtonMenuItem menuItem, Action action) {
        // The face and display properties are passed as null, leaving only the action to configure
        // the item.
        return bind(menuItem, action, null, null);
    }
    
    /**
     * Builds the same ComponentBinding as bindComponent; the two differ only in name.
     */
    public static Binding bind(JComponent component, DisplayProperties properties, ConfigurationContext context) {
        return new ComponentBinding(component, properties, context);
    }

    public static Binding bind(JRadioButtonMenuItem menuItem, Action action, ActionProperties face, DisplayProperties properties) {
        return bind(menuItem, action, face, properties, new ConfigurationContext());
    }
    
    public static Binding bind(JRadioButtonMenuItem menuItem, Action action, ActionProperties face, DisplayProperties properties, ConfigurationContext context) {
        // Radio menu items take the toggle binding but the menu item configurer, as they are menu
        // items rather than toolbar buttons.
        return new ToggleButtonBinding(menuItem, action, face, properties, MenuItemConfigurer.getInstance(), context);
    }

    public static Binding bind(JCheckBoxMenuItem menuItem, Action action) {
        return bind(menuItem, action, null, null);
    }

    public static Binding bind(JCheckBoxMenuItem menuItem, Action action, ActionProperties face, DisplayProperties properties) {
        return bind(menuItem, action, face, properties, new ConfigurationContext());
    }
    
    public static Binding bind(JCheckBoxMenuItem menuItem, Action action, ActionProperties face, DisplayProperties properties, ConfigurationContext context) {
        return new ToggleButtonBinding(menuItem, action, face, properties, MenuItemConfigurer.getInstance(), context);
    }


    public static Binding bind(JToggleButton button, Action action, ActionProperties face, DisplayProperties properties) {
        return bind(button, action, face, properties, new ConfigurationContext());
    }
    
     /**
      * A JToggleButton gets the toolbar configurer, while check and radio menu items reach their
      * own overloads because they are not JToggleButtons.
      */
     public static Binding bind(JToggleButton button, Action action, ActionProperties face, DisplayProperties properties, ConfigurationContext context) {
        return new ToggleButtonBinding(button, action, face, properties, ToolBarButtonConfigurer.getInstance(), context);
    }
     

    public static Binding bind(AbstractButton button, Action action, ActionProperties face, DisplayProperties properties) {
        return bind(button, action, face, properties, new ConfigurationContext());
    }

    public static Binding bind(AbstractButton button, Action action, ActionProperties face, DisplayProperties properties, ConfigurationContext context) {
        // The catch-all for any button whose static type matches nothing narrower, such as a
        // JButton; it uses the toolbar configurer.
        return new ButtonBinding(button, action, face, properties, ToolBarButtonConfigurer.getInstance(), context);
    }

    
    public static Binding bindComponent(JComponent component, DisplayProperties properties, ConfigurationContext context) {
        return new ComponentBinding(component, properties, context);
    }
   
    
    /**
     * Binds only the component's name and visibility; ToolBarControllerImpl uses this for its
     * toolbar.
     */
    public static Binding bindNameAndVisibility(JComponent component, DisplayProperties properties, ConfigurationContext context) {
        return new ComponentNameBinding(component, properties, context);
    }
}
