/*
 * Accepts drags over the template library dialog only while a template handler is set, the dialog
 * is visible and the pointer is inside it. A dropped transferable is turned into a molecule for
 * the handler. The constructor registers this listener on the dialog, so creating an instance is
 * enough to wire it up.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.struc.Molecule;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;

/**
 * Drop target of the template library manager dialog.
 * Molecules dropped onto the dialog are added to the user's templates.
 */
public class TemplateLibraryManagerDropTarget extends DropTargetAdapter {

    private TemplateLibraryManagerDialogImpl libraryManager;
    private TemplateHandler templateHandler;

    public TemplateLibraryManagerDropTarget(TemplateLibraryManagerDialogImpl libraryManager, TemplateHandler templateHandler) {
        this.libraryManager = libraryManager;
        this.templateHandler = templateHandler;
        // Component.setDropTarget replaces any drop target the dialog already had, so the newest
        // instance is the one that receives events.
        libraryManager.setDropTarget(new DropTarget(libraryManager, this));
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        // The drop is rejected when there is no handler or when the action is neither copy nor
        // move, such as a link-only drop.
        if (templateHandler == null
                || (dtde.getDropAction() & (DnDConstants.ACTION_COPY_OR_MOVE)) == 0) {
            dtde.rejectDrop();
            return;
        }
        dtde.acceptDrop(dtde.getDropAction());
        Transferable t = dtde.getTransferable();
        Molecule dropMol = null;
        try {
            // No image import service URL is passed here; an IOException leaves dropMol null, and
            // the drop then completes as failed.
            dropMol = (Molecule) ClipboardHandler.getObjectFromTransferable(t, null);
        } catch (IOException notImportantAtAllOrAtLeastNotImportantEnough) {
            // if we can't get the dropped mol, tough luck - we can't
            // import it into the template library
        }
        if (dropMol != null) {
            templateHandler.addToMyTemplates(dropMol);
            dtde.dropComplete(true);
        } else {
            dtde.dropComplete(false);
        }
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        // Drag-over and action changes run the same check, so changing the action re-runs the
        // location test.
        handleDragEvent(dtde);
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
        handleDragEvent(dtde);
    }

    private void handleDragEvent(DropTargetDragEvent dtde) {
        if (isValidLocation(dtde.getLocation())) {
            dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        } else {
            dtde.rejectDrag();
        }
    }

    private boolean isValidLocation(Point location) {
        return templateHandler != null
                && libraryManager.isVisible()
                && libraryManager.contains(location);
    }
}
