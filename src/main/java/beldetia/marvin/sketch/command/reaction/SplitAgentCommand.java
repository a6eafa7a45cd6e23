/*
 * Split variant of the fragmentation command: handleReaction passes the selection and the constant
 * 2 to splitComponentParts.
 */
package beldetia.marvin.sketch.command.reaction;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

public class SplitAgentCommand extends AbstractReactionComponentFragmentationCommand {

  public SplitAgentCommand(boolean automaticReactionCalculation) {
    super(automaticReactionCalculation);
  }

  @Override
  protected void handleReaction(MoleculeGraph selection, RxnMolecule rxnMol) {
    rxnMol.splitComponentParts(selection, 2);
  }

}
