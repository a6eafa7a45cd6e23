package beldetia.marvin.uif.controller;

import javax.swing.JComponent;

/**
 * Represents the root of a {@link ItemGroup} object that corresponds to a GUI component.
 * Each controller implementation is used with a concrete Swing component
 * that holds the user interaction related data.
 * <p/>
 * A top level controller is the object that maintains and handles a {@link ItemGroup}
 * object that represents the UI component.
 * <br/>
 * It also keeps track of the related GUI resources like icons and labels and
 * handles their changes.
 *
 */
public interface TopLevelController<E extends JComponent> {
    
    /**
     * Returns whether this controller creates the component
     * that is handled by this controller.
     *
     * @return true if this controller creates the component
     *         that is handled by this controller, false otherwise
     */
    public boolean hasComponent();
    
    /**
     * Returns the Swing component that is represented by the group
     * associate with this controller.
     *
     * @return the Swing component that is represented by the group
     *         associate with this controller
     */
    public E getComponent();
    
    /**
     * Returns whether menu icons are desired if they available for a resource.
     *
     * @return true if menu icons are desired if they available for a resource, false otherwise
     */
    public boolean getShowMenuIcons();
    
    /**
     * Returns whether mnemonics are added to registered menu items.
     *
     * @return true if mnemonics is added to registered menu items, false otherwise
     */
    public boolean getShowMnemonic();
    
    /**
     * Sets whether menu icons are desired if they available for a resource.
     *
     * @param value the new property value
     */
    public void setShowMenuIcons(boolean value);
    
    /**
     * Sets whether mnemonics are added to registered menu items.
     *
     * @param value the new property value
     */
    public void setShowMnemonic(boolean value);
    
    /**
     * Disposes and nulls the resources used by this controller.
     * <em>Note:</em> Calling {@link #getComponent()} after this
     * method was called may produce {@link NullPointerException} or
     * {@link IllegalStateException}.
     */
    public void dispose();
    
    /**
     * Returns true if this controller is enabled, false otherwise.
     *
     * @return true if this controller is enabled, false otherwise
     */
    public boolean isEnabled();
    
    /**
     * Sets the enabled state of a controller if it is represents a component.
     * A disabled menu bar/pop-up/tool bar doesn't allow menu/button interaction.
     *
     * @param b the new enabled state
     */
    public void setEnabled(boolean b);
    
}
