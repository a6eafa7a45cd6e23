package beldetia.license;

import beldetia.util.DotfileUtil;
import beldetia.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The license server settings: the server URL and the license key. A value saved from the license
 * manager (license-server.properties in the dot directory) is used first; otherwise the
 * environment variables BELDETIA_LICENSE_SERVER_URL and BELDETIA_LICENSE_SERVER_KEY give them.
 * An unset value is null.
 */
final class LicenseManagerProperties {

    static final String SERVER_URL_VARIABLE = "BELDETIA_LICENSE_SERVER_URL";
    static final String LICENSE_KEY_VARIABLE = "BELDETIA_LICENSE_SERVER_KEY";
    static final String FILE_NAME = "license-server.properties";
    private static final String SERVER = "server";
    private static final String LICENSE_KEY = "licenseKey";

    private final Properties properties = new Properties();

    /**
     * The holder class is initialized on the first getInstance call, which gives lazy, thread-safe
     * creation without locking.
     */
    private static class SingletonHolder {
        private static final LicenseManagerProperties INSTANCE = new LicenseManagerProperties();
    }

    static LicenseManagerProperties getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * With no file, the properties stay empty and every getter falls back to the environment. A
     * read failure is logged rather than thrown, so the singleton is still created.
     */
    private LicenseManagerProperties() {
        File file = DotfileUtil.getDotFile(FILE_NAME);
        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                properties.load(is);
            } catch (IOException e) {
                LicenseHandler.installLogger.log(Level.WARNING, "Cannot read " + file, e);
            }
        }
    }

    String getServer() {
        // A saved value wins. The environment variable is only the default, and null comes back
        // when neither is set.
        return properties.getProperty(SERVER, System.getenv(SERVER_URL_VARIABLE));
    }

    String getLicenseKey() {
        return properties.getProperty(LICENSE_KEY, System.getenv(LICENSE_KEY_VARIABLE));
    }

    void setServer(String server) {
        set(SERVER, server);
    }

    void setLicenseKey(String licenseKey) {
        set(LICENSE_KEY, licenseKey);
    }

    /**
     * A blank value removes the saved one, so the environment variable applies again.
     */
    private void set(String name, String value) {
        // Removing the entry, rather than storing a blank value, lets the environment default show
        // through again.
        if (StringUtil.isBlank(value)) {
            properties.remove(name);
        } else {
            properties.setProperty(name, value);
        }
    }

    /**
     * Writes the settings to the dot directory; a failure is logged.
     */
    void save() {
        // Rewrites the whole file with the current settings. Setters change nothing on disk until
        // this is called.
        try (OutputStream os = DotfileUtil.create(FILE_NAME)) {
            properties.store(os, "License server settings");
        } catch (IOException e) {
            LicenseHandler.installLogger.log(Level.WARNING, "Cannot save the license server settings", e);
        }
    }
}
