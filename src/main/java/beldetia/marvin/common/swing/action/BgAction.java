/*
 * Action that sets a fixed background color on a MolPanel, one instance per color. The index given
 * at construction selects the command name, the label key and the Color from parallel static
 * arrays.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class BgAction extends MAction {

    /**
     * These are the valid values for the w argument and the indexes into COLORS, CMDS and
     * LABELKEY; any other value throws ArrayIndexOutOfBoundsException in the constructor.
     */
    public static final int WHITE = 0;
    public static final int BLACK = 1;

    private static Color[] COLORS = new Color[2];
    private static final String[] CMDS;
    private static final String[] LABELKEY;

    static {
        COLORS[WHITE] = Color.white;
        COLORS[BLACK] = Color.black;

        CMDS = new String[COLORS.length];
        CMDS[WHITE] = "whitebg";
        CMDS[BLACK] = "blackbg";

        LABELKEY = new String[COLORS.length];
        LABELKEY[WHITE] = "whitebg";
        LABELKEY[BLACK] = "blackbg";
    }

    private static final long serialVersionUID = -1815629961946450071L;

    private MolPanel molPanel;
    private int which;

    public BgAction(ResourceBundle rc, MolPanel p, int w) {
        // For example, w = BLACK (1) gives command "blackbg", the label under key "blackbg", and
        // Color.black when triggered.
        super(CMDS[w], rc.getString(LABELKEY[w]));
        molPanel = p;
        which = w;
    }

    protected void doAction(ActionEvent ev) {
        molPanel.doBg(COLORS[which]);
    }
}
