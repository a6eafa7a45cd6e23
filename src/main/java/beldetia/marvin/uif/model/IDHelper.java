/*
 * Static helpers that make unused IDs by handing a fixed prefix and the set of taken IDs to
 * Utils.createUniqueID, and that recognize custom toolbar IDs by their prefix.
 */
package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class IDHelper {

  private static final String SEPARATOR_PREFIX = "Separator-";
  private static final String CUSTOM_MENU_PREFIX = "CustomMenu-";
  private static final String CUSTOM_TOOLBAR_PREFIX = "CustomToolbar-";

  private IDHelper() {}

  private static Set<String> collectIDs(ItemGroup group) {
    // Only direct children are collected, so an ID used deeper in a nested group does not count as
    // taken.
    Set<String> result = new HashSet<String>(group.getItemCount());
    for (int i = 0; i < group.getItemCount(); i++) {
      result.add(group.getItem(i).getID());
    }
    return result;
  }

  public static String createUniqueSeparatorID(ItemGroup group) {
    return Utils.createUniqueID(SEPARATOR_PREFIX, collectIDs(group));
  }

  public static String createUniqueCustomMenuID(ItemGroup group) {
    return Utils.createUniqueID(CUSTOM_MENU_PREFIX, collectIDs(group));
  }

  public static String createUniqueCustomToolBarID(GUIRegistry registry) {
    return Utils.createUniqueID(CUSTOM_TOOLBAR_PREFIX,
                                Arrays.asList(registry.getToolBarIDs()));
  }

  public static boolean isCustomToolBarID(String id) {
    // A null ID throws NullPointerException.
    return id.startsWith(CUSTOM_TOOLBAR_PREFIX);
  }
}
