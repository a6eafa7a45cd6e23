/*
 * Markush flags: R-group definitions present, R-logic present.
 */
package beldetia.struc.features;

public enum RgMoleculeFeature {
    R_GROUP_DEFINITION,
    R_LOGIC;
}
