/*
 * Removes atom maps through the panel's unmap operation. The action is enabled only while the
 * editor reports a mapped atom, re-checked on change events of type 0. Its popup entry follows the
 * shared StructureActionUtil rule.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class UnmapAtomsAction extends AbstractContextAction implements PopupActionProvider {

    public UnmapAtomsAction() {
    }

    public UnmapAtomsAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == 0) {
            setEnabled(getEditor().hasMappedAtom());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getPanel().doUnmapAtoms();
    }

    @Override
    public Action createLocalInstance(Context context) {
        return StructureActionUtil.createLocalInstance(this, getEditor());
    }

}
