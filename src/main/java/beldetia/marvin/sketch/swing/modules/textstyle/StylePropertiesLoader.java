package beldetia.marvin.sketch.swing.modules.textstyle;

import beldetia.util.settings.SettingsSource;
import beldetia.util.settings.loader.PropertiesLoader;
import beldetia.util.settings.loader.PropertyValidator;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * A properties file loader to handle style files.
 * 
 * Main functionality is load two properties file instead of one.
 * The first from the location given by the SettingsSource and the
 * second one is determined by the first one.
 */
public class StylePropertiesLoader extends PropertiesLoader
{
    private String styleDirectory;

    public StylePropertiesLoader( Map<String, PropertyValidator> validators, String styleDirectory )
    {
        super( validators );
        this.styleDirectory = styleDirectory;
    }

    /**
     * If the source is a {@link StyleSettingsSource} then the super's method will be used.
     * Any other source is read as a style list, and the style file it names is loaded from
     * the style directory.
     */
    @Override
    public Properties load( SettingsSource source )
    {
        if (source instanceof StyleSettingsSource)
            return super.load( source );

        Properties props = new Properties();
        Properties retval = new Properties();

        // Without a source or a readable stream the result is an empty Properties, not null; only
        // an IOException while reading yields null.
        if (source != null && source.toInputStream() != null) {
            try {
                props.load( source.toInputStream() );

                String propFile;
                propFile = props.getProperty( "BeldeTia" );
                File f = null;

                // Either way the style file name is joined to the style directory with a separator.
                if (propFile != null)
                {
                    f = new File( getCWD(), styleDirectory + "/" + propFile );
                    
                }
                else if (props.stringPropertyNames().iterator().hasNext())
                {
                    // With no "BeldeTia" entry, the first name the property set returns is used,
                    // so which file loads depends on that set's order.
                    String propName = props.stringPropertyNames().iterator().next();
                    f = new File( getCWD(), styleDirectory + "/" + props.getProperty( propName ) );
                }

                if (f != null)
                {
                    FileReader reader = new FileReader( f );
                    retval.load( reader );
                    reader.close();
                    // Only the list file's properties are validated; the style values read into
                    // retval are returned as they are.
                    validateProperties( props );
                }
            } catch (final IOException e) {
                return null;
            }
        }

        return retval;
    }

}
