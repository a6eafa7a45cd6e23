package beldetia.calculations.clean.fixers.interfaces;

/**
 * Checks whether a structure satisfies certain conditions.
 */
public interface Checker<T> {
    /**
     * 
     * @param structure The checked structure
     * @return true, if the structure passed all the requirements
     */
    boolean check(T structure);
}
