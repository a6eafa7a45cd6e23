/*
 * Keeps one shared current TextStyle and one default TextStyle for the whole program. The
 * constructor wires a SettingsBuilder to a StyleSettingsSource over the bundled style list, a
 * StylePropertiesLoader carrying the validators from createValidators, and a PropertiesMerger. It
 * builds the current style from build() and the default from buildDefaults(). persist writes the
 * current style to a dotfile, then writes a list file that names it under "BeldeTia". That is the
 * layout StylePropertiesLoader reads, and the resource name given to the builder has the same
 * relative path.
 */
package beldetia.marvin.sketch.swing.modules.textstyle;

import beldetia.marvin.common.swing.components.font.SystemFonts;
import beldetia.util.DotfileUtil;
import beldetia.util.settings.SettingsBuilder;
import beldetia.util.settings.loader.PropertyValidator;
import beldetia.util.settings.merger.PropertiesMerger;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class TextStyleRepository
{
    /**
     * Created when the class initializes; the string constants below are compile-time constants,
     * so the constructor can use them even though they are declared after this field.
     */
    private static TextStyleRepository textStyleRepository = new TextStyleRepository();

    private static final String DEFAULT_STYLE_PACKAGE_PARENT = "/beldetia/marvin";
    private static final String DEFAULT_STYLE_PACKAGE = "textstyles";
    private static final String STYLE_FILE_DESCRIPTOR = "text_styles.properties";

    /**
     * The key under which persist names the saved style file, and the first key
     * StylePropertiesLoader looks for in a list.
     */
    static final String DEFAULT_BELDETIA_STYLE_NAME = "BeldeTia";

    private TextStyle currentStyle;
    private final TextStyle defaultStyle;

    public static TextStyleRepository getInstance()
    {
        return textStyleRepository;
    }

    private TextStyleRepository()
    {
        // The loader gets only the directory name, and joins the file name found in a list to it.
        StylePropertiesLoader loader = new StylePropertiesLoader( createValidators(), DEFAULT_STYLE_PACKAGE );

        SettingsBuilder<Properties> settingsBuilder = new SettingsBuilder<Properties>()
                .addSource( new StyleSettingsSource( DEFAULT_STYLE_PACKAGE_PARENT, DEFAULT_STYLE_PACKAGE, STYLE_FILE_DESCRIPTOR ) )
                .addSettingsResourceName( DEFAULT_STYLE_PACKAGE + "/" + STYLE_FILE_DESCRIPTOR )
                .withLoader( loader )
                .withMerger( new PropertiesMerger() );
        // The TextStyle constructor throws if the built properties lack a required key or hold a
        // malformed value.
        currentStyle = new TextStyle( settingsBuilder.build() );
        defaultStyle = new TextStyle( settingsBuilder.buildDefaults() );
    }

    public TextStyle getCurrentStyle()
    {
        return currentStyle;
    }

    /**
     * Only replaces the reference; nothing is written until persist runs.
     */
    public void setCurrentStyle( TextStyle style )
    {
        this.currentStyle = style;
    }

    public void persist() throws IOException
    {
        // The saved style always goes to one file, which the list written below then names under
        // the "BeldeTia" key.
        String fileName = "default" + ".properties";

        // One stream variable serves both writes, and each finally closes what its own try opened.
        // If opening the second file fails, the already closed first stream is closed again, which
        // has no effect.
        FileOutputStream fos = null;
        try 
        {
            File file = DotfileUtil.getDotFileWithEnsuredPath( DEFAULT_STYLE_PACKAGE + "/" + fileName );
            fos = new FileOutputStream( file );
            // store writes the getAsProperties keys after a date comment line, since no comment
            // text is given.
            currentStyle.getAsProperties().store( fos, null );
        }
        finally {
            if (fos != null)
                fos.close();
        }
        
        Properties props = new Properties();

        // Naming the file just written means a later load finds "BeldeTia" and reads
        // default.properties from the style directory.
        props.put( DEFAULT_BELDETIA_STYLE_NAME, fileName );
        try 
        {
            File file = DotfileUtil.getDotFileWithEnsuredPath( DEFAULT_STYLE_PACKAGE + "/" + STYLE_FILE_DESCRIPTOR );
            fos = new FileOutputStream( file );
            props.store( fos, null );
        }
        finally {
            if (fos != null)
                fos.close();
        }
    }

    public TextStyle getDefaultStyle()
    {
        return defaultStyle;
    }

    /**
     * Maps each TextStyle key to a check on its raw string value, using the same parsing rules the
     * TextStyle constructor applies.
     */
    private Map<String, PropertyValidator> createValidators()
    {
        Map<String, PropertyValidator> validators = new HashMap<>();
        validators.put( TextStyle.FONT_NAME, new PropertyValidator() {

            @Override
            public boolean isValidProperty( String value )
            {
                // The font name must appear in the system font list exactly as written.
                return SystemFonts.getSystemFonts().contains( value );
            }
        });

        validators.put( TextStyle.FONT_COLOR, new PropertyValidator() {

            @Override
            public boolean isValidProperty( String value )
            {
                try
                {
                    // Parses the same way as TextStyle.createColor, dropping the first character;
                    // NumberFormatException is an IllegalArgumentException, so non-hex text fails.
                    new Color( Integer.parseInt( value.substring( 1 ), 16 ) );
                }
                catch (IllegalArgumentException e)
                {
                    return false;
                }
                return true;
            }
        });


        validators.put( TextStyle.FONT_SIZE, new PropertyValidator() {

            @Override
            public boolean isValidProperty( String value )
            {
                int intValue;
                try
                {
                    intValue = Integer.valueOf( value );
                }
                catch (IllegalArgumentException e)
                {
                    return false;
                }
                // Sizes of 2 or less are rejected: "3" passes, while "2" and "-5" fail.
                if (intValue <= 2)
                    return false;
                else
                    return true;
            }
        });

        validators.put( TextStyle.HORIZONTAL_ALIGNMENT, new PropertyValidator() {

            @Override
            public boolean isValidProperty( String value )
            {
                try
                {
                    // Upper-cased like in TextStyle, so "left", "Left" and "LEFT" all pass.
                    TextStyle.HorizontalAlignment.valueOf( value.toUpperCase() );
                }
                catch (IllegalArgumentException e)
                {
                    return false;
                }
                return true;
            }
        });

        validators.put( TextStyle.VERTICAL_ALIGNMENT, new PropertyValidator() {

            @Override
            public boolean isValidProperty( String value )
            {
                try
                {
                    TextStyle.VerticalAlignment.valueOf( value.toUpperCase() );
                }
                catch (IllegalArgumentException e)
                {
                    return false;
                }
                return true;
            }
        });

        PropertyValidator booleanValidator = new PropertyValidator() {

            @Override
            public boolean isValidProperty( String value )
            {
                // Case-insensitive, so "TRUE" passes, and TextStyle's Boolean.valueOf reads it as
                // true as well.
                String v = value.toLowerCase();
                return "true".equals( v ) || "false".equals( v );
            }
        };


        // A single stateless instance checks both keys.
        validators.put( TextStyle.IS_ITALIC, booleanValidator);
        validators.put( TextStyle.IS_BOLD, booleanValidator );

        return validators;
    }
}
