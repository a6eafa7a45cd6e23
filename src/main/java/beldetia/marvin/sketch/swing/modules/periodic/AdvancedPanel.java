/*
 * Builds a panel of toggle buttons and controls that each switch the sketch editor into a mode for
 * placing one special atom. The groups are generic atoms, atom query properties, periodic groups
 * G1 to G18, R-groups R1 to R32, special nodes with a homology-group list, and a custom property
 * row where the selected builder turns a typed value into a molecule. The constructor lays
 * everything on one FormLayout grid. It creates the description area and its hover listener before
 * any button, so each button can attach that listener. Every selection follows the same path:
 * notify the registered ToggleListener, deselect everything here through releaseAll, then install
 * a sketch mode on the SketchPanel. State shared across the methods is the list of atom buttons,
 * the hidden no-selection button and the current custom property builder.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogImpl;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.marvin.uif.action.support.ToggleButtonBinding;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Implements the panel with generic atoms, atom query properties, groups,
 * R-groups, special nodes and custom properties.
 */

public class AdvancedPanel extends JPanel implements PeriodicSystemDialogImpl.ToggleListener {

    /**
     * Source of the editor that every allowed-check, getMolDim call and sketch mode created here
     * uses; each button replaces its sketch mode.
     */
    private SketchPanel sketchPanel;

    /* Resource strings for the titles */
    private static final String GENERIC_TITLE_KEY = "GenericTitle";
    private static final String QUERY_PROP_TITLE_KEY = "QueryPropTitle";
    private static final String SPECIAL_TITLE_KEY = "SpecialTitle";
    private static final String GROUPS_TITLE_KEY = "GroupsTitle";
    private static final String RGROUPS_TITLE_KEY = "RGroupsTitle";
    private static final String CUSTOM_TITLE_KEY = "CustomTitle";

    /**
     * Static, yet reassigned by every constructor call; the titles, the custom type button texts
     * and the hover descriptions all read from it.
     */
    private static ResourceBundle RESOURCES;

    /** Listens to mouse events and updates the info panel accordingly. */
    private MouseListener advancedInfoMouseListener = null;

    /**
     * Read-only area showing the tooltip and description of the component under the mouse.
     */
    private JTextArea advancedInfo;

    /**
     * A single Insets instance is handed to every atom button.
     */
    private Insets margin = new Insets(1,1,1,1);

    /** This Vector contains the advanced atom buttons */
    private Vector<JToggleButton> advancedButtons = new Vector<>();

    /**
     * Every insertion or removal in this field rebuilds the custom property molecule from its
     * whole text.
     */
    private JTextField customPropertyValue;
    private JToggleButton rgroupButton;
    private JToggleButton aliasButton;
    private JToggleButton pseudoButton;
    private JToggleButton smartsButton;
    private JToggleButton valueButton;
    /**
     * Member of the custom type ButtonGroup but never added to the panel; selecting it deselects
     * the visible type buttons.
     */
    private JToggleButton noSelectionButton;
    private ButtonGroup group;
    /**
     * Builder chosen by the last custom type button. releaseAll sets it to null, after which any
     * typed value yields an empty molecule and the error colour.
     */
    private CustomPropertyBuilder customPropertyBuilder = null;

    private static final String ALIAS_KEY = "AliasButtonText";
    private static final String PSEUDO_KEY = "PseudoButtonText";
    private static final String SMARTS_KEY = "SMARTSButtonText";
    private static final String VALUE_KEY = "ValueButtonText";
    private static final String R_GROUP_KEY = "RGroupButtonText";

    /**
     * Light red background for the value field when no molecule could be built.
     */
    private final Color highlightErrorColor = new Color(255, 200, 200);

    /**
     * Optional; fireToggleAction does nothing while this is null.
     */
    private PeriodicSystemDialogImpl.ToggleListener toggleListener = null;

    public AdvancedPanel(SketchPanel sketchPanel) {

        RESOURCES = MolPanel.getResourceBundle( getClass().getName() );

        CellConstraints cc = new CellConstraints();

        this.sketchPanel = sketchPanel;

        setBorder(Borders.TABBED_DIALOG);


        // Columns: a growing column on each side around 16 pairs of a default column and a 3dlu
        // gap, 34 in all, so content sits on even columns 2 to 32.
        String colSpec = "fill:default:grow";
        for (int i=0;i<16;i++) {
            colSpec +=", default, 3dlu";
        }
        colSpec += ", fill:default:grow";


        // Rows: title at 1, description at 3, then three blocks of six rows (titles at 5, 11, 17
        // and button rows at 7/9, 13/15, 19/21), then the custom title at 23 and the custom panel
        // at 25, 25 rows in all.
        String rowSpec = "default, 3dlu, fill:max(pref;40dlu):grow, 3dlu";
        for (int i=0; i<3; i++) {
            rowSpec += ", default, 3dlu, default, 3dlu, default, 3dlu";
        }
        rowSpec += ", default, 3dlu, default";


        setLayout(new FormLayout(colSpec,rowSpec));

        DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();

        JLabel title1 = compFactory.createTitle(RESOURCES.getString(QUERY_PROP_TITLE_KEY));
        JLabel title2 = compFactory.createTitle(RESOURCES.getString(RGROUPS_TITLE_KEY));
        JLabel title3 = compFactory.createTitle(RESOURCES.getString(CUSTOM_TITLE_KEY));
        JLabel title4 = compFactory.createTitle(RESOURCES.getString(SPECIAL_TITLE_KEY));
        JLabel title5 = compFactory.createTitle(RESOURCES.getString(GENERIC_TITLE_KEY));
        JLabel title6 = compFactory.createTitle(RESOURCES.getString(GROUPS_TITLE_KEY));


        // Titles start on column 2 or column 14 or 24, above the buttons they head; the query
        // title spans 19 columns, ending at 32.
        add(title5, cc.xywh(2, 5, 9, 1));
        add(title1, cc.xywh(14, 5, 19, 1));
        add(title6, cc.xywh(2, 11, 19, 1));
        add(title4, cc.xywh(24, 11, 9, 1));
        add(title2, cc.xywh(2, 17, 19, 1));
        add(title3, cc.xywh(2, 23, 19, 1));

        // The description area and its mouse listener must exist before any button is created,
        // because each button reads advancedInfoMouseListener at creation and would get no hover
        // text from a null listener.
        createAdvancedInfo(cc);
        createAdvancedInfoMouseListener();
        createGenericAtoms(cc);
        createAtomQueryPropertyButtons(cc);
        createRGroupButtons(cc);
        createPeriodicGroupButtons(cc);
        createCustomPropertyPanel(cc);
        createSpecialNodes(cc);
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setToggleListener(PeriodicSystemDialogImpl.ToggleListener listener) {
        toggleListener = listener;
    }

    /**
     * Tells the other side to release its selection before this panel selects something of its
     * own.
     */
    private void fireToggleAction() {
        if (toggleListener != null) {
            toggleListener.toggleActionPerformed();
        }
    }

    /**
     * Called through the ToggleListener interface when a toggle outside this panel fires; it drops
     * every selection here.
     */
    public void toggleActionPerformed() {
        releaseAll();
    }

    /**
     * Deselects the atom buttons and the custom type buttons and forgets the builder, so later
     * text edits no longer build with it.
     */
    private void releaseAll() {
        for (JToggleButton b : advancedButtons) {
            b.setSelected(false);
        }
        clearButtonGroupSelection();
        customPropertyBuilder = null;
    }

    private void clearButtonGroupSelection() {
        // Selecting the hidden member is the way this group's visible selection is cleared.
        noSelectionButton.setSelected(true);
    }

    /**
     * releaseAll also deselects the button that was just pressed, so it is selected again
     * afterwards.
     */
    private void releaseAll(JToggleButton exceptThis) {
        releaseAll();
        exceptThis.setSelected(true);
    }

    /**
     * Sets the info panel.
     * Shows the description of the button under the mouse.
     * @param cc the cell constraints
     */
    private void createAdvancedInfo(CellConstraints cc) {
        // Bordered holder for the description text, placed across the full content width.
        JPanel advancedInfoPanel = new JPanel();
        advancedInfoPanel.setLayout(new BorderLayout());
        advancedInfoPanel.setBorder(
                new CompoundBorder(
                        new LineBorder(Color.DARK_GRAY),
                        new EmptyBorder(5, 5, 5, 5)
                ));

        DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
        JLabel title = compFactory.createTitle("Description");
        advancedInfo = new JTextArea();
        advancedInfo.setEditable(false);
        advancedInfo.setLineWrap(true);
        advancedInfo.setWrapStyleWord(true);
        // Fixed preferred size, so long descriptions wrap inside it rather than widening the grid.
        advancedInfo.setPreferredSize(new Dimension(230,50));
        // Copies the panel background so the text area blends in.
        Color col = advancedInfoPanel.getBackground();
        advancedInfo.setBackground(col);

        add(title, cc.xywh(2, 1, 12, 1));
        advancedInfoPanel.add(advancedInfo);
        add(advancedInfoPanel, cc.xywh(2, 3, 31, 1));
    }

    private void createAdvancedInfoMouseListener() {
        advancedInfoMouseListener =
                new MouseAdapter() {
                    // Builds "tooltip. " followed by the bundle text keyed by the component name.
                    // Each hovered component's name must be a bundle key, or getString throws.
                    // Example: hovering R5 shows "R-group 5. " plus the RGroupDescription text.
                    public void mouseEntered(MouseEvent e) {
                        if (e.getSource() instanceof JComponent) {
                            JComponent c = (JComponent) e.getSource();
                            String bname = c.getName();
                            String tttext = (c.getToolTipText() != null) ?
                                    c.getToolTipText()+". " : "";
                            advancedInfo.setText(tttext+RESOURCES.getString(bname));
                        }
                    }
                    public void mouseExited(MouseEvent e) {
                        advancedInfo.setText(" ");
                    }
                };
    }

    /**
     * Wraps the given alias text in a MolAtom created with the code 136.
     */
    private MolAtom createAliasAtom(String alias) {
        MolAtom atom = new MolAtom(136);
        atom.setAliasstr(alias);
        return atom;
    }

    /**
     * Uses the displayed name also as the component name, and therefore as the description key.
     */
    private void createAdvancedAtomAction(String name, MolAtom a, String tooltip,
                                          int col, int row, CellConstraints cc) {
        createAdvancedAtomAction(name, name, a, tooltip, col, row, cc);
    }

    /**
     * name is the button label and the value AdvancedAtomAction matches to reselect its button;
     * key becomes the component name used to look up the hover description.
     */
    private void createAdvancedAtomAction(String name, String key, MolAtom a, String tooltip,
                                          int col, int row, CellConstraints cc) {
        AdvancedAtomAction action = new AdvancedAtomAction(sketchPanel.getEditor(), a);
        action.putValue(Action.NAME, name);
        JToggleButton b = new JToggleButton(action);
        b.setName(key);
        b.setToolTipText(tooltip);
        b.setMargin(margin);
        b.addMouseListener(advancedInfoMouseListener);
        ToggleButtonBinding.bind(b, action);
        advancedButtons.addElement(b);
        // Enabled once, at creation, according to whether the editor allows the action's molecule;
        // it is not rechecked later.
        b.setEnabled(action.isAllowed());
        add(b, cc.xywh(col, row, 1, 1));
    }

    /**
     * Creates the generic atom buttons.
     * @param cc the cell constraint
     */
    private void createGenericAtoms(CellConstraints cc) {
        // Four columns (2, 4, 6, 8). Row 7 holds A, Q, M and X; row 9 holds the H variants. A and
        // Q use coded MolAtoms, the rest alias atoms.
        createAdvancedAtomAction("A",new MolAtom(131),
                "Any atom except H", 2, 7, cc);
        createAdvancedAtomAction("AH",createAliasAtom("AH"),
                "Any atom including H", 2, 9, cc);
        createAdvancedAtomAction("Q",new MolAtom(132),
                "Hetero atom - Any atom except C and H", 4, 7, cc);
        createAdvancedAtomAction("QH",createAliasAtom("QH"),
                "Any atom except C", 4, 9, cc);
        createAdvancedAtomAction("M",createAliasAtom("M"),
                "Any metal", 6, 7, cc);
        createAdvancedAtomAction("MH",createAliasAtom("MH"),
                "Any metal or H", 6, 9, cc);
        createAdvancedAtomAction("X",createAliasAtom("X"),
                "Any halogen", 8, 7, cc);
        createAdvancedAtomAction("XH",createAliasAtom("XH"),
                "Any halogen or H", 8, 9, cc);
    }

    /**
     * Creates the "Atom query property" buttons
     * @param cc the cell constraints
     */
    private void createAtomQueryPropertyButtons(CellConstraints cc) {
        // Each property gets one column with two buttons: the 257 variant on row 7 and the 255
        // variant on row 9.
        createAdvancedAtomAction(".H+",createAtomWithQProp("H", 257),
                "Total number of hydrogens",14, 7, cc);
        createAdvancedAtomAction(".H-",createAtomWithQProp("H", 255),
                "Total number of hydrogens",14, 9, cc);
        // Valence is set through setValenceProp, unlike the other properties, which go through
        // setQProp.
        MolAtom valencePlus = new MolAtom(0);
        valencePlus.setValenceProp(257);
        createAdvancedAtomAction(".v+",valencePlus,"Valence - sum of bond orders",16, 7, cc);
        MolAtom valenceMinus = new MolAtom(0);
        valenceMinus.setValenceProp(255);
        createAdvancedAtomAction(".v-",valenceMinus,"Valence - sum of bond orders",16, 9, cc);
        createAdvancedAtomAction(".X+", createAtomWithQProp("X", 257),
                "Number of connections",18, 7, cc);
        createAdvancedAtomAction(".X-", createAtomWithQProp("X", 255),
                "Number of connections",18, 9, cc);
        createAdvancedAtomAction(".R+", createAtomWithQProp("R", 257),
                "Ring count", 20, 7, cc);
        createAdvancedAtomAction(".R-", createAtomWithQProp("R", 255),
                "Ring count", 20, 9, cc);
        createAdvancedAtomAction(".r+", createAtomWithQProp("r", 257),
                "Smallest ring size", 22, 7, cc);
        createAdvancedAtomAction(".r-", createAtomWithQProp("r", 255),
                "Smallest ring size", 22, 9, cc);
        createAdvancedAtomAction(".rb+", createAtomWithQProp("rb", 257),
                "Ring bond count", 24, 7, cc);
        createAdvancedAtomAction(".rb-", createAtomWithQProp("rb", 255),
                "Ring bond count", 24, 9, cc);
        createAdvancedAtomAction(".s+", createAtomWithQProp("s", 257),
                "Substitution count", 26, 7, cc);
        createAdvancedAtomAction(".s-", createAtomWithQProp("s", 255),
                "Substitution count", 26, 9, cc);
        createAdvancedAtomAction(".h+", createAtomWithQProp("h", 257),
                "Number of implicit hydrogens", 28, 7, cc);
        createAdvancedAtomAction(".h-", createAtomWithQProp("h", 255),
                "Number of implicit hydrogens", 28, 9, cc);
        createAdvancedAtomAction(".D+", createAtomWithQProp("D", 257),
                "Degree", 30, 7, cc);
        createAdvancedAtomAction(".D-", createAtomWithQProp("D", 255),
                "Degree", 30, 9, cc);
        // ".u" has only one button, at column 32 row 7, with the value 1.
        createAdvancedAtomAction(".u", createAtomWithQProp("u", 1),
                "Unsaturated atom", 32, 7, cc);
        // The aromaticity button fills the free slot under ".u".
        MolAtom a = new MolAtom(0);
        a.setQueryAromaticity(1);
        createAdvancedAtomAction(".a/A",a,"Aromatic/Aliphatic",32, 9, cc);
    }

    private void createRGroupButtons(CellConstraints cc) {
        int row = 19;

        for (int i=0;i<32;i++) {
            // Example: i = 17 gives col 2 + 1*2 = 4 on row 21, labelled R18.
            int col = 2 + (i%16)*2;

            // The second 16 buttons move to the next button row; the row counter changes only
            // once.
            if (i==16) {
                row += 2;
            }
            MolAtom a = new MolAtom(134);
            a.setRgroup(i+1);

            // All 32 share the key RGroupDescription, so they show the same description text after
            // their own tooltip.
            createAdvancedAtomAction("R"+(i+1),"RGroupDescription",a,
                    "R-group "+(i+1),col,row,cc);

        }
    }

    /**
     * Creates the group buttons G1 to G18.
     * @param cc the cell constraints
     */
    private void createPeriodicGroupButtons(CellConstraints cc) {
        MolAtom testa = new MolAtom(136);
        testa.setAliasstr("G1");

        int row = 13;
        for (int i=0;i<18;i++) {
            // Nine per row: i = 9 gives col 2 on row 15, labelled G10.
            int col = 2 + (i%9)*2;
            if (i==9) {
                row +=2;
            }
            String name = "G"+(i+1);
            MolAtom a = new MolAtom(136);
            a.setAliasstr(name);

            // Every group button uses the key GroupDescription for its description.
            createAdvancedAtomAction(name,"GroupDescription",a,
                    "Group "+(i+1),col,row,cc);
        }
    }

    private void createSpecialNodes(CellConstraints cc) {
        MolAtom a = new MolAtom(136);
        a.setAliasstr("Pol");
        // Special node buttons sit on row 13 at columns 24 and 26, right of the group buttons.
        createAdvancedAtomAction("Pol",a,
                "Pseudo atom 'Pol'",24,13,cc);
        MolAtom ma = new MolAtom(133);
        createAdvancedAtomAction("*",ma,
                "* atom: unspecified end group in polymers", 26, 13, cc);
        // Candidate alias names for the drop-down; only those the editor allows are offered.
        String[] homologyGroups = {
                "Actinide",
                "AlkaliMetal",
                "Alkenyl",
                "Alkyl",
                "Alkynyl",
                "AnyAtom",
                "AnyGroup",
                "Aryl",
                "Carboalicyclyl",
                "Carboaryl",
                "CarbonTree",
                "Cyclyl",
                "Carbocyclyl",
                "FusedHetero",
                "Fusedheteroalicyclyl",
                "Fusedheteroaryl",
                "HaloAlkyl",
                "Halogen",
                "Heteroalicyclyl",
                "Heteroaryl",
                "Heterocyclyl",
                "Heteromonoalicyclyl",
                "Heteromonoaryl",
                "HeteroSubstitutedAlkyl",
                "HydroxyAlkyl",
                "Lanthanide",
                "Metal",
                "OtherMetal",
                "Protecting",
                "RingSegment",
                "TransitionMetal",
                "UnknownGroup",
                "XX"
        };
        Vector<String> homologyVector = new Vector<>();
        for (String homologyGroup : homologyGroups) {
            if (sketchPanel.getEditor().isAllowed(homologyGroup)) {
                homologyVector.addElement(homologyGroup);
            }
        }
        // The combo box has no hover listener and is not in advancedButtons, so releaseAll never
        // resets its selection.
        JComboBox combo = new JComboBox<>(homologyVector);
        // Set before the listener is added, so no action event fires during construction.
        combo.setSelectedItem("Alkyl");
        add(combo, cc.xywh(24,15,9,1));
        combo.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        JComboBox cb = (JComboBox) e.getSource();
                        String input = (String)cb.getSelectedItem();
                        // Notifies first, then releases, then places an alias atom named by the
                        // current selection.
                        fireToggleAction();
                        releaseAll();
                        MolAtom a = new MolAtom(136);
                        a.setAliasstr(input);

                        EditorTool sketchMode =
                                SketchModeFactory.create(
                                        new Molecule(null, a),
                                        sketchPanel.getEditor(), sketchPanel);

                        sketchPanel.setSketchMode(sketchMode,false,false,true,false);
                    }
                }
        );
        // With every candidate filtered out, the empty combo box is shown disabled.
        if (homologyVector.isEmpty()) {
            combo.setEnabled(false);
        }
    }

    /**
     * Returns a MolAtom created with the code 0, carrying the named query property set to x.
     */
    private MolAtom createAtomWithQProp(String name, int x) {
        MolAtom a = new MolAtom(0);
        a.setQProp(name, x);
        return a;
    }

    /**
     * Creates the custom property panel
     * @param cc the cell constraints
     */
    private void createCustomPropertyPanel(CellConstraints cc) {
        // Inner grid: a label column, five button columns at 3 to 11 each at least 40dlu wide, and
        // a growing last column; the value field on row 3 spans columns 3 to 13.
        JPanel panel4 = new JPanel();

        panel4.setLayout(new FormLayout(
                "default, 3dlu, max(default;40dlu), 3dlu, max(default;40dlu), 3dlu, max(default;40dlu), 3dlu, max(default;40dlu), 3dlu, max(default;40dlu), 3dlu, fill:default:grow",
                "default, 3dlu, default"
        ));

        JLabel label1 = new JLabel("Type:");
        panel4.add(label1, cc.xy(1,1));
        // Makes the five type buttons mutually exclusive; the hidden button added later lets the
        // group show none.
        group = new ButtonGroup();
        rgroupButton =
                createCustomPropertyButton(createRGroupAction(), "R-group");
        group.add(rgroupButton);
        panel4.add(rgroupButton,cc.xy(3,1));
        aliasButton =
                createCustomPropertyButton(createAliasAction(), "Converts the Value to atom label type");
        group.add(aliasButton);
        panel4.add(aliasButton,cc.xy(5,1));
        pseudoButton =
                createCustomPropertyButton(createPseudoAction(), "Converts the Value to Pseudo atom type");
        group.add(pseudoButton);
        panel4.add(pseudoButton,cc.xy(7,1));
        smartsButton =
                createCustomPropertyButton(createSMARTSAction(), "Converts the Value to SMARTS query");
        group.add(smartsButton);
        panel4.add(smartsButton,cc.xy(9,1));
        valueButton =
                createCustomPropertyButton(createValueAction(), "Converts the Value to Atom Value");
        group.add(valueButton);
        panel4.add(valueButton,cc.xy(11,1));
        noSelectionButton = new JToggleButton();
        group.add(noSelectionButton);


        JLabel label2 = new JLabel("Value:");
        panel4.add(label2,cc.xy(1,3));

        customPropertyValue = new JTextField();

        customPropertyValue.getDocument().addDocumentListener(
                new DocumentListener() {
                    // Fires only for attribute changes, which leave the text unchanged, so there
                    // is nothing to rebuild.
                    public void changedUpdate(DocumentEvent e) {
                    }

                    public void insertUpdate(DocumentEvent e) {
                        customPropertyActionPerformed();
                    }

                    public void removeUpdate(DocumentEvent e) {
                        customPropertyActionPerformed();
                    }
                }
        );
        panel4.add(customPropertyValue,cc.xywh(3,3,11,1));

        // The custom panel spans the full content width under its title at row 23.
        add(panel4,cc.xywh(2,25,31,1));
    }

    private JToggleButton createCustomPropertyButton(Action action, String tooltip) {
        JToggleButton button = new JToggleButton(action);
        // The name is the bundle text for the button label, so that text must itself be a bundle
        // key for the hover description.
        button.setName(action.getValue(Action.NAME).toString());
        button.setToolTipText(tooltip);
        button.addMouseListener(advancedInfoMouseListener);
        return button;
    }

    /**
     * Builds from the current text with the chosen builder; without a builder, or when building
     * fails or returns null, the fallback is an empty molecule.
     */
    private void customPropertyActionPerformed() {
        String input = customPropertyValue.getText();
        Molecule mol = null;
        if (customPropertyBuilder != null) {
            try {
                mol = customPropertyBuilder.buildMolecule(
                        input, sketchPanel.getEditor().getMolDim());
            } catch (SecurityException sex) {
                sketchPanel.getErrorDisplay().firewallError(sex, null);
            } catch (Throwable ex) {
                sketchPanel.getErrorDisplay().error(ex);
            }
        }
        // The field colour reports whether the current text could be built.
        if (mol == null) {
            mol = new Molecule();
            customPropertyValue.setBackground(highlightErrorColor);
        } else {
            customPropertyValue.setBackground(UIManager.getColor("TextField.background"));
        }

        // A sketch mode is installed even for the empty fallback molecule.
        EditorTool sketchMode =
                SketchModeFactory.create(mol, sketchPanel.getEditor(), sketchPanel);
        sketchPanel.setSketchMode(sketchMode, false, false, true, false);
    }

    private boolean isCustomPropertyAllowed(CustomPropertyBuilder builder) {
        // Asks the editor whether the builder's representative molecule is allowed, independent of
        // any typed value.
        return sketchPanel.getEditor().isAllowed(
                builder.buildRepresentativeMolecule());
    }

    private Action createRGroupAction() {

        // Order matters: releaseAll(rgroupButton) clears customPropertyBuilder, so the new builder
        // is assigned only afterwards and the value is rebuilt at once.
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                fireToggleAction();
                releaseAll(rgroupButton);
                customPropertyBuilder = new RGroupBuilder();
                customPropertyActionPerformed();
            }
        };
        action.putValue(Action.NAME, RESOURCES.getString(R_GROUP_KEY));
        // Enabled state is decided once, here, from a throwaway builder instance.
        action.setEnabled(isCustomPropertyAllowed(new RGroupBuilder()));
        return action;

    }

    private Action createAliasAction() {

        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                fireToggleAction();
                releaseAll(aliasButton);
                customPropertyBuilder = new AliasBuilder();
                customPropertyActionPerformed();
            }
        };
        action.putValue(Action.NAME, RESOURCES.getString(ALIAS_KEY));
        action.setEnabled(isCustomPropertyAllowed(new AliasBuilder()));
        return action;

    }

    private Action createPseudoAction() {

        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                fireToggleAction();
                releaseAll(pseudoButton);
                customPropertyBuilder = new PseudoBuilder();
                customPropertyActionPerformed();
            }
        };
        action.putValue(Action.NAME, RESOURCES.getString(PSEUDO_KEY));

        // Pseudo also requires the sketch panel's pseudo setting, unlike the other four types.
        action.setEnabled(
                isCustomPropertyAllowed(new PseudoBuilder()) &&
                sketchPanel.isPseudoEnabled());
        return action;

    }

    private Action createSMARTSAction() {

        Action smartsAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                fireToggleAction();
                releaseAll(smartsButton);
                customPropertyBuilder = new SmartsBuilder();
                customPropertyActionPerformed();
            }
        };
        smartsAction.putValue(Action.NAME, RESOURCES.getString(SMARTS_KEY));
        smartsAction.setEnabled(isCustomPropertyAllowed(new SmartsBuilder()));
        return smartsAction;

    }

    private Action createValueAction() {

        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                fireToggleAction();
                releaseAll(valueButton);
                customPropertyBuilder = new ValueBuilder();
                customPropertyActionPerformed();
            }
        };
        action.putValue(Action.NAME, RESOURCES.getString(VALUE_KEY));
        action.setEnabled(isCustomPropertyAllowed(new ValueBuilder()));
        return action;

    }


    /**
     * Each instance owns one AtomSM built around its atom, and pressing it installs that same
     * AtomSM on the panel.
     */
    class AdvancedAtomAction extends AbstractAction {
        private AtomSM sketchMode;

        public AdvancedAtomAction(MolEditor medit, MolAtom a) {
            sketchMode = new AtomSM(medit,sketchPanel,a);
        }

        public MolAtom getAtom() {
        	return sketchMode.getAtom();
        }

        /**
         * Checks the molecule held by the sketch mode, not the bare atom.
         */
        public boolean isAllowed() {
        	return sketchPanel.getEditor().isAllowed(sketchMode.getMol());
        }

        public void actionPerformed(ActionEvent e) {
            // Installs the sketch mode before releasing, then reselects its own button, which
            // releaseAll has just deselected.
            sketchPanel.setSketchMode(sketchMode,false,false,true,false);
            String name = getValue(Action.NAME).toString();
            fireToggleAction();
            releaseAll();
            for (JToggleButton b : advancedButtons) {
                // Finds the first button whose action has this name; button labels in this panel
                // are distinct, so that is the pressed button.
                if (name.equals(b.getAction().getValue(Action.NAME))) {
                    b.setSelected(true);
                    return;
                }
            }
        }
    }

}
