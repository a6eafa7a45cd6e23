package com.beldetia.chart.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data series of a chart and the names of its axes.
 */
public class Chart {

    /**
     * getEntries returns this list itself, so changes through it alter the chart.
     */
    private final List<ChartEntry> entries = new ArrayList<ChartEntry>();
    private String axisXName = "";
    private String axisYName = "";

    public void add(ChartEntry entry) {
        // Null entries are dropped, so painters read every entry without a null check.
        if (entry != null) {
            entries.add(entry);
        }
    }

    /** Removes the entry; nothing happens for null or an entry not in the chart. */
    public void remove(ChartEntry entry) {
        entries.remove(entry);
    }

    public List<ChartEntry> getEntries() {
        return entries;
    }

    public String getAxisXName() {
        return axisXName;
    }

    public void setAxisXName(String name) {
        this.axisXName = name;
    }

    public String getAxisYName() {
        return axisYName;
    }

    public void setAxisYName(String name) {
        this.axisYName = name;
    }
}
