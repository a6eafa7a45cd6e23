package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * <outclass>The {@link AbstractSketchAction} subclass that opens a
 * preference dialog of editing panel which users can set some preferences.
 * </outclass>
 * <p>
 * You can disable this action by calling {@link #setEnabled(boolean)} method with boolean <code>false</code>.
 * @see SketchPanel#doPreferences()
 */
public class PreferencesAction extends AbstractSketchAction {
	private static final long serialVersionUID = -6865712401219537318L;
	
    public PreferencesAction() {
        super();
    }
    
	/**
	 * Creates a new <code>PreferencesAction</code> that is bound to a {@link SketchPanel}.
	 * @param panel {@link SketchPanel} the action is bound to.
	 */
	public PreferencesAction(SketchPanel panel) {
	    super(panel);
	}

	/**
	 * Listens to events from the command button, toggle button or menu item
	 * this action is associated with.
	 * @see javax.swing.Action 
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Opens the preferences dialog; assumes the action was bound to a panel first.
		getPanel().doPreferences();
	}
}
