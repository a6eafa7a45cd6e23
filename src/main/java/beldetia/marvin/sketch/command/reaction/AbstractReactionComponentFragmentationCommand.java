/*
 * Base for commands that split or merge reaction components from the current selection. execute
 * holds the contained molecule's lock and passes the selection graph and the reaction to the
 * subclass's handleReaction. It then sets the reaction as the root of an RgMolecule and empties
 * the selection graph. The reaction repair, unselect and history steps run in every case, even
 * without a reaction.
 */
package beldetia.marvin.sketch.command.reaction;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

public abstract class AbstractReactionComponentFragmentationCommand extends DefaultRunnableSketchCommand {

  private final boolean automaticReactionCalculation;

  public AbstractReactionComponentFragmentationCommand(boolean automaticReactionCalculation) {
    this.automaticReactionCalculation = automaticReactionCalculation;
  }

  @Override
  public void execute(EditorContext context) {
    Molecule mol = context.getContainedMolecule();
    synchronized (mol.getLock()) {
      RxnMolecule rxmol = RxnMolecule.getReaction(mol);
      if (rxmol != null) {
        MoleculeGraph sel = context.getSelection().getMainMoleculeGraph();
        handleReaction(sel, rxmol);

        if (mol instanceof RgMolecule) {
          ((RgMolecule) mol).setRoot(rxmol);
        }

        // Emptied only after handleReaction has read it.
        sel.removeAll();
      }
      ReactionEditUtils.fixReaction(context.getContainedMolecule(), automaticReactionCalculation, context.getEditor());
      context.unselect();
      doHistorize(context);
    }
  }

  /**
   * Called under the molecule lock, with a non-null reaction.
   */
  protected abstract void handleReaction(MoleculeGraph selection, RxnMolecule rxnMol);

}
