/*
 * Merge variant of the fragmentation command: handleReaction passes the selection, the constant 1
 * and true to mergeComponentParts.
 */
package beldetia.marvin.sketch.command.reaction;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

public class MergeProductCommand extends AbstractReactionComponentFragmentationCommand {

  public MergeProductCommand(boolean automaticReactionCalculation) {
    super(automaticReactionCalculation);
  }

  @Override
  protected void handleReaction(MoleculeGraph selection, RxnMolecule rxnMol) {
    rxnMol.mergeComponentParts(selection, 1, true);
  }
}
