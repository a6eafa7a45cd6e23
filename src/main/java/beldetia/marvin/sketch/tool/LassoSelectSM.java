/*
 * Free-form selection tool that creates a new LassoSelectHelper at the start of each selection and
 * asks it whether selecting is still in progress.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.tool.selection.LassoSelectHelper;

public class LassoSelectSM extends AbstractSelectSM {

    public LassoSelectSM(MolEditor editor, ToolOwner toolowner) {
        super(editor, toolowner);
    }

    @Override
    protected void beginSelection() {
        selectHelper = new LassoSelectHelper(editor);
        selectHelper.beginSelection();
    }

    @Override
    protected boolean isSelecting() {
        return selectHelper.isSelecting();
    }

}
