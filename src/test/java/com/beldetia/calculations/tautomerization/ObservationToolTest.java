/*
 * Checks ObservationTool.main against logs that FileWritingTautomerizationObserver writes as JSON
 * lines. Records are made through the record helper so that they carry a known call site. The
 * console output of main is captured across one or more runs and searched for the expected lines.
 */
package com.beldetia.calculations.tautomerization;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The observation tool on a log written by the file writing observer.
 */
class ObservationToolTest {

    private static void record(FileWritingTautomerizationObserver o) {
        // Every record comes from this one method, which is why the call tree shows record with a
        // count of [2] after two calls.
        o.constructor();
    }

    private static File newLog() throws Exception {
        File log = File.createTempFile("observer", ".jsonl");
        // deleteOnExit still acts on the path after the delete, so whatever the observer writes
        // there is removed at exit.
        log.deleteOnExit();
        Files.delete(log.toPath());
        return log;
    }

    /** The output of the tool run once with each argument list. */
    private static String run(String[]... calls) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bos, true, "UTF-8"));
        try {
            for (String[] args : calls) {
                // Each run prints into the same buffer, so the outputs appear in call order.
                ObservationTool.main(args);
            }
        } finally {
            System.setOut(out);
        }
        return bos.toString("UTF-8");
    }

    @Test
    void printsTheCallTree() throws Exception {
        File log = newLog();
        FileWritingTautomerizationObserver o = new FileWritingTautomerizationObserver(log.getPath());
        record(o);
        record(o);
        String s = run(new String[] {"-in", log.getPath(), "-depth", "1"});
        assertTrue(s.contains("+- <root> [0]"), s);
        assertTrue(s.contains("ObservationToolTest.record(ObservationToolTest.java") && s.contains("[2]"), s);
    }

    @Test
    void listsModulesWhenSomeRecordsHaveNoModuleName() throws Exception {
        File log = newLog();
        FileWritingTautomerizationObserver o = new FileWritingTautomerizationObserver(log.getPath());
        record(o);
        // The same record again, as an observer started with a module name writes it
        String named = Files.readAllLines(log.toPath()).get(0).replaceFirst("\\{", "{\"module\":\"pka\",");
        Files.write(log.toPath(), (named + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        String s = run(new String[] {"-in", log.getPath(), "-printOnlyModules"},
                new String[] {"-in", log.getPath(), "-printOnlyPluginAccessReport"});
        // The record without a module name is listed as null, ahead of pka.
        assertTrue(s.startsWith("null" + System.lineSeparator() + "pka" + System.lineSeparator()), s);
        assertTrue(s.contains("Non-Plugin acces count: 1"), s);
    }
}
