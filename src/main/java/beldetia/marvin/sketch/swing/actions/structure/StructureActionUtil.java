/*
 * Shared popup rule that returns the given action or null to hide it. It needs everything selected
 * or a simple-molecule selection, plus at least one atom in the main selection graph.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.MolEditor;

import javax.swing.Action;

class StructureActionUtil {

    private StructureActionUtil() {
    }

    static Action createLocalInstance(Action action, MolEditor editor) {
        if (!(editor.isAllSelected() || editor.getSelectionDoc().isSimpleMolecule())
                || editor.getSelectionDoc().getMainMoleculeGraph().getAtomCount() < 1) {
                return null;
            }
            return action;
    }

}
