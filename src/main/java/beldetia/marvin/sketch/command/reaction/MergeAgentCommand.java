/*
 * Merge variant of the fragmentation command: handleReaction passes the selection, the constant 2
 * and true to mergeComponentParts.
 */
package beldetia.marvin.sketch.command.reaction;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

public class MergeAgentCommand extends AbstractReactionComponentFragmentationCommand {

  public MergeAgentCommand(boolean automaticReactionCalculation) {
    super(automaticReactionCalculation);
  }

  @Override
  protected void handleReaction(MoleculeGraph selection, RxnMolecule rxnMol) {
    rxnMol.mergeComponentParts(selection, 2, true);
  }
}
