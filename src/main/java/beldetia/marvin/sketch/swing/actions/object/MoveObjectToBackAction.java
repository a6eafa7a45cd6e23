/*
 * Sends the chosen sketch item backwards. A selected object is moved to the back by the panel. A
 * selected bond is instead rearranged by the editor behind the bonds it crosses. Both the current
 * selection and the popup context try the object first and fall back to a bond.
 */
package beldetia.marvin.sketch.swing.actions.object;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;
import beldetia.struc.MolBond;

import javax.swing.Action;

public class MoveObjectToBackAction extends AbstractSelectionAction implements PopupActionProvider{

    public MoveObjectToBackAction() {}

    public MoveObjectToBackAction(SketchPanel panel){
        super(panel);
        // The enabled state is refreshed once the panel has been set by the superclass
        // constructor.
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        if (selection instanceof MObject) {
            getPanel().moveObjectToBack((MObject)selection);
        } else if (selection instanceof MolBond) {
            final MolBond bond = (MolBond)selection;
            // 1: put the bond behind the bonds it crosses
            if(getEditor().canArrangeCrossingBond(bond, 1)) {
                getEditor().arrangeCrossingBond(bond, 1);
            }
        }
    }

    @Override
    protected Object getSelection() {
        // An object takes precedence; a bond is returned only when no object is selected, and it
        // may be null.
        if (getSelectedMObject() != null) {
            return getSelectedMObject();
        } else {
            return getSelectedBond();
        }
    }

    @Override
    protected boolean isEnabledFor(Object selection) {
        // Because && binds tighter than ||, any MObject enables the action, while a bond enables
        // it only when the editor's molecule dimension is 2.
        return selection instanceof MObject || selection instanceof MolBond
                    && getEditor().getMolDim()==2;
    }

    public Action createLocalInstance(Context context) {
        // A contained object is looked up first, and the bond lookup runs only if that gives null.
        Object selection = lookupContainedMObject(context);
        if(selection==null) selection = lookupBond(context);
        return selection!=null ? createLocalInstance(selection) : null;
    }
}
