package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.GUIDefaults;

/**
 * This class contains the properties that should be taken into consideration
 * while binding setup takes place. The context should not be changed otherwise
 * the bindings' setContext method is not able to decide, if it should reconfigure
 * itself.
 * @see ButtonBinding
 */
public class ConfigurationContext {
	
	private final boolean menuIconsEnabled;
	private final boolean menuMnemonicEnabled;
	private final boolean toolbarIconsEnabled;
	private final boolean toolbarTextEnabled;
	private final boolean useLargeToolBarIcons;
	private final boolean enabled;
	
	/**
	 * Creates a new configuration context with the default values
	 * @see GUIDefaults#getDefaultMenuIconVisible()
	 * @see GUIDefaults#getDefaultToolBarIconVisible()
	 * @see GUIDefaults#getDefaultMnemonicVisible()
	 * @see GUIDefaults#getDefaultToolBarTextVisible()
	 * @see GUIDefaults#getDefaultUseLargeToolBarIcons()
	 */
	public ConfigurationContext() {
		// The toolbar settings come from GUIDefaults and enabled is true.
		this(GUIDefaults.getDefaultMenuIconVisible(), GUIDefaults.getDefaultMnemonicVisible());
	}

	/**
	 * Creates a new ConfigurationContext with the default values except for the values
	 * provided in the constructor
	 * @param menuIconsEnabled true if the menu icons should be enabled
	 * @param menuMnemonicEnabled true if the menu mnemonics should be enabled
	 */

	public ConfigurationContext(boolean menuIconsEnabled, boolean menuMnemonicEnabled) {
		this(
				menuIconsEnabled, 
				menuMnemonicEnabled, 
				GUIDefaults.getDefaultToolBarIconVisible(), 
				GUIDefaults.getDefaultToolBarTextVisible(),
				GUIDefaults.getDefaultUseLargeToolBarIcons(),
				true
		);
	}
	
	/**
	 * Creates a new ConfigurationContext with the default values except for the values
	 * provided in the constructor
	 * @param toolbarIconsEnabled true if the toolbar icons should not be disabled
	 * @param toolbarTextEnabled true if the toolbar texts should not be disabled
	 * @param useLargeIcons true if the large icons should be used of the action
	 */
	public ConfigurationContext(boolean toolbarIconsEnabled, boolean toolbarTextEnabled, boolean useLargeIcons) {
		this(GUIDefaults.getDefaultMenuIconVisible(), GUIDefaults.getDefaultMnemonicVisible(), toolbarIconsEnabled, toolbarTextEnabled, useLargeIcons, true);
	}	
	
	/**
	 * Creates a new Configuration context.
	 * @param menuIconsEnabled true if the menu icons should be enabled
	 * @param menuMnemonicEnabled true if the menu mnemonics should be enabled
	 * @param toolbarIconsEnabled true if the toolbar icons should not be disabled
	 * @param toolbarTextEnabled true if the toolbar texts should not be disabled
	 * @param useLargetToolBarIcons true if the large toolbar icons should be used
	 * @param enabled true if the component should be enabled
	 */
	public ConfigurationContext(boolean menuIconsEnabled, boolean menuMnemonicEnabled, boolean toolbarIconsEnabled, boolean toolbarTextEnabled, boolean useLargetToolBarIcons, boolean enabled) {
		this.menuIconsEnabled = menuIconsEnabled;
		this.menuMnemonicEnabled = menuMnemonicEnabled;
		this.toolbarIconsEnabled = toolbarIconsEnabled;
		this.toolbarTextEnabled = toolbarTextEnabled;
		this.useLargeToolBarIcons = useLargetToolBarIcons;
		this.enabled = enabled;		
	}
	

	/**
	 * Returns true if menu icons are enabled
	 * @return true if menu icons are enabled
	 */
	public boolean isMenuIconsEnabled() {
		return menuIconsEnabled;
	}

	/**
	 * Returns true if menu mnemonics are enabled
	 * @return true if menu mnemonics are enabled
	 */
	public boolean isMenuMnemonicEnabled() {
		return menuMnemonicEnabled;
	}
	
	/**
	 * Returns true if toolbar icons are enabled
	 * @return true if toolbar icons are enabled
	 */
	public boolean isToolbarIconsEnabled() {
		return toolbarIconsEnabled;
	}
	
	/**
	 * Returns true if toolbar texts are enabled
	 * @return true if toolbar texts are enabled
	 */
	public boolean isToolbarTextEnabled() {
		return toolbarTextEnabled;
	}
	
	public boolean getUseLargeToolBarIcons() {
		return useLargeToolBarIcons;
	}
	
	/**
	 * Returns true if the component should be enabled
	 * @return true if the component should be enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Compares the exact class, so a subclass instance is never equal to a base instance.
	 */
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (!o.getClass().equals(getClass())) {
			return false;
		}
		ConfigurationContext c = (ConfigurationContext) o;
		
		return 
			c.menuIconsEnabled == this.menuIconsEnabled &&
			c.menuMnemonicEnabled == this.menuMnemonicEnabled &&
			c.toolbarIconsEnabled == this.toolbarIconsEnabled &&
			c.toolbarTextEnabled == this.toolbarTextEnabled &&
			c.useLargeToolBarIcons == this.useLargeToolBarIcons &&
			c.enabled == this.enabled;
	}
	
	/**
	 * Packs the six flags into bits 5 to 0, so equal contexts hash equally and distinct ones never
	 * collide. For example, menu icons and enabled alone give 32 | 1 = 33.
	 */
	public int hashCode() {
		int hash = 0;
		
		hash = addToHash(hash, menuIconsEnabled, 5);
		hash = addToHash(hash, menuMnemonicEnabled, 4);
		hash = addToHash(hash, toolbarIconsEnabled, 3);
		hash = addToHash(hash, toolbarTextEnabled, 2);
		hash = addToHash(hash, useLargeToolBarIcons, 1);
		hash = addToHash(hash, enabled, 0);
		
		return hash;	
	}
	
	private int addToHash(int hash, boolean b, int bitPush) {
		int val = b ? 1 : 0;
		val <<= bitPush;
		return hash | val;
	}
}
