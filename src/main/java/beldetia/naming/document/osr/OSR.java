package beldetia.naming.document.osr;

import beldetia.formats.MolImporter;
import beldetia.naming.document.D2SOptions;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Optical structure recognition of the images of a document. The mock engine answers when the
 * options ask for it; otherwise the OSRA program is run when it is enabled and found on the PATH
 * (Default: if found). The other engines named in the options (Imago, CLIDE, Molvec) are not part
 * of this program.
 */
public class OSR {

    private OSR() {
    }

    public static boolean isOSREnabled(D2SOptions options) {
        // Any mock setting counts as enabled, so the image path runs without OSRA installed.
        if (options.enableMockOSR != null) {
            return true;
        }
        // Default acts as On when the program is found.
        return options.enableOSRA != D2SOptions.OnOffDefault.Off && osraProgram() != null;
    }

    public static List<Molecule> process(File image, D2SOptions options) throws IOException, InterruptedException {
        return process(image, options, options.osrResolution);
    }

    /**
     * @param resolution the resolution to read the image with, negative for the engine's choice
     */
    public static List<Molecule> process(File image, D2SOptions options, int resolution)
            throws IOException, InterruptedException {
        if (options.enableMockOSR != null) {
            return MockOSR.process(options.enableMockOSR);
        }
        File osra = osraProgram();
        if (osra == null || options.enableOSRA == D2SOptions.OnOffDefault.Off) {
            // Only an explicit On makes a missing program an error. Default or Off gives an empty
            // list.
            if (options.enableOSRA == D2SOptions.OnOffDefault.On) {
                throw new IOException("OSRA is enabled but not found on the PATH");
            }
            return new ArrayList<>();
        }
        List<String> cmd = new ArrayList<>();
        cmd.add(osra.getPath());
        cmd.add("-f");
        cmd.add("sdf");
        cmd.add("-p"); // confidence in the output
        // Zero or a negative value leaves the resolution to OSRA.
        if (resolution > 0) {
            cmd.add("-r");
            cmd.add(Integer.toString(resolution));
        }
        cmd.add(image.getPath());
        File out = File.createTempFile("osr", ".sdf");
        try {
            // The SDF is written to a file, so waitFor does not rely on anyone reading standard
            // output.
            Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectErrorStream(false).start();
            // osraTimeout is in seconds. A run that is killed raises IOException, and none of its
            // partial output is returned.
            if (!p.waitFor(options.osraTimeout, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("OSRA timed out on " + image);
            }
            List<Molecule> res = new ArrayList<>();
            String sdf = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            // The "$$$$" terminator is split off with an optional line ending and added back
            // before import, so each record is a whole SDF entry.
            for (String record : sdf.split("\\$\\$\\$\\$\\r?\\n?")) {
                if (record.trim().isEmpty()) {
                    continue;
                }
                Molecule m = MolImporter.importMol(record + "$$$$\n", "sdf");
                // Records that import without atoms are dropped.
                if (m != null && m.getAtomCount() > 0) {
                    res.add(m);
                }
            }
            return res;
        } finally {
            // The output file is deleted whether the run succeeds, times out or fails.
            Files.deleteIfExists(out.toPath());
        }
    }

    /**
     * True for a recognized structure to drop: with filtering on, one whose confidence (as the
     * engine gives it) is below the limit of the options, or one without atoms.
     */
    public static boolean looksBad(Molecule m, D2SOptions options) {
        // Atomless structures are dropped even when filtering is off.
        if (m.getAtomCount() == 0) {
            return true;
        }
        if (!options.filterOSR) {
            return false;
        }
        String confidence = m.getProperty("Confidence_estimate");
        // A missing or unreadable confidence keeps the structure. Only a readable value below the
        // limit drops it, for example 0.1 against a limit of 0.2.
        if (confidence == null) {
            return false;
        }
        try {
            return Double.parseDouble(confidence.trim()) < options.confidence;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The first executable named "osra" in PATH order.
     */
    private static File osraProgram() {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File f = new File(dir, "osra");
            if (f.canExecute()) {
                return f;
            }
        }
        return null;
    }
}
