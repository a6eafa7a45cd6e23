/*
 * Replaces an existing arrow with one of another representation at the same position. It runs a
 * RemoveArrowCommand and an AddArrowCommand with their history disabled, so the whole swap becomes
 * one history step at the end. The old arrow's first two points are copied onto the representation
 * before adding, since AddArrowCommand adds nothing without both end points, and they are cleared
 * afterwards so the shared representation keeps no stale points.
 */
package beldetia.marvin.sketch.command.graphical.arrow;

import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.struc.DPoint3;
import beldetia.struc.graphics.MPolyline;

public class ChangeArrowCommand extends DefaultRunnableSketchCommand {

  private final MPolyline arrowToRemove;
  private final ArrowRepresentation arrowRepresentation;

  private final boolean automaticReactionCalculation;

  public ChangeArrowCommand(MPolyline arrowToRemove, ArrowRepresentation arrowRepresentation, boolean automaticReactionCalculation) {
    this.arrowToRemove = arrowToRemove;
    this.arrowRepresentation = arrowRepresentation;
    this.automaticReactionCalculation = automaticReactionCalculation;
  }

  @Override
  public void execute(EditorContext context) {
    removeArrow(context);

    setNewEndPoints();

    MPolyline addedArrow = addNewArrow(context);

    clearEndPoints();

    prepareForSelection(context, addedArrow);

    doHistorize(context);
  }

  private void removeArrow(EditorContext context) {
    // Removal passes false; this command's automatic-calculation flag is used only for the add
    // step.
    RemoveArrowCommand removeCommand = new RemoveArrowCommand(arrowToRemove, false);
    removeCommand.disableHistorization();
    removeCommand.execute(context);
  }

  private void setNewEndPoints() {
    // Points 0 and 1 of the old polyline become the new start and end.
    DPoint3 start = arrowToRemove.getPoint(0).getLocation();
    arrowRepresentation.setStartPoint(start);

    DPoint3 end = arrowToRemove.getPoint(1).getLocation();
    arrowRepresentation.setEndPoint(end);
  }

  private MPolyline addNewArrow(EditorContext context) {
    AddArrowCommand addCommand = new AddArrowCommand(arrowRepresentation, automaticReactionCalculation);
    addCommand.disableHistorization();
    addCommand.execute(context);
    return addCommand.getArrow();
  }

  private void clearEndPoints() {
    arrowRepresentation.setStartPoint(null);
    arrowRepresentation.setEndPoint(null);
  }

  /**
   * Marks the new arrow selected and adds it to the editor selection so it stays highlighted after
   * the swap.
   */
  private void prepareForSelection(EditorContext context, MPolyline arrow) {
    arrow.setSelected(true);
    context.getSelection().addObject(arrow);
  }
}
