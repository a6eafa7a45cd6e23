package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;

import com.beldetia.common.annotations.PublicAPI;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a fixer, that it can fix the errors of the given type.<p>
 * Before a fixer is marked with this tag, check if it fulfills
 * the interface requirements:<p>
 *  - empty constructor
 */
@Retention(RetentionPolicy.RUNTIME)
@PublicAPI
public @interface Fixes {
    /**
     * Each listed error type is one that this fixer is declared able to fix; a class marked with
     * this must have a public no-argument constructor.
     */
    StructureCheckerErrorType[] value();
}
