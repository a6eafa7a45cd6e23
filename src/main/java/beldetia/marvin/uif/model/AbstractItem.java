/*
 * Base for items in a group tree: it holds an ID, a visibility flag, optional display properties
 * and a link to the parent group, and reports parent and visibility changes as bean property
 * events. Subclasses supply isSeparator, which equals also compares. The parent link is never
 * written out by writeExternal, so a containing group must restore it after reading.
 */
package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.bean.Model;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class AbstractItem extends Model implements Item,
                                                              Externalizable {

  private static final long serialVersionUID = 0L;

  private ItemGroup parent;
  private String id;

  private boolean visible;

  private DisplayProperties properties;

  public AbstractItem(String id, DisplayProperties properties) {
    this.id = id;
    this.properties = properties;
    visible = true;
  }

  public AbstractItem(String id) {
    this(id, null);
  }

  public AbstractItem() {
    this(null);
  }

  public ItemGroup getParent() {
    return parent;
  }

  public void setParent(ItemGroup parent) {
    ItemGroup oldParent = getParent();
    this.parent = parent;
    firePropertyChange(PROPERTYNAME_PARENT, oldParent, getParent());
  }

  public final String getID() {
    return id;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean newValue) {
    boolean oldValue = isVisible();
    visible = newValue;
    firePropertyChange(PROPERTYNAME_VISIBLE, oldValue, isVisible());
  }

  public DisplayProperties getDisplayProperties() {
    return properties;
  }

  /**
   * The copy is detached from any group and gets the result of properties.clone() instead of
   * sharing the original's reference.
   */
  public Item clone() {
    AbstractItem result = (AbstractItem)super.clone();
    result.parent = null;
    if (properties != null) {
      result.properties = properties.clone();
    }
    return result;
  }

  /**
   * Uses only the ID, which equals also requires to match, so equal items hash alike; being final,
   * subclasses that add fields to equals cannot break this.
   */
  public final int hashCode() {
    return (id != null) ? id.hashCode() : 0;
  }

  public boolean equals(Object obj) {
    // Requires the same runtime class, so a DefaultItem never equals a Separator or a group with
    // the same ID.
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    AbstractItem other = (AbstractItem)obj;
    return ((id == other.id) || ((id != null) && id.equals(other.id))) &&
           (visible == other.visible) &&
           (isSeparator() == other.isSeparator()) &&
           ((properties == other.properties) || ((properties != null) && properties.equals(other.properties)));
  }

  /**
   * Reads in the order writeExternal writes: ID, visible flag, then a flag telling whether display
   * properties follow. When that flag is false the properties keep whatever the no-arg constructor
   * set; for example, a DefaultItem read this way keeps the empty DisplayProperties its
   * constructor made.
   */
  public void readExternal(ObjectInput in) throws IOException,
                                                  ClassNotFoundException {
    id = SerialUtils.readString(in);
    visible = in.readBoolean();
    boolean b = in.readBoolean();
    if (b) {
      properties = new DisplayProperties();
      properties.readExternal(in);
    }
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    SerialUtils.writeString(out, id);
    out.writeBoolean(visible);
    out.writeBoolean(properties != null);
    if (properties != null) {
      properties.writeExternal(out);
    }
  }
}
