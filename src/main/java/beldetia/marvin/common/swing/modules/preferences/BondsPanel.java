/*
 * Provides the Bonds tab of the preferences dialog. createAndInitializeComponent stores the
 * UserSettings, registers action handlers and builds two side-by-side form panels of radio buttons
 * and one checkbox, each preselected from string values in the settings. The OK action pushes the
 * selections to MolPanel. Cancel and restore-defaults reload the controls from a Properties view
 * of the settings. The control fields are filled only while the panel is built, so those handlers
 * depend on that build having happened first.
 */
package beldetia.marvin.common.swing.modules.preferences;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.CoordinateBondOnMulticenterStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.spi.ui.AbstractConfigurationPanel;
import beldetia.marvin.swing.DelegatingAction;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.Font;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Bonds tab panel in preferences dialog.
 */
class BondsPanel extends AbstractConfigurationPanel {

    /**
     * The bundle is loaded once per class. If it is missing, the catch prints a message and
     * RESOURCES stays null.
     */
    private static final ResourceBundle RESOURCES;
    static {
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(BondsPanel.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("Preferences.properties not found");
        }
        RESOURCES = rc;
    }

    /** User settings data.  */
    private UserSettings userSettings;

    /** Reference to MolPanel */
    private final MolPanel molPanel;

    /** Radio button group for MDL style down bond. */
    private JRadioButton bondsDownWedgeMDLRB;

    /** Radio button goup for Daylight style down bond. */
    private JRadioButton bondsDownWedgeDaylightRB;

    /**
     * Array storing radio buttons for setting how
     * bonds of type "any" are displayed in viewer.
     */
    private JRadioButton[] bondsViewAnyBondRB;

    /**
     * Array storing radio buttons for setting of
     * "any" bonds display in structure editor.
     */
    private JRadioButton[] bondsSketchAnyBondRB;


    /**
     * Radio button group for setting if coordinate bond at a multicenter
     * should be depicted with a solid line.
     */
    private JRadioButton bondsCoordMulticentSolidRB;

    /**
     * Radio button group for setting if coordinate bond at a multicenter
     * should be depicted with a hashed/dashed line.
     */
    private JRadioButton bondsCoordMulticentHashedRB;


    /**
     * Radio button group for setting if single coordinate bonds
     * should be depicted with a solid line.
     */
    private JRadioButton bondsCoordSolidRB;

    /**
     * Radio button group for setting if single coordinate bonds
     * should be depicted with an arrow.
     */
    private JRadioButton bondsCoordArrowRB;

    /**
     * Radio button - atoms are deleted with their terminal bonds
     */
    private JRadioButton withAtomTerminalBondDeletionStyleRB;

    /** Set bond terminal deletion style */
    private JRadioButton withoutAtomTerminalBondDeletionStyleRB;

    /**
     * Check box: in sketch dragging bond drags along all neighbor's bonds
     * (except bonds which connect 2 neighbor atoms).
     */
    private JCheckBox sketchBondDraggedAlongCB;

    /**
     * Preferred size applied to the "In sketcher" column title.
     */
    private final Dimension PREFERRED_LABEL_DIMENSION = new Dimension(130, 30);

    /**
     * Creates panel for bonds preferences.
     *
     * @param panel this is used by panels to inform mark changes to panel.
     */
    public BondsPanel(final MolPanel panel) {
        // Kept so the panel can read the drag-along setting while building and can receive the
        // chosen values on OK.
        this.molPanel = panel;
    }

    /**
     * Returns the display order.
     */
    @Override
    public int getOrder() {
        // Returns 1 as this panel's display order.
        return 1;
    }

    /**
     * Returns the name of panel.
     *
     * @return name of panel
     */
    @Override
    public String getName() {
        // The returned name also serves as the resource key for the localized title in
        // getVisibleName.
        return "Bonds";
    }

    /**
     * Returns a localized visible name for display.
     */
    @Override
    public String getVisibleName() {
        // Looks up the key "Bonds" in the resource bundle.
        return BondsPanel.RESOURCES.getString(this.getName());
    }

    /**
     * Creates and initializes the panel according to the specified
     * user settings.
     */
    @Override
    public JComponent createAndInitializeComponent(
            final UserSettings settings,
            final Map<Integer, DelegatingAction> uiActions) {
        
        this.userSettings = settings;
        registerActionHandlers(uiActions);
        return createBondsPanel();
    }

    /**
     * Fills odd rows 13 to 19 of the left panel with the title, description and two radio buttons;
     * the even rows are 3dlu gaps. A button starts selected only when the stored style equals
     * exactly "withAtom" or "withoutAtom". Any other value leaves both unselected until the user
     * clicks one.
     */
    private void addBondDeletionStylePanel(final JPanel panel, final CellConstraints cc) {
        JComponent title = DefaultComponentFactory.getInstance().createTitle(BondsPanel.RESOURCES.getString("bondDeletionStyleTitle"));
        panel.add(title, cc.xy(1, 13));
        String dsc = RESOURCES.getString("bondDeletionStyleDesc");
        JTextArea textArea = new JTextArea(dsc);
        textArea.setEditable(false);
        // This styling is repeated for every description area on the tab: a small plain font in
        // the titled-border color on the panel background, so the text reads as a caption rather
        // than an input field.
        textArea.setFont(new Font("Tahoma", Font.PLAIN, 9));
        textArea.setForeground(UIManager.getColor("TitledBorder.titleColor"));
        textArea.setBackground(UIManager.getColor("Panel.background"));
        panel.add(textArea, cc.xy(1, 15));

        // equals is called on the stored value, so the setting must not be null here.
        String s = userSettings.getTerminalBondDeletionStyle();
        withAtomTerminalBondDeletionStyleRB = new JRadioButton(BondsPanel.RESOURCES.getString("withAtomTerminalBondDeletionStyle"),
                s.equals("withAtom"));
        panel.add(withAtomTerminalBondDeletionStyleRB, cc.xy(1, 17));

        withoutAtomTerminalBondDeletionStyleRB = new JRadioButton(BondsPanel.RESOURCES.getString("withoutAtomTerminalBondDeletionStyle"),
                s.equals("withoutAtom"));
        panel.add(withoutAtomTerminalBondDeletionStyleRB, cc.xy(1, 19));
        // The button group makes the two choices mutually exclusive once both are added.
        final ButtonGroup group = new ButtonGroup();
        group.add(withAtomTerminalBondDeletionStyleRB);
        group.add(withoutAtomTerminalBondDeletionStyleRB);
    }

    /**
     * Occupies rows 3 to 9 of the left panel, directly below the drag-along checkbox in row 1. MDL
     * is preselected for the stored value "mdl" and Daylight for "daylight".
     */
    private void addBondsDownWedgeComponents(final JPanel panel, final CellConstraints cc) {
        JComponent title = DefaultComponentFactory.getInstance().createTitle(BondsPanel.RESOURCES.getString("downWedgeTitle"));
        panel.add(title, cc.xy(1,3));

        String dsc = RESOURCES.getString("downWedgeDesc");
        JTextArea textArea = new JTextArea(dsc);
        textArea.setEditable(false);
        textArea.setFont(new Font("Tahoma", Font.PLAIN, 9));
        textArea.setForeground(UIManager.getColor("TitledBorder.titleColor"));
        textArea.setBackground(UIManager.getColor("Panel.background"));
        panel.add(textArea, cc.xy(1, 5));


        String s = userSettings.getDownWedge();
        bondsDownWedgeMDLRB = new JRadioButton(BondsPanel.RESOURCES.getString("downWedgeMDL"),s.equals("mdl"));
        panel.add(bondsDownWedgeMDLRB, cc.xy(1, 7));

        bondsDownWedgeDaylightRB = new JRadioButton(BondsPanel.RESOURCES.getString("downWedgeDaylight"),
                                  s.equals("daylight"));
        panel.add(bondsDownWedgeDaylightRB, cc.xy(1, 9));

        final ButtonGroup group = new ButtonGroup();
        group.add(bondsDownWedgeMDLRB);
        group.add(bondsDownWedgeDaylightRB);
    }

    /**
     * Builds two parallel columns in the right panel: sketcher choices in column 1 and viewer
     * choices in column 3, each with its own button group. An array index equals the AnyBondStyle
     * flag, so button i starts selected when the stored string equals getFromFlag(i).toString().
     * The same indexing is used when restoring and saving.
     */
    private JPanel addBondsAnyBondComponents(final JPanel panel, final CellConstraints cc) {
        ResourceBundle rc = RESOURCES;
        JComponent title = DefaultComponentFactory.getInstance().createTitle(BondsPanel.RESOURCES.getString("anyBondTitle"));
        panel.add(title, cc.xywh(1,1,3,1));

        String dsc = rc.getString("anyBondDesc");
        JTextArea textArea = new JTextArea(dsc);
        textArea.setEditable(false);
        textArea.setFont(new Font("Tahoma", Font.PLAIN, 9));
        textArea.setForeground(UIManager.getColor("TitledBorder.titleColor"));
        textArea.setBackground(UIManager.getColor("Panel.background"));
        // The description spans five columns so that it runs across both choice columns.
        panel.add(textArea, cc.xywh(1,3,5,1));


        title = DefaultComponentFactory.getInstance().createTitle(rc.getString("InSketcher"));
        panel.add(title, cc.xy(1,5));
        title.setPreferredSize(PREFERRED_LABEL_DIMENSION);

        // The array length comes from AnyBondStyle.getValueCount, so each flag has exactly one
        // slot.
        this.bondsSketchAnyBondRB = new JRadioButton[AnyBondStyle.getValueCount()];
        String sketchAnyBond = userSettings.getSketchAnyBond();

        final ButtonGroup sketchAnyBondGroup = new ButtonGroup();
        // The three labels are indexed by flag: 0 is auto, 1 is dashed and 2 is solid.
        final String[] labels = {rc.getString("anyBondAuto"), rc.getString("anyBondDashed"), rc.getString("anyBondSolid")};
        for (int i = 0; i < AnyBondStyle.getValueCount(); i++) {
            bondsSketchAnyBondRB[i] = new JRadioButton(labels[i],
                sketchAnyBond.equals(AnyBondStyle.getFromFlag(i).toString()));
            sketchAnyBondGroup.add(bondsSketchAnyBondRB[i]);
            // Row 7 + 2i skips the gap rows; for example, i = 0, 1, 2 land on rows 7, 9 and 11.
            panel.add(bondsSketchAnyBondRB[i], cc.xy(1, 7 + 2 * i));
        }

        title = DefaultComponentFactory.getInstance().createTitle(rc.getString("InViewer"));
        panel.add(title, cc.xy(3,5));

        String viewAnyBond = userSettings.getViewAnyBond();
        this.bondsViewAnyBondRB = new JRadioButton[AnyBondStyle.getValueCount()];
        final ButtonGroup viewAnyBondGroup = new ButtonGroup();
        for (int i = 0; i < AnyBondStyle.getValueCount(); i++) {
            bondsViewAnyBondRB[i] = new JRadioButton(labels[i],
                viewAnyBond.equals(AnyBondStyle.getFromFlag(i).toString()));
            viewAnyBondGroup.add(bondsViewAnyBondRB[i]);
            panel.add(bondsViewAnyBondRB[i], cc.xy(3, 7 + 2 * i));
        }
        
        // Returns the same panel it was given; createBondsPanel ignores the result.
        return panel;
    }

    /**
     * Uses rows 13 to 21 of the right panel, below the any-bond block. Single coordinate bonds go
     * in column 1 and multicenter coordinate bonds in column 3, each pair in its own button group.
     */
    private void addBondsCoordinateStyleComponents(final JPanel panel, final CellConstraints cc) {

        JComponent title = DefaultComponentFactory.getInstance().createTitle(BondsPanel.RESOURCES.getString("coordinateBondStyleTitle"));
        panel.add(title, cc.xywh(1, 13, 3, 1));
        String dsc = RESOURCES.getString("coordinateBondStyleDesc");
        JTextArea textArea = new JTextArea(dsc);
        textArea.setEditable(false);
        textArea.setFont(new Font("Tahoma", Font.PLAIN, 9));
        textArea.setForeground(UIManager.getColor("TitledBorder.titleColor"));
        textArea.setBackground(UIManager.getColor("Panel.background"));
        panel.add(textArea, cc.xywh(1, 15, 5, 1));


        // Single coordinate bonds
        title = DefaultComponentFactory.getInstance().createTitle(BondsPanel.RESOURCES.getString("coordinateBondSingleTitle"));
        panel.add(title, cc.xy(1, 17));

        // Arrow is preselected for the stored value "arrow" and Solid for "solid".
        String s = userSettings.getCoordinateBondStyle();
        bondsCoordArrowRB = new JRadioButton(BondsPanel.RESOURCES.getString("coordinateBondStyleArrow"),s.equals("arrow"));
        panel.add(bondsCoordArrowRB, cc.xy(1, 19));

        bondsCoordSolidRB = new JRadioButton(BondsPanel.RESOURCES.getString("coordinateBondStyleSolid"), s.equals("solid"));
        panel.add(bondsCoordSolidRB, cc.xy(1, 21));

        final ButtonGroup arrowSolidGroup = new ButtonGroup();
        arrowSolidGroup.add(bondsCoordArrowRB);
        arrowSolidGroup.add(bondsCoordSolidRB);

        // Coordinate at multicenter bonds
        title = DefaultComponentFactory.getInstance().createTitle(
            BondsPanel.RESOURCES.getString("coordinateBondMulticenterTitle"));
        panel.add(title, cc.xy(3, 17));

        // Hashed is preselected for the stored value "hashed" and Solid for "solid".
        s = userSettings.getCoordinateBondStyleAtMulticenter();
        bondsCoordMulticentHashedRB =
            new JRadioButton(BondsPanel.RESOURCES.getString("coordinateBondStyleHashed"), s.equals("hashed"));
        panel.add(bondsCoordMulticentHashedRB, cc.xy(3, 19));

        bondsCoordMulticentSolidRB =
            new JRadioButton(BondsPanel.RESOURCES.getString("coordinateBondStyleSolid"), s.equals("solid"));
        panel.add(bondsCoordMulticentSolidRB, cc.xy(3, 21));

        final ButtonGroup multicentGroup = new ButtonGroup();
        multicentGroup.add(bondsCoordMulticentHashedRB);
        multicentGroup.add(bondsCoordMulticentSolidRB);
    }

    /**
     * Creates bonds tab panel in preferences panel.
     *
     * @return bonds panel for preferences panel.
     */
    private JPanel createBondsPanel() {
        // The outer panel holds the two form panels built below.
        final JPanel panel = new JPanel();
        panel.setName("bonds");
        panel.setBorder(Borders.TABBED_DIALOG);


        JPanel panel1 = new JPanel();
        
        // The left form has 10 pref rows separated by 9 gap rows, 19 rows in all, which is enough
        // for content reaching row 19.
        panel1.setLayout(new FormLayout(
                "default, default, default, default, fill:default:grow",
                "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu,"+
                "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref"));

        JPanel panel2 = new JPanel();

        // The right form has 11 pref rows and 10 gaps, 21 rows in all, matching the last
        // coordinate-bond button at row 21.
        panel2.setLayout(new FormLayout(
                "default, default, default, default, fill:default:grow",
                "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref,"+
                " 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref"));

        // Each inner panel gets its own CellConstraints object: cc0 for the left panel and cc1 for
        // the right.
        final CellConstraints cc0 = new CellConstraints();
        final CellConstraints cc1 = new CellConstraints();


        sketchBondDraggedAlongCB = new JCheckBox(BondsPanel.RESOURCES.getString("bondInHand"));
        // The initial checkbox state is read through molPanel.getUserSettings() rather than the
        // stored userSettings field.
        sketchBondDraggedAlongCB.setSelected(molPanel.getUserSettings().isBondDraggedAlong());
        panel1.add(sketchBondDraggedAlongCB, cc0.xy(1, 1));


        // Every helper places components at explicit rows, so the order of these calls does not
        // change where anything appears; it only changes which helper runs first.
        addBondsDownWedgeComponents(panel1, cc0);


        addBondsAnyBondComponents(panel2, cc1);
        addBondDeletionStylePanel(panel1, cc0);
        addBondsCoordinateStyleComponents(panel2, cc1);
        
        // Left panel, a 20dlu gap, then the right panel, all aligned to the top of a row that can
        // grow.
        panel.setLayout(new FormLayout("fill:pref, 20dlu, pref", "top:default:grow"));
        final CellConstraints cc = new CellConstraints();
        panel.add(panel1, cc.xy(1, 1));
        panel.add(panel2, cc.xy(3, 1));

        return panel;
    }

    @Override
    protected void handleRestoreDefaultsAction() {
        super.handleRestoreDefaultsAction();
        // The parent handler runs first, then the controls are reset from the "default" properties
        // view of the settings.
        setGUIStateFromProperties(userSettings.asProperties("default"));
    }

    @Override
    protected void handleCancelAction() {
        super.handleCancelAction();
        // Reloads the controls from the settings' "all" properties view, discarding selections
        // that were made but not confirmed with OK.
        setGUIStateFromProperties(userSettings.asProperties("all"));
    }

    /**
     * Each binary choice has a fallback. A missing or unrecognized value selects MDL, without-atom
     * deletion, arrow, and hashed respectively. parseBoolean treats a missing key as false. This
     * method needs the components built by createBondsPanel.
     */
    private void setGUIStateFromProperties(final Properties properties) {
        sketchBondDraggedAlongCB.setSelected(Boolean.parseBoolean(properties.getProperty("bondDraggedAlong")));

        if ("daylight".equals(properties.getProperty("downWedge"))) {
            bondsDownWedgeDaylightRB.setSelected(true);
        } else {
            bondsDownWedgeMDLRB.setSelected(true);
        }

        AnyBondStyle anyBondInSketch = AnyBondStyle.toAnyBondStyle(properties.getProperty("sketchAnyBond"));
        // The style's flag indexes the array in the same order that was used when the buttons were
        // created.
        bondsSketchAnyBondRB[anyBondInSketch.toFlag()].setSelected(true);
        AnyBondStyle anyBondInView = AnyBondStyle.toAnyBondStyle(properties.getProperty("viewAnyBond"));
        bondsViewAnyBondRB[anyBondInView.toFlag()].setSelected(true);

        if ("withAtom".equals(properties.getProperty("terminalBondDeletionStyle"))) {
            withAtomTerminalBondDeletionStyleRB.setSelected(true);
        } else {
            withoutAtomTerminalBondDeletionStyleRB.setSelected(true);
        }

        if (CoordinateBondStyle.SOLID.equals(CoordinateBondStyle.toCoordinateBondStyle(properties.getProperty("coordinateBondStyle")))) {
            bondsCoordSolidRB.setSelected(true);
        } else {
            bondsCoordArrowRB.setSelected(true);
        }

        if (CoordinateBondOnMulticenterStyle.SOLID.equals(
            CoordinateBondOnMulticenterStyle.toCoordinateBondStyle(
                properties.getProperty("coordinateBondStyleAtMulticenter")))) {
            bondsCoordMulticentSolidRB.setSelected(true);
        } else {
            bondsCoordMulticentHashedRB.setSelected(true);
        }
    }

    @Override
    protected void handleOkAction() {
        super.handleOkAction();
        // Set properties chosen by user in molpanel and ask to molpanel do the settings.

        molPanel.setBondDraggedAlong(sketchBondDraggedAlongCB.isSelected());

        // Any state other than MDL selected, including neither button selected, is saved as
        // "daylight".
        molPanel.setDownWedge(bondsDownWedgeMDLRB.isSelected() ? "mdl" : "daylight");

        

        // The first selected button wins. If none is selected, no sketcher value is sent to
        // MolPanel.
        for (int i = 0; i < bondsSketchAnyBondRB.length; i++) {
            if (bondsSketchAnyBondRB[i].isSelected()) {
                molPanel.setSketchAnyBond(AnyBondStyle.getFromFlag(i).toString());
                break;
            }
        }

        for (int i = 0; i < bondsViewAnyBondRB.length; i++) {
            if (bondsViewAnyBondRB[i].isSelected()) {
                molPanel.setViewAnyBond(AnyBondStyle.getFromFlag(i).toString());
                break;
            }
        }
        
        // Runs after both any-bond values have been pushed to MolPanel.
        molPanel.setAnyBond(molPanel.getDefaultAnyBond());
        if (withAtomTerminalBondDeletionStyleRB.isSelected()) {
            // The deletion style is written directly into the user settings rather than through a
            // MolPanel setter.
            molPanel.getUserSettings().setTerminalBondDeletionStyle("withAtom");
        } else {
            molPanel.getUserSettings().setTerminalBondDeletionStyle("withoutAtom");
        }

        // Only the Solid button produces SOLID; every other state saves ARROW.
        molPanel.setCoordinateBondStyle(bondsCoordSolidRB.isSelected() ? 
            beldetia.marvin.paint.constants.CoordinateBondStyle.SOLID.toString() : 
            beldetia.marvin.paint.constants.CoordinateBondStyle.ARROW.toString());

        // Only the multicenter Solid button produces SOLID; otherwise HASHED is saved.
        molPanel.setCoordinateBondStyleAtMulticenter(bondsCoordMulticentSolidRB.isSelected() ? 
            beldetia.marvin.paint.constants.CoordinateBondOnMulticenterStyle.SOLID.toString() : 
            beldetia.marvin.paint.constants.CoordinateBondOnMulticenterStyle.HASHED.toString());
    }
}
