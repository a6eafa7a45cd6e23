package beldetia.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs license files for the license manager: the verified licenses of a file are added to
 * the default license file in the dot directory.
 */
final class LicenseManagerTool {

    /**
     * The licenses that the last install call added.
     */
    static List<License> newLicenses = new ArrayList<>();

    private LicenseManagerTool() {
    }

    /**
     * Adds the licenses of the given file that pass verification to the default license file.
     * Licenses that are installed already are not added again.
     *
     * @param path path or URL of the license file
     * @return a warning for each license that was installed already, or an empty string
     * @throws LicenseProcessingException if the file holds no license that passes verification
     * @throws Exception if a license file cannot be read or written
     */
    static String install(String path) throws Exception {
        // Reset first, so the list reflects only this call even if a later step throws.
        newLicenses = new ArrayList<>();
        List<License> licenses = LicenseReader.getInstance().readLicensesFromFile(path);
        // An empty list means no license in the file passed verification.
        if (licenses.isEmpty()) {
            throw new LicenseProcessingException(LicenseExceptionHandler.LICENSE_PROBLEM + " in " + path);
        }
        File target = new File(LicenseReader.getInstance().getDefaultLicensePath());
        List<License> installed = new ArrayList<>();
        if (target.exists()) {
            try (InputStream is = new FileInputStream(target)) {
                installed.addAll(new XMLReader().readXML(is));
            }
        }
        StringBuilder warning = new StringBuilder();
        for (License license : licenses) {
            // Depends on License equality; an equal license already in the default file only earns
            // a warning.
            if (installed.contains(license)) {
                warning.append("The ").append(license.getSoftware()).append(" license is already installed.\n");
            } else {
                // Adding to the installed list also catches a duplicate within the same input
                // file: its second copy is reported as already installed.
                installed.add(license);
                newLicenses.add(license);
            }
        }
        // The file is rewritten only when something was added, so an install of duplicates alone
        // leaves it untouched.
        if (!newLicenses.isEmpty()) {
            // Creates the dot directory on the first install.
            target.getParentFile().mkdirs();
            // Writes the old and the new licenses together, replacing the file.
            new XMLWriter().writeXML(installed, new FileOutputStream(target));
        }
        return warning.toString();
    }
}
