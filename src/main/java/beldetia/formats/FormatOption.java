package beldetia.formats;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an options class as a format option. In the option string the field is
 * written as {@link #string()}: as it is for a true boolean, or with the value put in place of
 * "%s". Options are written in the order of {@link #order()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FormatOption {
    String name();

    String description();

    /**
     * This is a String.format pattern. A map field uses two %s per entry (key, then value), and
     * braces around the pattern wrap the whole list once.
     */
    String string();

    /**
     * Order applies within the declaring class only; superclass fields always come first.
     */
    int order();
}
