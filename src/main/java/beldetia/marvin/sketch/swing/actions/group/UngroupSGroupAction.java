/*
 * Ungroups an Sgroup by executing an UngroupSgroupCommand. The selection is either an Sgroup,
 * chosen for popups when the selection document is non-empty but its main graph has no atoms, or
 * the selection document itself. In the document case the group the main graph points at is used;
 * when there is none and the document is non-empty, the graph's atoms are selected in the
 * selection molecule before the command runs with a null pointer.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.RunnableSketchCommand;
import beldetia.marvin.sketch.command.sgroup.UngroupSgroupCommand;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;

public class UngroupSGroupAction extends AbstractSelectionAction
        implements PopupActionProvider {

    private static final long serialVersionUID = 1L;

    public UngroupSGroupAction() {
    }

    public UngroupSGroupAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        // getSelection and guessSelection return either an Sgroup or an MSelectionDocument, so
        // anything that is not an Sgroup is treated as a document.
        if (selection instanceof Sgroup) { // standard
            actionPerformed((Sgroup) selection);
        } else { // atom shortcut
            actionPerformed((MSelectionDocument) selection);
        }
    }

    private void actionPerformed(Sgroup sgroup) {
        SgroupPO pointer = new SgroupPO(sgroup);
        RunnableSketchCommand cmd = new UngroupSgroupCommand(pointer);
        getPanel().execute(cmd);
    }

    private void actionPerformed(MSelectionDocument document) {
        SgroupPO pointedGroup = getEditor().getSgroupPO(
                document.getMainMoleculeGraph());
        // The atoms are selected before the command is created and executed, so that selection is
        // already in place when the command receives its null pointer.
        if (pointedGroup == null && !document.isEmpty()) {
            selectDocument(document.getMainMoleculeGraph());
        }
        RunnableSketchCommand cmd = new UngroupSgroupCommand(pointedGroup);
        getPanel().execute(cmd);
    }

    @Override
    protected Object getSelection() {
        return getSelectionDocument();
    }

    @Override
    protected boolean isEnabledFor(Object o) {
        if (o instanceof Sgroup) {
            return true;
        }
        // Any object that is not an Sgroup is cast to MSelectionDocument; a null document leads to
        // false in isEnabled.
        MSelectionDocument document = (MSelectionDocument) o;
        return isEnabled(document);
    }

    private boolean isEnabled(MSelectionDocument document) {
        EditorContext context = getEditor().getContext();
        // An empty document is enabled when the context holds any ungroupable group. A non-empty
        // one is judged only by whether the set of atoms in its main graph contains an ungroupable
        // group.
        return document != null && (document.isEmpty()
                && SgroupUtilShadow.hasUngroupableGroup(context) ||
                SgroupUtilShadow.hasUngroupableGroup(
                        collectAtoms(document.getMainMoleculeGraph()), context));
    }

    public Action createLocalInstance(Context context) {
        return createLocalInstanceIfEnabled(guessSelection(context));
    }

    private static Object guessSelection(Context context) {
        MSelectionDocument selection = lookupSelectionDocument(context);
        // Only a non-empty document whose main graph has no atoms prefers the group under the
        // cursor; if there is none, the document is still returned.
        if (selection != null && !selection.isEmpty()
                && selection.getMainMoleculeGraph().isEmpty()) {
            Sgroup sgroup = lookupSGroup(context);
            return sgroup != null ? sgroup : selection;
        }
        return selection;
    }

    private void selectDocument(MoleculeGraph mol) {
        // Marks each atom of the graph as selected in the selection molecule, one at a time.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MoleculeRelatedUtilities.selectAtom(mol.getAtom(i),
                    getSelectionMolecule());
        }
    }

    private static Set<MolAtom> collectAtoms(MoleculeGraph selection) {
        // The HashSet drops duplicate atoms, and a graph with no atoms yields an empty set.
        Set<MolAtom> result = new HashSet<MolAtom>();
        for (int i = 0; i < selection.getAtomCount(); i++) {
            result.add(selection.getAtom(i));
        }
        return result;
    }

}
