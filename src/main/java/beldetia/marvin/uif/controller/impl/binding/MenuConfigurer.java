/*
 * Copies an action's face onto a menu button, and the context decides whether mnemonics and icons
 * appear. Callers use the one shared instance returned by getInstance.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * Configures a menu. The name, mnemonic, icon and help ID are
 * set up in this class.
 *
 */
class MenuConfigurer implements Configurer {
	
	private static Configurer INSTANCE = new MenuConfigurer();
	
	public static Configurer getInstance() {
		return INSTANCE;
	}
	
	public void configure(JComponent component, ActionProperties properties, ConfigurationContext context) {
		AbstractButton button = (AbstractButton) component;
		button.setText(properties.getName());
		if (context.isMenuMnemonicEnabled()) {
			if (properties.getMnemonicKey() != null) {
				button.setMnemonic(properties.getMnemonicKey().intValue());
			} else {
				// Setting '\0' clears a mnemonic left over from an earlier configuration when the
				// action no longer defines one.
				button.setMnemonic('\0');
			}
			
			if (properties.getDisplayedMnemonicIndex() != null) {
				button.setDisplayedMnemonicIndex(properties.getDisplayedMnemonicIndex());
			}
		} else {
			button.setMnemonic('\0');
		}
			
		if (context.isMenuIconsEnabled()) {
			button.setIcon(properties.getSmallIcon());
		} else {
			button.setIcon(null);
		}
		
		// The help ID is only written when present, so without one any earlier value stays on the
		// button.
		if (properties.getHelpID() != null) {
			button.putClientProperty("helpID", properties.getHelpID());
		}
	}
}
