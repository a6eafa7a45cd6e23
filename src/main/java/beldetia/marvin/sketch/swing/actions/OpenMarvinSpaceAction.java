package beldetia.marvin.sketch.swing.actions;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * <outclass>The {@link AbstractSketchAction} subclass that opens the current
 * sketch in MarvinSpace.</outclass> This action is disabled if
 * the panel is embedded in an applet.
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 */
@Deprecated
public class OpenMarvinSpaceAction extends AbstractSketchAction {	
    /**
     * Serialization version identifier, kept fixed so serialized forms of this action stay
     * compatible.
     */
    private static final long serialVersionUID = 1833975054632516143L;
    
    public OpenMarvinSpaceAction() {
        super();
        // The applet check is applied at construction so the action starts disabled when running
        // inside an applet.
        setEnabled(!BasicEnvironment.isApplet());	
    }
    /**
     * Creates an OpenMarvinSpaceAction that is bound to a {@link SketchPanel}.
     * The action is disabled if the panel is embedded in an applet.
     * @param panel {@link SketchPanel} the action is bound to.
     */
	public OpenMarvinSpaceAction(SketchPanel panel) {
		super(panel);
        setEnabled(!BasicEnvironment.isApplet());
	}
    /**
     * Listens to events from the command button, toggle button or menu item
     * this action is associated with.
     * @see javax.swing.Action
     */
	@Override
	public void actionPerformed(ActionEvent e) {
		getPanel().doOpenMSpace();
	}  
    /**
     * Enabled status of the action.
     * The action is always disabled if the panel is embedded in an applet.
     */
    @Override
    public void setEnabled(boolean newValue) {
        // Any request to enable is combined with the applet check, so the action can never be
        // turned on inside an applet.
        super.setEnabled(newValue && !BasicEnvironment.isApplet());
    }
    @Override
    public boolean isEnabled() {
        // The applet check is repeated on read, so callers see false in an applet whatever state
        // the superclass holds.
        return super.isEnabled() && !BasicEnvironment.isApplet();
    }
}
