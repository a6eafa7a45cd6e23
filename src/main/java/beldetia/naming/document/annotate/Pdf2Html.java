/*
 * Converts a PDF to HTML by running the external pdf2htmlEX program and reporting page progress
 * from its error output. Loading the class runs detectSupport once, which probes the executable
 * with "-v" and, on Windows, finds the data directory and stores it in static state that convert
 * later passes on. convert builds the command line, writes the HTML into either a caller-given
 * resource directory or the temporary directory, and repeatedly parses stderr while the process
 * runs. Every failure surfaces as an AnnotationException.
 */
package beldetia.naming.document.annotate;

import beldetia.common.util.BasicEnvironment;
import beldetia.naming.util.Platform;
import beldetia.naming.util.ProcessManager;
import beldetia.naming.util.TextUtils;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.ExecuteException;

/**
 * Interface for pdf2htmlEX
 */
class Pdf2Html {
    
    private static final Logger logger = LoggingUtil.getLogger(Pdf2Html.class);
    
    /**
     * Computed once when the class loads; callers should check it before calling convert.
     */
    static final boolean isSupported = detectSupport();
    
    /**
     * Has no initializer, so the value that detectSupport sets while isSupported is being
     * initialized is kept rather than reset afterwards.
     */
    private static File dataDir; // Data directory passed to pdf2htmlEX; only set on Windows.

    static boolean detectSupport() {
        final String exe = getExecutable();
        logger.fine("Checking presence of " + exe);
        final CommandLine cl = new CommandLine(exe);
        cl.addArgument("-v");
        final ProcessManager pm = new ProcessManager(cl);
        try {
            // Twenty seconds for the version probe.
            final long timeout = 20_000;
            final Integer exitCode = pm.waitFor(timeout);
            logger.log(Level.FINER, "Exit code from pdf2htmlEX: " + exitCode);
            // A null exit code is treated as failure just like a non-zero one.
            if (exitCode == null || exitCode != 0) {
                return false;
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Exception while detecting pdf2htmlEX", e);
            return false;
        } catch (InterruptedException e) {
            logger.log(Level.WARNING, "Interruption while detecting pdf2htmlEX", e);
            // Restores the interrupt flag so code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return false;
        }
        if (BasicEnvironment.isWindows()) {
            File dir = getDirectory();
            if (dir == null) {
                // Without the system property, the directory is taken from where pdf2htmlEX.exe
                // sits on the PATH.
                final File executable = Platform.findExecutableOnPath("pdf2htmlEX.exe");
                if (executable == null) {
                    logger.warning("Executable not found in path");
                    return false;
                }
                dir = executable.getParentFile();
            }
            if (dir == null) {
                logger.warning("Directory not found");
                return false;
            }
            // The share/pdf2htmlEX layout is preferred; dir/data is the fallback.
            final File oldDataDir = new File(new File(dir, "share"), "pdf2htmlEX");
            if (oldDataDir.exists()) {
                dataDir = oldDataDir;
            } else {
                dataDir = new File(dir, "data");
            }
            if (!dataDir.exists()) {
                logger.warning("Cannot find data directory in " + dir);
                // Cleared so that convert never passes a directory that does not exist.
                dataDir = null;
                return false;
            } else if (logger.isLoggable(Level.FINER)) {
                logger.finer("Found pdf2htmlEX data directory: " + dataDir.getAbsolutePath());
            }
        }
        return true;
    }

    /**
     * Falls back to the bare name, which leaves the lookup to the system PATH.
     */
    private static String getExecutable() {
        final File dir = getDirectory();
        if (dir == null) {
            return "pdf2htmlEX";
        }
        return new File(dir, "pdf2htmlEX").getPath();
    }

    private static File getDirectory() {
        final String prop = System.getProperty("beldetia.naming.document.annotate.pdf2htmlEX.dir");
        if (prop == null) {
            return null;
        }
        return new File(prop);
    }

    File convert(File pdf, File resourceDirectory, DocumentAnnotatorOptions options, boolean correctTextVisibility) throws IOException {
        // With no resource directory the output goes to the temporary directory, and images stay
        // embedded because --embed-image 0 is left out.
        final boolean embeddResources = resourceDirectory == null;
        final File destination;
        if (embeddResources) {
            destination = new File(System.getProperty("java.io.tmpdir"));
        } else {
            destination = resourceDirectory;
        }
        final File html = DocumentAnnotator.replaceExtension(new File(destination, pdf.getName()), "tmp.html");
        final CommandLine cl = new CommandLine(getExecutable());
        // Quoting is turned off so that paths containing spaces are passed through unchanged.
        cl.addArgument(pdf.getPath(), false);
        if (dataDir != null) {
            cl.addArgument("--data-dir");
            cl.addArgument(dataDir.getAbsolutePath());
        }
        // Only the file name is given; --dest-dir below supplies the folder, so the output ends up
        // at the html path that is returned.
        cl.addArgument(html.getName(), false);
        cl.addArgument("--hdpi");
        cl.addArgument("300");
        cl.addArgument("--vdpi");
        cl.addArgument("300");
        if (!embeddResources) {
            cl.addArgument("--embed-image");
            cl.addArgument("0");
        }
        // External fonts are never embedded, in either mode.
        cl.addArgument("--embed-external-font").addArgument("0");
        if (correctTextVisibility) {
            cl.addArgument("--correct-text-visibility").addArgument("1");
        }
        cl.addArgument("--dest-dir");
        cl.addArgument(destination.getPath(), false);
        // The page range is optional; a null bound lets pdf2htmlEX use its own default.
        if (options.firstPage != null) {
            cl.addArgument("--first-page").addArgument(options.firstPage.toString());
        }
        if (options.lastPage != null) {
            cl.addArgument("--last-page").addArgument(options.lastPage.toString());
        }
        final ProcessManager pm = new ProcessManager(cl);
        try {
            // The callback re-parses the stderr collected so far, so progress follows the latest
            // "Working:" line; a null or non-zero exit code throws with the trimmed messages.
            final Integer exitCode = pm.runAndMonitor(100, () -> notifyProgress(pm.getStderr()));
            if (exitCode != null && exitCode == 0) {
                return html;
            } else {
                throw new AnnotationException("Conversion to HTML failed with exit code: " + exitCode + "\nMessages:\n" + pm.getStderr().trim());
            }
        } catch (InterruptedException e) {
            throw new AnnotationException("Annotation was interrupted", e);
        } catch (ExecuteException e) {
            throw new AnnotationException("Conversion to HTML failed", e);
        }
    }

    private void notifyProgress(String stderr) {
        stderr = stderr.trim();
        // Uses the last marker, since stderr holds every update made so far.
        final int working = TextUtils.lastIndexAfter(stderr, "Working: ");
        if (working == -1) {
            // Not yet started
            return;
        }
        final String line = TextUtils.firstLine(stderr.substring(working));
        // Expects text like "3/10", which gives progress(3, 10); any other shape is ignored
        // without a warning.
        final String[] pages = line.split("/");
        if (pages.length != 2) {
            return;
        }
        try {
            progress(Integer.parseInt(pages[0]), Integer.parseInt(pages[1]));
        } catch (NumberFormatException e) {
            logger.log(Level.WARNING, "Format error while calculating progress on: " + stderr, e);
        }
    }

    /**
     * Does nothing here; convert reports each parsed page count through it, so a subclass can
     * override it.
     */
    void progress(int currentPage, int totalpages) {
    }

}
