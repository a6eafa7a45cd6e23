/*
 * Lets a JList hold Category objects directly while showing each one's display name in the default
 * renderer's look.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.action.Category;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List renderer showing a category by its display name.
 */
public class CategoryRenderer extends DefaultListCellRenderer {

  private static final long serialVersionUID = 1L;

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index,
      boolean isSelected, boolean cellHasFocus) {
    // Other values pass through unchanged, so the default renderer shows their text, or an empty
    // cell for null.
    Object text = value instanceof Category ? ((Category) value).getDisplayName() : value;
    return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
  }
}
