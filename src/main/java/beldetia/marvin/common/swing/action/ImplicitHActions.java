/*
 * A radio-style group of four implicit-hydrogen display choices that reports the chosen level to
 * MolPanel.doSetImplicitH. The group lists the levels in reverse order, and actionPerformed undoes
 * that reversal.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class ImplicitHActions extends ToggleButtonActionGroup implements ActionListener {
    private static final long serialVersionUID = 8795818255860543604L;
    private MolPanel molPanel;

    public ImplicitHActions(ResourceBundle rc, MolPanel p) {
        // The values are IMPLICITH_LEVELS in descending order (3, 2, 1, 0), so label i from
        // "implicitHLabels" is paired with level 3 - i.
        super("viewImplicitH",
            new String[] {
                DispOptConsts.IMPLICITH_LEVELS[3],
                DispOptConsts.IMPLICITH_LEVELS[2],
                DispOptConsts.IMPLICITH_LEVELS[1],
                DispOptConsts.IMPLICITH_LEVELS[0]
            },
            MStringTokenizer.getStringArrayRC("implicitHLabels", rc));
        molPanel = p;
        // The group listens to itself, so every selection change reaches actionPerformed.
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // Turns the selected position back into a level index. For example, selecting the first
        // entry (index 0) passes 3, and selecting the last (index 3) passes 0.
        molPanel.doSetImplicitH(3 - this.getSelectedIndex());
    }
}
