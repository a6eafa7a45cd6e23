/*
 * Compares a default GUIRegistry with a changed one and expresses the difference as a
 * Configuration of entries. compare() records changes to the registry ID, display name and
 * large-icon flag, then runs the menu bar, every toolbar and every popup through the recursive
 * compare method. That method emits remove, add and modify entries and descends into groups. Paths
 * are parent IDs joined with "/" under a root of "" for the menu bar, "toolbar" or "popup". The
 * entries for a group's children go into a nested Configuration that is added to the caller's
 * configuration after the group's own modify entry.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.Styled;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Class comparing two {@link GUIRegistry} instances and returns the difference between them.
 */
public class RegistryComparator {

    /**
     * Baseline registry; each entry produced describes how to turn it into the changed registry
     * held below.
     */
    private GUIRegistry defaultRegistry;
    private GUIRegistry registry;

    /**
     * Creates a new registry comparator class for the specified registries.
     * 
     * @param defaultRegistry the original registry instance.
     * @param registry the changed registry instance. 
     */
    public RegistryComparator(GUIRegistry defaultRegistry, GUIRegistry registry) {
        this.defaultRegistry = defaultRegistry;
        this.registry = registry;
    }

    /**
     * Returns the difference between the two registries in the form of a {@link Configuration}
     * instance. The changes are represented as {@link ConfigurationEntry} instances.
     * 
     * @return the difference between the two registries.
     */
    public Configuration compare() {
        // The result carries the changed registry's ID, and a parent is set only when the two IDs
        // differ.
        Configuration result = new Configuration(registry.getID());

        if (!Utils.equals(registry.getID(), defaultRegistry.getID())) {
            result.setParent(defaultRegistry.getID());
        }
        if (!Utils.equals(registry.getDisplayName(), defaultRegistry.getDisplayName())) {
            result.setDisplayName(registry.getDisplayName());
        }
        if (registry.getUseLargeIcons() != defaultRegistry.getUseLargeIcons()) {
            result.setLargeIcons(registry.getUseLargeIcons());
        }

        compareMenuBars(result);
        compareToolBars(result);
        comparePopups(result);

        return result;
    }
    
    //-------------------------------------------------------------------------
    
    private void compareMenuBars(Configuration result) {
        // The empty root gives menu bar paths no prefix, and it makes a newly added menu bar
        // become a MenuBarEntry in createAddEntry.
        compare("", defaultRegistry.getMenuBar(), registry.getMenuBar(), result);
    }

    private void compareToolBars(Configuration result) {
        // The LinkedHashSet merges both ID lists without duplicates, default order first, so a
        // toolbar present on only one side is still visited and becomes an add or remove entry.
        Collection<String> ids = new LinkedHashSet<String>();
        ids.addAll(Arrays.asList(defaultRegistry.getToolBarIDs()));
        ids.addAll(Arrays.asList(registry.getToolBarIDs()));

        for (String id : ids) {
            compare("toolbar", defaultRegistry.getToolBar(id), registry.getToolBar(id), result);
        }
    }

    private void comparePopups(Configuration result) {
        Collection<String> ids = new LinkedHashSet<String>();
        ids.addAll(Arrays.asList(defaultRegistry.getPopupIDs()));
        ids.addAll(Arrays.asList(registry.getPopupIDs()));

        for (String id : ids) {
            compare("popup", defaultRegistry.getPopup(id), registry.getPopup(id), result);
        }
    }

    //-------------------------------------------------------------------------
    
    private void compare(String root, Item original, Item current, Configuration config) {
        // Four cases: absent from both means nothing, new means add, gone means remove, and a
        // changed class means remove then add instead of a modify entry.
        if (original == null && current == null) {
            // Skip
        } else if (original == null && current != null) {
            createAddEntry(config, root, current);
        } else if (original != null && current == null) {
            config.addEntry(new RemoveConfigurationEntry(getPath(root, original.getID())));
        } else if (original.getClass() != current.getClass()) {
            config.addEntry(new RemoveConfigurationEntry(getPath(root, original.getID())));
            createAddEntry(config, root, current);
        } else {
            // Properties of the group itself are compared before its children, so its modify entry
            // lands in config ahead of the children's work unit.
            compareProperties(root, original, current, config);

            if (original instanceof ItemGroup && current instanceof ItemGroup) {
                compareGroups(root, (ItemGroup) original, (ItemGroup) current, config);
            }
        }
    }

    private void compareGroups(String root, ItemGroup original, ItemGroup current, Configuration config) {
        // Children are addressed under the group's own path, for example "toolbar/main" for a
        // toolbar with ID main.
        String path = getPath(root, current.getID());

        List<String> originalIDs = collectIDs(original);
        List<String> currentIDs = collectIDs(current);

        Collection<String> ids = new LinkedHashSet<String>();
        ids.addAll(originalIDs);
        ids.addAll(currentIDs);

        // Child entries are collected separately and added as one unit only after every child and
        // the order check are done.
        Configuration workUnit = new Configuration(config.getID());
        for (String id : ids) {
            // Iterating the union of IDs means children present in only one group are reached, so
            // both additions and removals are produced.
            compare(path, original.getItem(id), current.getItem(id), workUnit);
        }

        compareOrder(path, originalIDs, currentIDs, workUnit);

        config.add(workUnit);
    }

    private void compareOrder(String path, List<String> originalIDs, List<String> currentIDs, Configuration config) {
        // With fewer than two current children there is no order to record.
        if (currentIDs.size() < 2) {
            return;
        }

        // Drops removed IDs from the original order before comparing. For example, original [a,b]
        // and current [a,b,c] keep [a,b], which differs from [a,b,c], so an order entry "a/b/c" is
        // written.
        List<String> originalOrder = retainAll(originalIDs, currentIDs);
        if (originalOrder.equals(currentIDs)) {
            return;
        }

        // The IDs are joined with "/" because OrderConfigurationEntry.apply splits its order
        // string on "/".
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < currentIDs.size(); i++) {
            if (i != 0) {
                buffer.append("/");
            }
            buffer.append(currentIDs.get(i));
        }

        config.addEntry(new OrderConfigurationEntry(path, buffer.toString()));
    }

    /**
     * Every field stays null unless it changed, and ModifyConfigurationEntry.apply skips null
     * fields, so only real differences are reapplied.
     */
    private void compareProperties(String path, Item original, Item current, Configuration config) {
        DisplayProperties defaultProperties = original.getDisplayProperties();
        DisplayProperties properties = current.getDisplayProperties();

        Boolean visible = null;
        String name = null;
        Integer style = null;
        String iconPath = null;
        String anchor = null;
        Integer row = null;
        Integer index = null;

        // Name and icon are compared only when both items have display properties, otherwise they
        // are left as unchanged.
        if (defaultProperties != null && properties != null) {
            if (!Utils.equals(properties.getDisplayName(), defaultProperties.getDisplayName())){
                name = properties.getDisplayName();
            }
            if (!Utils.equals(properties.getIconPath(), defaultProperties.getIconPath())){
                iconPath = properties.getIconPath();
            }
        }

        if (original.isVisible() != current.isVisible()) {
            // Boxed values let null mean no change, while a value holds the item's new state.
            visible = new Boolean(current.isVisible());
        }
        if (original instanceof Styled && current instanceof Styled) {
            Styled originalStyled = (Styled) original;
            Styled currentStyled = (Styled) current;
            if (originalStyled.getButtonStyle() != currentStyled.getButtonStyle()) {
                style = new Integer(currentStyled.getButtonStyle());
            }
        }
        // Anchor, index and row are checked only when both items are toolbar groups.
        if (original instanceof ToolBarGroup && current instanceof ToolBarGroup) {
            ToolBarGroup originalBar = (ToolBarGroup) original;
            ToolBarGroup currentBar = (ToolBarGroup) current;
            if (!Utils.equals(originalBar.getAnchor(), currentBar.getAnchor())) {
                anchor = currentBar.getAnchor();
            }
            if (originalBar.getIndex() != currentBar.getIndex()) {
                index = new Integer(currentBar.getIndex());
            }
            if (originalBar.getRow() != currentBar.getRow()) {
                row = new Integer(currentBar.getRow());
            }
        }

        // A modify entry is emitted only if at least one property differs.
        if (name != null || iconPath != null || visible != null || style != null || anchor != null || row != null || index != null) {
            config.addEntry(new ModifyConfigurationEntry(getPath(path, current.getID()), name, iconPath, visible, style, anchor, row, index));
        }
    }

    //-------------------------------------------------------------------------
    // Utility methods
    //-------------------------------------------------------------------------

    private static String getPath(String root, String child) {
        // The empty root yields the bare child ID, for example getPath("", "file") gives "file"
        // and getPath("popup", "ctx") gives "popup/ctx".
        return root.length() == 0 ? child : root + "/" + child;
    }

    private static List<String> collectIDs(ItemGroup group) {
        List<String> result = new ArrayList<String>(group.getItemCount());
        for (int i = 0; i < group.getItemCount(); i++) {
            result.add(group.getItem(i).getID());
        }
        return result;
    }

    private static List<String> retainAll(List<String> first, List<String> second) {
        // Works on a copy so the caller's list is untouched, and the result keeps the order of the
        // first list.
        List<String> result = new ArrayList<String>(first);
        result.retainAll(second);
        return result;
    }

    //-------------------------------------------------------------------------

    private static void createAddEntry(Configuration config, String path, Item item) {
        // Toolbar, menu bar and popup entries are added directly because only
        // AddConfigurationEntry instances are merged.
        ConfigurationEntry entry = createAddEntry(path, item);
        if (!(entry instanceof AddConfigurationEntry)) {
            config.addEntry(entry);
            return;
        }

        // Items added under the same parent path are gathered into one existing
        // AddConfigurationEntry instead of producing one entry each.
        AddConfigurationEntry addEntry = findAddEntry(config, path);
        if (addEntry != null) {
            addEntry.addItem(item);
        } else {
            config.addEntry(entry);
        }
    }

    //-------------------------------------------------------------------------

    private static AddConfigurationEntry findAddEntry(Configuration config, String path) {
        // A linear scan that returns the first add entry whose path matches.
        List<ConfigurationEntry> items = config.getEntries();
        for (ConfigurationEntry c : items) {
            if (c instanceof AddConfigurationEntry && ((AddConfigurationEntry) c).getPath().equals(path)) {
                return (AddConfigurationEntry) c;
            }
        }

        return null;
    }

    private static ConfigurationEntry createAddEntry(String path, Item item) {
        // The path here is the parent path, so only top-level items match the root names. Items
        // anywhere else become an AddConfigurationEntry holding a single item.
        if ("toolbar".equals(path)) {
            return new ToolBarEntry((ToolBarGroup) item);
        }
        if ("".equals(path)) {
            return new MenuBarEntry((ItemGroup) item);
        }
        if ("popup".equals(path)) {
            return new PopupConfigurationEntry((ItemGroup) item);
        }

        return new AddConfigurationEntry(path, Collections.singletonList(item));
    }

}
