/*
 * Plain action that either aromatizes or dearomatizes the molecule in a panel, a direction fixed
 * once at construction by the boolean v.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class AromatizeAction extends MAction {

    /**
     * Both tables are indexed by v ? 1 : 0, so index 0 holds the dearomatize entry and index 1 the
     * aromatize entry, in the same order in ACTIONCMD and LABELKEY.
     */
    private static final String[] ACTIONCMD = new String[2];
    private static final String[] LABELKEY = new String[ACTIONCMD.length];

    static {
        ACTIONCMD[0] = "dearomatize";
        ACTIONCMD[1] = "aromatize";

        LABELKEY[0] = "dearomatize";
        LABELKEY[1] = "aromatize";
    }

    private static final long serialVersionUID = -5877955149173090980L;

    private MolPanel molPanel;
    private boolean value;

    public AromatizeAction(ResourceBundle rc, MolPanel p, boolean v) {
        // For example, v = true picks index 1, giving command "aromatize" and the label stored
        // under bundle key "aromatize".
        super(ACTIONCMD[v ? 1 : 0], rc.getString(LABELKEY[v ? 1 : 0]));
        molPanel = p;
        value = v;
    }

    /**
     * The panel must be a ViewPanel, or the cast throws ClassCastException; the stored value picks
     * which direction runs.
     */
    protected void doAction(ActionEvent ev) {
        ((ViewPanel) molPanel).doAromatize(value);
    }
}
