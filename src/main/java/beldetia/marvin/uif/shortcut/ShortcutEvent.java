package beldetia.marvin.uif.shortcut;

import java.util.EventObject;

/**
 * Events triggered when a change happened in a {@link ShortcutScheme} object.
 *
 * @see ShortcutScheme
 * @see ShortcutEventListener
 */
public class ShortcutEvent extends EventObject {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Event type that shows a shortcut has been added to the source schema
	 * object.
	 */
	public static final int SHORTCUT_ADDED = 1;

	/**
	 * Event type that shows a short has been removed from the source schema
	 * object.
	 */
	public static final int SHORTCUT_REMOVED = 2;

	/*
	 * Type of the event.
	 */
	private int type;

	/*
	 * ID of the command added to or removed from the source schema.
	 */
	private String commandID;

	/*
	 * The shortcut object that was added to or removed from this scheme.
	 */
	private Shortcut shortcut;

	/**
	 * Creates a new ShortcutEvent.
	 *
	 * @param set the source schema object
	 * @param type the type of the event
	 * @param commandID the ID of the command belonging to the created shortcut
	 * @param shortcut the shortcut object which was added to or removed from
	 *        the source set
	 * @see #SHORTCUT_ADDED
	 * @see #SHORTCUT_REMOVED
	 */
	public ShortcutEvent(ShortcutScheme set, int type, String commandID, Shortcut shortcut) {
		// The scheme becomes the event source, which getShortcutScheme casts back.
		super(set);
		this.type = type;
		this.commandID = commandID;
		this.shortcut = shortcut;
	}

	/**
	 * Returns the type of the event.
	 *
	 * @return the type of the event
	 * @see #SHORTCUT_ADDED
	 * @see #SHORTCUT_REMOVED
	 */
	public int getType() {
		// One of SHORTCUT_ADDED (1) or SHORTCUT_REMOVED (2); the constructor does not check the
		// value.
		return type;
	}

	/**
	 * Returns the source where this event occurred.
	 *
	 * @return the schema object in which the shortcut was added or removed
	 */
	public ShortcutScheme getShortcutScheme() {
		return (ShortcutScheme) getSource();
	}

	/**
	 * Returns the ID of the command which was added or removed together with
	 * the shortcut.
	 *
	 * @return the ID of the command
	 */
	public String getCommandID() {
		return commandID;
	}

	/**
	 * Returns the shortcut which was added or removed from the source object.
	 *
	 * @return the shortcut
	 */
	public Shortcut getShortcut() {
		return shortcut;
	}
}
