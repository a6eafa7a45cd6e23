/*
 * Builds one multistep reaction drawing from single-step reactions: ReactionAggregator first turns
 * the list into ReactionElement items, then the renderer held in this object lays them out as a
 * Molecule. Setter values stay on that renderer for later compose calls.
 */
package beldetia.core.calculations.reactions;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.List;

public class MultistepReactionComposer {

    private MultistepReactionRenderer renderer = new MultistepReactionRenderer();

    public void setLineLength(int lineLength) {
        renderer.setLineLength(lineLength);
    }

    public void setLineSpace(int lineSpace) {
        renderer.setLineSpace(lineSpace);
    }

    public Molecule compose(List<RxnMolecule> reactions) {
        List<ReactionElement> reactionElements = ReactionAggregator.aggregateReactions(reactions);
        Molecule multistepReaction = renderer.render(reactionElements);
        return multistepReaction;
    }
}
