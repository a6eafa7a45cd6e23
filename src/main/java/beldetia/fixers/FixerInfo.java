package beldetia.fixers;

import com.beldetia.common.annotations.PublicAPI;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Contains the name and description of a molecule fixer and an optional action string used by some applications to
 * indicate what changes the fixer has done to the molecule.
 */
@Retention(RetentionPolicy.RUNTIME)
@PublicAPI
public @interface FixerInfo {
    /**
     * Used when a fixer class leaves these out; an empty action token means the fixer gives no
     * action string.
     */
    String name() default "Unnamed";
    String description() default "No description";
    String actionStringToken() default "";
    /**
     * The priority field indicates how early the fixer should be tried to run by
     * {@link beldetia.fixers.StructureFixerFactory}. Fixers with higher priority run earlier;
     * the default value 50 means normal priority.
     * @return Returns the priority of the given fixer
     */
    int priority() default 50;
}
