/*
 * Deletes an arrow from the document and, when the document holds a reaction, from the reaction as
 * well. The arrow is dropped from the selection, removed through AtomActions, then every reaction
 * arrow judged likely the same is removed from the document. The reaction's own arrow is cleared
 * only if it is this exact object. A null arrow makes the command a no-op with no history entry.
 */
package beldetia.marvin.sketch.command.graphical.arrow;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.util.List;

public class RemoveArrowCommand extends DefaultRunnableSketchCommand {

  private final MPolyline arrow;
  private final boolean automaticReactionCalculation;

  public RemoveArrowCommand(MPolyline arrow, boolean automaticReactionCalculation) {
    this.arrow = arrow;
    this.automaticReactionCalculation = automaticReactionCalculation;
  }

  @Override
  public void execute(EditorContext context) {
    if (arrow == null) {
      return;
    }
    MDocument document = context.getDocument();
    removeFromSelection(context.getSelection());
    AtomActions.removeObject(arrow, context);
    removeIfReaction(document);
    doHistorize(context);
  }

  private void removeIfReaction(MDocument document) {
    RxnMolecule rxn = RxnMolecule.getReaction(document.getPrimaryMolecule());
    if (rxn == null) {
      return;
    }
    removeFromReactionArrows(document);
    // Uses the main molecule graph, looked up separately from the primary molecule checked above.
    removeFromReaction(document.getMainMoleculeGraph());
  }

  private void removeFromReactionArrows(MDocument document) {
    List<MPolyline> arrows = ReactionEditUtils.getReactionArrows(document);
    // Matches by likeness rather than identity, so several arrows can be removed in one pass.
    for (MPolyline a : arrows) {
      if (ReactionEditUtils.areArrowsAndLikelyTheSame(arrow, a)) {
        document.removeObject(a);
      }
    }
  }

  private void removeFromSelection(MSelectionDocument selectionDocument) {
    selectionDocument.removeObject(arrow);
  }

  private void removeFromReaction(MoleculeGraph graph) {
    RxnMolecule rxn = RxnMolecule.getReaction(graph);
    if (rxn == null) {
      return;
    }
    MRArrow a = rxn.getReactionArrow(false);
    // Identity comparison, stricter than the likeness test used for document objects.
    if (arrow == a) {
      rxn.removeReactionArrow();
    }
  }
}
