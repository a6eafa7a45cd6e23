/*
 * Molecule-level flags that MoleculeFeatureCollector derives from name, properties and stereo.
 */
package beldetia.struc.features;

public enum MoleculeFeature {
    NAME,
    PROPERTY,
    ABSOLUTE_STEREO,
    HIGHER_ORDER_STEREO;
}
