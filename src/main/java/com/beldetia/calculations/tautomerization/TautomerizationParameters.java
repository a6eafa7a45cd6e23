package com.beldetia.calculations.tautomerization;

/**
 * These {@code names} represent facade methods of {@code TauomerizationPlugin}.
 * These parameters and their values are used as input data for observers dedicated to monitor {@code TautomerizationPlugin} methods and data.
 * The {@code setParam} method of {@link TautomerizationPluginObserver} descendant objects receives these parameters obtained by facade methods.
 */
public enum TautomerizationParameters {


    /**
     * Enum constant names are what observers receive; the name and type fields are stored but
     * never read in this file.
     */
    PH("pH", Double.class),
    SET_DOMINANT_DISTRIBUTION_CALC("setDominantTautomerDistributionCalculation", Boolean.class),
    SET_TAKE_DOMINANTS("setTakeDominantTautomers", Boolean.class),
    SET_TAKE_MAJOR("setTakeMajorTautomer", Boolean.class),
    /**
     * BooleanPair carries both flags of a setter that takes two booleans.
     */
    SET_TAKE_GENERIC_AND_NORMAL_GENERIC("setTakeGenericTautomer", BooleanPair.class),
    SET_TAKE_CANONICAL_FORM("setTakeCanonicalForm", BooleanPair.class),
    SET_EXCLUDE_ANTIAROMATIC_COMPOUNDS("setExcludeAntiAromaticCompounds", Boolean.class),
    SET_PROTECT_DOUBLE_BOND_STEREO("setProtectDoubleBondStereo", Boolean.class),
    SET_PROTECT_ALL_TETRAHEDRAL_STEREO_CENTERS("setProtectAllTetrahedralStereoCenters", Boolean.class),
    SET_PROTECT_LABELED_TETRAHEDRAL_STEREO_CENTERS("setProtectLabeledTetrahedralStereoCenters", Boolean.class),
    SET_PROTECT_ESTER_GROUPS("setProtectEsterGroups", Boolean.class),
    SET_RING_CHAIN_TAUTOMERIZATION_ALLOWED("setRingChainTautomerizationAllowed", Boolean.class),
    SET_TAKE_PARTIAL_NEUTRALIZATION("setTakePartialNeutralization", Boolean.class),
    SET_WIGGLY_BOND_VISIBILITY("setWigglyBondVisibility", Boolean.class),
    SET_NORMAL_TAUTOMER_GENERATION("setNormalTautomerGenerationMode", Boolean.class);

    private final String name;

    /**
     * Value class expected by setParam for this parameter, for example Double for PH and Boolean
     * for most setters.
     */
    private final Class type;

    TautomerizationParameters(String name, Class type) {
        this.name = name;
        this.type = type;
    }

}
