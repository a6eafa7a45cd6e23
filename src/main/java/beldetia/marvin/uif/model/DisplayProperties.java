/*
 * Holds the text and icon shown for an item: display name, description, help ID, and an icon given
 * either directly or as a path. An icon given by path is built lazily by getIcon and cached. The
 * icon object is transient and never written, so only the path survives externalization and only
 * the path takes part in equality. Name, icon and help ID changes fire property events;
 * description changes do not.
 */
package beldetia.marvin.uif.model;

import beldetia.marvin.uif.resource.LazyIcon;
import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.bean.Model;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.Icon;

public class DisplayProperties extends Model implements
                                             PublicCloneable<DisplayProperties>,
                                             Externalizable {

  private static final long serialVersionUID = 0L;

  public static final String PROPERTYNAME_DISPLAY_NAME = "displayName";
  public static final String PROPERTYNAME_ICON = "icon";
  public static final String PROPERTYNAME_HELP_ID = "helpID";

  private String displayName;
  private String description;
  private String helpID;
  /**
   * Either set directly by setIcon, in which case iconPath is null, or a cache of the icon built
   * from iconPath.
   */
  private transient Icon icon;
  private String iconPath;

  public DisplayProperties() {
    this(null, null);
  }

  public DisplayProperties(String name) {
    this(name, null);
  }

  public DisplayProperties(String name, Icon icon) {
    this(name, icon, null);
  }

  public DisplayProperties(String name, Icon icon, String description) {
    this.displayName = name;
    this.icon = icon;
    iconPath = null;
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String name) {
    String oldValue = getDisplayName();
    this.displayName = name;
    firePropertyChange(PROPERTYNAME_DISPLAY_NAME,
                       oldValue,
                       getDisplayName());
  }

  public Icon getIcon() {
    // Builds the icon from the path on first request and keeps it until setIcon or setIconPath
    // replaces it; with no path it returns whatever was set directly, possibly null.
    if ((iconPath != null) && (icon == null)) {
      this.icon = LazyIcon.createIcon(iconPath);
    }
    return icon;
  }

  public void setIcon(Icon icon) {
    // Reading the old value may itself load an icon from the current path. Clearing iconPath keeps
    // getIcon from rebuilding over the new icon, and it also means a directly set icon has no path
    // to externalize.
    Icon oldValue = getIcon();
    this.iconPath = null;
    this.icon = icon;
    firePropertyChange(PROPERTYNAME_ICON, oldValue, getIcon());
  }

  public String getIconPath() {
    return iconPath;
  }

  public void setIconPath(String iconPath) {
    // Dropping the cached icon makes the getIcon call for the new value build the icon from the
    // new path right away.
    Icon oldValue = getIcon();
    this.iconPath = iconPath;
    this.icon = null;
    firePropertyChange(PROPERTYNAME_ICON, oldValue, getIcon());
  }

  public String getHelpID() {
    return helpID;
  }

  public void setHelpID(String helpID) {
    String oldValue = getHelpID();
    this.helpID = helpID;
    firePropertyChange(PROPERTYNAME_HELP_ID, oldValue, getHelpID());
  }

  public DisplayProperties clone() {
    return (DisplayProperties)super.clone();
  }

  public int hashCode() {
    // Uses only the display name, which equals also compares, so equal objects hash alike.
    return (displayName != null) ? displayName.hashCode() : 0;
  }

  public boolean equals(Object obj) {
    // Because instanceof is used, subclass instances can compare equal. The icon object is
    // ignored, so two instances with different directly set icons and no path are equal.
    if (!(obj instanceof DisplayProperties)) {
      return false;
    }

    DisplayProperties other = (DisplayProperties)obj;
    return ((displayName == other.displayName) || ((displayName != null) && displayName.equals(other.displayName))) &&
           ((description == other.description) || ((description != null) && description.equals(other.description))) &&
           ((iconPath == other.iconPath) || ((iconPath != null) && iconPath.equals(other.iconPath))) &&
           ((helpID == other.helpID) || ((helpID != null) && helpID.equals(other.helpID)));
  }

  public void readExternal(ObjectInput in) throws IOException,
                                                  ClassNotFoundException {
    // Field order must match writeExternal; the icon is not read and is rebuilt from iconPath on
    // demand.
    displayName = SerialUtils.readString(in);
    description = SerialUtils.readString(in);
    iconPath = SerialUtils.readString(in);
    helpID = SerialUtils.readString(in);
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    SerialUtils.writeString(out, displayName);
    SerialUtils.writeString(out, description);
    SerialUtils.writeString(out, iconPath);
    SerialUtils.writeString(out, helpID);
  }
}
