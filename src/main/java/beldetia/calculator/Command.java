package beldetia.calculator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the calculator method that a Calculator command runs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {

    /**
     * The command name(s).
     */
    String[] name();

    /**
     * The description of each command name.
     */
    String[] description() default {};

    /**
     * Unset means an empty array.
     */
    String[] example() default {};

    /**
     * The help group of the command; OTHER unless set.
     */
    Group group() default Group.OTHER;

    /**
     * Default parameter values of each command name, as "shortname=value" separated by spaces.
     */
    String[] defaults() default {};

    String[] options() default {};

    /**
     * Short names of the builder parameters the command does not take, separated by spaces.
     */
    String[] exclude() default {};

    /**
     * The group a command is listed under in the Calculator help; the names match the plugin
     * groups of calc.properties.
     */
    enum Group {
        CHARGE("Charge"),
        PROTONATION("Protonation"),
        PARTITIONING("Partitioning"),
        /**
         * The title keeps its leading '>' as written, since it has to match the group name in
         * calc.properties.
         */
        OTHER(">Other");

        private final String title;

        Group(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
