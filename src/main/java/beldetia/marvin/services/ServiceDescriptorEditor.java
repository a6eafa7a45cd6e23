package beldetia.marvin.services;

import com.beldetia.common.annotations.PublicAPI;

import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

/**
 * An interface for GUI components that are able to edit and
 * create {@link ServiceDescriptor} objects.
 */
@PublicAPI
public interface ServiceDescriptorEditor<T extends ServiceDescriptor>
{

    /**
     * Indicates that the value of valid has changed
     */
    public static final String PROPERTY_KEY_VALID = "EditorValid";

    /**
     * Indicates that the value of preferredName has changed
     */
    public static final String PROPERTY_KEY_PREFERRED_NAME = "PreferredName";

    /**
     * Indicates that the value of preferredDescription has changed
     */
    public static final String PROPERTY_KEY_PREFERRED_DESCRIPTION = "PreferredDescription";

    /**
     * Indicates that the value of userSettings has changed
     */
    public static final String PROPERTY_KEY_USERSETTINGS = "UserSettings";

    /**
     * Returns the component that can be used on GUIs for editing ServiceDescriptors
     *
     * @return the component to be used on GUI
     */
    public JComponent getEditor();

    /**
     * Returns the ServiceDescriptor edited or created
     *
     * @return the ServiceDescriptor created or edited
     */
    public T getDescriptor();

    /**
     * Sets the ServiceDescriptor that will be edited or null if another ServiceDescriptor
     * will be created
     *
     * @param descriptor null if another ServiceDescriptor should be created
     */
    public void setDescriptor(T descriptor);

    /**
     * Returns true if all the information required for creating or editing
     * a ServiceDescriptor object is set correctly.
     *
     * @return true if all the information required for creating or editing
     *         a ServiceDescriptor object is set correctly.
     */
    public boolean isValid();

    /**
     * Returns the property change support of this editor. The following table
     * describes the events fired by this editor.
     *
     * <table  BORDER="2" WIDTH="80%" CELLPADDING="4" CELLSPACING="2">
     * <thead>
     * <tr>
     * <th align=left>Property Name</th>
     * <th align=left>Type</th>
     * <th align=left>Description</th>
     * </tr>
     * </thead>
     * <tbody>
     * <tr valign="top">
     * <td width = "20%">PROPERTY_KEY_VALID</td>
     * <td width = "20%"><code>Boolean</code></td>
     * <td width = "60%">This property is fired when the <code>isValid</code> is changed.</td>
     * </tr>
     * <tr valign="top">
     * <td width = "20%">PROPERTY_KEY_PREFERRED_NAME</td>
     * <td width = "20%"><code>String</code></td>
     * <td width = "60%">This property is fired when the name of the ServiceDescriptor should be changed.
     * Fired when the name of the ServiceDesctriptor is changed in the editor</td>
     * </tr>
     * <tr valign="top">
     * <td width = "20%">PROPERTY_KEY_PREFERRED_DESCRIPTION</td>
     * <td width = "20%"><code>String</code></td>
     * <td width = "60%">This property is fired when the description of the ServiceDescriptor
     * should be changed. Fired when the description of the ServiceDesctriptor is changed
     * in the editor, optionally.</td>
     * </tr>
     * <tr valign="top">
     * <td width = "20%">PROPERTY_KEY_USERSETTINGS</td>
     * <td width = "20%"><code>String</code></td>
     * <td width = "60%">This property is fired when the user settings changed.</td>
     * </tr>
     * </tbody>
     *
     * @return the property change support of this editor
     */
    public PropertyChangeSupport getPropertyChangeSupport();

}
