/*
 * Creates a general Sgroup using the same two paths as CreateRepeatingGroupAction, but with the
 * constant 10. An existing selection opens the creation dialog directly, while an empty one
 * switches to the GroupSelectSM mode that collects a selection first. Popup menus receive a Stub
 * whose enabled state follows whether the editor has a selection.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.GroupSelectSM;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class CreateSGroupAction
        extends AbstractSketchModeAction
        implements PopupActionProvider {
    public CreateSGroupAction() {
    }

    public CreateSGroupAction(SketchPanel panel) {
        super(panel);
    }

    public void actionPerformed(ActionEvent e) {
        // Only this check decides between opening the dialog now and entering selection mode; both
        // paths use the same constant 10.
        if (getEditor().hasSelection()) {
            getPanel().showCreateGroupDialog(10);
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected EditorTool createSketchMode() {
        return new GroupSelectSM(getEditor(), getPanel(), getPanel().createGroupCreationDialog("selection", 10));
    }

    public Action createLocalInstance(Context context) {
        // A new Stub is built for each popup, and its enabled flag is a snapshot taken at that
        // moment. Clicking it delegates to the outer actionPerformed, so the selection is checked
        // again at click time.
        Action result = new Stub();
        result.setEnabled(getEditor().hasSelection());
        return result;
    }

    /**
     * Wraps actionPerformed to call the same methods, as
     * the outer class's instance would.
     */
    private class Stub extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            CreateSGroupAction.this.actionPerformed(e);
        }
    }
}
