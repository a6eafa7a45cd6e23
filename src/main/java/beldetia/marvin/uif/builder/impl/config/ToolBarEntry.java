package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.SerialUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Configuration entry that adds a toolbar to the user interface.
 */
public class ToolBarEntry implements ConfigurationEntry, Externalizable {
    /**
     * The stream format is the toolbar object only.
     */
    private static final long serialVersionUID = 0L;

    private ToolBarGroup toolBar;

    /**
     * Creates a new toolbar entry with the specified toolbar.
     * 
     * @param toolBar the toolbar the entry adds.
     */
    public ToolBarEntry(ToolBarGroup toolBar) {
        this.toolBar = toolBar;
    }
    
    /**
     * Empty constructor needed by Externalizable.
     */
    public ToolBarEntry() {
        // Use readExternal to restore the object
    }
    
    //-------------------------------------------------------------------------
    // Accessors
    //-------------------------------------------------------------------------

    /**
     * Gets the added toolbar.
     * 
     * @return the added toolbar.
     */
    public ToolBarGroup getToolBar() {
        return toolBar;
    }
    
    /**
     * Sets the toolbar.
     * 
     * @param toolBar the toolbar to set.
     */
    public void setToolBar(ToolBarGroup toolBar) {
        this.toolBar = toolBar;
    }

    //-------------------------------------------------------------------------
    // ConfigurationEntry methods
    //-------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    public void apply(GUIRegistry registry) {
        // The stored toolbar instance itself is passed to the registry, with no clone as in
        // PopupConfigurationEntry.
        registry.addToolBar(toolBar);
    }

    //-------------------------------------------------------------------------
    // Object methods
    //-------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        return toolBar != null ? toolBar.hashCode() : 0;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ToolBarEntry)) {
            return false;
        }
        
        ToolBarEntry other = (ToolBarEntry) obj;
        return (toolBar == other.toolBar || 
                    (toolBar != null && toolBar.equals(other.toolBar)));
    }

    //-------------------------------------------------------------------------
    // Externalizable methods
    //-------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        toolBar = (ToolBarGroup) SerialUtils.readObject(in);
    }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        SerialUtils.writeObject(out, toolBar);
    }
}
