/*
 * Option group choosing the chirality support level for a MolPanel. It lists the RS_OPTIONS
 * entries in reverse order with labels from "chiralitySupportOptLabels", and on each selection it
 * converts the chosen position back to the matching RS_OPTIONS index.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class ChiralitySupportActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {

    private static final long serialVersionUID = -7103865573956880522L;

    private MolPanel molPanel;

    public ChiralitySupportActions(ResourceBundle rc, MolPanel p) {
        // Because the order is reversed, position i holds RS_OPTIONS[3 - i].
        super("chiralitySupport", new String[] { DispOptConsts.RS_OPTIONS[3], DispOptConsts.RS_OPTIONS[2],
                DispOptConsts.RS_OPTIONS[1], DispOptConsts.RS_OPTIONS[0] }, MStringTokenizer.getStringArrayRC("chiralitySupportOptLabels", rc));
        molPanel = p;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // Undoes the reversal: selecting the first option (index 0) sends 3, and selecting the
        // last (index 3) sends 0.
        molPanel.doSetChiralitySupport(3 - getSelectedIndex());
    }
}
