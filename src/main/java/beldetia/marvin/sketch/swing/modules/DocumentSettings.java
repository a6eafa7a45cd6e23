/*
 * Shows a modal-style dialog for editing a sketch document's title, page size, multipage flag,
 * page grid and margins, and writes the choices back on OK. The constructor caches the document's
 * page settings and main molecule, then buildDialog lays out the sub-panels and fills them through
 * setValues; show refills them from the stored settings before each display. Field edits are
 * checked on focus loss and reverted to the stored value when invalid. Nothing reaches the
 * PageSettings until applySettings runs, so Cancel only hides the dialog. Margins are shown
 * divided by 4.2, with top and bottom also negated.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.DocumentSettingsConstants;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Represents the Document Settings dialog of the Sketch panel. Enables the
 * user to display this dialog. Implements all functionalities of the
 * dialog.
 *
 */
public class DocumentSettings implements ActionListener, FocusListener, ItemListener {

    /**
     * Owned by this object, created once in the constructor and reused by every show call.
     */
    private final JDialog dialog;
    private final SketchPanel sketchPanel;
    private final Action okAction;
    private final Action cancelAction;
    
    /**
     * The document whose PageSettings object is edited in place by applySettings.
     */
    private final MDocument document;
    /**
     * Main molecule graph cast to Molecule at construction; used only to prefill the title field.
     */
    private final Molecule molecule;
    private final PageSettings pageSettings;
    private final SketchCanvas sketchCanvas;
    
    /**
     * Input fields are assigned while the sub-panels are built, so they stay null until
     * buildDialog has run.
     */
    private JTextField rowCountTextField;
    private JTextField columnCountTextField;
    private JTextField leftTextField;
    private JTextField rightTextField;
    private JTextField topTextField;
    private JTextField bottomTextField;
    private JComboBox comboBox;
    private JCheckBox checkBox;
    private JTextField titleTextField;

    /**
     * Assigned once in the static block; it stays null when the bundle cannot be loaded.
     */
    private static final ResourceBundle RESOURCES;
    
    /**
     * Captured once, when the class is initialized; no code in this class reads it.
     */
    public static final LookAndFeel DEFAULT_LOOKANDFEEL =
            UIManager.getLookAndFeel();
    
    static {
        ResourceBundle rc = null;
        try {
            // Loads the bundle under this class's fully qualified name; a MissingResourceException
            // is reported on stderr instead of failing class initialization.
            rc = MolPanel.getResourceBundle(DocumentSettings.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("DocumentSettings.properties not found");
        }
        RESOURCES = rc;
    }
    
    /**
     * Creates a Document Setting object for a given sketch panel.
     * 
     * @param sketchPanel a Sketch panel which document settings we would like
     * to show
     * @param sketchCanvas a canvas which contains the document whose settings we
     * would like to change
     * @param document document to show the settings of.
     */
    public DocumentSettings(
            final SketchPanel sketchPanel,
            final SketchCanvas sketchCanvas,
            final MDocument document) {
        this.sketchPanel = sketchPanel;
        this.sketchCanvas = sketchCanvas;
        this.document = document;
        // The cast throws ClassCastException if the main graph is not a Molecule, while a null
        // graph passes through and is handled in setValues.
        molecule = (Molecule) document.getMainMoleculeGraph();
        pageSettings = document.getPageSettings();
        
        // Both actions must exist before buildDialog, because addOkCancelPanel builds the buttons
        // from them.
        okAction = createAction("ok");
        cancelAction = createAction("cancel");

        // The dialog is owned by the window that contains the sketch panel, so it is positioned
        // and stacked with that window.
        dialog = new JDialog(SwingUtilities.getWindowAncestor(sketchPanel));
        buildDialog();
    }
    
    /**
     * Shows this dialog on the screen.
     */
    public void show() {
        // Reloads every field from the stored settings, so edits left by a previous Cancel are not
        // shown again.
        setValues();
        dialog.setLocationRelativeTo(sketchPanel);
        dialog.setVisible(true);
    }
    
    /**
     * Copies the stored settings into the widgets; grid and margin fields are editable only while
     * multipage presentation is enabled.
     */
    private void setValues() {
        if (molecule != null) {
            titleTextField.setText(molecule.getName());
        }
        
        // page size
        setComboBoxValues();
        // Runs after the selection step, so on the first call from buildDialog the selection is
        // attempted while the combo box still holds no items.
        setComboBoxSelection();
        
        // height and width
        rowCountTextField.setText(String.valueOf(pageSettings.getRowCount()));
        // Example: with getRowCount() returning 2 and multipage disabled, the field shows "2" but
        // rejects typing.
        rowCountTextField.setEditable(pageSettings.isEnabled());
        columnCountTextField.setText(
                String.valueOf(pageSettings.getColumnCount()));
        columnCountTextField.setEditable(pageSettings.isEnabled());
        
        // margins
        leftTextField.setText(String.valueOf(
                pageSettings.getLeftMargin() / 4.2));
        // Displayed margin is the stored value divided by 4.2; for example, a stored 21.0 shows as
        // 5.0.
        leftTextField.setEditable(pageSettings.isEnabled());
        rightTextField.setText(String.valueOf(
                pageSettings.getRightMargin() / 4.2));
        rightTextField.setEditable(pageSettings.isEnabled());
        // Top and bottom use -4.2, so a stored top margin of -21.0 shows as 5.0; applySettings
        // multiplies by -4.2 to reverse this.
        topTextField.setText(String.valueOf(
                pageSettings.getTopMargin() / -4.2));
        topTextField.setEditable(pageSettings.isEnabled());
        bottomTextField.setText(String.valueOf(
                pageSettings.getBottomMargin() / -4.2));
        bottomTextField.setEditable(pageSettings.isEnabled());
        
        // multipage presetation
        checkBox.setSelected(pageSettings.isEnabled());
    }
    
    /**
     * Despite its name, this fills the combo box with the localized paper names; the early return
     * keeps repeated show calls from adding duplicates.
     */
    private void setComboBoxSelection() {
        // the page sizes are added only once
        if (comboBox.getItemCount() > 0) {
            return;
        }
        ResourceBundle rc = RESOURCES;
        // Item order matches the MOL_XPOS/MOL_YPOS indices 0 to 7 used by setComboBoxValues and
        // applySettings.
        String[] sizeStrings = new String[]{
            rc.getString("LETTER"),
            rc.getString("A0"),
            rc.getString("A1"),
            rc.getString("A2"),
            rc.getString("A3"),
            rc.getString("A4"),
            rc.getString("A5"),
            rc.getString("B5")
        };
        for (String s : sizeStrings) {
            comboBox.addItem(s);
        }
        
    }

    /**
     * Selects the entry whose width exactly equals a MOL_XPOS value. When the width matches none
     * of them, the selection is cleared.
     */
    private void setComboBoxValues() {
        ResourceBundle rc = RESOURCES;
        // The exact == comparison means a width that differs even slightly from every table entry
        // falls through to the cleared selection.
        if (pageSettings.getWidth() ==
                DocumentSettingsConstants.MOL_XPOS[0]) {
            comboBox.setSelectedItem(rc.getString("LETTER"));
        } else if (pageSettings.getWidth() ==
                DocumentSettingsConstants.MOL_XPOS[1]) {
            comboBox.setSelectedItem(rc.getString("A0"));
        } else if (pageSettings.getWidth() ==
                DocumentSettingsConstants.MOL_XPOS[2]) {
            comboBox.setSelectedItem(rc.getString("A1"));
        } else if (pageSettings.getWidth() ==
                DocumentSettingsConstants.MOL_XPOS[3]) {
            comboBox.setSelectedItem(rc.getString("A2"));
        } else if (pageSettings.getWidth() ==
                DocumentSettingsConstants.MOL_XPOS[4]) {
            comboBox.setSelectedItem(rc.getString("A3"));
        } else if (pageSettings.getWidth() ==
                DocumentSettingsConstants.MOL_XPOS[5]) {
            comboBox.setSelectedItem(rc.getString("A4"));
        } else if (pageSettings.getWidth() ==
                DocumentSettingsConstants.MOL_XPOS[6]) {
            comboBox.setSelectedItem(rc.getString("A5"));
        } else if (pageSettings.getWidth() ==
                DocumentSettingsConstants.MOL_XPOS[7]) {
            comboBox.setSelectedItem(rc.getString("B5"));
        } else {
            // Index -1 leaves no item selected, which applySettings reads as "keep the current
            // page size".
            comboBox.setSelectedIndex(-1);
        }
        
    }
    
    /**
     * The id is also the key for the button label in MolPanel.GRESOURCES, and this object is
     * registered as the action's listener.
     */
    private Action createAction(final String id) {
        DelegatingAction result = new DelegatingAction(
                id,
                MolPanel.GRESOURCES.getString(id));
        result.addActionListener(this);
        return result;
    }
    
    /**
     * Builds a two-row content pane: the settings panel stretches in both directions, and the
     * button row below it only fills horizontally.
     */
    private void buildDialog() {
        ResourceBundle rc = RESOURCES;
        dialog.setTitle(rc.getString("documentSettings"));
        Container contentPane = dialog.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        contentPane.setLayout(gbl);
        
        // gridy is incremented before each row is placed, so the settings panel and the button
        // panel land on consecutive rows.
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        // addSettingsPanel adds the panel to the content pane itself and returns it, so the
        // constraints can be attached here.
        gbl.setConstraints(addSettingsPanel(), gbc);
        
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.top = 2;
        gbc.insets.bottom = 1;
        // Zero vertical weight keeps extra height in the settings row and leaves the buttons at
        // their preferred height.
        gbc.weighty = 0;
        gbc.gridy++;
        gbl.setConstraints(addOkCancelPanel(), gbc);
        
        // Values are filled before pack so the dialog is sized against real content.
        setValues();
        dialog.pack();
    }

    /**
     * The sub-panels are created in one order but stacked top to bottom as title, type, grid,
     * size, margins.
     */
    private JPanel addSettingsPanel() {
        JPanel panel = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        
        // A fresh GridBagConstraints starts with gridy RELATIVE (-1), so the first increment gives
        // row 0 and the five panels take rows 0 to 4.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.right = 10;
        gbc.insets.left = 10;
        
        // Creation order matters: the checkbox from the type panel exists before the grid and
        // margin fields, which is why setField tolerates null fields.
        JPanel sizePanel = createDocumentSizePanel();
        JPanel titlePanel = createTitlePanel();
        JPanel pageTypePanel = createDocumentTypePanel();
        JPanel gridPanel = createDocumentGridPanel();
        JPanel marginsPanel = createMarginsPanel();
        
        gbc.gridy++;
        panel.add(titlePanel);
        gbl.setConstraints(titlePanel, gbc);
        
        gbc.gridy++;
        panel.add(pageTypePanel);
        gbl.setConstraints(pageTypePanel, gbc);
        
        gbc.gridy++;
        panel.add(gridPanel);
        gbl.setConstraints(gridPanel, gbc);
        
        gbc.gridy++;
        panel.add(sizePanel);
        gbl.setConstraints(sizePanel, gbc);
        
        gbc.gridy++;
        panel.add(marginsPanel);
        gbl.setConstraints(marginsPanel, gbc);
        
        dialog.getContentPane().add(panel);
        return panel;
    }
    
    private JPanel createTitlePanel() {
        ResourceBundle rc = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(rc.getString("documentTitle"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 5;
        gbl.setConstraints(
                panel.add(new JLabel(rc.getString("title") + ":")),
                gbc);
        
        // The title field also gets this focus listener, but focusLost applies no check to it.
        panel.add(titleTextField = new JTextField(15));
        titleTextField.addFocusListener(this);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridx++;
        gbl.setConstraints(titleTextField, gbc);
        
        return panel;
    }
    
    /**
     * Lays the four margin fields out in a two-by-two grid: left and right on the first row, top
     * and bottom on the next, each label directly before its field.
     */
    private JPanel createMarginsPanel() {
        ResourceBundle rc = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(rc.getString("margins"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 5;
        gbl.setConstraints(
                panel.add(new JLabel(rc.getString("left") + ":")),
                gbc);
        
        panel.add(leftTextField = new JTextField(5));
        leftTextField.addFocusListener(this);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridx++;
        gbl.setConstraints(leftTextField, gbc);
        
        gbc.gridx++;
        gbl.setConstraints(
                panel.add(new JLabel(rc.getString("right") + ":")),
                gbc);
        
        panel.add(rightTextField = new JTextField(5));
        rightTextField.addFocusListener(this);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridx++;
        gbl.setConstraints(rightTextField, gbc);
        
        // Weights are reset before the second row, so its first label does not take the stretch
        // set for the fields.
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridx = 0;
        gbc.gridy++;
        gbl.setConstraints(
                panel.add(new JLabel(rc.getString("top") + ":")),
                gbc);
        
        panel.add(topTextField = new JTextField(5));
        topTextField.addFocusListener(this);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridx++;
        gbl.setConstraints(topTextField, gbc);
        
        gbc.gridx++;
        gbl.setConstraints(
                panel.add(new JLabel(rc.getString("bottom") + ":")),
                gbc);
        
        panel.add(bottomTextField = new JTextField(5));
        bottomTextField.addFocusListener(this);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridx++;
        gbl.setConstraints(bottomTextField, gbc);
        
        return panel;
    }
    
    /**
     * The panel is added to the content pane here and returned so buildDialog can set its
     * constraints.
     */
    private Component addOkCancelPanel() {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        
        panel.add(new JButton(okAction));
        panel.add(new JButton(cancelAction));
        
        return panel;
    }
    
    private JPanel createDocumentTypePanel() {
        ResourceBundle rc = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(rc.getString("documentType"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 5;
        // Item events from this checkbox drive itemStateChanged, which enables or disables the
        // grid and margin fields.
        checkBox = new JCheckBox();
        checkBox.addItemListener(this);
        // itemStateChanged matches the checkbox by identity, not by this command string.
        checkBox.setActionCommand("checkBox");
        checkBox.setText(RESOURCES.getString("multipageDocument"));
        panel.add(checkBox);
        gbl.setConstraints(checkBox, gbc);
        
        return panel;
    }
    
    /**
     * Height and width here are the row count and column count of the page grid, each followed by
     * a "pages" label.
     */
    private JPanel createDocumentGridPanel() {
        ResourceBundle rc = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(rc.getString("documentGrid"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 5;
        gbl.setConstraints(
                panel.add(new JLabel(rc.getString("height") + ":")),
                gbc);
        
        panel.add(rowCountTextField = new JTextField(5));
        rowCountTextField.addFocusListener(this);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridx++;
        gbl.setConstraints(rowCountTextField, gbc);
        
        gbc.gridx++;
        gbl.setConstraints(
                panel.add(new JLabel(rc.getString("Settings.pages"))),
                gbc);
        
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridx = 0;
        gbc.gridy++;
        gbl.setConstraints(
                panel.add(new JLabel(rc.getString("width") + ":")),
                gbc);
        
        panel.add(columnCountTextField = new JTextField(5));
        columnCountTextField.addFocusListener(this);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridx++;
        gbl.setConstraints(columnCountTextField, gbc);
        
        gbc.gridx++;
        gbl.setConstraints(
                panel.add(new JLabel(rc.getString("Settings.pages"))),
                gbc);
        
        return panel;
    }
    
    private JPanel createDocumentSizePanel() {
        ResourceBundle rc = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(rc.getString("documentSize"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;
        gbl.setConstraints(
                panel.add(new JLabel(rc.getString("pageSize") + ":")),
                gbc);
        
        comboBox = new JComboBox();
        // Combo box selections also reach actionPerformed, where they fail the Action source check
        // and are ignored; the selection is read only when OK is applied.
        comboBox.addActionListener(this);
        panel.add(comboBox);
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridx++;
        gbl.setConstraints(comboBox, gbc);
        
        return panel;
    }
    public void focusGained(FocusEvent e) {
    }
    
    /**
     * Reverts an invalid edit when a field loses focus: row and column counts must parse as
     * integers of at least 1, and margins as doubles greater than 0. Example: "0" or "abc" in the
     * row field is replaced by the stored row count.
     */
    public void focusLost(FocusEvent event) {
        Object src = event.getSource();
        if (src instanceof JTextField) {
            JTextField t = (JTextField) src;
            // Identity comparison against the cached field references picks the rule to apply; any
            // other text field, such as the title, is left alone.
            if (t == rowCountTextField || t == columnCountTextField) {
                try {
                    int i = Integer.valueOf(t.getText());
                    if (i < 1) {
                        setOldIntValue(t);
                    }
                } catch (NumberFormatException ex) {
                    setOldIntValue(t);
                }
            } else if (t == leftTextField || t == rightTextField
                    || t == topTextField || t == bottomTextField) {
                try {
                    double d = Double.valueOf(t.getText());
                    // Zero counts as invalid here, so a margin can never be set to 0 through the
                    // dialog.
                    if (d <= 0) {
                        setOldDoubleValue(t);
                    }
                } catch (NumberFormatException ex) {
                    setOldDoubleValue(t);
                }
            }
        }
    }
    
    /**
     * Restores the value derived from the stored settings, not the last valid text typed, using
     * the same 4.2 and -4.2 scaling as setValues.
     */
    private void setOldDoubleValue(JTextField t) {
        String oldValue = null;
        if (t == leftTextField) {
            oldValue = Double.toString(
                    pageSettings.getLeftMargin() / 4.2);
        } else if (t == rightTextField) {
            oldValue = Double.toString(
                    pageSettings.getRightMargin() / 4.2);
        } else if (t == topTextField) {
            oldValue = Double.toString(pageSettings.getTopMargin() /
                                       -4.2);
        } else if (t == bottomTextField) {
            oldValue = Double.toString(
                    pageSettings.getBottomMargin() / -4.2);
        }
        t.setText(oldValue);
    }
    
    /**
     * Any field other than the two count fields would receive null text, which JTextField shows as
     * empty.
     */
    private void setOldIntValue(JTextField t) {
        String oldValue = null;
        if (t == rowCountTextField) {
            oldValue = Integer.toString(pageSettings.getRowCount());
        } else if (t == columnCountTextField) {
            oldValue = Integer.toString(pageSettings.getColumnCount());
        }
        t.setText(oldValue);
    }
    
    /**
     * Only events whose source is an Action are handled; the command string then selects OK or
     * Cancel.
     */
    public void actionPerformed(ActionEvent ev) {
        Object t = ev.getSource();
        if (t instanceof Action) {
            String cmd = ev.getActionCommand();
            if (cmd.equals("ok")) {
                preformOkAction();
            } else if (cmd.equals("cancel")) {
                // Cancel just hides the dialog; the stored settings are untouched, and show
                // reloads them.
                dialog.setVisible(false);
            }
        }
    }
    
    private void preformOkAction() {
        applySettings();
    }
    
    /**
     * Writes the dialog state into the shared PageSettings and then refreshes the canvas, status
     * bar and pages menu of the sketch panel.
     */
    private void applySettings() {
        // setting molecule title
        setDocumentTitleIfPossible();
            
        // setting page size
        String selectedPaper = comboBox.getSelectedIndex() < 0
                ? "" : (String) comboBox.getSelectedItem();
        // When no item is selected, the paper string is empty; the chain below then leaves width
        // and height unchanged unless one of the names matches it.
        ResourceBundle rc = RESOURCES;
        if (selectedPaper.equals(rc.getString("LETTER"))) {
            pageSettings.setWidth(DocumentSettingsConstants.MOL_XPOS[0]);
            pageSettings.setHeight(DocumentSettingsConstants.MOL_YPOS[0]);
        } else if (selectedPaper.equals(rc.getString("A0"))) {
            pageSettings.setWidth(DocumentSettingsConstants.MOL_XPOS[1]);
            pageSettings.setHeight(DocumentSettingsConstants.MOL_YPOS[1]);
        } else if (selectedPaper.equals(rc.getString("A1"))) {
            pageSettings.setWidth(DocumentSettingsConstants.MOL_XPOS[2]);
            pageSettings.setHeight(DocumentSettingsConstants.MOL_YPOS[2]);
        } else if (selectedPaper.equals(rc.getString("A2"))) {
            pageSettings.setWidth(DocumentSettingsConstants.MOL_XPOS[3]);
            pageSettings.setHeight(DocumentSettingsConstants.MOL_YPOS[3]);
        } else if (selectedPaper.equals(rc.getString("A3"))) {
            pageSettings.setWidth(DocumentSettingsConstants.MOL_XPOS[4]);
            pageSettings.setHeight(DocumentSettingsConstants.MOL_YPOS[4]);
        } else if (selectedPaper.equals(rc.getString("A4"))) {
            pageSettings.setWidth(DocumentSettingsConstants.MOL_XPOS[5]);
            pageSettings.setHeight(DocumentSettingsConstants.MOL_YPOS[5]);
        } else if (selectedPaper.equals(rc.getString("A5"))) {
            pageSettings.setWidth(DocumentSettingsConstants.MOL_XPOS[6]);
            pageSettings.setHeight(DocumentSettingsConstants.MOL_YPOS[6]);
        } else if (selectedPaper.equals(rc.getString("B5"))) {
            pageSettings.setWidth(DocumentSettingsConstants.MOL_XPOS[7]);
            pageSettings.setHeight(DocumentSettingsConstants.MOL_YPOS[7]);
        }
        
        // setting other params of multipage presentation
        // setting multipage presentation on/off:
        if (checkBox.isSelected()) {
            pageSettings.setEnabled(true);
            // The text is parsed again here, so a value that was never checked on focus loss can
            // still throw NumberFormatException.
            pageSettings.setRowCount(
                    Integer.parseInt(rowCountTextField.getText()));
            pageSettings.setColumnCount(
                    Integer.parseInt(columnCountTextField.getText()));
            // Reverses the display scaling: a typed 5.0 is stored as 21.0, while top and bottom
            // become -21.0.
            pageSettings.setLeftMargin(
                    (Double.parseDouble(leftTextField.getText())) *
                    4.2);
            pageSettings.setRightMargin(
                    (Double.parseDouble(rightTextField.getText())) *
                    4.2);
            pageSettings.setTopMargin(
                    (Double.parseDouble(topTextField.getText())) *
                    -4.2);
            pageSettings.setBottomMargin(
                    (Double.parseDouble(bottomTextField.getText())) *
                    -4.2);
        } else {
            pageSettings.setEnabled(false);
        }
        
        // The edited object is set back on the document even though it is the same instance that
        // was changed in place.
        document.setPageSettings(pageSettings);
        // The dialog is hidden before the repaint and updates so the canvas redraws with the new
        // page layout.
        dialog.setVisible(false);
        sketchCanvas.repaint();
        sketchPanel.updateCanvas();
        sketchPanel.updateStatusBar();
        sketchPanel.updatePagesMenu();
    }
    
    /**
     * Reads the main molecule graph again at apply time instead of using the cached field, and
     * renames it only if it is a Molecule.
     */
    private void setDocumentTitleIfPossible() {
        if (titleTextField.getText() != null) {
            MoleculeGraph m = document.getMainMoleculeGraph();
            if ((m != null) && (m instanceof Molecule)) {
                ((Molecule) m).setName(titleTextField.getText());
            }
        }
    }
    
    public void itemStateChanged(ItemEvent e) {
        Object source = e.getItemSelectable();
        if (source == checkBox) {
            applyCheckBoxStateChange();
        }
    }
    
    /**
     * Unchecking reloads every grid and margin field from the stored settings and locks it, which
     * discards pending edits. Checking reloads and unlocks the fields, showing 1 for a stored
     * count of 0 so the field passes the at-least-1 rule in focusLost.
     */
    private void applyCheckBoxStateChange() {
        if (!checkBox.isSelected()) {
            setField(rowCountTextField,
                    String.valueOf(pageSettings.getRowCount()), false);
            setField(columnCountTextField,
                    String.valueOf(pageSettings.getColumnCount()), false);
            setField(leftTextField,
                    String.valueOf(pageSettings.getLeftMargin() / 4.2), false);
            setField(rightTextField,
                    String.valueOf(pageSettings.getRightMargin() / 4.2), false);
            setField(topTextField,
                    String.valueOf(pageSettings.getTopMargin() / -4.2), false);
            setField(bottomTextField,
                    String.valueOf(pageSettings.getBottomMargin() / -4.2), false);
        } else {
            if (pageSettings.getColumnCount() == 0) {
                setField(columnCountTextField, "1", true);
            } else {
                setField(columnCountTextField,
                        String.valueOf(pageSettings.getColumnCount()), true);
            }
            
            if (pageSettings.getRowCount() == 0) {
                setField(rowCountTextField, "1", true);
            } else {
            setField(rowCountTextField,
                    String.valueOf(pageSettings.getRowCount()), true);
            }
            setField(leftTextField,
                    String.valueOf(pageSettings.getLeftMargin() / 4.2), true);
            setField(rightTextField,
                    String.valueOf(pageSettings.getRightMargin() / 4.2), true);
            setField(topTextField,
                    String.valueOf(pageSettings.getTopMargin() / -4.2), true);
            setField(bottomTextField,
                    String.valueOf(pageSettings.getBottomMargin() / -4.2), true);            
        }
    }
    
    /**
     * The null guard covers calls made before the grid and margin panels have created their
     * fields.
     */
    private void setField(final JTextField textField,
            final String text, final boolean editable) {
        if (textField != null) {
            textField.setText(text);
            textField.setEditable(editable);
        }
    }
}
