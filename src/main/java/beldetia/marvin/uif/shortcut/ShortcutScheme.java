package beldetia.marvin.uif.shortcut;

import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

/**
 * Hierarchical shortcut scheme. The scheme can be defined as an overwriting of
 * an <i>existing</i> shortcut scheme.<br>
 * The shortcut scheme listens to the shortcuts changes of the parent, and 
 * fires shortcut events accordingly. The shortcut event fired from the scheme may 
 * originate from the parent scheme. 
 */
public class ShortcutScheme extends Model {
	
	/**
	 * Property defining property tag for toggling active state. ({@value}).
	 */
	public static String PROPERTY_ACTIVE = "active";

	/**
	 * Property defining property tag for the name of the scheme. ({@value}).
	 */
	public static String PROPERTY_NAME = "name";

	/**
	 * Property defining property tag for toggling editable of shortcuts. ({@value}).
	 */
	public static String PROPERTY_EDITABLE = "editable";

	
	/**
	 * Parent is read only from here; edits are recorded in this scheme's own maps and never
	 * written back to the parent.
	 */
	private final ShortcutScheme parent;
	private final String id;
	private String name;
	private boolean editable;
	private boolean active;
	/**
	 * Local overrides keyed by shortcut. A null value marks a shortcut this scheme has removed,
	 * which also hides the parent's binding for it.
	 */
	private Map<Shortcut, String> localShortcuts;
	/**
	 * Index from command ID to its locally bound shortcuts. Only non-null bindings appear here,
	 * and an empty list is dropped, so containsKey means at least one local binding.
	 */
	private Map<String, List<Shortcut>> reverseMapping;
	private EventListenerList listenerList;
	
	
	/**
	 * Creates a shortcut scheme with the given id and a name.
	 * @param id A unique id.
	 * @param name The name of the shortcut scheme.
	 */
	public ShortcutScheme(String id, String name) {
		this(null, id, name);
	}
	
	
	/**
	 * Creates a shortcut scheme overwriting an existing parent shortcut scheme.
	 * @param parent A read-only parent shortcut scheme. Can be <code>null</code>.
	 * @param id A unique id.
	 * @param name The name of the shortcut scheme.
	 */
	public ShortcutScheme(ShortcutScheme parent, String id, String name) {
		this.parent = parent;
		this.id = id;
		this.name = name;
		localShortcuts = Utils.newLinkedHashMap();
		reverseMapping = Utils.newMap();
		listenerList = new EventListenerList();
		editable = true;
		
		if (parent != null) {
			// The handler holds this scheme weakly, so the parent's listener list does not keep a
			// discarded child alive.
			parent.addShortcutListener(new ParentHandler(this, parent));
		}
	}

	
	/**
	 * Guards every mutator except setEditable, setActive and the listener methods, so a read-only
	 * scheme can still be toggled and observed.
	 */
	private void checkEditable() throws IllegalStateException {
		if (!isEditable()) {
			throw new IllegalStateException("ShortcutSet is read-only!");
		}
	}
	
	
	protected void fireShortcutEvent(ShortcutEvent e) {
		ShortcutListener[] listeners = listenerList.getListeners(ShortcutListener.class);
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].shortcutChanged(e);
		}
	}
	
	
	/**
	 * Events fired here carry this scheme as source even when relayed from the parent; see
	 * handleEvent.
	 */
	protected void fireShortcutRemoved(String commandID, Shortcut shortcut) {
		// event type 2: shortcut removed
		fireShortcutEvent(new ShortcutEvent(this, 2, commandID, shortcut));
	}


	protected void fireShortcutAdded(String commandID, Shortcut shortcut) {
		// event type 1: shortcut added
		fireShortcutEvent(new ShortcutEvent(this, 1, commandID, shortcut));
	}
	
	
	/**
	 * Add shortcut listener to this shortcut scheme. A shortcut listener will receive the events of the shortcut modifications
	 * of the current shortcut scheme, and also the changes of this scheme's parent scheme, if any.
	 * @param listener A shortcut listener.
	 */
	public void addShortcutListener(ShortcutListener listener) {
		listenerList.add(ShortcutListener.class, listener);
	}

	/**
	 * Remove shortcut listener to this shortcut scheme.
	 * @param listener A shortcut listener.
	 */
	public void removeShortcutListener(ShortcutListener listener) {
		listenerList.remove(ShortcutListener.class, listener);
	}


	/**
	 * Shortcuts <i>locally defined</i> by this scheme. I.e. shortcuts inherited from parent scheme are not listed here.
	 * Locally defined shortcut may modify or overwrite an inherited shortcut.
	 * @return The shortcuts locally defined in this scheme.
	 */
	public Shortcut[] getOverridenShortcuts() {
		return localShortcuts.keySet().toArray(
				new Shortcut[localShortcuts.keySet().size()]);
	}

	
	/**
	 * Returns true if the given shortcut has been removed from this scheme. Note the difference to
	 * {@link #isLocallyDefined(Shortcut)}. This scheme can remove a shortcut inherited from its parent scheme
	 * retaining it in its parent.
	 * @param shortcut A shortcut.
	 * @return True if the shortcut removed in this scheme. (Even if it has been inherited from a parent scheme.)
	 */
	private boolean isLocallyRemoved(Shortcut shortcut) {
		// A removal is a local entry whose value is null, as opposed to a key that is simply
		// absent.
		return isLocallyDefined(shortcut) && localShortcuts.get(shortcut) == null;
	}
	
	
	/**
	 * Returns true if the given shortcut has been locally defined in this shortcut scheme.
	 * @param shortcut A shortcut.
	 * @return True if the shortcut has been defined in this scheme. Note that it will return false even if
	 * it has been inherited from a parent scheme, but not modified in this scheme.
	 */
	public boolean isLocallyDefined(Shortcut shortcut) {
		return localShortcuts.containsKey(shortcut);
	}
	
	
	/**
	 * Returns true if the given command ID has been bound in this scheme. Note this method returns true only if 
	 * locally defined bindings are considered. (E.g. returns false even if a parent scheme has shortcuts bound to it, but not 
	 * defined in this scheme.)
	 * @param commandID A command ID.
	 * @return True if the command ID has a locally bound shortcuts.
	 */
	public boolean isCommandLocallyBound(String commandID) {
		// Removed shortcuts are never stored in reverseMapping, so a command whose shortcuts were
		// all removed locally reports false here.
		return reverseMapping.containsKey(commandID);
	}


	/**
	 * Returns all bound commands.  
	 * @return All bound commands.
	 */
	public final Collection<String> getBoundCommands() {
		Set<String> result = new HashSet<String>();

		if (parent != null) {
			// Parent commands are included as they stand, so a command hidden only by local
			// removals is still listed.
			result.addAll(parent.getBoundCommands());
		}
		
		result.addAll(reverseMapping.keySet());
		
		return result; 
	}

	
	/**
	 * Returns true if the given command ID has been bound in this scheme. Note this method returns true if 
	 * inheritances are also considered. (E.g. returns true if a parent scheme has shortcuts bound to it, but
	 * not defined in this scheme.)
	 * @param commandID A command ID.
	 * @return True if the command ID has bound shortcuts, locally or in a parent scheme.
	 */
	public boolean isCommandBound(String commandID) {
		return reverseMapping.containsKey(commandID) || 
		       (parent != null && parent.isCommandBound(commandID));
	}
	
	
	/**
	 * Returns true if the command's binding is overridden (inherited).
	 * @param commandID A command ID.
	 * @return True if the command's binding is overriden.
	 */
	public boolean isOverriden(String commandID) {
		// With no parent there is nothing to override, whatever the local bindings are.
		if (parent == null) {
			return false;
		} else if (reverseMapping.containsKey(commandID)) {
			return true;
		} else {
			Shortcut[] original = parent.getShortcuts(commandID);
			Shortcut[] current = getShortcuts(commandID);
			// Returns true when the effective bindings differ from the parent's, which is the case
			// where something was changed locally.
			return !Arrays.equals(original, current);
		}
	}
	
	
	/**
	 * Set the name of the scheme
	 * @param name The new name of the scheme.
	 */
	public void setName(String name) {
		checkEditable();
		String oldValue = getName();
		this.name = name;
		firePropertyChange(PROPERTY_NAME, oldValue, getName()); 
	}
	
	
	/**
	 * @return The name of the scheme
	 */
	public String getName() {
		return name;
	}
	

	/**
	 * @return True if the scheme must be editable in a GUI
	 */
	public boolean isEditable() {
		return editable;
	}


	/**
	 * Set if this scheme can be edited in a GUI.
	 * @param editable True if the scheme can be edited.
	 */
	public void setEditable(boolean editable) {
		boolean oldValue = isEditable();
		this.editable = editable;
		firePropertyChange(PROPERTY_EDITABLE, oldValue, isEditable());
	}


	/**
	 * @return True if the scheme must be active (selected)
	 */
	public boolean isActive() {
		return active;
	}


	/**
	 * Set if the scheme must be active
	 * @param active True if the scheme is active.
	 */
	public void setActive(boolean active) {
		boolean oldValue = isActive();
		this.active = active;
		firePropertyChange(PROPERTY_ACTIVE, oldValue, isActive());
	}


	/**
	 * @return The parent shortcut scheme this scheme overwriting.
	 */
	public ShortcutScheme getParent() {
		return parent;
	}


	/**
	 * @return The id of the parent shortcut scheme this scheme overwriting.
	 */
	public String getParentID() {
		return parent != null ? parent.getID() : null;
	}

	
	/**
	 * @return The id of this shortcut scheme.
	 */
	public String getID() {
		return id;
	}
	
	
	/**
	 * Set a shortcut for a command. The shortcuts previously bound to the command are removed.
	 * 
	 * @param commandID A command.
	 * @param shortcut The shortcut. 
	 */
	public void setShortcut(String commandID, Shortcut shortcut) {
		checkEditable();
		// Uses the effective bindings, including inherited ones, so an inherited shortcut is
		// masked locally as well.
		Shortcut[] shortcuts = getShortcuts(commandID); 		
		for (int i = 0; i < shortcuts.length; i++) {
			removeShortcut(shortcuts[i]);
		}
		
		addShortcut(commandID, shortcut);
	}
	

	/**
	 * Add a shortcut to a command. The old command set for the shortcut will be overwritten.
	 * A shortcut can be realized <i>only</i> via one command.<br>
	 * Please note that adding a shortcut to command does not stand for removing/overwriting the shortcuts of
	 * the command. However, the added shortcut will still overwrite the same shortcut bound to another command. 
	 * 
	 * @param commandID A command. If <code>null</code>, the method calls {@link #removeShortcut(Shortcut)} method.
	 * @param shortcut The shortcut.
	 */
	public void addShortcut(String commandID, Shortcut shortcut) {
		checkEditable();
		if (commandID == null) {
			removeShortcut(shortcut);
		} else {
			String oldCommandID = getCommandID(shortcut);
			// Binding to the command it already has is a no-op and fires no event.
			if (oldCommandID != null && oldCommandID.equals(commandID)) {
				return;
			}
			
			if (oldCommandID != null && !oldCommandID.equals(commandID)) {
				// A shortcut maps to one command only, so the old binding is dropped first; this
				// fires a removed event before the added one.
				removeShortcut(shortcut);
			}
						
			// If the parent already binds this shortcut to the same command, no local entry is
			// stored and the shortcut falls back to inheritance. This also clears a null marker
			// left by the removeShortcut call above.
			if (parent == null || parent.getCommandID(shortcut) == null || 
					!parent.getCommandID(shortcut).equals(commandID)) {
				// Removing before putting moves the key to the end of the linked map; put alone
				// would keep the old position.
				localShortcuts.remove(shortcut);
				localShortcuts.put(shortcut, commandID);
				addReverseMapping(commandID, shortcut);
			} else {
				localShortcuts.remove(shortcut);
			}
			
			// Fires on the inherited path too, so listeners see the change even when no local
			// entry was written.
			fireShortcutAdded(commandID, shortcut);
		}
	}
	
	
	private void addReverseMapping(String commandID, Shortcut shortcut) {
		List<Shortcut> list = reverseMapping.get(commandID);
		if (list == null) {
			list = Utils.newList();
			reverseMapping.put(commandID, list);
		}
		list.add(shortcut);		
	}


	private void removeReverseMapping(Shortcut shortcut, String commandID) {
		List<Shortcut> list = reverseMapping.get(commandID);
		if (list != null) {
			list.remove(shortcut);
			if (list.isEmpty()) {
				reverseMapping.remove(commandID);
			}
		}
	}

	
	/**
	 * Remove a shortcut.
	 * @param shortcut The shortcut to be removed. If <code>null</code> nothing happens.
	 */
	public void removeShortcut(Shortcut shortcut) {
		if (shortcut == null) {
			return;
		}

		checkEditable();
		
		String commandID = getCommandID(shortcut);
		// An unbound shortcut gets no null marker and fires no event, so repeated removals are
		// harmless.
		if (commandID == null) {
			return;
		}

		// The remove-then-put moves the entry to the end of the linked map. The null marker hides
		// any parent binding of the shortcut.
		localShortcuts.remove(shortcut);
		localShortcuts.put(shortcut, null);

		removeReverseMapping(shortcut, commandID);

		fireShortcutRemoved(commandID, shortcut);
	}
	
	
	/**
	 * Ask the command for a shortcut.
	 * @param shortcut A shortcut.
	 * @return The ID of the command executed by the given shortcut. Return <code>null</code> if the shortcut is
	 * <ul>
	 * 	<li>not defined</li>
	 * <li> or bound <i>only</i> to <code>null</code> command.</li> 
	 * </ul>
	 */
	public String getCommandID(Shortcut shortcut) {
		if (isLocallyDefined(shortcut)) {
			// May return null for a locally removed shortcut; the parent is not consulted in that
			// case.
			return localShortcuts.get(shortcut);
		} else {
			return parent != null ? parent.getCommandID(shortcut) : null;
		}
	}

	
	/**
	 * Commands having a shortcut.
	 * @return The IDs of the commands having a shortcut.
	 */
	public String[] getCommandIDs() {
		Set<String> result = new HashSet<String>();

		Shortcut[] shortcuts = getShortcuts();
		for (int i = 0; i < shortcuts.length; i++) {
			// getShortcuts already drops removed shortcuts, so a null ID should not be added here.
			result.add(getCommandID(shortcuts[i]));
		}
		
		return result.toArray(new String[result.size()]);
	}
	
	
	/**
	 * Return all shortcuts defined for the commands.
	 * @return 	An array of the shortcuts defined for the commands. <strong>Please note:</strong> the command 
	 *          IDs can be obtained via {@link #getCommandID(Shortcut)} 
	 *          method. 
	 */
	public Shortcut[] getShortcuts() {
		Set<Shortcut> result = new HashSet<Shortcut>();
		
		if (parent != null) {
			Shortcut[] shortcuts = parent.getShortcuts();
			for (int i = 0; i < shortcuts.length; i++) {
				// Any local entry, binding or removal, masks the parent's entry for the same
				// shortcut.
				if (!isLocallyDefined(shortcuts[i])) {
					result.add(shortcuts[i]);
				}
			}
		}
		
		for (Shortcut shortcut : localShortcuts.keySet()) {
			if (!isLocallyRemoved(shortcut)) {
				result.add(shortcut);
			}
		}
				
		return result.toArray(new Shortcut[result.size()]);
	}

	
	/**
	 * Returns all shortcuts defined for a command. Note that the value of {@link #getCommandID(Shortcut)} shall be
	 * the same as the param <code>commandID</code> for all elements. 
	 * @param commandID A command ID.
	 * @return		An array of shortcuts bound to the command.
	 */
	public Shortcut[] getShortcuts(String commandID) {
		List<Shortcut> result = Utils.newList();

		if (parent != null) {
			Shortcut[] shortcuts = parent.getShortcuts(commandID);
			for (int i = 0; i < shortcuts.length; i++) {
				// A shortcut rebound locally to another command is skipped here. It is not added
				// back from reverseMapping either, because that only holds this command's local
				// bindings.
				if (!isLocallyDefined(shortcuts[i])) {
					result.add(shortcuts[i]);
				}
			}
		}
		
		if (reverseMapping.containsKey(commandID)) {
			result.addAll(reverseMapping.get(commandID));
		}
	
		return result.toArray(new Shortcut[result.size()]);
	}
	
	
	private void handleEvent(ShortcutEvent event) {
		// Parent changes to shortcuts this scheme overrides cannot change the effective binding,
		// so they are not relayed.
		if (!isLocallyDefined(event.getShortcut())) {
			// The event is re-sourced to this scheme, so chained schemes relay it up through every
			// level of descendants.
			fireShortcutEvent(new ShortcutEvent(this, event.getType(), event.getCommandID(), event.getShortcut()));
		}
	}
		
	
	
	private static class ParentHandler extends AbstractWeakListener implements ShortcutListener {
		
		private static final long serialVersionUID = 1L;

		public ParentHandler(ShortcutScheme target, ShortcutScheme source) {
			super(target, source, ShortcutListener.class);
		}

		
		@Override
		public void shortcutChanged(ShortcutEvent event) {
			// The target is weakly held; it is null once the child scheme has been collected, and
			// then the event is ignored.
			ShortcutScheme target = (ShortcutScheme)getTarget();
			if (target != null) {
				target.handleEvent(event);
			}
		}
	}

	
	@Override
	public String toString() {
		return "ShortcutScheme[" + id + "]";
	}
}
