package beldetia.marvin.services;

import com.beldetia.common.annotations.PublicAPI;

import java.util.Set;

/**
 * Interface for editor components that are able to edit or create
 * instances of descriptors of extensions. The interface defines methods
 * for query descriptor edit components and for query the type of descriptors
 * these components are able to edit or create.
 */
@PublicAPI
public interface ServiceDescriptorEditorProvider
{
    /**
     * Method for requesting an editor for the given descriptor type.
     *
     * @param descriptorClass the class object of expected descriptor type.
     *
     * @return the GUI component for editing or creating a descriptor.
     */
    public <T extends ServiceDescriptor> ServiceDescriptorEditor<T> getEditor(Class<T> descriptorClass);

    /**
     * Returns all types of supported descriptors.
     *
     * @return set containing all types of supported descriptors
     *         of editors this editor provider is able to return.
     */
    public Set<Class<ServiceDescriptor>> getSupportedDescriptors();
}
