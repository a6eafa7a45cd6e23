/*
 * Action that toggles guide line display on the sketch canvas through its guide settings and keeps
 * its non-radio selected state in step. When guides become visible and none exist yet, it adds one
 * vertical and one horizontal guide line before repainting the canvas.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.canvas.guides.GuideLine;
import beldetia.marvin.sketch.swing.canvas.guides.GuideSettings;
import beldetia.marvin.sketch.swing.canvas.guides.Orientation;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class ToggleGuidesAction extends AbstractSketchAction {

    private static final long serialVersionUID = 8760218925225837287L;

    public ToggleGuidesAction() {
        init();
    }

    public ToggleGuidesAction(SketchPanel sketchPanel) {
        super(sketchPanel);
        init();
    }

    private void init() {
        AbstractExtendedAction.setRadio(this, false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SketchCanvas sc = getPanel().getCanvas();
        GuideSettings gs = sc.getGuideSettings();
        gs.toggleGuides();
        
        // The selected state is read back from the settings after toggling rather than negated
        // locally, so it always matches what the settings report.
        AbstractExtendedAction.setSelected(this, gs.isGuidesVisible());
        
        // New lines are added only when the settings hold none, so lines kept from an earlier show
        // are reused rather than duplicated.
        if (gs.isGuidesVisible() && !gs.hasGuideLines()) {
            addGuideLine(Orientation.VERTICAL);
            addGuideLine(Orientation.HORIZONTAL);
        }
        sc.repaint();
    }
    
    // Adds a guide line with the given orientation
    private void addGuideLine(Orientation o) {
        SketchCanvas sketchCanvas = getPanel().getCanvas();
        GuideSettings guideSettings = sketchCanvas.getGuideSettings();
        GuideLine gl = new GuideLine(o);
        guideSettings.addGuideLine(gl);
    }
}
