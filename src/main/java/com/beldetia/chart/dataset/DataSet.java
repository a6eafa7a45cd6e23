package com.beldetia.chart.dataset;

/**
 * A series of (x, y) values of a chart.
 */
public interface DataSet {

    /**
     * How the values of a data set are shown.
     */
    enum ValueType {
        /** as a line through the points */
        LINE,
        /** as the value written at its highest point */
        TEXT
    }

    /**
     * Valid indices for getX, getY and getLabel run from 0 to size() - 1.
     */
    int size();

    double getX(int i);

    double getY(int i);

    ValueType getValueType();
}
