/*
 * A plain, non-separator leaf item; its ID-only and no-arg constructors give it empty
 * DisplayProperties where AbstractItem would leave null.
 */
package beldetia.marvin.uif.model;

public final class DefaultItem extends AbstractItem {

  private static final long serialVersionUID = 0L;

  public DefaultItem(String id, DisplayProperties properties) {
    super(id, properties);
  }

  public DefaultItem(String id) {
    super(id, new DisplayProperties());
  }

  public DefaultItem() {
    this(null);
  }

  public boolean isSeparator() {
    return false;
  }

  public String toString() {
    return "DefaultItem[" + getID() + "]";
  }
}
