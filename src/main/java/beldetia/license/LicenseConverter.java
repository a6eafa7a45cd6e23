/*
 * Turns one parsed License into entries in two maps owned by the caller. The first map holds
 * product-wide grants, keyed by product and holding the latest expiration. The second holds scoped
 * grants: product, then environment key, then expiration, where the key is a named environment or
 * a fully qualified class name. convert and addBuiltInLicenses first point the two static fields
 * at the caller's maps, and every helper writes through those fields, so a helper called before
 * either entry method would write into whatever maps were bound last. convert picks a per-product
 * routine by the license's software name, and each routine calls addTechnicalLicense once for each
 * product in its bundle. That call goes to the product-wide map when the environment is blank and
 * to the scoped map otherwise. Both maps keep only the largest expiration seen for a key, so
 * repeated or overlapping grants never shorten an existing one.
 */
package beldetia.license;

import beldetia.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds only static members. Its mutable state is the two map references rebound by the entry
 * methods and the two name arrays.
 */
final class LicenseConverter {
    /**
     * Environment keys for scoped grants. A routine passes one of these instead of the license's
     * own integration value, so the bundled products are valid only under that key while the main
     * product still follows the license's restriction.
     */
    protected static final String JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT = "JChemForOfficeLicenseEnvironment";
    protected static final String INSTANT_J_CHEM_LICENSE_ENVIRONMENT = "InstantJChemLicenseEnvironment";
    protected static final String MARKUSH_EDITOR_LICENSE_ENVIRONMENT = "MarkushEditorLicenseEnvironment";
    protected static final String CHEM_CURATOR_LICENSE_ENVIRONMENT = "ChemCuratorLicenseEnvironment";
    protected static final String COMPLIANCE_CHECKER_LICENSE_ENVIRONMENT = "ComplianceCheckerLicenseEnvironment";
    protected static final String JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT = "JwsMicroLicenseEnvironment";
    protected static final String JCHEM_CHORAL_LICENSE_ENIVRONMENT = "JChemChoralLicenseEnvironment";
    protected static final String JCHEM_NEO4J_LICENSE_ENIVRONMENT = "JChemNeo4jLicenseEnvironment";
    protected static final String HTS_LICENSE_ENVIRONMENT = "HtsLicenseEnvironment";
    protected static final String COMPREG_LICENSE_ENVIRONMENT = "CompRegLicenseEnvironment";
    protected static final String TRAINER_PLUGIN_LICENSE_ENVIRONMENT = "TrainerPluginLicenseEnvironment";
    /**
     * Static, non-final array of product names with package visibility, so any class in the
     * package can read it or replace it.
     */
    static String[] products = new String[]{"Marvin Applets", "Marvin Beans", "Instant JChem", "Instant JChem VIZ",
            "Instant JChem Server", "Instant JChem Pivoting", "JChem Base", "JChem Cartridge", "Standardizer", "Screen",
            "Reactor", "Fragmenter", "JKlustor", "Metabolizer", "Markush Editor", "Markush Composer", "Markush Search",
            "ChemCurator Compound", "ChemCurator Full", "Name to Structure", "Chinese Name to Structure",
            "Japanese Name to Structure", "Document to Structure", "JChem for Excel", "JChem for Office",
            "Calculations Pack", "Web Services Server", "JChem for SharePoint", "JChem for SharePoint Search",
            "Structure Checker", "3D Alignment", "3D Screen", "Molecular Descriptors", "ECFP/FCFP",
            "Registration System", "Plexus", "Marvin Live", "Postgres Cartridge", "Document Annotator",
            "JChem Microservices", "JChem Microservices Calculations", "JChem Microservices Choral",
            "JChem Microservices DB", "JChem Microservices IO", "JChem Microservices JPC",
            "JChem Microservices Markush Enumeration", "JChem Microservices Markush DB", "JChem Microservices Reactor",
            "JChem Microservices Reactor DB", "JChem Microservices Stateless Search",
            "JChem Microservices Structure Manipulation", "JChem Microservices Structure Checker", "JChem Choral",
            "JChem Neo4j", "Pipeline Pilot Components", "JChem for Office Lite", "HTS Code Generator",
            "JC4O Basic Bundle", "JC4O Structural Bundle", "JC4O Medicinal Chemistry Bundle", "JC4O Discovery Bundle"};
    /**
     * The names iterated by both addCalculatorPlugins overloads, 23 entries in this order. A name
     * added here is granted wherever a calculator bundle is granted, including the built-in
     * no-expiry usages. addBuiltInLicenses relies on one of these names having an entry after its
     * first loop.
     */
    static String[] plugins = new String[]{"Protonation Plugin Group", "Partitioning Plugin Group",
            "Charge Plugin Group", "NMR Predictor", "Isomers Plugin Group", "Conformation Plugin Group",
            "3D Alignment", "Geometry Plugin Group", "Huckel Analysis Plugin", "Refractivity Plugin", "HBDA Plugin",
            "Markush Enumeration Plugin", "Solubility Plugin", "Structure to Name", "Structural Frameworks Plugin",
            "Predictor Plugin", "Free Plugin", "ADMET Plugin Group", "Trainer Plugin", "JWS DB", "JWS IO",
            "JWS Structure manipulation", "JWS Calculations"};
    /**
     * Product name to the latest expiration of a product-wide grant. It refers to the map last
     * passed to convert or addBuiltInLicenses, so every write lands directly in that caller's map.
     */
    private static Map<String, Long> validLicenses;
    /**
     * Product name to a map from environment key to latest expiration. Inner maps are created on
     * the first scoped grant for a product.
     */
    private static Map<String, Map<String, Long>> internalLicenseUsages;
    /**
     * The fully qualified class names below serve only as environment keys in the scoped map. This
     * class never loads them; it stores them as strings.
     */
    static final String REACTOR_CLASS = "beldetia.reaction.Reactor";
    private static final String CARTRIDGE_CLASS = "beldetia.jchem.cartridge.servlets.react.InteropReactor";
    private static final String STANDARDIZER_ACTION_CLASS = "beldetia.standardizer.AbstractStandardizerAction";
    private static final String TAUTOMER_STANDARDIZER_ACTION_CLASS = "beldetia.standardizer.actions.TautomerizeAction";
    private static final String TAUTOMERTABLE_CLASS = "beldetia.calculations.ui.nmr.tautomers.TautomerTable";
    private static final String SKETCH_PANEL_CLASS = "beldetia.marvin.sketch.swing.SketchPanel";
    private static final String VIEW_PANEL_CLASS = "beldetia.marvin.view.swing.ViewPanel";
    private static final String EDIT_MOLFILE_FRAME_CLASS = "beldetia.marvin.common.swing.modules.EditMolfileFrame";
    private static final String FREE_LOAD_SAVE_CLASS = "beldetia.marvin.common.swing.modules.FreeLoadSave";
    private static final String DND_HANDLER_CLASS = "beldetia.marvin.common.swing.DnD";
    private static final String MARVIN_STRING_TRANSFERABLE = "beldetia.marvin.modules.datatransfer.transferables"
            + ".StringTransferable";
    private static final String NAME_TO_STRUCTURE_CONVERT_CLASS = "beldetia.naming.n2s.SystematicConverter";
    private static final String MSPACE_PLUGIN_ALIGNMENT_CLASS = "beldetia.marvin.space.MSpacePluginAlignment";
    private static final String ALIGNMENT_PLUGIN_DISPLAY_CLASS = "beldetia.marvin.calculations.AlignmentPluginDisplay";
    private static final String ALIGNMENT_PLUGIN_MOLFACTORY_CLASS = "beldetia.marvin.alignment.AlignmentMoleculeFactory"
            + "";
    private static final String ALIGNMENT_PLUGIN_GAUSSIAN_CLASS = "beldetia.marvin.alignment.GaussianSum";
    private static final String RECENT_PIECES_ACTION_CLASS
            = "beldetia.marvin.sketch.swing.actions.RecentPiecesAction";
    private static final String LOGP_PLUGIN_CLASS = "beldetia.marvin.calculations.logPPlugin";
    private static final String MOLECULE_VIEWER_CLASS = "beldetia.marvin.common.swing.MoleculeViewer";
    private static final String PASTE_ACTION_CLASS = "beldetia.marvin.swing.action.PasteAction";
    private static final String GRAPHIC_SCENE_CLASS = "beldetia.marvin.space.GraphicScene";
    private static final String CHECKER_STATUSBAR_CLASS =
            "beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent";
    private static final String BCUT_CLASS = "beldetia.descriptors.BCUT";
    private static final String PHARMACOFORE_CLASS = "beldetia.descriptors.PharmacophoreFingerprint";
    private static final String ECFP_CLASS = "beldetia.descriptors.ECFP";
    private static final String PKAPLUGIN_CLASS = "beldetia.marvin.calculations.pKaPlugin";
    private static final String MAJORMICROSPECIESPLUGIN_CLASS = "beldetia.marvin.calculations.MajorMicrospeciesPlugin";
    private static final String MOLALIGNER_CLASS = "beldetia.util.MolAligner";
    private static final String REACTIONSEARCH_CLASS = "beldetia.sss.search.ReactionSearch";
    private static final String EXPANSION_GRAPH_UTIL_CLASS = "beldetia.markush.graph.ExpansionGraphUtil";
    private static final String LIBRARYMCS_CLASS = "beldetia.clustering.LibraryMCS";
    private static final String NMR_CALCULATOR_CLASS = "beldetia.calculations.nmr.NMRCalculator";
    private static final String NMR_SPECTRUM_CLASS = "beldetia.calculations.nmr.NMRSpectrum";
    private static final String NMR_TAUTOMERCALCULATORDISPLAY_CLASS
            = "beldetia.calculations.ui.nmr.tautomers.TautomerCalculatorDisplay";
    private static final String MAJORMICROSPECIESACCESSORPLUGIN_CLASS
            = "beldetia.marvin.calculations.MajorMicrospeciesAccessorPlugin";
    private static final String RGDECOMP_CLASS = "beldetia.sss.search.RGroupDecomposition";
    private static final String DOCKINGFORMSPACE_CLASS = "beldetia.marvin.space.gui.DockingForMSpace";
    private static final String ALIGNMENTFORMSPACE_CLASS = "beldetia.marvin.space.gui.AlignmentForMSpace";
    private static final String POPUPFORMSPACE_CLASS = "beldetia.marvin.space.gui.JMSpaceTreePopup";
    private static final String PLEXUS_WS_CLASS = "beldetia.jchem.webservice2.util.license.ExternalAppLicenseFilter";
    private static final String NAMING_OSR_CLASS = "beldetia.naming.document.osr.OSR";
    private static final String SMARTS_ENUMERATON_CLASS = "beldetia.marvin.io.formats.smiles.SmartsEnumeration";
    private static final String MARKUSH_COMPOSER_CLASS1 = "com.beldetia.markush.composer.MarkushComposerMain";
    private static final String MARKUSH_COMPOSER_CLASS2 = "com.beldetia.markush.composer.MarkushComposerInputChecker";
    private static final String ELEMENTAL_ANALYSIS_FACTORY_CLASS
            = "com.beldetia.calculations.elemanal.ElementalAnalysisFactory";
    private static final String MOLECULAR_FORMULAS_CLASS = "com.beldetia.calculations.elemanal.MolecularFormulas";
    private static final String HERG_PREDICTOR_CLASS = "com.beldetia.calculators.admet.HergPredictor";

    /**
     * Converts a single license. It is synchronized because it rebinds the shared static map
     * fields and then writes through them; without the lock, two conversions into different maps
     * could write into each other's maps.
     */
    public static synchronized void convert(License lic, Map<String, Long> valids,
                                            Map<String, Map<String, Long>> internalUsages) {
        // Must happen before dispatch, since every helper below writes through these two fields.
        validLicenses = valids;
        internalLicenseUsages = internalUsages;
        // The integration restriction decides where the main product is granted. Example: with no
        // such restriction the value becomes empty, addTechnicalLicense treats it as blank, and
        // the product goes into validLicenses. With the value InstantJChemLicenseEnvironment, the
        // product goes into the scoped map under that key instead.
        String integration = lic.getRestriction("Integrated With");
        integration = integration == null ? "" : integration;
        // Exact, case-sensitive match on the software name. The first matching branch wins, and
        // each routine grants its own bundle of products.
        if (lic.getSoftware().equals("Screen")) {
            convertScreenLicense(lic, integration);
        } else if (lic.getSoftware().equals("Reactor")) {
            convertReactorLicense(lic, integration);
        } else if (lic.getSoftware().equals("JKlustor")) {
            convertJKlustorLicense(lic, integration);
        } else if (lic.getSoftware().equals("Standardizer")) {
            convertStandardizerLicense(lic, integration);
        } else if (lic.getSoftware().equals("Fragmenter")) {
            convertFragmenterLicense(lic, integration);
        } else if (lic.getSoftware().equals("Metabolizer")) {
            convertMetabolizerLicense(lic, integration);
        } else if (lic.getSoftware().equals("JChem Base")) {
            convertJChemBaseLicense(lic, integration);
        } else if (lic.getSoftware().equals("JChem Cartridge")) {
            convertJChemCartridgeLicense(lic, integration);
        } else if (lic.getSoftware().equals("Postgres Cartridge")) {
            convertPostgresCartridgeLicense(lic, integration);
        } else if (lic.getSoftware().equals("Structure Search")) {
            convertMolsearchLicense(lic, integration);
        } else if (lic.getSoftware().equals("3D Alignment")) {
            convertAlignmentLicense(lic, integration);
        } else if (lic.getSoftware().equals("Instant JChem")) {
            convertIJCLicense(lic, integration);
        } else if (lic.getSoftware().equals("JChem for Excel")) {
            convertJChemForExcelLicense(lic, integration);
        } else if (lic.getSoftware().equals("JChem for Office")) {
            convertJChemForOfficeLicense(lic, integration);
        } else if (lic.getSoftware().equals("JChem for Office Lite")) {
            convertJChemForOfficeLiteLicense(lic, integration);
        } else if (lic.getSoftware().equals("Markush Search")) {
            convertMarkushSearchLicense(lic, integration);
        } else if (lic.getSoftware().equals("Structural Calculations")) {
            convertStructuralCalculationsLicense(lic, integration);
        } else if (lic.getSoftware().equals("Calculations Pack")) {
            convertCalculationsPackLicense(lic, integration);
        } else if (lic.getSoftware().equals("JChem for SharePoint")) {
            convertJChemForSharePointLicense(lic, integration);
        } else if (lic.getSoftware().equals("JChem for SharePoint Search")) {
            convertJChemForSharePointSearchLicense(lic, integration);
        } else if (lic.getSoftware().equals("ChemLocator Personal")) {
            convertChemLocatorPersonalLicense(lic, integration);
        } else if (lic.getSoftware().equals("ChemLocator Server")) {
            convertChemLocatorServerLicense(lic, integration);
        } else if (lic.getSoftware().equals("Document to Structure")) {
            convertDocumentToStructureLicense(lic, integration);
        } else if (lic.getSoftware().equals("3D Screen")) {
            convertScreen3DLicense(lic, integration);
        } else if (lic.getSoftware().equals("ECFP/FCFP")) {
            convertECFP_FCFPLicense(lic, integration);
        } else if (lic.getSoftware().equals("Molecular Descriptors")) {
            convertMolecularDescriptorLicense(lic, integration);
        } else if (lic.getSoftware().equals("Registration System")) {
            convertRegistrationSystemLicense(lic, integration);
        } else if (lic.getSoftware().equals("NMR Predictor")) {
            convertNMRLicense(lic, integration);
        } else if (lic.getSoftware().equals("Markush Editor")) {
            convertMarkushEditorLicense(lic, integration);
        } else if (lic.getSoftware().equals("Markush Composer")) {
            convertMarkushComposerLicense(lic, integration);
        } else if (lic.getSoftware().equals("ChemCurator Compound")) {
            convertChemCuratorCompoundLicense(lic, integration);
        } else if (lic.getSoftware().equals("ChemCurator Full")) {
            convertChemCuratorFullLicense(lic, integration);
        } else if (lic.getSoftware().equals("Biomolecule Toolkit")) {
            convertBiomoleculeToolkitLicense(lic, integration);
        } else if (lic.getSoftware().equals("Plexus Connect")) {
            convertPlexusConnectLicense(lic, integration);
        } else if (lic.getSoftware().equals("Plexus Registration")) {
            convertPlexusRegistrationLicense(lic, integration);
        } else if (lic.getSoftware().equals("Plexus Design")) {
            convertPlexusDesignLicense(lic, integration);
        } else if (lic.getSoftware().equals("Plexus Analysis")) {
            convertPlexusAnalysisLicense(lic, integration);
        } else if (lic.getSoftware().equals("Marvin for JavaScript")) {
            convertMarvinJSLiense(lic, integration);
        } else if (lic.getSoftware().equals("Document Annotator")) {
            convertDocumentAnnotatorLicense(lic, integration);
        } else if (lic.getSoftware().equals("Overlap")) {
            convertOverlapLicense(lic, integration);
        } else if (lic.getSoftware().equals("Compliance Checker")) {
            convertComplianceCheckerLicense(lic, integration);
        } else if (lic.getSoftware().equals("JChem Microservices")) {
            convertJChemMicroservicesLicense(lic, integration);
        } else if (lic.getSoftware().equals("JChem Microservices DB")) {
            convertJChemMicroservicesDbLicense(lic, integration);
        } else if (lic.getSoftware().equals("JChem Microservices Markush Enumeration")) {
            convertJChemMicroservicesMarkushLicense(lic, integration);
        } else if (lic.getSoftware().equals("JChem Microservices Structure Checker")) {
            convertJChemMicroservicesStructureCheckerLicense(lic, integration);
        } else if (lic.getSoftware().equals("JChem Microservices Reactor")) {
            convertJChemMicroservicesReactorLicense(lic, integration);
        } else if (lic.getSoftware().equals("JChem Choral")) {
            convertChoralLicense(lic, integration);
        } else if (lic.getSoftware().equals("JChem Neo4j")) {
            convertNeo4jLicense(lic, integration);
        } else if (lic.getSoftware().equals("Pipeline Pilot Components")) {
            convertPipelinePilotLicense(lic, integration);
        } else if (lic.getSoftware().equals("HTS Code Generator")) {
            convertHtsLicense(lic, integration);
        } else if (lic.getSoftware().equals("JC4O Basic Bundle")) {
            convertJC4OBasicBundleLicense(lic, integration);
        } else if (lic.getSoftware().equals("JC4O Structural Bundle")) {
            convertJC4OStructuralBundleLicense(lic, integration);
        } else if (lic.getSoftware().equals("JC4O Medicinal Chemistry Bundle")) {
            convertJC4OMedicinalBundleLicense(lic, integration);
        } else if (lic.getSoftware().equals("JC4O Discovery Bundle")) {
            convertJC4ODiscoveryBundleLicense(lic, integration);
        } else if (lic.getSoftware().equals("Trainer Plugin")) {
            convertTrainerPluginLicense(lic, integration);
        } else {
            // A software name with no routine of its own is granted under that name alone, using
            // the same blank-or-scoped rule.
            addTechnicalLicense(lic, lic.getSoftware(), integration);
        }
    }

    /**
     * Grants the annotator and the two structure-recognition products bundled with it, all three
     * in the license's environment.
     */
    private static void convertDocumentAnnotatorLicense(License lic, String env) {
        addTechnicalLicense(lic, "Document Annotator", env);
        addTechnicalLicense(lic, "Document to Structure", env);
        addTechnicalLicense(lic, "Name to Structure", env);
    }

    /**
     * Both products follow the license's environment, so a blank integration makes both of them
     * product-wide.
     */
    private static void convertMarvinJSLiense(License lic, String env) {
        addTechnicalLicense(lic, "Automapper", env);
        addTechnicalLicense(lic, "Marvin for JavaScript", env);
    }

    /**
     * The main product follows the license's environment. The annotator and the common bundle are
     * always scoped to CHEM_CURATOR_LICENSE_ENVIRONMENT, so this license never makes them
     * product-wide.
     */
    private static void convertChemCuratorCompoundLicense(License lic, String env) {
        addTechnicalLicense(lic, "ChemCurator Compound", env);
        addTechnicalLicense(lic, "Document Annotator", CHEM_CURATOR_LICENSE_ENVIRONMENT);
        convertChemCuratorCommonLicenses(lic);
    }

    /**
     * Same as the compound variant plus the editor grant, which is also scoped to the curator
     * environment.
     */
    private static void convertChemCuratorFullLicense(License lic, String env) {
        addTechnicalLicense(lic, "ChemCurator Full", env);
        addTechnicalLicense(lic, "Markush Editor", CHEM_CURATOR_LICENSE_ENVIRONMENT);
        addTechnicalLicense(lic, "Document Annotator", CHEM_CURATOR_LICENSE_ENVIRONMENT);
        convertChemCuratorCommonLicenses(lic);
    }

    /**
     * Shared by both curator variants. Every grant here uses the curator environment, which is why
     * it takes no environment argument.
     */
    private static void convertChemCuratorCommonLicenses(License lic) {
        addTechnicalLicense(lic, "Marvin Beans", CHEM_CURATOR_LICENSE_ENVIRONMENT);
        addTechnicalLicense(lic, "Markush Enumeration Plugin", CHEM_CURATOR_LICENSE_ENVIRONMENT);
        addTechnicalLicense(lic, "Structure Checker", CHEM_CURATOR_LICENSE_ENVIRONMENT);
        addTechnicalLicense(lic, "Structure Search", CHEM_CURATOR_LICENSE_ENVIRONMENT);
        addTechnicalLicense(lic, "Markush Search", CHEM_CURATOR_LICENSE_ENVIRONMENT);
        addTechnicalLicense(lic, "MCES", CHEM_CURATOR_LICENSE_ENVIRONMENT);
        addTechnicalLicense(lic, "Structure to Name", CHEM_CURATOR_LICENSE_ENVIRONMENT);
        addTechnicalLicense(lic, "Name to Structure", CHEM_CURATOR_LICENSE_ENVIRONMENT);
        addTechnicalLicense(lic, "Chinese Name to Structure", CHEM_CURATOR_LICENSE_ENVIRONMENT);
        addTechnicalLicense(lic, "Japanese Name to Structure", CHEM_CURATOR_LICENSE_ENVIRONMENT);
        addTechnicalLicense(lic, "Document to Structure", CHEM_CURATOR_LICENSE_ENVIRONMENT);
    }

    /**
     * Seeds the maps with grants that come from no license file. Every expiration is
     * Long.MAX_VALUE, and both add methods keep the larger value, so later license grants can
     * never shorten these. Like convert, it rebinds the static fields before writing.
     */
    static void addBuiltInLicenses(boolean addTestLicenses, Map<String, Long> valids,
                                   Map<String, Map<String, Long>> internalUsages) {
        validLicenses = valids;
        internalLicenseUsages = internalUsages;
        // Grants every calculator plugin to the sketch panel class key, with no expiry.
        addCalculatorPlugins(SKETCH_PANEL_CLASS);
        addInternalLicenseUsage("Solubility Plugin",
                "beldetia.calculations.ui.solubility.SolubilityCalculatorDisplay", Long.MAX_VALUE);
        addInternalLicenseUsage("NMR Predictor", "beldetia.calculations.ui.nmr.NMRCalculatorDisplay", Long.MAX_VALUE);
        addInternalLicenseUsage("Charge Plugin Group",
                "beldetia.calculations.ui.dipole.DipoleCalculatorDisplay", Long.MAX_VALUE);
        // The same plugin grant for the view panel class key, which the next two lines then trim.
        addCalculatorPlugins(VIEW_PANEL_CLASS);
        // This lookup depends on the loop just above: the plugin list contains this name, so its
        // inner map already exists. If that name left the list, get would return null and remove
        // would throw NullPointerException. The same key is added back later in this method at
        // Long.MAX_VALUE, so it is present when the method returns.
        Map<String, Long> extraLicenses = internalLicenseUsages.get("Structure to Name");
        extraLicenses.remove(VIEW_PANEL_CLASS);
        // From here on, each call pairs one product with one class key or environment key, always
        // at Long.MAX_VALUE.
        addInternalLicenseUsage("Markush Enumeration Plugin", SKETCH_PANEL_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Markush Enumeration Plugin", VIEW_PANEL_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Structure to Name", SKETCH_PANEL_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Structure to Name", "beldetia.marvin.sketch.MolEditor", Long.MAX_VALUE);
        addInternalLicenseUsage("Structure to Name", "beldetia.marvin.modules.AtomIndexLabeller", Long.MAX_VALUE);
        addInternalLicenseUsage("Structure to Name", VIEW_PANEL_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Structure to Name", EDIT_MOLFILE_FRAME_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Structure to Name", FREE_LOAD_SAVE_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Structure to Name", RECENT_PIECES_ACTION_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Structure to Name", ALIGNMENT_PLUGIN_DISPLAY_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Structure to Name", MSPACE_PLUGIN_ALIGNMENT_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Structure to Name", MARVIN_STRING_TRANSFERABLE, Long.MAX_VALUE);
        addInternalLicenseUsage("Name to Structure", SKETCH_PANEL_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Name to Structure", PASTE_ACTION_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Name to Structure", EDIT_MOLFILE_FRAME_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Name to Structure", MOLECULE_VIEWER_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Name to Structure", FREE_LOAD_SAVE_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Name to Structure", DND_HANDLER_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Geometry Plugin Group",
                ALIGNMENT_PLUGIN_MOLFACTORY_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Geometry Plugin Group", ALIGNMENT_PLUGIN_GAUSSIAN_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Isomers Plugin Group", LOGP_PLUGIN_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Charge Plugin Group", GRAPHIC_SCENE_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Checker", CHECKER_STATUSBAR_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Checker", EXPANSION_GRAPH_UTIL_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Isomers Plugin Group", TAUTOMER_STANDARDIZER_ACTION_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Isomers Plugin Group", TAUTOMERTABLE_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("HBDA Plugin", BCUT_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Charge Plugin Group", BCUT_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Isomers Plugin Group", BCUT_CLASS, Long.MAX_VALUE);
        // Grants the four products a pharmacophore feature needs, once for each of these two class
        // keys.
        addPharmacophoreImpliedLicenses(PHARMACOFORE_CLASS);
        addPharmacophoreImpliedLicenses("beldetia.pharmacophore.PMapper");
        addInternalLicenseUsage("Isomers Plugin Group", PKAPLUGIN_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Isomers Plugin Group", MAJORMICROSPECIESPLUGIN_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Protonation Plugin Group", MAJORMICROSPECIESACCESSORPLUGIN_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Checker", NAME_TO_STRUCTURE_CONVERT_CLASS, Long.MAX_VALUE);
        // Some keys are named environments rather than class names; they are stored in exactly the
        // same way.
        addInternalLicenseUsage("Isomers Plugin Group", "LicenseEnvironmentForFreeIsomersInternalUsage",
                Long.MAX_VALUE);
        addInternalLicenseUsage("Markush Enumeration Plugin", SMARTS_ENUMERATON_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Markush Enumeration Plugin", "FreeMarkushEnumerationForInternalUseLicenseEnvironment",
                Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Search", "StructureSearchForInternalMolSearchLicenseEnvironment",
                Long.MAX_VALUE);
        addInternalLicenseUsage("3D Alignment", MOLALIGNER_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("3D Alignment", DOCKINGFORMSPACE_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("3D Alignment", ALIGNMENTFORMSPACE_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Checker", POPUPFORMSPACE_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Reactor", REACTIONSEARCH_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Standardizer", LIBRARYMCS_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("MCES", LIBRARYMCS_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("MCES", "beldetia.clustering.backend.LibraryMCS", Long.MAX_VALUE);
        addInternalLicenseUsage("Markush Enumeration Plugin", "beldetia.enumeration.supergraph.MarkushAromata",
                Long.MAX_VALUE);
        addInternalLicenseUsage("Markush Enumeration Plugin", "com.beldetia.search.util.rgmol.RgMolChecker",
                Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Search", RGDECOMP_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("MCES", "beldetia.automapper.MaxCliqueMCSBasedMapperModule", Long.MAX_VALUE);
        addInternalLicenseUsage("Automapper", REACTOR_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Automapper", "beldetia.reaction.Reaction", Long.MAX_VALUE);
        addInternalLicenseUsage("Automapper", "beldetia.standardizer.actions.MapAction", Long.MAX_VALUE);
        addInternalLicenseUsage("Automapper", "beldetia.standardizer.actions.MapReactionAction", Long.MAX_VALUE);
        addInternalLicenseUsage("Automapper", "beldetia.fixers.MapReactionFixer", Long.MAX_VALUE);
        addInternalLicenseUsage("Automapper", "beldetia.descriptors.RFGenerator", Long.MAX_VALUE);
        addInternalLicenseUsage("Automapper", "com.beldetia.transformer.TransformHandler", Long.MAX_VALUE);
        addInternalLicenseUsage("Automapper", "beldetia.sss.search.SearchUtil", Long.MAX_VALUE);
        addInternalLicenseUsage("Automapper", SKETCH_PANEL_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Automapper", VIEW_PANEL_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Search", "beldetia.checkers.SubstructureChecker", Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Search", "com.beldetia.transformer.ReactantSearcher", Long.MAX_VALUE);
        addInternalLicenseUsage("Standardizer", "beldetia.descriptors.MDParameters", Long.MAX_VALUE);
        addInternalLicenseUsage("MCES", "beldetia.marvin.calculations.StructuralFrameworksPlugin", Long.MAX_VALUE);
        addInternalLicenseUsage("Geometry Plugin Group", "beldetia.calculations.RingAnalyzer", Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Search", "beldetia.jchem.db.JChemSearch", Long.MAX_VALUE);
        addInternalLicenseUsage("Markush Enumeration Plugin", "beldetia.jchem.db.JChemSearch", Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Search", "beldetia.jchem.base.search.MolSetSearch", Long.MAX_VALUE);
        addInternalLicenseUsage("Markush Enumeration Plugin", "beldetia.jchem.base.search.MolSetSearch", Long.MAX_VALUE);
        addInternalLicenseUsage("Markush Enumeration Plugin", "beldetia.sss.search.MolSearch", Long.MAX_VALUE);
        // A single class key can hold several products; these five calls give the web-service
        // filter class five separate scoped grants.
        addInternalLicenseUsage("JChem Base", PLEXUS_WS_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Search", PLEXUS_WS_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("MCES", PLEXUS_WS_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Automapper", PLEXUS_WS_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Web Services Server", PLEXUS_WS_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Checker", NAMING_OSR_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("JChem Base",
                "TaylorAndFrancisPublicationLicenseEnvironment", Long.MAX_VALUE);
        addInternalLicenseUsage("Marvin Beans",
                "TaylorAndFrancisPublicationLicenseEnvironment", Long.MAX_VALUE);
        addInternalLicenseUsage("JChem Base", "JChemOracleCartridgeLicenseEnvironment", Long.MAX_VALUE);
        addInternalLicenseUsage("Marvin Beans", "BeldeTiaGUILicenseEnvironment", Long.MAX_VALUE);
        addInternalLicenseUsage("Marvin Beans", "MarkushEditorLicenseEnvironment", Long.MAX_VALUE);
        addInternalLicenseUsage("Marvin Beans", "JChemForOfficeLicenseEnvironment", Long.MAX_VALUE);
        addInternalLicenseUsage("Marvin Beans", "InstantJChemLicenseEnvironment", Long.MAX_VALUE);
        addInternalLicenseUsage("JChem Base", "InstantJChemLicenseEnvironment", Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Search", "InstantJChemLicenseEnvironment", Long.MAX_VALUE);
        addInternalLicenseUsage("MCES", "InstantJChemLicenseEnvironment", Long.MAX_VALUE);
        addInternalLicenseUsage("Marvin Beans", "KNIMELicenseEnvironment", Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Checker",
                "beldetia.jchem.ws2.markush.restservices.v0.resources.MarkushCheckerFixer", Long.MAX_VALUE);
        addInternalLicenseUsage("Markush Enumeration Plugin",
                "com.beldetia.markush.editor.view.PreviewPanel", Long.MAX_VALUE);
        addInternalLicenseUsage("Markush Enumeration Plugin", "com.beldetia.markush.backport.PreviewPanel",
                Long.MAX_VALUE);
        addInternalLicenseUsage("Markush Enumeration Plugin",
                "com.beldetia.markush.view.EnumerationTopComponent$BackgroundWorker", Long.MAX_VALUE);
        addInternalLicenseUsage("Markush Enumeration Plugin",
                "com.beldetia.markush.editor.view.ScaffoldViewPanel", Long.MAX_VALUE);
        addInternalLicenseUsage("HBDA Plugin", "com.beldetia.markush.enumeration.MarkushHBDACalculator",
                Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Search",
                "com.beldetia.calculations.solubility.fragments.FragmentBasedSolubilityCalculator", Long.MAX_VALUE);
        addInternalLicenseUsage("Geometry Plugin Group",
                "com.beldetia.calculations.solubility.fragments.FragmentBasedSolubilityCalculator",
                Long.MAX_VALUE);
        addInternalLicenseUsage("Protonation Plugin Group",
                "com.beldetia.calculations.solubility.SolubilityCalculator", Long.MAX_VALUE);
        addInternalLicenseUsage("Solubility Plugin",
                "beldetia.marvin.sketch.swing.actions.calculation.SolubilityAction", Long.MAX_VALUE);


        // Test-only keys, added only when the caller passes true.
        if (addTestLicenses) {
            addInternalLicenseUsage("Reactor",
                    "beldetia.license.LicenseEnvironmentAcceptanceTest", Long.MAX_VALUE);
            addInternalLicenseUsage("Structure to Name",
                    "beldetia.license.NameLicenserTest", Long.MAX_VALUE);
        }

        // The only product-wide built-in grant: the free plugin is valid in every environment and
        // never expires.
        addValidLicense("Free Plugin", Long.MAX_VALUE);

        addInternalLicenseUsage("Markush Enumeration Plugin", ELEMENTAL_ANALYSIS_FACTORY_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Markush Enumeration Plugin", MOLECULAR_FORMULAS_CLASS, Long.MAX_VALUE);
        //Trainer plugins
        addInternalLicenseUsage("Trainer Plugin", HERG_PREDICTOR_CLASS, Long.MAX_VALUE);
        // The predictor class key gets a whole set of calculation and search products, each with
        // no expiry.
        addInternalLicenseUsage("Partitioning Plugin Group", HERG_PREDICTOR_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Protonation Plugin Group", HERG_PREDICTOR_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Geometry Plugin Group", HERG_PREDICTOR_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Charge Plugin Group", HERG_PREDICTOR_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Solubility Plugin", HERG_PREDICTOR_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("HBDA Plugin", HERG_PREDICTOR_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Huckel Analysis Plugin", HERG_PREDICTOR_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("ECFP/FCFP", HERG_PREDICTOR_CLASS, Long.MAX_VALUE);
        addInternalLicenseUsage("Structure Search", HERG_PREDICTOR_CLASS, Long.MAX_VALUE);
    }

    /**
     * Grants four products with no expiry, all scoped to the given key. Both pharmacophore keys in
     * addBuiltInLicenses go through this method.
     */
    protected static void addPharmacophoreImpliedLicenses(String parentLincese) {
        addInternalLicenseUsage("HBDA Plugin", parentLincese, Long.MAX_VALUE);
        addInternalLicenseUsage("Protonation Plugin Group", parentLincese, Long.MAX_VALUE);
        addInternalLicenseUsage("Charge Plugin Group", parentLincese, Long.MAX_VALUE);
        addInternalLicenseUsage("Standardizer", parentLincese, Long.MAX_VALUE);
    }

    /**
     * Latest-wins per product: a value is written only if there is no entry yet or the new time is
     * strictly later. Example: with 500 stored, 300 leaves 500 in place and 900 replaces it. An
     * equal time leaves the entry unchanged.
     */
    private static void addValidLicense(String product, long time) {
        Long oldtime = validLicenses.get(product);
        if (oldtime == null || time > oldtime)
            validLicenses.put(product, time);
    }

    /**
     * The same latest-wins rule, applied per product and environment key.
     */
    private static void addInternalLicenseUsage(String product, String environment, long time) {
        // computeIfAbsent creates the inner map on the first grant for a product, so a product
        // that has been granted at least once always has a non-null inner map.
        Map<String, Long> extraLicenses = internalLicenseUsages.computeIfAbsent(product, p -> new HashMap<>());
        Long oldtime = extraLicenses.get(environment);
        if (oldtime == null || time > oldtime)
            extraLicenses.put(environment, time);
    }

    /**
     * Routes one grant using the license's own expiration.
     */
    private static void addTechnicalLicense(License lic, String product, String environment) {
        long expiration = lic.getExpirationTime();
        // A blank environment means the license applies anywhere. The product goes into
        // validLicenses, and the License object is registered with LicenseHandler under this
        // product name.
        if (StringUtil.isBlank(environment)) {
            addValidLicense(product, expiration);
            LicenseHandler.getInstance().setTechnicalLiscense(product, lic);
        } else {
            // Any other value, whether a named environment or a class name, scopes the grant to
            // that key.
            addInternalLicenseUsage(product, environment, expiration);
        }
    }

    /**
     * Grants the product and its three dependencies in the same environment.
     */
    private static void convertScreen3DLicense(License lic, String env) {
        addTechnicalLicense(lic, "3D Screen", env);
        addTechnicalLicense(lic, "3D Alignment", env);
        addTechnicalLicense(lic, "MCES", env);
        addTechnicalLicense(lic, "Geometry Plugin Group", env);
    }

    /**
     * Also grants the metrics product in the same environment.
     */
    private static void convertScreenLicense(License lic, String env) {
        addTechnicalLicense(lic, "Screen", env);
        addTechnicalLicense(lic, "Optimize Metrics", env);
    }

    /**
     * The base product is granted for every edition; the remaining grants depend on the edition
     * restriction.
     */
    private static void convertReactorLicense(License lic, String env) {
        addTechnicalLicense(lic, "Reactor", env);
        // The newer restriction name is checked first, then the older one, and with neither
        // present the edition defaults to Professional. Example: no B/S/P/E and B/S/P set to
        // Standard gives Standard, so only the base grant is made.
        String bsp = lic.getRestriction("B/S/P/E");
        if (bsp == null) {
            bsp = lic.getRestriction("B/S/P");
            if (bsp == null)
                bsp = "Professional";
        }
        // Only Professional adds the synthesizer. It also scopes three products to fixed class
        // keys with this license's expiration, and grants every calculator plugin under
        // REACTOR_CLASS.
        if (bsp.equals("Professional")) {
            addTechnicalLicense(lic, "Synthesizer", env);
            long expiration = lic.getExpirationTime();
            addInternalLicenseUsage("Standardizer", REACTOR_CLASS, expiration);
            addInternalLicenseUsage("Structure Search", REACTOR_CLASS, expiration);
            addInternalLicenseUsage("Reactor", CARTRIDGE_CLASS, expiration);
            // A null exception means no plugin is skipped.
            addCalculatorPlugins(lic, REACTOR_CLASS, null);
            // Test stub keys get no-expiry grants only while the handler's test flag is set.
            if ((LicenseHandler.getInstance()).addTestLicenses) {
                addInternalLicenseUsage("Reactor",
                        "beldetia.license.util.CartridgeStub", Long.MAX_VALUE);
                addInternalLicenseUsage("Structure Search",
                        "beldetia.license.util.ReactorStub", Long.MAX_VALUE);
            }
        }
    }

    /**
     * Three products are granted for every edition.
     */
    private static void convertJKlustorLicense(License lic, String env) {
        addTechnicalLicense(lic, "JKlustor", env);
        addTechnicalLicense(lic, "Molecular Descriptors", env);
        addTechnicalLicense(lic, "MCES", env);
        String bsp = lic.getRestriction("B/S/P/E");
        // Unlike the reactor routine, a missing edition stays null here rather than taking a
        // default.
        if (bsp == null)
            bsp = lic.getRestriction("B/S/P");
        // Only an explicit Standard value adds the three extra products; null or any other value
        // adds none.
        if (bsp != null && bsp
                .equals("Standard")) {
            addTechnicalLicense(lic, "Pharmacophore Recognition", env);
            addTechnicalLicense(lic, "Library MCS", env);
            addTechnicalLicense(lic, "Structure Search", env);
        }
    }

    private static void convertStandardizerLicense(License lic, String env) {
        addTechnicalLicense(lic, "Standardizer", env);
        // Two products are scoped to the standardizer action class key with this license's
        // expiration. The mapping product granted below follows the license's environment.
        addInternalLicenseUsage("Structure Search", STANDARDIZER_ACTION_CLASS, lic.getExpirationTime());
        addInternalLicenseUsage("Isomers Plugin Group", STANDARDIZER_ACTION_CLASS, lic.getExpirationTime());
        addTechnicalLicense(lic, "Automapper", env);
    }

    /**
     * Besides the predictor itself, scopes two plugin groups to three fixed predictor class keys,
     * each with the license's expiration.
     */
    private static void convertNMRLicense(License lic, String env) {
        addTechnicalLicense(lic, "NMR Predictor", env);
        addInternalLicenseUsage("Geometry Plugin Group", NMR_CALCULATOR_CLASS, lic.getExpirationTime());
        addInternalLicenseUsage("Geometry Plugin Group", NMR_SPECTRUM_CLASS, lic.getExpirationTime());
        addInternalLicenseUsage("Isomers Plugin Group", NMR_TAUTOMERCALCULATORDISPLAY_CLASS, lic.getExpirationTime());
    }

    /**
     * The search product follows the license's environment too, so a blank integration makes it
     * product-wide.
     */
    private static void convertFragmenterLicense(License lic, String env) {
        addTechnicalLicense(lic, "Fragmenter", env);
        addTechnicalLicense(lic, "Structure Search", env);
    }

    /**
     * All three grants share the license's environment.
     */
    private static void convertMolsearchLicense(License lic, String env) {
        addTechnicalLicense(lic, "Structure Search", env);
        addTechnicalLicense(lic, "MCES", env);
        addTechnicalLicense(lic, "Marvin Beans", env);
    }

    /**
     * Grants the alignment product and its two dependencies in the same environment.
     */
    private static void convertAlignmentLicense(License lic, String env) {
        addTechnicalLicense(lic, "3D Alignment", env);
        addTechnicalLicense(lic, "MCES", env);
        addTechnicalLicense(lic, "Geometry Plugin Group", env);
    }

    /**
     * Passes the search-rate restriction to LicenseReader exactly as read, so a missing
     * restriction passes null. Callers that need a different rate set it again after this call
     * returns.
     */
    private static void convertJChemBaseLicense(License lic, String env) {
        (LicenseReader.getInstance()).setJChemSearchPerMin(lic.getRestriction("Search/Min"));
        addTechnicalLicense(lic, "JChem Base", env);
        addTechnicalLicense(lic, "Structure Search", env);
        addTechnicalLicense(lic, "Automapper", env);
        addTechnicalLicense(lic, "MCES", env);
        addTechnicalLicense(lic, "Marvin Beans", env);
    }

    private static void convertRegistrationSystemLicense(License lic, String env) {
        addTechnicalLicense(lic, "Registration System", env);
        // Everything except the main product is scoped to COMPREG_LICENSE_ENVIRONMENT. The search
        // rate is then set to Unlimited, replacing any value set earlier.
        addTechnicalLicense(lic, "JChem Base", COMPREG_LICENSE_ENVIRONMENT);
        (LicenseReader.getInstance()).setJChemSearchPerMin("Unlimited");

        addTechnicalLicense(lic, "Standardizer", COMPREG_LICENSE_ENVIRONMENT);
        addTechnicalLicense(lic, "Structure Checker", COMPREG_LICENSE_ENVIRONMENT);
        addTechnicalLicense(lic, "Structure Search", COMPREG_LICENSE_ENVIRONMENT);
        addTechnicalLicense(lic, "Isomers Plugin Group", COMPREG_LICENSE_ENVIRONMENT);
    }

    /**
     * All four grants use the license's environment.
     */
    private static void convertJChemCartridgeLicense(License lic, String env) {
        addTechnicalLicense(lic, "JChem Cartridge", env);
        addTechnicalLicense(lic, "Structure Search", env);
        addTechnicalLicense(lic, "Automapper", env);
        addTechnicalLicense(lic, "MCES", env);
    }

    /**
     * Grants the cartridge, then the indexing bundle in the same environment.
     */
    private static void convertPostgresCartridgeLicense(License lic, String env) {
        addTechnicalLicense(lic, "Postgres Cartridge", env);
        grantPylonLicenses(lic, env);
    }

    /**
     * Only the main product follows the license's environment; the four companion products are
     * always scoped to the office environment key.
     */
    private static void convertJChemForExcelLicense(License lic, String env) {
        addTechnicalLicense(lic, "JChem for Excel", env);
        addTechnicalLicense(lic, "Structure Search", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "MCES", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "Marvin Beans", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "BeldeTia .NET API", "JChemForOfficeLicenseEnvironment");
    }

    /**
     * The office product and the spreadsheet product follow the license's environment. The lite
     * product and the companions are scoped to the office key.
     */
    private static void convertJChemForOfficeLicense(License lic, String env) {
        addTechnicalLicense(lic, "JChem for Office", env);
        addTechnicalLicense(lic, "JChem for Excel", env);
        addTechnicalLicense(lic, "JChem for Office Lite", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "Structure Search", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "MCES", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "Marvin Beans", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "BeldeTia .NET API", "JChemForOfficeLicenseEnvironment");
    }

    /**
     * Bundles nest: each higher bundle grants its own name and then calls the next lower one, down
     * to the office routine. Grants repeated across levels do no harm, because both maps keep the
     * latest expiration.
     */
    private static void convertJC4OBasicBundleLicense(License lic, String env) {
        addTechnicalLicense(lic, "JC4O Basic Bundle", env);
        convertJChemForOfficeLicense(lic, env);
        addTechnicalLicense(lic, "Name to Structure", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "Structure to Name", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "Elemental Analyser Plugin", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "Topological Polar Surface Area Plugin", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "Structure Search", "JChemForOfficeLicenseEnvironment");
    }

    /**
     * Adds the structural calculations product to the basic bundle, all scoped to the office key.
     */
    private static void convertJC4OStructuralBundleLicense(License lic, String env) {
        addTechnicalLicense(lic, "JC4O Structural Bundle", env);
        convertJC4OBasicBundleLicense(lic, env);
        addTechnicalLicense(lic, "Structural Calculations", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "Isomers Plugin Group", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "Structure Checker", "JChemForOfficeLicenseEnvironment");
        // Also grants each name that LicensePackages lists for structural calculations, under the
        // office key.
        LicensePackages.getImplicatedLicenses("Structural Calculations")
                .stream().forEach(l -> addTechnicalLicense(lic, l, "JChemForOfficeLicenseEnvironment"));
    }

    /**
     * Adds two plugin groups on top of the structural bundle.
     */
    private static void convertJC4OMedicinalBundleLicense(License lic, String env) {
        addTechnicalLicense(lic, "JC4O Medicinal Chemistry Bundle", env);
        convertJC4OStructuralBundleLicense(lic, env);
        addTechnicalLicense(lic, "Protonation Plugin Group", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "Partitioning Plugin Group", "JChemForOfficeLicenseEnvironment");
    }

    /**
     * The top bundle. It adds office-scoped products on top of the medicinal bundle.
     */
    private static void convertJC4ODiscoveryBundleLicense(License lic, String env) {
        addTechnicalLicense(lic, "JC4O Discovery Bundle", env);
        convertJC4OMedicinalBundleLicense(lic, env);
        addTechnicalLicense(lic, "Solubility Plugin", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "Synthesizer", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "Standardizer", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "Chinese Name to Structure", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "Reactor", "JChemForOfficeLicenseEnvironment");
        // Repeats the professional reactor grants: the synthesizer in the license's environment,
        // plus the class-keyed grants with this license's expiration. Unlike the reactor routine,
        // there is no edition check and no test stub.
        addTechnicalLicense(lic, "Synthesizer", env);
        long expiration = lic.getExpirationTime();
        addInternalLicenseUsage("Standardizer", REACTOR_CLASS, expiration);
        addInternalLicenseUsage("Structure Search", REACTOR_CLASS, expiration);
        addInternalLicenseUsage("Reactor", CARTRIDGE_CLASS, expiration);
        addCalculatorPlugins(lic, REACTOR_CLASS, null);
    }

    /**
     * Only the lite product follows the license's environment; the other two grants are scoped to
     * the office key.
     */
    private static void convertJChemForOfficeLiteLicense(License lic, String env) {
        addTechnicalLicense(lic, "JChem for Office Lite", env);
        addTechnicalLicense(lic, "Marvin Beans", "JChemForOfficeLicenseEnvironment");
        addTechnicalLicense(lic, "BeldeTia .NET API", "JChemForOfficeLicenseEnvironment");
    }


    /**
     * The base products go under the IJC environment key rather than the license's own
     * environment, so they stay scoped even when the integration is blank. The search rate is
     * still taken from this license's restriction.
     */
    private static void convertIJCLicense(License lic, String env) {
        addTechnicalLicense(lic, "Instant JChem", env);
        convertJChemBaseLicense(lic, "InstantJChemLicenseEnvironment");
    }

    /**
     * All three grants share the license's environment.
     */
    private static void convertMarkushSearchLicense(License lic, String env) {
        addTechnicalLicense(lic, "Markush Search", env);
        addTechnicalLicense(lic, "Structure Search", env);
        addTechnicalLicense(lic, "MCES", env);
    }

    private static void convertStructuralCalculationsLicense(License lic, String env) {
        // Grants each name that LicensePackages returns for this software name, in the license's
        // environment. The software name itself is granted only if that list contains it.
        LicensePackages.getImplicatedLicenses(lic.getSoftware())
                .stream().forEach(l -> addTechnicalLicense(lic, l, env));
    }

    /**
     * Sets the handler's IJC registration flag as a side effect before making any grant.
     */
    private static void convertCalculationsPackLicense(License lic, String env) {
        (LicenseHandler.getInstance()).allowIJCRegistration = true;
        addTechnicalLicense(lic, "Calculations Pack", env);
        addTechnicalLicense(lic, "Standardizer", "JChemForOfficeLicenseEnvironment");
        // A class name used as a key, so the web-service filter gets the standardizer separately
        // from the office environment.
        addTechnicalLicense(lic, "Standardizer", "beldetia.jchem.webservice2.util.license.ExternalAppLicenseFilter");
        // Every calculator plugin is granted under both fixed keys and never under the license's
        // own environment.
        addCalculatorPlugins(lic, "JChemForOfficeLicenseEnvironment", null);
        addCalculatorPlugins(lic, "beldetia.jchem.webservice2.util.license.ExternalAppLicenseFilter", null);
    }

    /**
     * The product follows the license's environment, and every calculator plugin is also scoped to
     * ECFP_CLASS.
     */
    private static void convertECFP_FCFPLicense(License lic, String env) {
        addTechnicalLicense(lic, "ECFP/FCFP", env);
        addCalculatorPlugins(lic, ECFP_CLASS, null);
    }

    /**
     * All three grants share the license's environment.
     */
    private static void convertMolecularDescriptorLicense(License lic, String env) {
        addTechnicalLicense(lic, "Molecular Descriptors", env);
        addTechnicalLicense(lic, "Pharmacophore Recognition", env);
        addTechnicalLicense(lic, "Structure Search", env);
    }

    /**
     * The main product follows the license's environment. Every bundled product is scoped to one
     * of the two metabolism class keys.
     */
    private static void convertMetabolizerLicense(License lic, String env) {
        addTechnicalLicense(lic, "Metabolizer", env);
        addTechnicalLicense(lic, "Reactor", "beldetia.metabolism.Transformation");
        addTechnicalLicense(lic, "Standardizer", "beldetia.metabolism.Transformation");
        addTechnicalLicense(lic, "Structure Search", "beldetia.metabolism.Transformation");
        addCalculatorPlugins(lic, "beldetia.metabolism.Transformation", null);
        addCalculatorPlugins(lic, "beldetia.metabolism.Metabolizer", null);
        // The stub grants here carry the license's expiration, unlike the reactor stubs, which use
        // Long.MAX_VALUE.
        if ((LicenseHandler.getInstance()).addTestLicenses) {
            addTechnicalLicense(lic, "Reactor", "beldetia.license.util.MetabolizerStub");
            addTechnicalLicense(lic, "Charge Plugin Group", "beldetia.license.util.MetabolizerStub");
        }
    }

    /**
     * The companion products are scoped to a fixed key whatever the license's integration is.
     */
    private static void convertJChemForSharePointLicense(License lic, String env) {
        addTechnicalLicense(lic, "JChem for SharePoint", env);
        addTechnicalLicense(lic, "Structure Search", "JChemForSharePointLicenseEnvironment");
        addTechnicalLicense(lic, "MCES", "JChemForSharePointLicenseEnvironment");
    }

    /**
     * Also scopes the base product to the same fixed key and sets the search rate to Unlimited.
     */
    private static void convertJChemForSharePointSearchLicense(License lic, String env) {
        addTechnicalLicense(lic, "JChem for SharePoint Search", env);
        addTechnicalLicense(lic, "Structure Search", "JChemForSharePointLicenseEnvironment");
        addTechnicalLicense(lic, "MCES", "JChemForSharePointLicenseEnvironment");
        addTechnicalLicense(lic, "JChem Base", "JChemForSharePointLicenseEnvironment");
        (LicenseReader.getInstance()).setJChemSearchPerMin("Unlimited");
    }

    /**
     * The personal variant; its bundle is shared with the server variant.
     */
    private static void convertChemLocatorPersonalLicense(License lic, String env) {
        addTechnicalLicense(lic, "ChemLocator Personal", env);
        addChemLocatorLicenses(lic);
    }

    /**
     * Used by both the personal and the server variants. Every grant is scoped to
     * ChemLocatorLicenseEnvironment, and the search rate is set to Unlimited.
     */
    private static void addChemLocatorLicenses(License lic) {
        addTechnicalLicense(lic, "Structure Search", "ChemLocatorLicenseEnvironment");
        addTechnicalLicense(lic, "MCES", "ChemLocatorLicenseEnvironment");
        addTechnicalLicense(lic, "JChem Base", "ChemLocatorLicenseEnvironment");
        addTechnicalLicense(lic, "Document to Structure", "ChemLocatorLicenseEnvironment");
        addTechnicalLicense(lic, "Name to Structure", "ChemLocatorLicenseEnvironment");
        addTechnicalLicense(lic, "Structure to Name", "ChemLocatorLicenseEnvironment");
        addTechnicalLicense(lic, "JChem for Office Java API", "ChemLocatorLicenseEnvironment");

        (LicenseReader.getInstance()).setJChemSearchPerMin("Unlimited");

    }

    /**
     * The server variant; it differs from the personal one only in the main product's name.
     */
    private static void convertChemLocatorServerLicense(License lic, String env) {
        addTechnicalLicense(lic, "ChemLocator Server", env);
        addChemLocatorLicenses(lic);
    }

    /**
     * Both grants follow the license's environment.
     */
    private static void convertDocumentToStructureLicense(License lic, String env) {
        addTechnicalLicense(lic, "Document to Structure", env);
        addTechnicalLicense(lic, "Name to Structure", env);
    }

    /**
     * The main product follows the license's environment; every bundled product is scoped to the
     * editor environment key.
     */
    private static void convertMarkushEditorLicense(License lic, String env) {
        addTechnicalLicense(lic, "Markush Editor", env);
        addTechnicalLicense(lic, "Marvin Beans", "MarkushEditorLicenseEnvironment");
        addTechnicalLicense(lic, "Markush Enumeration Plugin", "MarkushEditorLicenseEnvironment");
        addTechnicalLicense(lic, "Structure Checker", "MarkushEditorLicenseEnvironment");
        addTechnicalLicense(lic, "Structure Search", "MarkushEditorLicenseEnvironment");
        addTechnicalLicense(lic, "Markush Search", "MarkushEditorLicenseEnvironment");
        addTechnicalLicense(lic, "MCES", "MarkushEditorLicenseEnvironment");
        addTechnicalLicense(lic, "Markush Composer", "MarkushEditorLicenseEnvironment");
        addTechnicalLicense(lic, "Structure to Name", "MarkushEditorLicenseEnvironment");
        addTechnicalLicense(lic, "Document to Structure", "MarkushEditorLicenseEnvironment");
        addTechnicalLicense(lic, "Name to Structure", "MarkushEditorLicenseEnvironment");
    }

    /**
     * The composer's dependencies are scoped to its two class keys; only the first key also gets
     * structure search.
     */
    private static void convertMarkushComposerLicense(License lic, String env) {
        addTechnicalLicense(lic, "Markush Composer", env);
        addTechnicalLicense(lic, "MCES", MARKUSH_COMPOSER_CLASS1);
        addTechnicalLicense(lic, "MCES", MARKUSH_COMPOSER_CLASS2);
        addTechnicalLicense(lic, "Structure Search", MARKUSH_COMPOSER_CLASS1);
    }

    /**
     * All four grants use the license's environment, and the search rate is set to Unlimited
     * between them.
     */
    private static void convertBiomoleculeToolkitLicense(License lic, String env) {
        addTechnicalLicense(lic, "Biomolecule Toolkit", env);
        addTechnicalLicense(lic, "Marvin Applets", env);
        addTechnicalLicense(lic, "JChem Base", env);
        (LicenseReader.getInstance()).setJChemSearchPerMin("Unlimited");
        addTechnicalLicense(lic, "Structure Search", env);
    }

    /**
     * Order matters here. convertJChemBaseLicense first sets the search rate from the license's
     * restriction, then the call below overrides it with Unlimited. The base products are scoped
     * to the fixed suite key.
     */
    private static void convertPlexusConnectLicense(License lic, String env) {
        addTechnicalLicense(lic, "Plexus Connect", env);
        addTechnicalLicense(lic, "Instant JChem", env);
        convertJChemBaseLicense(lic, "Plexus Suite");
        (LicenseReader.getInstance()).setJChemSearchPerMin("Unlimited");
    }

    /**
     * Each suite variant starts from the connect grants and then adds its own product.
     */
    private static void convertPlexusRegistrationLicense(License lic, String env) {
        convertPlexusConnectLicense(lic, env);
        addTechnicalLicense(lic, "Plexus Registration", env);
    }

    private static void convertPlexusDesignLicense(License lic, String env) {
        convertPlexusConnectLicense(lic, env);
        addTechnicalLicense(lic, "Plexus Design", env);
        // An empty exception string matches no plugin name, so every calculator plugin is granted
        // to the suite key.
        addCalculatorPlugins(lic, "Plexus Suite", "");
        addTechnicalLicense(lic, "Structure Checker", "beldetia.metabolism.Transformation");
        // These two grants pass an empty environment, so they become product-wide whatever the
        // license's integration is.
        addTechnicalLicense(lic, "Reactor", "");
        addTechnicalLicense(lic, "Markush Enumeration Plugin", "");
    }

    /**
     * Grants every calculator plugin to the suite key except the one whose name equals the
     * exception argument.
     */
    private static void convertPlexusAnalysisLicense(License lic, String env) {
        convertPlexusConnectLicense(lic, env);
        addTechnicalLicense(lic, "Plexus Analysis", env);
        addCalculatorPlugins(lic, "Plexus Suite", "Markush Enumeration Plugin");
    }

    /**
     * Both grants follow the license's environment.
     */
    private static void convertOverlapLicense(License lic, String env) {
        addTechnicalLicense(lic, "Overlap", env);
        addTechnicalLicense(lic, "MadFast", env);
    }

    /**
     * The main product follows the license's environment; the related bundle is scoped to
     * COMPLIANCE_CHECKER_LICENSE_ENVIRONMENT.
     */
    private static void convertComplianceCheckerLicense(License lic, String env) {
        addTechnicalLicense(lic, "Compliance Checker", env);
        grantCCRelatedLicenses(lic, COMPLIANCE_CHECKER_LICENSE_ENVIRONMENT);
    }

    private static void convertHtsLicense(License lic, String env) {
        addTechnicalLicense(lic, "HTS Code Generator", env);
        // The product is granted twice, in the license's environment and under
        // HTS_LICENSE_ENVIRONMENT, and the related bundle uses the latter key.
        addTechnicalLicense(lic, "HTS Code Generator", HTS_LICENSE_ENVIRONMENT);
        grantCCRelatedLicenses(lic, HTS_LICENSE_ENVIRONMENT);
    }

    /**
     * Shared by the compliance and code-generator routines. Every grant is scoped to the given
     * environment.
     */
    private static void grantCCRelatedLicenses(License lic, String environment) {
        addTechnicalLicense(lic, "Standardizer", environment);
        addTechnicalLicense(lic, "Markush Enumeration Plugin", environment);
        addTechnicalLicense(lic, "Structure to Name", environment);
        addTechnicalLicense(lic, "Name to Structure", environment);
        addTechnicalLicense(lic, "Chinese Name to Structure", environment);
        addTechnicalLicense(lic, "Japanese Name to Structure", environment);
        addTechnicalLicense(lic, "Structure to Name", environment);
        addTechnicalLicense(lic, "Structure Search", environment);
        addTechnicalLicense(lic, "Markush Editor", environment);
        addTechnicalLicense(lic, "Web Services Server", environment);
        addTechnicalLicense(lic, "Structure Checker", environment);
        addTechnicalLicense(lic, "JChem for Excel", environment);
        addTechnicalLicense(lic, "Marvin for JavaScript", environment);
    }

    /**
     * Makes the base grants first, then one extra product for each module listed in the Modules
     * restriction.
     */
    private static void convertJChemMicroservicesLicense(License lic, String env) {
        addTechnicalLicense(lic, "JChem Microservices", env);
        addTechnicalLicense(lic, "JChem Microservices", JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT);
        addTechnicalLicense(lic, "JChem Microservices Base", env);

        // Module names arrive trimmed and lower-cased, so each check below lower-cases its literal
        // before the lookup.
        Set<String> jwsModules = extractJwsModules(lic);
        // Each module product is granted both in the license's environment and under
        // JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT. Only the DB module also brings in the indexing
        // bundle.
        if (jwsModules.contains("JWS DB".toLowerCase())) {
            addTechnicalLicense(lic, "JChem Microservices with JWS DB", env);
            addTechnicalLicense(lic, "JChem Microservices with JWS DB",
                    JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT);
            grantPylonLicenses(lic, env);
        }
        if (jwsModules.contains("JWS Structure manipulation".toLowerCase())) {
            addTechnicalLicense(lic, "JChem Microservices with JWS Structure manipulation", env);
            addTechnicalLicense(lic, "JChem Microservices with JWS Structure manipulation",
                    JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT);
        }
        if (jwsModules.contains("JWS IO".toLowerCase())) {
            addTechnicalLicense(lic, "JChem Microservices with JWS IO", env);
            addTechnicalLicense(lic, "JChem Microservices with JWS IO",
                    JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT);
        }
        if (jwsModules.contains("JWS Calculations".toLowerCase())) {
            addTechnicalLicense(lic, "JChem Microservices with JWS Calculations", env);
            addTechnicalLicense(lic, "JChem Microservices with JWS Calculations",
                    JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT);
        }

        // The check comes after the grants, so a license with no modules still has its base grants
        // written before this LicenseException is thrown.
        if (jwsModules.isEmpty()) {
            throw new LicenseException("Module list cannot be empty in the Jchem Microservices license.");
        }
    }

    /**
     * The DB product is granted in the license's environment and under the microservices key, and
     * the indexing bundle is scoped to that key.
     */
    private static void convertJChemMicroservicesDbLicense(License lic, String env) {
        addTechnicalLicense(lic, "JChem Microservices", env);
        addTechnicalLicense(lic, "JChem Microservices DB", env);
        addTechnicalLicense(lic, "JChem Microservices Base", env);
        addTechnicalLicense(lic, "JChem Microservices DB", JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT);
        grantPylonLicenses(lic, JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT);
    }

    /**
     * The enumeration and search products are always scoped to the microservices key.
     */
    private static void convertJChemMicroservicesMarkushLicense(License lic, String env) {
        addTechnicalLicense(lic, "JChem Microservices Markush Enumeration", env);
        addTechnicalLicense(lic, "JChem Microservices Base", env);
        addTechnicalLicense(lic, "Markush Enumeration Plugin", JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT);
        addTechnicalLicense(lic, "Structure Search", JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT);
    }

    /**
     * All three grants follow the license's environment.
     */
    private static void convertJChemMicroservicesStructureCheckerLicense(License lic, String env) {
        addTechnicalLicense(lic, "JChem Microservices Structure Checker", env);
        addTechnicalLicense(lic, "JChem Microservices Base", env);
        addTechnicalLicense(lic, "Structure Checker", env);
    }

    /**
     * Adds two product grants, then runs the full reactor conversion, edition check included, in
     * the same environment.
     */
    private static void convertJChemMicroservicesReactorLicense(License lic, String env) {
        addTechnicalLicense(lic, "JChem Microservices Reactor", env);
        addTechnicalLicense(lic, "JChem Microservices Base", env);
        convertReactorLicense(lic, env);
    }

    /**
     * The product is granted in the license's environment and under the fixed key, and the
     * indexing bundle is scoped to that key.
     */
    private static void convertChoralLicense(License lic, String env) {
        addTechnicalLicense(lic, "JChem Choral", env);
        addTechnicalLicense(lic, "JChem Choral", JCHEM_CHORAL_LICENSE_ENIVRONMENT);
        grantPylonLicenses(lic, JCHEM_CHORAL_LICENSE_ENIVRONMENT);
    }

    /**
     * Same pattern as the routine above, plus a DB product scoped to the same fixed key.
     */
    private static void convertNeo4jLicense(License lic, String env) {
        addTechnicalLicense(lic, "JChem Neo4j", env);
        addTechnicalLicense(lic, "JChem Neo4j", JCHEM_NEO4J_LICENSE_ENIVRONMENT);
        addTechnicalLicense(lic, "JChem Microservices DB", JCHEM_NEO4J_LICENSE_ENIVRONMENT);
        grantPylonLicenses(lic, JCHEM_NEO4J_LICENSE_ENIVRONMENT);
    }

    /**
     * No bundle: only the product itself is granted.
     */
    private static void convertPipelinePilotLicense(License lic, String env) {
        addTechnicalLicense(lic, "Pipeline Pilot Components", env);
    }

    /**
     * Every calculator plugin plus three extra products, all scoped to the trainer key; the
     * literal used below equals TRAINER_PLUGIN_LICENSE_ENVIRONMENT.
     */
    private static void convertTrainerPluginLicense(License lic, String env) {
        addTechnicalLicense(lic, "Trainer Plugin", env);
        addCalculatorPlugins(lic, TRAINER_PLUGIN_LICENSE_ENVIRONMENT, null);
        addTechnicalLicense(lic, "ECFP/FCFP", "TrainerPluginLicenseEnvironment");
        addTechnicalLicense(lic, "MACCS", "TrainerPluginLicenseEnvironment");
        addTechnicalLicense(lic, "MadFast", "TrainerPluginLicenseEnvironment");
    }

    /**
     * Splits the Modules restriction on commas into a set of trimmed, lower-case names. Example:
     * the value "A, b ,A" gives {a, b}.
     */
    private static Set<String> extractJwsModules(License lic) {
        String additionalRestrictions = "Modules";

        if (lic.getRestrictionNames().contains(additionalRestrictions)) {
            return Arrays.stream(lic.getRestriction(additionalRestrictions).split(","))
                    .map(String::trim)
                    .map(String::toLowerCase)
                    .collect(Collectors.toSet());
        }
        // Without a Modules restriction the set is empty, which convertJChemMicroservicesLicense
        // turns into a LicenseException.
        return new HashSet<>();
    }

    /**
     * The indexing bundle. Its named product follows the given environment, but the standardizer
     * and search grants are always scoped to three fixed class keys.
     */
    private static void grantPylonLicenses(License lic, String env) {
        addTechnicalLicense(lic, "JChem Pylon", env);
        addTechnicalLicense(lic, "Standardizer", "com.beldetia.zetor.plugins.rule.NormalizerRule");
        addTechnicalLicense(lic, "Standardizer", "com.beldetia.jchem.indexing.server.config.TransportRecordToMoleculeRecord");
        addTechnicalLicense(lic, "Structure Search", "com.beldetia.jchem.indexing.server.ZetorService");
    }

    /**
     * Grants each name in plugins through addTechnicalLicense, so a blank environment makes the
     * grants product-wide.
     */
    private static void addCalculatorPlugins(License lic, String env, String exception) {
        for (int i = 0; i < plugins.length; i++) {
            // Skips only an exact match of exception, and null skips nothing. Example: with an
            // exception equal to one list entry, 22 of the 23 names are granted.
            if (exception == null || !plugins[i].equals(exception))
                addTechnicalLicense(lic, plugins[i], env);
        }
    }

    /**
     * The built-in variant: every plugin name gets a no-expiry scoped grant under the given key.
     */
    private static void addCalculatorPlugins(String environment) {
        for (int i = 0; i < plugins.length; i++) {
            // Writes only to the scoped map; it never touches validLicenses or LicenseHandler.
            addInternalLicenseUsage(plugins[i], environment, Long.MAX_VALUE);
        }
    }
}
