package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * This class implements the action handling of menu items and
 * keyboard accelerators of components on the GUI.
 */
public class MAction extends DelegatingAction {
	private static final long serialVersionUID = 7192487516820206101L;
	/** automatically removes from a menu / toolbar **/
	public static final int AUTORM = 4;
	/** no mnemonic for an action **/
	public static final int NO_MNEMONIC = 8;
	/** flag for items in popup menus **/
	public static final int IN_POPUP = 32;
	/** use the [DO:] label **/
	public static final int USE_DO_LABEL = 16;
	/** use the [WHAT:] label **/
	public static final int USE_WHAT_LABEL = 64;
	/** disable the accelerator of the action for the menu item */
	public static final int DISABLE_ACCELERATOR = 128;
	/** flags for popup menu items **/
	public static final int POPUP = IN_POPUP | NO_MNEMONIC | AUTORM;

	private String actionCommand;
	/**
	 * Alternative labels parsed from the "[DO:]" and "[WHAT:]" parts of the label; null when the
	 * part is absent.
	 */
	private String labelDo = null;
	private String labelWhat = null;
	/**
	 * Kept only when built from an array; the first entry is also the ACCELERATOR_KEY value shown
	 * in menus.
	 */
	private KeyStroke[] accelerators;

	/**
	 * Transient, so it is not serialized; it holds the target of the last component that fired
	 * this action.
	 */
	private transient Object lastTarget = null;

	/**
	 * Constructs an input handler with the specified action command. In
	 * the label, you can also specify the mnemonic (shortcut)
	 * character as the 2. character, enclosed by single apostrophes
	 * as the 1. and 3. characters. E.g.: <pre>'C'reate</pre> means to
	 * assign the 'C' letter to be the mnemonic for the 'Create' menu
	 * item.
	 */
	public MAction(String cmd, String label) {
		this(cmd, label, (KeyStroke) null);
	}

	/**
	 * Constructs an input handler with the specified action
	 * command and accelerator. In the label, you can also specify
	 * the mnemonic (shortcut) character as the 2. character, enclosed
	 * by single apostrophes as the 1. and 3. characters.
	 * E.g.: <pre>'C'reate</pre>
	 * means to assign the 'C' letter to be the mnemonic for the
	 * 'Create' menu item.
	 */
	public MAction(String cmd, String label, KeyStroke accel) {
		setNameAndMnemonic(label);
		setActionCommand(cmd);
		if (accel != null) { putValue(ACCELERATOR_KEY, accel); }
		accelerators = null;
	}

	/**
	 * Constructs an input handler with the specified action
	 * command and accelerators. In the label, you can also specify
	 * the mnemonic (shortcut) character as the 2. character, enclosed
	 * by single apostrophes as the 1. and 3. characters.
	 * E.g.: <pre>'C'reate</pre>
	 * means to assign the 'C' letter to be the mnemonic for the
	 * 'Create' menu item.
	 */
	public MAction(String cmd, String label, KeyStroke[] accel) {
		setNameAndMnemonic(label);
		setActionCommand(cmd);
		// An empty array would throw here, so callers must pass null or at least one stroke.
		if (accel != null) { putValue(ACCELERATOR_KEY, accel[0]); }
		accelerators = accel;
	}

	/**
	 * Convenience method to set the action command for this action.
	 */
	public void setActionCommand(String cmd) {
		actionCommand = cmd;
		putValue(ACTION_COMMAND_KEY, cmd);
	}

	/**
	 * returns the action command.
	 */
	public String getActionCommand() {
		return actionCommand;
	}

	/**
	 * Sets the name and possibly the mnemonic character specified in
	 * the label. The label may contain a "[DO:]" and/or a "[WHAT:]"
	 * part; the text before them is the name, the texts after them are
	 * alternative labels used with {@link #USE_DO_LABEL} and
	 * {@link #USE_WHAT_LABEL}.
	 * <p>The 1. 2. and 3. characters can specify the mnemonic char
	 * enclosed by single apostrophes. E.g.: 'C'reate means to
	 * assign the 'C' letter to be the mnemonic for the 'Create' menu
	 * item.
	 */
	public void setNameAndMnemonic(String label) {
		String menuLabel = label;
		// A mnemonic prefix needs more than three characters, e.g. "'C'reate" gives mnemonic 'C'
		// and name "Create"; "'C'" alone is left as text.
		if (menuLabel.startsWith("'")
		&& menuLabel.length() > 3
		&& menuLabel.charAt(2)=='\''
		) {
			putValue(MNEMONIC_KEY, new Integer(Character.toUpperCase(menuLabel.charAt(1))));
			menuLabel = menuLabel.substring(3);
		} else putValue(MNEMONIC_KEY, null);
		int ido    = menuLabel.indexOf("[DO:]");
		int iwhat  = menuLabel.indexOf("[WHAT:]");
		// With both markers, the name ends at the earlier one and each alternative runs to the
		// other marker or to the end, e.g. "Copy[DO:]Do copy[WHAT:]What" gives "Copy", "Do copy"
		// and "What".
		if (ido>=0 && iwhat>=0) {
			int i = Math.min(ido, iwhat);
			putValue(NAME, menuLabel.substring(0, i));
			labelDo   = menuLabel.substring(ido + "[DO:]".length(), iwhat > ido ? iwhat : menuLabel.length());
			labelWhat = menuLabel.substring(iwhat + "[WHAT:]".length(), ido > iwhat ? ido : menuLabel.length());

		} else if (ido>=0) {
			putValue(NAME, menuLabel.substring(0, ido));
			labelDo    = menuLabel.substring(ido + "[DO:]".length());
			labelWhat  = null;

		} else if (iwhat>=0) {
			putValue(NAME, menuLabel.substring(0, iwhat));
			labelDo    = null;
			labelWhat  = menuLabel.substring(iwhat + "[WHAT:]".length());

		} else {
			putValue(NAME, menuLabel);
			labelDo    = null;
			labelWhat  = null;
		}
	}

	private static void setMenuItem(JMenuItem mi, String label) {
		String menuLabel = label;
		if (menuLabel.startsWith("'")
		&& menuLabel.length() > 3
		&& menuLabel.charAt(2)=='\''
		) {
			mi.setMnemonic(Character.toUpperCase(menuLabel.charAt(1)));
			menuLabel = menuLabel.substring(3);
		}
		mi.setText(menuLabel);
	}

	protected void setMenuItem(JMenuItem mi, int flags) {
		if ((flags & NO_MNEMONIC) != 0) { mi.setMnemonic(0); }
		// If both label flags are set, the WHAT label is applied last and wins.
		if ((flags & USE_DO_LABEL) != 0 && labelDo!=null) {
			setMenuItem(mi, labelDo);
		}
		if ((flags & USE_WHAT_LABEL) != 0 && labelWhat!=null) {
			setMenuItem(mi, labelWhat);
		}
		if ( (flags & DISABLE_ACCELERATOR) != 0 ) {
			// Clearing the window input map stops the menu item from firing on its own
			// accelerator, while the accelerator stays on the action.
			SwingUtilities.replaceUIInputMap(mi, JComponent.WHEN_IN_FOCUSED_WINDOW, null);
		}
	}

	/**
	 * Returns the integer representation of the mnemonic.
	 */
	public int getMnemonic() {
		Integer value = (Integer) getValue(MNEMONIC_KEY);
		return (value != null)? value.intValue() : 0;
	}

	/**
	 * Returns the current target of the GUI component that called this
	 * action. {@link #addTo(Container)} and {@link #addTo(Container, int)}
	 * pass null as target when they construct the {@link ActionMenuItem};
	 * another target can be given with {@link #addTo(Container, int, Object)}.
	 */
	public Object getCurrentTarget() {
		return lastTarget;
	}

	/**
	 * Handle an event coming from whatever component delegates to this.
	 * Usually does not need overriding. Calls {@link #setActionState(ActionEvent)}
	 * first, to adjust the state of this; then {@link #doAction(ActionEvent)}, to
	 * run whatever the action actually does; and then
	 * {@link DelegatingAction#actionPerformed(ActionEvent)}, to pass the
	 * event on to a delegate action if there is one.
	 */
	public void actionPerformed(ActionEvent ev) {
		// State is set before the target is read and the action run, so subclasses can adjust
		// enabled state first.
		setActionState(ev);
		Object src = ev.getSource();
		if (src instanceof MActionComponent) {
			lastTarget = ((MActionComponent)src).getCurrentTarget();
		}
		doAction(ev);
		super.actionPerformed(ev);
	}

	/**
	 * This method is always called first in {@link #actionPerformed(ActionEvent)};
	 * it is the place for setting the state (setEnabled, setState, etc.)
	 * that would be appropriate for the action if it is to be performed
	 * at all. Passes in the action-event object triggering the call if
	 * it's needed as a supplying source of the state-information.
	 * Does nothing in the base implementation.
	 */
	protected void setActionState(ActionEvent ev) {
	}

	/**
	 * This performs the action appropriate to the event. Is called from
	 * {@link #actionPerformed(ActionEvent)} after {@link #setActionState(ActionEvent)},
	 * and before {@link DelegatingAction#actionPerformed(ActionEvent)}.
	 * Does nothing in the base implementation. To be overridden in subclasses
	 * wanting to supply real actions.
	 */
	protected void doAction(ActionEvent ev) {
	}

	/**
	 * Creates a new ActionMenuItem and adds it to the specified
	 * menu.
	 */
	public final Component addTo(Container menu) {
		return addTo(menu, 0, null);
	}

	/**
	 * Creates a new ActionMenuItem and adds it to the specified
	 * menu. If {@link #AUTORM} is set in the flags, an
	 * ActionMenuItemCleanUp is registered for the menu item.
	 */
	public final Component addTo(Container menu, int flags) {
		return addTo(menu, flags, null);
	}

	/**
	 * Creates a new ActionMenuItem with the given target and adds it to
	 * the specified menu. If {@link #AUTORM} is set in the flags, an
	 * ActionMenuItemCleanUp is registered for the menu item.
	 */
	public Component addTo(Container menu, int flags, Object target) {
		ActionMenuItem mi = new ActionMenuItem(this, target);
		setMenuItem(mi, flags);
		menu.add(mi);
		// The clean-up object is only constructed here; it is not stored.
		if ((flags & AUTORM) != 0) { new ActionMenuItemCleanUp(menu, mi); }
		return mi;
	}

	/**
	 * Inserts a new item into the menu. If {@link #AUTORM} is set in
	 * the flags, an ActionMenuItemCleanUp is registered for the menu item.
	 */
	public void insertTo(Container menu,
			int i,
			int flags) {
		ActionMenuItem mi = new ActionMenuItem(this);
		setMenuItem(mi, flags);
		if (menu instanceof JMenu) {
			((JMenu) menu).insert(mi, i);
		} else if (menu instanceof JPopupMenu) {
			((JPopupMenu) menu).insert(mi, i);
		} else {
			// Only JMenu and JPopupMenu support indexed insertion here; any other container is
			// rejected.
			throw new ClassCastException(
					"ActionMenuItem cannot be inserted into " + menu);
		}
		if ((flags & AUTORM) != 0) { new ActionMenuItemCleanUp(menu, mi); }
	}

	/**
	 * Gives the GUI component which this action belongs to so that
	 * key actions for this action will be delegated to the
	 * component.
	 */
	public void initAccelerators(JComponent c) {
		KeyStroke[] accel = accelerators;
		if (accel != null) { initAccelerators(accel, c); }
	}

	public String toString() {
		String s = super.toString();
		int i = s.lastIndexOf('.');
		// Keeps only the text after the last dot of Object.toString(), e.g. "MAction@1a2b[cmd]".
		StringBuilder sb = new StringBuilder(i >= 0 ? s.substring(i + 1) : s);
		sb.append('[');
		sb.append(actionCommand);
		sb.append(']');
		return sb.toString();
	}

	protected void initAccelerators(KeyStroke[] strokes, JComponent c) {
		Object key = getValue(ACTION_COMMAND_KEY);
		for (int i = 0; i < strokes.length; i++) {
			KeyStroke stroke = strokes[i];
			// Each stroke is bound for both focus conditions, so it works when the component or
			// one of its children has focus.
			c.getInputMap(JComponent.WHEN_FOCUSED).put(stroke, key);
			c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke, key);
		}
		// The action command serves as the key that links the input maps to this action.
		c.getActionMap().put(key, this);
	}
}
