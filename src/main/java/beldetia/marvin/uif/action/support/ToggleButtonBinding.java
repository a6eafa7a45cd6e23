/*
 * Keeps a button's selected state and an action's "Selected" value in step in both directions. The
 * constructor first copies the action's state onto the button, then registers one listener on the
 * action and one on the button. Each listener writes only when the two states differ, which stops
 * an update from bouncing back and forth.
 */
package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.util.listener.ActionPropertyChangeListener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;

public class ToggleButtonBinding {
	
	private PropertyChangeListener changeListener;
	private ItemListener itemListener;
	
	
	public static ToggleButtonBinding bind(
			AbstractButton button, Action action) {
		return new ToggleButtonBinding(button, action);
	}
	
	
	private ToggleButtonBinding(AbstractButton button, Action action) {
		changeListener = new SelectionListener(button, action);
		itemListener = new ItemChangeHandler(action);
		
		// Set before the listeners are added, so this initial update is not sent back to the
		// action.
		button.setSelected(AbstractExtendedAction.isSelected(action));
		action.addPropertyChangeListener(changeListener);
		button.addItemListener(itemListener);
	}
	
	
	private static class SelectionListener 
		extends ActionPropertyChangeListener {

		private static final long serialVersionUID = 1L;
		
		
		public SelectionListener(AbstractButton button, Action action) {
			super(button, action);
		}


		protected void actionPropertyChanged(Object target, 
				Action action, PropertyChangeEvent e) {
			// Only "Selected" changes are mirrored; every other action property is ignored.
			if (!"Selected".equals(e.getPropertyName())) {
				return;
			}
			boolean selected = AbstractExtendedAction.isSelected(action);
			AbstractButton button = (AbstractButton) target;
			// Comparing first avoids a setSelected call that would fire an item event when nothing
			// changed.
			if (selected != button.isSelected()) {
				button.setSelected(selected);
			}
		}
		
	}
	
	
	private static class ItemChangeHandler 
		implements ItemListener {

		private Action action;
		
		
		public ItemChangeHandler(Action action) {
			this.action = action;
		}


		public void itemStateChanged(ItemEvent evt) {
			// Events from sources that are not buttons are ignored, since the state is read from
			// the button.
			if (!(evt.getSource() instanceof AbstractButton)) {
				return;
			}
			
			AbstractButton button = (AbstractButton) evt.getSource();
			boolean selected = button.isSelected();
			boolean isActionSelected = 
				AbstractExtendedAction.isSelected(action);
			if (selected != isActionSelected) {
				// Writing only on a difference stops the action's change event from echoing back
				// to the button.
				action.putValue("Selected", 
						selected ? Boolean.TRUE : Boolean.FALSE);
			}
		}
		
	}

}
