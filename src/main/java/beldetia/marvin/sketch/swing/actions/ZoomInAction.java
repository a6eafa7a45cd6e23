package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * {@link SketchAction} that zooms in the molecule.
 *
 * @see ZoomModel
 */
public class ZoomInAction extends AbstractPropertyAction {

    private static final long serialVersionUID = -5907449145267738564L;

    private ZoomModel model;

    /**
     * Creates a new instance of ZoomInAction
     */
    public ZoomInAction() {
        super("scale");
    }

    /**
     * Creates a new instance of ZoomInAction.
     */
    public ZoomInAction(SketchPanel sketchPanel) {
        super(sketchPanel, "scale");
        propertyChanged();
    }

    /**
     * Created lazily, so a panel assigned after construction is used when the model is first
     * needed.
     */
    private ZoomModel getModel() {
        if (model == null) {
            model = new ZoomModel(getPanel(), MolPainterCommon.DEFAULT_PAINT_SCALE);
        }
        return model;
    }

    @Override
    protected void propertyChanged() {
        // Disabled once the model can zoom in no further; it is checked again on each scale
        // change.
        setEnabled(getModel().canZoomIn());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getModel().zoomIn();
    }
}
