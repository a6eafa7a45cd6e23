/*
 * Runs automatic atom mapping on the panel. Its enabled state follows whether the editor says auto
 * mapping is possible. The popup entry uses the shared StructureActionUtil rule.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action for atom mapping. 
 * By perform the action will do an auto-atom mapping with the panel's atom mapping method. 
 */
public class MapAtomsAction extends AbstractContextAction implements PopupActionProvider {
	public MapAtomsAction() {
		
	}

	public MapAtomsAction(SketchPanel panel) {
		super(panel);
	}

	@Override
	public void stateChanged(SketchChangeEvent e) {
		// Only change events of type 0 re-evaluate the state, and other event types leave the
		// previous enabled state in place.
		if (e.getType() == 0) {
			setEnabled(getEditor().isAutoAtomMappingPossible());
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The mapping method is read from the panel on every run, so a changed method applies to
		// the next mapping.
		getPanel().doMapAtoms(getPanel().getAtomMappingMethod());
	}

	@Override
	public Action createLocalInstance(Context context) {
		return StructureActionUtil.createLocalInstance(this, this.getEditor());
	}
}
