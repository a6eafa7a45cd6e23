/*
 * Opens the attach-data dialog for the panel's current selection or, from a popup, for the
 * selection document that the popup context supplies. isEnabledFor and actionPerformedImpl both
 * ask SgroupUtilShadow for the data-sgroup object of the target. With no object on the editor's
 * own selection, a new attachment is started; a bracket, rectangle point, atom or bond found there
 * is changed instead. The popup path wraps the target in a Delegate, so the dialog later opens on
 * that document rather than on whatever is selected then.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.swing.AttachDataDialog;
import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.AttachDataDialogFactoryImpl;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class AttachDataAction extends AbstractContextAction implements PopupActionProvider {
    
    public AttachDataAction() {
    }

    public AttachDataAction(SketchPanel panel) {
        super(panel);
        // Evaluates the enabled state once, from the current selection.
        stateChanged();
    }
    
    @Override
    public void stateChanged(SketchChangeEvent e) {
        // event type 0: selection change
        if (e.getType() == 0)
            setEnabled(isEnabledFor(getSelectionDocument()));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        actionPerformedImpl(getSelectionDocument());
    }
    
    private boolean isEnabledFor(MSelectionDocument target) {
        MolEditor editor = getEditor();
        Object selobject = SgroupUtilShadow.getDataSgroupObject(target, editor.getMol());
        // The editor's own selection with no data-sgroup object is always accepted; that is the
        // new-attachment case.
        if (target == editor.getSelectionDoc() && selobject == null)
            return true;
        // Otherwise only these four object kinds qualify; a null object on any other document
        // disables the action.
        return (selobject instanceof MBracket || selobject instanceof MRectanglePoint || selobject instanceof MolAtom || selobject instanceof MolBond);
    }
    
    private void actionPerformedImpl(MSelectionDocument target) {
        EditorContext context = getPanel().getEditor().getContext();
        Object selObject = SgroupUtilShadow.getDataSgroupObject(target, context.getContainedMolecule());
        // editor action codes: 12 for a new attachment on the selection, 32 for changing an existing object
        int editorAction = target == context.getSelection() && selObject == null ? 12 : 32;
        // No existing DataSgroup is passed; the dialog receives the found object and the action
        // code.
        DialogFactory<AttachDataDialog> df = new AttachDataDialogFactoryImpl((DataSgroup) null, selObject, editorAction);
        df.setSketchPanel(getPanel());
        AttachDataDialog dialog = df.createDialog();
        dialog.open();
    }
    
    @Override
    public Action createLocalInstance(Context context) {
        // Returns null, hiding the item, when the context has no selection document or that
        // document fails isEnabledFor.
        MSelectionDocument target = context.lookup(MSelectionDocument.class);
        return (target != null && isEnabledFor(target)) ? new Delegate(this, target) : null;
    }
    
    /**
     * Captures the popup's target so that a later click acts on it even if the panel selection has
     * changed in the meantime.
     */
    private static class Delegate extends AbstractAction {
        
        private AttachDataAction parent;
        
        private MSelectionDocument target;
        
        public Delegate(AttachDataAction parent, MSelectionDocument target) {
            this.target = target;
            this.parent = parent;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            parent.actionPerformedImpl(target);
        }
    }
}
