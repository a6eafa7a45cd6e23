package com.beldetia.chart.dataset;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Creates data sources from arrays of values.
 */
public final class DataSourceFactory {

    /** The format of the values shown, with two decimals at most. */
    public static final DecimalFormat FORMATTER = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    private DataSourceFactory() {
    }

    /**
     * @param x the x values
     * @param y the y values, as many as the x values
     * @param type how the values are shown
     * @return the source; the label of a value is its y value formatted
     */
    public static DataSource<String> createSource(final double[] x, final double[] y, final DataSet.ValueType type) {
        // Checked up front so a mismatch fails here, not later as an index error in getY.
        if (x.length != y.length) {
            throw new IllegalArgumentException("The x and y arrays differ in length");
        }
        // Copied so later changes to the caller's arrays do not alter the source.
        final double[] xs = x.clone();
        final double[] ys = y.clone();
        return new DataSource<String>() {
            @Override
            public int size() {
                return xs.length;
            }

            @Override
            public double getX(int i) {
                return xs[i];
            }

            @Override
            public double getY(int i) {
                return ys[i];
            }

            @Override
            public ValueType getValueType() {
                return type;
            }

            @Override
            public String getLabel(int i) {
                // Formatted on each call, e.g. 3.14159 gives "3.14" and 2.0 gives "2", with a dot
                // as separator.
                return FORMATTER.format(ys[i]);
            }
        };
    }
}
