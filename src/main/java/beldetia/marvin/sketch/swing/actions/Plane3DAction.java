package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * <outclass>The {@link AbstractContextAction} subclass that planes the
 * selected fragment in 3D.</outclass>
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 * @see SketchPanel#doPlane3D()
 */
public class Plane3DAction extends AbstractContextAction {
    private static final long serialVersionUID = 5047150326095095110L;
    
    public Plane3DAction() {
        super();
    }
    
    /**
     * Creates a Plane3DAction that is bound to a {@link SketchPanel}.
     * @param panel {@link SketchPanel} the action is bound to.
     */
     public Plane3DAction(SketchPanel panel) {
        super(panel);
        // Enabled state is computed right away so a bound action does not start out stale.
        stateChanged();
    }
    /**
     * Listens to events from the command button, toggle button or menu item
     * this action is associated with.
     * @see javax.swing.Action
     */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Guards against invocation through paths that bypass the disabled state.
		if (!isEnabled()) return;
		getPanel().doPlane3D();
	}
    private void update() {
        // Enabled only when the editor reports the selected fragment can be planed in 3D.
        setEnabled(getEditor().canFragmentPlanedIn3D());
    }
    @Override
    public void stateChanged(SketchChangeEvent e) {
        // type 0: editor change
        if (e.getType() == 0) {
            // Only editor-change events (type 0) can alter the planing capability, so other events
            // are ignored.
            update();
        }
    }
}
