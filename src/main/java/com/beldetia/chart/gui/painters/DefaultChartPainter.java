/*
 * Paints a line chart in one pass through a shared state. First paint sets the plot area in the
 * RenderOptions it is given, from the font size and the component size. It then builds the
 * transformer from the value range of every entry and draws in layers: background, grid, series,
 * highlight. The transformer field is rebuilt on each paint, and paintGrid and paintEntry read it,
 * so they work only inside paint. Because the pixel area is written into options, a
 * CoordinateTransformer built on the same options follows the last layout.
 */
package com.beldetia.chart.gui.painters;

import com.beldetia.chart.dataset.DataSet;
import com.beldetia.chart.dataset.DataSource;
import com.beldetia.chart.dataset.DataSourceFactory;
import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.model.Chart;
import com.beldetia.chart.model.ChartEntry;
import com.beldetia.chart.renderer.CoordinateTransformer;
import com.beldetia.chart.renderer.RenderOptions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

/**
 * Paints a line chart: the background, a grid with the axis values, the lines of the series, the
 * highlighted series and the names of the axes. The plot area and the value ranges are set for
 * each paint; subclasses may paint more on the background through {@link #transformer}.
 */
public class DefaultChartPainter {

    /**
     * Pixels kept free at the top and right; on the left and bottom it adds to the room for axis
     * labels.
     */
    private static final int MARGIN = 8;
    /**
     * Number of grid steps per axis; the loop draws TICKS + 1 lines each way, so 10 gives lines at
     * 0%, 10%, ... 100% of each range.
     */
    private static final int TICKS = 10;

    /** Maps values to pixels during a paint. */
    protected CoordinateTransformer transformer;

    /**
     * Paints the chart into the area of the given size.
     * @param highlight the series drawn over the others in the highlight colour, or null
     * @param highlightRange the x range of the highlight, or null for all of it
     */
    public void paint(Graphics graphics, Chart chart, RenderOptions options, int width, int height,
            DataSource<?> highlight, Interval<Double> highlightRange) {
        // Works on a copy of the graphics so the hint, colours, stroke and rotation set below
        // don't reach the caller's graphics; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        FontMetrics fm = g.getFontMetrics();
        // The left edge leaves room for y tick labels as wide as "100.0" and for the rotated y
        // axis name; the bottom leaves two text lines for the x labels and the x axis name. E.g. a
        // 15 px font with "100.0" 30 px wide gives left = 8 + 30 + 30 = 68.
        int left = MARGIN + 2 * fm.getHeight() + fm.stringWidth("100.0");
        int bottom = height - MARGIN - 2 * fm.getHeight();
        // Math.max keeps each interval at least one pixel wide in a small component, e.g. width 50
        // with left 68 gives right 69 instead of 42.
        options.setHorizontalPixels(new Interval<Integer>(left, Math.max(left + 1, width - MARGIN)));
        options.setVerticalPixels(new Interval<Integer>(MARGIN, Math.max(MARGIN + 1, bottom)));
        // Must be set before paintGrid and paintEntry, which map every value through it.
        transformer = createTransformer(chart, options);

        // The whole component is filled first; paintBackground then fills the plot area as its own
        // overridable step.
        g.setColor(options.getBackgroundColor());
        g.fillRect(0, 0, width, height);
        paintBackground(g, options);
        paintGrid(g, chart, options, fm);
        if (chart != null) {
            for (ChartEntry e : chart.getEntries()) {
                paintEntry(g, e.getSource(), e.getColor(), e.isMarkersShown(), 1.5f, null);
            }
        }
        // The highlight comes last and at 3 px against 1.5 px, so it lies over the normal series;
        // highlightRange limits it to part of the x axis.
        if (highlight != null) {
            paintEntry(g, highlight, options.getHighlightColor(), false, 3f, highlightRange);
        }
        g.dispose();
    }

    /**
     * Paints the background of the plot area.
     */
    public void paintBackground(Graphics graphics, RenderOptions options) {
        Interval<Integer> h = options.getHorizontalPixels();
        Interval<Integer> v = options.getVerticalPixels();
        graphics.setColor(options.getBackgroundColor());
        graphics.fillRect(h.getMin(), v.getMin(), h.getMax() - h.getMin(), v.getMax() - v.getMin());
    }

    /**
     * minY starts at 0, so the y axis always includes zero and goes below it only for negative
     * values. With no points, x runs from 0 to 1, and a flat y range is widened by 1. A positive
     * maximum is rounded up by niceCeiling, e.g. y values 3 to 7.3 give a y range of 0 to 10.
     */
    private static CoordinateTransformer createTransformer(Chart chart, RenderOptions options) {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = 0, maxY = -Double.MAX_VALUE;
        if (chart != null) {
            for (ChartEntry e : chart.getEntries()) {
                DataSet d = e.getSource();
                for (int i = 0; i < d.size(); i++) {
                    minX = Math.min(minX, d.getX(i));
                    maxX = Math.max(maxX, d.getX(i));
                    minY = Math.min(minY, d.getY(i));
                    maxY = Math.max(maxY, d.getY(i));
                }
            }
        }
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
        }
        if (maxY <= minY) {
            maxY = minY + 1;
        }
        return new CoordinateTransformer(minX, maxX, minY, maxY > 0 ? niceCeiling(maxY) : maxY, options);
    }

    /** @return the smallest of 1, 2, 2.5, 5 times a power of ten not below the value */
    private static double niceCeiling(double v) {
        // p is the power of ten at or below v, and the loop returns the first of 1, 2, 2.5, 5, 10
        // times p that reaches v, e.g. v = 230 gives p = 100 and returns 250.
        double p = Math.pow(10, Math.floor(Math.log10(v)));
        for (double m : new double[] {1, 2, 2.5, 5, 10}) {
            if (m * p >= v) {
                return m * p;
            }
        }
        return 10 * p;
    }

    private void paintGrid(Graphics2D g, Chart chart, RenderOptions options, FontMetrics fm) {
        Interval<Integer> h = options.getHorizontalPixels();
        Interval<Integer> v = options.getVerticalPixels();
        // Step i puts a vertical and a horizontal line at the fraction i / TICKS of the x and y
        // ranges, e.g. x from 0 to 50 gives lines at 0, 5, ... 50.
        for (int i = 0; i <= TICKS; i++) {
            double x = transformer.getMinX() + i * (transformer.getMaxX() - transformer.getMinX()) / TICKS;
            double y = transformer.getMinY() + i * (transformer.getMaxY() - transformer.getMinY()) / TICKS;
            int px = transformer.getHorizontalPixel(x);
            int py = transformer.getVerticalPixel(y);
            g.setColor(options.getGridlineColor());
            g.drawLine(px, v.getMin(), px, v.getMax());
            g.drawLine(h.getMin(), py, h.getMax(), py);
            g.setColor(Color.darkGray);
            String xs = DataSourceFactory.FORMATTER.format(x);
            String ys = DataSourceFactory.FORMATTER.format(y);
            // The x label is centred below its line; the y label ends 4 px left of the plot,
            // shifted down half an ascent to sit centred on its line.
            g.drawString(xs, px - fm.stringWidth(xs) / 2, v.getMax() + fm.getAscent() + 2);
            g.drawString(ys, h.getMin() - fm.stringWidth(ys) - 4, py + fm.getAscent() / 2);
        }
        g.drawRect(h.getMin(), v.getMin(), h.getMax() - h.getMin(), v.getMax() - v.getMin());
        if (chart != null) {
            String xName = chart.getAxisXName();
            g.drawString(xName, (h.getMin() + h.getMax() - fm.stringWidth(xName)) / 2,
                    v.getMax() + 2 * fm.getHeight() + 2);
            String yName = chart.getAxisYName();
            // After rotating a quarter turn counter-clockwise, the text runs upward. Drawn at x =
            // -(top + bottom + width) / 2 it is centred on the plot's height, and y = MARGIN +
            // ascent puts it at the left edge. The saved transform is restored afterwards.
            AffineTransform saved = g.getTransform();
            g.rotate(-Math.PI / 2);
            g.drawString(yName, -(v.getMin() + v.getMax() + fm.stringWidth(yName)) / 2, MARGIN + fm.getAscent());
            g.setTransform(saved);
        }
    }

    private void paintEntry(Graphics2D g, DataSource<?> d, Color color, boolean markers, float width,
            Interval<Double> range) {
        // An empty series draws nothing; the TEXT branch needs at least one value.
        if (d.size() == 0) {
            return;
        }
        g.setColor(color);
        // A TEXT series shows only the label of its highest point, 4 px above it; on a tie the
        // first such index is kept.
        if (d.getValueType() == DataSet.ValueType.TEXT) {
            int top = 0;
            for (int i = 1; i < d.size(); i++) {
                if (d.getY(i) > d.getY(top)) {
                    top = i;
                }
            }
            String label = String.valueOf(d.getLabel(top));
            int px = transformer.getHorizontalPixel(d.getX(top));
            int py = transformer.getVerticalPixel(d.getY(top));
            g.drawString(label, px - g.getFontMetrics().stringWidth(label) / 2, py - 4);
            return;
        }
        // The first point kept starts the path with moveTo and each later one adds a segment, so
        // points outside the range are dropped and the line joins the kept points in index order.
        Path2D.Double path = new Path2D.Double();
        boolean started = false;
        for (int i = 0; i < d.size(); i++) {
            if (range != null && !range.contains(d.getX(i))) {
                continue;
            }
            double px = transformer.getHorizontalPixel(d.getX(i));
            double py = transformer.getVerticalPixel(d.getY(i));
            if (started) {
                path.lineTo(px, py);
            } else {
                path.moveTo(px, py);
                started = true;
            }
            if (markers) {
                // A 5 px dot roughly centred on the point.
                g.fillOval((int) px - 2, (int) py - 2, 5, 5);
            }
        }
        // The stroke stays set on the copy, and each later entry sets its own.
        g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(path);
    }
}
