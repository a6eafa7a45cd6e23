package beldetia.marvin.sketch.swing.actions;

/**
 * Action for opening {@link MarvinView <i>Marvin View 2D</i>} panel.
 */
public class OpenMarvinView2DAction extends AbstractOpenMarvinViewAction {
    private static final long serialVersionUID = 7821710230317066601L;
    
    /**
     * Passes false to the shared base, selecting the 2D view rather than 3D.
     */
    public OpenMarvinView2DAction() {
        super(false);
    }
}
