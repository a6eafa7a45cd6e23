package com.beldetia.chart.model;

import com.beldetia.chart.dataset.DataSource;

import java.awt.Color;

/**
 * One data series of a chart, with the colour it is drawn in.
 */
public class ChartEntry {

    private final DataSource<?> source;
    private final boolean markersShown;
    private final Color color;

    /**
     * @param source the values
     * @param markersShown whether the points are marked on the line
     * @param color the colour of the series
     */
    public ChartEntry(DataSource<?> source, boolean markersShown, Color color) {
        // Held by reference; the painter reads the values afresh on every paint.
        this.source = source;
        this.markersShown = markersShown;
        this.color = color;
    }

    public DataSource<?> getSource() {
        return source;
    }

    /**
     * Markers are not drawn for TEXT series.
     */
    public boolean isMarkersShown() {
        return markersShown;
    }

    public Color getColor() {
        return color;
    }
}
