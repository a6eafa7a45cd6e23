package beldetia.util;

/**
 * Base class of the molecule handlers.
 */
public class ErrorHandler {
}
