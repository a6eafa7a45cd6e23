/*
 * Places a reaction plus sign at a given point in the contained molecule's document, repairs the
 * reaction through ReactionEditUtils and records the edit in history.
 */
package beldetia.marvin.sketch.command.graphical.arrow;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MReactionSign;

public class AddReactionPlusCommand extends DefaultRunnableSketchCommand {

  private final DPoint3 whereTo;
  private final boolean automaticReactionCalculation;

  public AddReactionPlusCommand(DPoint3 whereTo, boolean automaticReactionCalculation) {
    this.whereTo = whereTo;
    this.automaticReactionCalculation = automaticReactionCalculation;
  }

  @Override
  public void execute(EditorContext context) {
    Molecule mol = context.getContainedMolecule();
    mol.getDocument().addObject(new MReactionSign(whereTo));

    // Runs after the sign is in the document, so the repair takes the new sign into account.
    ReactionEditUtils.fixReaction(mol, automaticReactionCalculation, context.getEditor());

    doHistorize(context);
  }
}
