/*
 * Creates the periodic-system dialog owned by the window that contains the sketch panel. A Frame
 * or Dialog ancestor becomes the owner; anything else, including no ancestor, gives a dialog with
 * a null Dialog owner. setSketchPanel must be called before createDialog or showDialog. showDialog
 * builds a new dialog on every call and opens it.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.PeriodicSystemDialog;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class PeriodicSystemDialogFactoryImpl implements DialogFactory<PeriodicSystemDialog> {
    
    SketchPanel panel;
    
    public void setSketchPanel(SketchPanel p) {
        panel = p;
    }
    
    public void showDialog() {
        AbstractDialog dialog = (AbstractDialog)createDialog();
        dialog.open();
    }
    
    public PeriodicSystemDialog createDialog() {
        return createDialog(SwingUtilities.getWindowAncestor(panel), panel);
    }
    
    private PeriodicSystemDialog createDialog(Window window, SketchPanel panel) {
        PeriodicSystemDialogImpl dialog;
        if (window instanceof Frame) {
            dialog = new PeriodicSystemDialogImpl((Frame)window, panel);
        } else if (window instanceof Dialog) {
            dialog = new PeriodicSystemDialogImpl((Dialog)window, panel);
        } else {
            // Casting null to Dialog picks the Dialog-owner constructor, which would otherwise be
            // ambiguous.
            dialog = new PeriodicSystemDialogImpl((Dialog)null, panel);
        }
        return dialog;
    }
    
}
