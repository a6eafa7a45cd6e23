/*
 * Builds licenses for products from a remote license server, using the configured server and
 * license key. When a key is set, the constructor downloads a JSON list of available licenses once
 * and turns each entry into a License. For each read call, the signed XML license for that product
 * is downloaded, checked by XMLVerifier and merged into a cache file in the dot directory. If the
 * server cannot supply a license, the cached licenses are used instead. From the resulting list,
 * read picks one non-expired license that matches the product.
 */
package beldetia.license;

import beldetia.util.DotfileUtil;
import beldetia.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

class RemoteLicenseReaderImpl implements RemoteLicenseReader {

    private static final Logger logger = Logger.getLogger(RemoteLicenseReader.class.getName());

    /**
     * Name of the cache file in the dot directory; persistLicense rewrites it and
     * getFallbackLicense reads it.
     */
    static final String LICENSE_CACHE = "remote-license.xml";

    private final LicenseManagerProperties properties;
    /**
     * Filled only by the constructor; getAvailableLicenses hands out this same list, not a copy.
     */
    private final ArrayList<License> availableLicenses = new ArrayList<>();

    /**
     * The constructor has already used the default client for the available-list download, so a
     * client passed to setClient only affects later read calls.
     */
    private RemoteLicenseClient client;

    /**
     * No download happens when the key is blank, and the list stays empty; a JSON parse error is
     * not caught here and leaves the constructor.
     */
    RemoteLicenseReaderImpl() {
        properties = LicenseManagerProperties.getInstance();
        client = new RemoteLicenseClient();
        if (!StringUtil.isBlank(properties.getLicenseKey())) {
            dowloadAvailableLicenses();
        }
    }

    /**
     * Expects a JSON array of objects; the keys read with getString are required, and a missing
     * one throws.
     */
    private void dowloadAvailableLicenses() {
        String licensesString = client.getAvailableLicenses(
                properties.getServer(),
                properties.getLicenseKey()
        );
        JSONArray licensesJson = new JSONArray(licensesString);
        for (int i = 0; i < licensesJson.length(); i++) {
            JSONObject licenseJson = licensesJson.getJSONObject(i);
            License.LicenseBuilder licenseBuilder = License.builder();
            licenseBuilder.setField("Software", licenseJson.getString("software"));
            licenseBuilder.setField("Licensee", licenseJson.getString("licensee"));
            licenseBuilder.setField("Expiration Date", licenseJson.getString("expiration"));
            licenseBuilder.setField("Support Expiration Date", licenseJson.getString("supportExpiration"));
            licenseBuilder.setField("License Term", licenseJson.getString("licenseTerm"));
            // optInt yields 0 when the key is absent or not numeric, and 0 is shown as
            // "Unlimited"; for example 25 becomes "25".
            int userNumber = licenseJson.optInt("numberOfUsers");
            if (userNumber == 0) {
                licenseBuilder.setField("Number of Users", "Unlimited");
            } else {
                licenseBuilder.setField("Number of Users", Integer.toString(userNumber));
            }
            // isNull is true both for a missing key and for JSON null, so "Comment" is set only
            // when a value is present.
            if (!licenseJson.isNull("comment")) {
                licenseBuilder.setField("Comment", licenseJson.getString("comment"));
            }
            JSONObject restrictions = licenseJson.getJSONObject("restrictions");
            for (Iterator<?> iterator = restrictions.keys(); iterator.hasNext();) {
                String key = (String) iterator.next();
                licenseBuilder.setRestriction(key, restrictions.getString(key));
            }
            availableLicenses.add(licenseBuilder.build());
        }
    }

    @Override
    public synchronized Optional<License> read(String product) {
        String licenseKey = properties.getLicenseKey();
        if (StringUtil.isBlank(licenseKey)) {
            return Optional.empty();
        }
        // A license qualifies if its software equals the product or is one of the packages that
        // imply the product, and it has not expired; findAny leaves the choice open when several
        // qualify.
        Optional<License> lic = getLicense(licenseKey, product).stream()
                .filter(l -> (l.getSoftware().equals(product)
                || LicensePackages.getImplicatingLicenses(product).contains(l.getSoftware())) && !l.isExpired())
                .findAny();
        return lic;
    }

    private List<License> getLicense(String licenseKey, String product) {
        try {
            String license = client.downloadLicense(properties.getServer(), licenseKey, product);
            // A blank response goes to the cache. A response that fails verification yields an
            // empty list, which is persisted and returned without consulting the cache.
            if (!StringUtil.isBlank(license)) {
                try (final InputStream is = IOUtils.toInputStream(license)) {
                    List<License> licenses = readLicense(is);
                    persistLicense(licenses);
                    return licenses;
                }
            }
        } catch (Exception e) {
            // Only the server is logged, not the exception itself.
            logger.log(Level.INFO, "Failed to retrieve license file from server: {0}", properties.getServer());
        }
        return getFallbackLicense();
    }

    /**
     * Returns an empty list when the file is missing or cannot be read.
     */
    private List<License> getFallbackLicense() {
        File f = new File(DotfileUtil.getDotDir(), LICENSE_CACHE);
        if (f.exists()) {
            try (final InputStream is = new FileInputStream(f)) {
                return readLicense(is);
            } catch (Exception e) {
                // ignore
            }
        }
        return new LinkedList<>();
    }

    /**
     * Merges by software name: with A and B cached and a new B' downloaded, the file ends up
     * holding A and B'.
     */
    private void persistLicense(List<License> licenses) {
        File f = new File(DotfileUtil.getDotDir(), LICENSE_CACHE);
        List<License> content = new ArrayList<>(getFallbackLicense());
        for (License lic : licenses) {
            content.removeIf(l -> lic.getSoftware().equals(l.getSoftware()));
        }
        content.addAll(licenses);
        // A failed write is only logged; the downloaded licenses are still returned to the caller.
        try (final OutputStream os = new FileOutputStream(f)) {
            new XMLWriter().writeXML(content, os);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to write license cache", e);
        }
    }

    /**
     * Any failure while verifying or parsing is logged, and an empty list is returned.
     */
    private List<License> readLicense(InputStream is) {
        try {
            XMLVerifier verify = new XMLVerifier();
            Collection<License> licenses = verify.verifyXML(is);
            return new ArrayList<>(licenses);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to read license file", e);
            return Collections.emptyList();
        }
    }

    public void setClient(RemoteLicenseClient client) {
        this.client = client;
    }

    @Override
    public List<License> getAvailableLicenses() {
        return availableLicenses;
    }

}
