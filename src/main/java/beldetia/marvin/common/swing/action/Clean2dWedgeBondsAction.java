/*
 * Action that calls doClean2dWedgeBonds on a MolPanel. It is labelled from
 * "clean2dWedgeBondsLabel" and bound to the keystroke that SwingUtil.getCommandKeyStroke builds
 * for the B key.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

public class Clean2dWedgeBondsAction extends MAction {

    private static final long serialVersionUID = 2026128043454349841L;

    private MolPanel molPanel;

    public Clean2dWedgeBondsAction(ResourceBundle rc, MolPanel p) {
        super("clean2dWedgeBonds", rc.getString("clean2dWedgeBondsLabel"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_B));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        molPanel.doClean2dWedgeBonds();
    }
}
