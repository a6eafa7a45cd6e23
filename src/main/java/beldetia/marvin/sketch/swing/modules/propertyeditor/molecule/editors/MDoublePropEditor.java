/*
 * Edits MDoubleProp values as text: the field shows the double value, and on commit its text is
 * parsed into a new MDoubleProp.
 */
package beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.editors;

import beldetia.struc.MProp;
import beldetia.struc.prop.MDoubleProp;

import javax.swing.JTextField;

public class MDoublePropEditor extends AbstractMPropEditor {

	private static final long serialVersionUID = -2147533250663601158L;

	public MDoublePropEditor() {
		super(new JTextField());
	}

	@Override
	protected Object getJavaObject(MProp value) {
		return ((MDoubleProp)value).doubleValue();
	}

	@Override
	protected MProp fromJavaObject(Object value) {
		return new MDoubleProp(Double.parseDouble(value.toString()));
	}

	@Override
	protected boolean isEditableProperty() {
		return true;
	}

	@Override
	public boolean isValid(Object cellValue) {
		try {
			// Text that Double.parseDouble rejects, such as "1,5", fails and keeps the editor
			// open; "1e3" passes and is stored as 1000.0.
			Double.parseDouble(cellValue.toString());
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

}
