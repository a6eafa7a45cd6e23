/*
 * Action named "quantSpin" but labelled from the "animQuantSpinLabel" resource key; each time it
 * is triggered it calls the view panel's doQuantSpin.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class QuantSpinAction extends MAction {
	
	private ViewPanel viewPanel;
	
	
	public QuantSpinAction(ResourceBundle rc, ViewPanel panel) {
		super("quantSpin", rc.getString("animQuantSpinLabel"));
		this.viewPanel = panel;
	}
	
	protected void doAction(ActionEvent ev) {
		viewPanel.doQuantSpin();
	}
	
}
