/*
 * Action named "rewind" but labelled from the "animRewind" resource key; each time it is triggered
 * it calls the view panel's doRewind.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class RewindAction extends MAction {
	
	private ViewPanel viewPanel;
	
	
	public RewindAction(ResourceBundle rc, ViewPanel panel) {
		super("rewind", rc.getString("animRewind"));
		this.viewPanel = panel;
	}
	
	protected void doAction(ActionEvent ev) {
		viewPanel.doRewind();
	}
	
}
