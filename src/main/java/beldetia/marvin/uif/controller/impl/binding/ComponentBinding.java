package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.model.DisplayProperties;

import javax.swing.JComponent;

/**
 * Component binding disables and enables the component based on the
 * context.
 */
class ComponentBinding implements Binding {
	
	/** Property name for storing the original enablement value */
	private static final String PREVIOUS_ENABLED_VALUE = "previousEnabledValue";
	
	private JComponent component;
	private DisplayProperties properties;
	
	/**
	 * Creates the binding. The Binding takes the help ID from the display properties
	 * and also sets up the enablement.
	 * @param component the component
	 * @param properties the display properties
	 * @param initialContext the initial context
	 */
	ComponentBinding(JComponent component, DisplayProperties properties, ConfigurationContext initialContext) {
		this.component = component;
		this.properties = properties;
		
		// Requires non-null properties; a null here throws before the context is applied.
		component.putClientProperty("helpID", properties.getHelpID());
		
		setContext(initialContext);
	}
	
	public void release() {
		component = null;
		properties = null;
	}
	
	/**
	 * Returns the component managed by the binding.
	 * @return the component managed by the binding
	 */
	protected final JComponent getComponent() {
		return component;
	}
	
	/**
	 * Returns the display properties of the binderd property source.
	 * @return the display properties of the binderd property source.
	 */
	protected final DisplayProperties getPropeties() {
		return properties;
	}
	
	public void setContext(ConfigurationContext context) {
		// Acts only when the context's enablement differs from the component's, so repeated calls
		// with the same context do not overwrite the saved value.
		if (component != null && context.isEnabled() != component.isEnabled()) {
			if (context.isEnabled()) {
				// Restore enablement value
				Boolean b = (Boolean) component.getClientProperty(PREVIOUS_ENABLED_VALUE);
				// With no saved value the component is left as it is, even when the context is
				// enabled.
				if (b != null) {
					component.setEnabled(b);
					component.putClientProperty(PREVIOUS_ENABLED_VALUE, null);
				}
			} else {
				// Keep the enablement value
				component.putClientProperty(PREVIOUS_ENABLED_VALUE, component.isEnabled());
				component.setEnabled(false);
			}
		}
	}
}
