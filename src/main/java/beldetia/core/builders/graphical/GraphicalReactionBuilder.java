package beldetia.core.builders.graphical;

import beldetia.core.builders.ReactionBuilder;

/**
 * Graphical Reaction Builder.
 *
 */
public interface GraphicalReactionBuilder<A, B> extends ReactionBuilder<A, B> {

    /**
     * Use this method to create reaction arrow and schemes.
     * @return Graphical object builder.
     */
    GraphicalObjectBuilder createGraphicalBuilder();
}
