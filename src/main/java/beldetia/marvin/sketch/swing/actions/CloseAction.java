/*
 * Closes the sketch through the panel's doClose, and keeps its enabled state tied to the panel's
 * isCloseEnabled.
 */
package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

public class CloseAction extends AbstractPropertyAction {

	private static final long serialVersionUID = -6584974387355904821L;
	
	/**
	 * Panel property names given to the superclass; the overridden propertyChanged hook refreshes
	 * the enabled state.
	 */
	private static final String[] PROPERTIES = new String[] {"winmode", "closeEnabled"};
	
	public CloseAction() {
		super(PROPERTIES);
	}

	protected void propertyChanged() {
		update();
	}
	
	private void update() {
		setEnabled(getPanel() != null && getPanel().isCloseEnabled());
	}
	
	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doClose();
		}
		
		
	}

}
