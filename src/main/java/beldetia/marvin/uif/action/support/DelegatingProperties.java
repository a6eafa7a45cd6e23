/*
 * Layers locally set action properties over an optional delegate. Each getter returns the value
 * stored in a lazily created map and falls back to the delegate when the local value is null.
 * Setters store the new value in the map and fire a change event whose old value is the previously
 * effective value, which may have come from the delegate. The delegate's own change events are
 * re-fired as this object's events through a PropertyChangeHandler.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.util.bean.Model;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class DelegatingProperties
	extends Model 
	implements ActionProperties {
	
	/**
	 * Keyed by property name, and the same names are used for the fired events. It is created on
	 * the first set. A stored null falls through to the delegate, so a local null cannot hide a
	 * delegate value.
	 */
	private Map<String, Object> localProperties;
	
	
	/**
	 * Fixed at construction; may be null, in which case only local values are returned.
	 */
	private ActionProperties delegate;
	
	
	public DelegatingProperties() {
		this(null);
	}
	
	
	public DelegatingProperties(ActionProperties delegate) {
		this.delegate = delegate;
		if (delegate != null) {
			// The handler receives both this object and the delegate and routes the delegate's
			// events to propertyChange.
			delegate.addPropertyChangeListener(
					new PropertyChangeHandler(this, delegate));
		}
	}

	
	/**
	 * Reflects only local entries and ignores the delegate. Setting a property to null still adds
	 * a key: after setName(null) the map is {name=null}, so this returns false.
	 */
	public boolean isEmpty() {
		return localProperties == null || localProperties.isEmpty();
	}


	public KeyStroke getAccelerator() {
		KeyStroke result = (KeyStroke) getLocalProperty("accelerator");
		if (result == null && delegate != null) {
			result = delegate.getAccelerator();
		}
		return result;
	}


	public void setAccelerator(KeyStroke keyStroke) {
		// Passing the effective getter value means listeners see the delegate's value as the old
		// value when no local value was set.
		setNewValue("accelerator", getAccelerator(), keyStroke);
	}
	
	
	public Integer getDisplayedMnemonicIndex() {
		Integer result = (Integer) getLocalProperty(
				"displayedMnemonicIndex");
		if (result == null && delegate != null) {
			result = delegate.getDisplayedMnemonicIndex();
		}
		return result;
	}


	public void setDisplayedMnemonicIndex(Integer mnemonicIndex) {
		setNewValue("displayedMnemonicIndex", 
				getDisplayedMnemonicIndex(), mnemonicIndex);
	}


	public Icon getLargeIcon() {
		Icon result = (Icon) getLocalProperty("largeIcon");
		if (result == null && delegate != null) {
			result = delegate.getLargeIcon();
		}
		return result;
	}


	public void setLargeIcon(Icon largeIcon) {
		setNewValue("largeIcon", getLargeIcon(), largeIcon);
	}


	public String getLongDescription() {
		String result = (String) getLocalProperty("longDescription");
		if (result == null && delegate != null) {
			result = delegate.getLongDescription();
		}
		return result;
	}


	public void setLongDescription(String longDescription) {
		setNewValue("longDescription", 
				getLongDescription(), longDescription);
	}


	public Integer getMnemonicKey() {
		Integer result = (Integer) getLocalProperty("mnemonicKey");
		if (result == null && delegate != null) {
			result = delegate.getMnemonicKey();
		}
		return result;
	}


	public void setMnemonicKey(Integer mnemonicKey) {
		setNewValue("mnemonicKey", getMnemonicKey(), mnemonicKey);
	}


	public String getName() {
		String result = (String) getLocalProperty("name");
		if (result == null && delegate != null) {
			result = delegate.getName();
		}
		return result;
	}


	public void setName(String name) {
		setNewValue("name", getName(), name);
	}
	
	
	public String getNamePattern() {
		String result = (String) getLocalProperty("namePattern");
		if (result == null && delegate != null) {
			result = delegate.getNamePattern();
		}
		return result;
	}


	public void setNamePattern(String name) {
		setNewValue("namePattern", getNamePattern(), name);
	}


	public String getShortDescription() {
		String result = (String) getLocalProperty("shortDescription");
		if (result == null && delegate != null) {
			result = delegate.getShortDescription();
		}
		return result;
	}


	public void setShortDescription(String shortDescription) {
		setNewValue("shortDescription", 
				getShortDescription(), shortDescription);
	}


	public Icon getSmallIcon() {
		Icon result = (Icon) getLocalProperty("smallIcon");
		if (result == null && delegate != null) {
			result = delegate.getSmallIcon();
		}
		return result;
	}


	public void setSmallIcon(Icon smallIcon) {
		setNewValue("smallIcon", getSmallIcon(), smallIcon);
	}
	
	
	public String getHelpID() {
		String result = (String) getLocalProperty("helpID");
		if (result == null && delegate != null) {
			result = delegate.getHelpID();
		}
		return result;
	}


	public void setHelpID(String helpID) {
		setNewValue("helpID", getHelpID(), helpID);
	}
	

	/**
	 * Returns null when no map exists yet, when the key is absent, or when null was stored, and
	 * callers treat all three cases the same.
	 */
	private Object getLocalProperty(String property) {
		if (localProperties == null) {
			return null;
		}
		return localProperties.get(property);
	}
	
	private void setNewValue(
			String propertyName, Object oldValue, Object newValue) {
		if (localProperties == null) {
			// The map is created only on first write so that instances that are never overridden
			// carry no map.
			localProperties = new HashMap<String, Object>(3);
		}
		localProperties.put(propertyName, newValue);
		firePropertyChange(propertyName, oldValue, newValue);
	}
	
	
	/**
	 * Re-fires the delegate's event unchanged, even for a property whose local value overrides the
	 * delegate's, so listeners may get an event whose values differ from what the getter returns.
	 */
	private void propertyChange(PropertyChangeEvent evt) {
		firePropertyChange(evt.getPropertyName(), 
				evt.getOldValue(), evt.getNewValue());
	}
	
	
	private static class PropertyChangeHandler 
		extends WeakPropertyChangeListener {
		
		public PropertyChangeHandler(
				DelegatingProperties target, ActionProperties source) {
			super(target, source);
		}
		
		/**
		 * The source argument is not used; the target is cast back to the DelegatingProperties
		 * that was passed to the constructor.
		 */
		protected void propertyChanged(Object target, Object source, 
				PropertyChangeEvent evt) {
			((DelegatingProperties) target).propertyChange(evt);
		}
		
	}

}
