package beldetia.formats;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the file format (as in {@link MFileFormat}) of an importer or exporter options class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Format {
    /**
     * The name becomes the part before the colon of the option string.
     */
    String name();

    /** The separator of the format's options, where the format takes several. */
    String separator() default "";
}
