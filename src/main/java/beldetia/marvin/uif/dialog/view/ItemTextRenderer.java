/*
 * Renders a list cell for an Item as plain text. It asks the provider for the item's display
 * properties, takes the name that LabelInfo parses out of the display name, and hands that string
 * to the default list renderer in place of the item.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.dialog.model.PropertiesProvider;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class ItemTextRenderer extends DefaultListCellRenderer {

  private PropertiesProvider provider;


  public ItemTextRenderer(PropertiesProvider provider) {
    this.provider = provider;
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index,
      boolean isSelected, boolean cellHasFocus) {
    Item item = (Item) value;
    DisplayProperties properties = provider.getProperties(item);
    String name = LabelInfo.parse(properties.getDisplayName()).getName();
    return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
  }

}
