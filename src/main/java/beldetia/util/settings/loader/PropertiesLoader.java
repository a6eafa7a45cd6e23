/*
 * Loads java.util.Properties from a SettingsSource and drops entries that fail per-key validation.
 * load reads the source stream, then validateProperties removes any key whose registered validator
 * rejects its value, keeping keys that have no validator. The directory passed to setCWD is only
 * stored here, for subclasses to read through getCWD.
 */
package beldetia.util.settings.loader;

import beldetia.util.settings.SettingsLoader;
import beldetia.util.settings.SettingsSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Load a Properties class from various {@link beldetia.util.settings.SettingsSource}.
 *
 * The PropertiesLoader can optionally validate the properties it reads.
 *
 */
public class PropertiesLoader implements SettingsLoader<Properties>
{
    /**
     * Maps a property name to its validator; null, as set by the no-argument constructor, disables
     * validation.
     */
    private Map<String, PropertyValidator> validators;
    private File cwd;

    public PropertiesLoader()
    {
        this.validators = null;
    }

    public PropertiesLoader(Map<String, PropertyValidator> propValidatorMap)
    {
        this.validators = propValidatorMap;
    }

    /**
     * Builds a Properties object from a SettingsSource.
     */
    public Properties load(SettingsSource source)
    {
        // A null source yields null rather than an empty Properties object.
        if(source == null) return null;
        
        Properties props = new Properties();

        InputStream inputStream = null;
        try
        {
            inputStream = source.toInputStream();
            // A source with no stream still yields an empty, validated Properties object.
            if (inputStream != null)
            {
                props.load(inputStream);
            }

            validateProperties(props);
        }
        catch (IOException ioe)
        {
            // On a read failure, null is returned instead of the partly loaded properties; finally
            // still closes the stream.
            return null;
        }
        finally
        {
            if (inputStream != null) try{inputStream.close();}catch(IOException ioe){};
        }
        
        return props;
    }

    /**
     * Use registered validators to validate properties.
     *
     * @see PropertyValidator#isValidProperty(String)
     */
    protected void validateProperties(Properties props)
    {
        if (validators != null)
        {
            // stringPropertyNames returns a set not backed by props, so removing keys inside the
            // loop does not disturb iteration.
            Set<String> keys = props.stringPropertyNames();
            for (String propName : keys)
            {
                PropertyValidator propertyValidator = validators.get(propName);
                // Example: with a validator for port that rejects abc, input port=abc and host=x
                // loads as just host=x.
                if (propertyValidator != null &&
                    ! propertyValidator.isValidProperty(props.getProperty(propName)))
                {
                    props.remove(propName);
                }
            }
        }
    }

    public void setCWD(File cwd)
    {
        this.cwd = cwd;
    }

    protected File getCWD()
    {
        return cwd;
    }
}
