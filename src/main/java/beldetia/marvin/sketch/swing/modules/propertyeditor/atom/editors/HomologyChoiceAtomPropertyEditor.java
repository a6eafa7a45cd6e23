package beldetia.marvin.sketch.swing.modules.propertyeditor.atom.editors;

import beldetia.marvin.sketch.swing.modules.propertyeditor.editors.AbstractPropertyEditor;

import java.awt.Component;

import javax.swing.JComboBox;

/**
 * Editor of a homology property that takes one of two values: a combo box offering both and "Not
 * specified", which leaves the property unset.
 */
abstract class HomologyChoiceAtomPropertyEditor extends AbstractPropertyEditor {

	private static final long serialVersionUID = 1L;
	private static final String NOT_SPECIFIED = "Not specified";
	private final String[] values;
	private final String[] labels;
	/**
	 * Created on first use by getCombo.
	 */
	private JComboBox<String> combo = null;

	/**
	 * @param values the stored values
	 * @param labels the labels shown for them, in the same order
	 */
	HomologyChoiceAtomPropertyEditor(String[] values, String[] labels) {
		this.values = values;
		this.labels = labels;
	}

	private JComboBox<String> getCombo() {
		if (combo == null) {
			combo = new JComboBox<String>();
			combo.addItem(NOT_SPECIFIED);
			for (String label : labels) {
				combo.addItem(label);
			}
		}
		return combo;
	}

	/** @return the index of the value, -1 if it is none of them */
	private int indexOf(Object value) {
		// Null counts as no value; trimming and ignoring case let " Branched " match "branched".
		String data = value == null ? "" : value.toString().trim();
		for (int i = 0; i < values.length; i++) {
			if (values[i].equalsIgnoreCase(data)) {
				return i;
			}
		}
		return -1;
	}

	/** {@inheritDoc} */
	@Override
	protected Component getEditorComponent(Object value) {
		// Item 0 is "Not specified", so the combo index is the value index plus one; an unknown
		// value (-1) selects item 0.
		getCombo().setSelectedIndex(indexOf(value) + 1);
		return getCombo();
	}

	/** {@inheritDoc} */
	@Override
	public Object getCellEditorValue() {
		int i = getCombo().getSelectedIndex();
		// Item 0 or no selection (-1) gives null, which leaves the property unset.
		value = i > 0 ? values[i - 1] : null;
		return value;
	}

	/** {@inheritDoc} */
	@Override
	protected String getUserFriendlyValue(Object value) {
		int i = indexOf(value);
		return i >= 0 ? labels[i] : NOT_SPECIFIED;
	}
}
