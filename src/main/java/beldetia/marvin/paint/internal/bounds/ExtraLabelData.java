package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;

import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * One piece of an atom's extra label: what to write, in which colour, and where its centre lies in
 * graphical coordinates.
 */
public class ExtraLabelData {

    /**
     * The point is stored as given, not copied, so moving it afterwards moves the label. The
     * getter hands back that same object.
     */
    final TeXGraphicsConfiguration config;
    final Color color;
    final Point2D location;

    public ExtraLabelData(TeXGraphicsConfiguration config, Color color, Point2D location) {
        this.config = config;
        this.color = color;
        this.location = location;
    }

    public TeXGraphicsConfiguration getConfig() {
        return config;
    }

    public Color getColor() {
        return color;
    }

    public Point2D getLocation() {
        return location;
    }
}
