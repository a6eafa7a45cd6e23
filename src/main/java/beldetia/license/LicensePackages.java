/*
 * Builds, once at class load, a static map from bundle names to the flat set of feature names each
 * bundle includes, and answers lookups in both directions. Bundles are built cumulatively, so each
 * later bundle copies an earlier entry and then adds to it. The puts must keep their order,
 * because an entry read before it is put yields null and addAll(null) throws NullPointerException.
 */
package beldetia.license;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class LicensePackages {

    private static final List<String> JC4O_BASIC_LICENSES = Arrays.asList(
            "JChem for Office",
            "JChem for Excel",
            "JChem for Office Lite",
            "Structure Search",
            "MCES",
            "Marvin Beans",
            "BeldeTia .NET API",
            "Name to Structure",
            "Structure to Name",
            "Elemental Analyser Plugin",
            "Topological Polar Surface Area Plugin",
            "Structure Search");

    /**
     * Keys are bundle names; values hold direct and nested members already merged, so one lookup
     * gives the whole content without recursion.
     */
    public static Map<String, HashSet<String>> LICENSE_PACKAGES = new HashMap<>();

    public static final List<String> STRUCTURAL_CALCULATIONS_IMPLICATIONS = Arrays.asList(
            "Charge Plugin Group",
            "Conformation Plugin Group",
            "3D Alignment",
            "Geometry Plugin Group",
            "Huckel Analysis Plugin",
            "Refractivity Plugin",
            "HBDA Plugin",
            "Structural Frameworks Plugin");

    // the modules/features implied by other features
    static {
        LICENSE_PACKAGES.put("Structural Calculations", new HashSet<>(STRUCTURAL_CALCULATIONS_IMPLICATIONS));

        LICENSE_PACKAGES.put("JC4O Basic Bundle", new HashSet<>(JC4O_BASIC_LICENSES));

        // Repeated names, such as the duplicated "Structure Search" in the basic list, collapse to
        // one entry in the set.
        HashSet<String> implicated = new HashSet<>(JC4O_BASIC_LICENSES);
        implicated.addAll(Arrays.asList("Structural Calculations",
                "Isomers Plugin Group",
                "Structure Checker"));
        implicated.addAll(getImplicatedLicenses("Structural Calculations"));
        LICENSE_PACKAGES.put("JC4O Structural Bundle", implicated);

        // A fresh set is used so that adding to this bundle leaves the Structural bundle's set
        // unchanged.
        implicated = new HashSet<>();
        implicated.addAll(LICENSE_PACKAGES.get("JC4O Structural Bundle"));
        implicated.addAll(Arrays.asList(
                "Protonation Plugin Group",
                "Partitioning Plugin Group"));
        LICENSE_PACKAGES.put("JC4O Medicinal Chemistry Bundle", implicated);

        implicated = new HashSet<>();
        implicated.addAll(LICENSE_PACKAGES.get("JC4O Medicinal Chemistry Bundle"));
        implicated.addAll(Arrays.asList(
                "Solubility Plugin",
                "Synthesizer",
                "Standardizer",
                "Chinese Name to Structure",
                "Reactor",
                "Synthesizer",
                "Standardizer",
                "Structure Search"));
        implicated.addAll(Arrays.asList(LicenseConverter.plugins));
        LICENSE_PACKAGES.put("JC4O Discovery Bundle", implicated);
    }

    /**
     * Gives the implicated licenses (modules/features that are included in the given module/feature).
     *
     * @param product the module/feature name
     * @return the included modules/features, or null if the given one is not a package
     */
    public static HashSet<String> getImplicatedLicenses(String product) {
        // Returns the stored set itself, not a copy, so a caller that changes it changes the map.
        return LICENSE_PACKAGES.get(product);
    }

    /**
     * Gives the implicating licenses (modules/features that include the given module/feature).
     *
     * @param product the module/feature name
     * @return the packages containing the given module/feature
     */
    public static HashSet<String> getImplicatingLicenses(String product) {
        // Scans every entry and returns an empty set, never null, when nothing matches; for
        // example, "Reactor" gives only {"JC4O Discovery Bundle"}.
        return LICENSE_PACKAGES.entrySet().stream()
                .filter(e -> e.getValue().contains(product))
                .map(e -> e.getKey())
                .collect(Collectors.toCollection(HashSet::new));
    }
}
