package beldetia.calculations.clean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the template format that a MoleculeIteratorFactory reads ("serialized", "file").
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TemplateType {

    /**
     * Kept at run time so the format can be read from the factory class by reflection.
     */
    String type();
}
