package beldetia.marvin.paint.internal.graphicselement.shape;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MRectangle;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * Representation for MRectangle objects.
 *
 */
class RectangleRepresentation extends AbstractShapeRepresentation {

    RectangleRepresentation(MObject source) {
        super(source);
    }

    @Override
    public Shape getFill(CTransform3D transform) {
        double scale = Math.abs(transform.getScale());
        double t = ((MRectangle) source).getThickness() * scale;

        // width and height are both measured from the corner at point 1
        double w = source.getPoint(1).getLocation(transform).distance2D(source.getPoint(0).getLocation(transform));
        double h = source.getPoint(1).getLocation(transform).distance2D(source.getPoint(2).getLocation(transform));

        Rectangle2D inner = new Rectangle2D.Double(t / 2, t / 2, w - t, h - t);
        // create fill
        Area area = new Area(inner);

        return createTransformedShape(source.getPoint(0).getLocation(transform), source.getPoint(1).getLocation(transform), area, transform);
    }

    @Override
    public Shape getOutline(CTransform3D transform) {
        // This reorders and stores the source's points as a side effect, which also affects the
        // later getFill calls.
        MPoint[] orderedPoints = getOrderedRectanglePoints(((MRectangle)source).getPoints());
        ((MRectangle)source).setPoints(orderedPoints);
        double scale = Math.abs(transform.getScale());
        double t = ((MRectangle) source).getThickness() * scale;

        // width and height are both measured from the corner at point 1
        double w = source.getPoint(1).getLocation(transform).distance2D(
                source.getPoint(0).getLocation(transform));
        double h = source.getPoint(1).getLocation(transform).distance2D(
                source.getPoint(2).getLocation(transform));

        // create the outer border first
        Rectangle2D outer = new Rectangle2D.Double(-t / 2, -t / 2, w + t, h + t);
        Rectangle2D inner = new Rectangle2D.Double(t / 2, t / 2, w - t, h - t);

        // build the border
        Area area = new Area(outer);
        area.subtract(new Area(inner));

        return createTransformedShape(source.getPoint(0).getLocation(transform), source.getPoint(1).getLocation(transform), area, transform);
    }

    /**
     * Gets the four points of rectangle in an acceptable order.
     * @param points Points  of the source rectangle that may not be in acceptable order.
     * @return MPoint array with points in an acceptable order for drawing rectangles.
     */
    MPoint[] getOrderedRectanglePoints(MPoint[] points)
    {
        if (points.length != 4) {return points;}

        MPoint[] orderedPoints = new MPoint[4];

        int topLeftPointIndex = getTopLeftPointIndex(points);
        int topRightPointIndex = getTopRightPointIndex(points, topLeftPointIndex);

        if (topRightPointIndex == -1){return points;}

        orderedPoints[0] = points[topLeftPointIndex];
        orderedPoints[1] = points[topRightPointIndex];

        int bottomRightPointIndex = getBottomRightPointIndex(points, topRightPointIndex);

        if (bottomRightPointIndex == -1){return points;}

        int bottomLeftPointIndex = getBottomLeftPointIndex(topLeftPointIndex, topRightPointIndex, bottomRightPointIndex);

        orderedPoints[2] = points[bottomRightPointIndex];
        orderedPoints[3] = points[bottomLeftPointIndex];

        return orderedPoints;
    }


    /**
     * Gets the top left point index of an MRectangle.
     * @param points The point set of a rectangle.
     * @return The index of the top left point of an MRectangle.
     */
    private int getTopLeftPointIndex(MPoint[] points)
    {
        int topLeftPointindex=0;
        for (int i = 0; i< points.length; i++)
        {
            // Picks the point with the smallest x and the largest y. The <= and >= mean that on
            // ties the later index wins.
            if (points[i].getLocation().x <= points[topLeftPointindex].getLocation().x &&
                    points[i].getLocation().y >= points[topLeftPointindex].getLocation().y)
            {
                topLeftPointindex = i;
            }
        }

        return topLeftPointindex;
    }


    /**
     * Gets the top right point index of an MRectangle.
     * @param points The point set of a rectangle.
     * @param topLeftPointIndex The top left point's index.
     * @return The top right point's index.
     */

    private int getTopRightPointIndex(MPoint[] points, int topLeftPointIndex)
    {
        int topRightPointindex = -1;
        for (int i = 0; i< points.length; i++)
        {
            if (i != topLeftPointIndex &&
                    points[i].getLocation().x > points[topLeftPointIndex].getLocation().x &&
                    points[i].getLocation().y == points[topLeftPointIndex].getLocation().y)
            {
                topRightPointindex = i;
            }
        }

        return topRightPointindex;
    }


    /**
     * Gets the bottom right point index of an MRectangle.
     * @param points The point set of a rectangle.
     * @param topRightPointIndex The top right point's index.
     * @return The bottom right point's index.
     */
    private int getBottomRightPointIndex(MPoint[] points, int topRightPointIndex)
    {
        int bottomRightPointindex = -1;
        for (int i = 0; i< points.length; i++)
        {
            if (i != topRightPointIndex &&
                    points[i].getLocation().y < points[topRightPointIndex].getLocation().y &&
                    points[i].getLocation().x == points[topRightPointIndex].getLocation().x)
            {
                bottomRightPointindex = i;
            }
        }

        return bottomRightPointindex;
    }


    /**
     * Gets the bottom left point index of an MRectangle.
     * @param topLeftPointIndex The top left point's index.
     * @param topRightPointIndex The top right point's index.
     * @param bottomRightPointIndex The bottom right point's index.
     * @return The bottom left point's index.
     */
    private int getBottomLeftPointIndex(int topLeftPointIndex, int topRightPointIndex, int bottomRightPointIndex)
    {
        // The remaining fourth index is whichever of 0 to 3 is not one of the three already
        // chosen.
        int bottomLeftPointindex = 0;
        for (int i = 0; i< 4; i++)
        {
            if (i != topLeftPointIndex && i != topRightPointIndex && i != bottomRightPointIndex)
            {
               bottomLeftPointindex = i;
               break;
            }
        }

        return bottomLeftPointindex;
    }


}
