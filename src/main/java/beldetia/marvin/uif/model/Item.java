/*
 * Contract for a node in an item tree, as AbstractItem implements it: an observable, cloneable
 * element with an ID, visibility, display properties and a parent group, whose property names
 * label its change events.
 */
package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.PublicCloneable;
import beldetia.marvin.uif.util.bean.Observable;

public interface Item extends Observable, PublicCloneable<Item> {

  public static final String PROPERTYNAME_VISIBLE = "visible";
  public static final String PROPERTYNAME_PARENT = "parent";

  public ItemGroup getParent();

  public void setParent(ItemGroup parent);

  public String getID();

  public boolean isVisible();

  public void setVisible(boolean visible);

  public DisplayProperties getDisplayProperties();

  public boolean isSeparator();
}
