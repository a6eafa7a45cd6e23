/*
 * An action that does nothing when performed; it only carries a name, an optional icon and an
 * enabled state for whatever button or menu item shows it.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class NullAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	public NullAction() {
		super();
	}

	public NullAction(String name) {
		super(name);
	}

	public NullAction(String name, boolean enabled) {
		super(name);
		setEnabled(enabled);
	}
	
	public NullAction(String name, Icon icon) {
		super(name, icon);
	}
	
	/**
	 * Empty on purpose: firing this action has no effect.
	 */
	public void actionPerformed(ActionEvent e) {
	}

}
