/*
 * Action labelled from the "printVisible" resource string; each time it is triggered it calls
 * doPrintVisible on the view panel given at construction.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PrintVisibleAction extends MAction {
	
	private ViewPanel viewPanel;
	
	
	public PrintVisibleAction(ResourceBundle rc, ViewPanel panel) {
		super("printVisible", rc.getString("printVisible"));
		this.viewPanel = panel;
	}
	
	protected void doAction(ActionEvent ev) {
		viewPanel.doPrintVisible();
	}
	
}
