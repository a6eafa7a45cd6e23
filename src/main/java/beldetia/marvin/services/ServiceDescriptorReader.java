package beldetia.marvin.services;

import com.beldetia.common.annotations.PublicAPI;

import java.io.InputStream;
import java.util.List;

/**
 * An interface that represent classes that are able to read a list of ServiceDescriptor objects
 * from a text stream.
 */
@PublicAPI
public interface ServiceDescriptorReader
{

    /**
     * Parses a list of ServiceDescriptor objects from the text stream.
     *
     * @param input the source of the text
     * @return the ServiceDescriptor objects parsed from the stream
     */
    public List<ServiceDescriptor> readServiceDescriptors(InputStream input);

}
