package beldetia.core.calculations.reactions;

/**
 * Enum for the parts of a reaction
 */
enum ReactionElementType {
    PLUS_SIGN,
    ARROW,
    AGENT,
    /**
     * Products are also stored as REACTANT, since they are laid out the same way.
     */
    REACTANT,
}
