/*
 * Observer that writes a line to stderr when created, and on each constructor() call writes the
 * prefix, a fixed message and a compact non-framework trace; the target argument is ignored.
 */
package com.beldetia.calculations.tautomerization;

public final class ConsoleWritingTautomerizationObserver implements TautomerizationObserver {

    private final String printPrefix = "[TautomerizationObserver] ";

    public ConsoleWritingTautomerizationObserver(String target) {
        System.err.println("[TautomerizationObserver] initialized.");
    }

    @Override
    public void constructor() {
        StringBuilder msg = new StringBuilder();
        msg.append(printPrefix).append(" Tautomerization() constructor invoked.");
        msg.append(StackTraces.createCompactNonFrameworkTrace());
        System.err.println(msg.toString());
    }
}
