/*
 * Derives reaction flags by running independent checks, each of which adds at most one flag to a
 * shared set. The arrow type is compared against the codes 0 to 3, one check per code. A code in
 * that range therefore adds exactly one arrow flag, and any other code adds none. Likewise, a
 * dimension of 2 or 3 adds one coordinate flag, and any other dimension adds none.
 */
package beldetia.struc.features;

import beldetia.struc.RxnMolecule;

import java.util.EnumSet;

class ReactionFeatureCollector {

    public static EnumSet<ReactionFeature> collectFeatures(RxnMolecule molecule) {
        EnumSet<ReactionFeature> features = EnumSet.noneOf(ReactionFeature.class);
        checkName(molecule, features);
        checkSingleArrow(molecule, features);
        checkResonanceArrow(molecule, features);
        checkEquilibriumArrow(molecule, features);
        checkRetrosyntheticArrow(molecule, features);
        checkArrow2DCoordinates(molecule, features);
        checkArrow3DCoordinates(molecule, features);
        checkAgents(molecule, features);
        checkComponentGrouping(molecule, features);
        return features;
    }

    /**
     * Adds COMPONENT_GROUPING when the component count at index 1, 0 or 2 exceeds 1. The else-if
     * chain only stops repeated adds of the same flag. For example, counts of 1, 1 and 3 reach the
     * last test, and it adds the flag.
     */
    private static void checkComponentGrouping(RxnMolecule reaction, EnumSet<ReactionFeature> features) {
        if (reaction.getComponentCount(1) > 1) {
            features.add(ReactionFeature.COMPONENT_GROUPING);
        } else if (reaction.getComponentCount(0) > 1) {
            features.add(ReactionFeature.COMPONENT_GROUPING);
        } else if (reaction.getComponentCount(2) > 1) {
            features.add(ReactionFeature.COMPONENT_GROUPING);
        }
    }

    /**
     * This reads the same index-2 count as the last grouping test, so a count of 2 there sets both
     * AGENTS and COMPONENT_GROUPING.
     */
    private static void checkAgents(RxnMolecule reaction, EnumSet<ReactionFeature> features) {
        if (reaction.getComponentCount(2) > 0) {
            features.add(ReactionFeature.AGENTS);
        }
    }

    /**
     * Each dimension value matches at most one of this check and the 2D check.
     */
    private static void checkArrow3DCoordinates(RxnMolecule reaction, EnumSet<ReactionFeature> features) {
        if (reaction.getDim() == 3) {
            features.add(ReactionFeature.ARROW_3DCOORDINATES);
        }
    }

    private static void checkArrow2DCoordinates(RxnMolecule reaction, EnumSet<ReactionFeature> features) {
        if (reaction.getDim() == 2) {
            features.add(ReactionFeature.ARROW_2DCOORDINATES);
        }
    }

    private static void checkSingleArrow(RxnMolecule reaction, EnumSet<ReactionFeature> features) {
        if (reaction.getReactionArrowType() == 0) {
            features.add(ReactionFeature.ARROW_SINGLE);
        }
    }

    private static void checkResonanceArrow(RxnMolecule reaction, EnumSet<ReactionFeature> features) {
        if (reaction.getReactionArrowType() == 1) {
            features.add(ReactionFeature.ARROW_RESONANCE);
        }
    }

    private static void checkEquilibriumArrow(RxnMolecule reaction, EnumSet<ReactionFeature> features) {
        if (reaction.getReactionArrowType() == 3) {
            features.add(ReactionFeature.ARROW_EQUILIBRIUM);
        }
    }

    private static void checkRetrosyntheticArrow(RxnMolecule reaction, EnumSet<ReactionFeature> features) {
        if (reaction.getReactionArrowType() == 2) {
            features.add(ReactionFeature.ARROW_RETROSYNTHETIC);
        }
    }

    /**
     * Requires a non-null name, since isEmpty is called on it directly.
     */
    private static void checkName(RxnMolecule reaction, EnumSet<ReactionFeature> features) {
        if (!reaction.getName().isEmpty()) {
            features.add(ReactionFeature.NAME);
        }
    }
}
