/*
 * Draws bond and arrow line shapes on a Graphics2D. Wavy lines use a zigzag stroke sized from the
 * instance's thickness, and dashed lines have dashes and periods that scale with the stroke width.
 * calculateArrowHead fills caller-owned coordinate arrays with a four-point outline, which
 * drawArrowHead then fills and strokes. draw_ArrowTail_Line_Arc draws straight, dashed, crossed or
 * hooked tails from two rows of given points, choosing the shape by a flag value. Every path is
 * drawn between GraphicsUtil's begin and end pure stroke control calls, and each method that
 * changes the stroke puts the old one back.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.graphicselement.bond.shape.stroke.ZigZagStroke;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.DPoint3;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

/**
 * Line Painter for different kinds of lines, bonds, etc.
 */
public class LinePainter {
    private double lineThickness;

    /**
     * Return the thickness of the painter line.
     */
    public double getLineThickness() {
        return lineThickness;
    }

    public void paintWavyLine(Graphics2D g, Point e1, Point e2) {
        // The zigzag stroke gets the thickness and four times the thickness as its first two
        // arguments, and the earlier stroke is restored after the line is drawn.
        Stroke old = g.getStroke();
        g.setStroke(
            new ZigZagStroke(getLineThickness(), 4.0 * getLineThickness(), 0.7, false));
        g.drawLine(e1.x, e1.y, e2.x, e2.y);
        g.setStroke(old);
    }

    public LinePainter(double fthickness) {
        lineThickness = fthickness;
    }

    private static void drawDashedLine(Graphics2D g, double x1, double y1, double x2, double y2, int periodLength, int dashLength, int lineThicknessInt) {
        int ltint = lineThicknessInt;
        int lp = periodLength;
        int ld = dashLength;

        // A dash length of Integer.MAX_VALUE means a solid line.
        if (ld == Integer.MAX_VALUE) {
            GraphicsUtil.drawLine(g, x1, y1, x2, y2);
            return;
        }
        // Zero thickness is treated as 1 so the scaled period cannot be zero.
        if (ltint == 0) {
            ltint = 1;
        }
        lp *= ltint;
        // Period 8, dash 4 and thickness 2 give lp = 16 and ld = (4 + 1) * 2 - 1 = 9.
        ld = (ld + 1) * ltint - 1;

        double deltax = x2 - x1;
        double deltay = y2 - y1;
        double rxy2 = deltax*deltax + deltay*deltay;

        // A zero-length segment draws nothing, which also avoids dividing by zero below.
        if (rxy2 == 0.0) {
            return;
        }

        double r = Math.sqrt(rxy2);
        double qx = deltax / r;
        double qy = deltay / r;
        double px = lp*qx;
        double py = lp*qy;
        double dx = ld*qx;
        double dy = ld*qy;
        // n full periods fit along the line and m is the leftover; for r = 40 and lp = 16, n = 2
        // and m = 8.
        int n = (int)(r / lp);
        double m = r - (double)n*lp;
        double x = x1;
        double y = y1;

        for (int i = 0; i < n; ++i) {
            GraphicsUtil.drawLine(g, x, y, x+dx, y+dy);
            x += px;
            y += py;
        }

        // The last dash is drawn full length if the remainder holds it and is cut to the remainder
        // otherwise; m = 8 with ld = 9 gives a dash of length 8.
        if (m >= ld) {
            GraphicsUtil.drawLine(g, x, y, x+dx, y+dy);
        } else {
            GraphicsUtil.drawLine(g, x, y, x + m*qx, y + m*qy);
        }
    }

    /**
     *
     * @param p1 the first atom of the arrow
     * @param p2 the arrow head coordinates
     * @param widthAndHeightRatio the height/width ratio
     * @param pxtmp the arrow head edge x coordinates array
     * @param pytmp the arrow head edge y coordinates array
     * @param flags arrow capability flags, i.e. "only first", "only second", "first and second". Arrow direction is always from the
     * first point to the second points.
     */
    public static void calculateArrowHead(DPoint3 p1, DPoint3 p2,
            double widthAndHeightRatio, double[] pxtmp, double[] pytmp, int flags) {
        // pxtmp and pytmp need at least four slots. Points 0 and 3 are the tip p2, and points 1
        // and 2 are the base corners beside p1.
        double ct = widthAndHeightRatio;
        final double dx = p2.x - p1.x;
        final double dy = p2.y - p1.y;
        final double dz = p2.z - p1.z;
        final double xm = p2.x;
        final double ym = p2.y;
        final double x0 = p1.x;
        final double y0 = p1.y;

        double drxy = Math.sqrt(dx*dx + dy*dy);

        // ct is multiplied by the 3D length over the projected 2D length, so a foreshortened arrow
        // keeps its head width; dx 3, dy 0, dz 4 gives a factor of 5/3. A zero 2D length leaves ct
        // unchanged.
        if (drxy != 0.0) {
            ct *= Math.sqrt(dx*dx + dy*dy + dz*dz) / drxy;
        }

        // The corners lie on the perpendicular through p1, each ct times the 2D length away from
        // it.
        final double xa = x0 - dy*ct;
        final double ya = y0 + dx*ct;
        final double xb = x0 + dy*ct;
        final double yb = y0 - dx*ct;
        // Bits 2 and 4 of flags choose the halves: 0 keeps both corners, 2 keeps only corner b, 4
        // keeps only corner a, and 6 moves both corners onto p1.
        final int half = flags & 6;

        pxtmp[3] = pxtmp[0] = xm;
        pytmp[3] = pytmp[0] = ym;

        if (half == 2 || half == 0) {
            pxtmp[1] = xb;
            pytmp[1] = yb;
        } else {
            pxtmp[1] = x0;
            pytmp[1] = y0;
        }

        if (half == 4 || half == 0) {
            pxtmp[2] = xa;
            pytmp[2] = ya;
        } else {
            pxtmp[2] = x0;
            pytmp[2] = y0;
        }
    }

    public static void drawArrowHead(Graphics2D g, DPoint3 p1, DPoint3 p2,
            double ct, double[] pxtmp, double[] pytmp, int flags) {
        // Fills the triangle of the first three points, then strokes all four points as a closed
        // path.
        calculateArrowHead(p1, p2, ct, pxtmp, pytmp, flags);
        fillPolygon(g, pxtmp, pytmp, 3);
        drawPolygon(g, pxtmp, pytmp);
    }

    public static void draw_ArrowTail_Line_Arc(Graphics2D g,
            DPoint3 p1, DPoint3 p2, double angle, double[][] tmpx,
            double[][] tmpy, int flags, double scale, double strokew) {
        // A nonzero angle draws an arc and ignores flags; otherwise flags choose the tail shape.
        if (angle == 0.0) {
            switch (flags) {
                case 2:
                case 8: {
                    // Two lines cross between the rows. A three-point open path follows, with each
                    // end on the line from tmpx[1][3] through a row 1 corner, at four times that
                    // corner's distance.
                    GraphicsUtil.drawLine(g, tmpx[0][1], tmpy[0][1], tmpx[1][2], tmpy[1][2]);
                    GraphicsUtil.drawLine(g, tmpx[0][2], tmpy[0][2], tmpx[1][1], tmpy[1][1]);

                    double[] pxs = new double[]{
                        tmpx[1][2] + 3.0 * (tmpx[1][2] - tmpx[1][3]), tmpx[1][3], tmpx[1][1] + 3.0 * (tmpx[1][1] - tmpx[1][3])
                    };
                    double[] pys = new double[]{
                        tmpy[1][2] + 3.0 * (tmpy[1][2] - tmpy[1][3]), tmpy[1][3], tmpy[1][1] + 3.0 * (tmpy[1][1] - tmpy[1][3])
                    };
                    drawPath(g, pxs, pys);
                    break;
                }
                case 3:
                case 16: {
                    // Two hooks are drawn with a round-capped stroke of width strokew, each
                    // starting at 4.5 times a corner's distance from point 3 of its row. The old
                    // stroke is restored afterwards.
                    Stroke oldstroke_eq = g.getStroke();
                    Stroke stroke_eq = new BasicStroke((float) strokew, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                    g.setStroke(stroke_eq);

                    double[] pxs = new double[]{
                        tmpx[0][1] + 3.5 * (tmpx[0][1] - tmpx[0][3]), tmpx[0][1], tmpx[1][2]
                    };
                    double[] pys = new double[]{
                        tmpy[0][1] + 3.5 * (tmpy[0][1] - tmpy[0][3]), tmpy[0][1], tmpy[1][2]
                    };
                    drawPath(g, pxs, pys);
                    pxs = new double[]{
                        tmpx[1][1] + 3.5 * (tmpx[1][1] - tmpx[1][3]), tmpx[1][1], tmpx[0][2]
                    };
                    pys = new double[]{
                        tmpy[1][1] + 3.5 * (tmpy[1][1] - tmpy[1][3]), tmpy[1][1], tmpy[0][2]
                    };
                    drawPath(g, pxs, pys);
                    g.setStroke(oldstroke_eq);
                    break;
                }
                case 32: {
                    // Dashes of 4 every 8 units, scaled by strokew rounded to an int.
                    drawDashedLine(g, p1.x, p1.y, p2.x, p2.y, 8, 4, Math.round((float) strokew));
                    break;
                }
                case 64: {
                    // A cross at the midpoint is drawn on top of the straight line.
                    drawCrossOnArrow(g, p1, p2, 1.75, scale);
                    GraphicsUtil.drawLine(g, p1.x, p1.y, p2.x, p2.y);
                    break;
                }
                default:
                    GraphicsUtil.drawLine(g, p1.x, p1.y, p2.x, p2.y);
            }
        } else {
            GraphicsUtil.drawArc(g, p1, p2, angle);
        }
    }

    private static void drawCrossOnArrow(Graphics2D g, DPoint3 p1, DPoint3 p2, double length, double scale) {
        double dp12 = p1.distance2D(p2);

        dp12 /= 4;

        // The half arm length is the smaller of length * scale / 2 and a quarter of the distance;
        // length 1.75, scale 20 and distance 40 give min(17.5, 10) = 10.
        double l = Math.min(length * scale / 2, dp12);
        // The two arms through the midpoint are turned by π/4 from p1's angle toward p2, and then
        // by a further π/2, forming an X.
        double alpha = p1.angle2D(p2.x, p2.y) + Math.PI / 4;
        double dx = l * Math.sin(alpha);
        double dy = l * Math.cos(alpha);
        DPoint3 p0 = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, 0);

        GraphicsUtil.drawLine(g, p0.x + dx, p0.y - dy, p0.x - dx, p0.y + dy);
        alpha += Math.PI / 2;
        dx = l * Math.sin(alpha);
        dy = l * Math.cos(alpha);
        GraphicsUtil.drawLine(g, p0.x + dx, p0.y - dy, p0.x - dx, p0.y + dy);
    }

    private static void drawPolygon(Graphics2D g, double[] pxs, double[] pys) {
        Object oldsc = GraphicsUtil.beginPureStrokeControl(g);
        GeneralPath gp = new GeneralPath();
        // When the array lengths differ, n is zero, so the path holds only the first point before
        // it is closed.
        int n = (pxs.length == pys.length) ? pxs.length : 0;

        gp.moveTo((float) pxs[0], (float) pys[0]);
        for (int i = 1; i < n; i++) {
            gp.lineTo((float) pxs[i], (float) pys[i]);
        }
        gp.closePath();
        g.draw(gp);
        GraphicsUtil.endPureStrokeControl(g, oldsc);
    }

    private static void drawPath(Graphics2D g, double[] pxs, double[] pys) {
        Object oldsc = GraphicsUtil.beginPureStrokeControl(g);
        GeneralPath gp = new GeneralPath();
        // When the array lengths differ, n is zero and only the first point is moved to.
        int n = (pxs.length == pys.length) ? pxs.length : 0;

        gp.moveTo((float) pxs[0], (float) pys[0]);
        for (int i = 1; i < n; i++) {
            gp.lineTo((float) pxs[i], (float) pys[i]);
        }
        g.draw(gp);
        GraphicsUtil.endPureStrokeControl(g, oldsc);
    }

    /**
     * The fourth argument is used as the number of leading points to fill.
     */
    private static void fillPolygon(Graphics2D g, double[] pxs, double[] pys, int flags) {
        Object oldsc = GraphicsUtil.beginPureStrokeControl(g);
        GeneralPath gp = new GeneralPath();

        gp.moveTo((float) pxs[0], (float) pys[0]);
        for (int i = 1; i < flags; i++) {
            gp.lineTo((float) pxs[i], (float) pys[i]);
        }
        g.fill(gp);
        GraphicsUtil.endPureStrokeControl(g, oldsc);
    }
}
