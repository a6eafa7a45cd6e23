/*
 * Event that DefaultItemGroup sends to its listeners when a child is added, removed or moved; the
 * source is the group and the ID selects which listener method runs.
 */
package beldetia.marvin.uif.model;

import java.util.EventObject;

public class GroupEvent extends EventObject {

  private static final long serialVersionUID = 4999035538139613547L;

  public static final int COMMAND_ADDED = 0;
  public static final int COMMAND_REMOVED = 1;
  public static final int COMMAND_MOVED = 2;

  private final Item command;
  private final int id;

  public GroupEvent(ItemGroup group, int id, Item command) {
    super(group);
    this.command = command;
    this.id = id;
  }

  public int getID() {
    return id;
  }

  public ItemGroup getGroup() {
    return (ItemGroup)getSource();
  }

  public Item getChild() {
    return command;
  }
}
