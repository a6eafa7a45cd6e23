/*
 * A toolbar group whose children may be any item except another group, adding a button style plus
 * placement data: an anchor ID, a row and an index. Only the style setter reports a property
 * change; the placement setters assign silently. The extra fields take part in equality and are
 * written after all of the group's own data, children included, so reading must follow the same
 * order.
 */
package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.SerialUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A toolbar, which contains a group of related {@link Item} objects.
 */
@SuppressWarnings("serial")
public final class DefaultToolbarGroup extends DefaultItemGroup implements
                                                                ToolBarGroup {

  private static final long serialVersionUID = 1L;
  private int style;
  private String anchor;
  private int row;
  private int index;

  public DefaultToolbarGroup(String id, String name, int style) {
    super(id, new DisplayProperties(name));
    this.style = style;
    this.anchor = null;
    // A new toolbar starts with row -1, meaning no row has been set through setRow yet.
    this.row = -1;
    this.index = 0;
  }

  public DefaultToolbarGroup(String id, String name) {
    this(id, name, 0);
  }

  public DefaultToolbarGroup(String id) {
    this(id, null);
  }

  public DefaultToolbarGroup() {
    this(null);
  }

  public int getButtonStyle() {
    return style;
  }

  public void setButtonStyle(int style) {
    int oldValue = getButtonStyle();
    this.style = style;
    firePropertyChange("style", oldValue, getButtonStyle());
  }

  protected boolean isAllowed(Item command) {
    // Rejects every ItemGroup, so add silently ignores a nested group or toolbar.
    return super.isAllowed(command) && !(command instanceof ItemGroup);
  }

  public String getAnchor() {
    return anchor;
  }

  public void setAnchor(String anchor) {
    this.anchor = anchor;
  }

  public int getRow() {
    return row;
  }

  public void setRow(int row) {
    this.row = row;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    DefaultToolbarGroup other = (DefaultToolbarGroup)obj;
    // super.equals has already checked the class, the common fields and the children; anchor is
    // compared null-safely.
    return (style == other.style) &&
           ((anchor == other.anchor) || ((anchor != null) && anchor.equals(other.anchor))) &&
           (row == other.row) && (index == other.index);
  }

  public void readExternal(ObjectInput in) throws IOException,
                                                  ClassNotFoundException {
    super.readExternal(in);
    // Must read anchor, style, row, index in exactly the order writeExternal writes them.
    anchor = SerialUtils.readString(in);
    style = in.readInt();
    row = in.readInt();
    index = in.readInt();
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    SerialUtils.writeString(out, anchor);
    out.writeInt(style);
    out.writeInt(row);
    out.writeInt(index);
  }
}
