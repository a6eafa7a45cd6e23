/*
 * Lists the bond types and bond-level features BondFeatureCollector can report.
 */
package beldetia.struc.features;

public enum BondFeature {
    SINGLE, DOUBLE, TRIPLE, AROMATIC, SINGLE_OR_DOUBLE, SINGLE_OR_AROMATIC,
    DOUBLE_OR_AROMATIC, COORDINATE, HYDROGEN, ANY,
    E_Z_STEREO, GLOBAL_DOUBLE_BOND_STEREO, LOCAL_DOUBLE_BOND_STEREO, BOND_PROPERTY,
    QUERY_STRING, TOPOLOGY, REACTING_CENTER, WEDGE, STEREO2_CARE
}
