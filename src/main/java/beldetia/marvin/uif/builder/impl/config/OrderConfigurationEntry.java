package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Configuration entry that sets the ordering of items inside a group.
 */
public class OrderConfigurationEntry implements ConfigurationEntry, Externalizable {

    /**
     * The stream format is path then order; readExternal and writeExternal must stay in the same
     * sequence.
     */
    private static final long serialVersionUID = 0L;

    private String path;
    private String order;

    /**
     * Empty constructor needed by Externalizable.
     */
    public OrderConfigurationEntry() {
        // Use readExternal to restore the object
    }

    /**
     * Creates a new order configuration entry with the specified parameters.
     * 
     * @param path  the path to the group with changed item order.
     * @param order the new item order in the specified group. The items should be separated with /. 
     */
    public OrderConfigurationEntry(String path, String order) {
        this.path = path;
        this.order = order;
    }

    //-------------------------------------------------------------------------
    // ConfigurationEntry methods
    //-------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void apply(GUIRegistry registry) {
        ItemGroup group = MenuPathHelper.findGroup(registry, path);
        if (group == null) {
            return;
        }
        
        // IDs in the order string that are absent from the group are skipped, and items not listed
        // keep their relative order after the listed ones. Example: group [a,b,c,d], order "c/x/a"
        // gives [c,a,b,d].
        String[] items = order.split("/");
        int current = 0;
        for (int i = 0; i < items.length; i++) {
            int idx = group.indexOf(items[i]);
            if (idx != -1) {
                // current counts only the IDs found, so every found item goes to the next free
                // slot at the front of the group.
                if (idx != current) {
                    group.move(idx, current);
                }
                current++;
            }
        }
    }

    /**
     * Gets the path of the changed group.
     * 
     * @see #OrderConfigurationEntry(String, String)
     * 
     * @return the path of the changed group.
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets the new order of items in the group. The IDs of the items are separated with /.
     * 
     * @see #OrderConfigurationEntry(String, String)
     * 
     * @return the new ordering.
     */
    public String getItemOrder() {
        return order;
    }
    
    //-------------------------------------------------------------------------
    // Object methods
    //-------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // Hashes on path alone; entries for the same group with different orders collide but stay
        // unequal.
        return path != null ? path.hashCode() : 0;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof OrderConfigurationEntry)) {
            return false;
        }
        
        OrderConfigurationEntry other = (OrderConfigurationEntry) obj;
        return (path == other.path || (path != null && path.equals(other.path)))
            && (order == other.order || (order != null && order.equals(other.order)));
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
        order = SerialUtils.readString(in);
    }
    
    /**
     * {@inheritDoc}
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, path);
        SerialUtils.writeString(out, order);
    }    
}
