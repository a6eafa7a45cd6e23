/*
 * Adds an arrow built from a representation to the contained molecule's document, lets
 * ReactionEditUtils repair the reaction, then records history. The repair may swap the arrow
 * object, so the command checks whether its arrow is still in the document and, if not, takes the
 * reaction's own arrow. getArrow exposes the resulting reference; ChangeArrowCommand reads it
 * after execute.
 */
package beldetia.marvin.sketch.command.graphical.arrow;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MPolyline;

public class AddArrowCommand extends DefaultRunnableSketchCommand {

  private final ArrowRepresentation arrowRepresentation;
  private final boolean automaticReactionCalculation;
  /**
   * Null until execute runs with both end points set; it may later hold the reaction's arrow
   * instead of the added one.
   */
  private MPolyline arrow;

  public AddArrowCommand(ArrowRepresentation arrowRepresentation, boolean automaticReactionCalculation) {
    this.arrowRepresentation = arrowRepresentation;
    this.automaticReactionCalculation = automaticReactionCalculation;
  }

  @Override
  public void execute(EditorContext context) {
    // Without both points nothing is added and no history entry is made.
    if (!arrowRepresentation.hasStartAndEndPoint()) {
      return;
    }
    arrow = (MPolyline) arrowRepresentation.getMObject();
    Molecule molecule = context.getContainedMolecule();
    MDocument document = molecule.getDocument();

    document.addObject(arrow);

    ReactionEditUtils.fixReaction(molecule, automaticReactionCalculation, context.getEditor());
    if (isArrowChangedDuringFix(document)) {
      // fixing the reaction may replace the added arrow, so look it up again in the reaction
      fixArrowReference(document);
    }

    doHistorize(context);
  }

  private boolean isArrowChangedDuringFix(MDocument document) {
    return !document.contains(arrow);
  }

  private void fixArrowReference(MDocument document) {
    RxnMolecule rxn = RxnMolecule.getReaction(document.getPrimaryMolecule());
    if (rxn != null) {
      arrow = rxn.getReactionArrow(false);
    }
  }

  public MPolyline getArrow() {
    return arrow;
  }
}
