/*
 * Declares an empty interface with no methods.
 */
package beldetia.marvin.io.formats;

public interface OleGraphics2DIface {
}
