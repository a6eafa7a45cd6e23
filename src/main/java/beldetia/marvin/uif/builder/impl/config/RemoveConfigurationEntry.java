package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *  Configuration entry that removes an item from the UI. 
 */
public class RemoveConfigurationEntry implements ConfigurationEntry, Externalizable {
    /**
     * The stream format is the path string only.
     */
    private static final long serialVersionUID = 0L;

    private String path;

    /**
     * Empty constructor needed by Externalizable.
     */
    public RemoveConfigurationEntry() {
        // Use readExternal to restore the object
    }
    
    /**
     * Creates a new remove configuration entry with the specified parameters.
     * 
     * @param path the path of the removed item.
     */
    public RemoveConfigurationEntry(String path) {
        this.path = path;
    }

    //-------------------------------------------------------------------------
    // Accessors
    //-------------------------------------------------------------------------
    
    /**
     * Gets the path of the removed item.
     * 
     * @return the path of the removed item.
     */
    public String getPath() {
        return path;
    }

    //-------------------------------------------------------------------------
    // ConfigurationEntry methods
    //-------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void apply(GUIRegistry registry) {
        // When the path is "menubar", the menu bar is cleared first; the path is then still looked
        // up like any other path.
        if ("menubar".equals(path)) {
            registry.setMenuBar(null);
        }
        
        Item item = MenuPathHelper.findItem(registry, path);
        if (item == null) {
            return;
        }
        
        // Toolbars and popups are removed from the registry by ID. Other items are detached from
        // their parent, and an item with no parent is left in place.
        if (MenuPathHelper.isToolBar(path)) {
            registry.removeToolBar(item.getID());
        } else if (MenuPathHelper.isPopup(path)) {
            registry.removePopup(item.getID());
        } else {
            if (item.getParent() != null) {
                item.getParent().remove(item);
            }
        }
    }
    
    //-------------------------------------------------------------------------
    // Object methods
    //-------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // Hash and equality both depend only on path.
        return path != null ? path.hashCode() : 0;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof RemoveConfigurationEntry)) {
            return false;
        }
        
        RemoveConfigurationEntry other = (RemoveConfigurationEntry) obj;
        return (path == other.path || (path != null && path.equals(other.path)));
    }

    //-------------------------------------------------------------------------
    // Externalizable methods
    //-------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        
        path = SerialUtils.readString(in);
    }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, path);
    }
}
