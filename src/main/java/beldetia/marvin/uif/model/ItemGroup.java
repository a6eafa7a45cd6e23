package beldetia.marvin.uif.model;

/**
 * An item that holds an ordered list of child items: a menu bar, a menu, a popup or a toolbar.
 * Changes of the list are reported to the {@link ItemGroupListener}s.
 */
public interface ItemGroup extends Item {

  /**
   * Listeners receive the child additions, removals and moves of this group, as named in
   * ItemGroupListener.
   */
  public void addItemGroupListener(ItemGroupListener listener);

  public void removeItemGroupListener(ItemGroupListener listener);

  public int getItemCount();

  public Item getItem(int index);

  /**
   * @return the first child with the given ID, or null
   */
  public Item getItem(String id);

  public int indexOf(String id);

  public int indexOf(Item item);

  public void add(Item item);

  public void add(Item item, int index);

  public void addAfter(String id, Item item);

  public void addBefore(String id, Item item);

  public void move(int from, int to);

  public void remove(Item item);

  public void remove(String id);

  public void removeAll();
}
