/*
 * Central string constants for licensed products, calculator plugins and bundles, so that every
 * license check uses one spelling. Each value is the display text itself, not a numeric id, and
 * the class holds no state or methods. Any string passed as the product to
 * LicenseExceptionHandler.generateMessage is printed verbatim after "Product name:", so these
 * texts can reach users. Field names often differ from their values, so search for usages by
 * constant name rather than by text.
 */
package beldetia.license;

/**
 * In this class you can find the constants definitions for product names, product keys and plugin keys.
 * <b>Use values from this class where you check for licensing.</b>
 */
public class LicenseGlobals {

    /**
     * Product names start here; each value has spaces and mixed case, while the field name is an
     * upper-case identifier.
     */
    public static final String MARVIN_APPLETS =
            "Marvin Applets";
    public static final String MARVIN_BEANS =
            "Marvin Beans";
    public static final String MARVIN_LIVE =
            "Marvin Live";
    public static final String MARVIN_JS =
            "Marvin for JavaScript";
    public static final String BIOEDDIE =
            "Biomolecule Editor";
    /**
     * The value of INSTANT_JCHEM is a leading substring of the INSTANT_JCHEM_VIZ,
     * INSTANT_JCHEM_SERVER and INSTANT_JCHEM_PIVOTING values, so only whole-string comparison
     * tells these four keys apart.
     */
    public static final String INSTANT_JCHEM =
            "Instant JChem";
    public static final String INSTANT_JCHEM_VIZ =
            "Instant JChem VIZ";
    public static final String INSTANT_JCHEM_SERVER =
            "Instant JChem Server";
    public static final String INSTANT_JCHEM_PIVOTING =
            "Instant JChem Pivoting";
    public static final String JCHEM =
            "JChem Base";
    public static final String CARTRIDGE =
            "JChem Cartridge";
    public static final String POSTGRES_CARTRIDGE =
            "Postgres Cartridge";
    public static final String STANDARDIZER =
            "Standardizer";
    public static final String SCREEN =
            "Screen";
    public static final String REACTOR =
            "Reactor";
    public static final String FRAGMENTER =
            "Fragmenter";
    public static final String JKLUSTOR =
            "JKlustor";
    public static final String METABOLIZER =
            "Metabolizer";
    public static final String CHEM_CURATOR_COMPOUND =
            "ChemCurator Compound";
    public static final String CHEM_CURATOR_FULL =
            "ChemCurator Full";
    public static final String DOCUMENT_ANNOTATOR =
            "Document Annotator";
    public static final String MARKUSH_EDITOR =
            "Markush Editor";
    public static final String MARKUSH_COMPOSER =
            "Markush Composer";
    public static final String MARKUSH_SEARCH =
            "Markush Search";
    public static final String NAME_TO_STRUCTURE =
            "Name to Structure";
    public static final String CHINESE_NAME_TO_STRUCTURE =
            "Chinese Name to Structure";
    public static final String JAPANESE_NAME_TO_STRUCTURE =
            "Japanese Name to Structure";
    public static final String DOCUMENT_TO_STRUCTURE =
            "Document to Structure";
    public static final String JCHEM_FOR_EXCEL =
            "JChem for Excel";
    /**
     * The value of JCHEM_FOR_OFFICE is a prefix of both the JCHEM_FOR_OFFICE_JAVA_API value and
     * the JCHEM_FOR_OFFICE_LITE value declared further down, so prefix or contains tests would
     * match all three.
     */
    public static final String JCHEM_FOR_OFFICE =
            "JChem for Office";
    public static final String BELDETIA_NET_API =
            "BeldeTia .NET API";
    public static final String JCHEM_FOR_OFFICE_JAVA_API =
            "JChem for Office Java API";
    public static final String CALCULATIONS_PACK =
            "Calculations Pack";
    /**
     * The value of SOAP does not contain the field name, so a text search for the value will not
     * find code that uses this constant.
     */
    public static final String SOAP =
            "Web Services Server";
    public static final String JCHEM_FOR_SHAREPOINT =
            "JChem for SharePoint";
    public static final String JCHEM_FOR_SHAREPOINT_SEARCH =
            "JChem for SharePoint Search";
    public static final String CHEMLOCATOR_PERSONAL =
            "ChemLocator Personal";
    public static final String CHEMLOCATOR_SERVER =
            "ChemLocator Server";
    public static final String STRUCTURE_CHECKER =
            "Structure Checker";
    /**
     * The value of ALIGNMENT starts with a digit, and the same holds for SCREEN_3D, so their texts
     * do not begin with the words of the field names.
     */
    public static final String ALIGNMENT =
            "3D Alignment";
    public static final String SCREEN_3D =
            "3D Screen";
    public static final String MCES =
            "MCES";
    public static final String MOLECULAR_DESCRIPTORS =
            "Molecular Descriptors";
    /**
     * The value of ECFP_FCFP has a slash where the field name has an underscore.
     */
    public static final String ECFP_FCFP =
            "ECFP/FCFP";
    public static final String REGISTRATION_SYSTEM =
            "Registration System";
    public static final String AUTOMAPPER =
            "Automapper";
    /**
     * The value of PLEXUS is a prefix of the four PLEXUS_* values further down.
     */
    public static final String PLEXUS =
            "Plexus";
    public static final String OVERLAP =
            "Overlap";
    public static final String MADFAST =
            "MadFast";
    public static final String MACCS =
            "MACCS";
    public static final String PLEXUS_CONNECT =
            "Plexus Connect";
    public static final String PLEXUS_DESIGN =
            "Plexus Design";
    public static final String PLEXUS_ANALYSIS =
            "Plexus Analysis";
    public static final String PLEXUS_REGISTRATION =
            "Plexus Registration";
    public static final String BIOMOLECULE_TOOLKIT =
            "Biomolecule Toolkit";
    public static final String COMPLIANCE_CHECKER =
            "Compliance Checker";
    /**
     * The value of JCHEM_MICROSERVICES is a prefix of every JCHEM_MICROSERVICES_* value, including
     * JCHEM_MICROSERVICES_BASE in the Pylon section, so each sub-key needs an exact match.
     */
    public static final String JCHEM_MICROSERVICES =
            "JChem Microservices";
    public static final String JCHEM_MICROSERVICES_STRUCTURE =
            "JChem Microservices Structure Manipulation";
    public static final String JCHEM_MICROSERVICES_IO =
            "JChem Microservices IO";
    public static final String JCHEM_MICROSERVICES_DB =
            "JChem Microservices DB";
    public static final String JCHEM_MICROSERVICES_CALC =
            "JChem Microservices Calculations";
    public static final String JCHEM_MICROSERVICES_STRUCTURE_CHECKER =
            "JChem Microservices Structure Checker";
    public static final String JCHEM_MICROSERVICES_REACTOR =
            "JChem Microservices Reactor";
    public static final String JCHEM_MICROSERVICES_REACTOR_DB =
            "JChem Microservices Reactor DB";
    /**
     * The value of JCHEM_MICROSERVICES_SEARCH carries an extra word that the field name lacks.
     */
    public static final String JCHEM_MICROSERVICES_SEARCH =
            "JChem Microservices Stateless Search";
    public static final String JCHEM_MICROSERVICES_MARKUSH =
            "JChem Microservices Markush Enumeration";
    public static final String JCHEM_MICROSERVICES_MARKUSH_DB =
            "JChem Microservices Markush DB";
    public static final String JCHEM_MICROSERVICES_CHORAL =
            "JChem Microservices Choral";
    public static final String JCHEM_MICROSERVICES_JPC =
            "JChem Microservices JPC";
    public static final String JCHEM_CHORAL =
            "JChem Choral";
    public static final String JCHEM_NEO4J =
            "JChem Neo4j";
    public static final String PIPELINE_PILOT =
            "Pipeline Pilot Components";
    /**
     * JCHEM_FOR_OFFICE_LITE is declared apart from JCHEM_FOR_OFFICE but shares its leading text.
     */
    public static final String JCHEM_FOR_OFFICE_LITE =
            "JChem for Office Lite";
    public static final String HTS_CODE_GENERATOR =
            "HTS Code Generator";
    public static final String STRUCTURAL_CALCULATIONS =
            "Structural Calculations";
    /*-------------------------------plugin keys--------------------------------*/
    public static final String PROTONATION_PLUGIN_GROUP =
            "Protonation Plugin Group";
    /**
     * Plugin keys: some values end in "Plugin Group" and others in "Plugin", and each is a
     * separate string, so a group key and a single-plugin key never compare equal.
     */
    public static final String PARTITIONING_PLUGIN_GROUP =
            "Partitioning Plugin Group";
    public static final String SOLUBILITY_PLUGIN =
            "Solubility Plugin";
    public static final String ISOMERS_PLUGIN_GROUP =
            "Isomers Plugin Group";
    /**
     * The value of NMR is longer than its field name.
     */
    public static final String NMR =
            "NMR Predictor";
    public static final String CHARGE_PLUGIN_GROUP =
            "Charge Plugin Group";
    public static final String CONFORMATION_PLUGIN_GROUP =
            "Conformation Plugin Group";
    public static final String GEOMETRY_PLUGIN_GROUP =
            "Geometry Plugin Group";
    public static final String HUCKEL_ANALYSIS_PLUGIN =
            "Huckel Analysis Plugin";
    public static final String REFRACTIVITY_PLUGIN =
            "Refractivity Plugin";
    public static final String HBDA_PLUGIN =
            "HBDA Plugin";
    public static final String MARKUSH_ENUM_PLUGIN =
            "Markush Enumeration Plugin";
    public static final String STRUCTURE_TO_NAME =
            "Structure to Name";
    public static final String STRUCTURAL_FRAMEWORKS_PLUGIN =
            "Structural Frameworks Plugin";
    public static final String PREDICTOR_PLUGIN =
            "Predictor Plugin";
    public static final String ELEMENTAL_ANALYSER_PLUGIN =
            "Elemental Analyser Plugin";
    public static final String TPSA_PLUGIN =
            "Topological Polar Surface Area Plugin";
    public static final String RESONANCE_PLUGIN =
            "Resonance Plugin";
    public static final String FREE_PLUGIN =
            "Free Plugin";
    public static final String ADMET_PLUGIN_GROUP =
            "ADMET Plugin Group";
    public static final String TRAINER_PLUGIN =
            "Trainer Plugin";
    public static final String PHARMACOPHORE_RECOGNITION =
            "Pharmacophore Recognition";
    public static final String SYNTHESIZER =
            "Synthesizer";
    public static final String OPTIMIZE_METRICS =
            "Optimize Metrics";
    public static final String LIBRARY_MCS =
            "Library MCS";
    /**
     * The value of MOLSEARCH shares no spelling with the field name.
     */
    public static final String MOLSEARCH =
            "Structure Search";
    /*------------------------------- JWS --------------------------------*/
    public static final String JWS_DB =
            "JWS DB";
    
    /**
     * The JWS keys all begin with "JWS " and are separate from the JCHEM_MICROSERVICES_* keys with
     * similar words.
     */
    public static final String JWS_IO =
            "JWS IO";
    
    /**
     * The value of JWS_STRUCTURE ends in lower-case "manipulation", while
     * JCHEM_MICROSERVICES_STRUCTURE capitalises it; case-sensitive comparisons treat these texts
     * as different, so copy the value exactly.
     */
    public static final String JWS_STRUCTURE =
            "JWS Structure manipulation";
    
    public static final String JWS_CALCULATIONS =
            "JWS Calculations";

    /*------------------------------- Pylon --------------------------------*/
    
    public static final String JCHEM_PYLON =
            "JChem Pylon";
    
    /**
     * JCHEM_MICROSERVICES_BASE sits under the Pylon heading, but its value begins with the same
     * text as JCHEM_MICROSERVICES.
     */
    public static final String JCHEM_MICROSERVICES_BASE =
            "JChem Microservices Base";
    
    /*------------------------------- JC4O --------------------------------*/

    public static final String JC4O_BASIC_BUNDLE =
            "JC4O Basic Bundle";
    
    /**
     * The four bundle keys share the leading "JC4O " and the trailing "Bundle", so only the middle
     * word distinguishes them.
     */
    public static final String JC4O_STRUCTURAL_BUNDLE =
            "JC4O Structural Bundle";

    public static final String JC4O_MEDICINAL_CHEMISTRY_BUNDLE =
            "JC4O Medicinal Chemistry Bundle";

    public static final String JC4O_DISCOVERY_BUNDLE =
            "JC4O Discovery Bundle";

}
