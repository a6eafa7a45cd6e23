/*
 * Creates generic-groups dialogs owned by the window that contains the sketch panel.
 * setSketchPanel must be called before createDialog or showDialog, which look up the panel's
 * window ancestor and choose the GenericGroupsDialog constructor that matches a Frame or Dialog
 * owner.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class GenericsDialogFactoryImpl implements DialogFactory<GenericGroupsDialog> {
    
    private SketchPanel panel;

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public void showDialog() {
        AbstractDialog dialog = createDialog();
        dialog.open();
    }

    public GenericGroupsDialog createDialog() {
        return createDialog(SwingUtilities.getWindowAncestor(panel), panel);
    }

    /**
     * When the ancestor is neither a Frame nor a Dialog, for example when getWindowAncestor
     * returns null, the dialog gets no owner. The cast to Dialog selects that constructor overload
     * for the null argument.
     */
    private GenericGroupsDialog createDialog(final Window window, final SketchPanel panel) {
        GenericGroupsDialog dialog;
        if (window instanceof Frame) {
            dialog = new GenericGroupsDialog((Frame) window, panel);
        } else if (window instanceof Dialog) {                
            dialog = new GenericGroupsDialog((Dialog) window, panel);
        } else {                
            dialog = new GenericGroupsDialog((Dialog) null, panel);
        }
        return dialog;
    }    
}
