/*
 * Describes one "add items at a path" step of a GUI configuration and applies it to a GUIRegistry.
 * apply picks a target from the path. The empty path replaces the menu bar, and the popup and
 * toolbar paths register top-level groups. Any other path is resolved through MenuPathHelper to a
 * group, and the items are inserted there at the start or the end. The path, anchor and item list
 * are also written to and read from object streams.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AddConfigurationEntry implements ConfigurationEntry, Externalizable {
    private static final long serialVersionUID = 0L;

    public static final String ANCHOR_START_VALUE = "start";
    public static final String ANCHOR_END_VALUE = "end";

    private String path;
    private List<Item> items;
    private String anchor;

    public AddConfigurationEntry() {
    }

    public AddConfigurationEntry(String path, String anchor) {
        this(path, new ArrayList<Item>(), anchor);
    }

    public AddConfigurationEntry(String path, List<Item> items) {
        this(path, items, null);
    }

    public AddConfigurationEntry(String path, List<Item> items, String anchor) {
        this.path = path;
        // The given list is copied, so later changes to the caller's list do not reach this entry.
        this.items = new ArrayList<Item>(items);
        this.anchor = anchor;
    }


    @Override
    public void apply(GUIRegistry registry) {
        // An entry with no items does nothing beyond printing a message.
        if (items.isEmpty()) {
            System.err.println("Empty <add> configuration entry for.");
            return;
        }

        // In each branch, items of the wrong type for the chosen target are skipped without a
        // message.
        if (path.length() == 0) {
            setMenuBar(registry);
        } else if (MenuPathHelper.POPUP_PATH.equals(path)) {
            addPopups(registry);
        } else if (MenuPathHelper.TOOLBAR_PATH.equals(path)) {
            addToolBars(registry);
        } else {
            // A path that does not resolve to a group yields null, and addToGroup then does
            // nothing.
            addToGroup(MenuPathHelper.findGroup(registry, path));
        }
    }

    public String getPath() {
        return path;
    }

    public List<Item> getItems() {
        return Collections.unmodifiableList(items);
    }

    public void addAll(Collection<Item> items) {
        this.items.addAll(items);
    }

    public void addItem(Item item) {
        items.add(item);
    }

    public String getAnchor() {
        return anchor;
    }


    private void addToGroup(ItemGroup group) {
        if (group == null) {
            return;
        }

        // Inserting at consecutive indices keeps the items in their listed order. For a group of 4
        // items and 2 new items, appending puts them at 4 and 5. A start anchor puts them at 0 and
        // 1, which pushes the old items back.
        int pos = isAppend() ? group.getItemCount() : 0;
        for (int i = 0; i < items.size(); ++i) {
            group.add(items.get(i), pos + i);
        }
    }

    private void addPopups(GUIRegistry registry) {
        for (Item item : items) {
            if (item instanceof ItemGroup) {
                registry.addPopup((ItemGroup) item);
            }
        }
    }

    private void addToolBars(GUIRegistry registry) {
        for (Item item : items) {
            if (item instanceof ToolBarGroup) {
                registry.addToolBar((ToolBarGroup) item);
            }
        }
    }

    private void setMenuBar(GUIRegistry registry) {
        // Only the first item is used as the menu bar; any further items are ignored.
        Item item = items.get(0);
        if (item instanceof ItemGroup) {
            registry.setMenuBar((ItemGroup) item);
        }
    }

    /**
     * Only ANCHOR_START_VALUE inserts at the front; "end", null or any other anchor appends.
     */
    private boolean isAppend() {
        return !ANCHOR_START_VALUE.equals(anchor);
    }


    @Override
    public int hashCode() {
        // Only path feeds the hash; equals also compares anchor and items, which keeps the two
        // consistent.
        return (path != null) ? path.hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AddConfigurationEntry)) {
            return false;
        }

        AddConfigurationEntry other = (AddConfigurationEntry) obj;
        return  ((path == other.path) || ((path != null) && path.equals(other.path))) &&
                ((anchor == other.anchor) || ((anchor != null) && anchor.equals(other.anchor))) &&
                ((items == other.items) || ((items != null) && items.equals(other.items)));
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        path = SerialUtils.readString(in);
        anchor = SerialUtils.readString(in);
        items = SerialUtils.readList(in, Item.class);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, path);
        SerialUtils.writeString(out, anchor);
        SerialUtils.writeCollection(out, items);
    }
}
