package beldetia.fixers;

import com.beldetia.common.annotations.PublicAPI;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an external app, that it can fix the errors of the given type.<p>
 * After this information the external app gets chosen for correcting errors matching the classes listed in the
 * value field.
 */
@Retention(RetentionPolicy.RUNTIME)
@PublicAPI
public @interface FixesExternal {
    /**
     * Plain class-name strings, so the external app can name classes without depending on them at
     * compile time.
     */
    String[] value();
}
