/*
 * Presents the items of a Swing list model as a two-column table: a Boolean visibility checkbox
 * and the item itself. Rows come from the wrapped list model through getRow. Editing a row writes
 * the checkbox value back to the item with setVisible, then fires a row update so the table
 * repaints that row.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.util.swing.AbstractTableAdapter;

import javax.swing.ListModel;

public class ItemTableAdapter extends AbstractTableAdapter {

  public ItemTableAdapter(ListModel delegate) {
    super(delegate, new String[] {"Visible", "Label"});
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    switch (columnIndex) {
      case 0:
        return Boolean.class;
      case 1:
        return Item.class;
    }
    return Object.class;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    Item item = (Item) getRow(rowIndex);
    return item != null && !item.isSeparator();
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    Item item = (Item) getRow(rowIndex);
    if (item == null) {
      return null;
    }
    switch (columnIndex) {
      case 0:
        // Separators have no visibility, so column 0 yields null and their checkbox cell is left
        // blank.
        return item.isSeparator() ? null : item.isVisible();
      case 1:
        return item;
    }
    return null;
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    Item item = (Item) getRow(rowIndex);
    item.setVisible(((Boolean) aValue).booleanValue());
    fireTableRowsUpdated(rowIndex, rowIndex);
  }

}
