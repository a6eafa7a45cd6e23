package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * Configures a menu item. In addition to the menu settings, the
 * accelerator is set up in this class.
 *
 */
class MenuItemConfigurer extends MenuConfigurer {
	
	private static Configurer INSTANCE = new MenuItemConfigurer();
	
	private MenuItemConfigurer() {
	}
	
	public static Configurer getInstance() {
		return INSTANCE;
	}
	
	public void configure(JComponent component, ActionProperties properties, ConfigurationContext context) {
		// The component must be a JMenuItem; a null accelerator clears an earlier one.
		super.configure(component, properties, context);
		
		((JMenuItem)component).setAccelerator(properties.getAccelerator());
	}
}
