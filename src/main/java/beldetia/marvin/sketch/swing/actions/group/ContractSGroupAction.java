/*
 * Contracts an expanded Sgroup by wrapping it in an SgroupPO and handing a ContractSgroupCommand
 * to the panel for execution. getSelection supplies the selected Sgroup, isEnabledFor decides
 * whether the action is enabled, and actionPerformed receives that selection. Popup menus get a
 * local instance bound to the group under the cursor.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.sgroup.ContractSgroupCommand;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;

import javax.swing.Action;

public class ContractSGroupAction extends AbstractSelectionAction
        implements PopupActionProvider {
    public ContractSGroupAction() {
    }

    public ContractSGroupAction(SketchPanel panel) {
        super(panel);
        // Sets the initial enabled state as soon as the panel is attached.
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        SgroupPO pointer = null;
        // A null selection is passed to the command unchanged as a null pointer.
        pointer = selection != null ? new SgroupPO((Sgroup) selection) : null;
        RunnableSketchCommand cmd = new ContractSgroupCommand(pointer);
        getPanel().execute(cmd);
    }

    @Override
    protected Object getSelection() {
        return getSelectedSGroup();
    }

    @Override
    protected boolean isEnabledFor(Object o) {
        if (o == null) {
            // With no single group selected, enablement falls back to whether the editor has any
            // contractable group; ExpandSGroupAction passes false here instead of true.
            return getEditor().hasContractableOrExpandableSgroup(true);
        }
        // A group counts only when it is Expandable and currently expanded.
        return o instanceof Expandable && ((Expandable) o).isExpanded();
    }

    public Action createLocalInstance(Context context) {
        Sgroup group = lookupSGroup(context);
        // With no group at the popup location, the shared instance is offered instead; either way
        // the result goes through filterAction.
        Action action = group == null ? this : createLocalInstance(group);
        return filterAction(action);
    }
}
