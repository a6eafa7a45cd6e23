/*
 * Action that steps the sketch panel's zoom down one level and stays disabled once the lowest
 * step, 1%, is reached.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class ZoomOutAction extends AbstractPropertyAction {
    
    private static final long serialVersionUID = 3500296927875591628L;
    
    private ZoomModel model;
    
    public ZoomOutAction() {
        super("scale");
    }
    
    public ZoomOutAction(SketchPanel panel) {
        super(panel, "scale");
        // Sets the initial enabled state from the panel's current scale.
        propertyChanged();
    }
    
    /**
     * Created on first use against the default paint scale, then reused.
     */
    private ZoomModel getModel() {
        if (model == null) {
            model = new ZoomModel(getPanel(), MolPainterCommon.DEFAULT_PAINT_SCALE);
        }
        return model;
    }

    @Override
    protected void propertyChanged() {
        setEnabled(getModel().canZoomOut());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getModel().zoomOut();
    }
    
}
