/*
 * Option group for choosing the atom numbering type, with labels from the bundle entry
 * "atomNumberingTypeSubLabels". It registers itself as its own listener and forwards each choice
 * to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class AtomNumberingTypeAction extends ToggleButtonActionGroup implements ActionListener {

    private static final long serialVersionUID = -571592574452435682L;

    private MolPanel molPanel;

    public AtomNumberingTypeAction(ResourceBundle rc, MolPanel p) {
        // actionPerformed never reads these value strings; what the panel receives depends only on
        // the position of the chosen option.
        super("atomNumberingType", new String[] { String.valueOf(0), String.valueOf(1), String.valueOf(1) }, MStringTokenizer.getStringArrayRC("atomNumberingTypeSubLabels", rc));
        molPanel = p;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {
        // Passes the position of the selected option (0 for the first) rather than its value
        // string.
        molPanel.doSetAtomNumberingType(getSelectedIndex());
    }
}
