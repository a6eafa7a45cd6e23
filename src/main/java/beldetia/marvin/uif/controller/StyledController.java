package beldetia.marvin.uif.controller;

import javax.swing.JComponent;

/**
 * Represents a component that uses registered {@link Action} objects
 * that have extra presentational properties associated with them.
 * An example of this is component is a tool bar that use the property set
 * from the {@link Action} instances.
 *
 */
public interface StyledController<E extends JComponent> extends TopLevelController<E> {
    
    /** The UI representation using labels only */
    public static final int SHOW_LABEL_ONLY = 0;
    /** The UI representation using icons only */
    public static final int SHOW_ICON_ONLY = 1;
    /** The UI representation using labels and icons together */
    public static final int SHOW_LABEL_AND_ICON = 2;
    
    /**
     * Sets how labels and icons are visible in a component.
     *
     * @param mode the new property value
     */
    public void setButtonMode(int mode);
    
    /**
     * Returns how labels and icons are visible in a component.
     *
     * @return the property value
     */
    public int getButtonMode();
    
    /**
     * Returns whether large icons are desired if they available for a resource.
     *
     * @return true if large icons are desired if they available for a resource, false otherwise
     */
    public boolean getUseLargeIcons();
    
    /**
     * Sets whether large icons are desired if they available for a resource.
     *
     * @param value the new property value
     */
    public void setUseLargeIcons(boolean value);
}
