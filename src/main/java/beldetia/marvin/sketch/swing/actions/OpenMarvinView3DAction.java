package beldetia.marvin.sketch.swing.actions;

/**
 * Action for opening {@link MarvinView <i>Marvin View 3D</i>} panel.
 */
public class OpenMarvinView3DAction extends AbstractOpenMarvinViewAction {
    private static final long serialVersionUID = 8478989189729767934L;
    
    /**
     * Passes true to the shared base, selecting the 3D view rather than 2D.
     */
    public OpenMarvinView3DAction() {
        super(true);
    }
}
