package beldetia.marvin.sketch.swing.modules.propertyeditor.atom.editors;

/**
 * Editor of the saturation homology property: saturated or unsaturated.
 */
public class HomologySaturationAtomPropertyEditor extends HomologyChoiceAtomPropertyEditor {

	private static final long serialVersionUID = 1L;

	public HomologySaturationAtomPropertyEditor() {
		// Values and labels pair by position; matching a stored value ignores case.
		super(new String[] {"saturated", "unsaturated"}, new String[] {"Saturated", "Unsaturated"});
	}
}
