package com.beldetia.chart.gui;

import com.beldetia.chart.dataset.DataSource;
import com.beldetia.chart.dataset.Interval;
import com.beldetia.chart.gui.painters.DefaultChartPainter;
import com.beldetia.chart.model.Chart;
import com.beldetia.chart.renderer.RenderOptions;

import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A component that shows a {@link Chart} through a {@link DefaultChartPainter}.
 */
public class DefaultChartComponent extends JComponent {

    private static final long serialVersionUID = 1L;

    /**
     * Shared with the painter, which overwrites its pixel intervals on every paint.
     */
    private final RenderOptions options = new RenderOptions();
    private DefaultChartPainter painter = new DefaultChartPainter();
    private Chart chart = new Chart();
    private DataSource<?> highlight;
    private Interval<Double> highlightRange;

    public RenderOptions getOptions() {
        return options;
    }

    /**
     * A subclass can be set here to paint more on the plot background.
     */
    public void setPainter(DefaultChartPainter painter) {
        this.painter = painter;
        repaint();
    }

    public Chart getChart() {
        return chart;
    }

    public void setChart(Chart chart) {
        this.chart = chart;
        repaint();
    }

    /**
     * Draws the series over the others in the highlight colour, over the x range given; null
     * clears the highlight.
     */
    public void setHighlight(DataSource<?> source, Interval<Double> range) {
        this.highlight = source;
        this.highlightRange = range;
        repaint();
    }

    /**
     * Highlights the series from x = from to x = to; with from not below to, all of it.
     */
    public void setHighlight(DataSource<?> source, double from, double to) {
        // Equal or reversed bounds give a null range, which highlights the whole series, not
        // nothing; e.g. from 5 to 5 draws all of it.
        setHighlight(source, from < to ? new Interval<Double>(from, to) : null);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Width and height are the whole component; the painter keeps its own margins inside them.
        painter.paint(g, chart, options, getWidth(), getHeight(), highlight, highlightRange);
    }
}
