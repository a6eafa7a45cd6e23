/*
 * A deprecated action that asks the panel to open MSpace. It is bound to Shift plus the platform's
 * menu shortcut key, and it is enabled only when the environment reports MSpace as available.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.Environment;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

@Deprecated
public class OpenMSpaceAction extends MAction {
    private static final long serialVersionUID = -8433851979894028240L;
    private MolPanel molPanel;

    public OpenMSpaceAction(ResourceBundle rc, MolPanel mp) {
        super("openMSpace", rc.getString("openMSpace"),
            KeyStroke.getKeyStroke(KeyEvent.VK_M,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
            InputEvent.SHIFT_MASK)// this is for Windows: ctrl+shift+M
        );
        // The availability check runs once, at construction, and it is not re-evaluated if the
        // environment changes later.
        setEnabled(Environment.isMSpaceEnabled());
        molPanel = mp;
    }

    protected void doAction(ActionEvent ev) {
        // Delegates entirely to the panel; the enabled flag set above is the only guard here.
        molPanel.doOpenMSpace();
    }
}
