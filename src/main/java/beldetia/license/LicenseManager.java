package beldetia.license;

import javax.swing.JPanel;

/**
 * Static entry points of the license subsystem for the applications and beans: the license to
 * use, and the text and panels shown when a license is missing.
 */
public final class LicenseManager {

    /**
     * Not instantiated; everything here delegates to the handler singletons or the GUI class.
     */
    private LicenseManager() {
    }

    /**
     * Reads the licenses of the given file or URL in addition to those found already.
     *
     * @param licensePath path or URL of the license file
     * @throws LicenseProcessingException if the file cannot be found or read
     */
    public static void setLicenseFile(String licensePath) throws LicenseProcessingException {
        // All callers go through the one handler instance, so licenses read here add to a single
        // shared set.
        LicenseHandler.getInstance().setLicenseFile(licensePath);
    }

    /**
     * Reads the licenses of the given license file text in addition to those found already.
     *
     * @param license the content of a license file
     * @throws LicenseProcessingException if the text cannot be read
     */
    public static void setLicense(String license) throws LicenseProcessingException {
        // Same shared handler as the file variant, so text and file licenses accumulate together.
        LicenseHandler.getInstance().setLicense(license);
    }

    /**
     * @return the general message telling that no valid license has been found
     */
    public static String getLicenseExceptionMessage() {
        return LicenseExceptionHandler.getInstance().getLicenseExceptionMessage();
    }

    /**
     * The panel is built by the GUI class; this is only the public entry point.
     */
    public static JPanel getLicenseExceptionPanel(String product) {
        return LicenseManagerGUI.getLicenseExceptionPanel(product);
    }

    public static JPanel getLicenseExceptionPanel(LicenseException exc) {
        return LicenseManagerGUI.getLicenseExceptionPanel(exc);
    }
}
