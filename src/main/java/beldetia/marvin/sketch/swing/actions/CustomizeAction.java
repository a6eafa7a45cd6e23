/*
 * Opens the panel's customize dialog, and offers itself in a dynamic menu only while the panel
 * allows personalization.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CustomizeAction extends AbstractPropertyAction implements DynamicMenuProvider {

	private static final long serialVersionUID = 7447296677006437631L;
	
	public CustomizeAction() {
		super("personalizationEnabled");
	}
	
	public CustomizeAction(SketchPanel panel) {
		super(panel, "personalizationEnabled");
		// Sets the starting enabled state right away; the no-argument constructor leaves this step
		// out.
		propertyChanged();
	}

	public void actionPerformed(ActionEvent e) {
		if (getPanel().isPersonalizationEnabled()) {
			getPanel().showCustomizeDialog();
		}
	}

	protected void propertyChanged() {
		setEnabled(getPanel().isPersonalizationEnabled());
	}

	public Action[] getMenuItems() {
		// Because it returns either the action itself or an empty array, the menu contains the
		// entry only while the action is enabled.
		return isEnabled() ? new Action[]{this} : new Action[0];
	}
}
