/*
 * Deletes the selected Sgroup by executing a RemoveSgroupCommand on an SgroupPO that wraps it. The
 * action is enabled for any Sgroup, and popups offer a local instance only when a group lies under
 * the cursor and that instance is enabled.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.sgroup.RemoveSgroupCommand;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.Sgroup;

import javax.swing.Action;

public class RemoveSGroupAction extends AbstractSelectionAction
        implements PopupActionProvider {

    public RemoveSGroupAction() {
    }

    public RemoveSGroupAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        // Unlike the contract and expand actions, this has no null branch; the cast and the
        // pointer assume an Sgroup, which isEnabledFor requires.
        SgroupPO pointer = new SgroupPO((Sgroup) selection);
        RunnableSketchCommand cmd = new RemoveSgroupCommand(pointer);
        getPanel().execute(cmd);
    }

    @Override
    protected Object getSelection() {
        return getSelectedSGroup();
    }

    @Override
    protected boolean isEnabledFor(Object o) {
        return o instanceof Sgroup;
    }

    public Action createLocalInstance(Context context) {
        Sgroup group = lookupSGroup(context);
        // Returns null when there is no group or the local instance is disabled, so no entry is
        // offered.
        if (group != null) {
            Action result = null;
            result = createLocalInstance(group);
            if (result.isEnabled()) {
                return result;
            }
        }
        return null;
    }
}
