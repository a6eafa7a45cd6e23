package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.Styled;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.SerialUtils;
import beldetia.marvin.uif.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Configuration entry that modifies item properties.
 */
public class ModifyConfigurationEntry implements ConfigurationEntry, Externalizable {
    /**
     * The field order of writeExternal and readExternal is the stream format; changing either side
     * alone breaks reading stored entries.
     */
    private static final long    serialVersionUID = 0L;

    /**
     * Every property is nullable; null means "leave the item's current value unchanged" when the
     * entry is applied.
     */
    private Boolean           visible;
    private Integer             style;
    private String               path;
    private String               name;
    private String               icon;
    private String             anchor;
    private Integer                row;
    private Integer              index;
    
    /**
     * Creates a new modify configuration entry with the specified parameters.
     * 
     * @param path the path to the modified item.
     * @param name the new display name of the item.
     * @param icon the new display icon of the item.
     * @param visible the new visibility of the item.
     * @param style the new button style of the item.
     * @param anchor the new anchor of the item.
     * @param row the new toolbar row of the item.
     * @param index the new toolbar index of the item.
     */
    public ModifyConfigurationEntry(
            String path,
            String name,
            String icon,
            Boolean visible,
            Integer style,
            String anchor,
            Integer row,
            Integer index) {
        this.visible = visible;
        this.style = style;
        this.path = path;
        this.name = name;
        this.icon = icon;
        this.anchor = anchor;
        this.row = row;
        this.index = index;
    }
    
    /**
     * Empty constructor needed by Externalizable.
     */
    public ModifyConfigurationEntry() {
        // Use readExternal to restore the object
    }

    //-------------------------------------------------------------------------
    // Accessors
    //-------------------------------------------------------------------------

    /**
     * Gets the new display icon.
     * 
     * @return the new display icon.
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Gets the new display name.
     * 
     * @return the new display name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the path of the modified item.
     * 
     * @return the path of the modified item.
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets the new button style.
     * 
     * @return the new button style.
     */
    public Integer getStyle() {
        return style;
    }

    /**
     * Gets the new visibility.
     * 
     * @return the new visibility.
     */
    public Boolean getVisible() {
        return visible;
    }
    
    /**
     * Gets the new anchor.
     * 
     * @return the new anchor.
     */
    public String getAnchor() {
        return anchor;
    }

    /**
     * Gets the new row.
     * 
     * @return the new row.
     */
    public Integer getRow() {
        return row;
    }

    /**
     * Gets the new index.
     * 
     * @return the new index.
     */
    public Integer getIndex() {
        return index;
    }

    //-------------------------------------------------------------------------
    // ConfigurationEntry methods
    //-------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void apply(GUIRegistry registry) {
        // An entry whose path no longer resolves is ignored silently, so a stale configuration
        // does not fail the whole apply.
        Item item = MenuPathHelper.findItem(registry, path);
        if (item == null) {
            return;
        }
        
        // Name and icon are applied only when the item has display properties; the other
        // properties are still applied without them.
        DisplayProperties properties = item.getDisplayProperties();
        if (properties != null) {
            apply(properties);
        }
        
        if (visible != null) {
            item.setVisible(visible.booleanValue());
        }
        
        // A style on an item that is not Styled is dropped without error.
        if (style != null && item instanceof Styled) {
            ((Styled) item).setButtonStyle(style.intValue());
        }
        
        // Anchor, row and index only take effect on toolbar groups; for any other item type they
        // are ignored.
        if (item instanceof ToolBarGroup) {
            ToolBarGroup dockable = (ToolBarGroup) item;
            if(anchor != null) {
                dockable.setAnchor(anchor);
            }
            if(row != null) {
                dockable.setRow(row);
            }
            if(index != null) {
                dockable.setIndex(index);
            }
        }
    }
    
    /**
     * A null name or icon keeps the existing value, so an entry cannot clear either property to
     * null.
     */
    private void apply(DisplayProperties properties) {
        if (getName() != null) {
            properties.setDisplayName(getName());
        }
        if (getIcon() != null) {
            properties.setIconPath(getIcon());
        }
    }
    
    //-------------------------------------------------------------------------
    // Object methods
    //-------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // Hashes on path alone, which agrees with equals because equal entries always share a
        // path; entries for the same path collide but are still unequal if any property differs.
        return path != null ? path.hashCode() : 0;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ModifyConfigurationEntry)) {
            return false;
        }
        
        ModifyConfigurationEntry other = (ModifyConfigurationEntry) obj;
        return Utils.equals(path, other.path)
            && Utils.equals(style, other.style)
            && Utils.equals(visible, other.visible)
            && Utils.equals(name, other.name)
            && Utils.equals(icon, other.icon)
            && Utils.equals(anchor, other.anchor)
            && Utils.equals(row, other.row)
            && Utils.equals(index, other.index);
    }

    //-------------------------------------------------------------------------
    // Externalizable methods
    //-------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        
        // Must read in exactly the order writeExternal writes: visible, style, path, name, icon,
        // anchor, row, index.
        visible = SerialUtils.readBoolean(in);
        style = SerialUtils.readInteger(in);
        path = SerialUtils.readString(in);
        name = SerialUtils.readString(in);
        icon = SerialUtils.readString(in);
        anchor = SerialUtils.readString(in);
        row = SerialUtils.readInteger(in);
        index = SerialUtils.readInteger(in);
    }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Keep in step with readExternal; adding a field means appending it to both methods.
        SerialUtils.writeBoolean(out, visible);
        SerialUtils.writeInteger(out, style);
        SerialUtils.writeString(out, path);
        SerialUtils.writeString(out, name);
        SerialUtils.writeString(out, icon);
        SerialUtils.writeString(out, anchor);
        SerialUtils.writeInteger(out, row);
        SerialUtils.writeInteger(out, index);
    }
}
