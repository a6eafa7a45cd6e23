package beldetia.util;

import com.beldetia.common.annotations.PublicAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * Utility class to handle application's dot-file directory.
 * <p>
 * Default user profile (<tt>$HOME</tt>) dot-file directory:
 * <ul>
 *   <li>Windows: <tt>%USERPROFILE%\chemaxon</tt></li>
 *   <li>Unix/Linux: <tt>$HOME/.beldetia</tt></li>
 * </ul>
 *
 * <b>Note:</b> A non-empty <tt>$BELDETIA_HOME</tt> overrides the user profile dot-file location.
 *
 */
@PublicAPI
public class DotfileUtil {
    /**
     * Shared by all callers; setDotDirName changes it for the whole JVM.
     */
    private static String dotDirName = getDefaultDotDirName();

    private static String getDefaultDotDirName() {
        String sep = System.getProperty("file.separator");
        if (sep == null) {
            sep = "";
        }
        // A '/' separator means a Unix-like system, where the directory is hidden with a leading
        // dot.
        return sep.equals("/") ? ".beldetia" : "beldetia";
    }

    /**
     * Returns the dot-file directory.
     */
    public static File getDotDir() {
        // The userprofile variable, when set, takes precedence over user.home.
        final String userprofile = System.getenv("userprofile");
        final String home = userprofile != null ? userprofile : System.getProperty("user.home");
        final String dir = dotDirName;
        final String beldetia_home = System.getenv().get("BELDETIA_HOME");
        // A non-empty BELDETIA_HOME is used directly, ignoring dotDirName.
        if (beldetia_home != null && beldetia_home.length() > 0) {
            return new File(beldetia_home);
        } else {
            return getFile(new File(home), dir);
        }
    }

    /**
     * Returns a dot-file file handler.
     */
    public static File getDotFile(final String relpath) {
        return getFile(getDotDir(), relpath);
    }

    /**
     * Returns a dot-file file handler, creating its parent directory if needed.
     */
    public static File getDotFileWithEnsuredPath(final String relpath) throws IOException {
        final File f = getFile(getDotDir(), relpath);
        ensureParentExists(f);
        return f;
    }

    /**
     * Creates a dot-file.
     *
     * @return output stream of the created dot-file
     */
    public static OutputStream create(final String f) throws IOException {
        // The name is used as is, without splitting on '/' as getFile does.
        final File file = new File(getDotDir(), f);
        ensureParentExists(file);
        return new FileOutputStream(file);
    }

    /**
     * Opens a dot-file.
     *
     * @return input stream of the dot-file
     */
    public static InputStream open(final String f) throws IOException {
        final File file = new File(getDotDir(), f);
        return new FileInputStream(file);
    }

    public static long lastModified(final String f) {
        final File file = new File(getDotDir(), f);
        return file.lastModified();
    }

    /**
     * Returns the dot-file directory name.<br>
     * By default it is: <tt>.beldetia</tt> on Unix/Linux, <tt>beldetia</tt> otherwise
     */
    public static String getDotDirName() {
        return dotDirName;
    }

    /**
     * Sets the dot-file directory name.
     * Default value is: <tt>.beldetia</tt> on Unix/Linux, <tt>beldetia</tt> otherwise
     */
    public static void setDotDirName(String d) {
        dotDirName = d;
    }

    /**
     * Resolves a '/' separated relative path against the given directory.
     */
    private static File getFile(File f, String relpath) {
        // Splitting on '/' builds the path with the platform separator; empty segments from "//"
        // are dropped.
        final StringTokenizer st = new StringTokenizer(relpath, "/");
        while (st.hasMoreTokens()) {
            f = new File(f, st.nextToken());
        }
        return f;
    }

    private static void ensureParentExists(File f) throws IOException {
        final String p = f.getParent();
        // A file with no parent, such as a bare name, cannot have its parent created.
        if (p == null) {
            throw new IOException("Cannot create parent directory");
        }
        f = new File(p);
        boolean success = false;
        try {
            if (f.isDirectory()) {
                return;
            }
            if (f.exists()) {
                throw new IOException("Parent is not a directory");
            }
            success = f.mkdir();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        // When mkdir fails, usually because the grandparent is missing, create ancestors
        // recursively and retry once.
        if (!success) {
            ensureParentExists(f);
            if (!f.mkdir()) {
                throw new IOException("Cannot create parent directory");
            }
        }
    }

    public static void main(String[] args) {
        System.out.println(getDotDir().getAbsolutePath());
    }
}
