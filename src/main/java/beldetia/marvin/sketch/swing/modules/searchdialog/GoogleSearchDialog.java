/*
 * Builds a dialog for choosing a Google search type and its sources, with the Google notice
 * beneath them. Each constructor groups the three search-type buttons, disables substructure,
 * preselects full structure and both sources, and attaches one shared listener to the two
 * checkboxes. That listener and buildButtonBar both call checkCheckboxSelection, which keeps the
 * OK button enabled only while at least one source is checked. Callers read the result through
 * getSearchOption, isPatentsSearch and isNonPatentSearch.
 */
package beldetia.marvin.sketch.swing.modules.searchdialog;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class GoogleSearchDialog extends AbstractDialog {

    public enum SearchOption {
        FULL, SUBSTRUCTURE, SIMILARITY
    }

    private JRadioButton fullStructure = new JRadioButton("Full structure search");
    private JRadioButton substructure = new JRadioButton("Substructure search");
    private JRadioButton similaritySearch = new JRadioButton("Similarity search");
    private ButtonGroup buttonGroup = new ButtonGroup();
    private JCheckBox patentsSearch = new JCheckBox("Patents");
    private JCheckBox nonPatentSearch = new JCheckBox("Non patent literature");
    /**
     * Field initialisers run before the constructor bodies, so this listener already exists when
     * the checkboxes register it.
     */
    ActionListener listener = new GoogleDialogListener();

    private static final int ALERT_WIDTH = 350;

    public GoogleSearchDialog(Window window) {
        super(window);
        buttonGroup.add(fullStructure);
        buttonGroup.add(substructure);
        buttonGroup.add(similaritySearch);
        // Substructure stays visible in the group, but the user cannot pick it.
        substructure.setEnabled(false);
        fullStructure.setSelected(true);
        patentsSearch.setSelected(true);
        nonPatentSearch.setSelected(true);
        patentsSearch.addActionListener(listener);
        nonPatentSearch.addActionListener(listener);
    }

    public GoogleSearchDialog(Window window, String title) {
        super(window, title);
        buttonGroup.add(fullStructure);
        buttonGroup.add(substructure);
        buttonGroup.add(similaritySearch);
        substructure.setEnabled(false);
        fullStructure.setSelected(true);
        patentsSearch.setSelected(true);
        nonPatentSearch.setSelected(true);
        patentsSearch.addActionListener(listener);
        nonPatentSearch.addActionListener(listener);
    }

    public GoogleSearchDialog(Window window, String title, boolean modal) {
        super(window, title, modal);
        buttonGroup.add(fullStructure);
        buttonGroup.add(substructure);
        buttonGroup.add(similaritySearch);
        substructure.setEnabled(false);
        fullStructure.setSelected(true);
        patentsSearch.setSelected(true);
        nonPatentSearch.setSelected(true);
        patentsSearch.addActionListener(listener);
        nonPatentSearch.addActionListener(listener);
    }

    @Override
    protected JComponent buildButtonBar() {
        JComponent buttonBar = buildOKCancelButtonBar();
        // Runs after the bar is built so the OK state matches the checkbox state from the start.
        checkCheckboxSelection();
        return buttonBar;
    }

    @Override
    protected JComponent buildContentPanel() {      
        Border borderLine = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        
        JPanel radioButtonPanel = new JPanel();
        radioButtonPanel.setLayout(new BoxLayout(radioButtonPanel, BoxLayout.Y_AXIS));
        radioButtonPanel.setBorder(BorderFactory.createTitledBorder(borderLine, "Search type"));
        radioButtonPanel.add(fullStructure);
        radioButtonPanel.add(substructure);
        radioButtonPanel.add(similaritySearch);
        
        JPanel checkBoxPanel = new JPanel();
        checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.Y_AXIS));
        checkBoxPanel.setBorder(BorderFactory.createTitledBorder(borderLine, "Source"));
        checkBoxPanel.add(patentsSearch);
        checkBoxPanel.add(nonPatentSearch);
        
        // This panel hides the more/less link and shows its full text at once.
        JPanel alertPanel = new GoogleConfidentialityPanel(ALERT_WIDTH);
        
        return StackedPanelFactory.stackVertically(
            radioButtonPanel,
            checkBoxPanel,
            alertPanel
        );
    }

    /**
     * Checks the buttons in order; with none selected it falls through to SIMILARITY.
     */
    public SearchOption getSearchOption() {
        if (fullStructure.isSelected()) {
            return SearchOption.FULL;
        }
        if (substructure.isSelected()) {
            return SearchOption.SUBSTRUCTURE;
        }
        return SearchOption.SIMILARITY;
    }

    public boolean isPatentsSearch() {
        return patentsSearch.isSelected();
    }

    public boolean isNonPatentSearch() {
        return nonPatentSearch.isSelected();
    }

    /**
     * Works on the root pane's default button and returns without change if none is set. For
     * example, unchecking Patents while Non patent literature stays checked keeps OK enabled;
     * unchecking both disables it.
     */
    private void checkCheckboxSelection() {
        JButton okButton = getRootPane().getDefaultButton();
        if (okButton == null) {
            return;
        }
        okButton.setEnabled(patentsSearch.isSelected() || nonPatentSearch.isSelected());
    }

    private class GoogleDialogListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            checkCheckboxSelection();
        }
    }
}
