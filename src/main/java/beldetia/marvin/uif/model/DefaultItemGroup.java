/*
 * An ordered, mutable list of child items that is itself an item, so groups nest into trees. Every
 * add passes isAllowed, then sets the child's parent and notifies ItemGroupListeners; removals
 * clear the parent and notify; move only reorders and notifies. Lookups go by ID (first match) or
 * by equals, which for groups compares whole subtrees. clone and the Externalizable methods walk
 * the children recursively, writing a one-byte type code before each child so readExternal knows
 * which class to build.
 */
package beldetia.marvin.uif.model;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.EventListenerList;

/**
 * The children of this group can be any {@link Item} objects.
 */
public class DefaultItemGroup extends AbstractItem implements ItemGroup {

  private static final long serialVersionUID = 0L;

  /**
   * Transient and created by the constructor chain and again by clone, so listeners are neither
   * serialized nor shared with copies.
   */
  private transient EventListenerList listenerList;
  private List<Item> commands;

  public DefaultItemGroup() {
    this(null);
  }

  /**
   * Passing a null name still creates a DisplayProperties, so groups built by this and the no-arg
   * constructor never have null properties.
   */
  public DefaultItemGroup(String id) {
    this(id, (String)null);
  }

  public DefaultItemGroup(String id, DisplayProperties properties) {
    super(id, properties);
    listenerList = new EventListenerList();
    commands = new ArrayList<Item>(3);
  }

  public DefaultItemGroup(String id, String name) {
    this(id, new DisplayProperties(name));
  }

  /**
   * Hook for subclasses: returning false makes add drop the item silently, with no parent change
   * and no event.
   */
  protected boolean isAllowed(Item command) {
    return true;
  }

  public void addItemGroupListener(ItemGroupListener listener) {
    listenerList.add(ItemGroupListener.class, listener);
  }

  public void removeItemGroupListener(ItemGroupListener listener) {
    listenerList.remove(ItemGroupListener.class, listener);
  }

  /**
   * Dispatches on the event ID: added and removed have their own callbacks, and any other ID goes
   * to itemMoved.
   */
  protected void fireEvent(GroupEvent e) {
    ItemGroupListener[] listeners = listenerList.getListeners(ItemGroupListener.class);
    for (int i = 0; i < listeners.length; i++) {
      if (e.getID() == GroupEvent.COMMAND_ADDED) {
        listeners[i].itemAdded(e);
      } else if (e.getID() == GroupEvent.COMMAND_REMOVED) {
        listeners[i].itemRemoved(e);
      } else {
        listeners[i].itemMoved(e);
      }
    }
  }

  protected void fireCommandAdded(Item command) {
    fireEvent(new GroupEvent(this, GroupEvent.COMMAND_ADDED, command));
  }

  protected void fireCommandRemoved(Item command) {
    fireEvent(new GroupEvent(this, GroupEvent.COMMAND_REMOVED, command));
  }

  protected void fireCommandMoved(Item command) {
    fireEvent(new GroupEvent(this, GroupEvent.COMMAND_MOVED, command));
  }

  protected void handleAdd(Item command) {
    command.setParent(this);
    fireCommandAdded(command);
  }

  protected void handleRemove(Item command) {
    command.setParent(null);
    fireCommandRemoved(command);
  }

  public int getItemCount() {
    return commands.size();
  }

  public void add(Item command) {
    add(command, getItemCount());
  }

  /**
   * There is no duplicate check, so the same item may appear twice. An index outside 0..size makes
   * the list throw IndexOutOfBoundsException before any parent change.
   */
  public void add(Item command, int index) {
    if (isAllowed(command)) {
      commands.add(index, command);
      handleAdd(command);
    }
  }

  public void addAfter(String id, Item command) {
    addImpl(id, command, 1);
  }

  public void addBefore(String id, Item command) {
    addImpl(id, command, 0);
  }

  /**
   * A delta of 0 inserts before the anchor and 1 inserts after it. For example, with the anchor at
   * index 2, addAfter inserts at 3 and the anchor stays at 2. A null or unknown anchor ID throws.
   */
  public void addImpl(String anchor, Item command, int delta) {
    int index = indexOf(anchor);
    if (index == -1) {
      throw new IllegalArgumentException("No such item");
    }
    add(command, index + delta);
  }

  /**
   * The item is removed by its index, so an equal item elsewhere in the group is left in place.
   * No parent change or add/remove event is fired, only a move.
   */
  public void move(int from, int to) {
    // The target index refers to the list after removal: for [A, B, C], move(0, 2) removes A
    // giving [B, C], then inserts at 2 giving [B, C, A].
    Item command = getItem(from);
    commands.remove(from);
    commands.add(to, command);
    fireCommandMoved(command);
  }

  public void remove(Item command) {
    if (command == null) {
      return;
    }
    // List.remove matches by equals and takes out only the first equal element; nothing fires when
    // none matches.
    if (commands.remove(command)) {
      handleRemove(command);
    }
  }

  public void remove(String id) {
    // An unknown ID makes getItem return null, which the other remove ignores.
    remove(getItem(id));
  }

  public void removeAll() {
    if (getItemCount() == 0) {
      return;
    }
    // Removes from a snapshot so the list can shrink during the loop; each child fires its own
    // removed event.
    Item[] array = commands.toArray(new Item[getItemCount()]);
    for (int i = 0; i < array.length; i++) {
      remove(array[i]);
    }
  }

  public Item getItem(int index) {
    return commands.get(index);
  }

  public Item getItem(String id) {
    int index = indexOf(id);
    if (index != -1) {
      return getItem(index);
    }
    return null;
  }

  public int indexOf(String id) {
    // A null ID never matches, so children with a null ID cannot be found by ID; the first child
    // with the given ID wins.
    if (id == null) {
      return -1;
    }
    for (int i = 0; i < commands.size(); i++) {
      if (id.equals(getItem(i).getID())) {
        return i;
      }
    }
    return -1;
  }

  public int indexOf(Item command) {
    if (command == null) {
      return -1;
    }
    for (int i = 0; i < getItemCount(); i++) {
      // Matches by equals, not identity, so an equal copy such as a clone is found at the
      // original's position.
      if (command.equals(getItem(i))) {
        return i;
      }
    }
    return -1;
  }

  public Item addSeparator() {
    // The separator's ID is made unique among the current direct children before it is appended at
    // the end.
    Item result = Separator.createSeparatorFor(this);
    add(result);
    return result;
  }

  public final boolean isSeparator() {
    return false;
  }

  public Item clone() {
    try {
      // super.clone detaches the copy and copies its display properties. The children are then
      // cloned one by one and reparented to the copy. A fresh listener list means the original's
      // listeners do not hear events from the copy.
      DefaultItemGroup result = (DefaultItemGroup)super.clone();
      result.listenerList = new EventListenerList();
      result.commands = new ArrayList<Item>();
      for (int i = 0; i < getItemCount(); i++) {
        Item clone = getItem(i).clone();
        clone.setParent(result);
        result.commands.add(clone);
      }
      return result;
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public boolean equals(Object obj) {
    // The superclass check guarantees the same class, so the cast holds; children compare in
    // order, element by element.
    if (!super.equals(obj)) {
      return false;
    }
    DefaultItemGroup other = (DefaultItemGroup)obj;
    return commands.equals(other.commands);
  }

  public void readExternal(ObjectInput in) throws IOException,
                                                  ClassNotFoundException {
    // Relies on the public no-arg constructor, which Externalizable reading uses, to have created
    // an empty child list. Each child is appended and reparented here because the stream holds no
    // parent links.
    super.readExternal(in);
    int n = in.readInt();
    for (int i = 0; i < n; i++) {
      // The codes must match writeExternal; at end of stream read returns -1, which falls to the
      // default branch and throws.
      int type = in.read();
      AbstractItem item;
      switch (type) {
        case 0 : {
          item = new DefaultItem();
          break;
        }
        case 1 : {
          item = new Separator();
          break;
        }
        case 2 : {
          item = new DefaultItemGroup();
          break;
        }
        case 3 : {
          item = new DefaultToolbarGroup();
          break;
        }
        default : {
          throw new RuntimeException("Unknown type " + type);
        }
      }
      item.readExternal(in);
      commands.add(item);
      item.setParent(this);
    }
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeInt(commands.size());
    for (Iterator i = commands.iterator(); i.hasNext();) {
      Object item = i.next();
      // Any Item class other than these four, including other ItemGroup implementations, makes
      // writing throw.
      if (item instanceof DefaultItem) {
        out.write(0);
      } else if (item instanceof Separator) {
        out.write(1);
      } else if (item instanceof DefaultToolbarGroup) {
        // checked before DefaultItemGroup, its superclass
        out.write(3);
      } else if (item instanceof DefaultItemGroup) {
        out.write(2);
      } else {
        throw new RuntimeException("Unknown type " + item.getClass());
      }
      ((AbstractItem)item).writeExternal(out);
    }
  }

  // rethrows the original throwable without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
