package com.beldetia.calculations.tautomerization;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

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
}
