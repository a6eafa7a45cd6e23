/*
 * Expands a contracted Sgroup by executing an ExpandSgroupCommand built from the group pointer and
 * the panel's automatic-reaction flag. It mirrors ContractSGroupAction: getSelection supplies the
 * selected Sgroup, isEnabledFor gates the action, and popups bind a local instance to the group
 * under the cursor, or fall back to the shared instance, and pass it through filterAction.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.command.sgroup.ExpandSgroupCommand;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;

import javax.swing.Action;

public class ExpandSGroupAction extends AbstractSelectionAction
        implements PopupActionProvider {

    public ExpandSGroupAction() {
    }

    public ExpandSGroupAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        SgroupPO pointer = null;
        // A null selection reaches the command as a null pointer.
        pointer = selection != null ? new SgroupPO((Sgroup) selection) : null;
        ExpandSgroupCommand cmd = new ExpandSgroupCommand(pointer,
                getPanel().isAutomaticReactionEnabled());
        getPanel().execute(cmd);
    }

    @Override
    protected Object getSelection() {
        return getSelectedSGroup();
    }

    @Override
    protected boolean isEnabledFor(Object o) {
        // Because && binds tighter than ||, the action is enabled either for an unexpanded
        // Expandable or whenever the editor reports an expandable group with the false argument.
        // For example, an already expanded group still enables it if the editor reports such a
        // group anywhere.
        return o instanceof Expandable && !((Expandable) o).isExpanded()
                || getEditor().hasContractableOrExpandableSgroup(false);
    }

    public Action createLocalInstance(Context context) {
        Sgroup group = lookupSGroup(context);
        lookupSelectionDocument(context);
        Action action = group == null ? this : createLocalInstance(group);
        return filterAction(action);
    }
}
