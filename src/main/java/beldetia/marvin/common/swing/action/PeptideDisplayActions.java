/*
 * A two-choice group for showing peptides as 1-letter or 3-letter codes. The selected index is
 * translated into the matching string for MolPanel.setPeptideDisplayType.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class PeptideDisplayActions extends ToggleButtonActionGroup
    implements ActionListener {
    private static final long serialVersionUID = 4152219558799368008L;
    private MolPanel panel = null;

    public PeptideDisplayActions(MolPanel p) {
        // Values and labels use the same fixed strings, so these entries are not read from a
        // resource bundle.
        super("peptideDisplayType", new String[] {"1-letter","3-letter"},
              new String[] {"1-letter","3-letter"});
        this.panel = p;
        // The group registers itself as listener, so selection changes reach actionPerformed.
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {
        // Only indexes 0 and 1 are mapped; any other index leaves the panel's display type
        // unchanged.
        if(this.getSelectedIndex() == 0)
            panel.setPeptideDisplayType("1-letter");
        else if(this.getSelectedIndex() == 1)
            panel.setPeptideDisplayType("3-letter");
    }
}
