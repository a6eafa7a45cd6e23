/*
 * Creates the abbreviated groups dialog as a child of the window that holds the sketch panel.
 * setSketchPanel has to be called before createDialog or showDialog, since the owner window is
 * looked up from that panel.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.AbbrevGroupsDialog;
import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Factory class to create {@link AbbrevGroupsDialogImpl} Dialog
 */
public class AbbrevGroupsDialogFactoryImpl implements DialogFactory<AbbrevGroupsDialog> {

    SketchPanel panel;

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    @Override
    public void showDialog() {
        // The cast is needed because open is declared on AbstractDialog, not on the dialog
        // interface.
        AbstractDialog dialog = (AbstractDialog) createDialog();
        dialog.open();
    }

    @Override
    public AbbrevGroupsDialog createDialog() {
        return createDialog(SwingUtilities.getWindowAncestor(panel), panel);
    }

    private AbbrevGroupsDialog createDialog(final Window parent, final SketchPanel panel) {
        AbbrevGroupsDialogImpl dialog;
        // The owner type picks the constructor; when the panel is in neither a Frame nor a Dialog,
        // for example not yet shown in a window, the dialog gets no owner.
        if (parent instanceof Frame) {
            dialog = new AbbrevGroupsDialogImpl((Frame) parent, panel);
        } else if (parent instanceof Dialog) {
            dialog = new AbbrevGroupsDialogImpl((Dialog) parent, panel);
        } else {
            dialog = new AbbrevGroupsDialogImpl((Dialog) null, panel);
        }
        return dialog;
    }
	
}
