package beldetia.marvin.sketch.swing.modules.propertyeditor.atom.editors;

/**
 * Editor of the ring type homology property: monocyclic or multicyclic.
 */
public class HomologyRingTypeAtomPropertyEditor extends HomologyChoiceAtomPropertyEditor {

	private static final long serialVersionUID = 1L;

	public HomologyRingTypeAtomPropertyEditor() {
		// Values and labels pair by position; matching a stored value ignores case.
		super(new String[] {"monocyclic", "multicyclic"}, new String[] {"Monocyclic", "Multicyclic"});
	}
}
