package beldetia.marvin.uif.shortcut;

import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Component belonging to the accelerator editor panel.
 */
public class ShortcutEditorField extends JTextField {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * The shortcut value of this component.
	 */
	private Shortcut shortcut;

	/**
	 * Creates a new ShortcutEditorField with the specified number of columns.
	 *
	 * @param width number of columns
	 */
	public ShortcutEditorField(int width) {
		super(width);
	}

	/**
	 * Sets the shortcut of this component.
	 *
	 * @param shortcut the shortcut that will be represented by this component
	 */
	public void setShortcut(Shortcut shortcut) {
		this.shortcut = shortcut;
		setText(shortcut != null ? shortcut.getName() : "");
		// Listeners get an action event on every set, including clearing to null.
		fireActionPerformed();
	}

	/**
	 * Returns the shortcut represented by this component.
	 *
	 * @return the shortcut represented by this component
	 */
	public Shortcut getShortcut() {
		return shortcut;
	}

	/**
	 * Creates a new KeyboardShortcut and sets to the component. If the key
	 * which generated the event is CONTROL, META, ALT or SHIFT
	 * nothing happens.
	 *
	 * @param e the keyboard event
	 */
	protected void processKeyEvent(KeyEvent e) {

		// Tab is passed through so focus traversal keeps working; it can never be recorded as a
		// shortcut.
		if (e.getKeyCode() == KeyEvent.VK_TAB) {
			super.processKeyEvent(e);
			return;
		}

		// only key pressed events create a shortcut
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			int kc = e.getKeyCode();
			// Modifier keys pressed alone are ignored, so the shortcut is recorded only when a
			// real key is pressed with them.
			if (kc != KeyEvent.VK_CONTROL &&
					kc != KeyEvent.VK_META &&
					kc != KeyEvent.VK_ALT &&
					kc != KeyEvent.VK_SHIFT &&
					kc != KeyEvent.VK_UNDEFINED) {
				setShortcut(new KeyboardShortcut(KeyStroke.getKeyStrokeForEvent(e)));
			}
		}
		// All other events, typed and released included, are consumed so the typed key never
		// appears as text in the field.
		e.consume();
	}
}
