package beldetia.marvin.uif.model;

import java.util.EventListener;

/**
 * Receives the child additions, removals and moves of an {@link ItemGroup}.
 */
public interface ItemGroupListener extends EventListener {

  /**
   * Each method covers one kind of change to the group's child list.
   */
  public void itemAdded(GroupEvent e);

  public void itemRemoved(GroupEvent e);

  public void itemMoved(GroupEvent e);
}
