/*
 * Rectangle selection tool that creates a new RectangleSelectHelper for each selection and asks it
 * whether a selection is in progress.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.tool.selection.RectangleSelectHelper;

public class RectangleSelectSM extends AbstractSelectSM{

    public RectangleSelectSM(MolEditor editor, ToolOwner toolowner) {
        super(editor, toolowner);
    }

    @Override
    protected boolean isSelecting() {
        return selectHelper.isSelecting();
    }

    @Override
    protected void beginSelection() {
        selectHelper = new RectangleSelectHelper(editor);
        selectHelper.beginSelection();
    }
}
