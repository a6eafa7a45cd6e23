/*
 * Sgroup-level flags stored under FeatureType.SGROUP in FeatureCollection.
 */
package beldetia.struc.features;

public enum SgroupFeature {
    TITLE,
    SRU_CONNECTIVITY,
    SRU_CORRESPONDENCE,
    SRU_BOND_CONNECTION,
    SRU_CROSSING_BONDS,
    SRU_FLIP,
    MULTIPLE_MULTIPLIER
}
