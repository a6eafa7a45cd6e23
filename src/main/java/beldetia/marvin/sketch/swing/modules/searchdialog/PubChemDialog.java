/*
 * Builds a PubChem search dialog with four grouped search kinds, a similarity percentage spinner
 * beside the similarity button, and the default confidentiality alert below. buildContentPanel
 * creates the group and the spinner and preselects full structure. getPercentage and getChoice
 * therefore reflect real choices only after it has run. getChoice maps the selected button to the
 * FULL, SIMILARITY, SUBSTRUCTURE or SUPERSTRUCTURE code.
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
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class PubChemDialog extends AbstractDialog {

    private ButtonGroup bg = null;
    private JRadioButton rb1 = new JRadioButton("Full structure search");
    private JRadioButton rb2 = new JRadioButton("Similarity search   percentage:");
    private JRadioButton rb3 = new JRadioButton("Substructure search");
    private JRadioButton rb4 = new JRadioButton("Superstructure search");
    /**
     * Null until buildContentPanel creates the spinner.
     */
    private JSpinner jspin = null;

    public static final int FULL = 0;
    public static final int SIMILARITY = 1;
    public static final int SUBSTRUCTURE = 2;
    public static final int SUPERSTRUCTURE = 3;

    private static final int ALERT_WIDTH = 350;

    public PubChemDialog(Dialog dialog) {
        super(dialog);
    }

    public PubChemDialog(Dialog dialog, String title) {
        super(dialog, title);
    }

    public PubChemDialog(Dialog dialog, String title, boolean modal) {
        super(dialog, title, modal);
    }

    public PubChemDialog(Frame frame) {
        super(frame);
    }

    public PubChemDialog(Frame frame, String title) {
        super(frame, title);
    }

    public PubChemDialog(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
    }

    @Override
    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    @Override
    protected JComponent buildContentPanel() {
        JPanel optionsPanel = new JPanel();
        // Starts at 90 and steps by 1 within 1 to 100 inclusive.
        SpinnerNumberModel snm = new SpinnerNumberModel(90, 1,  100, 1);
        jspin = new JSpinner(snm);
        optionsPanel.setLayout(new BoxLayout(optionsPanel,  BoxLayout.Y_AXIS));
        bg = new ButtonGroup();
        bg.add(rb1);
        bg.add(rb2);
        bg.add(rb3);
        bg.add(rb4);
        optionsPanel.add(rb1);
        // A split pane with no divider and no border places the spinner directly to the right of
        // the similarity button inside the vertical layout.
        JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, rb2,
                                        jspin);
        jsp.setDividerSize(0);
        jsp.setBorder(null);
        optionsPanel.add(jsp);
        optionsPanel.add(rb3);
        optionsPanel.add(rb4);
        rb1.setSelected(true);
        Border borderLine = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        optionsPanel.setBorder(BorderFactory.createTitledBorder(borderLine, "Search options"));

        return StackedPanelFactory.stackVertically(
            optionsPanel,
            new DefaultConfidentialityPanel(ALERT_WIDTH));
    }

    /**
     * The model holds an Integer, so parsing its string gives the same number, 90 by default.
     */
    public int getPercentage() {
        return Integer.parseInt(jspin.getValue().toString());
    }

    /**
     * Checked in button order; any state without rb1, rb2 or rb3 selected returns SUPERSTRUCTURE.
     */
    public int getChoice() {
        if (rb1.isSelected()) {
            return FULL;
        }
        if (rb2.isSelected()) {
            return SIMILARITY;
        }
        if (rb3.isSelected()) {
            return SUBSTRUCTURE;
        }
        return SUPERSTRUCTURE;
    }
}
