package beldetia.checkers;

import com.beldetia.common.annotations.PublicAPI;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a structure checker class: its names, messages, severity and the action string tokens
 * by which it is chosen. {@link StructureCheckerDescriptor} reads it at run-time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@PublicAPI
public @interface CheckerInfo {
    /**
     * The default name. A non-empty custom name in the descriptor takes precedence in getName().
     */
    String name() default "Unnamed";
    String localMenuName() default "Unnamed";
    String description() default "No description";
    /**
     * Returned whole, without a count, when there are no errors.
     */
    String noErrorMessage() default "No errors";
    /** The message after the count of one error; the first element is used. */
    String[] oneErrorMessage() default "problem found";
    /** The message after the count of several errors; the first element is used. */
    String[] moreErrorMessage() default "problems found";
    String helpText() default "No Help available";
    /** An empty path gives the icon of the severity. */
    String iconPath() default "";
    /**
     * WARNING unless set.
     */
    CheckerSeverity severity() default CheckerSeverity.WARNING;
    /** Comma separated tokens of the action string configuration. */
    String actionStringToken() default "";
    /**
     * Given as a class name string.
     */
    String editorClassName() default "beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerEditor";
}
