/*
 * Shows a non-modal dialog where the user picks a context, a field name, one or more values, a
 * query operator, units, a one-character tag, a placement and display limits for a DataSgroup,
 * then turns those choices into a sketch command. buildContentPanel lays out both panels and calls
 * fillControls, which loads either defaults or the values of the group set through setDataSgroup;
 * detectContext reads the selection object at that point, so setDataSgroup and setSelection must
 * be called before the content panel is built. The item listeners on the context and name combos
 * rebuild the dependent controls, and every edit re-runs validateDialog to enable or disable OK.
 * apply builds a DataSgroupState and runs either an AttachDataCommand or an EditDataCommand under
 * the molecule lock. The static ConfigProvider is shared by all instances, so names, values and
 * units learned in one dialog remain in it for later ones.
 */
package beldetia.marvin.sketch.swing.modules.attachdatadialog;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.sgroup.data.AttachDataCommand;
import beldetia.marvin.sketch.command.sgroup.data.EditDataCommand;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.swing.AttachDataDialog;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.config.ConfigProvider;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.config.Context;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.config.Name;
import beldetia.marvin.uif.util.FormFactory;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.sgroup.DataSgroup;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.CellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 *
 * Dialog for attaching chemically intelligent data to graphical objects.
 *
 */
public class AttachDataDialogImpl extends AbstractDialog implements AttachDataDialog {
    private static final long serialVersionUID = 1L;

    /**
     * Loaded in init from MolPanel by class name; supplies the title, every label, and the
     * dispAllValue text that the display fields use to mean no limit.
     */
    private ResourceBundle bundle;

    /**
     * Possible values in the query field.
     */
    private static final String[] QUERYVALUES = {
        "none", "<", ">", "<=", ">=", "<>", "between", "like", "contains", "="
    };
    /**
     * Resource name handed to the shared ConfigProvider below, which supplies the contexts, field
     * names, values and units.
     */
    private static final String CONFIGFILENAME = "AttachDataDialog.xml";

    //listener that always ensures that the 0th row is empty
    private static final TableModelListener EMPTY_FIRST_ROW_KEEPER = new TableModelListener() {
        // Only row 0 is editable (see the table models' isCellEditable), so an edit there fires an
        // UPDATE for row 0; inserting a fresh empty row at index 0 pushes the typed value down to
        // row 1 and keeps a blank entry row on top. insertRow fires an INSERT event, not an
        // UPDATE, so this listener does not trigger itself again.
        public void tableChanged(TableModelEvent e) {
            if (e.getType() == TableModelEvent.UPDATE && 
                e.getFirstRow() == 0) {
                DefaultTableModel model = (DefaultTableModel) 
                                                e.getSource();
                model.insertRow(0, new Vector<String>());
            }
        }
    };
    /**
     * Static, so every dialog instance reads and extends the same contexts; fillControls and
     * getUpdatedContext add names, values and units to it.
     */
    private static ConfigProvider config = new ConfigProvider(CONFIGFILENAME);

    //main JPanel
    private SketchPanel sketchPanel;

    //UI components
    private JComboBox contextCombo;
    private JComboBox fieldNameCombo;
    /**
     * Single headerless column of candidate values; row 0 is the entry row, and the selected rows
     * become the data written into the group.
     */
    private JTable fieldValueTable;
    private JComboBox queryCombo;
    private JComboBox unitsCombo;
    private JTextField tagTextField;
    private JRadioButton absPlButton;    //radio buttons in Placement box
    private JRadioButton relPlButton;
    private JRadioButton attPlButton;
    private JCheckBox dispUnitsChBox;    //data sgroup display items
    private JTextField dispLinesTextField;
    private JTextField dispCharsTextField;

    /**
     * Group being edited; when null, fillControls puts the controls into their defaults instead of
     * loading from it.
     */
    private DataSgroup group = null;
    /**
     * Object the dialog was opened on (atom, bond, bracket or rectangle point); read by
     * detectContext when the panel is built and by initSgroup in apply, then reset to null after
     * apply.
     */
    private Object object;
    /**
     * The mode of the *SgroupEditor.
     */
    private int editorAction;

    //Listeners
    private transient ActionListener defaultActionListener = new ActionListener() {
    	// Re-checks the OK state whenever a combo fires an action.
    	public void actionPerformed(ActionEvent e) {
    		validateDialog();
    	}
    };

    private transient KeyListener defaultKeyListener = new KeyAdapter() {
    	// Re-checks on key release, after the text field already holds the new character.
    	public void keyReleased(KeyEvent e) {
    		validateDialog();
    	}
    };

    private transient ItemListener contextItemListener = new ItemListener() {
    	public void itemStateChanged(ItemEvent e) {
    		// Reacts only to SELECTED, so a selection change that also fires DESELECTED for the
    		// old item is handled once.
    		if (e.getStateChange() == ItemEvent.SELECTED) {
    			String contextname = e.getItem().toString();
    			contextActivated(contextname);
    		}
    	}
    };

    private transient ItemListener fieldNameItemListener = new ItemListener() {
    	public void itemStateChanged(ItemEvent e) {
    		// Same SELECTED-only filter; the chosen field name rebuilds the value table, units and
    		// tag via nameActivated.
    		if (e.getStateChange() == ItemEvent.SELECTED) {
    			String fieldname = e.getItem().toString();
    			nameActivated(fieldname);
    		}
    	}
    };

    /**
     * Values for editorAction tested in apply: this one produces an AttachDataCommand, while the
     * next two go through initSgroup and an EditDataCommand.
     */
    public static final int SGROUP_CREATE_DAT = 12;
    public static final int SGROUP_EDIT_DAT = 13;
    public static final int SGROUP_ATTACH_DATA = 32;

    public AttachDataDialogImpl(Dialog dialog, SketchPanel sketchPanel) {
        // The false argument makes the dialog non-modal; the empty title is replaced from the
        // bundle in init.
        super(dialog, "", false);
        this.sketchPanel = sketchPanel;
        init();
   }

    public AttachDataDialogImpl(Frame frame, SketchPanel sketchPanel) {
        super(frame, "", false);
        this.sketchPanel = sketchPanel;
        init();
    }

    /**
     * Must run before any label is built, since every label text comes from this bundle.
     */
    private void init() {
        bundle = MolPanel.getResourceBundle(getClass().getName());
        setTitle(bundle.getString("title"));
    }

    @Override
    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    @Override
    protected JComponent buildContentPanel() {
        JPanel contentPane = new JPanel();
        // Nine columns: 1 to 5 hold the field controls (labels in 1, widgets spanning 3 to 5,
        // column 5 takes extra width), 6 is a gap, and 7 to 9 hold placement and display; odd rows
        // hold controls and even rows are gaps.
        contentPane.setLayout(new FormLayout(
                new ColumnSpec[] {
                    FormFactory.PREF_COLSPEC,
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    new ColumnSpec(Sizes.dluX(20)),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1f), 
                    FormFactory.UNRELATED_GAP_COLSPEC,
                    FormFactory.PREF_COLSPEC,
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    ColumnSpec.decode("max(pref;20dlu)")
                },
                new RowSpec[] {
                    FormFactory.DEFAULT_ROWSPEC, 
                    FormFactory.RELATED_GAP_ROWSPEC,
                    new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0),
                    FormFactory.LINE_GAP_ROWSPEC,
                    new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0),
                    FormFactory.LINE_GAP_ROWSPEC,
                    new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 0), 
                    FormFactory.UNRELATED_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, 
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, 
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC, 
                    FormFactory.LINE_GAP_ROWSPEC,
                    new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0),
                    FormFactory.LINE_GAP_ROWSPEC,
                    new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0),
                    FormFactory.LINE_GAP_ROWSPEC,
                    new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0),
                    FormFactory.LINE_GAP_ROWSPEC,
                    new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0),
                    FormFactory.UNRELATED_GAP_ROWSPEC,
                    new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1f),
                }));
        CellConstraints cc = new CellConstraints();
        DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
        createFieldPanel(contentPane, cc, compFactory);
        createAppearancePanel(contentPane, cc, compFactory);
        // Runs after both panels exist because it writes to components created in each of them.
        fillControls();
        return contentPane;
    }

    public DataSgroup getDataSgroup() {
    	return group;
    }

    public void setDataSgroup(DataSgroup g) {
    	group = g;
    }

    /**
     * Stored only; detectContext and initSgroup read it later.
     */
    public void setSelection(Object o) {
    	object = o;
    }

    public void setEditorAction(int i) {
    	editorAction = i;
    }

    /**
     * Two paths: with no group, resets every control to defaults and returns; otherwise finds a
     * matching context, makes sure the group's field name, data lines and units exist in it so
     * they can be shown and selected, then copies the group's settings into the controls.
     */
    private void fillControls() {
        if (group == null) {
            fieldNameCombo.setSelectedIndex(0);
            if (fieldNameCombo.isEditable()) {
                fieldNameCombo.getEditor().selectAll();
            }
            ((DefaultTableModel)fieldValueTable.getModel()).setColumnCount(0);
            ((DefaultTableModel)fieldValueTable.getModel()).addColumn(null, new String[] {""});
            // Index 0 of the query combo is none.
            queryCombo.setSelectedIndex(0);
            unitsCombo.setSelectedIndex(0);
            tagTextField.setText("");
            absPlButton.setSelected(true);
            relPlButton.setSelected(false);
            attPlButton.setSelected(false);
            dispUnitsChBox.setSelected(true);
            // The dispAllValue text stands for no limit; isValidDialog accepts it in place of a
            // number.
            dispLinesTextField.setText(bundle.getString("dispAllValue"));
            dispCharsTextField.setText(bundle.getString("dispAllValue"));
            // Rebuilds the value table from the first field name's values, replacing the column
            // set up just above.
            nameActivated(fieldNameCombo.getItemAt(0).toString());
            return;
        }
        // Falls through four lookups: the stored context as a name, then as a display name, then
        // the context owning the field name, then the default.
        Context c = config.getContext(group.getContext());
        if(c == null) 
            c = config.getContextByDisplayName(group.getContext());
        if(c == null)
            c = config.getContextByFieldName(group.getFieldName());
        if (c == null)
            c = config.getDefaultContext();
        // Refills the name combo for this context first, so the group's field name can be selected
        // from it below.
        contextActivated(c.getDisplayName());
        contextCombo.setSelectedItem(c.getDisplayName());
        // Adds the field name when the context lacks it, otherwise the combo could not select it
        // and getDataName below would find nothing.
        if(!c.containsName(group.getFieldName()))
            c.addDataName(new Name(group.getFieldName()));
        // Each stored line becomes a value; a value not yet known is added to the Name so the
        // rebuilt table contains it and it can be selected. Example: data a newline b gives the
        // values a and b.
        Vector<String> data = parseLines(group.getData());
        //add loaded value only if the context doesn't contains it
        for (String d : data)
            if(!c.getDataName(group.getFieldName()).getValues().contains(d))
                    c.getDataName(group.getFieldName()).addValue(d);
        fieldNameCombo.setSelectedItem(group.getFieldName());
        fieldNameCombo.getEditor().selectAll();
        // Called directly so the table is rebuilt from the now extended value list even when
        // setSelectedItem fires no item change.
        nameActivated(fieldNameCombo.getSelectedItem().toString());
        //try to find contained data in possible values and mark them
        for (int i = 0; i < data.size(); i++) {
            int idx = -1;
            // The scan starts one row before the table and compares row idx + 1, so idx ends at
            // the matching row minus one, or at getRowCount() - 1 when nothing matches. Example: with
            // four rows and a match in row 2, idx stops at 1 and row 2 is selected.
            while (idx + 1 < fieldValueTable.getRowCount() && 
                    !data.get(i).equals(
                        fieldValueTable.getValueAt(idx + 1, 0))) {
                idx++;
            }
            // Rejects the no-match case, where idx + 1 equals getRowCount() and would point
            // past the last row; a value stored in the group but missing from the table is then
            // left unselected.
            if (idx + 1 < fieldValueTable.getRowCount())
                fieldValueTable.
                    getSelectionModel().addSelectionInterval(idx + 1, idx + 1);
        }
        // A missing operator falls back to index 0, none.
        if (group.getQueryOp() != null)
            queryCombo.setSelectedItem(group.getQueryOp());
        else
            queryCombo.setSelectedIndex(0);
        // A stored unit missing from the Name is added first so the units combo can select it.
        if (group.getUnits() != null) {
            //add loaded units
            if (!c.getDataName(group.getFieldName())
                                              .getUnits().
                                                    contains(group.getUnits()))
                c.getDataName(group.getFieldName()).addUnit(group.getUnits());
             unitsCombo.setSelectedItem(group.getUnits());
        }
        else
            unitsCombo.setSelectedIndex(0);
        tagTextField.setText(String.valueOf(group.getTag()));
        // Maps the two group flags onto the three radio buttons: detached and absolute gives
        // absolute, detached and not absolute gives relative, not detached gives attached.
        relPlButton.setSelected(group.isDataDetached() && 
                                !group.isAbsolutePlacement());
        attPlButton.setSelected(!group.isDataDetached());
        absPlButton.setSelected(group.isDataDetached() && 
                                group.isAbsolutePlacement());
        dispUnitsChBox.setSelected(group.isUnitDisplayed());
        // 0 displayed lines is shown as the dispAllValue text; example: 3 is shown as 3, 0 as the
        // show-all word.
        if (group.getDisplayedLines() == 0)
            dispLinesTextField.setText(bundle.getString("dispAllValue"));
        else
            dispLinesTextField.setText(
                                    String.valueOf(group.getDisplayedLines()));
        if (group.getDisplayedChars() == 0)
            dispCharsTextField.setText(bundle.getString("dispAllValue"));
        else
            dispCharsTextField.setText(
                                    String.valueOf(group.getDisplayedChars()));
        // Sets OK from the loaded state, since all the programmatic changes above may have left it
        // stale.
        validateDialog();
    }

     /**
      * Disable/enable the OK button.
      */
     private void validateDialog() {
             // Called from every listener; OK is enabled only while isValidDialog holds.
             getOKAction().setEnabled(isValidDialog());
     }

    /**
     * Create 'Field' panel.
     */
    private void createFieldPanel(JPanel contentPanel, CellConstraints cc,
            DefaultComponentFactory compFactory) {
        //Field panel
        JComponent fieldSeparator = compFactory.
                                createSeparator(bundle.getString("fieldLabel"));
        // The separator spans the five field columns.
        contentPanel.add(fieldSeparator, cc.xywh(1, 1, 5, 1));
        JLabel contextLabel = new JLabel(bundle.getString("contextLabel"));
        contentPanel.add(contextLabel, cc.xy(1, 3));
        contextCombo = new JComboBox(config.getContextNames().toArray());
        // The detected name is looked up as a context name; when none matches, the default context
        // is used instead.
        String detectedContextName = detectContext();
        Context detectedContext = config.getContext(detectedContextName);
        if (detectedContext == null)
            detectedContext = config.getDefaultContext();

        contextCombo.setSelectedItem(detectedContext != null ? detectedContext.getDisplayName() : null);
        contextCombo.setEditable(false);
        contextCombo.addActionListener(defaultActionListener);
        contextCombo.addItemListener(contextItemListener);
        contentPanel.add(contextCombo, cc.xywh(3, 3, 3, 1));
        JLabel jLabel = new JLabel(bundle.getString("nameLabel"));
        contentPanel.add(jLabel, cc.xy(1, 5));
        // Looks the selection up by display name, since the combo lists display names.
        Context c = config.getContextByDisplayName(contextCombo.
                                                     getSelectedItem().toString());
        //if no context is loaded yet
        Vector<String> emptyVec = new Vector<String>();
        //if null an empty string needed to enable manual selection
        if (c == null || c.isNameFieldEditable())
        	emptyVec.add("");
        // With a context, its field names fill the combo; without one, emptyVec holds one empty
        // entry so a name can still be typed.
        fieldNameCombo = new JComboBox(c != null ? 
                              new Vector(c.getDataNames()) : emptyVec);
        // With no context the name must be typed, so the combo stays editable.
        fieldNameCombo.setEditable(c != null ? c.isNameFieldEditable() : true);
        fieldNameCombo.addActionListener(defaultActionListener);
        // Listens on the editor component because typing into an editable combo fires no action
        // until Enter.
        fieldNameCombo.getEditor().getEditorComponent()
                                               .addKeyListener(defaultKeyListener);
        fieldNameCombo.addItemListener(fieldNameItemListener);
        // Fires the action listener, which runs validateDialog while the table is still null;
        // isValidDialog checks for that case.
        fieldNameCombo.setSelectedIndex(0);
        contentPanel.add(fieldNameCombo, cc.xywh(3, 5, 3, 1));
        JLabel  label2 = new JLabel(bundle.getString("valueLabel"));
        contentPanel.add(label2, cc.xywh(1, 7, 3, 9, CellConstraints.LEFT, 
                                                            CellConstraints.TOP));
        // Name of the first field, captured by the model's isCellEditable below; null when the
        // context is missing or lacks the name.
        final Name n = c != null ? c.getDataName((String) fieldNameCombo.getSelectedItem()) : null;
        // if emptyVec is empty then it means null, thus an empty string is needed
        // to enable manual selection
        if (emptyVec.isEmpty() && (n == null || n.isValueFieldEditable()))
        	emptyVec.add("");
        // emptyVec is shared with the units combo below, so the same one-element list may back
        // both.
        Vector<String> valueVec = 
            n != null ? new Vector(n.getValues()) : emptyVec;

        fieldValueTable = new JTable();
        // Only row 0 is editable, and only when there is no Name or the Name allows typed values.
        DefaultTableModel valueModel = new DefaultTableModel() {
            private static final long serialVersionUID = 1L;
            @Override
            public boolean isCellEditable(int row, int col) {
                if (row == 0 && (n == null || n.isValueFieldEditable())) 
                    return true;
                return false;
            }
        };
        valueModel.addColumn(null, valueVec);
        fieldValueTable.setModel(valueModel);
        fieldValueTable.setShowGrid(false);
        fieldValueTable.setTableHeader(null);
        fieldValueTable.setPreferredScrollableViewportSize(
                                                        new Dimension(200, 100));
        // Multiple rows may be selected only when the Name allows it; each selected row becomes
        // one data line.
        fieldValueTable.setSelectionMode(
                n != null && n.isMultipleSelect() 
                        ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION 
                        : ListSelectionModel.SINGLE_SELECTION);
        // OK depends on a row being selected, so selection changes revalidate.
        fieldValueTable.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        validateDialog();
                    }
        });

        // Attached to this first model only; nameActivated installs its own models and attaches
        // the listener to each of them.
        fieldValueTable.getModel().addTableModelListener(EMPTY_FIRST_ROW_KEEPER);

        JScrollPane scrollPane = new JScrollPane(fieldValueTable);
        scrollPane.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        contentPanel.add(scrollPane, cc.xywh(3, 7, 3, 9));
        JLabel label3 = new JLabel(bundle.getString("queryLabel"));
        contentPanel.add(label3, cc.xy(1, 17));
        // Filled from the fixed operator list; createDataSgroupState maps none to the none code
        // and every other entry to mQ.
        Vector<String> qV = new Vector<String>(QUERYVALUES.length);
        qV.addAll(Arrays.asList(QUERYVALUES));
        queryCombo = new JComboBox(qV);
        contentPanel.add(queryCombo, cc.xywh(3, 17, 3, 1));
        JLabel label4 = new JLabel(bundle.getString("unitsLabel"));
        contentPanel.add(label4, cc.xy(1, 19));
        unitsCombo = new JComboBox(n != null ? 
                        new Vector(n.getUnits()) : emptyVec);
        // Editable so a unit not in the list can be entered; getUpdatedContext then stores it in
        // the Name.
        unitsCombo.setEditable(true);
        contentPanel.add(unitsCombo, cc.xywh(3, 19, 3, 1));
        JLabel label5 = new JLabel(bundle.getString("tagLabel"));
        contentPanel.add(label5, cc.xy(1, 21));
        // One-column field for the single tag character.
        tagTextField = new JTextField(1);
        tagTextField.addKeyListener(new KeyAdapter() {

        	// Consumes a typed character once the field holds one, except backspace (8), delete
        	// (127), newline (10) and tab (9), so typing cannot add a second character.
        	public void keyTyped(KeyEvent e) {
        		char pressed = e.getKeyChar();
        		// consume the event if more than one character is typed
        		if (pressed != 8 && pressed != 127 && pressed != 10 && pressed != 9 
        			&& tagTextField.getText().length() != 0)
        			e.consume();
        	}
        });
        contentPanel.add(tagTextField, cc.xy(3, 21));
    }

    /**
     * Returns a context name from, in order, the object under the pointer, the stored selection
     * object, then the shape of the current selection; any other case ends as Group (Selection).
     */
    private String detectContext(){
        PointedObject po = 
            sketchPanel.getEditor().getPointedObject();
        if(po != null){
            if(po instanceof AtomPO){
                return "Atom";
            }
            else if(po instanceof BondPO){
                // Bond type 1 maps to Single Bond, 2 to Double Bond, any other type to Bond.
                int type = ((BondPO)po).getBond().getType();
                if(type == 1)
                    return "Single Bond";
                else if(type == 2)
                    return "Double Bond";
                else
                    return "Bond";
            }
        }
        else if(object != null){
            // Reached only when nothing is pointed at; the same atom and bond mapping is applied
            // to the stored object.
            if(object instanceof MolAtom)
                return "Atom";
            else if(object instanceof MolBond){
                int type = ((MolBond)object).getType();
                if(type == 1)
                    return "Single Bond";
                else if(type == 2)
                    return "Double Bond";
                else
                    return "Bond";
            }
        }
        else{
            //check if the selection consists of whole fragments only
            SelectionMolecule sel = (SelectionMolecule)sketchPanel.
                                    getEditor().getSelectionDoc().
                                                      getMainMoleculeGraph();
            // A selection counts as whole fragments only when every selected bond has both atoms
            // selected and every bond of those atoms is selected. Example: a fully selected ethane
            // passes, one atom of it fails. An empty selection leaves the flag true and yields
            // Fragment.
            MolBond bonds[] = sel.getBondArray();
            boolean selContainsOnlyFullFrags = true;
            for (int i = 0; i < bonds.length && selContainsOnlyFullFrags; i++) {
                if (!sel.contains(bonds[i].getAtom1()) || 
                                               !sel.contains(bonds[i].getAtom2()))
                    selContainsOnlyFullFrags = false;
                for (int j = 0; j < bonds[i].getAtom1().getBondCount(); j++)
                    if (!sel.contains(bonds[i].getAtom1().getBond(j)))
                        selContainsOnlyFullFrags = false;
                for (int j = 0; j < bonds[i].getAtom2().getBondCount(); j++)
                    if (!sel.contains(bonds[i].getAtom2().getBond(j)))
                        selContainsOnlyFullFrags = false;
            }
            if (selContainsOnlyFullFrags) {
                // Second pass over the atoms catches a selected atom with an unselected bond,
                // including atoms that no selected bond reaches.
                MolAtom atoms[] = sel.getAtomArray();
                for (int i = 0; i < atoms.length && selContainsOnlyFullFrags; i++)
                    for (int j = 0; j < atoms[i].getBondCount(); j++)
                        if (!sel.contains(atoms[i].getBond(j)))
                            selContainsOnlyFullFrags = false;
            }
            if (selContainsOnlyFullFrags) 
                return "Fragment";
        }
        return "Group (Selection)";
    }

    /**
     * Create 'Appearance' panel.
     */
    private void createAppearancePanel(JPanel contentPanel, CellConstraints cc,
            DefaultComponentFactory compFactory) {
        //create appearance panel
        createPlacementBox(contentPanel, cc, compFactory);
        // Placement goes in the top of the right column and display in the rows below it.
        createDisplayBox(contentPanel, cc, compFactory);

    }

    /**
     * Occupies rows 9 to 15 of columns 7 to 9, under the placement box.
     */
    private void createDisplayBox(JPanel contentPanel, CellConstraints cc,
            DefaultComponentFactory compFactory) {
        //display box
        JComponent displaySeparator = compFactory.createSeparator(bundle.getString("displayLabel"));
        contentPanel.add(displaySeparator, cc.xywh(7, 9, 3, 1));
        dispUnitsChBox = new JCheckBox(bundle.getString("dUnitsLabel"));
        // Units display on by default, matching the default that fillControls sets for a new
        // group.
        dispUnitsChBox.setSelected(true);
        dispUnitsChBox.addKeyListener(defaultKeyListener);
        contentPanel.add(dispUnitsChBox, cc.xy(7, 15));
        JLabel label6 = new JLabel(bundle.getString("dispLinesLabel"));
        contentPanel.add(label6, cc.xy(7, 11));
        // Both limit fields start at the show-all text; isValidDialog accepts that text or an
        // integer.
        dispLinesTextField = new JTextField(bundle.getString("dispAllValue"));
        dispLinesTextField.addKeyListener(defaultKeyListener);
        contentPanel.add(dispLinesTextField, cc.xy(9, 11));
        JLabel label7 = new JLabel(bundle.getString("dispCharsLabel"));
        contentPanel.add(label7, cc.xy(7, 13));
        dispCharsTextField = new JTextField(bundle.getString("dispAllValue"));
        dispCharsTextField.addKeyListener(defaultKeyListener);
        contentPanel.add(dispCharsTextField, cc.xy(9, 13));
    }

    /**
     * Fills rows 1 to 7 of columns 7 to 9.
     */
    private void createPlacementBox(final JPanel contentPanel, CellConstraints cc,
            DefaultComponentFactory compFactory) {
        JComponent placementSeparator = compFactory.
                                      createSeparator(bundle.getString("placementLabel"));
        //placement box
        contentPanel.add(placementSeparator, cc.xywh(7, 1, 3, 1));
        absPlButton = new JRadioButton(bundle.getString("absolutePlLabel"));
        absPlButton.setSelected(true);
        // The placement buttons are not focusable, so keyboard focus skips them.
        absPlButton.setFocusable(false);
        contentPanel.add(absPlButton, cc.xy(7, 3));
        relPlButton = new JRadioButton(bundle.getString("relativePlLabel"));
        relPlButton.setFocusable(false);
        contentPanel.add(relPlButton, cc.xy(7, 5));
        attPlButton = new JRadioButton(bundle.getString("attachedPlLabel"));
        attPlButton.setFocusable(false);
        contentPanel.add(attPlButton, cc.xy(7, 7));
        // The ButtonGroup keeps at most one placement button selected, which createDataSgroupState
        // relies on.
        ButtonGroup buttgroup = new ButtonGroup();
        buttgroup.add(absPlButton);
        buttgroup.add(relPlButton);
        buttgroup.add(attPlButton);
    }

    @Override
    public void apply() {
        // Stops an active edit so the typed row-0 text reaches the model before the selected
        // values are read.
        CellEditor editor = fieldValueTable.getCellEditor();
        if (editor != null) 
            editor.stopCellEditing();
        EditorContext context = sketchPanel.getEditor().getContext();
        Molecule mol = context.getContainedMolecule();
    	Object molLock = mol.getLock();
    	
    	// The reaction merge, the state building and the command all run while holding the
    	// molecule's lock.
    	synchronized (molLock) {
    		MoleculeGraph sel = context.getSelection().getMainMoleculeGraph();
    		// For a reaction, the selection's component parts are merged when the reaction reports
    		// a component type other than -1.
    		RxnMolecule rxnMol = RxnMolecule.getReaction(mol);
    		if (rxnMol != null) {
    			int componentType = rxnMol.getType(sel);
    			if (componentType != -1)
    				rxnMol.mergeComponentParts(sel, componentType, false);
    		}

    		DataSgroupState dsp = createDataSgroupState();
    		RunnableSketchCommand cmd = null;
    		switch (editorAction) {
    			// Creating a group needs only the state.
    			case SGROUP_CREATE_DAT:
    				cmd = new AttachDataCommand(dsp);
    				break;
    			case SGROUP_EDIT_DAT:
    			case SGROUP_ATTACH_DATA:
    				// Editing and attaching build a new group from the clicked object, or keep the
    				// injected group when initSgroup creates none.
    				DataSgroup dataSgroup = initSgroup(object, group, context);
    				cmd = new EditDataCommand(dsp, dataSgroup, editorAction);
    				break;
    			default:
    				break;
    		}
    		sketchPanel.execute(cmd);
    	}
        // Cleared so a later use of the dialog does not act on this object again.
        object = null;
        sketchPanel.doSetSelectionMove(-1);
    }

    /**
     * Reads every control into a DataSgroupState and, as a side effect, records the chosen field,
     * values and unit in the shared context.
     */
    private DataSgroupState createDataSgroupState() {
        DataSgroupState dsp = new DataSgroupState();
        String fieldName = (String) fieldNameCombo.getSelectedItem();
        dsp.setFieldName(fieldName);
        Vector<String> dataVec = getDataVector();
        dsp.setdDataVector(dataVec);
        String unit = (String) unitsCombo.getSelectedItem();
        // A null or empty unit is stored as the empty string.
        String unitValue = unit != null && unit.length() != 0 ? unit : "";
        dsp.setUnitValue(unitValue);
        // Passes the raw unit; getUpdatedContext itself skips a null one.
        Context c = getUpdatedContext(fieldName, dataVec, unit);
        dsp.setContextName(getContextName(c));
        dsp.setAbsPlacement(absPlButton.isSelected());
        // Data is attached only when the attached button is chosen and the context is Atom;
        // example: attached with a Bond context still gives detached data.
        boolean dataDetached = 
            !(attPlButton.isSelected() && 
                      contextCombo.getSelectedItem().toString().equals("Atom"));
        dsp.setDataDetached(dataDetached);
        // Both limits are passed as text, together with the show-all text set below.
        dsp.setDisplayedChars(dispCharsTextField.getText());
        dsp.setDisplayedLines(dispLinesTextField.getText());
        String queryOp = (String) queryCombo.getSelectedItem();
        // Any operator other than none gets the query code mQ.
        String queryCode = queryOp.equals("none") ? "none" : "mQ";
        dsp.setQueryOp(queryOp);
        dsp.setQueryCode(queryCode);
        String tagText = tagTextField.getText();
        // An empty tag field becomes a space.
        char tagChar = tagText.length() == 0 ? ' ' : tagText.charAt(0);
        dsp.setTagChar(tagChar);
        dsp.setUnitDisplayed(dispUnitsChBox.isSelected());
        String showAllValue = bundle.getString("dispAllValue");
        dsp.setShowAllValue(showAllValue);
        return dsp;
    }

    /**
     * Collects the text of each selected row in selected-row order, giving one data line per row.
     */
    private Vector<String> getDataVector() {
        Vector<String> dataVec = new Vector<String>();
        int selcols[] = fieldValueTable.getSelectedRows();
        for (int i = 0; i < selcols.length; i++) {
            String selected = (String) fieldValueTable.
                                      getModel().getValueAt(selcols[i], 0);
            dataVec.add(selected);
        }
        return dataVec;
    }

    /**
     * Brackets and rectangle points make a new group nested in the containing sgroup; an atom
     * makes a group holding that atom, a bond one holding both its atoms, each placed at the
     * atom's location; for any other object, or an atom or bond without a Molecule parent, the
     * injected group is returned.
     */
    private DataSgroup initSgroup(Object object, DataSgroup injectedGroup, 
                                    EditorContext context){
    	DataSgroup dataSgroup = null;
        if (!(object instanceof MBracket) && 
                !(object instanceof MRectanglePoint)) {
            if (object instanceof MolAtom) {
                MolAtom atom = (MolAtom) object;
                if (atom.getParent() instanceof Molecule) {
                    Molecule pmol = (Molecule) atom.getParent();
                    dataSgroup = new DataSgroup(pmol);
                    // The group joins the sgroup hierarchy before the atom is assigned to it.
                    SgroupUtilShadow.addToSgroupHierarchy(dataSgroup.getParentMolecule(), dataSgroup, null, context);
                    pmol.setSgroupParent(atom, dataSgroup, true);
                    dataSgroup.setAbsoluteXY(calcDataSgroupTextPosition(atom));
                }
            } else if (object instanceof MolBond) {
                MolBond bond = (MolBond) object;
                if (bond.getParent() instanceof Molecule) {
                    Molecule pmol = (Molecule) bond.getParent();
                    dataSgroup = new DataSgroup(pmol);
                    MolAtom atom1 = bond.getAtom1();
                    SgroupUtilShadow.addToSgroupHierarchy(dataSgroup.getParentMolecule(), dataSgroup, null, context);
                    pmol.setSgroupParent(atom1, dataSgroup, true);
                    pmol.setSgroupParent(bond.getAtom2(), dataSgroup, true);
                    dataSgroup.setAbsoluteXY(calcDataSgroupTextPosition(atom1));
                }
            }
        } else {
            // A rectangle point is resolved to its parent rectangle, which is then treated as the
            // bracket.
            Object bracketObj = object instanceof MBracket ? object : 
                                      ((MRectanglePoint) object).getParentRect();
            Sgroup psgroup = SgroupUtilShadow.findContainingSgroup(
                                            (MBracket) bracketObj, context.getContainedMolecule());
            Molecule pmol = psgroup.getParentMolecule();
            dataSgroup = new DataSgroup(pmol);
            pmol.addSgroup(dataSgroup, true);
            psgroup.addChildSgroup(dataSgroup);
        }
        // Falls back to the group set on the dialog when nothing new was created.
        if(dataSgroup == null)
        	return injectedGroup;
        return dataSgroup;
    }

    /**
     * Builds a new point from the atom's x, y and z.
     */
    private DPoint3 calcDataSgroupTextPosition(MolAtom atom) {
        return new DPoint3(atom.getLocation().x, atom.getLocation().y, 
                                                         atom.getLocation().z);
    }

    /**
     * Valid only when a field name is non-empty, a value is selected, and each display field holds
     * the show-all text (any case) or an integer. Example: 5 and -3 pass, abc fails. The null
     * check covers calls made while the table is still being built.
     */
    private boolean isValidDialog() {
        String fieldName = (String) fieldNameCombo.getSelectedItem();
        if (fieldName != null && fieldName.length() != 0) {
        	if (fieldValueTable != null && (
        			fieldValueTable.getSelectedColumnCount() != 0 ||
        			fieldValueTable.getSelectedRowCount() != 0)) {
                String text = dispCharsTextField.getText();
                String all = bundle.getString("dispAllValue");
                if (!text.equalsIgnoreCase(all)) {
                    try {
                        Integer.parseInt(text);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
                text = dispLinesTextField.getText();
                if (!text.equalsIgnoreCase(all)) {
                    try {
                        Integer.parseInt(text);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
            } else
                return false;
        } else
            return false;
        return true;
    }

    /**
     * Clears the name combo, value column, units and tag, then lists the context's field names.
     * Adding the first item to the emptied combo selects it, which fires the name listener and
     * rebuilds the table through nameActivated.
     */
    private void contextActivated(String name) {
        Context c = config.getContextByDisplayName(name);
        fieldNameCombo.removeAllItems();
        DefaultTableModel model = 
            (DefaultTableModel) fieldValueTable.getModel();
        model.setColumnCount(0);
        unitsCombo.removeAllItems();
        tagTextField.setText("");
        List<String> fieldNames = c.getDataNames();
        Iterator<String> it = fieldNames.iterator();
        while (it.hasNext()) {
            fieldNameCombo.addItem(it.next());
        }
        fieldNameCombo.setEditable(c.isNameFieldEditable());
    }

    /**
     * Installs a new value model for the named field, sets its selection mode, units and default
     * tag; an unknown name gets one empty editable row and one empty unit.
     */
    private void nameActivated(String name) {
        Context context = getContext();
        final Name n = context.getDataName(name);
        DefaultTableModel model = 
            new DefaultTableModel() {
                private static final long serialVersionUID = 1L;
                        @Override
                        public boolean isCellEditable(int row, int col) {
                            if (row == 0 && (n == null || n.isValueFieldEditable())) 
                                return true;
                            return false;
                        }

         };
        // A new model is set on every name change, so the row-0 listener is added to this model
        // as well below.
        fieldValueTable.setModel(model);
        // The fresh model has no columns; the single column is added after the values are
        // gathered.
        model.setColumnCount(0);
        unitsCombo.removeAllItems();   
        tagTextField.setText("");
        Vector<String> vec;
        if (n != null) {
            vec = new Vector<String>(n.getValues());
            fieldValueTable.setSelectionMode(
                    n.isMultipleSelect() 
                            ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION 
                            : ListSelectionModel.SINGLE_SELECTION);
            Iterator<String> it = n.getUnits().iterator();
            while (it.hasNext()) {
                unitsCombo.addItem(it.next());
            }
            tagTextField.setText(n.getDefaultTag());
        }
        else {
            vec = new Vector<String>();
            vec.add("");
            unitsCombo.addItem("");
        }
        model.addColumn(null, vec);
        // Attached after the column is added, so filling the model does not trigger the row-0
        // insert.
        model.addTableModelListener(EMPTY_FIRST_ROW_KEEPER);
    }

    /**
     * Parses the given string by newline chars.
     *
     * @param s   String to parse lines from.
     * @return A vector of the lines contained in the given string.
     */
    private Vector<String> parseLines(String s) {
        // Splits on newline only. Example: a newline b newline gives a, b and an empty last line;
        // an empty string gives one empty line.
        Vector<String> dataLines = new Vector<String>();
        int bol = 0;
        int eol = s.indexOf('\n', bol);

        while (eol != -1) {
            dataLines.addElement(s.substring(bol, eol));
            bol = eol + 1;
            eol = s.indexOf('\n', bol);
        }
        // process the end of string
        eol = s.length();
        // The text after the last newline is always added, even when it is empty.
        dataLines.addElement(s.substring(bol, eol));
        return dataLines;
    }

    /**
     * Adds the field name, any selected values and the unit to the current context when they are
     * missing, then returns that context, which is null when no context matches.
     */
    private Context getUpdatedContext(String fieldName, Vector<String> dataVec,
            String unit) {
        Context c = getContext();
        if (c != null) {
            if (!c.containsName(fieldName))
                c.addDataName(new Name(fieldName));
            Name dataName = c.getDataName(fieldName);
            if (dataName != null) {
                //add selected value only if the context doesn't contains it
                for (String selected : dataVec) 
                    if (!dataName.getValues().contains(selected))
                        dataName.addValue(selected);
                //add unit only if the context doesn't contain it
                if (unit != null && !dataName.getUnits().contains(unit)) {
                    dataName.addUnit(unit);
                }
            }
        }
        return c;
    }
    
    /**
     * Returns the context of the currently selected display name.
     *
     * @return the context of the currently selected display name.
     */
    public Context getContext() {
        // The combo shows display names, so the lookup uses them.
        return config.getContextByDisplayName(
                                  (String) contextCombo.getSelectedItem());
    }

    /**
     * Returns the name of the given context. If null is given then returns 
     * with the display name.
     *
     * @param c Context to get the name from. Can be null.
     * @return The name of the given context, the display name if its param 
     * was null.
     */
    public String getContextName(Context c) {
        // Falls back to the combo's display name when no context was found.
        return c != null ? c.getName() : (String) contextCombo.getSelectedItem();
    }

}
