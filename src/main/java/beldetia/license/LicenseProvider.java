package beldetia.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This static utility class reads up the licenses and has many useful static access to them.
 */
public final class LicenseProvider {

    /**
     * Returns all available licenses.
     *
     * @return the list of available licenses
     */
    public static Collection<License> getAvailableLicenses() {
        return getAvailableLicenses(null);
    }

    /**
     * Returns the available licenses that match the given product.
     *
     * @param filter the product to filter the licenses by, or null for all
     * @return the list of matching licenses
     */
    public static Collection<License> getAvailableLicenses(String filter) {
        // A null filter asks the handler for all licenses, so the no-argument overload and this
        // one behave the same for null.
        return LicenseHandler.getInstance().getLicenses(filter, null);
    }

    /**
     * Creates the xml string for all available licenses.
     *
     * @return the license xml file
     */
    public static String createLicenseXML() throws Exception {
        return createLicenseXML(getAvailableLicenses());
    }

    /**
     * Creates the xml string for all available licenses matching any of the given products.
     * @param products the given products
     * @return the xml
     */
    public static String createLicenseXML(String... products) throws Exception {
        List<License> productLicenses = new ArrayList<>();
        // A license matching more than one of the given products is added once for each match, so
        // it can appear more than once in the XML. With no products the XML is written from an
        // empty list.
        for(String product: products){
            productLicenses.addAll(getAvailableLicenses(product));
        }
        return createLicenseXML(productLicenses);
    }

    /**
     * Creates the xml string for all given licenses, sorted.
     *
     * @param licenses Collection of Licenses.
     * @return the license xml file
     */
    public static String createLicenseXML(Collection<License> licenses) throws Exception {
        List<License> licenseList = sortLicenses(licenses);
        return new XMLWriter().writeXML(licenseList);
    }

    /**
     * Sorts the licenses by software names.
     * @param licenses the given licenses
     * @return the sorted licenses
     */
    private static List<License> sortLicenses(Collection<License> licenses){
        List<License> licenseList = new ArrayList<>(licenses);
        // The sort compares getSoftware values directly, so a license with a null software name
        // throws NullPointerException. Licenses with equal names keep their input order, because
        // Collections.sort is stable.
        Collections.sort(licenseList, new Comparator<License>() {
            public int compare(License o1, License o2) {
                return o1.getSoftware().compareTo(o2.getSoftware());
            }
        });

        return licenseList;
    }
}
