package beldetia.core.builders.graphical;

import beldetia.core.builders.SgroupBuilder;

/**
 * Graphical Sgroup builder.
 */
public interface GraphicalSgroupBuilder<A, B> extends SgroupBuilder<A, B> {
    
    //Bracket
    /**
     * Creates brackets for the Sgroup.
     * @return Graphical object builder of the bracket.
     */
    GraphicalObjectBuilder createSgroupBracketBuilder();

    }
