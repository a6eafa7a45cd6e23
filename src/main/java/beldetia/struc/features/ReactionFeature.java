/*
 * Flags for reaction name, arrow kind, arrow coordinates and component layout.
 */
package beldetia.struc.features;

public enum ReactionFeature {
    NAME,
    ARROW_SINGLE,
    ARROW_RESONANCE,
    ARROW_RETROSYNTHETIC,
    ARROW_EQUILIBRIUM,
    ARROW_2DCOORDINATES,
    ARROW_3DCOORDINATES,
    AGENTS,
    COMPONENT_GROUPING,
}
