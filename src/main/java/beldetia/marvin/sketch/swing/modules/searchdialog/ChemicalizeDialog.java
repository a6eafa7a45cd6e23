/*
 * Builds an OK/Cancel dialog whose content is only the default confidentiality alert, stacked at
 * 350 pixels wide, and maps two radio buttons to the SEARCH and CALCULATION codes that getChoice
 * returns. The buttons are grouped, and rb1 is preselected, only inside createOptionPanel. Before
 * that method runs neither button is selected, so getChoice reports CALCULATION.
 */
package beldetia.marvin.sketch.swing.modules.searchdialog;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class ChemicalizeDialog extends AbstractDialog {

    /**
     * Stays null until createOptionPanel builds the group.
     */
    private ButtonGroup bg = null;
    private JRadioButton rb1 = new JRadioButton("Search");
    private JRadioButton rb2 = new JRadioButton("Calculation");

    public static final int SEARCH = 0;
    public static final int CALCULATION = 1;

    private final int ALERT_WIDTH = 350;

    public ChemicalizeDialog(Dialog dialog) {
        super(dialog);
    }

    public ChemicalizeDialog(Dialog dialog, String title) {
        super(dialog, title);
    }

    public ChemicalizeDialog(Dialog dialog, String title, boolean modal) {
        super(dialog, title, modal);
    }

    public ChemicalizeDialog(Frame frame) {
        super(frame);
    }

    public ChemicalizeDialog(Frame frame, String title) {
        super(frame, title);
    }

    public ChemicalizeDialog(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
    }

    @Override
    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    @Override
    protected JComponent buildContentPanel() {
        return StackedPanelFactory.stackVertically(
            new DefaultConfidentialityPanel(ALERT_WIDTH));
    }

    /**
     * Each call creates a new group holding both buttons, so selecting one deselects the other,
     * and resets the choice to rb1.
     */
    private JPanel createOptionPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        bg = new ButtonGroup();
        bg.add(rb1);
        bg.add(rb2);
        rb1.setSelected(true);
        panel.add(rb1);
        panel.add(rb2);
        Border borderLine = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        panel.setBorder(BorderFactory.createTitledBorder(borderLine, "Search type"));
        return panel;
    }

    /**
     * Any state other than rb1 selected, including no selection, yields CALCULATION.
     */
    public int getChoice() {
        if (rb1.isSelected()) {
            return SEARCH;
        }
        return CALCULATION;
    }
}
