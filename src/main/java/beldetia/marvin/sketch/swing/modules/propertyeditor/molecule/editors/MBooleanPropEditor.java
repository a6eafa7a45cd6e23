/*
 * Edits MBooleanProp values with a checkbox: the cell shows the unwrapped Boolean, and on commit
 * the checkbox state is wrapped in a new MBooleanProp.
 */
package beldetia.marvin.sketch.swing.modules.propertyeditor.molecule.editors;

import beldetia.struc.MProp;
import beldetia.struc.prop.MBooleanProp;

import javax.swing.JCheckBox;

/**
 * Represents a table cell editor for MBooleanProps.
 */
public class MBooleanPropEditor extends AbstractMPropEditor {

	private static final long serialVersionUID = 4884263557265424997L;
	
	public MBooleanPropEditor() {
		super(new JCheckBox());
	}

	@Override
	protected Object getJavaObject(MProp value) {
		return ((MBooleanProp)value).booleanValue();
	}

	@Override
	protected MProp fromJavaObject(Object value) {
		return new MBooleanProp((Boolean)value);
	}

	@Override
	protected boolean isEditableProperty() {
		return true;
	}

	@Override
	public boolean isValid(Object cellValue) {
		try {
			// Only a cast check: any non-Boolean value fails, while null passes because casting
			// null succeeds.
			Boolean b = (Boolean)cellValue;
		} catch (ClassCastException e) {
			return false;
		}
		return true;
	}

}
