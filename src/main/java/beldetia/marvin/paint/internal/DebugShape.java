/*
 * Static helpers draw debugging markers onto a Graphics context: filled squares at points, oval
 * outlines, filled areas and shapes, rectangle outlines and triangle edges. Each helper sets its
 * own color and then restores the caller's color, so the drawing code around a call keeps its
 * current color. Overloads without a color fall back to opaque red, or to a nearly transparent red
 * for areas.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Debug shape can be used to paint some shape without hassle of
 * passing a Color object to the paint method.
 */
public class DebugShape {

    private static final Color DEFAULT_DEBUG_COLOR = Color.RED;
    /**
     * An alpha of 10 out of 255 keeps filled areas faint, so what lies beneath stays visible.
     */
    private static final Color DEFAULT_TRANSPARENT_DEBUG_COLOR = new Color(255, 0, 0, 10);
    private static final int DEFAULT_DEBUG_WIDTH = 5;

    public static void point(Graphics g, Point2D point) {
        point(g, point, DEFAULT_DEBUG_WIDTH, DEFAULT_DEBUG_COLOR);
    }

    public static void point(Graphics g, Point2D point, Color color) {
        point(g, point, DEFAULT_DEBUG_WIDTH, color);
    }

    /**
     * Centers a square of side width on the point after truncating the coordinates to int. Integer
     * halving shifts odd widths right and down, e.g. width 5 at x = 10 spans 8 to 13.
     */
    public static void point(Graphics g, Point2D point, int width, Color color) {
        final Color originalColor = g.getColor();
        g.setColor(color);

        g.drawRect((int) point.getX() - width / 2, (int) point.getY() -  width / 2, width, width);
        g.fillRect((int) point.getX() - width / 2, (int) point.getY() -  width / 2, width, width);
        g.setColor(originalColor);
    }

    public static void point(Graphics g, DPoint3 point, int width) {
        point(g, point, width, DEFAULT_DEBUG_COLOR);
    }

    /**
     * Draws the same square as the Point2D overload, using the DPoint3's x and y; z is ignored.
     */
    public static void point(Graphics g, DPoint3 point, int width, Color color) {
        final Color originalColor = g.getColor();
        g.setColor(color);

        g.drawRect((int) point.x - width / 2, (int) point.y -  width / 2, width, width);
        g.fillRect((int) point.x - width / 2, (int) point.y -  width / 2, width, width);
        g.setColor(originalColor);
    }

    public static void ellipse(Graphics g, DPoint3 point, int width, int height) {
        ellipse(g, point, width, height, DEFAULT_DEBUG_COLOR);
    }

    /**
     * The point is the top-left corner of the oval's bounding box, not its center.
     */
    public static void ellipse(Graphics g, DPoint3 point, int width, int height, Color color) {
        final Color originalColor = g.getColor();
        g.setColor(color);
        g.drawOval((int) point.x, (int) point.y, width, height);
        g.setColor(originalColor);
    }

    public static void area(Graphics g, Area atomArea) {
        area(g, atomArea, DEFAULT_TRANSPARENT_DEBUG_COLOR);
    }

    /**
     * The Graphics must be a Graphics2D, otherwise the cast throws ClassCastException.
     */
    public static void area(Graphics g, Area atomArea, Color color) {
        final Color originalColor = g.getColor();
        Graphics2D g2d = (Graphics2D) g;
        
        g2d.setColor(color);
        g2d.fill(atomArea);
        g.setColor(originalColor);
    }

    public static void bounds(Graphics g, Rectangle2D bounds) {
        // getBounds turns the rectangle into the smallest enclosing integer Rectangle before
        // drawing.
        bounds(g, bounds.getBounds(), DEFAULT_DEBUG_COLOR);
    }

    public static void bounds(Graphics g, Rectangle bounds) {
        bounds(g, bounds, DEFAULT_DEBUG_COLOR);
    }

    public static void bounds(Graphics g, Rectangle bounds, Color color) {
        final Color originalColor = g.getColor();
        g.setColor(color);
        g.drawRect((int) bounds.getX(), (int) bounds.getY(), (int) bounds.getWidth(), (int) bounds.getHeight());
        g.setColor(originalColor);
    }

    /**
     * area restores the caller's color before the marker is drawn, so the small square at the
     * area's top-left bounds corner appears in the caller's current color rather than red.
     */
    public static void areaWithLocation(Graphics g, Area atomArea) {
        final Color originalColor = g.getColor();
        DebugShape.area(g, atomArea);

        final Rectangle bounds = atomArea.getBounds();
        final Point location = bounds.getLocation();

        g.drawRect(location.x, location.y, DEFAULT_DEBUG_WIDTH, DEFAULT_DEBUG_WIDTH);
        g.fillRect(location.x,location.y, DEFAULT_DEBUG_WIDTH, DEFAULT_DEBUG_WIDTH);
        g.setColor(originalColor);
    }

    public static void ellipse(Graphics g, Shape boundingEllipse) {
        // The top-left corner of the bounds is passed on as the oval's corner. The outline drawn
        // is therefore the oval inscribed in the shape's bounding box, in the default red.
        double centerX = boundingEllipse.getBounds2D().getX();
        double centerY = boundingEllipse.getBounds2D().getY();

        final DPoint3 ellipseCenter = new DPoint3(centerX, centerY, 0);
        final int width = (int) boundingEllipse.getBounds2D().getWidth();
        final int height = (int) boundingEllipse.getBounds2D().getHeight();
        ellipse(g, ellipseCenter, width, height);
    }

    /**
     * Fills the whole shape in opaque red; like area, it needs a Graphics2D.
     */
    public static void shape(Graphics g, Shape shape) {
        final Color originalColor = g.getColor();
        Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(DEFAULT_DEBUG_COLOR);
        g2d.fill(shape);
        g.setColor(originalColor);
    }


    /**
     * Draws only the three edges, in the default red, with each endpoint truncated to int.
     */
    public static void triangle(Graphics g, Point2D a, Point2D b, Point2D c) {
        final Color originalColor = g.getColor();
        Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(DEFAULT_DEBUG_COLOR);

        int aX = (int) a.getX();
        int aY = (int) a.getY();

        int bX = (int) b.getX();
        int bY = (int) b.getY();

        int cX = (int) c.getX();
        int cY = (int) c.getY();


        g2d.drawLine(aX, aY, bX, bY);
        g2d.drawLine(bX, bY, cX, cY);
        g2d.drawLine(cX, cY, aX, aY);

        g.setColor(originalColor);
    }
}
