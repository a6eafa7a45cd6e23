package com.beldetia.calculations.common;

/**
 * Receives progress reports of a running task as amounts of work done.
 */
public interface SubProgressObserver {

    /**
     * Reports that the given amount of further work is done.
     */
    void worked(long work);
}
