/*
 * Defines the copy menu action. Its label comes from the bundle key "copy", it binds two
 * keystrokes, and running it only forwards to the shared cut/copy/paste listener's doCopy.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class CopyAction extends MAction {
    private BasicActions.CCCPListener listener;

    public CopyAction(ResourceBundle rc, BasicActions.CCCPListener listener) {
        // The second keystroke takes the toolkit's menu shortcut mask, so its modifier follows the
        // platform.
        super("copy", rc.getString("copy"), new KeyStroke[]{SwingUtil.getCommandKeyStroke('C'), KeyStroke.getKeyStroke(155, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())});
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        this.listener.doCopy();
    }
}
