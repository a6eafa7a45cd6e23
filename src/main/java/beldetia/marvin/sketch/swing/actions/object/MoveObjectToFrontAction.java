/*
 * Brings the chosen sketch item forwards. A selected object goes to the front through the panel. A
 * selected bond is rearranged by the editor in front of the bonds it crosses. Both the current
 * selection and the popup context prefer an object and fall back to a bond.
 */
package beldetia.marvin.sketch.swing.actions.object;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;
import beldetia.struc.MolBond;

import javax.swing.Action;

public class MoveObjectToFrontAction extends AbstractSelectionAction implements PopupActionProvider{

    public MoveObjectToFrontAction() {}

    public MoveObjectToFrontAction(SketchPanel panel){
        super(panel);
        // The enabled state is refreshed after the superclass constructor has stored the panel.
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        if (selection instanceof MObject) {
            getPanel().moveObjectToFront((MObject)selection);
        } else if (selection instanceof MolBond) {
            final MolBond bond = (MolBond)selection;
            // 0: put the bond in front of the bonds it crosses
            if(getEditor().canArrangeCrossingBond(bond, 0)) {
                getEditor().arrangeCrossingBond(bond, 0);
            }
        }
    }

    @Override
    protected Object getSelection() {
        // An object wins over a bond; the bond fallback can be null when nothing fitting is
        // selected.
        if (getSelectedMObject() != null) {
            return getSelectedMObject();
        } else {
            return getSelectedBond();
        }
    }

    @Override
    protected boolean isEnabledFor(Object selection) {
        // The precedence is MObject || (MolBond && dim==2). Objects are always eligible, but a
        // bond qualifies only in a 2D editor; for example, a bond in a 3D view leaves the action
        // disabled.
        return selection instanceof MObject || selection instanceof MolBond
                    && getEditor().getMolDim()==2;
    }

    public Action createLocalInstance(Context context) {
        // Contained object first, bond second.
        Object selection = lookupContainedMObject(context);
        if(selection==null) selection = lookupBond(context);
        return selection!=null ? createLocalInstance(selection) : null;
    }

}
