/*
 * Renders an Item in a list or combo box as its menu path, joining the parsed display names from
 * the topmost shown ancestor down to the item with " | ". The root is left out unless the
 * two-argument constructor asks for it.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.dialog.model.PropertiesProvider;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class MenuPathRenderer implements ListCellRenderer {

  private ListCellRenderer delegate;
  private PropertiesProvider provider;
  private boolean includeRoot;


  public MenuPathRenderer(PropertiesProvider provider) {
    this(provider, false);
  }

  public MenuPathRenderer(PropertiesProvider provider, boolean includeRoot) {
    this.provider = provider;
    delegate = new DefaultListCellRenderer();
    this.includeRoot = includeRoot;
  }


  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index,
      boolean isSelected, boolean cellHasFocus) {
    StringBuilder buffer = new StringBuilder();
    getName(buffer, (Item) value);
    return delegate.getListCellRendererComponent(list, buffer.toString(), index, isSelected, cellHasFocus);
  }

  /**
   * Recurses to the parent first, so ancestors land at the front of the buffer. For example, C
   * under B under root A gives "B | C", or "A | B | C" when includeRoot is set. A null value
   * yields an empty string.
   */
  private void getName(StringBuilder buffer, Item item) {
    if (item == null || (item.getParent() == null && !includeRoot)) {
      // null item, or a root that is not shown.
      return;
    }
    getName(buffer, item.getParent());
    if (buffer.length() != 0) {
      buffer.append(" | ");
    }
    DisplayProperties properties = provider.getProperties(item);
    buffer.append(LabelInfo.parse(properties.getDisplayName()).getName());
  }

}
