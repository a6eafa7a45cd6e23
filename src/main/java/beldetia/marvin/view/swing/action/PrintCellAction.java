/*
 * Action labelled from the "printCell" resource string; each time it is triggered it calls
 * doPrintCell on the view panel given at construction.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PrintCellAction extends MAction {
	
	private ViewPanel viewPanel;
	
	
	public PrintCellAction(ResourceBundle rc, ViewPanel panel) {
		super("printCell", rc.getString("printCell"));
		this.viewPanel = panel;
	}
	
	protected void doAction(ActionEvent ev) {
		viewPanel.doPrintCell();
	}
	
}
