/*
 * A radio-style group of navigation modes built from a caller-supplied map of mode numbers. The
 * map decides, position by position, which MM_MODES value, which label and which keyboard
 * accelerator each entry gets. Choosing an entry passes that mode's string to
 * MolPanel.doSetNavmode.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class NavmodeActions extends ToggleButtonActionGroup
                implements ActionListener, DispOptConsts {
    private static final long serialVersionUID = -369604018321431107L;
    private MolPanel molPanel;

    /**
     * none = 0
     */
    public NavmodeActions(ResourceBundle rc, MolPanel p, String noneLabel,
                                                            int[] map) {
        super("navmode",
            getModes(map),
            getLabels(
                MStringTokenizer.getStringArrayRC("navmodeLabels", rc),
                noneLabel,
                map
            )
        );
        // Each map value is multiplied by 8 through the shift, and only the results 0, 8, 16, 24
        // and 32 (map values 0 to 4) get an accelerator. For example, map {0, 1, 3} gives k = 0,
        // 8, 24, and all three entries get keys. Any other value leaves that entry without a
        // shortcut.
        for (int i = 0; i < map.length; i++) {
            int k = map[i] << 3;
            KeyStroke key = null;
            if (k == 0)
                key = KeyStroke.getKeyStroke(116, 0);
            else if (k == 8)
                key = KeyStroke.getKeyStroke(117, 0);
            else if (k == 24)
                key = KeyStroke.getKeyStroke(118, 0);
            else if (k == 32)
                key = KeyStroke.getKeyStroke(119, 0);
            else if (k == 16)
                key = KeyStroke.getKeyStroke(118, 1);
            if (key != null)
                setAccelerator(i, key);
        }
        molPanel = p;
        // The group listens to itself, so each selection triggers actionPerformed below.
        addActionListener(this);
    }

    private static String[] getModes(int[] map) {
        String[] modes = new String[map.length];
        for (int i = 0; i < map.length; i++) {
            int k = map[i];
            // MM_MODES comes from the DispOptConsts interface this class implements, and it is
            // indexed by mode number, not by position in the map.
            modes[i] = MM_MODES[k];
        }
        return modes;
    }

    /**
     * @param labels0 all labels for the modes (including unused)
     */
    private static String[] getLabels(String[] labels0, String none, int[] map) {
        String[] labels = new String[map.length];
        for (int i = 0; i < map.length; i++) {
            int k = map[i];
            // Labels are also picked by mode number. For example, map {2, 4} takes labels0[2] and
            // labels0[4]. When a noneLabel is given, it replaces the resource label for mode 0
            // only.
            if (k == 0 && none != null)
                labels[i] = none;
            else
                labels[i] = labels0[k];
        }
        return labels;
    }

    public void actionPerformed(ActionEvent ev) {
        // The group's value is the mode string from getModes, which is why the String cast holds.
        molPanel.doSetNavmode((String) getValue());
    }
}
