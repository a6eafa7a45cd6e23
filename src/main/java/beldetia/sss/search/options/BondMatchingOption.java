package beldetia.sss.search.options;

/**
 * Options for controlling bond matching during a search request.
 *
 */
public enum BondMatchingOption {

    /**
     * The bonds participating in the matching procedure must be identical in type.
     */
    EXACT,

    NATURAL,

    /**
     * The LEVEL_ values name matching levels by their constant names alone; their behaviour is set
     * where they are used.
     */
    LEVEL_HALF_FIVE_MEMEBEREDS,

    LEVEL_ONE_AROMATIC_LIGANDS_PLUS_INTERAROMATIC_BRIDGES,

    LEVEL_TWO_ALLRINGS_LIGANDS_BRIDGES,

    LEVEL_THREE_ALLAROMATIC,

    /**
     * The bond type is ignored during the matching process.
     */
    IGNORE_BOND_TYPE
}
