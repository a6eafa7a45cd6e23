package beldetia.marvin.uif.model;

import java.util.EventListener;

/**
 * Receives the top-level groups added to or removed from a {@link GUIRegistry}.
 */
public interface RegistryListener extends EventListener {

  /**
   * Added and removed come in pairs for each kind of top-level group, so a listener handles all
   * six.
   */
  public void popupAdded(RegistryEvent e);

  public void popupRemoved(RegistryEvent e);

  public void toolBarAdded(RegistryEvent e);

  public void toolBarRemoved(RegistryEvent e);

  public void menuBarAdded(RegistryEvent e);

  public void menuBarRemoved(RegistryEvent e);
}
