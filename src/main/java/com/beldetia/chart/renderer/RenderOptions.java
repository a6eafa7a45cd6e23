package com.beldetia.chart.renderer;

import com.beldetia.chart.dataset.Interval;

import java.awt.Color;

/**
 * Colours of a chart and the pixel area its plot takes, set when the chart is laid out.
 */
public class RenderOptions {

    /**
     * The background fills the whole component and the plot area; the highlight colour draws the
     * highlighted series.
     */
    private Color backgroundColor = Color.white;
    private Color highlightColor = Color.black;
    private Color gridlineColor = Color.lightGray;
    /**
     * Zero-sized until a painter lays the chart out; the transformer reads these on every call, so
     * setting them changes later pixel results.
     */
    private Interval<Integer> horizontalPixels = new Interval<Integer>(0, 0);
    private Interval<Integer> verticalPixels = new Interval<Integer>(0, 0);

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color c) {
        this.backgroundColor = c;
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(Color c) {
        this.highlightColor = c;
    }

    public Color getGridlineColor() {
        return gridlineColor;
    }

    public void setGridlineColor(Color c) {
        this.gridlineColor = c;
    }

    /** @return the left and right pixel of the plot area */
    public Interval<Integer> getHorizontalPixels() {
        return horizontalPixels;
    }

    public void setHorizontalPixels(Interval<Integer> pixels) {
        this.horizontalPixels = pixels;
    }

    /** @return the top and bottom pixel of the plot area */
    public Interval<Integer> getVerticalPixels() {
        return verticalPixels;
    }

    public void setVerticalPixels(Interval<Integer> pixels) {
        this.verticalPixels = pixels;
    }
}
