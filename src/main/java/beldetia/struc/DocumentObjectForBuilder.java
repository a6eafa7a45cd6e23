/*
 * Declares an empty interface that implementing types carry without any methods.
 */
package beldetia.struc;

public interface DocumentObjectForBuilder {
}
