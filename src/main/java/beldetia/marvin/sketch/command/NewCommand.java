/*
 * Resets the editor to an empty document and returns the worker that carries the UI follow-ups. It
 * clears the document, the selection, the editor state and the view transform. It then runs an
 * AbsoluteStereoCommand(false) with its own history turned off, only to obtain that worker.
 * Finally it installs a fresh Molecule, resets page settings if multi-page is on, queues a valence
 * check, clears the file and records history.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

public class NewCommand extends DefaultCallableSketchCommand {

    @Override
    public SketchCommandWorker call(EditorContext context) {
        context.getDocument().clear();
        context.getSelection().clear();
        context.resetEditor();
        context.setIdentityTransform();
        context.invokeSelectionChangedEvent();
        context.clearLastSelectionToPrepareHistorizing();
        AbsoluteStereoCommand cmd = new AbsoluteStereoCommand(false);
        // Turned off so that only the history entry at the end of call is written.
        cmd.shouldHistorize = false;
        SketchCommandWorker worker = cmd.call(context);
        worker.resetTool();
        worker.resetCanvas();
        MDocument doc = context.getDocument();
        if (doc != null) {
            doc.setMainMoleculeGraph(new Molecule());
            PageSettings ps = doc.getPageSettings();
            if (ps.isMultiPageEnabled()) {
                ps.reset();
                worker.setStatusbarUpdate();
            }
        }
        Molecule molecule = context.getContainedMolecule();
        if (molecule != null) {
            worker.setValenceCheck(molecule);
        }
        worker.setFile(null);
        doHistorize(context);
        return worker;
    }
}
