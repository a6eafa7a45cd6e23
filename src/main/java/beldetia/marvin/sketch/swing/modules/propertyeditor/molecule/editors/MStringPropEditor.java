/*
 * Edits MStringProp values as plain text, with no check beyond the base class's default.
 */
package beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.editors;

import beldetia.struc.MProp;
import beldetia.struc.prop.MStringProp;

import javax.swing.JTextField;

public class MStringPropEditor extends AbstractMPropEditor {

	private static final long serialVersionUID = -2246051304235421534L;

	public MStringPropEditor() {
		super(new JTextField());
	}

	@Override
	protected Object getJavaObject(MProp value) {
		// A null cell, as in an empty row, opens with an empty field instead of failing the cast.
		return value != null ? ((MStringProp)value).stringValue() : "";
	}

	@Override
	protected MProp fromJavaObject(Object value) {
		// A null value is stored as an empty-string prop, so the cell never gets a null MProp
		// back.
		return new MStringProp(value != null ? value.toString() : "");
	}

	@Override
	protected boolean isEditableProperty() {
		return true;
	}

}
