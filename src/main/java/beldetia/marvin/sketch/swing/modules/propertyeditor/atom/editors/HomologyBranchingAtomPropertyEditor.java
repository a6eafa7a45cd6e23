package beldetia.marvin.sketch.swing.modules.propertyeditor.atom.editors;

/**
 * Editor of the branching homology property: branched or straight.
 */
public class HomologyBranchingAtomPropertyEditor extends HomologyChoiceAtomPropertyEditor {

	private static final long serialVersionUID = 1L;

	public HomologyBranchingAtomPropertyEditor() {
		// Values and labels pair by position; matching a stored value ignores case.
		super(new String[] {"branched", "straight"}, new String[] {"Branched", "Straight"});
	}
}
