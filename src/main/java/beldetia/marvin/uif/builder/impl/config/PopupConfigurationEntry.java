package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import lombok.SneakyThrows;

/**
 * Configuration entry that sets or resets a popup menu.
 */
public class PopupConfigurationEntry implements ConfigurationEntry, Externalizable {
    /**
     * The stream format writes basedOn before popup; both methods must keep that order.
     */
    private static final long serialVersionUID = 0L;

    private ItemGroup popup;
    private String  basedOn;
    
    /**
     * Empty constructor needed by Externalizable.
     */
    public PopupConfigurationEntry() {
        // Use readExternal to restore the object
    }
    
    /**
     * Creates a new popup configuration entry with the specified parameters.
     * 
     * @param popup The popup the entry creates.
     */
    public PopupConfigurationEntry(ItemGroup popup) {
        this(popup, null);
    }

    /**
     * Creates a new popup configuration entry with the specified parameters.
     * 
     * @param popup the popup the entry creates.
     * @param basedOn the ID of the popup the new one is based on.
     */
    public PopupConfigurationEntry(ItemGroup popup, String basedOn) {
        this.popup = popup;
        this.basedOn = basedOn;
    }
    
    //-------------------------------------------------------------------------
    // Accessors
    //-------------------------------------------------------------------------

    /**
     * Gets the popup the configuration entry changes.
     * 
     * @return the popup the configuration entry changes.
     */
    public ItemGroup getPopup() {
        return popup;
    }
    
    /**
     * Sets the popup the configuration entry changes.
     * 
     * @param popup the popup to set.
     */
    public void setPopup(ItemGroup popup) {
        this.popup = popup;
    }

    //-------------------------------------------------------------------------
    // ConfigurationEntry methods
    //-------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    @SneakyThrows
    public void apply(GUIRegistry registry) {
        // Works on a clone so that applying the entry, including merging in parent items, never
        // changes the stored popup and the entry can be applied again.
        ItemGroup entry = (ItemGroup) popup.clone();
        if (basedOn != null) {
            ItemGroup parent = registry.getPopup(basedOn);
            if (parent != null) {
                // Walks the parent from the last item to the first and inserts at 0, so the
                // inherited items keep the parent's order and sit in front of the popup's own
                // items. Example: parent [a,b], popup [x] gives [a,b,x].
                for (int i = parent.getItemCount() - 1; i >= 0; i--) {
                    Item item = parent.getItem(i);
                    // An item whose ID the popup already has is not copied, so the popup's own
                    // version overrides the parent's.
                    if (entry.indexOf(item.getID()) == -1) {
                        entry.add(item.clone(), 0);
                    }
                }
            }
            else {
                // A missing parent is only reported; the popup is still added without inherited
                // items.
                System.err.println("Missing parent for popup " + entry.getID());
            }
        }
        registry.addPopup(entry);
    }

    //-------------------------------------------------------------------------
    // Object methods
    //-------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        return popup != null ? popup.hashCode() : 0;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof PopupConfigurationEntry)) {
            return false;
        }
        PopupConfigurationEntry other = (PopupConfigurationEntry) obj;
        return (popup == other.popup || 
                    (popup != null && popup.equals(other.popup)))
            && (basedOn == other.basedOn || 
                    (basedOn != null && basedOn.equals(other.basedOn)));
    }

    //-------------------------------------------------------------------------
    // Externalizable methods
    //-------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void readExternal(ObjectInput in)
                throws IOException, ClassNotFoundException {
        // Must read in writeExternal's order: basedOn first, then the popup object.
        basedOn = SerialUtils.readString(in);
        popup = (ItemGroup) SerialUtils.readObject(in);
    }
    
    /**
     * {@inheritDoc}
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeString(out, basedOn);
        SerialUtils.writeObject(out, popup);
    }
}
