package beldetia.marvin.services;

import beldetia.marvin.common.UserSettings;
import beldetia.util.DotfileUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class containing methods for returning default instances for service
 * configuration stream, service descriptor readers and writers, and the user
 * interface elements, such as the dialog that allows defining a service descriptor
 * and the editors of descriptors.
 *
 * The returned instances can be configured with property parameters.
 */
@PublicAPI
public class ServiceDescriptorTools
{

    /**
     * This property is used for defining the location (URL or just file name as well)
     * from where the service configuration stream is requested.
     *
     * @see #getServiceDescriptorConfigurationAsStream()
     */
    public static final String SERVICE_CONFIGURATION_PATH_PROPERTY_KEY = "beldetia.marvin.services.ServiceConfigurationPath";
    /**
     * Property key pointing to the class used to build the service descriptor
     * dialogs. The class should implement the ServiceDialogProvider interface
     *
     * @see beldetia.marvin.services.ServiceDialogProvider
     * @see #getServiceDialogProvider(String)
     */
    public static final String SERVICE_DIALOG_PROVIDER_CLASS_NAME_PROPERTY_KEY = "beldetia.marvin.services.ServiceDialogProvider";
    /**
     * Default service descriptor reader class name for returning the default instance
     * of a service descriptor reader.
     */
    public static final String DEFAULT_SERVICE_DESCRIPTOR_READER_CLASSNAME = "beldetia.marvin.services.config.XMLBasedServiceDescriptorReader";
    /**
     * Default service descriptor writer class name for returning the default instance
     * of a service descriptor writer.
     */
    public static final String DEFAULT_SERVICE_DESCRIPTOR_WRITER_CLASSNAME = "beldetia.marvin.services.config.XMLBasedServiceDescriptorWriter";
    /**
     * Default service dialog provider class name for returning the default
     * instance of a service descriptor dialog provider.
     */
    public static final String DEFAULT_SERVICE_DIALOG_PROVIDER_CLASSNAME = "beldetia.marvin.sketch.swing.modules.services.SketchBasedServiceDialogProvider";
    /**
     * Default service descriptor editor provider class name for returning the default
     * service descriptor editor provider.
     */
    public static final String DEFAULT_SERVICE_DESCRIPTOR_EDITOR_PROVIDER_CLASSNAME = "beldetia.marvin.services.ui.XMLBasedServiceDescriptorEditorProvider";
    /**
     * Default service configuration link points to a resource hosted by this module.
     */
    public static final String DEFAULT_SERVICE_CONFIGURATION_PATH = "/beldetia/marvin/services/config/resources/default.xml";
    /**
     * Default name for the user configuration file.
     */
    public static final String DEFAULT_USER_SERVICE_CONFIGURATION_FILENAME = "servicesconfig.xml";


    /**
     * Returns a default service descriptor reader instance.
     *
     * @return a default service descriptor reader instance
     */
    public static ServiceDescriptorReader getDefaultServiceDescriptorReader()
    {
        return getServiceDescriptorReader(DEFAULT_SERVICE_DESCRIPTOR_READER_CLASSNAME);
    }


    /**
     * Returns a default service descriptor writer instance
     *
     * @return a default service descriptor writer instance
     */
    public static ServiceDescriptorWriter getDefaultServiceDescriptorWriter()
    {
        return getServiceDescriptorWriter(DEFAULT_SERVICE_DESCRIPTOR_WRITER_CLASSNAME);
    }

    /**
     * Returns a default service dialog provider instance
     *
     * @return a default service dialog provider instance
     *
     * @see #getServiceDialogProvider(String)
     */
    public static ServiceDialogProvider getDefaultServiceDialogProvider()
    {
        String className = null;
        try
        {
            // The system property overrides the built-in class name.
            className = System.getProperty(SERVICE_DIALOG_PROVIDER_CLASS_NAME_PROPERTY_KEY);
        }
        catch (SecurityException e)
        {
            // If a security manager denies access to the property, the denial is logged and the
            // default class name is used.
            Logger.getLogger(ServiceDescriptorTools.class.getName()).log(Level.WARNING, "ServiceDescriptorTools: Failed to access System.Properties", e);
        }
        // A class that cannot be loaded or instantiated gives null here, not a fallback to the
        // default.
        return getServiceDialogProvider(className == null ? DEFAULT_SERVICE_DIALOG_PROVIDER_CLASSNAME : className);
    }


    /**
     * Returns a default service descriptor editor provider.
     *
     * @return a default service descriptor editor provider.
     */
    public static ServiceDescriptorEditorProvider getDefaultServiceDescriptorEditorProvider()
    {
        return getServiceDescriptorEditorProvider(DEFAULT_SERVICE_DESCRIPTOR_EDITOR_PROVIDER_CLASSNAME);
    }

    /**
     * Loads the service descriptor configuration stream, which could contain
     * definitions for local scripts, and remote web services.
     *
     * The path is the following (the first one that is not null is used):
     * <ul>
     *     <li>Property {@link #SERVICE_CONFIGURATION_PATH_PROPERTY_KEY}</li>
     *     <li>The services configuration URL of a new {@link UserSettings} object</li>
     *     <li>As a last resort default service
     *     configuration is loaded from the jar file.</li>
     * </ul>
     *
     * @return the InputStream of the service configuration.
     */
    public static InputStream getServiceDescriptorConfigurationAsStream()
    {
        String path = null;
        try
        {
            // The system property takes precedence over the user settings.
            path = System.getProperty(SERVICE_CONFIGURATION_PATH_PROPERTY_KEY);
        }
        catch (SecurityException e)
        {
            Logger.getLogger(ServiceDescriptorTools.class.getName()).log(Level.WARNING, "ServiceDescriptorTools: Failed to access System.Properties", e);
        }
        if (path == null)
        {
            // A new UserSettings object is created on every call.
            path = new UserSettings().getServicesConfigURL();
        }
        // Gives null when nothing readable is found at the path, which triggers the fallback
        // below.
        InputStream configInputStream = getServiceDescriptorConfigurationAsStream(path);
        if (configInputStream == null)
        {
            // The leading slash makes the resource path absolute from the classpath root. The
            // result is still null if the resource is absent from the jar.
            configInputStream = ServiceDescriptorTools.class.getResourceAsStream(DEFAULT_SERVICE_CONFIGURATION_PATH);
        }
        return configInputStream;
    }

    /**
     * Loads the service descriptor configuration stream, which could contain
     * definitions for local scripts, and remote web services.
     * <p/>
     * <p>The path is the following (the first one that is not null is used):</p>
     * <ul>
     * <li>Property {@link #SERVICE_CONFIGURATION_PATH_PROPERTY_KEY},</li>
     * <li>The services configuration URL of <code>settings</code>,</li>
     * <li>Default service configuration is loaded from the jar file.</li>
     * </ul>
     *
     * @return the InputStream of the service configuration.
     *
     * @param settings The {@link UserSettings} object to use.
     *
     */
    public static InputStream getServiceDescriptorConfigurationAsStream(UserSettings settings)
    {
        String path = null;
        try
        {
            path = System.getProperty(SERVICE_CONFIGURATION_PATH_PROPERTY_KEY);
        }
        catch (SecurityException e)
        {
            Logger.getLogger(ServiceDescriptorTools.class.getName()).log(Level.WARNING, "ServiceDescriptorTools: Failed to access System.Properties", e);
        }
        if (path == null)
        {
            // When the property is unset, settings must not be null, or this throws
            // NullPointerException.
            path = settings.getServicesConfigURL();
        }
        InputStream configInputStream = getServiceDescriptorConfigurationAsStream(path);
        if (configInputStream == null)
        {
            configInputStream = ServiceDescriptorTools.class.getResourceAsStream(DEFAULT_SERVICE_CONFIGURATION_PATH);
        }
        return configInputStream;
    }

    /**
     * Loads the service descripor configuration stream from the given URL or file
     * (or from the default user configuration dot file if the streamPath is null or empty).
     *
     * @return the InputStream of the service descriptor configuration, or null if it can not be opened.
     */
    public static InputStream getServiceDescriptorConfigurationAsStream(String streamPath)
    {
        // Only null or the exact empty string select the default dot file; a path of only spaces
        // is used as given.
        if ((streamPath == null) || ("".equalsIgnoreCase(streamPath)))
        {
            streamPath = DotfileUtil.getDotFile(DEFAULT_USER_SERVICE_CONFIGURATION_FILENAME).getAbsolutePath();
        }
        InputStream configInputStream = null;
        try
        {
            // The path is tried as a URL first, so "file:" and "http:" forms open here. A plain
            // path has no protocol, throws MalformedURLException and goes on to the file lookups.
            URL url = new URL(streamPath);
            return url.openStream();
        }
        catch (MalformedURLException e)
        {
            // not a URL, tried as a file below
        }
        catch (IOException e)
        {
            // A well-formed URL that cannot be opened is logged and then also tried as a file path
            // below.
            Logger.getLogger(ServiceDescriptorTools.class.getName()).log(Level.WARNING, "Failed to open URL.", e);
        }
        // A relative path is resolved against the working directory first.
        File file = new File(streamPath);
        if (file.canRead() && file.isFile())
        {
            try
            {
                // The file can still disappear between the check and the open; the stream then
                // stays null.
                configInputStream = new FileInputStream(file);
            }
            catch (FileNotFoundException e)
            {
                // do nothing
            }
        }
        else
        {
            // When the path is not a readable regular file, the same string is passed to
            // DotfileUtil.getDotFile and tried once more.
            file = DotfileUtil.getDotFile(streamPath);
            if (file.canRead() && file.isFile())
            {
                try
                {
                    configInputStream = new FileInputStream(file);
                }
                catch (FileNotFoundException e)
                {
                    // do nothing
                }
            }
        }
        // Null when no source could be opened. The caller owns a returned stream and must close
        // it.
        return configInputStream;
    }

    /**
     * Returns a service descriptor reader instance with the given class name.
     *
     * @param descriptorReaderClassName the class name of the reader to create
     *
     * @return a service descriptor reader instance with the given class name
     */
    public static ServiceDescriptorReader getServiceDescriptorReader(String descriptorReaderClassName)
    {
        ServiceDescriptorReader reader = null;
        try
        {
            // The cast is unchecked, but assigning the new instance still checks its type. A wrong
            // class, a missing class, a null name, a missing public no-argument constructor or an
            // exception from the constructor all lead to null. Errors such as NoClassDefFoundError
            // are not caught.
            @SuppressWarnings("unchecked")
            Class<ServiceDescriptorReader> sdrClass = (Class<ServiceDescriptorReader>) Class.forName(descriptorReaderClassName);
            reader = sdrClass.newInstance();
        }
        catch (Exception e)
        {
            // ignored, returns null
        }
        return reader;
    }


    /**
     * Returns a service descriptor writer instance with the given class name.
     *
     * @param descriptorWriterClassName the class name of the writer to create
     *
     * @return a service descriptor writer instance with the given class name
     */
    public static ServiceDescriptorWriter getServiceDescriptorWriter(String descriptorWriterClassName)
    {
        ServiceDescriptorWriter writer = null;
        try
        {
            // Same rule as for readers: any Exception while loading or instantiating gives null.
            @SuppressWarnings("unchecked")
            Class<ServiceDescriptorWriter> sdrClass = (Class<ServiceDescriptorWriter>) Class.forName(descriptorWriterClassName);
            writer = sdrClass.newInstance();
        }
        catch (Exception e)
        {
            // ignored, returns null
        }
        return writer;
    }


    /**
     * Returns a service dialog provider instance with the given class name.
     *
     * @param serviceDialogProviderClassName the class name of the provider to create
     *
     * @return a service provider instance with the given class name
     */
    public static ServiceDialogProvider getServiceDialogProvider(String serviceDialogProviderClassName)
    {
        ServiceDialogProvider provider = null;
        try
        {
            // Same rule: any Exception while loading or instantiating gives null.
            @SuppressWarnings("unchecked")
            Class<ServiceDialogProvider> sdpClass = (Class<ServiceDialogProvider>) Class.forName(serviceDialogProviderClassName);
            provider = sdpClass.newInstance();
        }
        catch (Exception e)
        {
            // ignored, returns null
        }
        return provider;
    }


    /**
     * Returns an editor provider instance for editing or creating
     * ServiceDescriptor objects.
     *
     * @param serviceDescriptorEditorProviderClassName the class name of the editor provider to instantiate
     *
     * @return an editor provider instance for editing or creating
     *         ServiceDescriptor objects.
     */
    public static ServiceDescriptorEditorProvider getServiceDescriptorEditorProvider(String serviceDescriptorEditorProviderClassName)
    {
        ServiceDescriptorEditorProvider provider = null;
        try
        {
            // Same rule: any Exception while loading or instantiating gives null.
            @SuppressWarnings("unchecked")
            Class<ServiceDescriptorEditorProvider> sdepClass = (Class<ServiceDescriptorEditorProvider>) Class.forName(serviceDescriptorEditorProviderClassName);
            provider = sdepClass.newInstance();
        }
        catch (Exception e)
        {
            // ignored, returns null
        }
        return provider;
    }

}
