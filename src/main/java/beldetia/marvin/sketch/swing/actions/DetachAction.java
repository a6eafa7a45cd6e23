/*
 * Toggles the panel's detached state as a non-radio action whose selected flag is set from
 * isDetached whenever the detachMode property changes.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class DetachAction extends AbstractPropertyAction implements DynamicMenuProvider{

	private static final long serialVersionUID = -4366128780865523633L;
	
	/**
	 * A shared zero-length result that getMenuItems reuses instead of allocating a new array on
	 * each call.
	 */
	private static final Action[] EMPTY = new Action[0];
	
	public DetachAction() {
		super("detachMode");
		AbstractExtendedAction.setRadio(this, false);
	}

	protected void propertyChanged() {
		AbstractExtendedAction.setSelected(this, getPanel().isDetached());
	}
	
	/**
	 * Always returns false, so as written getMenuItems returns EMPTY on every call.
	 */
	public boolean isEnabled() {
		return false;
	}

	
	public void actionPerformed(ActionEvent e) {
		getPanel().doSetDetachMode(!getPanel().isDetached());
	}

	public Action[] getMenuItems() {
		return isEnabled() ? new Action[]{this} : EMPTY;
	}
	

}
