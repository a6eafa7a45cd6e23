/*
 * Contract for a registry describing one UI layout: a menu bar, popup groups and toolbar groups
 * each looked up by ID, plus its own ID, a parent ID, a display name and a large-icon flag. It
 * reports bean property changes and registry changes to separate kinds of listener, and can be
 * cloned and externalized.
 */
package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.PublicCloneable;

import java.beans.PropertyChangeListener;
import java.io.Externalizable;

public interface GUIRegistry extends PublicCloneable<GUIRegistry>,
                                     Externalizable {

  public String getID();

  public void setID(String id);

  public String getParentID();

  public void setParentID(String parentID);

  public String getDisplayName();

  public void setDisplayName(String displayName);

  public boolean getUseLargeIcons();

  public void setUseLargeIcons(boolean useLargeIcons);

  public void addPropertyChangeListener(PropertyChangeListener listener);

  public void removePropertyChangeListener(PropertyChangeListener listener);

  public void addRegistryListener(RegistryListener listener);

  public void removeRegistryListener(RegistryListener listener);

  public RegistryListener[] getRegistryListeners();

  // ~ Menu ---------------------------------------------------------------------------------------

  public ItemGroup getMenuBar();

  public void setMenuBar(ItemGroup menuBar);

  // ~ Popup --------------------------------------------------------------------------------------

  public ItemGroup getPopup(String id);

  public void addPopup(ItemGroup popup);

  public void removePopup(String id);

  public String[] getPopupIDs();

  // ~ Toolbars -----------------------------------------------------------------------------------

  public ToolBarGroup getToolBar(String id);

  public void addToolBar(ToolBarGroup toolBar);

  public void removeToolBar(String id);

  /**
   * IDHelper.createUniqueCustomToolBarID treats the IDs returned here as taken when making a new
   * custom toolbar ID.
   */
  public String[] getToolBarIDs();
}
