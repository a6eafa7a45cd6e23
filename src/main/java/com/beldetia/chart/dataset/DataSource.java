package com.beldetia.chart.dataset;

/**
 * A data set whose values have a label each.
 *
 * @param <T> the type of the labels
 */
public interface DataSource<T> extends DataSet {

    /** @return the label of the value at the index */
    T getLabel(int i);
}
