/*
 * Supplies, as a classpath resource stream, the style file that a style list names. toInputStream
 * joins path, directory and list name into a resource name and loads that list as properties. It
 * then picks the entry keyed by styleNameToLoad, or else the first name the property set yields,
 * and opens the file it names from the same directory. It returns null when the list has no
 * entries or reading it raises an IOException.
 */
package beldetia.marvin.sketch.swing.modules.textstyle;

import beldetia.util.settings.SettingsSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class StyleSettingsSource implements SettingsSource
{
    private static final String FILE_PATH_SEPARATOR = "/";

    private String path;
    private String directoryName;
    private String sourceListName;
    private String styleNameToLoad;

    /**
     * Leaves styleNameToLoad null, so toInputStream falls back to the first entry the list yields.
     */
    public StyleSettingsSource( String path, String directoryName, String sourceListName )
    {
        this( path, directoryName, sourceListName, null );
    }

    public StyleSettingsSource( String path, String directoryName, String sourceListName,
            String styleNameToLoad )
    {
        this.path = path;
        this.directoryName = directoryName;
        this.sourceListName = sourceListName;
        this.styleNameToLoad = styleNameToLoad;
    }

    @Override
    public InputStream toInputStream()
    {
        Properties list = new Properties();
        String name = path + FILE_PATH_SEPARATOR + directoryName + FILE_PATH_SEPARATOR
                + sourceListName;
        // Only the list stream is closed here; the returned style stream is a separate stream that
        // the caller reads and closes.
        try (InputStream resourceAsStream = StyleSettingsSource.class.getResourceAsStream( name ))
        {
            list.load( resourceAsStream );

            if (list.isEmpty())
                return null;

            // The name set from stringPropertyNames has no defined order, so with several entries
            // and no name given, the chosen style does not follow the list file's order.
            String styleFileName = styleNameToLoad != null ? list.getProperty( styleNameToLoad )
                    : list.getProperty( list.stringPropertyNames().iterator().next() );

            // The style file sits beside the list, e.g. path "/beldetia/marvin", directory
            // "textstyles", file "x.properties" gives "/beldetia/marvin/textstyles/x.properties".
            return StyleSettingsSource.class.getResourceAsStream( path + FILE_PATH_SEPARATOR
                + directoryName + FILE_PATH_SEPARATOR + styleFileName );
        }
        catch (IOException e)
        {
            // an unreadable style list yields no source
        }
        return null;
    }
}
