/*
 * Defines the cut menu action, labelled from the bundle key "cut". Running it only forwards to the
 * shared listener's doCut.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class CutAction extends MAction {
    private BasicActions.CCCPListener listener;

    public CutAction(ResourceBundle rc, BasicActions.CCCPListener listener) {
        // Beside command-X, a second keystroke is built from a raw key code with a fixed modifier
        // value rather than the toolkit mask.
        super("cut", rc.getString("cut"), new KeyStroke[]{SwingUtil.getCommandKeyStroke('X'), KeyStroke.getKeyStroke(127, 1)});
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        this.listener.doCut();
    }
}
