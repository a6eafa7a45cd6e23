/*
 * Turns a path into a thick zigzag outline. createStrokedShape walks the path's segments and hands
 * the first drawable segment to handleLineTo, which returns that outline. handleLineTo builds a
 * zigzag polyline along the straight line and outlines it with a round-capped BasicStroke.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.shape.stroke;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 * Stroke with which a thicker ZigZag line can be created.
 */
public class ZigZagStroke implements Stroke {
    private double strokeSize;
    /**
     * The length of one full wave, which is two zigs.
     */
    private double waveLength;
    private double amplitudeToWaveLengthRatio;
    /**
     * When true, the amplitude grows from the start of the line to its end instead of staying
     * constant.
     */
    private boolean scalingWaves;

    public ZigZagStroke(double strokeSize, double waveLength, double amplitudeToWaveLengthRatio, boolean scalingWaves) {
        this.strokeSize = strokeSize;
        this.waveLength = waveLength;
        this.amplitudeToWaveLengthRatio = amplitudeToWaveLengthRatio;
        this.scalingWaves = scalingWaves;
    }

    @Override
    public final Shape createStrokedShape(Shape shape) {
        final PathIterator shapePathIterator = shape.getPathIterator(null);
        final double[] currentSegment = new double[6];

        // A value of -1 marks that no SEG_MOVETO has been seen yet, which the SEG_CLOSE case
        // checks.
        double baseX = -1;
        double baseY = -1;
        double startX = 0;
        double startY = 0;

        while (!shapePathIterator.isDone()) {
            final int type = shapePathIterator.currentSegment(currentSegment);

            Shape handledShape = null;

            switch (type) {
                case PathIterator.SEG_MOVETO:
                    baseX = currentSegment[0];
                    baseY = currentSegment[1];

                    startX = currentSegment[0];
                    startY = currentSegment[1];

                    break;
                case PathIterator.SEG_CLOSE:
                    // Closing draws from the current point back to the start of the subpath.
                    handledShape = handleLineTo(startX, startY, baseX, baseY);
                    if (baseX == -1) {
                        throw new IllegalStateException("Invalid pathiterator, starts with a SEG_CLOSE.");
                    }
                    startX = baseX;
                    startY = baseY;
                    break;
                case PathIterator.SEG_CUBICTO:
                case PathIterator.SEG_LINETO:
                case PathIterator.SEG_QUADTO:
                    // Quad and cubic segments use only their first coordinate pair and are drawn
                    // as a straight line to it.
                    handledShape = handleLineTo(startX, startY, currentSegment[0], currentSegment[1]);

                    startX = currentSegment[0];
                    startY = currentSegment[1];
                    break;
                default:
                    System.err.println("Not supported PathIterator segment type \"" + type + "\" was given to"
                        + getClass().getName() + ".");
                    break;
            }

            // Returns on the first segment that gives a shape, so later segments are not drawn. A
            // path with no drawable segment yields null.
            if (handledShape != null) {
                return handledShape;
            }
            shapePathIterator.next();
        }
        return null;
    }

    /**
     * Creates the zigzag line from the starting point to the ending point.
     *
     * @param startX The x coordinate of the starting point of the line.
     * @param startY The y coordinate of the starting point of the line.
     * @param endX The x coordinate of the ending point of the line.
     * @param endY The y coordinate of the ending point of the line.
     *
     * @return The created zigzag shape.
     */
    protected Shape handleLineTo(double startX, double startY, double endX, double endY) {

        Path2D.Double resultPath = new Path2D.Double();
        resultPath.moveTo(startX, startY);

        Point2D.Double lineStartingPoint = (Point2D.Double)resultPath.getCurrentPoint();

        final double  lineLength         = lineStartingPoint.distance(endX, endY);
        // This is the number of half-waves. For a length of 10 and a waveLength of 4, it is
        // round(10 / 2) = 5.
        final long    lineZigs           = Math.round(lineLength / (waveLength / 2));

        // With scalingWaves false, scale equals lineZigs, so scale / lineZigs is 1 and the
        // amplitude stays full. With scalingWaves true, scale starts at 1 and the loop raises it
        // by 1 per zig, reaching full amplitude at the last zig.
        long scale = scalingWaves ? 1 : lineZigs;
        final double  lineZigLengthX     = (endX - lineStartingPoint.x) / lineZigs;
        final double  lineZigLengthY     = (endY - lineStartingPoint.y) / lineZigs;
        // The step vector (x, y) is swapped into (y, x), and the signs are applied when the points
        // are built. This gives an offset perpendicular to the line, so the amplitude is a
        // fraction of the zig length.
        double        amplitudeCorrectionX = lineZigLengthY * scale * (amplitudeToWaveLengthRatio / lineZigs);
        double        amplitudeCorrectionY = lineZigLengthX * scale * (amplitudeToWaveLengthRatio / lineZigs);

        // The first point lies half a zig along the line and half an amplitude to one side, which
        // keeps the zigzag centered on the line. For (0,0) to (10,0) with waveLength 4 and a ratio
        // of 0.5, the point is (1, 0.5).
        double x = lineStartingPoint.x + (lineZigLengthX - amplitudeCorrectionX) / 2;
        double y = lineStartingPoint.y + (lineZigLengthY + amplitudeCorrectionY) / 2;
        resultPath.lineTo(x, y);

        for (int i = 1; i < lineZigs; i++) {
            if (scalingWaves) {
                scale++;
                amplitudeCorrectionX = lineZigLengthY * scale * (amplitudeToWaveLengthRatio / lineZigs);
                amplitudeCorrectionY = lineZigLengthX * scale * (amplitudeToWaveLengthRatio / lineZigs);
            }

            Point2D currentPoint = resultPath.getCurrentPoint();
            // Odd steps cross to the other side by a full amplitude and even steps cross back. In
            // the example above, the points run (3,-0.5), (5,0.5), (7,-0.5), (9,0.5), and then the
            // line ends at (10,0).
            if((i & 1) == 1) {
                x = currentPoint.getX() + lineZigLengthX + amplitudeCorrectionX;
                y = currentPoint.getY() + lineZigLengthY - amplitudeCorrectionY;
            } else {
                x = currentPoint.getX() + lineZigLengthX - amplitudeCorrectionX;
                y = currentPoint.getY() + lineZigLengthY + amplitudeCorrectionY;
            }
            resultPath.lineTo(x, y);
        }
        resultPath.lineTo(endX, endY);

        // The polyline has no width of its own; stroking it gives the fillable outline.
        return new BasicStroke((float) strokeSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(resultPath);


    }
}
