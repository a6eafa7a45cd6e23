package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.DefaultActionProperties;
import beldetia.marvin.uif.action.support.PropertiesUtil;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.listener.ActionPropertyChangeListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Button binding connects a button with an action. The binding takes
 * care, that the button remains up to date with respect to enablement,
 * visibility, text, icon etc.
 *
 */
class ButtonBinding implements Binding {
	
	private AbstractButton button;
	private Configurer configurer;
	private Action action;
	private DisplayProperties displayProperties;	
	private ActionProperties face;
	
	
	/**
	 * Event handler for action property changes. It filters the unnecessary
	 * property changes and calls the binding actionPropertyChanged
	 * method with the necessary ones
	 */
	private PropertyChangeListener actionPropertyChangeHandler;
	
	/** Listens to display property changes */
	private PropertyChangeListener displayPropertyHandler;

	/** Configuration context of the binding */
	private ConfigurationContext context;
	private FaceHandler faceHandler;
	
	public ButtonBinding(AbstractButton button, Action action, ActionProperties face, DisplayProperties properties, Configurer configurer) {
		this(button, action, face, properties, configurer, null);
	}	
	
	/**
	 * Creates a button binding. The button text, shortDescription and tool tip text is
	 * set up and the event listeners are registered by this method.
	 * 
	 * @param button the connected button
	 * @param action the action shown through the button
	 * @param properties the display properties that contains the other configuration parameters
	 * @param configurer the configurer component that configures the button
	 * @param initialContext the initial context, may be null
	 */
	public ButtonBinding(AbstractButton button, Action action, ActionProperties face, DisplayProperties properties, Configurer configurer, ConfigurationContext initialContext) {
		this.button = button;
		this.action = action;
		this.configurer = configurer;
		context = initialContext;
		this.face = face;
		this.displayProperties = properties;
		
		init();
	}
	
	/**
	 * Initializes the binding. The method sets up the button and its 
	 * attributes and also registers the necessary event listeners.
	 */
	private void init() {
		updateEnablement();
		updateVisibility();
		setActionCommand();
		initListeners();
		registerListeners();
		reconfigureButton();
	}


	/**
	 * Builds the face that the configurer sees: a copy of the face, with its name pattern expanded
	 * and then the display properties' icon, display name and help ID laid over it, in that order,
	 * so display properties win.
	 */
	private ActionProperties createProperties()
	{
		DefaultActionProperties result = new DefaultActionProperties(face);
		
		if (result.getNamePattern() != null) {
			// A pattern that cannot be expanded (missing brace or unset property) yields null and
			// leaves the copied face name untouched.
			String name = decodeString(result.getNamePattern());
			if(name != null) {
				PropertiesUtil.configure(result, decodeString(result.getNamePattern()));
			}
		}
		if (displayProperties != null) {
			if (displayProperties.getIcon() != null) {
				result.setSmallIcon(displayProperties.getIcon());
			}
			
			if (displayProperties.getDisplayName() != null) {
				PropertiesUtil.configure(result, displayProperties.getDisplayName());
			}
			
			if (displayProperties.getHelpID() != null) {
				result.setHelpID(displayProperties.getHelpID());
			}
		}
		return result;
	}
	
	/**
	 * Replaces every ${key} with action.getValue(key).toString(); \${ keeps a literal "${" without
	 * the backslash. For example, with the property "n" set to 3, "Open ${n} \${x}" gives "Open 3
	 * ${x}". Returns null on an unclosed brace or an unset property.
	 */
	private String decodeString(String name) {
		String result;
		if (name == null)
			return name;
		if (name.indexOf("${") != -1) {
			StringBuilder ret = new StringBuilder();
			
			int idx = name.indexOf("${");
			int current = 0;
			
			while(idx != -1) {
				
				// An escaped placeholder is kept literally
				if (idx > 0 && name.charAt(idx - 1) == '\\') {
					ret.append(name.substring(current, idx - 1));
					ret.append("${");
					current = idx + 2;
					idx = name.indexOf("${", current);
					continue;
				}
				
				// The search starts after "${", so "${}" looks up the empty key.
				int endIndex = name.indexOf("}", idx + 2);
				if (endIndex == -1) {
					System.out.println("Closing brace not found in " + name);
					return null;
				}
				
				ret.append(name.substring(current, idx));
				
				String propertyName = name.substring(idx + 2, endIndex);
				
				Object o = action.getValue(propertyName);
				if (o == null) {
					return null;
				}
				
				ret.append(o.toString());
				current = endIndex + 1;
				idx = name.indexOf("${", current);
			}
			
			ret.append(name.substring(current));
			
			result = ret.toString();
		} else {
			result = name;
		}
		return result;
	}
	
	/**
	 * Returns the action command of the action. The value is taken from
	 * the action property Action.ACTION_COMMAND_KEY
	 * @return the action command. The value may be null
	 */
	private String getActionCommand() {
		return (String) action.getValue(Action.ACTION_COMMAND_KEY);				
	}
	
	private boolean isEnabeld() {
		return action.isEnabled();
	}
		
	private void initListeners() {
		// The action handler is created before registration, so registerListeners and
		// removeListeners always pass the same instances and a removal can match its earlier add.
		actionPropertyChangeHandler = new ActionHandler(this, action);
		faceHandler = new FaceHandler(this, face);
		if (displayProperties != null) {
			displayPropertyHandler = new DisplayPropertiesHandler(this, displayProperties);
		}
	}
	
	
	private void registerListeners() {
		action.addPropertyChangeListener(actionPropertyChangeHandler);
		face.addPropertyChangeListener(faceHandler);
		if (displayProperties != null) {
			displayProperties.addPropertyChangeListener(displayPropertyHandler);
		}		
		// The action is also the button's ActionListener, so clicks reach it only while the
		// listeners are registered.
		button.addActionListener(action);				
	}
	
	private void removeListeners() {
		action.removePropertyChangeListener(actionPropertyChangeHandler);
		face.removePropertyChangeListener(faceHandler);
		if (displayProperties != null) {
			displayProperties.removePropertyChangeListener(displayPropertyHandler);
		}		
		button.removeActionListener(action);		
	}
	
	/**
	 * Returns true if the binding has already been disposed.
	 * @return true if the binding has already been disposed
	 */
	protected final boolean isDisposed() {
		// release nulls the button last, so this doubles as the disposed flag that ActionHandler
		// checks.
		return button == null;
	}
	
	/**
	 * Returns the button that is represented by the binding.
	 * @return the button. The method returns null when the binding
	 * has already been disposed
	 */
	protected final AbstractButton getButton() {
		return button;
	}
	
	/**
	 * Returns the action connected with the binding.
	 * @return the action.
	 */
	protected final Action getAction() {
		return action;
	}
	
	/**
	 * Reconfiguring happens only when the new context differs by value, which relies on contexts
	 * never changing after they are built.
	 */
	public final void setContext(ConfigurationContext context) {
		if (context == null)
			throw new NullPointerException("Context cannot be null");
		
		ConfigurationContext oldContext = this.context;
		this.context = context;
		// oldContext may be null on the first call; equals(null) is false, so the first context
		// always reconfigures.
		if (!context.equals(oldContext)) {
			reconfigureButton();
			updateEnablement();
		}		
	}	
	/**
	 * Removes the registered listeners and frees the allocated resources.
	 */
	public void release() {
		// Listeners must be removed before the fields are nulled, because removeListeners
		// dereferences them.
		removeListeners();
		displayProperties = null;
		displayPropertyHandler = null;
		face = null;
		faceHandler = null;
		action = null;
		actionPropertyChangeHandler = null;
		button = null;
	}
	
	/**
	 * Sets the button properties to the ones provided by the action.
	 * Does nothing if the context is still not set
	 */
	protected void reconfigureButton() {
		// Without a context no configurer call happens, so text and icon stay unset until
		// setContext is called.
		if (context != null) 
			configurer.configure(button, createProperties(), this.context);
	}
	
	
	
	/**
	 * Event handler method for the events of the action belonging to the
	 * binding. Changes of the enabled, action command and visible properties
	 * update the corresponding button state; any other property change
	 * reconfigures the button.
	 * 
	 * This method is only called if the button is not yet disposed.
	 * 
	 * @param e the property change event
	 */
	protected void actionPropertyChanged(PropertyChangeEvent e) {
		// Only enablement, action command and visibility are updated narrowly; every other
		// property, including the name and icon, goes through a full reconfigure.
		if ("enabled".equals(e.getPropertyName())) {
			updateEnablement();
		} else
		if (Action.ACTION_COMMAND_KEY.equals(e.getPropertyName())) {
			setActionCommand();
		} else 
		if ("Visible".equals(e.getPropertyName())) {
			updateVisibility();
		} else {
			reconfigureButton();
		}
	}

	/**
	 * When the button was removed from its parent component, the listeners
	 * were removed and this method helps to register them again in order
	 * to make the binding reusable.
	 */
	protected void addNotify() {
		registerListeners();
		reconfigureButton();
	}
	
	/**
	 * Called in the case when the button was removed from its parent component.
	 * It may be then safely reused when its listeners are removed. This method
	 * helps to remove the listeners.
	 */
	protected void removeNotify() {
		removeListeners();
	}
	
	protected void faceChanged() {
		reconfigureButton();
	}
	
	/**
	 * Sets the action command of the button. 
	 * The action command is taken from the 
	 * action property Action.ACTION_COMMAND_KEY
	 */
	private void setActionCommand() {
		button.setActionCommand(getActionCommand());
	}
	
	/**
	 * Updates the enablement of the button by using the context and the enablement
	 * of the action in the following way:
	 * button.setEnabled(isEnabled() && context.isEnabled()).
	 * Only the action is considered while the context is not set.
	 */
	private void updateEnablement() {	
		// The button is enabled only when both the action and the context allow it.
		button.setEnabled(isEnabeld() && (context == null || context.isEnabled()));
	}
	
	/**
	 * Updates the visibility of the button. The default implementation calls
	 * button.setVisible(action.getValue("Visible")) if the value is set.
	 */
	private void updateVisibility() {
		Boolean b = (Boolean) action.getValue("Visible");
		if (b != null)
			button.setVisible(b);
	}

	private void displayPropertyChanged() {
		reconfigureButton();
	}
	
	static class ActionHandler extends ActionPropertyChangeListener {
		private static final long serialVersionUID = 5145742076948669839L;
		
		public ActionHandler(Object target, Action action) {
			super(target, action);
		}
		
		@Override
		protected void actionPropertyChanged(Object target, Action action, PropertyChangeEvent e) {
			// Events can still arrive after release, so disposed bindings ignore them.
			if (!((ButtonBinding)target).isDisposed()) {
				((ButtonBinding)target).actionPropertyChanged(e);
			}
		}
	}
	
	static class FaceHandler extends WeakPropertyChangeListener {
		private static final long serialVersionUID = 1L;

		public FaceHandler(ButtonBinding target, ActionProperties source) {
			super(target, source);
		}

		@Override
		protected void propertyChanged(Object target, Object source,
				PropertyChangeEvent evt) {
			((ButtonBinding)target).faceChanged();
		}
		
	}
	
	static class DisplayPropertiesHandler extends WeakPropertyChangeListener {
		private static final long serialVersionUID = 376245920711576285L;

		public DisplayPropertiesHandler(Object target, Object source) {
			super(target, source);
		}

		@Override
		protected void propertyChanged(Object target, Object source,
				PropertyChangeEvent e) {
			((ButtonBinding)target).displayPropertyChanged();			
		}		
	}
}
