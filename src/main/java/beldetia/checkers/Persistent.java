package beldetia.checkers;

import com.beldetia.common.annotations.PublicAPI;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a checker or of its descriptor that is saved in and read from checker
 * configurations, under its alias, or under the field name when the alias is empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@PublicAPI
public @interface Persistent {
    /**
     * With an empty alias the field name is the key, so renaming the field changes the saved key.
     */
    String alias() default "";
}
