package com.beldetia.calculations.common;

import java.io.PrintStream;

/**
 * Progress observer that writes the amount of work done to a console stream, at most once per
 * report interval, and a closing line with the total when closed.
 */
public class ConsolePO implements SubProgressObserver, AutoCloseable {

    private final PrintStream out;
    private final String title;
    private final long intervalMillis;
    private final long start;
    private long done;
    private long lastReport;

    /**
     * @param out the stream written to
     * @param title the name of the task
     * @param intervalMillis the least time between two reports, in milliseconds
     */
    public ConsolePO(PrintStream out, String title, long intervalMillis) {
        this.out = out;
        this.title = title;
        this.intervalMillis = intervalMillis;
        this.start = System.currentTimeMillis();
        // The first report comes only after a full interval, not on the first call.
        this.lastReport = start;
    }

    @Override
    public void worked(long work) {
        done += work;
        long now = System.currentTimeMillis();
        // done grows on every call, even when nothing is printed. An interval of zero or less
        // prints on every call.
        if (now - lastReport >= intervalMillis) {
            lastReport = now;
            out.println(title + ": " + done);
        }
    }

    @Override
    public void close() {
        // Elapsed time is counted from construction. This line is printed even if no work was
        // reported.
        out.println(title + ": " + done + " done in " + (System.currentTimeMillis() - start) + " ms");
    }
}
