/*
 * Action labelled from bundle key "choosebg" that, when triggered, calls the panel's doChoosebg;
 * it keeps no state beyond the panel it acts on.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class ChoosebgAction extends MAction {

    private static final long serialVersionUID = -2510066086453104564L;

    private MolPanel molPanel;

    public ChoosebgAction(ResourceBundle rc, MolPanel p) {
        super("choosebg", rc.getString("choosebg"));
        molPanel = p;
    }

    protected void doAction(ActionEvent ev) {
        molPanel.doChoosebg();
    }
}
