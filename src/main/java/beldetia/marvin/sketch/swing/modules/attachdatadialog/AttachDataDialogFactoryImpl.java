/*
 * Builds the Attach Data dialog for a sketch panel and carries the data S-group, selection and
 * editor action given at construction into each dialog it creates. setSketchPanel must be called
 * before createDialog or showDialog, because the dialog's owner window is looked up from the
 * panel.
 */
package beldetia.marvin.sketch.swing.modules.attachdatadialog;

import beldetia.marvin.sketch.swing.AttachDataDialog;
import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class AttachDataDialogFactoryImpl implements DialogFactory<AttachDataDialog> {
    SketchPanel panel;
    private DataSgroup dataSgroup;
    private Object selObject;
    private int editorAction;

    public AttachDataDialogFactoryImpl(DataSgroup dataSgroup, Object selObject, int editorAction) {
        this.dataSgroup = dataSgroup;
        this.selObject = selObject;
        this.editorAction = editorAction;
    }

    @Override
    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }


    @Override
    public AttachDataDialog createDialog() {
        // The owner is the panel's enclosing window, and the private overload picks the
        // constructor that matches its type.
        AttachDataDialog dialog = createDialog(SwingUtilities.getWindowAncestor(panel), panel);
        dialog.setDataSgroup(dataSgroup);
        dialog.setSelection(selObject);
        dialog.setEditorAction(editorAction);
        return dialog;
    }


    @Override
    public void showDialog() {
        // The cast relies on the created dialog being an AbstractDialog, whose open method
        // displays it.
        AbstractDialog dialog = (AbstractDialog) createDialog();
        dialog.open();
    }


    private AttachDataDialog createDialog(Window window, SketchPanel panel) {
        AttachDataDialogImpl dialog;
        if (window instanceof Frame) {
            dialog = new AttachDataDialogImpl((Frame) window, panel);
        } else if (window instanceof Dialog) {
            dialog = new AttachDataDialogImpl((Dialog) window, panel);
        } else {
            // When there is no Frame or Dialog ancestor, for example a panel not yet placed in a
            // window, the dialog is created without an owner.
            dialog = new AttachDataDialogImpl((Dialog) null, panel);
        }
        return dialog;
    }
}
