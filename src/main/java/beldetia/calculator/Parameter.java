package beldetia.calculator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a command line parameter of a calculator builder (a field), the description of a builder
 * (its class), or the value name of an enum constant.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface Parameter {

    /**
     * Long name, given as --name.
     */
    String name() default "";

    /**
     * Short name, given as -s.
     */
    String shortName() default "";

    // Help text of the parameter, builder or enum constant; empty unless set.
    String description() default "";
}
