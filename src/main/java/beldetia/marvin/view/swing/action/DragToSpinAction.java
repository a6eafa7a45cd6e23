/*
 * Toggle button action that, when fired, passes its current selected state to the view panel's
 * doSetDragToSpin, so the panel follows the button's on or off state.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class DragToSpinAction extends ToggleButtonAction {
	
	private ViewPanel viewPanel;
	
	
	public DragToSpinAction(ResourceBundle rc, ViewPanel panel) {
		super("dragToSpin", rc.getString("dragToSpin"));
		this.viewPanel = panel;
	}
	
	protected void doAction(ActionEvent ev) {
		viewPanel.doSetDragToSpin(isSelected());
	}
	
}
