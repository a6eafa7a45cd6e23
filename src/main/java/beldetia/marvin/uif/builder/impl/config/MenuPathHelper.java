/*
 * Resolves slash-separated paths to items in a GUIRegistry and classifies them. The first segment
 * picks the root: menubar, popup or toolbar. For popup and toolbar, the second segment names which
 * popup or toolbar to use. The remaining segments walk nested groups by item id.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

class MenuPathHelper {

    public static final String ROOT_PATH = "";
    public static final String MENUBAR_PATH = "menubar";
    public static final String POPUP_PATH = "popup";
    public static final String TOOLBAR_PATH = "toolbar";


    private MenuPathHelper() {
    }


    public static boolean isMenubar(String path) {
        return MENUBAR_PATH.equals(path);
    }

    public static boolean isToolBar(String path) {
        return isTopLevelGroup(TOOLBAR_PATH, path);
    }

    public static boolean isPopup(String path) {
        return isTopLevelGroup(POPUP_PATH, path);
    }

    /**
     * True only for exactly two segments: "toolbar/main" passes, while "toolbar" and
     * "toolbar/main/x" do not.
     */
    private static boolean isTopLevelGroup(String groupID, String path) {
        String id = getID(path);
        String remainder = getChildPath(path);
        return groupID.equals(id) &&
               (remainder != null) &&
               (getChildPath(remainder) == null);
    }

    public static ItemGroup findGroup(GUIRegistry registry, String path) {
        Item result = findItem(registry, path);
        return (result instanceof ItemGroup) ? (ItemGroup) result : null;
    }

    /**
     * For "menubar/file/open", the menu bar is searched for "file" and then "open". For
     * "popup/ctx/edit", the popup named "ctx" is searched for "edit". Any other first segment
     * gives null.
     */
    public static Item findItem(GUIRegistry registry, String path) {
        String id = getID(path);
        String remainder = getChildPath(path);

        if (id.equals(MENUBAR_PATH)) {
            return find(registry.getMenuBar(), remainder);
        }

        String subID = getID(remainder);
        if (id.equals(POPUP_PATH)) {
            return find(registry.getPopup(subID), getChildPath(remainder));
        } else if (id.equals(TOOLBAR_PATH)) {
            return find(registry.getToolBar(subID), getChildPath(remainder));
        }

        return null;
    }


    private static Item find(ItemGroup group, String path) {
        if (group == null) {
            return null;
        }

        // A null or empty remainder means the path ends here, so "menubar" alone and "menubar/"
        // both return the menu bar group.
        if ((path == null) || (path.length() == 0)) {
            return group;
        }

        String id = getID(path);
        String remainder = getChildPath(path);

        Item item = group.getItem(id);
        if (remainder == null) {
            return item;
        }

        // An intermediate segment that names a non-group item stops the walk with null.
        return (item instanceof ItemGroup) ? find((ItemGroup) item, remainder) : null;
    }

    private static String getID(String path) {
        if (path == null) {
            return null;
        }

        int idx = path.indexOf('/');
        return (idx != -1) ? path.substring(0, idx) : path;
    }

    private static String getChildPath(String path) {
        if (path == null) {
            return null;
        }

        // Only the first slash splits: for "a/b/c", getID returns "a" and getChildPath returns
        // "b/c". A path with no slash has no child path.
        int idx = path.indexOf('/');
        return (idx != -1) ? path.substring(idx + 1) : null;
    }
}
