/*
 * Builds and runs a preferences form with these controls: where file dialogs start (startup
 * folder, last folder or a custom folder), four check boxes, the recent-file list size and two
 * service URLs. createAndInitializeComponent stores the settings object to write to and builds the
 * form, whose starting values come from the MolPanel's own settings. The radio buttons and the
 * browse button share one inner listener that enables, clears or fills the folder field. Nothing
 * is stored until handleOkAction copies every widget into userSettings. Cancel and
 * restore-defaults reset the widgets through setGUIStateFrom, so the form must be built before any
 * handle method runs.
 */
package beldetia.marvin.common.swing.modules.preferences;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.spi.ui.AbstractConfigurationPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.view.swing.ViewPanel;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

public class SaveLoadPanel extends AbstractConfigurationPanel {

    private static final ResourceBundle RESOURCES;
    static {
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(SaveLoadPanel.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("Preferences.properties not found");
        }
        RESOURCES = rc;
    }

    /**
     * This is the target of handleOkAction and the source of snapshots for cancel and
     * restore-defaults. It is null until createAndInitializeComponent assigns it.
     */
    private UserSettings userSettings;
    /**
     * The form's starting values and the browse and custom-folder handlers read from this panel's
     * settings, not from userSettings. Its type (ViewPanel or not) decides which recent-file size
     * is shown and saved.
     */
    private final MolPanel molPanel;
    private JSpinner recentFileEntriesSpinner;
    private JTextField imageImportServiceURLTextField;
    private JTextField nameIOServiceURLTextField;
    private JTextField locationTextField;
    private JButton saveBrowseButton;
    private JCheckBox saveLoadGUISettings_CB;
    private JCheckBox saveLoadZoomFactor_CB;
    private JCheckBox loadZoomToScaffold_CB;
    private JCheckBox saveBOM;

    /**
     * Grouping the three buttons lets at most one of them be selected. handleOkAction reads the
     * group's selection to find the chosen mode.
     */
    ButtonGroup locationRBGroup;
    private JRadioButton locationStartup;
    private JRadioButton locationLast;
    private JRadioButton locationCustom;

    public SaveLoadPanel(MolPanel panel) {
        molPanel = panel;
    }

    @Override
    public int getOrder() {
        return 5;
    }

    @Override
    public String getName() {
        return "Save";
    }

    @Override
    public String getVisibleName() {
        // The bundle key is the internal name "Save", so renaming getName also changes which label
        // is looked up.
        return RESOURCES.getString(getName());
    }

    @Override
    public JComponent createAndInitializeComponent(UserSettings settings,
                                                   Map<Integer, DelegatingAction> uiActions) {
        userSettings = settings;
        registerActionHandlers(uiActions);
        return createSavePanel();
    }

    /**
     * Places titles in column 1, controls in column 3 and the browse button in column 5.
     * Components sit only on odd rows; the 3dlu rows between them are gaps.
     */
    private JPanel createSavePanel(){
        final DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
        final CellConstraints cc = new CellConstraints();
        final UserSettings settings = molPanel.getUserSettings();

        JPanel panel = new JPanel();
        // The panel is passed in so the browse dialog opens relative to it.
        SaveLoadActionListener listener = new SaveLoadActionListener(panel);
        panel.setName("save");
        panel.setBorder(Borders.TABBED_DIALOG);
        panel.setLayout(new FormLayout(
                "default, left:pref, fill:default:grow, left:default, default",
                "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, "
                + "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref,"));

        final JLabel defaultLocationTitle =
                compFactory.createTitle(RESOURCES.getString("Save.defaultLocation"));
        panel.add(defaultLocationTitle, cc.xy(1, 1));

        // Filled from the stored folder first. The radio button blocks below then clear or refill
        // it to match the stored mode.
        locationTextField = new JTextField();
        if (settings.getLoadWorkingDir() != null) {
            locationTextField.setText(settings.getLoadWorkingDir().getAbsolutePath());
        } else {
            locationTextField.setText("");
        }
        panel.add(locationTextField, cc.xy(3, 7));

        saveBrowseButton = new JButton(RESOURCES.getString("Save.browseButton"));
        saveBrowseButton.setName("saveBrowseButton");
        saveBrowseButton.setActionCommand("saveBrowseButton");
        saveBrowseButton.addActionListener(listener);

        panel.add(saveBrowseButton, cc.xy(5, 7));

        locationStartup = new JRadioButton();
        locationStartup.setText(RESOURCES.getString("Save.startup"));
        locationStartup.setActionCommand("saveStartupLocation");
        // If the stored mode matches none of the three commands, no button is selected and the
        // field stays enabled. handleOkAction then keeps the stored mode and folder.
        if ("saveStartupLocation".equals(settings.getLoadSaveLocation())) {
            locationStartup.setSelected(true);
            locationTextField.setEnabled(false);
            locationTextField.setEditable(false);
            saveBrowseButton.setEnabled(false);
            locationTextField.setText("");
        }
        locationStartup.addActionListener(listener);
        panel.add(locationStartup, cc.xy(3, 1));

        locationLast = new JRadioButton();
        locationLast.setText(RESOURCES.getString("Save.lastLocation"));
        locationLast.setActionCommand("saveLastLocation");
        if ("saveLastLocation".equals(settings.getLoadSaveLocation())) {
            locationLast.setSelected(true);
            locationTextField.setEnabled(false);
            locationTextField.setEditable(false);
            locationTextField.setText("");
            saveBrowseButton.setEnabled(false);
        }
        locationLast.addActionListener(listener);
        panel.add(locationLast, cc.xy(3, 3));

        locationCustom = new JRadioButton();
        locationCustom.setText(RESOURCES.getString("Save.customDir"));
        locationCustom.setActionCommand("saveCustomLocation");
        if ("saveCustomLocation".equals(settings.getLoadSaveLocation())) {
            locationCustom.setSelected(true);
            locationTextField.setEnabled(true);
            locationTextField.setEditable(true);
            saveBrowseButton.setEnabled(true);
            if (settings.getLoadWorkingDir() != null) {
                locationTextField.setText(settings.getLoadWorkingDir().getAbsolutePath());
            } else {
                locationTextField.setText("");
            }
        }
        locationCustom.addActionListener(listener);
        panel.add(locationCustom, cc.xy(3, 5));

        // Buttons are marked selected before they join the group. This is harmless because at most
        // one was selected above.
        locationRBGroup = new ButtonGroup();
        locationRBGroup.add(locationStartup);
        locationRBGroup.add(locationLast);
        locationRBGroup.add(locationCustom);

        final JComponent saveControlLabel =
                compFactory.createTitle(RESOURCES.getString("Save.saveSettingsIntoMRV"));
        panel.add(saveControlLabel, cc.xy(1, 9));

        boolean isChecked = settings.getSaveGUIPropertiesInMRV();
        saveLoadGUISettings_CB = new JCheckBox(
                RESOURCES.getString("Save.saveLoadGUISettings_CB"),
                isChecked);
        saveLoadGUISettings_CB.setEnabled(true);
        saveLoadGUISettings_CB.setActionCommand("saveLoadGUISettings");
        // The listener has no branch for this command or the other three check box commands, so
        // ticking a box changes nothing until OK.
        saveLoadGUISettings_CB.addActionListener(listener);
        panel.add(saveLoadGUISettings_CB, cc.xy(3, 9));

        isChecked = settings.getSaveLoadZoomFactorToMRV();
        saveLoadZoomFactor_CB = new JCheckBox(
                RESOURCES.getString("Save.saveLoadZoomFactor_CB"),
                isChecked);
        saveLoadZoomFactor_CB.setEnabled(true);
        panel.add(saveLoadZoomFactor_CB, cc.xy(3, 11));
        saveLoadZoomFactor_CB.setActionCommand("saveLoadZoomFactor");
        saveLoadZoomFactor_CB.addActionListener(listener);

        isChecked = settings.isZoomToScaffoldOnLoad();
        loadZoomToScaffold_CB = new JCheckBox(
                RESOURCES.getString("Save.loadZoomToScaffold_CB"),
                isChecked);
        loadZoomToScaffold_CB.setEnabled(true);
        panel.add(loadZoomToScaffold_CB, cc.xy(3, 13));
        loadZoomToScaffold_CB.setActionCommand("loadZoomToScaffold");
        loadZoomToScaffold_CB.addActionListener(listener);

        isChecked = settings.isSaveBOM();
        saveBOM = new JCheckBox(RESOURCES.getString("Save.writeBOM_CB"), isChecked);
        saveBOM.setEnabled(true);
        panel.add(saveBOM, cc.xy(3, 15));
        saveBOM.setActionCommand("saveBOM");
        saveBOM.addActionListener(listener);

        final JLabel recentEntriesLabel =
                compFactory.createTitle(RESOURCES.getString("Save.recentEntries_Label"));
        panel.add(recentEntriesLabel, cc.xy(1, 17));

        // The range 1..50 applies to the spinner. A stored size outside it is clamped into the
        // range before the model is built.
        recentFileEntriesSpinner = new JSpinner();
        // Example: a stored size of 80 gives min(50, 80) = 50, then max(1, 50) = 50. A stored size
        // of 0 gives max(1, 0) = 1. Either result is a legal starting value for the model.
        if (molPanel instanceof ViewPanel) {
            recentFileEntriesSpinner.setModel(new SpinnerNumberModel(
                    Math.max(1, Math.min(50, settings.getViewRecentFileListSize())), 1, 50, 1));
        } else {
            recentFileEntriesSpinner.setModel(new SpinnerNumberModel(
                    Math.max(1, Math.min(50, settings.getSketchRecentFileListSize())), 1, 50, 1));
        }
        panel.add(recentFileEntriesSpinner, cc.xy(3, 17));

        final JLabel imageImportServiceURLLabel =
                compFactory.createTitle(RESOURCES.getString("Save.imageImportServiceURL"));
        panel.add(imageImportServiceURLLabel, cc.xy(1, 19));

        imageImportServiceURLTextField = new JTextField();
        if (settings.getImageImportServiceURL() != null
                && !settings.getImageImportServiceURL().isEmpty()) {
            imageImportServiceURLTextField.setText(settings.getImageImportServiceURL());
        } else {
            imageImportServiceURLTextField.setText("http://");
        }
        panel.add(imageImportServiceURLTextField, cc.xy(3, 19));

        final JLabel nameIOServiceURLLabel =
                compFactory.createTitle(RESOURCES.getString("Save.nameIOServiceURL"));
        panel.add(nameIOServiceURLLabel, cc.xy(1, 21));

        nameIOServiceURLTextField = new JTextField();
        if (settings.getNameIOServiceURL() != null && !settings.getNameIOServiceURL().isEmpty()) {
            nameIOServiceURLTextField.setText(settings.getNameIOServiceURL());
        } else {
            nameIOServiceURLTextField.setText("http://");
        }
        panel.add(nameIOServiceURLTextField, cc.xy(3, 21));

        return panel;
    }

    /**
     * Copies every widget into userSettings. Without a selected location radio button the stored
     * location mode and folder are kept.
     */
    @Override
    protected void handleOkAction() {
        super.handleOkAction();

        // The selection is null when no radio button was ever selected, for example when the
        // stored mode matched none of them and the user never clicked one.
        ButtonModel selection = locationRBGroup.getSelection();
        if (selection != null) {
            userSettings.setLoadSaveLocation(selection.getActionCommand());
            // Only the custom mode keeps the typed folder text, and it is stored untrimmed. The
            // startup and last modes store an empty folder.
            if ("saveCustomLocation".equals(selection.getActionCommand())) {
                userSettings.setLoadWorkingDir(locationTextField.getText());
            } else {
                userSettings.setLoadWorkingDir("");
            }
        }

        // The model holds whole numbers between 1 and 50. Going through toString and parseInt
        // turns the Number value into an int.
        int recentFileListSize = Integer.parseInt(recentFileEntriesSpinner.getValue().toString());
        if (molPanel instanceof ViewPanel) {
            userSettings.setViewRecentFileListSize(recentFileListSize);
            ((ViewPanel) molPanel).updateRecentFileListMenu();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    ((ViewPanel) molPanel).getTableSupport().enqueueUpdate();
                }
            });
        } else {
            // Any panel that is not a ViewPanel keeps a separate size and gets no menu or table
            // refresh.
            userSettings.setSketchRecentFileListSize(recentFileListSize);
        }

        userSettings.setSaveGUIPropertiesInMRV(saveLoadGUISettings_CB.isSelected());
        userSettings.setSaveLoadZoomFactorToMRV(saveLoadZoomFactor_CB.isSelected());
        userSettings.setZoomToScaffoldOnLoad(loadZoomToScaffold_CB.isSelected());
        userSettings.setSaveBOM(saveBOM.isSelected());

        // a bare "http://" placeholder means no service URL
        if (!imageImportServiceURLTextField.getText().trim().equals("http://")) {
            userSettings.setImageImportServiceURL(imageImportServiceURLTextField.getText().trim());
        } else {
            userSettings.setImageImportServiceURL("");
        }
        if (!nameIOServiceURLTextField.getText().trim().equals("http://")) {
            userSettings.setNameIOServiceURL(nameIOServiceURLTextField.getText().trim());
        } else {
            userSettings.setNameIOServiceURL("");
        }
    }

    @Override
    protected void handleRestoreDefaultsAction() {
        super.handleRestoreDefaultsAction();

        // Only the widgets are reset here, to the "default" snapshot. The user must still confirm
        // with OK before handleOkAction writes them back.
        setGUIStateFrom(userSettings.asProperties("default"));
    }

    @Override
    protected void handleCancelAction() {
        super.handleCancelAction();

        // The "all" snapshot holds the stored values, so this throws away unsaved edits in the
        // widgets.
        setGUIStateFrom(userSettings.asProperties("all"));
    }

    /**
     * Mirrors the listener's enable and clear rules for the folder field. The sizes must parse as
     * integers, while a missing or non-"true" flag reads as false.
     */
    private void setGUIStateFrom(Properties properties) {
        String location = properties.getProperty("loadSaveLocation");
        if ("saveCustomLocation".equals(location)) {
            locationTextField.setEditable(true);
            locationTextField.setEnabled(true);
            locationTextField.setText(properties.getProperty("loadWorkingDir"));
            saveBrowseButton.setEnabled(true);
            locationCustom.setSelected(true);
        } else {
            // Any mode other than custom or startup, including a missing property, selects the
            // last-folder button. So after a reset exactly one radio button is selected, unlike at
            // first build.
            if ("saveStartupLocation".equals(location)) {
                locationStartup.setSelected(true);
            } else {
                locationLast.setSelected(true);
            }
            locationTextField.setEditable(false);
            locationTextField.setEnabled(false);
            locationTextField.setText("");
            saveBrowseButton.setEnabled(false);
        }
        if (molPanel instanceof ViewPanel) {
            // The key follows the same ViewPanel test as saving, so each kind of panel resets only
            // its own list size.
            recentFileEntriesSpinner.setValue(Integer.parseInt(properties.getProperty("viewRecentFileListSize")));
        } else {
            recentFileEntriesSpinner.setValue(Integer.parseInt(properties.getProperty("sketchRecentFileListSize")));
        }
        imageImportServiceURLTextField.setText(properties.getProperty("imageImportServiceURL"));
        nameIOServiceURLTextField.setText(properties.getProperty("nameIOServiceURL"));
        saveLoadGUISettings_CB.setSelected(Boolean.parseBoolean(properties.getProperty("saveGUIProperties")));
        saveLoadZoomFactor_CB.setSelected(Boolean.parseBoolean(properties.getProperty("saveLoadZoomFactorToMRV")));
        loadZoomToScaffold_CB.setSelected(Boolean.parseBoolean(properties.getProperty("zoomToScaffoldOnLoad")));
        saveBOM.setSelected(Boolean.parseBoolean(properties.getProperty("saveBOM")));
    }

    /**
     * This is an inner class, so it works directly on the outer form's widgets and molPanel.
     */
    private class SaveLoadActionListener implements java.awt.event.ActionListener {

        final javax.swing.JComponent parent;

        public SaveLoadActionListener(final javax.swing.JComponent parent) {
            this.parent = parent;
        }

        @Override
        public void actionPerformed(final java.awt.event.ActionEvent event) {
            final String cmd = event.getActionCommand();
            event.getSource();
            // Both fixed modes disable and clear the folder field, so handleOkAction later stores
            // an empty folder for them.
            if (cmd.equals("saveStartupLocation") || cmd.equals("saveLastLocation")) {
                locationTextField.setEditable(false);
                locationTextField.setEnabled(false);
                locationTextField.setText("");
                saveBrowseButton.setEnabled(false);
            } else if (cmd.equals("saveCustomLocation")) {
                // Choosing custom refills the field from the stored folder, so any text typed
                // earlier is replaced. If the settings or the folder is null, the field is left
                // empty.
                UserSettings settings = molPanel.getUserSettings();
                locationTextField.setEditable(true);
                locationTextField.setEnabled(true);
                if (settings != null && settings.getLoadWorkingDir() != null) {
                    locationTextField.setText(settings.getLoadWorkingDir().getAbsolutePath());
                } else {
                    locationTextField.setText("");
                }
                saveBrowseButton.setEnabled(true);
            } else if (cmd.equals("saveBrowseButton")) {
                UserSettings settings = molPanel.getUserSettings();
                if (settings != null) {
                    // Only directories can be picked. The chooser opens at the stored working
                    // folder, and a null settings object means no dialog is shown.
                    final JFileChooser fc = new JFileChooser();
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fc.setCurrentDirectory(settings.getLoadWorkingDir());
                    final int fcRetVal = fc.showDialog(parent,
                                                       RESOURCES.getString("Save.fileChooserOkButtonText"));
                    // If the dialog is cancelled or closed, the field keeps its previous text.
                    if (fcRetVal == JFileChooser.APPROVE_OPTION) {
                        locationTextField.setText(fc.getSelectedFile().getAbsolutePath());
                    }
                }
            }
        }
    }
}
