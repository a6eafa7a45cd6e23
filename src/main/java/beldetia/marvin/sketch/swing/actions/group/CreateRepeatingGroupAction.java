/*
 * Starts repeating-group creation. When the selection already holds atoms, the creation dialog
 * opens at once; otherwise the base mode action runs and installs the GroupSelectSM tool from
 * createSketchMode, so the atoms can be picked first. Both paths pass the same constant 19 to the
 * panel.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.GroupSelectSM;

import java.awt.event.ActionEvent;

public class CreateRepeatingGroupAction extends AbstractSketchModeAction {

    public CreateRepeatingGroupAction() {
    }

    public CreateRepeatingGroupAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        // Tests the selection document's main molecule graph rather than editor.hasSelection,
        // which CreateSGroupAction uses.
        if (!getPanel().getEditor().getSelectionDoc().getMainMoleculeGraph().isEmpty()) {
            getPanel().showCreateGroupDialog(19);
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected EditorTool createSketchMode() {
        return new GroupSelectSM(getEditor(), getPanel(), getPanel().createGroupCreationDialog("selection", 19));
    }


}
