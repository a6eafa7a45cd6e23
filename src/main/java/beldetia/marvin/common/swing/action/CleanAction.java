/*
 * Action that runs a 2D or 3D clean on a MolPanel. The dimension given at construction indexes
 * static tables of command names, label keys and keystrokes, and is passed unchanged to doClean
 * when the action is triggered.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class CleanAction extends MAction {

    /**
     * The arrays are sized 4 so the dimension can serve directly as the index; only slots 2 and 3
     * are filled.
     */
    private static final String[] ACTIONCMD = new String[4];
    private static final String[] LABELKEY = new String[ACTIONCMD.length];
    private static final KeyStroke[] STROKES = new KeyStroke[ACTIONCMD.length];

    static {
        ACTIONCMD[2] = "clean2d";
        ACTIONCMD[3] = "clean3d";

        LABELKEY[2] = "clean2dLabel";
        LABELKEY[3] = "clean3dLabel";

        STROKES[2] = SwingUtil.getCommandKeyStroke(KeyEvent.VK_2);
        STROKES[3] = SwingUtil.getCommandKeyStroke(KeyEvent.VK_3);
    }

    private static final long serialVersionUID = 2468115951088931480L;

    private MolPanel molPanel;
    private int dimension;

    public CleanAction(ResourceBundle rc, MolPanel p, int d) {
        // The constructor works only with d = 2 or 3. For example, d = 3 gives "clean3d", key
        // "clean3dLabel" and the 3-key stroke, while 0 or 1 give a null label key, on which
        // ResourceBundle.getString throws NullPointerException.
        super(ACTIONCMD[d], rc.getString(LABELKEY[d]), STROKES[d]);
        molPanel = p;
        dimension = d;
    }

    protected void doAction(ActionEvent ev) {
        molPanel.doClean(dimension);
    }
}
