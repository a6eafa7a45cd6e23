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
        o.constructor();
    }

    @Test
    void printsTheCallTree() throws Exception {
        File log = File.createTempFile("observer", ".jsonl");
        log.deleteOnExit();
        Files.delete(log.toPath());
        FileWritingTautomerizationObserver o = new FileWritingTautomerizationObserver(log.getPath());
        record(o);
        record(o);
        PrintStream out = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bos, true, "UTF-8"));
        try {
            ObservationTool.main(new String[] {"-in", log.getPath(), "-depth", "1"});
        } finally {
            System.setOut(out);
        }
        String s = bos.toString("UTF-8");
        assertTrue(s.contains("+- <root> [0]"), s);
        assertTrue(s.contains("ObservationToolTest.record(ObservationToolTest.java") && s.contains("[2]"), s);
    }

    @Test
    void listsModulesWhenSomeRecordsHaveNoModuleName() throws Exception {
        File log = File.createTempFile("observer", ".jsonl");
        log.deleteOnExit();
        Files.delete(log.toPath());
        FileWritingTautomerizationObserver o = new FileWritingTautomerizationObserver(log.getPath());
        record(o);
        // The same record again, as an observer started with a module name writes it
        String named = Files.readAllLines(log.toPath()).get(0).replaceFirst("\\{", "{\"module\":\"pka\",");
        Files.write(log.toPath(), (named + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        PrintStream out = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bos, true, "UTF-8"));
        try {
            ObservationTool.main(new String[] {"-in", log.getPath(), "-printOnlyModules"});
            ObservationTool.main(new String[] {"-in", log.getPath(), "-printOnlyPluginAccessReport"});
        } finally {
            System.setOut(out);
        }
        String s = bos.toString("UTF-8");
        assertTrue(s.startsWith("null" + System.lineSeparator() + "pka" + System.lineSeparator()), s);
        assertTrue(s.contains("Non-Plugin acces count: 1"), s);
    }
}
