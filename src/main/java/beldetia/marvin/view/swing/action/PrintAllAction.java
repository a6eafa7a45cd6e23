/*
 * Action labelled from the "printAll" resource string; each time it is triggered it calls
 * doPrintAll on the view panel given at construction.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PrintAllAction extends MAction {
	
	private ViewPanel viewPanel;
	
	
	public PrintAllAction(ResourceBundle rc, ViewPanel panel) {
		super("printAll", rc.getString("printAll"));
		this.viewPanel = panel;
	}
	
	protected void doAction(ActionEvent ev) {
		viewPanel.doPrintAll();
	}
	
}
