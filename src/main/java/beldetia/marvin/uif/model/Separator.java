package beldetia.marvin.uif.model;

/**
 * Note that the visibility of a separator is always <code>true</code>. (<code>visible</code>
 * property is ignored)
 */
public final class Separator extends AbstractItem {

  private static final long serialVersionUID = 0L;

  public Separator() {
    this(null);
  }

  public Separator(String id) {
    super(id);
  }

  public final boolean isSeparator() {
    return true;
  }

  /**
   * Ignores the stored flag, so equals still compares the stored flag, which stays true.
   */
  public boolean isVisible() {
    // a separator is always visible
    return true;
  }

  public void setVisible(boolean newValue) {
    // overridden to avoid model events
  }

  public String toString() {
    return "Separator[" + getID() + "]";
  }

  /**
   * The new ID is unique only among the current children of this group, and the separator is not
   * added to the group.
   */
  public static Item createSeparatorFor(ItemGroup group) {
    return new Separator(IDHelper.createUniqueSeparatorID(group));
  }
}
