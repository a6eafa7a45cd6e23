/*
 * Keys of FeatureCollection, one per feature category; this order sets map iteration.
 */
package beldetia.struc.features;

public enum FeatureType {
    MOLECULE_TYPE,
    MOLECULE,
    MARKUSH,
    REACTION,
    ATOM,
    BOND,
    SGROUP_TYPE,
    SGROUP,
    SUPERATOM_SGROUP,
    AMINOACID_SGROUP,
    DATA_SGROUP,
    MULTICENTER_SGROUP;
}
