/*
 * Action that shows the template window of a sketch panel and mirrors that window's visibility as
 * a non-radio selected state. Triggering it calls setTemplateWindowVisible on the panel. The
 * selected flag is read from isTemplateWindowVisible when the action is built with a panel and
 * again whenever a sketch change event of type 0 arrives.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

/**
 * {@link SketchAction} that shows or hides the {@link beldetia.marvin.sketch.TemplateWindow}.
 */
public class TemplatesAction extends AbstractContextAction {

    private static final long serialVersionUID = -6262562146964646554L;

    /**
     * Creates a new instance of TemplatesAction
     */
    public TemplatesAction() {
        // Unlike the panel constructor, this one does not call update, so the selected state stays
        // unset until a type 0 change event arrives.
        init();
    }

    /**
     * Creates a new instance of TemplatesAction.
     */
    public TemplatesAction(SketchPanel sketchPanel) {
        super(sketchPanel);
        init();
        update();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    @Override
    public void stateChanged(SketchChangeEvent event) {
        boolean changeIsGlobal =
                event.getType() == 0;
        if (changeIsGlobal) {
            update();
        }
    }

    private void update() {
        SketchPanel sketchPanel = getPanel();
        boolean templateWindowIsVisible = sketchPanel.isTemplateWindowVisible();
        AbstractExtendedAction.setSelected(this, templateWindowIsVisible);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        SketchPanel sketchPanel = getPanel();
        sketchPanel.setTemplateWindowVisible();
    }
}
