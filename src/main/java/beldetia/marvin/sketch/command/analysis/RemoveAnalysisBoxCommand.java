/*
 * Removes every analysis box from the document. Unlike the placing command, it records no history.
 */
package beldetia.marvin.sketch.command.analysis;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MDocument;
import beldetia.struc.graphics.MAnalysisBox;

import java.util.List;

public class RemoveAnalysisBoxCommand extends AbstractAnalysisBoxCommand {

    @Override
    public void execute(EditorContext context) {
        MDocument document = context.getDocument();
        // Boxes are gathered first and removed afterwards, so the removals happen outside
        // getBoxes' index scan.
        List<MAnalysisBox> boxes = getBoxes(document);
        for (MAnalysisBox b : boxes) {
            document.removeObject(b);
        }
    }
}
