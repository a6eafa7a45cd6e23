/*
 * Action named "startrot" and labelled from "animPlay"; it calls doStartrot with true when
 * getActionCommand returns "startrot" and with false for any other command.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class StartrotAction extends MAction {
	
	private ViewPanel viewPanel;
	
	
	public StartrotAction(ResourceBundle rc, ViewPanel panel) {
		super("startrot", rc.getString("animPlay"));
		this.viewPanel = panel;
	}
	
	protected void doAction(ActionEvent ev) {
		viewPanel.doStartrot(getActionCommand().equals("startrot"));
	}
	
}
