/*
 * Maps chart values to pixels linearly. The value ranges are fixed when the transformer is built,
 * while the pixel intervals are read from RenderOptions at each call, so a later change to the
 * plot area moves every mapped point.
 */
package com.beldetia.chart.renderer;

/**
 * Maps chart values to pixels of the plot area.
 */
public class CoordinateTransformer {

    private final double minX, maxX, minY, maxY;
    private final RenderOptions options;

    public CoordinateTransformer(double minX, double maxX, double minY, double maxY, RenderOptions options) {
        this.minX = minX;
        // An empty or reversed range becomes one of width 1, so the pixel formulas never divide by
        // zero.
        this.maxX = maxX > minX ? maxX : minX + 1;
        this.minY = minY;
        this.maxY = maxY > minY ? maxY : minY + 1;
        this.options = options;
    }

    public int getHorizontalPixel(double x) {
        int left = options.getHorizontalPixels().getMin();
        int right = options.getHorizontalPixels().getMax();
        return (int) Math.round(left + (x - minX) / (maxX - minX) * (right - left));
    }

    public int getVerticalPixel(double y) {
        int top = options.getVerticalPixels().getMin();
        int bottom = options.getVerticalPixels().getMax();
        // The y axis is flipped, with minY at the bottom pixel; e.g. a range 0 to 10 on pixels 8
        // to 208 puts y = 2.5 at 208 - 0.25 * 200 = 158.
        return (int) Math.round(bottom - (y - minY) / (maxY - minY) * (bottom - top));
    }

    public double getMinX() {
        return minX;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxY() {
        return maxY;
    }
}
