package beldetia.license;

import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * A singleton class which reads and manages all licenses in the License
 * Subsystem.
 * <p>
 * The class handles standard plugin and product licenses based
 * on a license file or string provided at runtime.
 */
@SuppressWarnings({"WeakerAccess"})
public final class LicenseHandler {

    /**
     * JChem component
     */
    public static final String JCHEM = "JChem Base";

    /**
     * InstantJChem
     */
    public static final String INSTANT_JCHEM = "Instant JChem";

    /**
     * InstantJChem VIZ
     */
    public static final String INSTANT_JCHEM_VIZ = "Instant JChem VIZ";

    /**
     * Instant JChem Server
     */
    public static final String INSTANT_JCHEM_SERVER = "Instant JChem Server";

    /**
     * InstantJChem Pivoting
     */
    public static final String INSTANT_JCHEM_PIVOTING = "Instant JChem Pivoting";

    /**
     * JChem Cartridge
     */
    public static final String CARTRIDGE = "JChem Cartridge";

    /**
     * Postgres Cartridge
     */
    public static final String POSTGRES_CARTRIDGE = "Postgres Cartridge";

    /**
     * Standardizer plugin
     */
    public static final String STANDARDIZER = "Standardizer";

    /**
     * Screen plugin
     */
    public static final String SCREEN = "Screen";

    /**
     * Reactor plugin
     */
    public static final String REACTOR = "Reactor";

    /**
     * Fragmenter plugin
     */
    public static final String FRAGMENTER = "Fragmenter";

    /**
     * JKlustor plugin
     */
    public static final String JKLUSTOR = "JKlustor";

    /**
     * Metabolizer plugin
     */
    public static final String METABOLIZER = "Metabolizer";

    /**
     * Markush Editor plugin
     */
    public static final String MARKUSH_EDITOR = "Markush Editor";

    /**
     * Markush Composer plugin
     */
    public static final String MARKUSH_COMPOSER = "Markush Composer";

    /**
     * Markush Search plugin
     */
    public static final String MARKUSH_SEARCH = "Markush Search";

    /**
     * ChemCurator Compound product
     */
    public static final String CHEM_CURATOR_COMPOUND = "ChemCurator Compound";

    /**
     * ChemCurator Full product
     */
    public static final String CHEM_CURATOR_FULL = "ChemCurator Full";

    /**
     * Document Annotator product
     */
    public static final String DOCUMENT_ANNOTATOR = "Document Annotator";

    /**
     * Name to Structure plugin
     */
    public static final String NAME_TO_STRUCTURE = "Name to Structure";

    /**
     * Chinese Name to Structure
     */
    public static final String CHINESE_NAME_TO_STRUCTURE = "Chinese Name to Structure";

    /**
     * Japanese Name to Structure
     */
    public static final String JAPANESE_NAME_TO_STRUCTURE = "Japanese Name to Structure";

    /**
     * Document to Structure plugin
     */
    public static final String DOCUMENT_TO_STRUCTURE = "Document to Structure";

    /**
     * JChem for Excel plugin
     */
    public static final String JCHEM_FOR_EXCEL = "JChem for Excel";

    /**
     * JChem for Office plugin
     */
    public static final String JCHEM_FOR_OFFICE = "JChem for Office";

    /**
     * Calculations Pack plugin
     */
    public static final String CALCULATIONS_PACK = "Calculations Pack";

    /**
     * Web Services Server
     */
    public static final String SOAP = "Web Services Server";

    /**
     * JChem for SharePoint plugin
     */
    public static final String JCHEM_FOR_SHAREPOINT = "JChem for SharePoint";

    /**
     * JChem for SharePoint Search plugin
     */
    public static final String JCHEM_FOR_SHAREPOINT_SEARCH = "JChem for SharePoint Search";

    /**
     * ChemLocator Personal plugin
     */
    public static final String CHEMLOCATOR_PERSONAL = "ChemLocator Personal";

    /**
     * ChemLocator Server plugin
     */
    public static final String CHEMLOCATOR_SERVER = "ChemLocator Server";

    /**
     * Structure checker plugin
     */
    public static final String STRUCTURE_CHECKER = "Structure Checker";

    /**
     * 3D Alignment plugin
     */
    public static final String ALIGNMENT = "3D Alignment";

    /**
     * 3D screen plugin
     */
    public static final String SCREEN_3D = "3D Screen";

    /**
     * Maximum common edge subgraph plugin
     */
    public static final String MCES = "MCES";

    /**
     * Molecular Descriptors plugin
     */
    public static final String MOLECULAR_DESCRIPTORS = "Molecular Descriptors";

    /**
     * ECFP/FCFP plugin
     */
    public static final String ECFP_FCFP = "ECFP/FCFP";

    /**
     * Registration System plugin
     */
    public static final String REGISTRATION_SYSTEM = "Registration System";

    /**
     * NMR Predictor
     */
    public static final String NMR = "NMR Predictor";

    /**
     * Plexus
     */
    public static final String PLEXUS = "Plexus";

    /**
     * BeldeTia .NET API
     */
    public static final String BELDETIA_NET_API = "BeldeTia .NET API";

    /**
     * JChem for Office Java API
     */
    public static final String JCHEM_FOR_OFFICE_JAVA_API = "JChem for Office Java API";

    /**
     * JChem Microservices
     */
    public static final String JCHEM_MICROSERVICES = "JChem Microservices";

    /**
     * JChem Choral
     */
    public static final String JCHEM_CHORAL= "JChem Choral";

    /**
     * JChem Neo4j
     */
    public static final String JCHEM_NEO4J = "JChem Neo4j";

    
    /**
     * Protonation plugin group
     */
    public static final String PROTONATION_PLUGIN_GROUP = "Protonation Plugin Group";

    /**
     * Partitioning plugin group
     */
    public static final String PARTITIONING_PLUGIN_GROUP = "Partitioning Plugin Group";

    /**
     * Charge plugin group
     */
    public static final String CHARGE_PLUGIN_GROUP = "Charge Plugin Group";

    /**
     * Isomers plugin group
     */
    public static final String ISOMERS_PLUGIN_GROUP = "Isomers Plugin Group";

    /**
     * Conformation plugin group
     */
    public static final String CONFORMATION_PLUGIN_GROUP = "Conformation Plugin Group";

    /**
     * Geometry plugin group
     */
    public static final String GEOMETRY_PLUGIN_GROUP = "Geometry Plugin Group";

    /**
     * Huckel Analysis plugin
     */
    public static final String HUCKEL_ANALYSIS_PLUGIN = "Huckel Analysis Plugin";

    /**
     * Refractivity plugin
     */
    public static final String REFRACTIVITY_PLUGIN = "Refractivity Plugin";

    /**
     * HBDA plugin
     */
    public static final String HBDA_PLUGIN = "HBDA Plugin";

    /**
     * Markush Enumeration plugin
     */
    public static final String MARKUSH_ENUM_PLUGIN = "Markush Enumeration Plugin";

    /**
     * Structure to Name plugin
     */
    public static final String STRUCTURE_TO_NAME = "Structure to Name";

    /**
     * Structural FrameWorks Plugin
     */
    public static final String STRUCTURAL_FRAMEWORKS = "Structural Frameworks Plugin";

    /**
     * Predictor plugin
     */
    public static final String PREDICTOR_PLUGIN = "Predictor Plugin";

    /**
     * Free plugin This serves to denote the set of plugins for which no licenses
     * are needed
     */
    public static final String FREE_PLUGIN = "Free Plugin";

    /**
     * Pharmacophore Recognition plugin
     */
    public static final String PHARMACOPHORE_RECOGNITION = "Pharmacophore Recognition";

    /**
     * Synthesizer plugin
     */
    public static final String SYNTHESIZER = "Synthesizer";

    /**
     *  Optimize Metrics plugin
     */
    public static final String OPTIMIZE_METRICS = "Optimize Metrics";

    /**
     *  Library MCS plugin
     */
    public static final String LIBRARY_MCS = "Library MCS";

    /**
     * Structure search plugin
     */
    public static final String MOLSEARCH = "Structure Search";

    static final String LICENSE_PROBLEM = "No valid license has been found";
    static final String LICENSE_CONTACT =
            "Please visit https://docs.vendor.example/display/docs/About+Licensing or contact " +
                    "sales@vendor.example to obtain the corresponding license.\n";

    static final String LICENSE_CONTACT_HTML =
            "Please visit <a href=\"https://docs.vendor.example/display/docs/About+Licensing\">This link</a> or " +
                    "contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to obtain the corresponding license." +
                    "<br>\n";

    private static ArrayList<String> productList;
    private static ArrayList<String> pluginList;

    static {
        // Copies are taken so the lists can be returned and extended without altering the
        // converter's arrays.
        productList = new ArrayList<>(Arrays.asList(LicenseConverter.products));
        pluginList = new ArrayList<>(Arrays.asList(LicenseConverter.plugins));
    }

    private volatile boolean processed = false;

    boolean addTestLicenses = false;
    boolean allowIJCRegistration = false;

    private final Map<String, Long> validLicenses = new ConcurrentHashMap<>();

    private final Map<String, Map<String, Long>> internalLicenseUsages = new HashMap<>();

    public String globalLicenseEnvironment;

    private final InternalLicenseUsageChecker internalUsageChecker = new InternalLicenseUsageChecker();

    volatile boolean ignoreRefresh = false;

    static Logger installLogger = LoggingUtil.getLogger("cxl.license.install");
    static Logger verifyLogger = LoggingUtil.getLogger("cxl.license.verify");

    private final Map<String, Set<License>> technicalLicenses = new ConcurrentHashMap<>();


    // Order matters. Loggers are attached to the reader before it first reads, and built-in
    // licenses are in the maps before read licenses are converted into them.
    private LicenseHandler() {
        initLoggers();
        LicenseReader.getInstance().setLoggers(installLogger, verifyLogger);
        addBuiltInLicenses();
        LicenseReader.getInstance().read();
    }

    // Holder idiom: the instance is created lazily and thread-safely on the first getInstance
    // call. This happens without explicit locking.
    private static class SingletonHolder {
        private static final LicenseHandler INSTANCE = new LicenseHandler();
    }

    public static LicenseHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Initialises the LicenseHandler only if it was not processed
     */
    public synchronized void init() {
        if (!processed) {
            try {
                process();
            } catch (LicenseProcessingException e) {
                installLogger.warning("Problem reading license file: " + LicenseReader.getInstance().getLastLicensePath());
            }
        }
    }

    public synchronized void process() throws LicenseProcessingException {
        // processed is cleared first, so concurrent fast-path checks take the lock while the read
        // is in progress. It is set back only on a successful fetch.
        processed = false;
        LicenseProcessingException exception = null;
        try {
            LicenseReader.getInstance().fetch();
        } catch (LicenseProcessingException lpe) {
            exception = lpe;
        }
        // Licenses that were read are converted even when fetch failed, so a partial read still
        // takes effect. The exception is rethrown afterwards, and processed stays false, so the
        // next init retries.
        List<License> readLicenses = LicenseReader.getInstance().getReadLicenses();
        convertToTechnicalLicense(readLicenses);
        if (exception != null) {
            throw exception;
        } else {
            processed = true;
        }
    }


    /**
     * Refreshes the unit, so it will read the most recent version of the license file
     */
    public synchronized void refresh()  {
        // Technical licenses are dropped before rereading. The validLicenses and internal usage
        // maps are not cleared here; conversion in process adds entries to them.
        technicalLicenses.clear();
        LicenseReader.getInstance().read();
        try {
            process();
        } catch (LicenseProcessingException lpe) {
            installLogger.warning("Problem reading license file: " + LicenseReader.getInstance().getLastLicensePath());
        }
    }

    public void setLicenseFile(String licensePath) throws LicenseProcessingException {
        LicenseReader.getInstance().setLicenseFile(licensePath);
        process();
    }

    public void setLicense(String s) throws LicenseProcessingException {
        LicenseReader.getInstance().setLicense(s);
        process();
    }

    private synchronized void addBuiltInLicenses() {
        // Uses the current addTestLicenses flag. Setting the flag only takes effect on the next
        // call that re-adds built-in licenses.
        LicenseConverter.addBuiltInLicenses(addTestLicenses, validLicenses, internalLicenseUsages);
    }

    private synchronized void initLoggers() {
        try {
            File licenseLog = new File(DotfileUtil.getDotDir()
                    .getAbsolutePath(), "lic.log");
            // The file handler appends to lic.log in the dot directory and is shared by both
            // loggers. Failure to create it only disables file logging.
            FileHandler handler = new FileHandler(licenseLog.getAbsolutePath(), true);
            handler.setFormatter(new LicenseLogFormatter());
            installLogger.addHandler(handler);
            verifyLogger.addHandler(handler);
            // Setting the property to any value, even an empty one, enables FINER logging for
            // installation or verification.
            if (System.getProperty("beldetia.license.install.verbose") != null) {
                installLogger.setLevel(Level.FINER);
                setFinerLevel(installLogger, installLogger.getHandlers());
            }
            if (System.getProperty("beldetia.license.verify.verbose") != null) {
                verifyLogger.setLevel(Level.FINER);
                setFinerLevel(verifyLogger, verifyLogger.getHandlers());
            }
        } catch (SecurityException se) {
            // no logging, OK..
        } catch (IOException ioe) {

            // no logging, OK..
        }
    }

    private void setFinerLevel(Logger logger, Handler[] handlers) {
        // A logger without handlers gets a FINER console handler. Existing console handlers are
        // raised to FINER, while file handlers keep their own level.
        if (handlers.length == 0) {
            Handler h = new ConsoleHandler();
            h.setLevel(Level.FINER);
            try {
                logger.addHandler(h);
            } catch (SecurityException se) {
                return;
            }
        }
        for (int i = 0; i < handlers.length; ++i) {
            if (handlers[i] instanceof ConsoleHandler) {
                handlers[i].setLevel(Level.FINER);
            }
        }
    }

    // Without plugins the shared static list itself is returned, so changes by a caller affect
    // later calls. With plugins a new list is built, products first.
    public synchronized ArrayList<String> getProductList(boolean includePlugins) {
        if (includePlugins) {

            ArrayList<String> list = new ArrayList<>(productList);
            list.addAll(pluginList);
            return list;

        } else {
            return productList;
        }
    }

    public synchronized ArrayList<String> getPluginList() {
        return pluginList;
    }

    /**
     * Returns the exception message for the last checked product.
     *
     * @return The message of the last license exception.
     */
    public String getLicenseExceptionMessage() {
        return LicenseExceptionHandler.getInstance().getLicenseExceptionMessage();
    }

    /**
     * Returns the exception message for the selected product.
     *
     * @param product the selected product
     * @return The message for the given product of the last license exception.
     */
    public String getLicenseExceptionMessage(String product) {
        return LicenseExceptionHandler.getInstance().getLicenseExceptionMessage(product);
    }

    /**
     * Returns the absolute path of the license file
     *
     * @return the absolute path of the license file
     */
    public String getFullLicensePath() {
        return LicenseReader.getInstance().getFullLicensePath();
    }

    /**
     * Returns the path of the license file
     *
     * @return the absolute path or the url of the license file
     */
    public String getLastLicensePath() {
        return LicenseReader.getInstance().getLastLicensePath();
    }


    /**
     * Removes all licenses parsed from licences files or license urls
     */
    public synchronized void removeAllReadLicenses() {
        // Unlike removeAllLicenses, technical licenses are kept and built-in licenses are restored
        // afterwards.
        LicenseReader.getInstance().clear();
        validLicenses.clear();
        internalLicenseUsages.clear();
        addBuiltInLicenses();

    }

    /**
     * Removes all licenses
     */
    public synchronized void removeAllLicenses() {
        // Built-in licenses are not re-added here, so until a reread, only the fast paths that
        // find nothing and internal checks remain.
        LicenseReader.getInstance().clear();
        technicalLicenses.clear();
        validLicenses.clear();
        internalLicenseUsages.clear();

    }


    /**
     * Runs the specified action without using any licenses, it turns off the refresh
     * procedure and removes all loaded licences.
     *
     * @param action the action to run
     */
    public void runWithoutAnyLicense(Runnable action) {
        runWithoutAnyLicenseExcept(null, action);
    }

    /**
     * Runs the specified action with using only the license listed as exception
     *
     * @param licenseExceptions the license to keep, or null to keep none
     * @param action the action to run
     */
    @SuppressWarnings("all")
    public synchronized  void runWithoutAnyLicenseExcept(String licenseExceptions, Runnable action) {
        try {
            refresh();
            // Refresh is suppressed while the action runs, so a failed check inside it throws. It
            // does not reload the licenses that were just removed.
            ignoreRefresh(true);
            LicenseReader.getInstance().clear();
            // Every valid license whose name is not exactly licenseExceptions is dropped. With
            // null, all of them are dropped. Built-in licenses are then re-added, so they stay
            // available during the action.
            validLicenses.keySet().removeIf(license -> licenseExceptions == null
                            ||
                            !licenseExceptions.equals(license)
            );
            internalLicenseUsages.clear();
            addBuiltInLicenses();
            action.run();
        } finally {
            // Always restores refresh and reloads the full license set, even when the action
            // throws.
            ignoreRefresh(false);
            refresh();
        }
    }

    /**
     * Checks if a product or plugin is used only in demo mode
     *
     * @param plugin a {@link String} the name of plugin.
     * @return a boolean.
     */
    public synchronized boolean isDemoModePluginOnly(String plugin) {
        // These two plugins are never reported as demo-only. Nor is anything while the
        // calculations pack is licensed.
        if ("Name to Structure".equals(plugin) || "Structure to Name".equals(plugin)) {
            return false;
        }
        if (getInstance().isLicensed(CALCULATIONS_PACK)) {
            return false;
        }
        init();
        long time = System.currentTimeMillis();
        boolean hasValidLicense = hasValidLicense(
                plugin,
                time);
        boolean internallyLicensed = internalUsageChecker.isLicensed(plugin, time, null);
        // Demo-only means that no ordinary license is valid, but an internal usage on the current
        // call stack grants the plugin.
        return !hasValidLicense && internallyLicensed;
    }

    /**
     * Checks if a product or plugin is licensed.
     *
     * @param product a {@link java.lang.String} object.
     * @return a boolean.
     */
    public boolean isLicensed(String product) {
        return isLicensed(product, "");
    }


    /**
     * Checks if a product or plugin is licensed.
     *
     * @param product a {@link java.lang.String} object.
     * @param env     a {@link java.lang.String} object.
     * @return a boolean.
     */
    public boolean isLicensed(String product, String env) {
        return isLicensed(product, env, null);
    }

    /**
     * Checks if the product, plugin or technical license is licensed.
     * <p>
     * Note: this method can be used only if the calling class knows the product name,
     * plugin name or the technical license name. Plugin and products can have different
     * names.
     *
     * @param product a {@link java.lang.String} object.
     * @param env     a {@link java.lang.String} object.
     * @param classDeniedInternalUsage a {@link java.lang.Class} object in the case there is a client that denied internal usage.
     * @return a boolean.
     */
    public boolean isLicensed(String product, String env, Class<?> classDeniedInternalUsage) {
        return licenseCheck(product, env, classDeniedInternalUsage);
    }

    private boolean licenseCheck(String product, String env, Class<?> classDeniedInternalUsage) {
        long time = System.currentTimeMillis();
        // Lock-free fast path. Once processing has succeeded, a valid unexpired entry in the
        // concurrent validLicenses map answers without taking the monitor. Every other case falls
        // through to the synchronized block.
        if (processed
                && hasValidLicense(
                product,
                time)) {
            return true;
        }
        synchronized (this) {
            // init is a no-op once processed is true. Otherwise it reads licenses under the lock,
            // and the validLicenses check below is then repeated with the now-current data.
            init(); // together with isLicensed double checked locking..
            // Reactor is decided here before any other check. When the named interop class or,
            // with test licenses on, the stub class is on the stack, only internal usages count. A
            // valid Reactor license in validLicenses is not consulted in that case.
            if (product.equals(REACTOR)) {
                // cartridge functionality of the Reactor class
                if (internalUsageChecker.isLegalEnvironment(
                        "beldetia.jchem.cartridge.servlets.react.InteropReactor")) {
                    return internalUsageChecker.isLicensed(
                            REACTOR,
                            time, classDeniedInternalUsage);
                } else if (addTestLicenses && internalUsageChecker.isLegalEnvironment(
                        "beldetia.license.util.CartridgeStub")) {
                    return internalUsageChecker.isLicensed(
                            REACTOR,
                            time, classDeniedInternalUsage);
                }
            }
            //double check locking ...
            if (hasValidLicense(
                    product,
                    time)) {
                if (verifyLogger.isLoggable(Level.FINE)) {
                    verifyLogger.fine("Quick check passed: " + product);
                }
                return true;
            }
            // A non-empty global environment is tried before the caller's env. Internal usages
            // registered under it can then grant any product regardless of the env argument.
            if (globalLicenseEnvironment != null && globalLicenseEnvironment.length() > 0
                    && isLicensedQuickCheck(
                    product,
                    globalLicenseEnvironment,
                    time)) {
                return true;
            }

            if (isLicensedQuickCheck(product, env, time)) {
                return true;
            }
            // When remote licenses could be read for the product, processed is reset so init
            // reparses everything. The answer is then taken only from validLicenses, and internal
            // usages are not consulted on this path.
            if (LicenseReader.getInstance().readRemoteLicenses(product)) {
                processed = false;
                init();
                return hasValidLicense(
                        product,
                        time);
            }
            return internalUsageChecker.isLicensed(product, time, classDeniedInternalUsage);

        }
    }

    private boolean hasValidLicense(String product, long currentTime) {
        // The map value is an expiry time in epoch milliseconds, and a check at exactly that time
        // still passes. An expired entry is removed on first sight, so later checks miss fast; it
        // returns only after the licenses are processed again.
        Long expTime = validLicenses.get(product);
        if (expTime != null) {
            if (currentTime <= expTime) {
                return true;
            } else {
                validLicenses.remove(product);
            }
        }
        return false;
    }

    private boolean isLicensedQuickCheck(String product, String environment, long currentTime) {
        // internalLicenseUsages maps product to environment, and environment to expiry millis.
        // Expiry here drops the entire product entry, not just the one environment.
        if (internalLicenseUsages.containsKey(product)) {
            Map<String, Long> extraLicenses = internalLicenseUsages.get(product);
            if (extraLicenses.containsKey(environment)) {
                long expTime = extraLicenses.get(environment);
                if (currentTime <= expTime) {
                    verifyLogger.fine("Quick check passed: " + product + ", " + environment);
                    return true;
                } else {
                    // expired..
                    internalLicenseUsages.remove(product);
                }
            }
        }
        return false;
    }

    /**
     * Returns the {@link License} object with the furthest end date in the list of
     * licenses for the given product
     *
     * @param product Product name, like "JChem Base"
     * @return The {@link License} object of the first license with the furthest end
     * date
     */
    @Deprecated
    @SuppressWarnings("unused")
    public synchronized License getStrongestLicense(String product) {
        init();
        return LicenseReader.getInstance().getStrongestLicense(product);
    }

    /**
     * Returns the edition of a product license as a string
     *
     * @param product the product name
     * @return the edition of the strongest available license, or an empty string
     */
    @SuppressWarnings("all")
    public synchronized String getProductEdition(String product) {
        init();
        List<License> licenses = new ArrayList<License>(LicenseProvider.getAvailableLicenses(product));
        Collections.sort(
                licenses,
                new Comparator<License>() {
                    public int compare(License o1, License o2) {
                        String restriction1 = o1.getRestriction("B/S/P/E");
                        String restriction2 = o2.getRestriction("B/S/P/E");

                        int result = 0;

                        if (restriction1 == null && restriction2 == null) {
                            result = 0;
                        } else if (restriction1 == null && restriction2 != null) {
                            result = 1;
                        } else if (restriction1 != null && restriction2 == null) {
                            result = -1;
                        } else if ((restriction1.equals("Enterprise") && !restriction2.equals("Enterprise"))) {
                            result = -1;
                        } else if (!restriction1.equals("Enterprise") && restriction2.equals("Enterprise")) {
                            result = 1;
                        } else if (restriction1.equals("Basic") && !restriction2.equals("Basic")) {
                            result = 1;
                        } else if (!restriction1.equals("Basic") && restriction2.equals("Basic")) {
                            result = -1;
                        } else if (restriction1.equals("Standard") && restriction2.equals("Professional")) {
                            result = 1;
                        } else if (restriction1.equals("Professional") && restriction2.equals("Standard")) {
                            result = -1;
                        }

                        return result;
                    }
                }
        );
        String edition = null;
        if (!licenses.isEmpty()) {
            edition = licenses.get(0).getRestriction("B/S/P/E");
        }
        // With no licenses, or a best license lacking the restriction, the result is an empty
        // string, never null.
        return edition == null ? "" : edition;
    }

    /**
     * Returns the number of JChem searches that can be done for the current environment
     * from the license. If the environment allows for unlimited search it returns
     * Integer.MAX_VALUE.
     *
     * @return the number of JChem searches that can be done for the current environment
     */
    public synchronized int getJChemSearchPerMin() {
        // These global environments always get Integer.MAX_VALUE, without reading any license.
        // Other environments get the limit from the license reader.
        if ("InstantJChemLicenseEnvironment".equals(globalLicenseEnvironment) ||
                "TaylorAndFrancisPublicationLicenseEnvironment".equals(globalLicenseEnvironment) ||
                "JChemForSharePointLicenseEnvironment".equals(globalLicenseEnvironment) ||
                "JChemOracleCartridgeLicenseEnvironment".equals(globalLicenseEnvironment)) {
            return Integer.MAX_VALUE;
        }
        init();
        return LicenseReader.getInstance().getJChemSearchPerMin();
    }

    /**
     * Returns the number of JChem searches that can be done for the current environment
     * from the license. If the environment allows for unlimited search it returns
     * Integer.MAX_VALUE.
     *
     * @param env environment
     * @return the number of JChem searches that can be done for the current environment
     */
    @Deprecated
    public synchronized int getJChemSearchPerMin(String env) {
        if ("InstantJChemLicenseEnvironment".equals(env)) {
            return Integer.MAX_VALUE;
        }
        return getJChemSearchPerMin();
    }

    /**
     * Checks the given product and throws an exception if there is no license
     * covering it.
     *
     * @param product Product name, like "JChem Base".
     * @throws LicenseException When no license was found for the given product.
     */
    public void checkLicense(String product) throws LicenseException {
        checkLicense(product, "");
    }

    /**
     * Checks the given product and environment and throws an exception if there is no
     * license covering them.
     *
     * @param product Product name, like "JChem Base"
     * @param env     The environment for which the product should be licensed
     * @throws LicenseException When no license was found for the product
     */
    public final void checkLicense(String product, String env) throws LicenseException {
        checkLicense(product, env, null);

    }

    /**
     * Checks the given product and environment
     * @param product Product name, like "JChem Base"
     * @param env The environment for which the product should be licensed
     * @param classDeniedInternalUsage a client class whose internal usage is denied, or null
     * @throws LicenseException When no license was found for the product
     */
    public final void checkLicense(String product, String env, Class<?> classDeniedInternalUsage) throws LicenseException {
        // The first failure triggers one refresh and a second check, unless ignoreRefresh is set.
        // In that case it throws at once without rereading the license file.
        if (!isLicensed(product, env, classDeniedInternalUsage)) {
            if (ignoreRefresh) {
                throw new LicenseException(product, env);
            }
            refresh();
            if (!isLicensed(product, env, classDeniedInternalUsage)) {
                // A missing Reactor license under the cartridge environment is reported with "
                // Professional" appended to the product name. So the message reads "Reactor
                // Professional".
                if (product.equals(REACTOR) && (env != null) && env.equals(CARTRIDGE)) {
                    throw new LicenseException("" +product + " " + "Professional", env);
                }
                throw new LicenseException(product, env);
            }
        }
    }

    /**
     * Sets a global license environment indicator, for any product, which can be used to
     * pass through the license checks once a license is present for that product.
     *
     * @param globalLicenseEnvironment a env string
     */
    public synchronized void setGlobalLicenseEnvironment(String globalLicenseEnvironment) {
        this.globalLicenseEnvironment = globalLicenseEnvironment;
    }

    //registers the licenses each for the same client
    public synchronized void registerInternalLicense(String clazz, List<String> licenses) {
        // Registration happens only when the named registration class is on the call stack.
        // Stopping at the first name other than JChem Base (unless IJC registration is allowed)
        // leaves the earlier names registered and skips the rest.
        if (internalUsageChecker.isLegalEnvironment("com.im.commons.misc" + ".LicenseRegistration")) {
            for (String license : licenses) {
                if (license.equals(JCHEM) || allowIJCRegistration) {
                    registerAnInternalLicense(clazz, license);
                } else {
                    return;
                }
            }
        }
    }

    void registerAnInternalLicense(String clazz, String license) {
        Map<String, Long> extraLicenses = internalLicenseUsages.get(license);
        if (extraLicenses == null) {
            extraLicenses = new HashMap<>();
        }
        // The registration never expires. A repeated registration of the same class and license
        // only overwrites the same entry.
        extraLicenses.put(clazz, Long.MAX_VALUE);
        internalLicenseUsages.put(license, extraLicenses);
    }

    /**
     * Returns a list of licenses for the selected product.
     *
     * @param product Product name, like "JChem Base".
     * @param env     the environment
     * @return A list of licenses which are suitable for the given product or plugin
     */
    @Deprecated
    @SuppressWarnings("unused")
    public synchronized ArrayList<License> getLicenses(String product, String env) {
        init();
        return LicenseReader.getInstance().getLicenses(product, env);
    }


    /**
     * Returns the whole report as a String.
     *
     * @return a report of the read licenses and their conversions
     */
    public synchronized String report() {
        init();
        return LicenseReader.getInstance().report();
    }

    /**
     * Returns the report for the selected product or plugin.
     *
     * @param product the name of the selected product or plugin
     * @param env     the name of the environment
     * @return a report for the selected product or plugin
     */
    public synchronized String report(String product, String env) {
        init();
        return LicenseReader.report(product, env);
    }

    /**
     * Returns the report for the selected product or plugin.
     *
     * @param product        the name of the selected product or plugin
     * @param env            the name of the environment
     * @param computeExpired a <code>boolean</code> value
     * @return a report for the selected product or plugin
     */
    public synchronized String report(String product, String env, boolean computeExpired) {
        init();
        return LicenseReader.getInstance().report(product, env, computeExpired);
    }


    /**
     * Checks if a product or plugin is expired.
     *
     * @param product a {@link java.lang.String} the name of plugin.
     * @return a boolean.
     */
    @Deprecated
    @SuppressWarnings("unused")
    public synchronized boolean isExpired(String product) {
        return !isLicensed(product);
    }

    /**
     * Checks if license is expiring soon for the selected product.
     *
     * @param product a {@link java.lang.String} the name of plugin.
     * @return a boolean.
     */
    @Deprecated
    public synchronized boolean isAboutToExpire(String product) {
        init();
        return LicenseReader.getInstance().isAboutToExpire(product);
    }

    /**
     * Ignores the automatic lookup for a license after a failed check if set to true.
     *
     * @param b whether to skip the refresh after a failed check
     */
    public void ignoreRefresh(boolean b) {
        ignoreRefresh = b;
    }

    /**
     * Controls the addition of test licenses.
     */
    public void addTestLicenses(boolean b) {
        addTestLicenses = b;
    }


    private void convertToTechnicalLicense(List<License> readLicenses) {
        for (License license : readLicenses) {
            LicenseConverter.convert(license, validLicenses, internalLicenseUsages);
        }
    }


    public static void main(String[] args) {
        try {
            installLogger.finer(getInstance().report());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Vector<String> getCurrentCallStack() {
        return internalUsageChecker.getCallStack();
    }

    public Collection<License> getTechnicalLicenses(String product) {
        // The set for the product is created on first access, so a query for an unknown product
        // adds an empty entry. Only licenses that report themselves valid are returned.
        Set<License> implicatingLicenses = safeGetImplicatingLicenses(product);
        return implicatingLicenses.stream()
                .filter(License::isValid)
                .collect(Collectors.toSet());
    }

    public void setTechnicalLiscense(String product, License implicatedBy) {
        safeGetImplicatingLicenses(product)
                .add(implicatedBy);
    }

    public Set<String> getImplicatedLicenses() {
        // This is a live view of the concurrent map's keys, so it reflects later additions and
        // clears.
        return technicalLicenses.keySet();
    }

    public Set<String> getInternalLicenses() {
        return internalLicenseUsages.keySet();
    }

    private Set<License> safeGetImplicatingLicenses(String product) {
        return technicalLicenses.computeIfAbsent(product, s -> new HashSet<>());
    }

    /**
     * Checks internal license usages against the classes on the current call stack.
     */
    final class InternalLicenseUsageChecker extends SecurityManager {
        public boolean isLicensed(String product, long time, Class<?> classDeniedInternalUsage) {
            // Returns false when no internal usage is registered for the product. Otherwise it
            // passes only if some registered class is on the current call stack and its expiry
            // time is not yet past. An entry whose name equals classDeniedInternalUsage is
            // skipped, so that one client cannot rely on its own registration.
            Map<String, Long> internalUsages = internalLicenseUsages.get(product);
            if (internalUsages == null) {
                return false;
            }
            for (String environment : internalUsages.keySet()) {
                if (classDeniedInternalUsage != null && environment.equals(classDeniedInternalUsage.getName())) {
                    continue;
                }
                if (isLegalEnvironment(environment) && (time <= internalUsages.get(environment))) {
                    verifyLogger.fine("License environment checker passed: " + product);
                    return true;
                }
            }
            return false;
        }

        public boolean isLegalEnvironment(String environment) {
            // The class context lists the classes of the methods currently executing on this
            // thread, innermost first. Matching is by exact fully qualified class name, not by
            // package prefix.
            Vector<String> callStack = getCallStack();
            // A LicenseThread carries an extra call stack that is appended here. Code it runs can
            // then match environments from that extra stack as well as its own frames.
            if (Thread.currentThread() instanceof LicenseThread) {
                callStack.addAll(((LicenseThread) Thread.currentThread()).getCallStack());
            }
            return callStack.contains(environment);

        }

        public Vector<String> getCallStack() {
            Vector<String> cs = new Vector<>();
            // getClassContext is protected in SecurityManager, which is why this checker extends
            // it. Each Class on the stack is reduced to its name so it can be compared with the
            // registered environment strings.
            for (Class<?> c : super.getClassContext()) {
                cs.add(c.getName());
            }
            return cs;
        }
    }

}
