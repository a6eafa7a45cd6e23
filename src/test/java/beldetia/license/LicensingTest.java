/*
 * Exercises the licensing code with no licence installed, through the shared singletons
 * LicenseHandler, LicenseReader and LicenseManagerProperties. The tests check that plugin class
 * names map to product names that are then refused, and that only the marked environments and free
 * products are granted. They check that an unsigned or falsely signed licence file neither
 * verifies nor installs, and that licences built in memory follow the expiry, warning and validity
 * rules by date and term. They also check the package implication tables and the remote client
 * against a local HTTP stub. The stub test puts the global server and key properties back in a
 * finally block so later tests see no server.
 */
package beldetia.license;

import beldetia.license.server.LicenseServerStub;
import com.beldetia.version.VersionInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Licence checks with no licence installed: refusals, the built-in grants, verification of a
 * made-up licence file, the date rules and the licence server stand-in. No key or signed licence
 * is made.
 */
class LicensingTest {

    /** A licence file of the schema's form, with no signature or a made-up one. */
    private static String madeUpLicence(String signature) {
        // Builds the XML with both dates far in the future, so only the signature can make it
        // fail; a null signature leaves out the Signature element entirely, and any other value is
        // put verbatim into its Value attribute.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<BeldeTia><License>"
                + "<Field Name=\"Software\" Value=\"Calculations Pack\"/>"
                + "<Field Name=\"Licensee\" Value=\"Nobody\"/>"
                + "<Field Name=\"License Term\" Value=\"Annual\"/>"
                + "<Field Name=\"Expiration Date\" Value=\"2099-12-31\"/>"
                + "<Field Name=\"Support Expiration Date\" Value=\"2099-12-31\"/>"
                + (signature == null ? "" : "<Signature Value=\"" + signature + "\"/>")
                + "</License></BeldeTia>\n";
    }

    /**
     * Builds a "Structural Calculations" package licence with the given term; dates go in as ISO
     * yyyy-MM-dd strings via LocalDate.toString.
     */
    private static License licence(String term, LocalDate expiration, LocalDate supportExpiration) {
        // The INTEGRATED restriction names "SomeHostEnvironment", which expiryRules later finds as
        // the inner key of every converted product.
        return License.builder().setSoftware("Structural Calculations").setLicenseTerm(term)
                .setLicensee("Nobody").setExpirationDate(expiration.toString())
                .setSupportExpirationDate(supportExpiration.toString())
                .setRestriction(License.INTEGRATED, "SomeHostEnvironment").build();
    }

    @Test
    void pluginWithoutLicenceIsRefused() {
        // A plugin's class name maps to its product group name, and an unknown class maps to "-".
        String name = CalculatorPluginLicenseNameConverter.getLicenseName("beldetia.marvin.calculations.pKaPlugin");
        assertEquals("Protonation Plugin Group", name);
        assertEquals("-", CalculatorPluginLicenseNameConverter.getLicenseName("beldetia.marvin.calculations.NoSuchPlugin"));
        // The handler is a process-wide singleton, so this refusal holds only while no test has
        // granted the product.
        LicenseHandler handler = LicenseHandler.getInstance();
        assertFalse(handler.isLicensed(name));
        assertFalse(handler.isLicensed(LicenseHandler.CALCULATIONS_PACK));
        LicenseException e = assertThrows(LicenseException.class, () -> handler.checkLicense(name));
        assertEquals(name, e.getProduct());
        // The product name must stand on its own line right after the first sentence; passing the
        // message as the failure text shows it when the check fails.
        assertTrue(e.getMessage().contains(".\nProduct name: " + name + "\n"), e.getMessage());
    }

    @Test
    void builtInGrants() {
        LicenseHandler handler = LicenseHandler.getInstance();
        // FREE_PLUGIN is granted with no licence and no environment.
        assertTrue(handler.isLicensed(LicenseHandler.FREE_PLUGIN));
        // marker environments grant only the products named for them
        assertTrue(handler.isLicensed(LicenseHandler.MOLSEARCH, "InstantJChemLicenseEnvironment"));
        assertTrue(handler.isLicensed(LicenseHandler.ISOMERS_PLUGIN_GROUP, "LicenseEnvironmentForFreeIsomersInternalUsage"));
        assertFalse(handler.isLicensed(LicenseHandler.CALCULATIONS_PACK, "InstantJChemLicenseEnvironment"));
        assertFalse(handler.isLicensed(LicenseHandler.ISOMERS_PLUGIN_GROUP));
        // class grants need the class on the call stack
        assertFalse(handler.isLicensed(LicenseHandler.STRUCTURE_TO_NAME));
    }

    @Test
    void madeUpLicenceDoesNotVerify(@TempDir Path dir) throws Exception {
        XMLVerifier verifier = new XMLVerifier();
        // An unsigned file gives an empty result rather than an exception.
        assertTrue(verifier.verifyXML(new ByteArrayInputStream(
                madeUpLicence(null).getBytes(StandardCharsets.UTF_8))).isEmpty());
        // Base64 of arbitrary text decodes to bytes that are no valid signature; verifyXML may
        // either return an empty result or throw SignatureException, and both count as a refusal.
        byte[] fake = "a made-up signature, not a signature at all".getBytes(StandardCharsets.UTF_8);
        byte[] signed = madeUpLicence(java.util.Base64.getEncoder().encodeToString(fake)).getBytes(StandardCharsets.UTF_8);
        boolean refused;
        try {
            refused = verifier.verifyXML(new ByteArrayInputStream(signed)).isEmpty();
        } catch (java.security.SignatureException e) {
            refused = true;
        }
        assertTrue(refused);

        // File.lastModified returns 0 for a missing file, so the unchanged-stamp check at the end
        // also holds when no licence is installed.
        File installed = new File(LicenseReader.getInstance().getDefaultLicensePath());
        long stamp = installed.lastModified();
        File file = dir.resolve("madeup.cxl").toFile();
        Files.writeString(file.toPath(), madeUpLicence(null));
        LicenseProcessingException e = assertThrows(LicenseProcessingException.class,
                () -> LicenseManagerTool.install(file.getPath()));
        assertEquals("No valid license has been found in " + file.getPath(), e.getMessage());
        // A failed install queues nothing in the static newLicenses collection.
        assertTrue(LicenseManagerTool.newLicenses.isEmpty());
        // The installed licence file is not rewritten when the install fails.
        assertEquals(stamp, installed.lastModified());
    }

    @Test
    void expiryRules() {
        LocalDate today = LocalDate.now();
        // The build timestamp is turned into a local date in the system zone so it can be compared
        // with the support expiration date.
        LocalDate build = VersionInfo.getBuildTimestamp().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        // Expired yesterday while support still runs six months, so only the expiration date
        // decides.
        License expired = licence(License.LICENSE_TERM_ANNUAL, today.minusDays(1), today.plusMonths(6));
        assertEquals(LicenseValidationState.EXPIRED, expired.getValidationState());
        // An expired licence reports -1 as its expiration time, the same value the converter
        // stores below.
        assertEquals(-1, expired.getExpirationTime());
        // a build newer than the support expiration expires the licence
        assertTrue(licence(License.LICENSE_TERM_ANNUAL, today.plusMonths(6), build.minusDays(2)).isExpired());
        // Ten days left on an annual licence falls inside the warning window.
        assertEquals(LicenseValidationState.ABOUT_TO_EXPIRE,
                licence(License.LICENSE_TERM_ANNUAL, today.plusDays(10), today.plusMonths(6)).getValidationState());
        // evaluation licences get no warning window, but may not run longer than three months
        assertFalse(licence(License.LICENSE_TERM_EVALUATION, today.plusDays(10), today.plusMonths(1)).isAboutToExpire());
        // These two date pairs make the licence invalid, a state checked apart from expiry.
        assertTrue(licence(License.LICENSE_TERM_EVALUATION, today.plusMonths(2), today.plusMonths(4)).isInvalid());
        assertTrue(licence(License.LICENSE_TERM_PERPETUAL, today.plusMonths(6), today.plusMonths(31)).isInvalid());

        // an expired licence of a package grants its products nothing usable
        Map<String, Long> valid = new HashMap<>();
        Map<String, Map<String, Long>> internal = new HashMap<>();
        // convert fills valid with usable products, and fills internal with each product mapped to
        // its host environments and expiration times.
        LicenseConverter.convert(expired, valid, internal);
        assertTrue(valid.isEmpty());
        // The expired package still expands to every product it implies, each mapped only to the
        // restriction's environment with -1.
        assertEquals(Set.copyOf(LicensePackages.STRUCTURAL_CALCULATIONS_IMPLICATIONS), internal.keySet());
        internal.values().forEach(m -> assertEquals(Map.of("SomeHostEnvironment", -1L), m));
    }

    @Test
    void productPackages() {
        Set<String> charge = LicensePackages.getImplicatingLicenses("Charge Plugin Group");
        // Charge Plugin Group is implied by exactly these four packages.
        assertEquals(Set.of("Structural Calculations", "JC4O Structural Bundle", "JC4O Medicinal Chemistry Bundle",
                "JC4O Discovery Bundle"), charge);
        // Every product of the structural bundle is also in the medicinal chemistry bundle.
        assertTrue(LicensePackages.getImplicatedLicenses("JC4O Medicinal Chemistry Bundle")
                .containsAll(LicensePackages.getImplicatedLicenses("JC4O Structural Bundle")));
        assertTrue(LicensePackages.getImplicatedLicenses("JC4O Discovery Bundle").contains("Trainer Plugin"));
        // Calculations Pack is implied by no package.
        assertTrue(LicensePackages.getImplicatingLicenses("Calculations Pack").isEmpty());
    }

    @Test
    void licenceServerStandInRefuses() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the bound address.
        HttpServer server = LicenseServerStub.start(0);
        String url = "http://localhost:" + server.getAddress().getPort();
        LicenseManagerProperties props = LicenseManagerProperties.getInstance();
        try {
            RemoteLicenseClient client = new RemoteLicenseClient();
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> client.checkConnection(url, "no-such-key"));
            // An unknown key is refused by the stub with this exact message.
            assertEquals("Authentication failed. Please check your license key.", e.getMessage());
            assertEquals("Empty license key.", assertThrows(IllegalArgumentException.class,
                    () -> client.checkConnection(url, " ")).getMessage());
            assertNull(client.downloadLicense(url, "no-such-key", LicenseHandler.CALCULATIONS_PACK));
            // The stub offers no licence: download gives null and the list is the empty JSON
            // array.
            assertEquals("[]", client.getAvailableLicenses(url, "no-such-key"));

            props.setServer(url);
            props.setLicenseKey("no-such-key");
            // Even with the stub and a key configured globally, the product stays unlicensed.
            assertFalse(LicenseHandler.getInstance().isLicensed(LicenseHandler.CALCULATIONS_PACK));
        } finally {
            // The properties and the server are global, so they are reset even when an assertion
            // fails.
            props.setServer(null);
            props.setLicenseKey(null);
            server.stop(0);
        }
    }
}
