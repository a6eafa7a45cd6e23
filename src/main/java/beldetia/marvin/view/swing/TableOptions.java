/*
 * Holds the display settings of a molecule table and shows a modal dialog to edit them. Most
 * values live in plain fields, while the four "shown" flags live in ToggleButtonAction objects
 * that the dialog's checkboxes also use. updateFields scans the main molecule's properties of each
 * document to collect the field names and their cell types. showDialog defers building the dialog
 * to a one-shot Swing timer; showDialog0 then snapshots the current values and blocks on the modal
 * dialog. Afterwards it either restores the snapshot on cancel, or, once doIt has copied the
 * widget states back, notifies listeners with "showMolecules". The widgets exist only after the
 * dialog has been built, which is why several methods null-check them.
 */
package beldetia.marvin.view.swing;

import beldetia.license.LicenseHandler;
import beldetia.license.LicenseManager;
import beldetia.marvin.swing.ActionCheckBox;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.view.CellType;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.util.StringUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

@PublicAPI
public class TableOptions {

	/**
	 * View handler types; the same values serve as indexes into the table type combo ("Automatic",
	 * "Molecule matrix", "Spreadsheet"), in both setViewHandlerType and doIt.
	 */
	public static final int VH_AUTO = 0;
	public static final int VH_GRIDBAG = 1;
	public static final int VH_SPREADSHEET = 2;

	/**
	 * Bit flags that updateFields ORs into mainMolFieldness, so after several documents the value
	 * is MMF_FIELD, MMF_NOT_FIELD, or 3 when both cases occurred.
	 */
	public static final int MMF_UNSET = 0;
	public static final int MMF_FIELD = 1;
	public static final int MMF_NOT_FIELD = 2;

	// available font sizes, and font size index by size
	private static final int[] FONT_SIZES;
	/**
	 * Maps a font size to its index in FONT_SIZES, or -1 if that size is not offered; only sizes 0
	 * to 39 can be looked up, and larger ones throw.
	 */
	private static final int[] FONT_SIZE_INDEXES = new int[40];
	private static final int DEFAULT_FONT_SIZE = 10;
	static {
		// Every slot starts at -1 so that sizes missing from FONT_SIZES are recognisable when the
		// combos are filled.
		for (int i = 0; i < FONT_SIZE_INDEXES.length; i++) {
			FONT_SIZE_INDEXES[i] = -1;
		}
		// Offers the 25 sizes 8 through 32; for example i = 2 gives size 10, so
		// FONT_SIZE_INDEXES[10] = 2, which is where the default size lands in the combos.
		FONT_SIZES = new int[25];
		for (int i = 0; i < FONT_SIZES.length; i++) {
			int k = 8 + i;
			FONT_SIZES[i] = k;
			FONT_SIZE_INDEXES[k] = i;
		}
	}

	/**
	 * Receives a "showMolecules" event after the dialog is closed with OK; add and remove work on
	 * this list.
	 */
	private List<ActionListener> actionListeners = new ArrayList<ActionListener>();
	/**
	 * Used to find the owning window for the dialog and the license message, and in doIt to reach
	 * the view's user settings.
	 */
	private Component parentComponent;
	/**
	 * Replaced with a new dialog each time showDialog0 runs.
	 */
	private JDialog dialog;
	/**
	 * Set to true before the dialog is shown; only doIt clears it, so closing the window or
	 * pressing Cancel leaves it true and triggers the restore.
	 */
	private boolean canceled;

	// molecule subset = molecules to be displayed
	private WholeNumberField startAtTextField;
	private WholeNumberField maxSizeTextField;

	// viewhandler
	private int viewHandlerType = VH_AUTO;
	private JComboBox viewHandlerCombo;

	// cell
	private int rowHeightValue = 64;
	private int columnWidthValue = 75;
	/**
	 * A 0 entry means that column has no width of its own, and getColumnWidth(int) falls back to
	 * columnWidthValue.
	 */
	private int[] columnWidthValues = {64}; // array of width by column index
	private WholeNumberField rowHeightTextField;
	private WholeNumberField columnWidthTextField;
	private JComboBox maxColsCombo;
	private JComboBox maxRowsCombo;

	// variables, initialized by the default setting
	private boolean subsetChangableValue = false;
	private int startAtValue = 1;
	private int maxSizeValue = 0;
	/**
	 * Row and column limits are shown in combos whose index is the value minus one.
	 */
	private int maxColsValue = 4;
	private int maxRowsValue = 4;
	private boolean singleCellLabelShown = false;

	private JCheckBox fieldsShownCheckBox;
	private JCheckBox molNameShownCheckBox;
	private JCheckBox genNameShownCheckBox;
	private JCheckBox smilesShownCheckBox;

	// actions shared between the buttons and the menuItems
	private ToggleButtonAction fieldsShownAction;
	private ToggleButtonAction molNameShownAction;
	private ToggleButtonAction genNameShownAction;
	private ToggleButtonAction smilesShownAction;

	// font sizes
	private int fieldFontSize;
	private int molNameFontSize;
	private int genNameFontSize;
	private int smilesFontSize;

	// font size combo labels
	private JLabel fieldFontSizeLabel;
	private JLabel molNameFontSizeLabel;
	private JLabel genNameFontSizeLabel;
	private JLabel smilesFontSizeLabel;

	// font size combo boxes
	private JComboBox fieldFontSizeCombo;
	private JComboBox molNameFontSizeCombo;
	private JComboBox genNameFontSizeCombo;
	private JComboBox smilesFontSizeCombo;
	
	// fields
	private TwoLists fieldList;
	/**
	 * All field names found by updateFields, in first-seen order and keeping the case of the first
	 * occurrence.
	 */
	private String[] sdFields = new String[0];
	private String[] selectedFields = new String[0];
	/**
	 * True only when selectedFields was filled automatically from the discovered fields;
	 * initFields clears selectedFields only in that case, so a user choice survives a reset.
	 */
	private boolean selectedFieldsSetAutomatically = false;
	private int mainMolFieldness = MMF_UNSET;
	/**
	 * While true, updateFields keeps selectedFields equal to every discovered field;
	 * setSelectedFields and doIt can turn it off.
	 */
	private boolean allSelected = true;
	/**
	 * Keyed by lowercase field name, so names differing only in case share one entry.
	 */
	private Map<String,CellType> fieldTypeMap;
	private List<String> tmpFieldList;

	private Font listFont = null;
	

	/**
	 * Lets the first updateFields call run initFields lazily.
	 */
	private boolean isfieldsinitialized = false;

	TableOptions(Component parent) {
		parentComponent = parent;
		init();
	}

	public void setListFont(
			Font font
	) {
		this.listFont = font;
	}

	/**
	 * Creates the four toggle actions; each doAction enables or disables the controls belonging to
	 * its flag, null-checked because those controls exist only once the dialog has been built.
	 */
	private void init() {
		fieldsShownAction = new ToggleButtonAction("fieldsShown", "'F'Show Fields") {
			protected void doAction(ActionEvent ev) {
				boolean enable = isSelected();
				if (fieldList != null) {
					fieldList.setEnabled(enable);
				}
				if (fieldFontSizeLabel != null) {
					fieldFontSizeLabel.setEnabled(enable);
				}
				if (fieldFontSizeCombo != null) {
					fieldFontSizeCombo.setEnabled(enable);
				}
			}
		};
		molNameShownAction = new ToggleButtonAction("molNameShown", "'M'Show Molecule Name") {
			protected void doAction(ActionEvent ev) {
				boolean enable = isSelected();
				if (molNameFontSizeLabel != null) {
					molNameFontSizeLabel.setEnabled(enable);
				}
				if (molNameFontSizeCombo != null) {
					molNameFontSizeCombo.setEnabled(enable);
				}
			}
		};
		genNameShownAction = new ToggleButtonAction("genNameShown", "'g'Show Generated Name") {
			protected void doAction(ActionEvent ev) {
				// Without the "Structure to Name" license the toggle is forced back off and a
				// message is shown, so the enable value read next is false.
				if (!LicenseHandler.getInstance().isLicensed("Structure to Name")) {
					setSelected(false);
					JOptionPane.showMessageDialog(getParentWindow(), LicenseManager.getLicenseExceptionPanel("Structure to Name"));
				}
				boolean enable = isSelected();
				if (genNameFontSizeLabel != null) {
					genNameFontSizeLabel.setEnabled(enable);
				}
				if (genNameFontSizeCombo != null) {
					genNameFontSizeCombo.setEnabled(enable);
				}
			}
		};
		smilesShownAction = new ToggleButtonAction("smilesShown", "'S'Show SMILES") {
			protected void doAction(ActionEvent ev) {
				boolean enable = isSelected();
				if (smilesFontSizeLabel != null) { 
					smilesFontSizeLabel.setEnabled(enable);
				}
				if (smilesFontSizeCombo != null) { 
					smilesFontSizeCombo.setEnabled(enable);
				}
			}
		};

		// The default of 10 is offered in FONT_SIZES, at index 2.
		fieldFontSize = DEFAULT_FONT_SIZE;
		molNameFontSize = DEFAULT_FONT_SIZE;
		genNameFontSize = DEFAULT_FONT_SIZE;
		smilesFontSize = DEFAULT_FONT_SIZE;

	}

	/**
	 * Starts a fresh scan: discovered names, types and the fieldness flags are cleared, while
	 * selectedFields is kept unless it was filled automatically.
	 */
	public void initFields() {
		fieldTypeMap = new HashMap<String, CellType>();
		tmpFieldList = new ArrayList<String>();
		sdFields = new String[0];
		if (selectedFieldsSetAutomatically) {
			selectedFields = new String[0];
		}
		mainMolFieldness = MMF_UNSET;
		isfieldsinitialized = true;
	}

	/**
	 * Adds the properties of the document's main molecule to the known fields; a null document is
	 * ignored. New names are appended to tmpFieldList, and sdFields is rebuilt only when something
	 * new appeared.
	 */
	public void updateFields(MDocument doc) {
		if (doc != null) {
			if (!isfieldsinitialized) {
				initFields();
			}
			boolean changed = false;
			Map<String,CellType> map = fieldTypeMap;
			List<String> list = tmpFieldList;
			// The cast requires the main molecule graph to be a Molecule.
			Molecule mainMol = (Molecule)doc.getMainMoleculeGraph();
			int n = mainMol.getPropertyCount();
			boolean mainMolIsField = false;
			MPropertyContainer props = mainMol.properties();
			for (int i = 0; i < n; i++) {
				String name = props.getKey(i);
				String lname = StringUtil.toLowerCase(name);
				MProp prop = props.get(name);
				// A new name is detected by the map growing. For example, after "MW" has been
				// seen, a later "mw" does not grow the map, so the list keeps "MW", but the put
				// overwrites the stored type with the later property's type.
				int size = map.size();
				CellType type = CellType.TEXT;
				if (prop instanceof MMoleculeProp) {
					type = CellType.MOLECULE;
				}
				map.put(lname, type);
				Object propValue = (prop != null ? prop.getPropValue() : null);
				// Identity comparison: the flag is set only when a property holds the very same
				// main molecule object.
				if (propValue == mainMol) {
					mainMolIsField = true;
				}
				if (map.size() != size) {
					list.add(name);
					changed = true;
				}
			}
			// OR-ing accumulates across documents instead of overwriting, so mixed input ends up
			// with both bits set.
			if (mainMolIsField) {
				mainMolFieldness |= MMF_FIELD;
			} else {
				mainMolFieldness |= MMF_NOT_FIELD;
			}
			if (changed) {
				sdFields = list.toArray(new String[list.size()]);
				if (allSelected) {
					// A separate array from sdFields, built from the same list.
					selectedFields = list.toArray(new String[list.size()]);
					selectedFieldsSetAutomatically = true;
				}
			}
		}
	}

	/**
	 * Applies the single-document scan to each element in order; a null array is ignored.
	 */
	public void updateFields(MDocument[] docs) {
		if (docs != null) {
			for (int i = 0; i < docs.length; i++) {
				updateFields(docs[i]);
			}
		}
	}

	public boolean isSubsetChangable() {
		return subsetChangableValue;
	}

	public void setSubsetChangable(boolean changeable) {
		subsetChangableValue = changeable;
	}

	public int getStartAt() {
		return startAtValue;
	}

	public void setStartAt(int start) {
		startAtValue = start;
	}

	public int getMaxSize() {
		return maxSizeValue;
	}

	public void setMaxSize(int maxSize) {
		maxSizeValue = maxSize;
	}

	public int getViewHandlerType() {
		return viewHandlerType;
	}

	/**
	 * Besides storing the type, this selects the matching combo entry and, once the dialog has
	 * been built, enables each control pair for its own type; Automatic enables both pairs.
	 */
	public void setViewHandlerType(int type) {
		viewHandlerType = type;
		if (viewHandlerCombo != null) {
			viewHandlerCombo.setSelectedIndex(type);
		}
		if (maxColsCombo != null) {
			rowHeightTextField.setEnabled(type == VH_SPREADSHEET || type == VH_AUTO);
			columnWidthTextField.setEnabled(type == VH_SPREADSHEET || type == VH_AUTO);
			maxRowsCombo.setEnabled(type == VH_GRIDBAG || type == VH_AUTO);
			maxColsCombo.setEnabled(type == VH_GRIDBAG || type == VH_AUTO);
		}
	}

	public void setRowHeight(int height) {
		rowHeightValue = height;
	}

	public int getRowHeight() {
		return rowHeightValue;
	}

	public void setColumnWidth(int width) {
		columnWidthValue = width;
	}

	public int getColumnWidth() {
		return columnWidthValue;
	}

	/**
	 * Grows the array to 3*(i+1)/2 slots when i is past its end; for example, length 1 and i = 4
	 * give 7 slots, and the new slots stay 0, meaning unset. A negative i throws.
	 */
	public void setColumnWidth(int i, int width) {
		if (columnWidthValues.length <= i) {
			int[] tmp = new int[3*(i + 1)/2];
			System.arraycopy(columnWidthValues, 0, tmp, 0, columnWidthValues.length);
			columnWidthValues = tmp;
		}
		columnWidthValues[i] = width;
	}
	
	/**
	 * Indexes past the array or holding 0 return the general column width; for example, with {64}
	 * stored, index 3 gives columnWidthValue.
	 */
	public int getColumnWidth(int i) {
		int w = 0;
		if (columnWidthValues != null && i < columnWidthValues.length) {
			w = columnWidthValues[i];
		}
		return w != 0 ? w : getColumnWidth();
	}

	/**
	 * Returns string encoded width values. 
	 * @return comma separated "index:width" pairs for each column with an
	 *          explicitly set (non-zero) width, or an empty string. 
	 */
	public String getColumnWidthsString() {
		// For example, {64, 0, 80} gives "0:64,2:80".
		StringBuilder sb = new StringBuilder();
		if (columnWidthValues != null) {
			for (int i = 0; i < columnWidthValues.length; i++) {
				int w = columnWidthValues[i];
				if (w != 0) {
					if (sb.length() != 0) {
						sb.append(',');
					}
					sb.append(i);
					sb.append(':');
					sb.append(w);
				}
			}
		}
		return sb.toString();
	}
	
	public int getMaxCols() {
		return maxColsValue;
	}

	public void setMaxCols(int value) {
		maxColsValue = value;
	}

	public int getMaxRows() {
		return maxRowsValue;
	}

	public void setMaxRows(int value) {
		maxRowsValue = value;
	}

	/**
	 * The shown flags are read from the toggle actions, so any checkbox or menu item sharing an
	 * action changes what these getters return.
	 */
	public boolean isMolNameShown() {
		return molNameShownAction.isSelected();
	}

	public void setMolNameShown(boolean shown) {
		molNameShownAction.setSelected(shown);
	}

	/**
	 * Package-level access returns the same action instance, keeping every widget built on it in
	 * step with this object.
	 */
	ToggleButtonAction getMolNameShownAction() {
		return molNameShownAction;
	}

	public int getMolNameFontSize() {
		return molNameFontSize;
	}

	public void setMolNameFontSize(int size) {
		molNameFontSize = size;
	}

	public boolean isGenNameShown() {
		return genNameShownAction.isSelected();
	}

	public void setGenNameShown(boolean shown) {
		genNameShownAction.setSelected(shown);
	}

	ToggleButtonAction getGenNameShownAction() {
		return genNameShownAction;
	}

	public int getGenNameFontSize() {
		return genNameFontSize;
	}

	public void setGenNameFontSize(int size) {
		genNameFontSize = size;
	}

	public boolean isSMILESShown() {
		return smilesShownAction.isSelected();
	}

	public void setSMILESShown(boolean shown) {
		smilesShownAction.setSelected(shown);
	}

	ToggleButtonAction getSMILESShownAction() {
		return smilesShownAction;
	}

	public int getSMILESFontSize() {
		return smilesFontSize;
	}

	public void setSMILESFontSize(int size) {
		smilesFontSize = size;
	}

	public boolean isSingleCellLabelShown() {
		return singleCellLabelShown;
	}

	public void setSingleCellLabelShown(boolean shown) {
		singleCellLabelShown = shown;
	}

	public boolean getFieldsShown() {
		return fieldsShownAction.isSelected();
	}

	public void setFieldsShown(boolean shown) {
		fieldsShownAction.setSelected(shown);
	}

	ToggleButtonAction getFieldsShownAction() {
		return fieldsShownAction;
	}

	public int getFieldFontSize() {
		return fieldFontSize;
	}

	public void setFieldFontSize(int size) {
		fieldFontSize = size;
	}

	/**
	 * Returns the stored array itself rather than a copy.
	 */
	public String[] getSelectedFields() {
		return selectedFields;
	}

	public int getSelectedFieldCount() {
		return (selectedFields != null ? selectedFields.length : 0);
	}

    /**
     * Looks up each selected name in lowercase; names never seen by updateFields give a null
     * entry. fieldTypeMap is created by initFields, so it must have run first.
     */
    public CellType[] getSelectedFieldTypes() {
        String[] fields = selectedFields;
        if (fields != null) {
            CellType[] types = new CellType[fields.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = fieldTypeMap.get(StringUtil.toLowerCase(fields[i]));
            }
            return types;
        }
        return null;
    }

	public int getMainMolFieldness() {
		return mainMolFieldness;
	}
	
	/**
	 * Copies the given names and turns off allSelected, so later updateFields calls no longer
	 * replace the selection; a null array throws.
	 */
	public void setSelectedFields(String[] fields){
		selectedFields = new String[fields.length];
		selectedFieldsSetAutomatically = false;
		for(int i = 0; i < fields.length; i++){
			selectedFields[i] = fields[i];
		}
		allSelected = false;
	}

	/**
	 * Returns at once; the timer fires after 20 ms on the Swing event thread and builds the dialog
	 * there, so the caller's own handling finishes before the modal dialog blocks.
	 */
	public void showDialog() {
		Timer t = new Timer(20, myActionListener);
		t.setRepeats(false);
		t.start();
	}

	/**
	 * Duplicates are ignored, so a listener is notified at most once per event.
	 */
	public void addActionListener(ActionListener listener) {
        if (actionListeners.contains(listener)) {
        	return;
        }
        actionListeners.add(listener);
	}

	public void removeActionListener(ActionListener listener) {
        actionListeners.remove(listener);
	}

	/**
	 * A single handler for the timer, the Enter key in any of the four number fields, and the OK
	 * and Cancel buttons; Enter in a number field acts like OK. The source checks come before the
	 * command checks, so the timer and the number fields never reach cmd.
	 */
	private ActionListener myActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
			Object src = ev.getSource();
			if (src instanceof Timer) {
				showDialog0();
				return;
			}
			String cmd = ev.getActionCommand();
			if (src == startAtTextField || src == maxSizeTextField || src == rowHeightTextField || src == columnWidthTextField || cmd.equals("ok")) {
				doIt();
			} else if (cmd.equals("cancel")) {
				// Only hides the dialog; canceled is still true, so showDialog0 restores the
				// snapshot.
				dialog.setVisible(false);
			}
		}
	};

	/**
	 * If no parent window is found, the null is cast to Frame and the dialog has no owner. Each
	 * add...Panel method adds its panel to the content pane and returns it, so it can be
	 * constrained in the vertical stack.
	 */
	private void showDialog0() {
		Window win = getParentWindow();
		if (win instanceof Dialog) {
			dialog = new JDialog((Dialog)win, "Table Options", true);
		} else {
			dialog = new JDialog((Frame)win, "Table Options", true);
		}
		dialog.setResizable(false);
		Container contentPane = dialog.getContentPane();
		GridBagLayout gbl;
		contentPane.setLayout(gbl = new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets.left = 10;
		gbc.insets.right = 10;
			
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(addMoleculeSubsetPanel(dialog), gbc);
		gbc.gridy++;
		
		gbl.setConstraints(addTableTypePanel(dialog), gbc);
		gbc.gridy++;

		gbl.setConstraints(addVisibleSizePanel(dialog), gbc);
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbl.setConstraints(addFieldsPanel(dialog), gbc);

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets.top = 20;
		gbc.gridy++;
		// The button row is centred, spans two columns and keeps its natural size.
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(addOkCancelPanel(dialog), gbc);
		
		dialog.pack();
		dialog.setLocationRelativeTo(win);

		// The snapshot is taken before the modal setVisible(true) call below, which blocks until
		// the dialog is hidden.
		canceled = true;
		int prevStartAt = startAtValue;
		int prevMaxSize = maxSizeValue;
		int prevMaxRows = maxRowsValue;
		int prevMaxCols = maxColsValue;
		boolean prevMolNameShown = molNameShownAction.isSelected();
		boolean prevGenNameShown = genNameShownAction.isSelected();
		boolean prevSmilesShown = smilesShownAction.isSelected();
		boolean prevFieldsShown = fieldsShownAction.isSelected();
		int prevMolNameFontSize = molNameFontSize;
		int prevGenNameFontSize = genNameFontSize;
		int prevSmilesFontSize = smilesFontSize;
		int prevFieldFontSize = fieldFontSize;

		dialog.setVisible(true);
		// The toggles can change while the dialog is open, through the checkboxes and the table
		// type combo, so they are put back along with the numbers.
		if (canceled) {
			startAtValue = prevStartAt;
			maxSizeValue = prevMaxSize;
			maxRowsValue = prevMaxRows;
			maxColsValue = prevMaxCols;
			molNameShownAction.setSelected(prevMolNameShown);
			genNameShownAction.setSelected(prevGenNameShown);
			smilesShownAction.setSelected(prevSmilesShown);
			fieldsShownAction.setSelected(prevFieldsShown);
			molNameFontSize = prevMolNameFontSize;
			genNameFontSize = prevGenNameFontSize;
			smilesFontSize = prevSmilesFontSize;
			fieldFontSize = prevFieldFontSize;
		} else {
			// Listeners run in registration order, with this object as the event source.
			ActionEvent ev = new ActionEvent(this, 0, "showMolecules");
			for (int i = 0; i < actionListeners.size(); i++) {
				ActionListener l = actionListeners.get(i);
				l.actionPerformed(ev);
			}
		}
	}

	private JPanel addOkCancelPanel(JDialog parentDialog) {
		JPanel panel = new JPanel();
		parentDialog.getContentPane().add(panel);

		JButton btn;
		panel.add(btn = new JButton("OK"));
		btn.setActionCommand("ok");
		btn.setMnemonic('O');
		btn.addActionListener(myActionListener);

		panel.add(btn = new JButton("Cancel"));
		btn.setActionCommand("cancel");
		btn.setMnemonic('C');
		btn.addActionListener(myActionListener);
		return panel;
	}

	private JPanel addMoleculeSubsetPanel(JDialog parentDialog) {
		JPanel panel;
		parentDialog.getContentPane().add(panel = new JPanel());
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Molecule subset to display"),
				BorderFactory.createEmptyBorder(0, 5, 5, 5)));
		GridBagLayout gbl1;
		panel.setLayout(gbl1 = new GridBagLayout());
		GridBagConstraints gbc1;

		JLabel label;
		panel.add(label = new JLabel("Starting index:"));
		label.setEnabled(subsetChangableValue);
		gbc1 = new GridBagConstraints();
		gbc1.gridx = 0;
		gbc1.gridy = 0;
		gbc1.gridwidth = 1;
		gbc1.weightx = 1;
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbc1.insets.right = 10;
		gbl1.setConstraints(label, gbc1);

		panel.add(startAtTextField = new WholeNumberField(startAtValue, 10, 1));
		startAtTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		startAtTextField.setEnabled(subsetChangableValue);
		startAtTextField.addActionListener(myActionListener);
		gbc1.gridx++;
		gbl1.setConstraints(startAtTextField, gbc1);

		panel.add(label = new JLabel("Number of molecules or 0:"));
		label.setEnabled(subsetChangableValue);
		gbc1.gridx = 0;
		gbc1.gridy++;
		gbl1.setConstraints(label, gbc1);

		panel.add(maxSizeTextField = new WholeNumberField(maxSizeValue, 10, 3));
		maxSizeTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		maxSizeTextField.setEnabled(subsetChangableValue);
		maxSizeTextField.addActionListener(myActionListener);
		gbc1.gridx++;
		gbl1.setConstraints(maxSizeTextField, gbc1);

		return panel;
	}

	private JPanel addTableTypePanel(JDialog parentDialog) {
		JPanel panel;
		parentDialog.getContentPane().add(panel = new JPanel());
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Table type"),
				BorderFactory.createEmptyBorder(0, 5, 5, 5)));
		GridBagLayout gbl1;
		panel.setLayout(gbl1 = new GridBagLayout());
		GridBagConstraints gbc1;

		gbc1 = new GridBagConstraints();
		gbc1.gridx = 0;
		gbc1.gridy = 0;
		gbc1.gridwidth = 1;
		gbc1.weightx = 1;
		gbc1.insets.right = 10;
		String[] list = {"Automatic","Molecule matrix","Spreadsheet"};
		panel.add(viewHandlerCombo = new JComboBox(list));
		viewHandlerCombo.setActionCommand("viewHandler");
		viewHandlerCombo.setSelectedIndex(viewHandlerType);
		// Choosing "Molecule matrix" turns fields off and "Spreadsheet" turns them on; "Automatic"
		// leaves the field flag alone. Here "Automatic" disables both pairs of controls, while the
		// initial setup and setViewHandlerType enable them for Automatic.
		viewHandlerCombo.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent ev) {
				if (ev.getStateChange() == ItemEvent.SELECTED) {
					JComboBox cb = (JComboBox)ev.getSource();
					int t = cb.getSelectedIndex();
					if (t == VH_GRIDBAG || t == VH_SPREADSHEET) {
						fieldsShownAction.setSelected(t == VH_SPREADSHEET);
					}				
					maxRowsCombo.setEnabled(t == VH_GRIDBAG);
					maxColsCombo.setEnabled(t == VH_GRIDBAG);
					
					rowHeightTextField.setEnabled(t == VH_SPREADSHEET);
					columnWidthTextField.setEnabled(t == VH_SPREADSHEET);
				}
			}
			
		});
		gbc1.fill = GridBagConstraints.NONE;
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbl1.setConstraints(viewHandlerCombo, gbc1);
		
		return panel;
	}

	private JPanel addVisibleSizePanel(JDialog parentDialog) {
		JPanel panel;
		parentDialog.getContentPane().add(panel = new JPanel());
		panel.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createTitledBorder("Size of visible part"),
						BorderFactory.createEmptyBorder(0, 5, 5, 5)));
		GridBagLayout gbl1;
		panel.setLayout(gbl1 = new GridBagLayout());
		GridBagConstraints gbc1;

		JLabel label;
		panel.add(label = new JLabel("Row height:", JLabel.LEFT));
		gbc1 = new GridBagConstraints();
		gbc1.gridx = 0;
		gbc1.gridy = 0;
		gbc1.gridwidth = 1;
		gbc1.weightx = 0;
		gbc1.anchor = GridBagConstraints.WEST;
		gbc1.fill = GridBagConstraints.NONE;
		gbc1.insets.right = 10;
		gbl1.setConstraints(label, gbc1);

		panel.add(rowHeightTextField = new WholeNumberField(rowHeightValue, 4, 1));
		rowHeightTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		// Row height and column width are editable for the Spreadsheet and Automatic types; max
		// rows and columns for the Molecule matrix and Automatic types.
		rowHeightTextField.setEnabled(viewHandlerType == VH_SPREADSHEET || viewHandlerType == VH_AUTO);
		rowHeightTextField.addActionListener(myActionListener);
		gbc1.gridx++;
		gbc1.insets.right = 0;
		gbl1.setConstraints(rowHeightTextField, gbc1);

		gbc1.gridx++;
		gbc1.insets.right = 20;
		gbc1.weightx = 1;
		gbl1.setConstraints(panel.add(new JLabel("px", JLabel.LEFT)), gbc1);

		panel.add(label = new JLabel("Column width:", JLabel.LEFT));
		gbc1.gridx = 0;
		gbc1.gridy++;
		gbc1.weightx = 0;
		gbl1.setConstraints(label, gbc1);

		panel.add(columnWidthTextField = new WholeNumberField(columnWidthValue, 4, 3));
		columnWidthTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		columnWidthTextField.setEnabled(viewHandlerType == VH_SPREADSHEET || viewHandlerType == VH_AUTO);
		columnWidthTextField.addActionListener(myActionListener);
		gbc1.gridx++;
		gbc1.insets.right = 0;
		gbl1.setConstraints(columnWidthTextField, gbc1);

		gbc1.gridx++;
		gbc1.insets.right = 20;
		gbc1.weightx = 1;
		gbl1.setConstraints(panel.add(new JLabel("px", JLabel.LEFT)), gbc1);

		gbc1.gridx++;
		// The max rows and columns controls go in columns 3 and 4 of the first two rows, beside
		// the size fields.
		panel.add(label = new JLabel("Max. Rows:", JLabel.LEFT));
		gbc1.gridy = 0;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.weightx = 1;
		gbc1.anchor = GridBagConstraints.CENTER;
		gbc1.insets.right = 10;
		gbl1.setConstraints(label, gbc1);

		// Entries "1" to "99", followed by "?" at index 99, which reads back in doIt as 100.
		String[] list = new String[100];
		for (int i = 0; i < list.length-1; i++) {
			list[i] = String.valueOf(i+1);
		}
		list[list.length -1] = "?";
		
		panel.add(maxRowsCombo = new JComboBox(list));
		// The value minus one is the index; for example, 4 selects "4" at index 3, and values
		// above 100 select "?".
		maxRowsCombo.setSelectedIndex(maxRowsValue <= list.length ? maxRowsValue - 1 : list.length -1);
		maxRowsCombo.setEnabled(viewHandlerType == VH_GRIDBAG || viewHandlerType == VH_AUTO);
		gbc1.gridx++;
		gbc1.fill = GridBagConstraints.NONE;
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbl1.setConstraints(maxRowsCombo, gbc1);

		panel.add(label = new JLabel("Max. Columns:", JLabel.LEFT));
		gbc1.gridx = 3;
		gbc1.gridy++;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.anchor = GridBagConstraints.CENTER;
		gbl1.setConstraints(label, gbc1);

		// The combo gets its own model from the array, so sharing list with maxRowsCombo does not
		// couple their selections.
		panel.add(maxColsCombo = new JComboBox(list));
		maxColsCombo.setSelectedIndex(maxColsValue <= list.length ? maxColsValue - 1 : list.length -1);
		maxColsCombo.setEnabled(viewHandlerType == VH_GRIDBAG || viewHandlerType == VH_AUTO);
		gbc1.gridx++;
		gbc1.fill = GridBagConstraints.NONE;
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbl1.setConstraints(maxColsCombo, gbc1);
		
		return panel;
	}

	private JPanel addFieldsPanel(JDialog parentDialog) {
		JPanel panel;
		parentDialog.getContentPane().add(panel = new JPanel());
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Fields"),
				BorderFactory.createEmptyBorder(0, 5, 5, 5)));
		GridBagLayout gbl1;
		panel.setLayout(gbl1 = new GridBagLayout());
		GridBagConstraints gbc1;

		panel.add(fieldsShownCheckBox = new ActionCheckBox(fieldsShownAction));
		gbc1 = new GridBagConstraints();
		gbc1.gridx = 0;
		gbc1.gridy = 0;
		gbc1.gridwidth = 1;
		gbc1.weightx = 1;
		gbc1.weighty = 1;
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbc1.insets.right = 10;
		gbl1.setConstraints(fieldsShownCheckBox, gbc1);

		panel.add(fieldFontSizeLabel = new JLabel("Font Size:", JLabel.RIGHT));
		fieldFontSizeLabel.setEnabled(getFieldsShown());
		gbc1.gridx++;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.anchor = GridBagConstraints.CENTER;
		gbl1.setConstraints(fieldFontSizeLabel, gbc1);
		
		// One Integer array feeds all four font combos, so combo index i is always FONT_SIZES[i].
		Integer[] list = new Integer[FONT_SIZES.length];
		// Sizes below 8 or from 33 to 39 give -1, which selects the first entry (8); sizes of 40
		// or more, or negative ones, throw here.
		int fieldfntszi = FONT_SIZE_INDEXES[fieldFontSize];
		int molnamefntszi = FONT_SIZE_INDEXES[molNameFontSize];
		int iupacnamefntszi = FONT_SIZE_INDEXES[genNameFontSize];
		int smilesfntszi = FONT_SIZE_INDEXES[smilesFontSize];
		for (int i = 0; i < list.length; i++) {
			list[i] = new Integer(FONT_SIZES[i]);
		}
		panel.add(fieldFontSizeCombo = new JComboBox(list));
		fieldFontSizeCombo.setSelectedIndex(fieldfntszi >= 0 ? fieldfntszi : 0);
		fieldFontSizeCombo.setEnabled(getFieldsShown());
		fieldFontSizeCombo.setActionCommand("fieldFontSize");

		gbc1.gridx++;
		gbc1.fill = GridBagConstraints.NONE;
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbl1.setConstraints(fieldFontSizeCombo, gbc1);
		
		panel.add(molNameShownCheckBox = new ActionCheckBox(molNameShownAction));
		gbc1.gridx = 0;
		gbc1.gridy++;
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbl1.setConstraints(molNameShownCheckBox, gbc1);

		panel.add(molNameFontSizeLabel = new JLabel("Font Size:", JLabel.RIGHT));
		molNameFontSizeLabel.setEnabled(isMolNameShown());
		gbc1.gridx++;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.anchor = GridBagConstraints.CENTER;
		gbl1.setConstraints(molNameFontSizeLabel, gbc1);

		panel.add(molNameFontSizeCombo = new JComboBox(list));
		molNameFontSizeCombo.setSelectedIndex(molnamefntszi >= 0 ? molnamefntszi : 0);
		molNameFontSizeCombo.setEnabled(isMolNameShown());
		gbc1.gridx++;
		gbc1.fill = GridBagConstraints.NONE;
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbl1.setConstraints(molNameFontSizeCombo, gbc1);

		panel.add(genNameShownCheckBox = new ActionCheckBox(genNameShownAction));
		gbc1.gridx = 0;
		gbc1.gridy++;
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbl1.setConstraints(genNameShownCheckBox, gbc1);

		panel.add(genNameFontSizeLabel = new JLabel("Font Size:", JLabel.RIGHT));
		genNameFontSizeLabel.setEnabled(isGenNameShown());
		gbc1.gridx++;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.anchor = GridBagConstraints.CENTER;
		gbl1.setConstraints(genNameFontSizeLabel, gbc1);

		panel.add(genNameFontSizeCombo = new JComboBox(list));
		genNameFontSizeCombo.setSelectedIndex(iupacnamefntszi >= 0 ? iupacnamefntszi : 0);
		genNameFontSizeCombo.setEnabled(isGenNameShown());
		gbc1.gridx++;
		gbc1.fill = GridBagConstraints.NONE;
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbl1.setConstraints(genNameFontSizeCombo, gbc1);

		panel.add(smilesShownCheckBox = new ActionCheckBox(smilesShownAction));
		gbc1.gridx = 0;
		gbc1.gridy++;
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbl1.setConstraints(smilesShownCheckBox, gbc1);

		panel.add(smilesFontSizeLabel = new JLabel("Font Size:", JLabel.RIGHT));
		smilesFontSizeLabel.setEnabled(isSMILESShown());
		gbc1.gridx++;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.anchor = GridBagConstraints.CENTER;
		gbl1.setConstraints(smilesFontSizeLabel, gbc1);

		panel.add(smilesFontSizeCombo = new JComboBox(list));
		smilesFontSizeCombo.setSelectedIndex(smilesfntszi >= 0 ? smilesfntszi : 0);
		smilesFontSizeCombo.setEnabled(isSMILESShown());
		gbc1.gridx++;
		gbc1.fill = GridBagConstraints.NONE;
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbl1.setConstraints(smilesFontSizeCombo, gbc1);


		gbc1.gridx = 0;
		gbc1.gridy++;
		gbc1.gridwidth = 3;
		// The field picker starts from the current discovered and selected names; doIt reads the
		// selection back from it.
		panel.add(fieldList = new TwoLists(sdFields, selectedFields, allSelected));
		fieldList.setListFont(listFont);
		fieldList.setEnabled(fieldsShownAction.isSelected());
		gbl1.setConstraints(fieldList, gbc1);
		
		return panel;
	}

	/**
	 * Copies every control back into the fields. It is reached only from dialog events, so every
	 * widget it reads has been built.
	 */
	private void doIt() {
		startAtValue = startAtTextField.getValue();
		maxSizeValue = maxSizeTextField.getValue();
		viewHandlerType = (viewHandlerCombo != null ? viewHandlerCombo.getSelectedIndex() : VH_GRIDBAG);
		// The view layout setting is updated only when the parent is a ViewPanel; any other parent
		// is skipped.
		try {
			((ViewPanel)parentComponent).getUserSettings().setViewLayout(viewHandlerType);
		} catch (ClassCastException e) {
		}
		rowHeightValue = rowHeightTextField.getValue();
		columnWidthValue = columnWidthTextField.getValue();
		// Index plus one, so "?" at index 99 becomes 100.
		maxRowsValue = maxRowsCombo.getSelectedIndex() + 1;
		maxColsValue = maxColsCombo.getSelectedIndex() + 1;
		// The combo index maps directly into FONT_SIZES; for example, index 2 gives 10.
		fieldFontSize = FONT_SIZES[fieldFontSizeCombo.getSelectedIndex()];
		molNameFontSize = FONT_SIZES[molNameFontSizeCombo.getSelectedIndex()];
		if (genNameFontSizeCombo != null) {
			int i = genNameFontSizeCombo.getSelectedIndex();
			genNameFontSize = FONT_SIZES[i];
		}
		smilesFontSize = FONT_SIZES[smilesFontSizeCombo.getSelectedIndex()];
		// Saving the picker's result marks the selection as chosen by the user, so initFields will
		// keep it.
		selectedFields = fieldList.getListData2();
		selectedFieldsSetAutomatically = false;
		allSelected = fieldList.getAllSelected();
		// Hiding the dialog ends its modal loop, but the blocked setVisible(true) in showDialog0
		// resumes only after this handler returns, so canceled is already false when it is
		// checked.
		dialog.setVisible(false);
		canceled = false;
	}

	/**
	 * Walks up the parent chain from parentComponent to the first Window, or returns null if there
	 * is none.
	 */
	private Window getParentWindow() {
		Component c = parentComponent;
		while (c != null) {
			if (c instanceof Window) {
				return (Window)c;
			}
			c = c.getParent();
		}
		return null;
	}

}
