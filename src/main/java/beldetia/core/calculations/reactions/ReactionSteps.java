package beldetia.core.calculations.reactions;

import java.util.ArrayList;
import java.util.List;

/**
 * An object consisting an ordered list of the molecule's single-step reactions
 *
 * eg.:
 * singleStepReactions = [
 *     "O=O>>O=O |^1:0|",
 *      "N#N>>[N]=O |^1:3|",
 *      "CC1CCC(O)CC1.[N]=O>>CC1CCC(O)=CC1 |^1:0,4|"
 * ]
 */
public class ReactionSteps {

    /**
     * Each entry is one single-step reaction string, kept in step order.
     */
    private List<String> singleStepReactions = new ArrayList<>();

    public List<String> getSingleStepReactions() {
        return singleStepReactions;
    }

    public void setSingleStepReactions(List<String> singleStepReactions) {
        this.singleStepReactions = singleStepReactions;
    }

    public void addSingleStepReaction(String step) {
        singleStepReactions.add(step);
    }
}
