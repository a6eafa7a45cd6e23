/*
 * Keeps a component's name and tool tip in step with its display properties. The superclass
 * constructor stores the help ID and applies the context first. Then a WeakPropertyChangeListener
 * is registered on the properties and the display name and description are copied once.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * Binds to the name of the component
 */
class ComponentNameBinding extends ComponentBinding {
	private PropertyChangeListener changeHandler;
	
	public ComponentNameBinding(JComponent component, DisplayProperties properties, ConfigurationContext initialContext) {
		super(component, properties, initialContext);
		changeHandler = new PropertyChangeHandler(this, properties);
		properties.addPropertyChangeListener(changeHandler);
		updateName();
	}
	
	private void updateName() {
		getComponent().setName(getPropeties().getDisplayName());
		getComponent().setToolTipText(getPropeties().getDescription());
	}
	
	private static class PropertyChangeHandler extends WeakPropertyChangeListener {
		private static final long serialVersionUID = -1139182820613009839L;

		public PropertyChangeHandler(ComponentNameBinding target,
				DisplayProperties source) {
			super(target, source);
		}

		/**
		 * Any property change, whatever its name, copies both the name and the description again.
		 */
		@Override
		protected void propertyChanged(Object target, Object source,
				PropertyChangeEvent evt) {
			((ComponentNameBinding)target).updateName();
		}		
	}

	@Override
	public void release() {
		// This has to run before super.release(), because that call sets the properties to null
		// and they are needed here to remove the listener.
		getPropeties().removePropertyChangeListener(changeHandler);
		changeHandler = null;
		super.release();
	}
}
