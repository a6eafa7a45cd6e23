/*
 * Edits MIntegerProp values as text: the field shows the int value, and on commit its text is
 * parsed into a new MIntegerProp.
 */
package beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.editors;

import beldetia.struc.MProp;
import beldetia.struc.prop.MIntegerProp;

import javax.swing.JTextField;

public class MIntegerPropEditor extends AbstractMPropEditor {

	private static final long serialVersionUID = -1001399298183845699L;

	public MIntegerPropEditor() {
		super(new JTextField());
	}

	@Override
	protected Object getJavaObject(MProp value) {
		return ((MIntegerProp)value).intValue();
	}

	@Override
	protected MProp fromJavaObject(Object value) {
		return new MIntegerProp(Integer.parseInt(value.toString()));
	}

	@Override
	protected boolean isEditableProperty() {
		return true;
	}

	@Override
	public boolean isValid(Object cellValue) {
		try {
			// Integer.parseInt rejects "1.0", " 5" and values beyond int range such as
			// "2147483648", so each of these keeps the editor open.
			Integer.parseInt(cellValue.toString());
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

}
