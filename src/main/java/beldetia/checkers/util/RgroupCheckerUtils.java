package beldetia.checkers.util;

/**
 *
 * Utility class for RGroup checkers.
 */
public class RgroupCheckerUtils {
}
