/*
 * Modal Swing dialog that lets the user pick an S-group type and set its subscript, repeat
 * pattern, bracket style and charge location. It then builds a sketch command that either creates
 * a group from the editor's selection or replaces an existing group. The table availableGroups is
 * built from resource strings minus the disabled names and feeds the type combo box. Its index
 * creationActionI is shared by init, setType, setOK and the command builders. Callers set a mode
 * or an S-group and then call showDialog, which validates, builds and fills the dialog and
 * notifies listeners; OK executes a command, while Cancel, Escape or window closing restores the
 * saved state.
 */
package beldetia.marvin.sketch.swing.modules.sgroup;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.sgroup.creation.CreateComponentSgroupCommand;
import beldetia.marvin.sketch.command.sgroup.creation.CreateMultipleSgroupCommand;
import beldetia.marvin.sketch.command.sgroup.creation.CreatePolymerSgroupCommand;
import beldetia.marvin.sketch.command.sgroup.creation.CreateRgroupCommand;
import beldetia.marvin.sketch.command.sgroup.creation.CreateSimpleSgroupCommand;
import beldetia.marvin.sketch.command.sgroup.creation.CreateSuperatomSgroupCommand;
import beldetia.marvin.sketch.command.sgroup.creation.ReplaceSgroupCommand;
import beldetia.marvin.sketch.swing.DialogListener;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ListWithDisabledItemsRenderer;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;
import com.beldetia.marvin.editor.sgroup.utils.SgroupTypeExchanger;
import com.beldetia.marvin.editor.sgroup.utils.SgroupValidate;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class GroupCreationDialogImpl implements GroupCreationDialog, Serializable, ActionListener {

    /**
     * One row of the type table: display name, creation action code, the current subscript text
     * and its label, the snapshot taken when the dialog opens, and the S-group type and subtype
     * codes.
     */
    private class GroupType {
        private String typeName;
        /**
         * One of the SGROUP_CREATE_ codes or RGROUP_CREATE; it selects the validation rule, the
         * visible controls and the command class.
         */
        private int create_action;
        private String subscriptValue;
        /**
         * Last subscript text for this row; setType stores the field's text here when the user
         * switches away, so switching back shows it again.
         */
        private String subscriptLabel;
        /**
         * Copy of subscriptValue taken by init; cancel copies it back.
         */
        private String savedSubscriptValue;
        /**
         * -1 marks the R-group row, which has no S-group type; other values go through
         * SgroupTypeExchanger.getType.
         */
        private int typeValue; //sgroup type code
        private int subtypeValue; //sgroup subtype

        /**
         * The subscriptType argument is stored in typeValue, not in a subscript field.
         */
        public GroupType(String typeName, int create_action, String subscriptValue, String subscriptLabel,
                String savedSubscriptValue, int subscriptType, int subtypeValue) {
            this.typeName = typeName;
            this.create_action = create_action;
            this.subscriptValue = subscriptValue;
            this.subscriptLabel = subscriptLabel;
            this.savedSubscriptValue = savedSubscriptValue;
            this.typeValue = subscriptType;
            this.subtypeValue = subtypeValue;
        }

    }

    /**
     * Key listener on the subscript field: Escape behaves like Cancel, and any other released key
     * rechecks the text so the OK button follows the typing.
     */
    private class EscapeHandler extends KeyAdapter {
        @Override
        public void keyReleased(KeyEvent ev) {
            if (ev.getKeyCode() == KeyEvent.VK_ESCAPE) {
                cancel();
                fireDialogClosing(dialog);
            } else {
                setOK();
            }
        }
    }

    private static final long serialVersionUID = -7475545034021600140L;

    private static final ResourceBundle RESOURCES;

    static {
        // If the bundle lookup fails, RESOURCES stays null and only a message goes to standard
        // error; class loading still succeeds.
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(GroupCreationDialogImpl.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("GroupCreationDialog.properties not found");
        }
        RESOURCES = rc;
    }

    /**
     * Registered listeners in order of addition, without duplicates because addDialogListener
     * checks first.
     */
    private List<DialogListener> listeners = new ArrayList<DialogListener>();
    /**
     * Rebuilt by defineAvailableGroups; its indexes equal the item indexes of typeCombo and of the
     * renderer that disables items.
     */
    private GroupType availableGroups[] = null;
    private SketchPanel panel = null;
    private MolEditor editor = null;
    /**
     * When true, init greys out the types that SgroupValidate rejects for the current molecule,
     * selection or group.
     */
    private boolean validateOnCreation;

    private JDialog dialog = null;
    private JButton okay = null, cancel = null;
    private JComboBox typeCombo = null;
    private JComboBox superscriptCombo = null;
    private JLabel superscriptLabel = null;
    private JComboBox bracketTypeCombo = null;
    private JLabel bracketTypeLabel = null;
    private JLabel chargeLocationLabel = null;

    private JLabel subscriptJLabel = null;
    private JTextField subscriptTxt = null;
    private JButton subscriptHelp = null;

    /**
     * Index into availableGroups of the chosen type, or -1 for none; the constructor points it at
     * the superatom row, which gives -1 when that row is disabled.
     */
    private int creationActionI = -1;
    /**
     * Snapshot of creationActionI taken by init and restored by cancel.
     */
    private int savedCreationActionI;
    /**
     * Repeat-pattern codes indexed by the superscriptCombo position, so their order must match the
     * superscriptTypes resource list. updateSuperScriptCombo builds the same codes from a group:
     * hh for connectivity 1, ht for 2, eu for 0, followed by f when flipped or n otherwise.
     */
    private String superscripts[] = { "htn", "htf", "hhn", "hhf", "eun" };
    private JRadioButton onAtoms, onGroup;
    private Sgroup sgroup;

    /**
     * Accepts a list of numbers or ranges separated by commas whose last item begins with a digit;
     * for example "3", "1-3,5" and "2-" match, while an empty string does not.
     */
    private static final Pattern rangePattern = Pattern.compile(
            "(([0-9][0-9]*){0,1}\\s*-{0,1}\\s*([0-9][0-9]*){0,1}"
                    + "\\s*,{0,1}\\s*)*(([0-9][0-9]*)\\s*-{0,1}\\s*([0-9][0-9]*){0,1})\\s*");

    /**
     * The first character must come from the listed printable set; later characters may also be
     * spaces or newlines. So "noname" matches, while "" and " A" do not.
     */
    private static final Pattern superAtomNamePattern = Pattern
            .compile("[" + "a-zA-Z0-9" + "\\\\" + "\\-+*/=.!?|~@#$%^_&()\\[\\]{}<>,;:`'" + "]" + "[" + "a-zA-Z0-9" + "\\\\"
                    + " \\-+*/=.!?|~@#$%^_&()\\[\\]{}<>,;:`'" + "\\n" + "]*");
    private JLabel typeLabel;
    /**
     * Dialog modes: editing works on the group given to setSgroup, and the other two validate and
     * use the editor's selection.
     */
    private final int GROUP_EDITING = 0;
    private final int GROUP_SELECTION = 1;
    private final int GROUP_CREATION = 2;
    /**
     * setSgroup is the only way back to GROUP_EDITING; setMode never sets it.
     */
    private int mode = GROUP_EDITING;
    /**
     * Kept in a field so writeObject can detach and reattach the same instance.
     */
    private EscapeHandler escapeHandle = new EscapeHandler();

    // group creation action codes
    public static final int SGROUP_CREATE_SUP = 10;
    public static final int SGROUP_CREATE_MUL = 11;
    public static final int RGROUP_CREATE = 14;
    public static final int SGROUP_CREATE_COM = 15;
    public static final int SGROUP_CREATE_MIX = 16;
    public static final int SGROUP_CREATE_FOR = 17;
    public static final int SGROUP_CREATE_SRU = 18;
    public static final int SGROUP_CREATE_RSRU = 19;
    public static final int SGROUP_CREATE_ANYPOLYMER = 20;
    public static final int SGROUP_CREATE_COPOLYMER = 21;
    public static final int SGROUP_CREATE_ALTERNATING_COPOLYMER = 22;
    public static final int SGROUP_CREATE_BLOCK_COPOLYMER = 23;
    public static final int SGROUP_CREATE_RANDOM_COPOLYMER = 24;
    public static final int SGROUP_CREATE_CROSSLINK = 25;
    public static final int SGROUP_CREATE_GENERIC = 26;
    public static final int SGROUP_CREATE_GRAFT = 27;
    public static final int SGROUP_CREATE_MER = 28;
    public static final int SGROUP_CREATE_MODIFICATION = 29;
    public static final int SGROUP_CREATE_MONOMER = 30;
    /**
     * Has no row in the table; getCreateCommand swaps SGROUP_CREATE_SRU for this code in selection
     * mode.
     */
    public static final int SGROUP_CREATE_LSRU = 31;
    /**
     * Used both as the name callers pass to disable R-groups and as the resource key for its
     * display name.
     */
    public static final String RGROUP_GROUP = "rgroupGroup";

    /**
     * disabledGroups must not be null, because defineAvailableGroups calls contains on it.
     */
    public GroupCreationDialogImpl(SketchPanel parent, MolEditor ed, List<String> disabledGroups) {
        this.panel = parent;
        this.editor = ed;
        defineAvailableGroups(disabledGroups);
        this.creationActionI = getIndexOf(SGROUP_CREATE_SUP);
    }

    /**
     * Rebuilding creates fresh rows with default subscripts, so any text remembered for each type
     * is lost.
     */
    public void setDisabledGroup(List<String> disabledGroups) {
        defineAvailableGroups(disabledGroups);
    }

    /**
     * Only the range code is honoured; any other code leaves the selection unchanged. If the range
     * row is disabled, the index becomes -1, and init later turns that into 0.
     */
    public void setGroupType(int group) {
        switch (group) {
        case GroupCreationDialogImpl.SGROUP_CREATE_RSRU:
            creationActionI = getIndexOf(GroupCreationDialogImpl.SGROUP_CREATE_RSRU);
            break;
        default:
        }
    }

    /**
     * Any other string leaves the mode as it was.
     */
    public void setMode(String editMode) {
        if ("selection".equals(editMode)) {
            mode = GROUP_SELECTION;
        } else if ("create".equals(editMode)) {
            mode = GROUP_CREATION;
        }
    }

    /**
     * Builds a new JDialog on every call. When the state is invalid, a warning has already been
     * shown and nothing else happens. The code here never calls setVisible or dispose; showing and
     * closing are left to the listeners.
     */
    public void showDialog() {
        if (isStatusValid()) {
            dialog = createDialog();
            init(dialog);
            fireDialogShowing(dialog);
        }
    }

    /**
     * In selection or creation mode the editor's selection must pass SgroupValidate. In editing
     * mode, getType returns availableGroups.length when no enabled row matches the group, so a
     * group whose type was disabled is rejected. Editing with no group set always passes.
     */
    private boolean isStatusValid() {
        boolean valid = true;
        if (mode != GROUP_EDITING) {
            boolean selectionCorrect = SgroupValidate.isCorrectGroupSelection(getEditorMolecule(), getEditorSelDoc());
            if (!selectionCorrect) {
                JOptionPane.showMessageDialog(panel,
                        "Selection for group creation is incorrect. Please, repeat your selection.", "Warning",
                        JOptionPane.WARNING_MESSAGE);
                // Restores the index and subscripts saved by the previous init.
                cancel();
                valid = false;
            }
        } else if (sgroup != null && (getType(sgroup) < 0 || getType(sgroup) >= availableGroups.length)) {
            JOptionPane.showMessageDialog(panel,
                    "The group type of the selected SGroup is disabled by configuration, therfore it can not be edited.",
                    "Warning", JOptionPane.WARNING_MESSAGE);
            cancel();
            valid = false;
        }
        return valid;
    }

    public void setSgroup(Sgroup grp) {
        this.sgroup = grp;
        mode = GROUP_EDITING;
    }

    public void validateOnCreation(boolean validate) {
        this.validateOnCreation = validate;
    }

    public void addDialogListener(DialogListener dialogListener) {
        if (!listeners.contains(dialogListener)) {
            listeners.add(dialogListener);
        }
    }

    public void removeDialogListener(DialogListener dialogListener) {
        listeners.remove(dialogListener);
    }

    /**
     * Listeners must not add or remove listeners from inside the callback, because the ArrayList
     * iterator would then throw ConcurrentModificationException.
     */
    private void fireDialogShowing(JDialog _dialog) {
        for (DialogListener listener : listeners) {
            listener.dialogShowing(_dialog);
        }
    }

    private void fireDialogClosing(JDialog _dialog) {
        for (DialogListener listener : listeners) {
            listener.dialogClosing(_dialog);
        }
    }

    private JDialog createDialog() {
        JDialog result;
        // Returns null when the panel is not inside a window; instanceof is false for null, so
        // that case takes the Frame branch with a null owner.
        Window owner = SwingUtilities.getWindowAncestor(panel);
        if (owner instanceof Dialog) {
            result = new JDialog((Dialog) owner, true);
        } else {
            result = new JDialog((Frame) owner, true);
        }
        if (mode == GROUP_EDITING) {
            result.setTitle("Edit Group");
        } else {
            result.setTitle("Create Group");
        }
        result.setResizable(false);
        return result;
    }

    /**
     * Takes the snapshots, then lays out a grid: type row, subscript row with Help button, repeat
     * pattern, bracket type, two charge-location rows and the button panel. Finally it chooses the
     * initial type and, when editing, loads the group's values into the controls.
     */
    private void init(JDialog dialog) {
        savedCreationActionI = creationActionI; // restored on cancel
        // Snapshot of each row's text, so that cancel can undo edits made while the dialog is
        // open.
        for (int i = availableGroups.length - 1; i >= 0; i--) {
            availableGroups[i].savedSubscriptValue = availableGroups[i].subscriptValue;
        }

        Container contentPane = dialog.getContentPane();
        contentPane.removeAll();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        contentPane.setLayout(gbl);

        // create UI elements
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0d;
        gbc.insets = new Insets(5, 5, 0, 5);
        gbc.fill = GridBagConstraints.BOTH;

        // getString throws MissingResourceException if the key is absent.
        typeLabel = new JLabel(RESOURCES.getString("groupTypeLabel"), SwingConstants.LEFT);
        gbl.setConstraints(contentPane.add(typeLabel), gbc);

        gbc.gridx++;
        gbc.insets = new Insets(5, 5, 0, 5);

        // type combobox
        String types[] = new String[availableGroups.length];
        for (int i = types.length - 1; i >= 0; i--) {
            types[i] = availableGroups[i].typeName;
        }
        typeCombo = new JComboBox(types);
        typeCombo.addActionListener(this);
        gbl.setConstraints(contentPane.add(typeCombo), gbc);

        gbc.gridy++;
        FontMetrics fm = panel.getFontMetrics(panel.getFont());
        // Pads cells by the width of two characters in the panel's font. ipadx is never reset
        // afterwards, so every later cell gets the same padding.
        int ipad = fm.stringWidth("aa");
        gbc.ipadx = ipad;
        subscriptJLabel = new JLabel("", SwingConstants.LEFT);
        gbc.gridx = 0;
        gbl.setConstraints(contentPane.add(subscriptJLabel), gbc);

        // subscript textfield
        subscriptTxt = new JTextField();
        subscriptTxt.addActionListener(this);
        subscriptTxt.addKeyListener(escapeHandle);
        subscriptTxt.selectAll();

        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 1;
        gbl.setConstraints(contentPane.add(subscriptTxt), gbc);

        // subscript help button
        subscriptHelp = new JButton("Help");
        subscriptHelp.addActionListener(this);

        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 2;
        gbl.setConstraints(contentPane.add(subscriptHelp), gbc);

        gbc.gridy++;

        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.BOTH;
        superscriptLabel = new JLabel(RESOURCES.getString("repeatPattern"), SwingConstants.LEFT);
        gbl.setConstraints(contentPane.add(superscriptLabel), gbc);
        gbc.gridx++;

        gbc.insets = new Insets(5, 5, 0, 5);
        // The order of the tokens must line up with the superscripts array, because getSuperScript
        // maps a combo position straight into it.
        String superscriptTypes[] = MStringTokenizer.convertToArray(RESOURCES.getString("superscriptTypes"));

        // superscript combobox
        superscriptCombo = new JComboBox(superscriptTypes);
        superscriptCombo.addActionListener(this);
        // One renderer slot per type row. The filtering below may move creationActionI to an
        // allowed row, so it must run before setType is called near the end of init.
        ListWithDisabledItemsRenderer renderer = new ListWithDisabledItemsRenderer(types.length);
        if (validateOnCreation) {
            disableUnallowedSgroups(renderer);
        }
        typeCombo.setRenderer(renderer);

        gbl.setConstraints(contentPane.add(superscriptCombo), gbc);
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.BOTH;
        bracketTypeLabel = new JLabel(RESOURCES.getString("bracketTypeLabel"), SwingConstants.LEFT);
        gbl.setConstraints(contentPane.add(bracketTypeLabel), gbc);
        gbc.gridx++;

        gbc.insets = new Insets(5, 5, 0, 5);
        // Combo index 0 stands for bracket type 1 and any other index for 0, as
        // getBracketTypeFromComboBox and the editing branch below show.
        String bracketTypes[] = MStringTokenizer.convertToArray(RESOURCES.getString("bracketTypes"));

        // bracketttype combobox
        bracketTypeCombo = new JComboBox(bracketTypes);
        bracketTypeCombo.addActionListener(this);

        gbl.setConstraints(contentPane.add(bracketTypeCombo), gbc);
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.BOTH;
        chargeLocationLabel = new JLabel(RESOURCES.getString("chargeLocation"), SwingConstants.LEFT);
        gbl.setConstraints(contentPane.add(chargeLocationLabel), gbc);
        gbc.gridx++;

        gbc.insets = new Insets(5, 5, 0, 5);
        // Needs at least two tokens: the first maps to charge location 1 (on atoms) and the second
        // to 2 (on group).
        String chargeLocationTypes[] = MStringTokenizer.convertToArray(RESOURCES.getString("chargeLocationTypes"));

        onAtoms = new JRadioButton(chargeLocationTypes[0]);
        onAtoms.setActionCommand(chargeLocationTypes[0]);
        onAtoms.setToolTipText(RESOURCES.getString("chargToolTipText"));
        onGroup = new JRadioButton(chargeLocationTypes[1]);
        onGroup.setActionCommand(chargeLocationTypes[1]);
        onGroup.setToolTipText(RESOURCES.getString("chargToolTipText"));
        // The ButtonGroup keeps at most one of the two selected.
        ButtonGroup group = new ButtonGroup();
        group.add(onAtoms);
        group.add(onGroup);
        onAtoms.addActionListener(this);
        onGroup.addActionListener(this);

        gbl.setConstraints(contentPane.add(onAtoms), gbc);
        gbc.gridy++;
        gbl.setConstraints(contentPane.add(onGroup), gbc);
        gbc.gridy++;
        // ok/cancel panel

        gbc.gridx = 0;
        // The button panel spans the label and control columns.
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;
        JPanel dialogPanel = new JPanel();
        gbl.setConstraints(contentPane.add(dialogPanel), gbc);

        // ok button
        dialogPanel.add(okay = new JButton("OK"));
        okay.setMnemonic('O');
        okay.addActionListener(this);

        // cancel button
        dialogPanel.add(cancel = new JButton("Cancel"));
        cancel.setMnemonic('C');
        cancel.addActionListener(this);

        // Closing the window has the same effect as pressing Cancel.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public synchronized void windowClosing(WindowEvent e) {
                cancel();
                fireDialogClosing(dialog);
            }
        });

        // When editing, the initial type follows the group, using the same search as
        // isStatusValid.
        if (sgroup != null) {
            creationActionI = getType(sgroup);
        }
        // Falls back to the first row when the superatom row is disabled or when filtering found
        // no allowed type.
        if (creationActionI < 0) {
            creationActionI = 0;
        }
        // setType calls dialog.pack on the field, so showDialog must assign dialog before calling
        // init.
        setType(creationActionI);
        dialog.setLocationRelativeTo(panel);

        // set the Elements on the dialog according to sgroup
        if (sgroup != null) {
            typeCombo.setSelectedIndex(creationActionI);
            // init superscriptcombo
            if (SgroupValidate.canHavePolymerSuperScript(sgroup.getSgroupGraph(), sgroup.getSgroupType())) {
                superscriptCombo.setEnabled(true);
                // The cast relies on a group that can hold a polymer superscript being a
                // RepeatingUnitSgroup.
                updateSuperScriptCombo((RepeatingUnitSgroup) sgroup);
            } else {
                superscriptCombo.setEnabled(false);
            }
            // init bracketTypeCombo
            int sgroupBracket = getSgroupBracketType();
            // Bracket type 1 selects index 0 and any other type selects index 1; for example, a
            // last bracket of type 0 selects index 1.
            bracketTypeCombo.setSelectedIndex(sgroupBracket == 1 ? 0 : 1);
            // init subscript text field
            subscriptTxt.setEditable(SgroupValidate.canHaveSubScript(sgroup));
            subscriptTxt.setEnabled(SgroupValidate.canHaveSubScript(sgroup));
            if (SgroupValidate.canHaveSubScript(sgroup)) {
                subscriptTxt.setText(getSubscript(sgroup));
            } else {
                subscriptTxt.setText("");
            }
            // init getSubscripthelp button
            subscriptHelp.setEnabled(sgroup.getSgroupType() == SgroupType.SUPERATOM);

            // init chargeLocation Radiobuttons
            onAtoms.setEnabled(hasCharge(availableGroups[creationActionI].create_action));
            onGroup.setEnabled(hasCharge(availableGroups[creationActionI].create_action));
            // A location of 1 selects on atoms and 2 selects on group; any other value leaves both
            // buttons unselected.
            if (sgroup.getChargeLocation() == 1) {
                onAtoms.setSelected(true);
            } else if (sgroup.getChargeLocation() == 2) {
                onGroup.setSelected(true);
            }

        } else {
            // A new group defaults to a charge located on the atoms.
            onAtoms.setSelected(true);
        }
    }

    /**
     * Returns the type of the last bracket, or 1 when there is no group or it has no brackets. For
     * brackets of types 1 then 0, the result is 0.
     */
    private int getSgroupBracketType() {
        int bracketType = 1;
        if (sgroup != null && sgroup.getBracketCount() != 0) {
            ArrayList<MBracket> list = sgroup.getBrackets();
            for (int i = 0; i < list.size(); i++) {
                bracketType = (list.get(i)).getType();
            }
        }
        return bracketType;
    }

    /**
     * In editing mode the R-group row is always disabled, and every other row asks whether the
     * group may change to that type. In creation or selection mode the R-group row is always
     * enabled, the others ask whether that type may be created from the selection, and a
     * disallowed or missing default moves to the first allowed row. If no row is allowed,
     * creationActionI becomes -1, and init then uses 0.
     */
    private void disableUnallowedSgroups(ListWithDisabledItemsRenderer renderer) {
        if (mode == GROUP_EDITING) {
            for (int i = 0; i < availableGroups.length; i++) {
                if (availableGroups[i].typeValue == -1) {
                    renderer.setEnabled(i, false);
                } else {
                    renderer.setEnabled(i, SgroupValidate.isAllowedSgroupTypeToChangeTo(getEditorMolecule(),
                            availableGroups[i].create_action, sgroup));
                }
            }
            renderer.validate();
        } else { // create or select groups
            boolean isDefaultAllowed = true;
            int firstAllowed = -1;
            for (int i = 0; i < availableGroups.length; i++) {
                if (availableGroups[i].typeValue == -1) {
                    renderer.setEnabled(i, true);
                    if (firstAllowed < 0) {
                        firstAllowed = i;
                    }
                } else {
                    boolean isAllowed = SgroupValidate.isAllowedSgroupTypeToCreate(getEditorMolecule(),
                            getEditorSelDoc(), availableGroups[i].create_action);
                    renderer.setEnabled(i, isAllowed);
                    if (isAllowed && firstAllowed < 0) {
                        firstAllowed = i;
                    }
                    // The R-group row is handled in the branch above, so it never clears
                    // isDefaultAllowed.
                    if (i == creationActionI && !isAllowed) {
                        isDefaultAllowed = false;
                    }
                }
            }
            if (!isDefaultAllowed || creationActionI == -1) {
                creationActionI = firstAllowed;
            }
        }
    }

    /**
     * Returns the text to show for an existing group. For ordered component groups the first
     * character of the subscript is dropped; superatoms prefer their formatted label.
     */
    private String getSubscript(Sgroup group) {
        if (group.isOrderedComponentSgroup()) {
            return group.getSubscript().substring(1);
        }
        if (SgroupType.COMPONENT.equals(group)) {
            return "none";
        }
        // try formatted label first in case of superatom group
        if (group instanceof SuperatomSgroup) {
            SuperatomSgroup sasg = (SuperatomSgroup) group;
            // The formatted label is read from a non-visible graphical property of the super atom;
            // when it is absent, the plain subscript is used.
            String formattedLabel = (String) sasg.getSuperAtom()
                    .getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString());
            if (formattedLabel != null) {
                return formattedLabel;
            }
        }
        // return the subscript
        return group.getSubscript();
    }

    /**
     * Returns the first row with the given action code, or -1 when that type is disabled.
     */
    private int getIndexOf(int sgroupType) {

        for (int index = 0; index < availableGroups.length; index++) {
            if (availableGroups[index].create_action == sgroupType) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Linear search over the rows. A row matches when its typeValue maps to the group's S-group
     * type and also, for SRU groups, it is the SRU row if the subscript is an acceptable SRU label
     * and the range row otherwise. For all other types the subtypes must be equal. For example, a
     * group of type code 5 with subtype 3 matches the block copolymer row rather than the plain
     * copolymer row with subtype 0. Returns availableGroups.length when nothing matches, never a
     * negative value.
     */
    private int getType(Sgroup group) {
        int index = 0;
        while (index < availableGroups.length && (SgroupTypeExchanger.getType(availableGroups[index].typeValue) != group
                .getSgroupType() || (SgroupType.SRU.equals(group.getSgroupType())
                        ? RepeatingUnitSgroup.isAcceptableSru(group.getSubscript())
                                ? availableGroups[index].create_action != SGROUP_CREATE_SRU
                                : availableGroups[index].create_action != SGROUP_CREATE_RSRU
                        : availableGroups[index].subtypeValue != group.getSubType())))
            index++;
        return index;
    }

    private Molecule getEditorMolecule() {
        return editor.getMol();
    }

    private MSelectionDocument getEditorSelDoc() {
        return editor.getSelectionDoc();
    }

    /**
     * Pressing Enter in the subscript field works like the OK button.
     */
    public void actionPerformed(ActionEvent e) {
        Object t = e.getSource();
        if (t == cancel) { // cancel button
            cancel();
            fireDialogClosing(dialog);
        } else if (t == typeCombo) {
            int i = typeCombo.getSelectedIndex();
            ListWithDisabledItemsRenderer renderer = (ListWithDisabledItemsRenderer) typeCombo
                    .getRenderer();
            // Choosing a greyed-out item puts the selection back on the current type.
            if (!renderer.isEnabled(i)) {
                typeCombo.setSelectedIndex(creationActionI);
            } else if (i != creationActionI) {
                setType(i);
            }
        } else if (t == okay) {
            doIt();
        } else if (t == subscriptTxt) {
            doIt();
        } else if (t == subscriptHelp) {
            JOptionPane.showMessageDialog(panel, RESOURCES.getString("subscriptHelp"),
                    RESOURCES.getString("helpTitle"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    // disable or enable OK button
    private void setOK() {
        // Checks the current text against the rule for the selected type. Codes not listed below,
        // such as the line-repeat code, leave OK disabled. For example, a multiple group accepts
        // "3" but rejects "0" or "x".
        String s = getSubscript();
        boolean acceptable = false;

        int id = availableGroups[creationActionI].create_action;
        if (id == SGROUP_CREATE_SUP) { // 10 superatomGroup
            acceptable = isAcceptableSuperatomName(s);
        } else if (id == SGROUP_CREATE_MUL) { // 11 multipleGroup
            acceptable = isAcceptableGroupMultiplier(s);
        } else if (id == RGROUP_CREATE) { // 14 rgroupGroup
            // An R-group can only be created, never chosen while editing an existing group.
            acceptable = isAcceptableRgroupNumber(s) && sgroup == null;
        } else if (id == SGROUP_CREATE_COM) { // 15 componentGroup
            acceptable = isAcceptableComponentIndex(s);
        } else if ((id == SGROUP_CREATE_MIX) || // 16 unorderedMixtureGroup
                (id == SGROUP_CREATE_FOR) || // 17 orderedMixtureGroup
                (id == SGROUP_CREATE_ANYPOLYMER) || // 20 anypolymerGroup
                (id == SGROUP_CREATE_COPOLYMER) || // 21 copolymerGroup
                (id == SGROUP_CREATE_BLOCK_COPOLYMER) || // 23 blockCopolymerGroup
                (id == SGROUP_CREATE_RANDOM_COPOLYMER) || // 24 randomCopolymerGroup
                (id == SGROUP_CREATE_ALTERNATING_COPOLYMER) || // 22 alternatingCopolymerGroup
                (id == SGROUP_CREATE_CROSSLINK) || // 25 crosslinkGroup
                (id == SGROUP_CREATE_GENERIC) || // 26 genericGroup
                (id == SGROUP_CREATE_GRAFT) || // 27 graftGroup
                (id == SGROUP_CREATE_MER) || // 28 merGroup
                (id == SGROUP_CREATE_MODIFICATION) || // 29 modificationGroup
                (id == SGROUP_CREATE_MONOMER)) { // 30 monomerGroup
            acceptable = true;
        } else if (id == SGROUP_CREATE_SRU) { // 18 sruGroup
            acceptable = RepeatingUnitSgroup.isAcceptableSru(s);
        } else if (id == SGROUP_CREATE_RSRU) { // 19 rangeGroup
            acceptable = isAcceptableRangedSru(s);
        }

        okay.setEnabled(acceptable);
    }

    // enable the input field and set necessary properties
    private void enableTextField(int i) {
        // Shows the row's remembered text, for example "3" for a new multiple group or "R1" for an
        // R-group.
        subscriptJLabel.setText(availableGroups[i].subscriptLabel);
        subscriptTxt.setText(availableGroups[i].subscriptValue);

        subscriptJLabel.setVisible(true);
        subscriptTxt.setVisible(true);

        subscriptTxt.setEditable(true);
        subscriptTxt.setEnabled(true);

    }

    // disable the input field and set necessary properties
    private void disableTextField() {
        subscriptTxt.setText(""); // empty it
        subscriptTxt.setEditable(false);
        subscriptTxt.setEnabled(false);
        subscriptTxt.setVisible(false);

        subscriptJLabel.setText("");
        subscriptJLabel.setVisible(false);
        // The Help button is disabled here; setType then shows it only for superatoms.
        subscriptHelp.setEnabled(false);

    }

    /**
     * Polymer codes whose parameter string carries the repeat pattern followed by the subscript;
     * the line-repeat code is not in this list.
     */
    private boolean hasRepeatingPattern(int id) {
        return (id == SGROUP_CREATE_ANYPOLYMER) // 20 anypolymerGroup
                || (id == SGROUP_CREATE_SRU) // 18 sruGroup
                || (id == SGROUP_CREATE_COPOLYMER) // 21 copolymerGroup
                || (id == SGROUP_CREATE_ALTERNATING_COPOLYMER) // 22 alternatingCopolymerGroup
                || (id == SGROUP_CREATE_BLOCK_COPOLYMER) // 23 blockCopolymerGroup
                || (id == SGROUP_CREATE_RANDOM_COPOLYMER) // 24 randomCopolymerGroup
                || (id == SGROUP_CREATE_CROSSLINK) // 25 crosslinkGroup
                || (id == SGROUP_CREATE_GRAFT) // 27 graftGroup
                || (id == SGROUP_CREATE_MODIFICATION) // 29 modificationGroup
                || (id == SGROUP_CREATE_RSRU); // 19 rangeGroup
    }

    /**
     * Codes that show the charge-location buttons and append the chosen location to their
     * parameters.
     */
    private boolean hasCharge(int id) {
        return (id == SGROUP_CREATE_COM) // 15 componentGroup
                || (id == SGROUP_CREATE_GENERIC) // 26 genericGroup
                || (id == SGROUP_CREATE_MER) // 28 merGroup
                || (id == SGROUP_CREATE_MONOMER); // 30 monomerGroup
    }

    /**
     * Applies row i to the controls. The bracket combo is disabled for ordered mixtures and
     * superatoms, the subscript field is shown for six types, the repeat pattern is enabled when
     * the graph can take one for this type, and charge controls appear only for hasCharge types.
     * It then rechecks OK and repacks.
     */
    private void setType(int i) {
        int id = availableGroups[i].create_action;
        bracketTypeCombo.setEnabled(id != SGROUP_CREATE_FOR
                && id != SGROUP_CREATE_SUP);
        typeCombo.setSelectedIndex(i);
        // Stores the outgoing row's text before the index moves, so each type keeps its own entry.
        // creationActionI must therefore be a valid index here, which init ensures.
        if (i != creationActionI) {
            availableGroups[creationActionI].subscriptValue = getSubscript();
            creationActionI = i;
        }
        if ((id == SGROUP_CREATE_SUP) // 10 superatomGroup
                || (id == SGROUP_CREATE_MUL) // 11 multipleGroup
                || (id == RGROUP_CREATE) // 14 rgroupGroup
                || (id == SGROUP_CREATE_COM) // 15 componentGroup
                || (id == SGROUP_CREATE_RSRU) // 19 rangeGroup
                || (id == SGROUP_CREATE_SRU)) { // sruGroup
            enableTextField(i);
        } else {
            disableTextField();
        }
        subscriptHelp.setVisible(id == SGROUP_CREATE_SUP);
        subscriptHelp.setEnabled(id == SGROUP_CREATE_SUP);

        // New groups test the selection's main molecule graph; existing groups test their own
        // graph.
        SelectionMolecule graph = sgroup == null
                ? (SelectionMolecule) getEditorSelDoc().getMainMoleculeGraph()
                : sgroup.getSgroupGraph();
        superscriptCombo.setEnabled(SgroupValidate.canHavePolymerSuperScript(graph,
                SgroupTypeExchanger.getType(availableGroups[i].typeValue)));
        chargeLocationLabel.setVisible(hasCharge(id));
        onAtoms.setEnabled(hasCharge(id));
        onAtoms.setVisible(hasCharge(id));
        onGroup.setEnabled(hasCharge(id));
        onGroup.setVisible(hasCharge(id));
        setOK();
        // Repacks because rows become visible or hidden as the type changes.
        dialog.pack();

    }

    /**
     * Does nothing while OK is disabled, which also covers Enter in an invalid field. It does not
     * call cancel, so the values used become the starting point the next time the dialog opens.
     */
    private void doIt() {
        if (!okay.isEnabled()) {
            return;
        }
        RunnableSketchCommand command = null;
        if (sgroup != null) { // edit operation
            command = getEditCommand();
        } else /* advanced sgroup*/{
            command = getCreateCommand(availableGroups[creationActionI].create_action);
        }
        panel.execute(command);
        fireDialogClosing(dialog);
    }

    /**
     * The subscript is blanked for "none" and for both mixture kinds. Parameters are built before
     * the SRU to line-repeat swap, so they keep the SRU layout. The subscript to prefill next time
     * is stored under the swapped code.
     */
    private RunnableSketchCommand getCreateCommand(int createCommand) {
        int createCmd = createCommand;
        String subscr = getSubscript();
        String superscript = getSuperScript();

        if (subscr.equals("none") // if the subscript = "none"
                || createCmd == 17) { // create ordered mixture operation
            subscr = "";
        }
        if (createCmd == 16) { // create mixture operation
            subscr = "";
        }

        String params = createCmdParams(createCmd, subscr, superscript);
        if (mode == GROUP_SELECTION && createCmd == SGROUP_CREATE_SRU) { // in selection mode
            createCmd = SGROUP_CREATE_LSRU;
        }
        setSubScriptValue(createCmd, subscr);
        return createCommand(createCmd, params, editor.getContext());
    }

    /**
     * Codes 11 and 15 to 31 carry a leading one-digit bracket type, which is parsed and stripped.
     * For example, "1htn1-3" for a range group gives type 1 and argument "htn1-3". Superatom and
     * R-group arguments are passed whole. Any code without a case returns null.
     */
    private RunnableSketchCommand createCommand(int cmd, String argument, EditorContext context) {
        String arg = argument;

        int type = -1;
        if (cmd == 11 || (cmd >= 15 && cmd <= 31)) {
            // Only one digit is read, which is enough because getBracketTypeFromComboBox yields
            // only 0 or 1.
            type = Integer.valueOf(arg.substring(0, 1));
            arg = arg.substring(1);
        }

        RunnableSketchCommand command = null;
        switch (cmd) {
        case 10:
            command = new CreateSuperatomSgroupCommand(arg);
            break;
        case 11:
            command = new CreateMultipleSgroupCommand(arg, type);
            break;
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 27:
        case 29:
        case 18:
        case 31:
        case 19:
            command = new CreatePolymerSgroupCommand(arg, cmd, type);
            break;
        case 15:
            // The first arguments 13, 8 and 9 equal the typeValue codes of the component,
            // unordered mixture and ordered mixture rows.
            command = new CreateComponentSgroupCommand(13, arg, true, type);
            break;
        case 16:
            command = new CreateComponentSgroupCommand(8, arg, false, type);
            break;
        case 17:
            command = new CreateComponentSgroupCommand(9, arg, false, type);
            break;
        case 26:
        case 28:
        case 30:
            command = new CreateSimpleSgroupCommand(arg, cmd, type);
            break;
        case 14:
            command = new CreateRgroupCommand(arg);
            break;
        default:
            break;
        }
        return command;
    }

    /**
     * Decides what the row will prefill next time. A component with "" becomes "none", and a
     * positive n becomes n+1, so "2" becomes "3", while "0" or other text is kept. SRU text of two
     * or more characters resets to "n", and range text does too, to "3": for example, "1-3" and
     * "10" both give "3". Because the code arrives after the swap, the selection-mode SRU skips
     * its reset.
     */
    private void setSubScriptValue(int createCmd, String subscr) {
        availableGroups[creationActionI].subscriptValue = subscr;

        if (createCmd == 15) { // if component group,
            // handle order number
            if (subscr.equals("")) {
                availableGroups[creationActionI].subscriptValue = "none";
            } else {
                try {
                    int orderedComponentNum = Integer.parseInt(subscr);
                    if (orderedComponentNum > 0) {
                        availableGroups[creationActionI].subscriptValue = Integer.toString(orderedComponentNum + 1);
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        if (createCmd == 18 && subscr.length() >= 2) {
            availableGroups[creationActionI].subscriptValue = "n";
        }
        if (createCmd == 19 && subscr.length() >= 2) {
            availableGroups[creationActionI].subscriptValue = "3";
        }
    }

    /**
     * Layout: a bracket digit for code 11 and codes 15 to 31, then the pattern and subscript for
     * polymers, the subscript for R-groups, multiples and superatoms, "c" plus the subscript for
     * components, and the charge digit. For example, a component with bracket index 0, subscript
     * "2" and charge on atoms gives "1c21", and a multiple group with "3" gives "13".
     */
    private String createCmdParams(int createCmd, String subscr, String superscript) {
        String params = "";
        if (createCmd == 11 || (createCmd >= 15 && createCmd <= 31)) {
            params = Integer.toString(getBracketTypeFromComboBox()).concat(params);
        }
        if (hasRepeatingPattern(createCmd)) { // if polymer group
            params = params.concat(superscript);
            params = params.concat(subscr);
        }
        if (createCmd == 14 || createCmd == 11 || createCmd == 10) { // if rgroup
            // or multiple group or superatom
            params = params.concat(subscr);
        }
        if ((createCmd == 15)) { // if component group
            params = params.concat("c");
            params = params.concat(subscr);
        }
        if (hasCharge(createCmd)) {
            params = params.concat(getChargeLocation());
        }
        return params;
    }

    /**
     * The charge position stays 1 when the buttons are disabled. The field text is passed
     * unchanged, including "none", together with the row's type and subtype codes.
     */
    private RunnableSketchCommand getEditCommand() { // edit operation

        int chargePosition = 1;
        if (onAtoms.isEnabled()) {
            chargePosition = (onAtoms.isSelected() ? 1 : 2);
        }
        int bracketType = getBracketTypeFromComboBox();
        RunnableSketchCommand command = new ReplaceSgroupCommand(sgroup,
                availableGroups[creationActionI].typeValue,
                availableGroups[creationActionI].subtypeValue,
                subscriptTxt.getText(), getSuperScript(), chargePosition, bracketType);
        // to
        // avoid
        // mistakes
        sgroup = null;
        return command;

    }

    private int getBracketTypeFromComboBox() {
        // Index 0 gives bracket type 1 and any other index gives 0, the inverse of the mapping
        // used when loading a group.
        return bracketTypeCombo.getSelectedIndex() == 0 ? 1
                : 0;
    }

    private String getChargeLocation() {
        // Returns "1" when on atoms is selected, otherwise "2", which includes the case where
        // neither button is selected.
        return Integer.toString(onAtoms.isSelected() ? 1 : 2);
    }

    private String getSuperScript() {
        // The superscriptTypes resource must not list more entries than this array, or the lookup
        // goes out of bounds.
        return superscripts[superscriptCombo.getSelectedIndex()];
    }

    /**
     * Rebuilds the repeat-pattern code from the group and selects the matching item. For example,
     * connectivity 2 with flipped set gives "htf", which is index 1.
     */
    private void updateSuperScriptCombo(RepeatingUnitSgroup rsru) {
        String conn = "";
        if (rsru.getConnectivity() == 1) {
            conn = conn.concat("hh");
            conn = conn.concat(rsru.isFlipped() ? "f" : "n");
        } else if (rsru.getConnectivity() == 2) {
            conn = conn.concat("ht");
            conn = conn.concat(rsru.isFlipped() ? "f" : "n");
        } else if (rsru.getConnectivity() == 0) {
            conn = conn.concat("eu");
            conn = conn.concat("n");
        }

        int j = 0;
        for (; j < superscripts.length && !superscripts[j].equalsIgnoreCase(conn); j++)
            ;

        superscriptCombo.setSelectedIndex(j);
    }

    private String getSubscript() {
        return subscriptTxt.getText();
    }

    private void cancel() // restore values from before the dialog appeared
    {
        // The index and every row's text return to the values captured by the last init.
        creationActionI = savedCreationActionI;
        for (int i = availableGroups.length - 1; i >= 0; i--) {
            availableGroups[i].subscriptValue = availableGroups[i].savedSubscriptValue;
        }
    }

    /**
     * Uses the superatom name pattern, which requires the whole string to match.
     */
    private static boolean isAcceptableSuperatomName(String superatomName) {
        return superAtomNamePattern.matcher(superatomName).matches();
    }

    /**
     * A multiplier must parse as an int greater than zero.
     */
    private boolean isAcceptableGroupMultiplier(String multiplier) {
        return isPositiveInteger(multiplier);
    }

    private boolean isAcceptableComponentIndex(String index) {
        // An empty string, "none" or a positive integer is accepted; "0" is rejected.
        return index.equals("") || index.equals("none") || isPositiveInteger(index);
    }

    private boolean isAcceptableRangedSru(String range) {
        // Uses the range pattern, which requires the whole string to match.
        return rangePattern.matcher(range).matches();
    }

    /**
     * An optional leading "R" is removed, then an empty rest or an integer from 0 to
     * Short.MAX_VALUE is accepted. So "R12", "R" and "0" pass, while "R40000" and "R-1" fail.
     */
    private boolean isAcceptableRgroupNumber(String str) {
        String s = str;
        if (s.startsWith("R")) {
            s = s.substring(1);
        }
        return s.isEmpty() || isNonNegativeInteger(s) && Integer.parseInt(s) <= Short.MAX_VALUE;
    }

    private boolean isNonNegativeInteger(String s) {
        return isPositiveInteger(s) || s.trim().equals("0");
    }

    /**
     * Any text that Integer.parseInt rejects, including surrounding spaces or values beyond int
     * range, yields false.
     */
    private boolean isPositiveInteger(String s) {
        boolean acceptable = false;
        try {
            acceptable = Integer.parseInt(s) > 0;
        } catch (NumberFormatException e) {
        }
        return acceptable;
    }

    /**
     * Row order here is the combo order. Resource keys are read only for the names that are not
     * disabled. Each row fixes the default subscript, the label and the type and subtype codes;
     * the R-group row uses -1 for both codes.
     */
    private void defineAvailableGroups(List<String> disabledGroups) {
        List<GroupType> groups = new ArrayList<GroupType>();
        if (!disabledGroups.contains("anypolymerGroup")) {
            groups.add(new GroupType(RESOURCES.getString("anypolymerGroup"),
                    SGROUP_CREATE_ANYPOLYMER, "", "", null, 11, 0));
        }
        if (!disabledGroups.contains("componentGroup")) {
            groups.add(new GroupType(RESOURCES.getString("componentGroup"), SGROUP_CREATE_COM, "none",
                    RESOURCES.getString("orderNumber"), null, 13, 0));
        }
        if (!disabledGroups.contains("copolymerGroup")) {
            groups.add(new GroupType(RESOURCES.getString("copolymerGroup"),
                    SGROUP_CREATE_COPOLYMER, "", "", null, 5, 0));
        }
        if (!disabledGroups.contains("alternatingCopolymerGroup")) {
            groups.add(new GroupType(RESOURCES.getString("alternatingCopolymerGroup"),
                    SGROUP_CREATE_ALTERNATING_COPOLYMER, "", "", null, 5, 1));
        }
        if (!disabledGroups.contains("blockCopolymerGroup")) {
            groups.add(new GroupType(RESOURCES.getString("blockCopolymerGroup"),
                    SGROUP_CREATE_BLOCK_COPOLYMER, "", "", null, 5, 3));
        }
        if (!disabledGroups.contains("randomCopolymerGroup")) {
            groups.add(new GroupType(RESOURCES.getString("randomCopolymerGroup"),
                    SGROUP_CREATE_RANDOM_COPOLYMER, "", "", null, 5, 2));
        }
        if (!disabledGroups.contains("crosslinkGroup")) {
            groups.add(new GroupType(RESOURCES.getString("crosslinkGroup"),
                    SGROUP_CREATE_CROSSLINK, "", "", null, 6, 0));
        }
        if (!disabledGroups.contains("genericGroup")) {
            groups.add(new GroupType(RESOURCES.getString("genericGroup"),
                    SGROUP_CREATE_GENERIC, "", "", null, 12, 0));
        }
        if (!disabledGroups.contains("graftGroup")) {
            groups.add(new GroupType(RESOURCES.getString("graftGroup"),
                    SGROUP_CREATE_GRAFT, "", "", null, 15, 0));
        }
        if (!disabledGroups.contains("merGroup")) {
            groups.add(new GroupType(RESOURCES.getString("merGroup"), SGROUP_CREATE_MER,
                    "", "", null, 4, 0));
        }
        if (!disabledGroups.contains("modificationGroup")) {
            groups.add(new GroupType(RESOURCES.getString("modificationGroup"),
                    SGROUP_CREATE_MODIFICATION, "", "", null, 7, 0));
        }
        if (!disabledGroups.contains("monomerGroup")) {
            groups.add(new GroupType(RESOURCES.getString("monomerGroup"),
                    SGROUP_CREATE_MONOMER, "", "", null, 3, 0));
        }
        if (!disabledGroups.contains("multipleGroup")) {
            groups.add(new GroupType(RESOURCES.getString("multipleGroup"), SGROUP_CREATE_MUL, "3",
                    RESOURCES.getString("mulSgroupRepeatCount"), null, 1, 0));
        }
        if (!disabledGroups.contains("orderedMixtureGroup")) {
            groups.add(new GroupType(RESOURCES.getString("orderedMixtureGroup"), SGROUP_CREATE_FOR, "",
                    "", null, 9, 0));
        }
        if (!disabledGroups.contains("rangeGroup")) {
            groups.add(new GroupType(RESOURCES.getString("rangeGroup"), SGROUP_CREATE_RSRU, "3",
                    RESOURCES.getString("rsruLabel"), null, 2, 0));
        }
        if (!disabledGroups.contains(GroupCreationDialogImpl.RGROUP_GROUP)) {
            groups.add(new GroupType(RESOURCES.getString(GroupCreationDialogImpl.RGROUP_GROUP), RGROUP_CREATE,
                    "R1", RESOURCES.getString("rgroupNumber"), null, -1, -1));
        }
        if (!disabledGroups.contains("sruGroup")) {
            groups.add(new GroupType(RESOURCES.getString("sruGroup"), SGROUP_CREATE_SRU,
                    "n", RESOURCES.getString("sruLabel"), null, 2, 0));
        }
        if (!disabledGroups.contains("superatomGroup")) {
            groups.add(new GroupType(RESOURCES.getString("superatomGroup"), SGROUP_CREATE_SUP, "noname",
                    RESOURCES.getString("supSgroupName"), null, 0, 0));
        }
        if (!disabledGroups.contains("unorderedMixtureGroup")) {
            groups.add(new GroupType(RESOURCES.getString("unorderedMixtureGroup"),
                    SGROUP_CREATE_MIX, "", "", null, 8, 0));
        }
        availableGroups = groups.toArray(new GroupType[0]);
    }

    /**
     * Detaches this dialog and the Escape handler from the subscript field, the OK button and the
     * Cancel button for the duration of the default write, then attaches them again. Re-adding
     * places these listeners after any others registered on the same components.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        // remove listeners before writing, so they are not copied
        if (subscriptTxt != null) {
            subscriptTxt.removeKeyListener(escapeHandle);
            subscriptTxt.removeActionListener(this);
        }
        if (okay != null) {
            okay.removeActionListener(this);
        }
        if (cancel != null) {
            cancel.removeActionListener(this);
        }
        out.defaultWriteObject();
        // re-add listeners to original object
        if (subscriptTxt != null) {
            subscriptTxt.addKeyListener(escapeHandle);
            subscriptTxt.addActionListener(this);
        }
        if (okay != null) {
            okay.addActionListener(this);
        }
        if (cancel != null) {
            cancel.addActionListener(this);
        }
    }
}
