package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.listener.WeakItemListener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * This button handles JToggleButtons. This means, that a selection
 * property is also bound with the controller, and when changed, the
 * button's selection will also follow.
 */
class ToggleButtonBinding extends ButtonBinding {
	private ItemListener itemChangeListener;

	public ToggleButtonBinding(AbstractButton button, Action action, ActionProperties face, DisplayProperties properties, Configurer configurer) {
		this(button, action, face, properties, configurer, null);
	}

	/**
	 * Creates the toggle button binding. The binding listens to button state 
	 * changes and modifies the appropriate action property bound to the selection.
	 * The selection is taken from AbstractExtendedAction.getSelectionKey(action) property.
	 * 
	 * @param button the AbstractButton that is connected with the action
	 * @param action the action
	 * @param face the action properties which hold the face of the button
	 * @param properties the display properties if the binding
	 * @param configurer the button configurer
	 * @param initialContext the button configuartion context
	 */
	public ToggleButtonBinding(AbstractButton button, Action action, ActionProperties face, DisplayProperties properties, Configurer configurer, ConfigurationContext initialContext) {
		super(button, action, face, properties, configurer, initialContext);
		// Runs after the superclass constructor, whose reconfigureButton override has already
		// called updateButtonSelection once; itemChangeListener is still null then.
		init();
	}
	
	private void init() {
		updateButtonSelection();
		itemChangeListener = new ItemChangeHandler(this, getButton());
		getButton().addItemListener(itemChangeListener);
	}
	
	public void release() {
		// The guard makes a second release, after the button is gone, skip the removal.
		if (itemChangeListener != null && getButton() != null) {
			getButton().removeItemListener(itemChangeListener);
			itemChangeListener = null;
		}
		super.release();
	}
	
	@Override
	protected void actionPropertyChanged(PropertyChangeEvent e) {
		// The selection key is checked before the superclass handling, so selection changes never
		// cause a full reconfigure.
		if (AbstractExtendedAction.getSelectionKey(getAction()).equals(e.getPropertyName())) {
			updateButtonSelection();
		} else {
			super.actionPropertyChanged(e);
		}
	}
	
	@Override
	protected void reconfigureButton() {
		super.reconfigureButton();
		updateButtonSelection();
	}
	
	private void updateButtonSelection() {
		boolean selected = AbstractExtendedAction.isSelected(getAction());
		// The selection is set only when it differs, which avoids an item event that would feed
		// back into updateActionSelection.
		if (selected != getButton().isSelected()) {
			getButton().setSelected(selected);
		}
	}
	
	private void updateActionSelection() {
		// For non-Swing-style toggle actions the button cannot drive the selection; its state is
		// snapped back to the action's.
		if (AbstractExtendedAction.isToggleAction(getAction()) && !AbstractExtendedAction.isSwingStyleToggleAction(getAction())) {
			updateButtonSelection();
		} else {
			// Otherwise the button's state is copied to the action only when it differs, which
			// stops an action-to-button-to-action loop.
			if (getButton().isSelected() != AbstractExtendedAction.isSelected(getAction()))
				AbstractExtendedAction.setSelected(getAction(), getButton().isSelected());
		}
	}
	
	private static class ItemChangeHandler extends WeakItemListener {
		private static final long serialVersionUID = -6833491124336885257L;

		public ItemChangeHandler(ToggleButtonBinding target, Object source) {
			super(target, source);
		}

		@Override
		protected void itemStateChanged(Object target, Object source,
				ItemEvent evt) {
			((ToggleButtonBinding)target).updateActionSelection();
		}
	}

}
