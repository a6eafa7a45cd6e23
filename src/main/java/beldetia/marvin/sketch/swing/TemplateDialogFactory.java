/*
 * Declares how template dialogs are made for a sketch panel: a library manager dialog built from a
 * TemplateSelection and a properties dialog for a TemplateAction, each with a create method and a
 * show method.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.swing.modules.TemplateLibraryManagerDialogImpl;
import beldetia.marvin.sketch.swing.templates.TemplateAction;
import beldetia.marvin.sketch.swing.templates.TemplateSelection;

import javax.swing.JComponent;

public interface TemplateDialogFactory {

    void setSketchPanel(SketchPanel panel);

    TemplateLibraryManagerDialogImpl createTemplateLibraryDialog(TemplateSelection selection);

    void showTemplateLibraryDialog(TemplateSelection selection);

    Object createTemplatePropertiesDialog(JComponent parent, TemplateAction action);

    void showTemplatePropertiesDialog(JComponent parent, TemplateAction selection);

}
