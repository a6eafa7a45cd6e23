/*
 * Rectangle selection tool that hands a group-creation dialog handler to its rectangle helper and
 * turns a selection that ends with no move mode into z-rotation mode.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.modules.sgroup.GroupCreationDialog;
import beldetia.marvin.sketch.tool.selection.RectangleSelectHelper;

public class GroupSelectSM extends AbstractSelectSM {
    private GroupCreationDialog dialogHandler;

    public GroupSelectSM(MolEditor editor, ToolOwner toolowner, GroupCreationDialog dialogHandler) {
        super(editor, toolowner);
        this.dialogHandler = dialogHandler;
    }

    @Override
    protected boolean isSelecting() {
        return selectHelper.isSelecting();
    }

    @Override
    protected void beginSelection() {
        selectHelper = new RectangleSelectHelper(editor, dialogHandler);
        selectHelper.beginSelection();
    }

    @Override
    protected int endSelection(int modifiers) {
        int value = super.endSelection(modifiers);
        // A zero result from the base class, equal to MOV_NONE, becomes MOV_ROTZ; any other code
        // passes through unchanged.
        if (value == 0) {
            value = EditorTool.MOV_ROTZ;
        }
        return value;
    }

    @Override
    public boolean containedObjectEquals(EditorTool tool) {
        // Equal only for exactly the same class holding the same dialog handler instance.
        return tool != null && tool.getClass() == this.getClass() &&
                ((GroupSelectSM) tool).dialogHandler == dialogHandler;
    }
}
