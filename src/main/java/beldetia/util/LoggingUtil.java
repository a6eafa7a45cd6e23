package beldetia.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Sets default values for Beldetia logging and helps getting loggers
 * for classes or packages / Strings.
 * 
 * If logging through this util class is used,
 * default logging properties will be set, if no logging configuration
 * setting provided for Java.
 * (If either the configurationfile or the configurationproperty
 * is set, we do not try to initialize logging.)
 * 
 * Default logging behaviour : Since we get a SequenceInputStream
 * from the default content and the input, where the default content is the first,
 * it is possible to overwrite the default settings by adding an own
 * configuration file with smaller logging levels.
 *
 * Usage:  Logger log = LoggingUtil.getLogger(MyClass.class);
 *         log.info("..");
 */
public class LoggingUtil {
    
    public static Logger getLogger(Class<?> clazz) {
        initLogging();
        return Logger.getLogger(clazz.getName());
    }

    public static Logger getLogger(String name) {
        initLogging();
        return Logger.getLogger(name);
    }

    private static boolean initialized = false;

    private static File beldetiaLoggingProperties;

    /**
     * Runs at most once per JVM, on the first getLogger call; later calls return at once. The
     * initialized flag is set even when reading failed, so a failure is not retried.
     */
    private synchronized static void initLogging() {
        if (initialized) {
            return;
        }

        boolean read = false;

        // Do not try to set
        // if logging properties are set in system
        if (System.getProperty("java.util.logging.config.file") == null &&
                System.getProperty("java.util.logging.config.class") == null) {

            // Load properties from a file in home or set default.

            beldetiaLoggingProperties = DotfileUtil.getDotFile("logging.properties");
            // Without the user file the JVM's own logging configuration stays in force; the
            // default FileHandler pattern is only applied together with a user file.
            boolean exists = beldetiaLoggingProperties.exists();

            if (exists) {
                try {
                    final FileInputStream input = new FileInputStream(beldetiaLoggingProperties);
                    
                    // SequenceInputStream sets parameters to default one by one,
                    // so first property will be overwritten by the second one, etc.

                    final InputStream configuration = new SequenceInputStream(defaultLoggingProperties(), input);
                    // The defaults are read first and the user file after them, so a key set in
                    // both ends up with the user file's value.
                    LogManager.getLogManager().readConfiguration(configuration);
                    read = true;
                } catch (IOException e) {
                    System.err.println("Error initializing logging properties: ");
                    e.printStackTrace();
                }
            }
        }
        
        initialized = true;
        final Logger log = Logger.getLogger(LoggingUtil.class.getName());
        String message = "Logging initialized";
        // Null when a java.util.logging system property is set, because then the user file is
        // never looked up.
        if (beldetiaLoggingProperties != null) {
            message += ": " + beldetiaLoggingProperties.getAbsolutePath();
            message += (read ? " read" : " NOT read");
        }
        log.fine(message);
    }

    /**
     * Backslashes are doubled because properties parsing treats a backslash as an escape; a
     * Windows path would lose its separators otherwise. %u is the FileHandler unique number,
     * giving files like log0.txt.
     */
    private static InputStream defaultLoggingProperties() {
        String properties = filePattern + " = " +
                DotfileUtil.getDotFile("log%u.txt").getAbsolutePath().replace("\\", "\\\\") + "\r\n";
        
        return new ByteArrayInputStream(properties.getBytes());
    }

    private static String filePattern = "java.util.logging.FileHandler.pattern";

    /**
     * Reset the LogManager base on the configuration. This can be used to reload changes in the file.
     */
    public static void readConfiguration(InputStream configuration) throws SecurityException, IOException {
        // reset() closes the existing handlers and drops levels before the new configuration is
        // read, so settings missing from the new input do not carry over.
        LogManager.getLogManager().reset();
        LogManager.getLogManager().readConfiguration(configuration);
        resetLevelForExistingLoggers();
    }

    /**
     * Reset the log levels of loggers that already exist.
     * This is because a log level set by Logger.setLevel() is not reset when
     * reading a new logging configuration file.
     * See LogManager.readConfiguration().
     */
    private static void resetLevelForExistingLoggers() {
        // Collect the names first, so the enumeration is not iterated
        // while further loggers are being created.
        List<String> loggers = new ArrayList<String>();
        Enumeration<String> e = LogManager.getLogManager().getLoggerNames();
        while (e.hasMoreElements()) {
            String logger = e.nextElement();
            loggers.add(logger);
        }
        for (String loggerName : loggers) {
            resetLevelForExistingLogger(loggerName);
        }
    }

    private static void resetLevelForExistingLogger(String loggerName) {
        // Make sure the parent package loggers exist
        for (String pkg : parentPackages(loggerName)) {
            Logger.getLogger(pkg);
        }
    }

    /**
     * Returns the prefixes from longest to shortest. Example: "a.b.C" gives ["a.b", "a"]; a name
     * with no dot gives an empty list.
     */
    private static List<String> parentPackages(String className) {
        final List<String> res = new ArrayList<String>();

        for (int dot = className.lastIndexOf('.');
             dot != -1;
             dot = className.lastIndexOf('.', dot-1)) {
            res.add(className.substring(0, dot));
        }

        return res;
    }

    public static void main(String[] args) {
        initLogging();
        // Throws NullPointerException when a logging config system property is set, because the
        // file field is then never assigned.
        System.out.println("Default logging file: "+beldetiaLoggingProperties.getAbsolutePath());
        System.out.println("Exists: "+beldetiaLoggingProperties.exists());
    }

}
