/*
 * Builds a Reaxys search dialog with a choice between full structure and substructure search above
 * the default confidentiality alert. Every constructor groups the two buttons, so only one can be
 * selected, and preselects full structure. buildContentPanel only lays out the existing buttons,
 * so the selection survives a rebuild of the content.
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

public class ReaxysDialog extends AbstractDialog {

    private JRadioButton fullStructure = new JRadioButton("Full structure search");
    private JRadioButton substructure = new JRadioButton("Substructure search");
    private ButtonGroup buttonGroup = new ButtonGroup();

    private static final int ALERT_WIDTH = 350;

    public ReaxysDialog(Dialog dialog) {
        super(dialog);
        buttonGroup.add(fullStructure);
        buttonGroup.add(substructure);
        fullStructure.setSelected(true);
    }

    public ReaxysDialog(Dialog dialog, String title) {
        super(dialog, title);
        buttonGroup.add(fullStructure);
        buttonGroup.add(substructure);
        fullStructure.setSelected(true);
    }

    public ReaxysDialog(Dialog dialog, String title, boolean modal) {
        super(dialog, title, modal);
        buttonGroup.add(fullStructure);
        buttonGroup.add(substructure);
        fullStructure.setSelected(true);
    }

    public ReaxysDialog(Frame frame) {
        super(frame);
        buttonGroup.add(fullStructure);
        buttonGroup.add(substructure);
        fullStructure.setSelected(true);
    }

    public ReaxysDialog(Frame frame, String title) {
        super(frame, title);
        buttonGroup.add(fullStructure);
        buttonGroup.add(substructure);
        fullStructure.setSelected(true);
    }

    public ReaxysDialog(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
        buttonGroup.add(fullStructure);
        buttonGroup.add(substructure);
        fullStructure.setSelected(true);
    }

    @Override
    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    @Override
    protected JComponent buildContentPanel() {
        // A vertical box of the two buttons under an etched "Search type" title.
        JPanel searchPanel = new JPanel();
        searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.Y_AXIS));
        searchPanel.add(fullStructure);
        searchPanel.add(substructure);
        Border borderLine = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        searchPanel.setBorder(BorderFactory.createTitledBorder(borderLine, "Search type"));

        JPanel alertPanel = new DefaultConfidentialityPanel(ALERT_WIDTH);

        return StackedPanelFactory.stackVertically(
            searchPanel,
            alertPanel
        );
    }

    /**
     * Returns false for full structure search; the group keeps the two buttons from ever being
     * selected together.
     */
    public boolean isSubstructure() {
        return substructure.isSelected();
    }
}
