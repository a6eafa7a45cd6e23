package beldetia.marvin.util;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.modules.win.ole.MarvinOleServer;
import beldetia.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * It can be used to handle differences between environments where
 * Marvin is used: Applet, Webstart, Application
 */
public class Environment extends BasicEnvironment {
    /**
     * Three-state cache for isMarvinInJar, so the resource lookup runs only once.
     */
    private static final int IN_JAR_NOT_INITIALIZED = -1;
    private static final int IN_JAR_FALSE = 0;
    private static final int IN_JAR_TRUE = 1;
    private static int isMarvinInJar = IN_JAR_NOT_INITIALIZED;

    private static boolean isSkinEnabled = false;

    /**
     * Specifies whether the applet should use a text area for data transfer or it should use the java default.
     * Default value is false.
     */
    private static boolean useDefaultDatatransferConfig = false;

    /**
     * Check whether current user has admin privilegies by trying to write
     * a temporary file into the system32 directory (on Windows) or into
     * the java home directory.
     */
    public synchronized static boolean isAdmin() {
        // Stays false whenever the directory is missing or the test write fails with an
        // IOException or SecurityException.
        boolean writable = false;
        try {
            File dir = null;
            if (isWindows()) {
                String jlibpath = System.getProperty("java.library.path");
                StringTokenizer st =
                    new StringTokenizer(jlibpath, System.getProperty("path.separator"));
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    String lws = StringUtil.toLowerCase(s);
                    // Both the bare and the trailing-backslash forms are accepted. Case is ignored
                    // through the lowercased copy, but the original path string is used for the
                    // File.
                    if (lws.endsWith("\\system32") || lws.endsWith("\\system32\\")) {
                        dir = new File(s);
                        break;
                    }
                }
            }

            if (dir == null) {
                // Fallback for non-Windows systems, and for Windows when no system32 entry is on
                // the library path.
                dir = new File(System.getProperty("java.home"));
            }
            if (dir.exists() && dir.isDirectory()) {
                // A write test is used because it shows actual write permission, which flags and
                // attributes on the directory may not show. The file is removed right after the
                // write.
                File f = new File(dir, ".beldetia-writecheck.tmp");
                FileOutputStream fout = new FileOutputStream(f);
                fout.write(0);
                fout.close();
                f.delete();
                writable = true;
            }
        } catch (IOException e) {
        } catch (SecurityException e) {
        }

        return writable;
    }

    /**
     * Sets whether skins are enabled.
     */
    public synchronized static void setSkinEnabled(boolean isEnabled) {
        isSkinEnabled = isEnabled;
    }

    public static boolean isSkinEnabled() {
        return isSkinEnabled;
    }

    public static boolean installPlasticLookAndFeel(boolean setAsCurrent) {
        try {
            // The look and feel is loaded by reflection, so this class has no compile-time
            // dependency on the JGoodies library. Any missing class or failing call makes the
            // method return false.
            Class<?> plfClass = Class.forName("com.jgoodies.looks.plastic.PlasticLookAndFeel");
            Class<?> themeClass = Class.forName("com.jgoodies.looks.plastic.PlasticTheme");
            Method setThemeMethod = plfClass.getMethod("setPlasticTheme", new Class[] { themeClass });
            Class<?> skyBluerClass = Class.forName("com.jgoodies.looks.plastic.theme.SkyBluer");
            Object skyBluer = skyBluerClass.getConstructor(new Class[] {}).newInstance(new Object[] {});
            // The theme is set before installation so it is in place when the look and feel is
            // later created.
            setThemeMethod.invoke(null, new Object[] { skyBluer });
            UIManager.installLookAndFeel("JGoodies Plastic XP", "com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
            UIManager.installLookAndFeel("JGoodies Plastic", "com.jgoodies.looks.plastic.PlasticLookAndFeel");
            if (setAsCurrent) {
                Class<?> plfXPClass = Class.forName("com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
                LookAndFeel plf = (LookAndFeel) plfXPClass.getConstructor(new Class[] {}).newInstance(new Object[] {});
                UIManager.setLookAndFeel(plf);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isMSpaceEnabled() {
        boolean enabled = true;
        // When a code base is present MSpace is always treated as enabled. Without one, the
        // installer class must be loadable on the classpath.
        if (getCodeBase() == null) {
            try {
                Class.forName("beldetia.marvin.space.MSpaceInstaller");
            } catch (Exception e) {
                enabled = false;
            }
        }
        return enabled;
    }

    /**
     * Finds a resource via {@code BasicEnvironment.getResourceAsStream}.
     * @param cl Corresponding class
     * @param filename Filename to find
     * @return input stream
     */
    public static InputStream getResourceAsStream(Class<?> cl, String filename) {
        return BasicEnvironment.getResourceAsStream(cl, filename);
    }

    /**
     * Finds a resource via {@code BasicEnvironment.getResourceAsStream}.
     * @param cl Corresponding class
     * @param filename Filename to find
     * @param ignoreCache passed on to {@code BasicEnvironment}
     * @return input stream
     */
    public static InputStream getResourceAsStream(Class<?> cl, String filename, boolean ignoreCache) {
        return BasicEnvironment.getResourceAsStream(cl, filename, ignoreCache);
    }

    public synchronized static void printMem() {
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();

        StringBuilder sb = new StringBuilder("Memory: ");
        DecimalFormat fmt = new DecimalFormat("0.0");
        // Bytes are converted to megabytes by dividing by 1024 * 1024, so 52428800 bytes prints as
        // 50.0.
        sb.append(fmt.format(total / (1024.0 * 1024.0)));
        sb.append("MB total\t");
        sb.append(fmt.format((total - free) / (1024.0 * 1024.0)));
        sb.append("MB used");

        System.err.println(sb.toString());
    }

    /**
     * Returns true if OLE data transfer should be used
     *  on this platform
     */
    public static boolean isOLECopyPlatform() {
        if (isWindows()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the OLE Document for the current platform
     * was generated correctly and therefore OLE functionality is supported
     */
    public static boolean isOLESupported() {
        // Both conditions must hold: a Windows platform and a document class id that has been
        // generated.
        return isOLECopyPlatform() && (MarvinOleServer.getMarvinDocClsid() != null);
    }

    /**
     * Returns true if it is the right environment for OLE document objects
     */
    public static boolean isOLEServerPlatform() {
        return isWindows() && !isApplet() && isMarvinInJar();
    }

    /**
     * Returns true if Marvin is compiled into a jar archive
     */
    public static boolean isMarvinInJar() {
        if (isMarvinInJar == IN_JAR_NOT_INITIALIZED) {
            // The protocol of this class's own resource URL shows whether it was loaded from a jar
            // archive. A null URL counts as not in a jar.
            URL u = Environment.class.getResource("/beldetia/marvin/util/Environment.class");
            if (u != null && u.getProtocol().equals("jar")) {
                isMarvinInJar = IN_JAR_TRUE;
            } else {
                isMarvinInJar = IN_JAR_FALSE;
            }
        }

        return isMarvinInJar == IN_JAR_TRUE;
    }

    /**
     * Set to true if Safari is running on Mac OSes.
     */
    public static void setSafariOnMac(boolean onMac) {
      safariOnMac = onMac;
    }

    /**
     * Specifies whether the applet should use a text area for data transfer or it should use the java default.
     * Default value is false. Ignored if the environment is not an applet.
     */
    public static void setUseDefaultDatatransferConfig(boolean useDefault) {
      // The setting is dropped outside an applet, not stored for later, and the getter also
      // returns false there.
      if(!isApplet()) {
        return;
      }

      useDefaultDatatransferConfig = useDefault;
    }

    /**
     * Returns whether the applet should use a text area for data transfer or it should use the java default.
     * Default value is false.
     * @return false if the java default is not used,
     *  or if the environment is not an applet; true otherwise.
     */
    public static boolean isUseDefaultDatatransferConfig() {
      if(!isApplet()) {
        return false;
      }

      return useDefaultDatatransferConfig;
    }
}
