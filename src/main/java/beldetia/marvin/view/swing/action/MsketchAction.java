/*
 * Action labelled from the "msketch" resource string; each time it is triggered it delegates to
 * the view panel's doMsketch and holds no other state.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class MsketchAction extends MAction {
	
	private ViewPanel viewPanel;
	
	
	public MsketchAction(ResourceBundle rc, ViewPanel panel) {
		super("msketch", rc.getString("msketch"));
		this.viewPanel = panel;
	}
	
	protected void doAction(ActionEvent ev) {
		viewPanel.doMsketch();
	}
	
}
