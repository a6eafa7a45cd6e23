/*
 * Event from a GUIRegistry that carries the item group concerned; getRegistry casts the event
 * source back to the registry.
 */
package beldetia.marvin.uif.model;

import java.util.EventObject;

public class RegistryEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  private ItemGroup group;

  public RegistryEvent(GUIRegistry source, ItemGroup group) {
    super(source);
    this.group = group;
  }

  public GUIRegistry getRegistry() {
    return (GUIRegistry)getSource();
  }

  public ItemGroup getGroup() {
    return group;
  }
}
