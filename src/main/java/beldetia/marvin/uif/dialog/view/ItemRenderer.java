package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.action.GUIDefaults;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.dialog.model.PropertiesProvider;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.util.swing.NullIcon;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a menu or toolbar item, in a list or a table, with its icon and name; a separator is
 * shown as a line.
 */
public class ItemRenderer implements ListCellRenderer, TableCellRenderer {

  private final PropertiesProvider provider;
  private final DefaultListCellRenderer listDelegate = new DefaultListCellRenderer();
  private final DefaultTableCellRenderer tableDelegate = new DefaultTableCellRenderer();
  private final JSeparator separator = new JSeparator();

  public ItemRenderer(PropertiesProvider provider) {
    this.provider = provider;
  }

  private String getText(Item item) {
    DisplayProperties properties = provider.getProperties(item);
    String name = LabelInfo.parse(properties.getDisplayName()).getName();
    // When the display name has no name part, the item's ID is shown instead.
    if (name == null) {
      name = item.getID();
    }
    return name;
  }

  /**
   * Items without an icon, and empty cells, get a blank one, so that the names line up and an
   * empty cell has the height of a row.
   */
  private Icon getIcon(Item item) {
    Icon icon = item != null ? provider.getProperties(item).getIcon() : null;
    return icon != null ? icon
        : new NullIcon(GUIDefaults.getDefaultMenuIconSize(), GUIDefaults.getDefaultMenuIconSize());
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index,
      boolean isSelected, boolean cellHasFocus) {
    // The model must hold Items or null. Any other value throws ClassCastException.
    Item item = (Item) value;
    // One JSeparator serves every separator row, since renderers only paint the component they
    // return.
    if (item != null && item.isSeparator()) {
      return separator;
    }
    Component result = listDelegate.getListCellRendererComponent(list,
        item != null ? getText(item) : null, index, isSelected, cellHasFocus);
    // Set after the delegate call, because the delegate clears the icon for values that are not
    // Icons. Set on every call, so no icon carries over from the previous cell.
    listDelegate.setIcon(getIcon(item));
    return result;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    Item item = (Item) value;
    if (item != null && item.isSeparator()) {
      return separator;
    }
    Component result = tableDelegate.getTableCellRendererComponent(table,
        item != null ? getText(item) : null, isSelected, hasFocus, row, column);
    // The delegate is reused for every cell, so the icon is set each time to avoid showing a stale
    // one.
    tableDelegate.setIcon(getIcon(item));
    return result;
  }
}
