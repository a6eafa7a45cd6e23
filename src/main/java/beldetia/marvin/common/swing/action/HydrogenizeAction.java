/*
 * A single class serving two actions, adding or removing hydrogens, selected by a boolean at
 * construction. The flag picks the command name, picks the label key and is stored for doAction to
 * pass back to MolPanel.doHydrogenize.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class HydrogenizeAction extends MAction {
    /**
     * Index 0 is used for false and index 1 for true, matching the v ? 1 : 0 lookups in the
     * constructor.
     */
    private static final String[] ACTIONCMD = {
        "dehydrogenize",
        "hydrogenize"
    };

    private static final String[] LABELKEY = new String[ACTIONCMD.length];

    static {
        // Both entries use the same label key, so the two variants show the same resource text and
        // differ only in command name.
        LABELKEY[0] = "hAtomsLabel";
        LABELKEY[1] = "hAtomsLabel";
    }

    private static final long serialVersionUID = 1534380430085958633L;
    private MolPanel molPanel;
    private boolean value;

    public HydrogenizeAction(ResourceBundle rc, MolPanel p, boolean v) {
        super(ACTIONCMD[v ? 1 : 0], rc.getString(LABELKEY[v ? 1 : 0]));
        molPanel = p;
        value = v;
    }

    protected void doAction(ActionEvent ev) {
        // Passes the stored flag: an instance built with true calls doHydrogenize(true), and one
        // built with false calls doHydrogenize(false).
        molPanel.doHydrogenize(value);
    }
}
