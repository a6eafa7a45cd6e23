/*
 * Declares an empty public class with no fields or methods.
 */
package beldetia.marvin.paint.internal;

public class FeedbackPainter {
}
