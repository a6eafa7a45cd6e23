/*
 * Applies an action's face to a toolbar button, following the context's settings for text, icons
 * and icon size. The one shared instance from getInstance keeps no state between calls.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.util.swing.DropDownToggleButton;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Configures a button for toolbar. Take into account changes in properties like
 * Name, Icon, etc. 
 *
 */
class ToolBarButtonConfigurer implements Configurer {
	
	private static Configurer INSTANCE = new ToolBarButtonConfigurer();
	
	private ToolBarButtonConfigurer() {
	}
	
	public static Configurer getInstance() {
		return INSTANCE;
	}
	
	public void configure(JComponent component, ActionProperties properties, ConfigurationContext context) {
		AbstractButton button = (AbstractButton) component;
		
		if (context.isToolbarTextEnabled()) {
			button.setText(properties.getName());
		} else {
			button.setText(null);
		}
		
		// A DropDownToggleButton always gets an icon, even when the context hides toolbar icons.
		if (context.isToolbarIconsEnabled() || button instanceof DropDownToggleButton) {
			// If large icons are requested but the action has none, the small icon is used
			// instead.
			Icon icon;
			// Set the icon according to the size type
			if (context.getUseLargeToolBarIcons() && properties.getLargeIcon() != null)
				icon = properties.getLargeIcon();
			else
				icon = properties.getSmallIcon();
			
			button.setIcon(icon);
			
			// With no icon, the name is shown even when toolbar text is off, so the button still
			// has a visible label.
			if (icon == null) {
				button.setText(properties.getName());
			}
			
		} else {
			button.setIcon(null);
		}
		// Toolbar buttons never get a mnemonic, whatever the context says.
		button.setMnemonic('\0');
		
		// Without a short description, the tool tip falls back to the action name.
		if (properties.getShortDescription() != null) {
			button.setToolTipText(properties.getShortDescription());
		} else {
			button.setToolTipText(properties.getName());
		}
		
		if (properties.getHelpID() != null) {
			button.putClientProperty("helpID", properties.getHelpID());
		}
	}
}
