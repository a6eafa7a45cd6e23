/*
 * Action bound to the platform's menu shortcut modifier plus S without Shift, which separates it
 * from the Shift variant used for saving all; triggering it calls the view panel's doSaveSelected.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class SaveSelectedAction extends MAction {
	
	private ViewPanel viewPanel;
	
	
	public SaveSelectedAction(ResourceBundle rc, ViewPanel panel) {
		super("saveSelected", rc.getString("saveSelected"),
				KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		this.viewPanel = panel;
	}
	
	protected void doAction(ActionEvent ev) {
		viewPanel.doSaveSelected();
	}
	
}
