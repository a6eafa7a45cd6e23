/*
 * Merge variant of the fragmentation command: handleReaction passes the selection, the constant 0
 * and true to mergeComponentParts.
 */
package beldetia.marvin.sketch.command.reaction;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

public class MergeReactantCommand extends AbstractReactionComponentFragmentationCommand {

  public MergeReactantCommand(boolean automaticReactionCalculation) {
    super(automaticReactionCalculation);
  }

  @Override
  protected void handleReaction(MoleculeGraph selection, RxnMolecule rxnMol) {
    rxnMol.mergeComponentParts(selection, 0, true);
  }

}
