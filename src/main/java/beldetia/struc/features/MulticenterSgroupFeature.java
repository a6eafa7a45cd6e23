/*
 * Flags collected from multicenter Sgroups in a molecule.
 */
package beldetia.struc.features;

public enum MulticenterSgroupFeature {
    CENTRAL_ATOM;
}
