package beldetia.marvin.services;

import com.beldetia.common.annotations.PublicAPI;

import java.io.OutputStream;
import java.util.List;

/**
 * An interface that represent classes that are able to write a list of ServiceDescriptor objects
 * to an output stream.
 */
@PublicAPI
public interface ServiceDescriptorWriter
{


    /**
     * Creates a text representation of the list of ServiceDescriptor objects.
     *
     * @param descriptors the ServiceDescriptor objects to be written
     * @param output the output stream
     */
    public void writeServiceDescriptors(List<ServiceDescriptor> descriptors, OutputStream output);


}
