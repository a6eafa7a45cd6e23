package beldetia.marvin.uif.module.support;

import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.DefaultToolbarGroup;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.RegistryEvent;
import beldetia.marvin.uif.model.RegistryListener;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;

/**
 * Registry of the menubar, toolbar and popup item groups of one window, keyed by group ID.
 * Listeners hear of every group added or removed. Equality and hashing go by content, not by
 * identity.
 */
public class DefaultGUIRegistry extends Model implements GUIRegistry {

    /** Serial version UID */
    private static final long serialVersionUID = 0L;
    
    /** Use large icons in toolbars */
    private boolean useLargeIcons;
    /** ID of this registry */
    private String id;
    /** ID of the parent (or null if this is a top-level registry) */
    private String parentID;
    /** Display name of this registry */
    private String name;
    /** Container groups placed as toolbars in the target window */
    private Map<String, ToolBarGroup> toolBars;
    /** Container groups placed as contextual popup menu content */
    private Map<String, ItemGroup> popups;
    /** Container group placed as the menubar of the target window */
    private ItemGroup menuBar;
    /** Stores all listeners registered on this instance */
    private EventListenerList listenerList;

    /** Creates new instance of DefaultGUIRegistry */
    public DefaultGUIRegistry() {
        this(null);
    }

    /** Creates new instance of DefaultGUIRegistry */
    public DefaultGUIRegistry(String id) {
        // The ID may be null. Popups and toolbars start empty, there is no menubar, and large
        // icons are on by default.
        this.id = id;
        this.parentID = null;
        popups = new HashMap<String, ItemGroup>();
        toolBars = new HashMap<String, ToolBarGroup>();
        listenerList = new EventListenerList();
        useLargeIcons = true;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public void setID(String id) {
        this.id = id;
    }

    @Override
    public String getParentID() {
        return parentID;
    }

    @Override
    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public void setDisplayName(String name) {
        this.name = name;
    }


    @Override
    public ItemGroup getMenuBar() {
        return menuBar;
    }

    @Override
    public void setMenuBar(ItemGroup menuBar) {
        // Setting an equal group fires nothing. Otherwise any old menubar is first cleared and
        // reported as removed, then the new one is stored and reported as added.
        if (Utils.equals(this.menuBar, menuBar)) return;
        if (this.menuBar != null) {
            ItemGroup oldMenuBar = this.menuBar;
            // The field is cleared before the removal event, so listeners see no menubar while
            // handling it.
            this.menuBar = null;
            fireMenuBarRemoved(oldMenuBar);
        }
        this.menuBar = menuBar;
        if (menuBar != null) fireMenuBarAdded(this.menuBar);
    }

    @Override
    public ItemGroup getPopup(String id) {
        return popups.get(id);
    }

    @Override
    public void addPopup(ItemGroup popup) {
        // Popup IDs must be unique. A second popup with a registered ID throws and leaves the
        // first in place. A null group fails with a NullPointerException when its ID is read.
        if (getPopup(popup.getID()) != null) {
            throw new IllegalArgumentException("Popup with "+popup.getID()+" " +
                    "id already registered!");
        }
        popups.put(popup.getID(), popup);
        firePopupAdded(popup);
    }

    @Override
    public void removePopup(String id) {
        // Removing an unknown ID is a no-op and fires no event.
        ItemGroup group = getPopup(id);
        if (group != null) {
            popups.remove(id);
            firePopupRemoved(group);
        }
    }

    @Override
    public ToolBarGroup getToolBar(String id) {
        return toolBars.get(id);
    }

    @Override
    public void removeToolBar(String id) {
        ItemGroup group = getToolBar(id);
        if (group != null) {
            toolBars.remove(id);
            fireToolBarRemoved(group);
        }
    }

    @Override
    public void addToolBar(ToolBarGroup toolBar) {
        // Toolbar IDs must be unique. A duplicate throws before the map changes, so no event is
        // fired.
        if (getToolBar(toolBar.getID()) != null) {
            throw new IllegalArgumentException("ToolBar with "+toolBar.getID()+" " +
                    "id already registered!");
        }
        toolBars.put(toolBar.getID(), toolBar);
        fireToolBarAdded(toolBar);
    }

    @Override
    public GUIRegistry clone() {
        try {
            // The shallow copy shares every field. The menubar and each map value are then cloned
            // so edits to the copy stay out of this registry.
            DefaultGUIRegistry result = (DefaultGUIRegistry)super.clone();
            if (menuBar != null) result.menuBar = (ItemGroup)menuBar.clone();
            result.popups = cloneMap(popups);
            result.toolBars = cloneMap(toolBars);
            // Listeners are never carried into a clone. A shared list would make the copy notify
            // this registry's listeners.
            result.listenerList = new EventListenerList();
            return result;
        } catch (Throwable ex) {
            // Clone failures surface unchecked as the original throwable, so clone() need not
            // declare them.
            throw sneakyThrow(ex);
        }
    }

    private static <V extends ItemGroup> Map<String, V>
            cloneMap(Map<String, V> map)
    {
        try {
            Map<String, V> result = new HashMap<String, V>();
            for (String key : map.keySet()) {
                // Keys are shared, since strings are immutable. Each group is cloned and cast back
                // to its own type V.
                result.put(key, (V)map.get(key).clone());
            }
            return result;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Rethrows the given throwable unchanged, without declaring it.
     * @param thrown the throwable to rethrow
     * @return never returns normally
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so any checked throwable leaves here undeclared. The
        // return type only lets callers write "throw sneakyThrow(ex)".
        throw (T) thrown;
    }

    @Override
    public String[] getPopupIDs() {
        // Returns a new array on each call, in hash order. Changing it does not change the
        // registry.
        return popups.keySet().toArray(new String[popups.size()]);
    }

    @Override
    public String[] getToolBarIDs() {
        return toolBars.keySet().toArray(new String[toolBars.size()]);
    }

    /**
     * Notifies listeners that a toolbar group has been added to this registry.
     * @param group the item group that has been added to the toolbars map
     */
    protected void fireToolBarAdded(ItemGroup group) {
        // Listeners are fetched before any are called, so a listener that adds or removes
        // listeners does not disturb this loop.
        RegistryListener[] listeners = listenerList.getListeners(
                RegistryListener.class);
        RegistryEvent e = new RegistryEvent(this, group);
        for (int i=0; i<listeners.length; i++) {
            listeners[i].toolBarAdded(e);
        }
    }
    
    /**
     * Notifies listeners that a toolbar group has been removed from this
     * registry.
     * @param group the item group that has been removed from the toolbars map
     */
    protected void fireToolBarRemoved(ItemGroup group) {
        RegistryListener[] listeners = listenerList.getListeners(
                RegistryListener.class);
        RegistryEvent e = new RegistryEvent(this, group);
        for (int i=0; i<listeners.length; i++) {
            listeners[i].toolBarRemoved(e);
        }
    }

    /**
     * Notifies listeners that a menubar group has been removed from this
     * registry.
     * @param group the item group that has been removed from the menubar
     */
    protected void fireMenuBarRemoved(ItemGroup group) {
        RegistryListener[] listeners = listenerList.getListeners(
                RegistryListener.class);
        RegistryEvent e = new RegistryEvent(this, group);
        for (int i=0; i<listeners.length; i++) {
            listeners[i].menuBarRemoved(e);
        }
    }
    
    /**
     * Notifies listeners that a menubar group has been added to this registry.
     * @param group the item group that is the new menubar
     */
    protected void fireMenuBarAdded(ItemGroup group) {
        RegistryListener[] listeners = listenerList.getListeners(
                RegistryListener.class);
        RegistryEvent e = new RegistryEvent(this, group);
        for (int i=0; i<listeners.length; i++) {
            listeners[i].menuBarAdded(e);
        }
    }

    /**
     * Notifies listeners that a popup group has been added to this registry.
     * @param group the item group that is the new popup
     */
    protected void firePopupAdded(ItemGroup group) {
        RegistryListener[] listeners = listenerList.getListeners(
                RegistryListener.class);
        RegistryEvent e = new RegistryEvent(this, group);
        for (int i=0; i<listeners.length; i++) {
            listeners[i].popupAdded(e);
        }
    }

    /**
     * Notifies listeners that a popup group has been removed from this
     * registry.
     * @param group the item group that has been removed
     */
    protected void firePopupRemoved(ItemGroup group) {
        RegistryListener[] listeners = listenerList.getListeners(
                RegistryListener.class);
        RegistryEvent e = new RegistryEvent(this, group);
        for (int i=0; i<listeners.length; i++) {
            listeners[i].popupRemoved(e);
        }
    }

    @Override
    public void addRegistryListener(RegistryListener l) {
        listenerList.add(RegistryListener.class, l);
    }

    @Override
    public void removeRegistryListener(RegistryListener l) {
        listenerList.remove(RegistryListener.class, l);
    }

    @Override
    public RegistryListener[] getRegistryListeners() {
        return listenerList.getListeners(RegistryListener.class);
    }

    /**
     * Returns whether large or small icons are used in toolbars.
     * @return true if large icons should be used, false if small ones
     */
    public boolean getUseLargeIcons() {
        return useLargeIcons;
    }

    @Override
    public int hashCode() {
        // Hashes only the ID, which equals() also compares. Registries that are equal therefore
        // hash the same.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares ID, parent ID, name, menubar and the two group maps. The large-icon flag and
        // the listeners are left out.
        if (!(obj instanceof DefaultGUIRegistry)) return false;
        DefaultGUIRegistry other = (DefaultGUIRegistry)obj;
        return (id == other.id ||
                        (id != null && id.equals(other.id))) &&
                (parentID == other.parentID ||
                        (parentID != null && parentID.equals(other.parentID))) &&
                (name == other.name ||
                        (name != null && name.equals(other.name))) &&
                (menuBar == other.menuBar ||
                        (menuBar != null && menuBar.equals(other.menuBar))) &&
                (popups == other.popups ||
                        (popups != null && popups.equals(other.popups))) &&
                (toolBars == other.toolBars ||
                        (toolBars != null && toolBars.equals(other.toolBars)));
    }

    /**
     * Sets whether large or small icons are used in toolbars.
     * @param useLargeIcons true if large icons should be used, false if small
     * ones
     */
    public void setUseLargeIcons(boolean useLargeIcons) {
        // An unchanged value fires no property change event.
        if (getUseLargeIcons() == useLargeIcons) return;
        boolean oldValue = getUseLargeIcons();
        this.useLargeIcons = useLargeIcons;
        
        firePropertyChange("useLargeIcons", oldValue, getUseLargeIcons());
    }

    @Override
    public  void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // Fields are read in exactly the order writeExternal writes them. Any change to one method
        // must be made in the other.
        id = SerialUtils.readString(in);
        parentID = SerialUtils.readString(in);
        name = SerialUtils.readString(in);
        useLargeIcons = in.readBoolean();
        // A true flag means a menubar follows. Any menubar read back is always a DefaultItemGroup.
        if (in.readBoolean()) {
            DefaultItemGroup group = new DefaultItemGroup();
            group.readExternal(in);
            menuBar = group;
        }
        // The count was written as a single byte, so this reads 0 to 255. writeExternal refuses
        // larger counts. A -1 at end of stream skips the loop.
        int popupCount = in.read();
        for (int i=0; i<popupCount; i++) {
            // Entries go into the existing map under the stored key, so reading into a registry
            // that already has groups merges them.
            String id = in.readUTF();
            DefaultItemGroup group = new DefaultItemGroup();
            group.readExternal(in);
            popups.put(id, group);
        }
        int toolbarCount = in.read();
        for (int i=0; i<toolbarCount; i++) {
            String id = in.readUTF();
            DefaultToolbarGroup group = new DefaultToolbarGroup();
            group.readExternal(in);
            toolBars.put(id, group);
        }
    }

    @Override
    public  void writeExternal(ObjectOutput out)  throws IOException {
        // Strings go through SerialUtils, which is written to accept null IDs and names.
        SerialUtils.writeString(out, id);
        SerialUtils.writeString(out, parentID);
        SerialUtils.writeString(out, name);
        out.writeBoolean(useLargeIcons);
        // A presence flag comes before the optional menubar so the reader knows whether to expect
        // one.
        out.writeBoolean(menuBar != null);
        if (menuBar != null) {
            ((DefaultItemGroup)menuBar).writeExternal(out);
        }
        // The size is written as a single byte, so more than 255 groups cannot be stored. It must
        // match the single-byte read in readExternal.
        if (popups.size() > 255 || toolBars.size() > 255) {
            throw new IOException("Too many popups or toolbars to serialize");
        }
        out.write(popups.size());
        for (String id : popups.keySet()) {
            out.writeUTF(id);
            ((DefaultItemGroup)popups.get(id)).writeExternal(out);
        }
        out.write(toolBars.size());
        for (String id : toolBars.keySet()) {
            out.writeUTF(id);
            ((DefaultToolbarGroup)toolBars.get(id)).writeExternal(out);
        }
    }
}
