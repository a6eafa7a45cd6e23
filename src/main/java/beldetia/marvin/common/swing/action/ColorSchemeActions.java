/*
 * Option group for the color scheme of a MolPanel. Option values come from COLOR_SCHEMES,
 * inherited through DispOptConsts, and labels from the bundle entry "colorSchemeLabels"; the group
 * registers itself as its own listener.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class ColorSchemeActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {

    private static final long serialVersionUID = 4926808801181146259L;

    private MolPanel molPanel;

    public ColorSchemeActions(ResourceBundle rc, MolPanel p) {
        super("colorScheme", COLOR_SCHEMES, MStringTokenizer.getStringArrayRC("colorSchemeLabels", rc));
        molPanel = p;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // Sends the selected position rather than the COLOR_SCHEMES entry, so the panel gets 0 for
        // the first listed scheme, 1 for the next, and so on.
        molPanel.doSetColorScheme(getSelectedIndex());
    }
}
