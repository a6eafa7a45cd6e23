/*
 * Replaces every analysis box in the document with freshly built ones. It does nothing while the
 * action is disabled. Otherwise it removes the old boxes, adds one per chosen molecule and fills
 * and places them. When a non-empty selection produced exactly one box, that box is swapped for a
 * plain text box copy, the user is warned and the action stays enabled. In every other case the
 * action is disabled. History is recorded last.
 */
package beldetia.marvin.sketch.command.analysis;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.swing.actions.graphics.InsertAnalysisBoxAction;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MAnalysisBox;

import java.util.List;

public class PlaceAnalysisBoxCommand extends AbstractAnalysisBoxCommand {

    public PlaceAnalysisBoxCommand(String termSettings, InsertAnalysisBoxAction action) {
        super(termSettings, action);
    }

    @Override
    public void execute(EditorContext context) {
        // This early return also skips recording history.
        if (!isActionEnabled()) {
            return;
        }
        removeBoxes(context.getDocument());
        List<MAnalysisBox> added = addBoxes(context);
        updateContentAndPosition(added, context);
        boolean enable = false;
        // Example: a selection covering two whole fragments adds two boxes, so they stay analysis
        // boxes and the action ends up disabled.
        if (isSelection(context) && added.size() == 1) { //Only if a single box was added for the selection
            transformToPlainBox(context, added.get(0));
            fireWarn();
            enable = true;
        }
        enableAction(enable);
        doHistorize(context);
    }

    private void removeBoxes(MDocument document) {
        List<MAnalysisBox> boxes = getBoxes(document);
        for (MAnalysisBox b : boxes) {
            document.removeObject(b);
        }
    }

    private boolean isSelection(EditorContext context) {
        MSelectionDocument selectedDoc = context.getSelection();
        if (selectedDoc == null) {
            return false;
        }
        // The cast requires the selection's main graph to be a SelectionMolecule.
        SelectionMolecule sm = (SelectionMolecule) selectedDoc.getMainMoleculeGraph();
        return !sm.isEmpty();
    }

    private void transformToPlainBox(EditorContext context, MAnalysisBox box) {
        MDocument doc = context.getDocument();
        // The analysis box is removed before its text copy is added, so only the text box remains
        // in the document.
        doc.removeObject(box);
        doc.addObject(box.cloneAsMTextBox());
    }

    private void fireWarn() {
        ((InsertAnalysisBoxAction) getAction()).warnUserIfNeeded();
    }
}
