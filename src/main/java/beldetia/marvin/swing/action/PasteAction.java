/*
 * Defines the paste menu action, labelled from the bundle key "paste". Running it only forwards to
 * the shared listener's doPaste.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class PasteAction extends MAction {
    private BasicActions.CCCPListener listener;

    public PasteAction(ResourceBundle rc, BasicActions.CCCPListener listener) {
        // Beside command-V, a second keystroke uses a raw key code and a fixed modifier value,
        // unlike copy's toolkit mask.
        super("paste", rc.getString("paste"), new KeyStroke[]{SwingUtil.getCommandKeyStroke('V'), KeyStroke.getKeyStroke(155, 1)});
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        this.listener.doPaste();
    }
}
