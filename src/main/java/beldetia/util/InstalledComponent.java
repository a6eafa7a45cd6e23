package beldetia.util;

import beldetia.common.util.BasicEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles dynamically installed components (native libs, helper apps).
 * Platform independent code.
 *
 * During installation we create a temporary directory next to the
 * default (lib) directory and first install our files there.
 * Putting down the files can take some time (e.g. unzipping),
 * and we cannot have concurrent unzipping into the default lib
 * directory from different jvms, as they can get into conflict with
 * each other.
 * (F.ex. Opening/reading/closing temporary files concurrently
 * can fail due to file locks, opening/writing/closing will
 * most probably create corrupt files.)
 *
 * In a concurrent scanerio (multiple instances running java concurrently)
 * the one instance that finishes first will move its directory
 * from the temporary place to the default installation directory.
 * Other intsances will continue working, and will end up with that installation.
 *
 */
public class InstalledComponent {

    /**
     * @param name Name of the components. Only ASCII letters, dashes and digits are allowed.
     *
     * @param version Version string. Often of the form 1.2.3
     *
     * @param architectureDependent If the component is platform dependent like a precompiled native executable
     *
     */
    public static InstalledComponent get(String name, String version, boolean architectureDependent) {
        return get(name, version, architectureDependent, InstalledComponent.class.getClassLoader());
    }

    /**
     * @param name Name of the components. Only ASCII letters, dashes and digits are allowed.
     *
     * @param version Version string. Often of the form 1.2.3
     *
     * @param architectureDependent If the component is platform dependent like a precompiled native executable
     *
     * See {@link ClassLoader#getResourceAsStream(String)} on thread safety of classloader.
     *
     */
    public static InstalledComponent get(String name, String version, boolean architectureDependent, ClassLoader classLoader) {
        String nameWithoutVersion;
        if (architectureDependent) {
            nameWithoutVersion = name + "-" + getArchitectureID();
        } else {
            nameWithoutVersion = name;
        }

        String nameWithVersion = nameWithoutVersion + "-" + version;
        return new InstalledComponent(nameWithVersion, classLoader);
    }

    /**
     * Only Linux carries the bit width taken from the sun.arch.data.model property; Windows and
     * macOS share one ID for all widths. If the property is absent on Linux the result is
     * "linux-xnull".
     */
    private static String getArchitectureID() {
        String bits = System.getProperty("sun.arch.data.model");

        if (BasicEnvironment.isLinux()) {
            return "linux-x" + bits;
        } else if (BasicEnvironment.isWindows()) {
            return "windows";
        } else if (BasicEnvironment.isMacOs()) {
            return "macosx";
        } else {
            return "unknown";
        }
    }

    /**
     * The directory where the component is installed.
     * Side effect: If component is not installed yet, installed it.
     *
     * Note: currently we install a zip file containing our component
     * and its subdirs into a directory containing the zip filename.
     * F.ex. for MyApp there will be a "MyApp.zip" file in the classpath,
     * and unzipping "MyApp.zip" creates "MyApp" directory.
     * So the installed component directory is .../MyApp , NOT .../MyApp.zip
     */
    public synchronized File getInstalledDir() throws IOException {
        if (installedDir == null) {
            // Side effect: it might install component.
            install();
        }

        return installedDir;
    }


    private final String name;
    private final ClassLoader classLoader;

    private InstalledComponent(String name, ClassLoader classLoader) {
        this.name = name;
        this.classLoader = classLoader;
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE,"InstalledComponent is initialized for " + name);
        }
    }

    private File installedDir = null;

    private void install() throws IOException {
        // An existing directory is taken as a finished install; its contents are not checked, so a
        // partial directory placed here by other means would be used as is.
        File futureInstalledDir = DotfileUtil.getDotFile("lib/" + name);
        if (futureInstalledDir.isDirectory()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, name + " is already installed in " + futureInstalledDir);
            }
            installedDir = futureInstalledDir;
            return;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Installing " + name + " into " + futureInstalledDir);
        }

        // Suffix counter for temporary directories; it climbs past leftovers from other processes
        // or earlier failed runs until it finds a name that does not exist yet.
        int i=0;

        while (true) {
            /* Find a non-existing temporary directory to install into first.
               This is to avoid problems in a concurrent scenario:
               If we installed to an existing (empty) directory directly,
               tests and other code running in other concurrently running instances might fail.
             */
            File tmpDir = DotfileUtil.getDotFile("lib/" + name + ".tmp" + i);
            if (tmpDir.exists()) {
                i++;
                continue;
            }

            // mkdirs can also fail if another process creates the same tmp name between the exists
            // check and this call; that case is reported as an error rather than retried with the
            // next index.
            if (!tmpDir.mkdirs()) {
                throw new IOException("Cannot create temporary directory: " + tmpDir.getAbsolutePath());
            }

            try {
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER, "Installing " + name + " into " + tmpDir + " first");
                }
                installInto(tmpDir);

                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER,"Rename " + tmpDir + " to " + futureInstalledDir);
                }
                // Whoever renames first wins. If the rename fails because the target already
                // exists, we use the other process's result, so tmpDir stays non-null and is
                // cleaned up below.
                boolean renamed = renameIfNonExisting(tmpDir, futureInstalledDir);
                if (renamed) {
                    tmpDir = null;
                } else {
                    // another installation made it faster
                    logger.finest("Another installation finished before we did, using that one");
                }

                // Set only after installInto and the rename succeed. If either throws,
                // installedDir stays null and the next getInstalledDir call tries the whole
                // installation again.
                installedDir = futureInstalledDir;
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE,"Successfully installed " + name + " into " + futureInstalledDir);
                }
            } finally {
                // File.delete removes only an empty directory, so after an unzip or a lost rename
                // race the unzipped tree remains under the .tmp name; the counter loop then steps
                // over it.
                if (tmpDir != null) {
                    tmpDir.delete();
                }
            }

            // The loop only moves on to the next index after an existing name; every other path
            // leaves through break, return or an exception.
            break;
        }
    }

    /**
     * @return true if rename succeeded,
     *         false if target directory already exists
     *         and we can therefore not move the source there
     */
    private static boolean renameIfNonExisting(File source, File destination) throws IOException {
        // The rename may fail either because the destination already exists or for a real error;
        // the exists check below tells the two apart.
        if (source.renameTo(destination)) {
            return true;
        }

        if (destination.exists()) {
            return false;
        } else {
            String cause;
            if (!destination.getParentFile().exists()) {
                // note: one possible cause is that parent of parent is not writable
                cause = "destination directory does not exist";
            } else if (!destination.getParentFile().canWrite()) {
                cause = "destination directory is not writable";
            } else {
                cause = "reason unknown";
            }

            // Only the likely cause is guessed here; renameTo gives no reason for failing.
            throw new IOException("Cannot rename " + source + " to " + destination + " (" + cause + ")");
        }
    }

    private void installInto(File destinationDir) throws IOException {
        String resourceName = name + ".zip";
        logger.finest("Requesting resource: " + resourceName);
        // The resource name is relative, so the class loader resolves it from the root of its
        // search path.
        InputStream contents = classLoader.getResourceAsStream(resourceName);
        if (contents == null) {
            throw new IOException("Missing resource: " + resourceName);
        }

        logger.finest("Unzipping resource: " + resourceName);
        // Runs into the private tmp directory, so a slow unzip never exposes a half-written tree
        // at the final location.
        ZipFileUtils.unzip(contents, destinationDir);
    }


    private static final Logger logger = Logger.getLogger(InstalledComponent.class.getName());
}
