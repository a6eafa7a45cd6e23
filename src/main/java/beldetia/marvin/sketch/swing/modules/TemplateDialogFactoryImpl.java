/*
 * Creates and opens the template library manager and template properties dialogs, each owned by
 * the window that contains a given component. setSketchPanel must be called first, since every
 * dialog is handed that panel and the library dialog also takes its owner from it. Each show call
 * builds a fresh dialog and opens it.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateDialogFactory;
import beldetia.marvin.sketch.swing.templates.TemplateAction;
import beldetia.marvin.sketch.swing.templates.TemplateSelection;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class TemplateDialogFactoryImpl implements TemplateDialogFactory {

    private SketchPanel panel;

    @Override
    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    @Override
    public TemplateLibraryManagerDialogImpl createTemplateLibraryDialog(TemplateSelection lastSelection) {
        return createTemplateLibraryDialog(
                SwingUtilities.getWindowAncestor(panel),
                panel,
                lastSelection);
    }

    @Override
    public void showTemplateLibraryDialog(TemplateSelection lastSelection) {
        createTemplateLibraryDialog(lastSelection).open();
    }

    @Override
    public TemplatePropertiesDialogImpl createTemplatePropertiesDialog(JComponent c, TemplateAction action) {
        // The owner comes from component c, but the panel passed in is still the one from
        // setSketchPanel.
        return createTemplatePropertiesDialog(
                SwingUtilities.getWindowAncestor(c),
                panel,
                action);
    }

    @Override
    public void showTemplatePropertiesDialog(JComponent c, TemplateAction action) {
        createTemplatePropertiesDialog(c, action).open();
    }

    /**
     * Picks the matching owner constructor: a Frame or Dialog ancestor is passed as owner, while a
     * missing ancestor or any other kind of Window falls back to a null Dialog owner.
     */
    private static TemplateLibraryManagerDialogImpl createTemplateLibraryDialog(
            Window window, SketchPanel panel, TemplateSelection lastSelection) {

        TemplateLibraryManagerDialogImpl dialog;
        if (window instanceof Frame) {
            dialog = new TemplateLibraryManagerDialogImpl((Frame) window, panel, lastSelection);

        } else if (window instanceof Dialog) {
            dialog = new TemplateLibraryManagerDialogImpl((Dialog) window, panel, lastSelection);

        } else {
            dialog = new TemplateLibraryManagerDialogImpl((Dialog) null, panel, lastSelection);
        }

        return dialog;
    }

    /**
     * Follows the same owner rules as createTemplateLibraryDialog.
     */
    private static TemplatePropertiesDialogImpl createTemplatePropertiesDialog(
            Window window, SketchPanel panel, TemplateAction action) {

        TemplatePropertiesDialogImpl dialog;
        if (window instanceof Frame) {
            dialog = new TemplatePropertiesDialogImpl((Frame) window, panel, action);

        } else if (window instanceof Dialog) {
            dialog = new TemplatePropertiesDialogImpl((Dialog) window, panel, action);

        } else {
            dialog = new TemplatePropertiesDialogImpl((Dialog) null, panel, action);
        }

        return dialog;
    }
}
