package com.beldetia.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Version and build date of the toolkit, read from version.properties beside this class.
 */
public final class VersionInfo {

    private static final Properties PROPERTIES = new Properties();

    static {
        // Resolved in this class's package. A load failure is rethrown unchecked, so the class
        // fails to initialise.
        try (InputStream is = VersionInfo.class.getResourceAsStream("version.properties")) {
            PROPERTIES.load(is);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private VersionInfo() {
    }

    /**
     * @return the version number, such as 21.0.0
     */
    public static String getVersion() {
        // Each getter returns null when its key is absent.
        return PROPERTIES.getProperty("version");
    }

    /**
     * @return the version as shown to the user
     */
    public static String getDisplayVersion() {
        return PROPERTIES.getProperty("displayVersion");
    }

    /**
     * @return the internal version id of the build
     */
    public static String getInternalVersionId() {
        return PROPERTIES.getProperty("internalVersionId");
    }

    /**
     * @return the build date in yyyy-MM-dd form
     */
    public static String getBuildDate() {
        return PROPERTIES.getProperty("buildDate");
    }

    /**
     * @return the start of the build date
     */
    public static Date getBuildTimestamp() {
        try {
            // A fixed locale keeps parsing independent of the default locale. The default time
            // zone applies, so the result is midnight local time.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(getBuildDate());
        } catch (ParseException e) {
            throw new IllegalStateException("Invalid build date: " + getBuildDate(), e);
        }
    }
}
