/*
 * Action bound to the platform's menu shortcut modifier plus Shift plus S, which is Ctrl+Shift+S
 * on most systems; each time it is triggered it calls the view panel's doSaveAll.
 */
package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class SaveAllAction extends MAction {
	
	private ViewPanel viewPanel;
	
	
	public SaveAllAction(ResourceBundle rc, ViewPanel panel) {
		super("saveAll", rc.getString("saveAll"),
				KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK));
		this.viewPanel = panel;
	}
	
	protected void doAction(ActionEvent ev) {
		viewPanel.doSaveAll();
	}
	
}
