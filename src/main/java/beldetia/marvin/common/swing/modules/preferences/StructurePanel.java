/*
 * Preferences page for a molecule panel's structure display options, made of check boxes and two
 * radio groups for carbon labels and ligand order. It builds its widgets from the panel's current
 * settings and writes the chosen values back when OK is pressed. createAndInitializeComponent has
 * to run first, because it stores the UserSettings that cancel and restore-defaults read and it
 * creates the widget fields that every handler uses. Cancel and restore-defaults reload the
 * widgets from a property view of those settings. For carbon and ligand values they pick view- or
 * sketch-prefixed keys depending on whether the panel is a ViewPanel.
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

import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class StructurePanel extends AbstractConfigurationPanel {

    /**
     * Shared by all instances and holds the page name and every widget label. It is null if the
     * static block could not load the bundle.
     */
    private static final ResourceBundle RESOURCES;
    /**
     * Set by createAndInitializeComponent. Cancel and restore-defaults read property snapshots
     * from it, and OK writes the Sgroup validation flag to it.
     */
    private UserSettings userSettings;
    /**
     * Its current settings seed the widgets, and its setters receive the values on OK. When it is
     * a ViewPanel, setGUIStateFrom switches to the view-specific keys.
     */
    private final MolPanel molPanel;

    // GUI fields:
    private JRadioButton carbonAlwaysRB;
    private JRadioButton carbonNeverRB;
    private JRadioButton carbonVisibleRB;
    private JRadioButton ligandOrderAlwaysRB;
    private JRadioButton ligandOrderNeverRB;
    private JRadioButton ligandOrderWithDefinitionRB;
    private JCheckBox sketchValenceErrCB;
    private JCheckBox viewValenceErrCB;
    private JCheckBox lonePairAutoCalcCB;
    private JCheckBox automaticReactionCalculation;
    private JCheckBox validateSgroupsAtCreationCB;
    private JCheckBox chargeWithCircleCB;
    private JCheckBox lonePairsAsLineCB;

    static {
        ResourceBundle rc = null;
        try {
            // The finally block assigns the static final field exactly once on both paths. A
            // missing bundle therefore leaves RESOURCES null instead of failing class
            // initialisation.
            rc = MolPanel.getResourceBundle(StructurePanel.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("Preferences.properties not found");
        } finally {
            RESOURCES = rc;
        }
    }

    public StructurePanel(MolPanel panel) {
        molPanel = panel;
    }

    @Override
    public int getOrder() {
        return 2;
    }

    @Override
    public String getName() {
        return "Structure";
    }

    @Override
    public String getVisibleName() {
        // getName doubles as the bundle key, so the bundle needs a "Structure" entry.
        return RESOURCES.getString(getName());
    }

    /**
     * Must run before any of the action handlers, because it keeps the settings they read and
     * creates the widget fields that they and handleOkAction use.
     */
    @Override
    public JComponent createAndInitializeComponent(UserSettings settings,
                                                   Map<Integer, DelegatingAction> uiActions) {
        userSettings = settings;
        registerActionHandlers(uiActions);
        return createStructurePanel();
    }

    /**
     * Fills rows 15 to 19, with the title in column 1 and three radio buttons stacked in column 3.
     * The ButtonGroup makes the three buttons mutually exclusive.
     */
    private void addCarbonLabelSettings(JPanel panel, CellConstraints cc) {
        final JComponent title1 = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("carbonLabel"));
        panel.add(title1, cc.xy(1, 15));
        carbonAlwaysRB = new JRadioButton(RESOURCES.getString("carbonAlways"));
        panel.add(carbonAlwaysRB, cc.xy(3, 15));
        carbonNeverRB = new JRadioButton(RESOURCES.getString("carbonNever"));
        panel.add(carbonNeverRB, cc.xy(3, 17));
        carbonVisibleRB = new JRadioButton(RESOURCES.getString("carbonVisible"));
        panel.add(carbonVisibleRB, cc.xy(3, 19));

        // Any value other than "on" or "off" selects the third button, for example "inChain",
        // which is what handleOkAction writes for that button. cv must not be null because equals
        // is called on it.
        final String cv = molPanel.getCarbonVisibility();
        if (cv.equals("on")) {
            carbonAlwaysRB.setSelected(true);
        } else if (cv.equals("off")) {
            carbonNeverRB.setSelected(true);
        } else {
            carbonVisibleRB.setSelected(true);
        }
        final ButtonGroup group = new ButtonGroup();
        group.add(carbonAlwaysRB);
        group.add(carbonNeverRB);
        group.add(carbonVisibleRB);
    }

    /**
     * Fills rows 21 to 25 the same way as the carbon group. Unlike that group, an unrecognised
     * value selects no button, and handleOkAction then stores "off" because that is its default.
     */
    private void addLigandOrderLabelSettings(JPanel panel, CellConstraints cc) {
        final JComponent title1 = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("ligandOrderLabel"));
        panel.add(title1, cc.xy(1, 21));
        ligandOrderAlwaysRB = new JRadioButton(RESOURCES.getString("ligandOrderAlways"));
        panel.add(ligandOrderAlwaysRB, cc.xy(3, 21));
        ligandOrderNeverRB = new JRadioButton(RESOURCES.getString("ligandOrderNever"));
        panel.add(ligandOrderNeverRB, cc.xy(3, 23));
        ligandOrderWithDefinitionRB = new JRadioButton(RESOURCES.getString("ligandOrderWithDefinition"));
        panel.add(ligandOrderWithDefinitionRB, cc.xy(3, 25));

        // The literal comes first in each comparison, so a null visibility just leaves the group
        // unselected instead of throwing.
        final String cv = molPanel.getLigandOrderVisibility();
        if ("on".equals(cv)) {
            ligandOrderAlwaysRB.setSelected(true);
        } else if ("off".equals(cv)) {
            ligandOrderNeverRB.setSelected(true);
        } else if ("showOnlyWithDefinition".equals(cv)) {
            ligandOrderWithDefinitionRB.setSelected(true);
        }

        final ButtonGroup group = new ButtonGroup();
        group.add(ligandOrderAlwaysRB);
        group.add(ligandOrderNeverRB);
        group.add(ligandOrderWithDefinitionRB);
    }

    private JPanel createStructurePanel() {
        final DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();

        // Column 1 holds section titles, column 2 is a gap, and column 3 holds the controls and
        // takes the extra width. Rows alternate pref content rows (odd numbers 1 to 23) with 3dlu
        // gaps, and row 25 is the last content row.
        final FormLayout layout = new FormLayout("fill:default, default, fill:default:grow",
                "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, "
                    + "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, "
                    + "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, default"
        );

        final CellConstraints cc = new CellConstraints();
        final JPanel panel = new JPanel();
        panel.setName("structure");
        panel.setBorder(Borders.TABBED_DIALOG);
        panel.setLayout(layout);

        // Initial checkbox states come from the panel's own settings object, not from the settings
        // argument kept in userSettings.
        final UserSettings settings = molPanel.getUserSettings();

        final JLabel sketchTitle = compFactory.createTitle(RESOURCES.getString("MarvinSketch"));
        panel.add(sketchTitle, cc.xy(1, 1));
        // Sketch section, rows 1 to 7; the first checkbox shares row 1 with the section title.
        sketchValenceErrCB = new JCheckBox(RESOURCES.getString("ValenceErrors"), settings.isValenceErrorVisible());
        panel.add(sketchValenceErrCB, cc.xy(3, 1));
        lonePairAutoCalcCB = new JCheckBox(RESOURCES.getString("LonePairsAutoCalc"), settings.isLonePairAutoCalc());
        panel.add(lonePairAutoCalcCB, cc.xy(3, 3));
        automaticReactionCalculation = new JCheckBox(RESOURCES.getString("ReactionAutoCalc"), settings.isAutomaticReactionEnabled());
        panel.add(automaticReactionCalculation, cc.xy(3, 5));
        validateSgroupsAtCreationCB = new JCheckBox(RESOURCES.getString("validateSgroupsAtCreation"), settings.isvalidateSgroupsAtCreation());
        panel.add(validateSgroupsAtCreationCB, cc.xy(3, 7));

        final JLabel viewTitle = compFactory.createTitle(RESOURCES.getString("MarvinView"));
        panel.add(viewTitle, cc.xy(1, 9));
        viewValenceErrCB = new JCheckBox(RESOURCES.getString("ValenceErrorsView"), settings.isValenceErrorVisibleInView());
        panel.add(viewValenceErrCB, cc.xy(3, 9));

        final JLabel generalTitle = compFactory.createTitle(RESOURCES.getString("General"));
        panel.add(generalTitle, cc.xy(1, 11));
        // The action commands use the same keys that setGUIStateFrom reads for these two boxes.
        lonePairsAsLineCB = new JCheckBox(RESOURCES.getString("lonePairsAsLine"));
        lonePairsAsLineCB.setActionCommand("lonePairsAsLine");
        lonePairsAsLineCB.setSelected(molPanel.getUserSettings().isDisplayLonePairsAsLine());
        panel.add(lonePairsAsLineCB, cc.xy(3, 11));
        chargeWithCircleCB = new JCheckBox(RESOURCES.getString("chargeWithCircle"));
        chargeWithCircleCB.setActionCommand("chargeWithCircle");
        chargeWithCircleCB.setSelected(molPanel.getUserSettings().isDisplayChargeWithCircle());
        panel.add(chargeWithCircleCB, cc.xy(3, 13));
        // The helpers fill rows 15 to 25, below the general section that ends at row 13.
        addCarbonLabelSettings(panel, cc);
        addLigandOrderLabelSettings(panel, cc);
        return panel;
    }

    /**
     * Superclass handling runs first, then the widgets reset to the "default" property view.
     * Nothing reaches molPanel until OK.
     */
    @Override
    protected void handleRestoreDefaultsAction() {
        super.handleRestoreDefaultsAction();
        setGUIStateFrom(userSettings.asProperties("default"));
    }

    /**
     * Reverts the widgets to the stored values through the "all" property view, which discards
     * unsaved edits.
     */
    @Override
    protected void handleCancelAction() {
        super.handleCancelAction();
        setGUIStateFrom(userSettings.asProperties("all"));
    }

    /**
     * A missing boolean key reads as false, because Boolean.parseBoolean returns true only for
     * "true", ignoring case. The carbon and ligand keys must be present, since their values are
     * used with equals. Here an unknown ligand value selects the definition button, whereas
     * addLigandOrderLabelSettings selects none.
     */
    private void setGUIStateFrom(Properties properties) {
        sketchValenceErrCB.setSelected(Boolean.parseBoolean(properties.getProperty("valenceErrorVisible")));
        viewValenceErrCB.setSelected(Boolean.parseBoolean(properties.getProperty("valenceErrorVisibleInView")));
        validateSgroupsAtCreationCB.setSelected(Boolean.parseBoolean(properties.getProperty("validateSgroupsAtCreation")));
        // All checkboxes follow the given properties.
        lonePairAutoCalcCB.setSelected(Boolean.parseBoolean(properties.getProperty("lonePairsAutoCalc")));
        automaticReactionCalculation.setSelected(Boolean.parseBoolean(properties.getProperty("automaticReactionEnabled")));
        lonePairsAsLineCB.setSelected(Boolean.parseBoolean(properties.getProperty("lonePairsAsLine")));
        chargeWithCircleCB.setSelected(Boolean.parseBoolean(properties.getProperty("chargeWithCircle")));

        final String cv;
        // View and sketch keep separate carbon and ligand settings, and the panel type picks which
        // pair is shown.
        if (molPanel instanceof ViewPanel) {
            cv = properties.getProperty("viewCarbonVisibility");
        } else {
            cv = properties.getProperty("sketchCarbonVisibility");
        }
        if (cv.equals("on")) {
            carbonAlwaysRB.setSelected(true);
        } else if (cv.equals("off")) {
            carbonNeverRB.setSelected(true);
        } else {
            carbonVisibleRB.setSelected(true);
        }

        final String lo;
        if (molPanel instanceof ViewPanel) {
            lo = properties.getProperty("viewLigandOrderVisibility");
        } else {
            lo = properties.getProperty("sketchLigandOrderVisibility");
        }
        if (lo.equals("on")) {
            ligandOrderAlwaysRB.setSelected(true);
        } else if (lo.equals("off")) {
            ligandOrderNeverRB.setSelected(true);
        } else {
            ligandOrderWithDefinitionRB.setSelected(true);
        }

    }

    /**
     * Maps the radio groups back to strings: carbon becomes "on", "off" or "inChain", and ligand
     * becomes "on", "off" or "showOnlyWithDefinition". Every value is sent to molPanel except
     * Sgroup validation, which goes to userSettings.
     */
    @Override
    protected void handleOkAction() {
        super.handleOkAction();
        final String cv;
        if (carbonAlwaysRB.isSelected()) {
            cv = "on";
        } else if (carbonNeverRB.isSelected()) {
            cv = "off";
        } else {
            cv = "inChain";
        }

        // Starts as "off" so that an empty group, possible after an unknown initial value, still
        // yields a value.
        String ligandSettings = "off";
        if (ligandOrderAlwaysRB.isSelected()) {
            ligandSettings = "on";
        } else if (ligandOrderNeverRB.isSelected()) {
            ligandSettings = "off";
        } else if (ligandOrderWithDefinitionRB.isSelected()) {
            ligandSettings = "showOnlyWithDefinition";
        }
        molPanel.setLigandOrderVisibility(ligandSettings);

        molPanel.setCarbonVisibility(cv);
        molPanel.setValenceErrorVisible(sketchValenceErrCB.isSelected());
        userSettings.setvalidateSgroupsAtCreation(validateSgroupsAtCreationCB.isSelected());
        molPanel.setValenceErrorVisibleInView(viewValenceErrCB.isSelected());
        molPanel.setLonePairsAutoCalc(lonePairAutoCalcCB.isSelected());
        molPanel.setAutomaticReactionEnabled(automaticReactionCalculation.isSelected());
        molPanel.setDisplayLonePairsAsLine(lonePairsAsLineCB.isSelected());
        molPanel.setDisplayChargeWithCircle(chargeWithCircleCB.isSelected());

    }

}
