/*
 * Turns between Swing Action values and DisplayProperties. getProperties starts from the action
 * registered under the item's id and then overlays the item's own non-null icon, name and
 * description. The static configure writes properties back onto an Action, parsing the display
 * name with LabelInfo first.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;

import javax.swing.Action;
import javax.swing.Icon;

public class PropertiesHelper implements PropertiesProvider {

    private ActionRegistry registry;

    public PropertiesHelper(ActionRegistry registry) {
        this.registry = registry;
    }

    public static void configure(Action action, DisplayProperties properties) {
        LabelInfo.parse(properties.getDisplayName()).configure(action);
        action.putValue(Action.SMALL_ICON, properties.getIcon());
        action.putValue(Action.SHORT_DESCRIPTION, properties.getDescription());
    }

    public DisplayProperties getProperties(Item item) {
        // Items with no registered action start from empty properties.
        Action action = registry.getAction(item.getID());
        DisplayProperties result = new DisplayProperties();
        if (action != null) {
            result.setIcon((Icon)action.getValue(Action.SMALL_ICON));
            result.setDescription((String)action.getValue(Action.LONG_DESCRIPTION));
            // The action's label is re-encoded into one string, the same form that configure
            // parses back.
            result.setDisplayName(LabelInfo.parse(action).getEncodedString());
        }
        DisplayProperties displayProperties = item.getDisplayProperties();
        if (displayProperties != null) {
            // Only non-null item values win: an item with a name but no icon keeps the action's
            // icon.
            if (displayProperties.getIcon() != null)
                result.setIcon(displayProperties.getIcon());
            if (displayProperties.getDisplayName() != null)
                result.setDisplayName(displayProperties.getDisplayName());
            if (displayProperties.getDescription() != null)
                result.setDescription(displayProperties.getDescription());
        }
        return result;
    }
}
