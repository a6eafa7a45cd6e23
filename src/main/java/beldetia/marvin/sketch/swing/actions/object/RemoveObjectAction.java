/*
 * Removes a selected object from the sketch by building a removal command and running it through
 * the panel. This lets the change go through the panel's command execution. In popups, an object
 * that can be selected internally is swapped for its container in the editor's document before the
 * instance is made.
 */
package beldetia.marvin.sketch.swing.actions.object;

import beldetia.marvin.sketch.command.RemoveMObjectCommand;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;

import javax.swing.Action;

public class RemoveObjectAction extends AbstractSelectionAction implements PopupActionProvider{

    public RemoveObjectAction() {}

    public RemoveObjectAction(SketchPanel panel){
        super(panel);
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        MObject object = (MObject)selection;
        // The panel's automatic reaction setting is read at click time and passed into the command
        // along with the object.
        RunnableSketchCommand cmd = new RemoveMObjectCommand(object, getPanel().isAutomaticReactionEnabled());
        // Running through the panel's execute rather than editing the document directly keeps the
        // removal within the panel's command handling.
        getPanel().execute(cmd);
    }

    @Override
    protected Object getSelection() {
        return getSelectedMObject();
    }

    @Override
    protected boolean isEnabledFor(Object selection) {
        return selection instanceof MObject;
    }

    public Action createLocalInstance(Context context) {
        MObject object = context.lookup(MObject.class);
        // For an internally selectable object, the enclosing container is the one offered. If no
        // container is found, the object becomes null and no instance is returned.
        if(object!=null && object.isInternalSelectable()) {
            object = object.getContainerMObject(getEditor().getContext().getDocument());
        }
        return object!=null ? createLocalInstance(object) : null;
    }

}
