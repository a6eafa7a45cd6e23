/*
 * Opens the group edit dialog for an Sgroup reached by one of three routes: a clicked bracket
 * graphic, one of a bracket's rectangle points, or the group the selection document's main
 * molecule graph points at. getSelection prefers a selected MObject and falls back to the
 * selection document. isEnabledFor and the two private isEnabled overloads test the same cases
 * that actionPerformed resolves, and when no Sgroup is found, actionPerformed does nothing.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;

import com.beldetia.marvin.editor.sgroup.utils.SgroupTypeExchanger;

import javax.swing.Action;

public class EditSGroupAction extends AbstractSelectionAction
        implements PopupActionProvider {

    public EditSGroupAction() {
    }

    public EditSGroupAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        Sgroup sgroup = null;
        // A rectangle point is resolved through its parent rectangle, which is cast to MBracket;
        // the matching isEnabled overload first confirms the parent is an MBracket.
        if (selection instanceof MRectanglePoint) {
            MBracket bracket = (MBracket) ((MRectanglePoint) selection)
                    .getParentRect();
            // Searches the editor's current molecule for the group that owns this bracket; a null
            // result is handled by the check below.
            sgroup = SgroupUtilShadow.findContainingSgroup(bracket,
                    getEditor().getMol());
        } else if (selection instanceof MBracket) {
            MBracket bracket = (MBracket) selection;
            sgroup = SgroupUtilShadow.findContainingSgroup(bracket,
                    getEditor().getMol());
        } else if (selection instanceof MSelectionDocument) {
            MSelectionDocument document = (MSelectionDocument) selection;
            // getSgroupPO maps the selected graph to the group it points at, or returns null when
            // there is none.
            SgroupPO group = getEditor().getSgroupPO(
                    document.getMainMoleculeGraph());
            if (group != null) {
                sgroup = group.getSgroup();
            }
        }
        // Every unresolved case, including any other kind of object, ends here without opening a
        // dialog.
        if (sgroup != null) {
            getPanel().showEditGroupDialog(sgroup);
        }
    }

    @Override
    protected Object getSelection() {
        // A selected object takes priority over the selection document, so a clicked bracket
        // decides the group even when atoms are also selected.
        if (getSelectedMObject() != null) {
            return getSelectedMObject();
        }
        return getSelectionDocument();
    }

    @Override
    protected boolean isEnabledFor(Object o) {
        if (o instanceof MObject) {
            return isEnabled((MObject) o);
        } else if (o instanceof MSelectionDocument) {
            MSelectionDocument document = (MSelectionDocument) o;
            return isEnabled(document);
        }
        return false;
    }

    /**
     * A rectangle point enables the action only if its parent is a bracket that belongs to a group
     * in the molecule. A bare MBracket enables it without any lookup, so actionPerformed may still
     * find no group and do nothing.
     */
    private boolean isEnabled(MObject object) {
        if ((Object) object instanceof MRectanglePoint) {
            MRectangle parentRect = ((MRectanglePoint) (Object) object)
                    .getParentRect();
            if ((parentRect instanceof MBracket)) {
                if (SgroupUtilShadow.findContainingSgroup((MBracket) parentRect,
                        getEditor().getMol()) != null) {
                    return true;
                }
            }
        } else if (object instanceof MBracket) {
            return true;
        }
        return false;
    }

    /**
     * Enabled when the pointed group maps to a type id other than -1 through SgroupTypeExchanger.
     * A data group is judged by its parent's type instead, so a data group with no parent yields
     * -1 and leaves the action disabled.
     */
    private boolean isEnabled(MSelectionDocument document) {
        SgroupPO group = getEditor()
                .getSgroupPO(document.getMainMoleculeGraph());
        Object obj = group == null ? null : group.getContainedObject();
        int id = -1;
        if (obj != null && obj instanceof Sgroup) {
            Sgroup sg = (Sgroup) obj;
            id = SgroupTypeExchanger.getType(sg.getSgroupType());
            if (SgroupType.DATA.equals(sg.getSgroupType())) {
                id = sg.getParentSgroup() == null ? -1 : SgroupTypeExchanger
                        .getType(sg.getParentSgroup().getSgroupType());
            }
        }
        return id != -1;
    }

    public Action createLocalInstance(Context context) {
        // An object found under the cursor gets a local instance directly, without filterAction;
        // otherwise the instance built for the selection document is filtered.
        Object result = lookupContainedMObject(context);
        if (result != null) {
            return createLocalInstance(result);
        } else {
            MSelectionDocument selection = lookupSelectionDocument(context);
            return filterAction(createLocalInstance(selection));
        }
    }
}
