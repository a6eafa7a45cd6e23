/*
 * Each constructor() call records the time, the normalized working directory, a full stack trace
 * and the module name from the environment, serialized with Gson. The record is printed to stderr
 * or appended as one line to the target file.
 */
package com.beldetia.calculations.tautomerization;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;

/**
 * Logging mechanism. Stores logs as jsonl lines of {@link Dto} to a file, or to stderr if the target is "-2".
 */
public final class FileWritingTautomerizationObserver implements TautomerizationObserver {

    private final File outfile;
    private final boolean stderr;
    private final String moduleName; /** From ENV var com_beldetia_calculations_file_writing_tautomerization_observer_module_name */

    public FileWritingTautomerizationObserver(String target) {

        // MODULE_NAME_ENV_VAR is already set here because instance field initializers run before
        // the constructor body. An unset variable leaves moduleName null.
        moduleName = System.getenv(MODULE_NAME_ENV_VAR);

        System.err.println("File writing tautomerization observer initialized. Target: " + target);
        if ("-2".equals(target)) {
            System.err.println("    Use stderr");
            outfile = null;
            stderr = true;
        } else {
            if (target.isEmpty()) {
                throw new IllegalArgumentException("No output location specified.");
            }
            stderr = false;
            outfile = new File(target);
        }
    }

    @Override
    public void constructor() {
        Dto dto = new Dto();
        dto.timestamp = System.currentTimeMillis();
        dto.path = Paths.get(".").toAbsolutePath().normalize().toString();
        dto.stack = StackTraces.createTrace();
        dto.module = moduleName;
        String jsonl = new Gson().toJson(dto);
        if (stderr) {
            System.err.println(jsonl);
        } else {
            // Locking on the instance keeps appends from concurrent calls on one observer from
            // interleaving. An exception from the write is caught, and that record is lost without
            // a message.
            synchronized (this) {
                try {
                    FileUtils.writeStringToFile(outfile, jsonl + '\n', Charsets.UTF_8, true);
                } catch (Exception ex) {
                }
            }
        }
    }

    public static class Dto {
        long timestamp;
        String path;
        String module;
        List<StackTraces.TE> stack;

        /**
         * Example: with stack [fw X, A, fw Y, B], the non-framework entries are A and B, so B is
         * returned; fewer than two such entries gives empty.
         */
        public Optional<StackTraces.TE> getSecondNonFwTe() {
            return stack.stream().filter(e -> !e.fw).skip(1).findFirst();
        }
    }

    public final String MODULE_NAME_ENV_VAR = "com_beldetia_calculations_file_writing_tautomerization_observer_module_name";
}
