/*
 * Defines the select-all menu action, labelled from the bundle key "selectAll". Running it
 * forwards to the select-all listener.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SelectAllAction extends MAction {
    private BasicActions.SelectAllListener listener;

    public SelectAllAction(ResourceBundle rc, BasicActions.SelectAllListener listener) {
        // Only one keystroke is bound here, passed singly rather than as an array.
        super("selectAll", rc.getString("selectAll"), SwingUtil.getCommandKeyStroke('A'));
        this.listener = listener;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        this.listener.doSelectAll();
    }
}
