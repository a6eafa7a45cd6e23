/*
 * Captures the current call stack as a list of TE records, marks frames whose class is in the
 * framework set, and shortens known package prefixes. createTrace does the capture. The compact
 * methods drop framework frames and join the rest into one line. TE.toString formats a single
 * frame in the same style.
 */
package com.beldetia.calculations.tautomerization;

import beldetia.marvin.calculations.TautomerizationPlugin;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tools to capture and work with stack traces.
 */
@Deprecated
class StackTraces {

    /**
     * Only exact class names match, so lambda or nested classes of these types do not count as
     * framework frames.
     */
    private static final Set<String> frameworkClassName = ImmutableSet.of(
        StackTraces.class.getName(),
        ConsoleWritingTautomerizationObserver.class.getName(),
        FileWritingTautomerizationObserver.class.getName()
    );

    /**
     * Keys are the prefixes, values are the abbreviations.
     */
    private static final Map<String, String> abbreviatedPrefixes = ImmutableMap.of(
        "beldetia.calculations", "ch.c",
        "beldetia.marvin", "ch.m",
        "beldetia.marvin.calculations", "ch.m.c",
        "beldetia.marvin.calculations.tautomerization", "ch.m.c.t"
    );

    /**
     * Gets the accurate trace, including trace elements of "framework".
     * @return the trace
     */
    public static List<TE> createTrace() {
        // The captured trace starts at createTrace itself, and later calls drop it because
        // StackTraces is in the framework set.
        Throwable tt = new Throwable().fillInStackTrace();
        ImmutableList.Builder<TE> ret = new ImmutableList.Builder<TE>();
        for (StackTraceElement stte : tt.getStackTrace()) {
            TE e = new TE();
            e.className = stte.getClassName();
            e.fileName = stte.getFileName();
            e.lineNumber = stte.getLineNumber();
            e.methodName = stte.getMethodName();
            e.fw = frameworkClassName.contains(e.className);
            // Every entry is tried and a later match overwrites an earlier one, so the map's
            // insertion order makes the longest prefix win: beldetia.marvin.calculations.X first
            // becomes ch.m.calculations.X, then ch.m.c.X.
            for (Map.Entry<String, String> ab : abbreviatedPrefixes.entrySet()) {
                if (e.className.startsWith(ab.getKey())) {
                    e.abbreviatedClassName = ab.getValue() + e.className.substring(ab.getKey().length());
                }
            }
            ret.add(e);
        }
        return ret.build();
    }

    /**
     * Each kept frame is prefixed with " | ", so a non-empty result starts with that separator and
     * the result is empty when every frame is a framework frame. The stack is captured before the
     * stream runs, so stream internals never appear in it.
     */
    public static void appendCompactNonFrameworkTrace(StringBuilder ret) {
        createTrace().stream()
            .filter(te -> !te.fw)
            .forEachOrdered(te -> {
                ret.append(" | ").append(te.abbreviatedClassName == null ? te.className : te.abbreviatedClassName).append('.').append(te.methodName);
                if (te.fileName != null) {
                    ret.append("(").append(te.fileName).append(":").append(te.lineNumber).append(")");
                }
            });
    }

    public static String createCompactNonFrameworkTrace() {
        StringBuilder ret = new StringBuilder();
        appendCompactNonFrameworkTrace(ret);
        return ret.toString();
    }

    /**
     * Trace element.
     */
    public static class TE {

        public String methodName;
        public String className;
        /**
         * Filled if className matches to one of abbreviated prefixes.
         */
        public String abbreviatedClassName;
        /**
         * Null when the frame has no source file; the location suffix, including the line number,
         * is then left out.
         */
        public String fileName;
        /**
         * Can be {@literal -1}.
         */
        public int lineNumber = -1;
        /**
         * Trace element points to the internal framework.
         */
        public boolean fw = false;

        @Override
        public String toString() {
            StringBuilder ret = new StringBuilder();
            ret.append(abbreviatedClassName == null ? className : abbreviatedClassName).append('.').append(methodName);
            if (fileName != null) {
                ret.append("(").append(fileName).append(":").append(lineNumber).append(")");
            }
            return ret.toString();
        }

        /**
         * True only for a frame inside the TautomerizationPlugin constructor, which the JVM names
         * <init>.
         */
        public boolean isTautPluginConstructor() {
            return TautomerizationPlugin.class.getName().equals(className) && "<init>".equals(methodName);
        }

    }

}
