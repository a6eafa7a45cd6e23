/*
 * Context action that adds the editor's current molecule selection to the panel's personal
 * templates. It is enabled only while the editor has a selection, and it offers itself to popup
 * menus only when it is enabled.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddToMyTemplatesAction extends AbstractContextAction implements PopupActionProvider {

    public AddToMyTemplatesAction() {
        super();
    }

    public AddToMyTemplatesAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A static switch on TemplateHandler turns the action into a no-op when personal templates
        // are disabled, even if it is enabled.
        if (!TemplateHandler.myTemplatesEnabled) {
            return;
        }
        getPanel().addToMyTemplates(getPanel().getEditor().getMolSelection());
    }

    @Override
    public void stateChanged(SketchChangeEvent e) {
        // Only change events of type 0 recompute the enabled state; all other event types leave it
        // as it is.
        if (e.getType() == 0) {
            setEnabled(getEditor().hasSelection());
        }
    }

    public Action createLocalInstance(Context context) {
        // Returning null keeps the action out of the popup when nothing is selected.
        return isEnabled() ? this : null;
    }
}
