package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.JComponent;

/**
 * Puts the properties of an action face on a component of one kind (menu, menu item, toolbar
 * button).
 */
interface Configurer {

    /**
     * Overwrites the component's display properties, and may be called again on the same
     * component.
     */
    public void configure(JComponent component, ActionProperties properties, ConfigurationContext context);
}
