/*
 * Handles drag and drop for the sketch canvas, both as drag source and as drop target. A gesture
 * on a selection exports the selected molecule as a Transferable and starts a move or copy drag,
 * and dragOver keeps the editing tool following the pointer. drop either finishes the internal
 * move or imports an external molecule or file list. dragDropEnd then deletes the selection when a
 * move ended outside this canvas, or otherwise restores editor state. The dragger and dropper
 * fields record whether this handler started the drag and whether it also got the drop.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.DnDHandler;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.CallableSketchCommand;
import beldetia.marvin.sketch.command.DeleteSelectionCommand;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.marvin.sketch.tool.StructureScaleSM;
import beldetia.marvin.util.ValenceUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SketchDnD implements DnDHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SketchDnD.class);

    /**
     * The canvas, sketch panel and drag source are all reached through this object, so it must be
     * set before any event arrives.
     */
    private DnD theDnD;
    private DnD dragger; //DnD source
    private DnD dropper; //DnD dest
    /**
     * The selection captured when the gesture is recognized; an internal drop inserts this
     * molecule instead of reading the transferable.
     */
    private Molecule dragMol; //Dragged mol

    private DragGestureRecognizer dgr = new DragGestureRecognizer();

    /** Creates a new instance of SketchDnD */
    public SketchDnD() {
    }

    SketchDnD(DnD dnd, DragGestureRecognizer dg) {
        this();
        theDnD = dnd;
        dgr = dg;
    }

    @Override
    public void setDnD(DnD dnd) {
        theDnD = dnd;
    }

    /**
     * Runs at the start of each gesture, so source and target markers from an earlier drag do not
     * carry over.
     */
    private void changeDragMolAndDragger() {
        MolEditor medit = getSketchPanel().getEditor();
        dragMol = medit.getMolSelection();
        dropper = dragger = null;
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        changeDragMolAndDragger();
        boolean hasAtoms = dragMol.getAtomCount() > 0;
        boolean isLocalDnDDrag = getSketchPanel().maybeDnDDrag();

        // A move drag needs selected atoms and the panel's consent; otherwise a copy gesture still
        // starts a drag, even with an empty selection.
        if (hasAtoms && isLocalDnDDrag) {
            LOG.trace("Gesture recognized, {} atoms selected, ACTION_MOVE", dragMol.getAtomCount());
            dragger = theDnD;
            dgr.initDragGesture(dge, DragSource.DefaultMoveDrop);
            // dragDropEnd resets this flag once the drag is over.
            getSketchPanel().getEditor().curfragMoved = true;

        } else if (dge.getDragAction() == DnDConstants.ACTION_COPY) {
            LOG.trace("Gesture recognized, ACTION_COPY", dragMol.getAtomCount());
            dragger = theDnD;
            dgr.initDragGesture(dge, DragSource.DefaultCopyDrop);
        }
    }

    class DragGestureRecognizer {

        /**
         * Starts the drag with the DnD as its source listener, then places the editor pointer at
         * the drag origin and tells the editor the pointer has left.
         */
        void initDragGesture(DragGestureEvent dge, Cursor curs) {
            SketchPanel sketchPanel = getSketchPanel();
            Transferable dgtrans = getTransferableFromClipboard();
            MolEditor medit = sketchPanel.getEditor();
            theDnD.getDragSource().startDrag(dge, curs, dgtrans, theDnD);

            Point p = dge.getDragOrigin();
            sketchPanel.setScreenPointerPos(p.x, p.y);
            medit.pointerEnterExit(false);
		}

        private Transferable getTransferableFromClipboard() {
            final SketchPanel sketchPanel = getSketchPanel();
            final EditorTool sm = sketchPanel.getTool();
            // The hourglass is skipped while the structure scale tool is active; the same test
            // guards both begin and end, so they stay paired.
            if (!(sm instanceof StructureScaleSM)) {
                sketchPanel.beginHourglass();
            }
            final SketchCanvas sketchCanvas = getSketchCanvas();
            MolPainter painter = sketchCanvas.getPainter();
            Properties propertiesForClipboardHandler = sketchPanel.getPropertiesForClipboardHandler(painter, dragMol);
            final Transferable dgtrans = 
                    ClipboardHandler.getTransferableFor(
                    dragMol, 
                    propertiesForClipboardHandler, 
                    "___dnd");

            if (!(sm instanceof StructureScaleSM)) {
                sketchPanel.endHourglass();
            }
            return dgtrans;
        }
    }

    /**
     * Called while mouse is dragged over our component
     */
    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        SketchCanvas sketchCanvas = getSketchCanvas();

        // Only a drag this handler started drives the editing tool; foreign drags are just
        // accepted and passed to doDragging.
        if (theDnD == dragger) {
            Point p = dtde.getLocation();

            getSketchPanel().setScreenPointerPos(p.x, p.y);

            // pointerDrag runs under the main molecule graph's lock, so its edits do not
            // interleave with other code holding that lock.
            synchronized (getSketchPanel().getEditor().getDocument().getMainMoleculeGraph().getLock()) {
                //do shift if object drag
                getSketchPanel().getTool().pointerDrag(0, null);
                getSketchPanel().getEditor().getInputState().setDragged(true);
            }

            sketchCanvas.repaint();
        }
        dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        Point p = dtde.getLocation();
        getSketchPanel().doDragging(p.x, p.y);
        LOG.trace("Event location", p);
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent dsde) {
        SketchCanvas sketchCanvas = getSketchCanvas();
        SketchPanel sketchPanel = getSketchPanel();
        MolEditor medit = sketchPanel.getEditor();
        // dragDropEnd is the source-side end of the drag and follows the target's drop handling,
        // so dropper already tells whether this canvas took the drop.
        boolean isMoveOutTheCanvas = isActionMoveOutTheCanvas(dsde);

        // Example: a selection move-dragged onto the template toolbar never reaches drop here,
        // dropper stays null, and the selection is deleted through an executed command.
        if (isMoveOutTheCanvas) {//dropped to template toolbar or dropped outside the canvas

            LOG.trace("Move to template toolbar or outside the canvas. Delete selected molecule.");
            CallableSketchCommand cmd =
                    new DeleteSelectionCommand(
                    sketchPanel.getMolPanelLock(),
                    sketchPanel.isAutomaticReactionEnabled());
            sketchPanel.execute(cmd);

        } else {//droppped into the canvas
            LOG.trace("(Copy. Simple move or Ctrl drag.)");
            sketchPanel.getTool().buttonUp(0, false, null);
            // Installs a clone of the history's document as the editor document, then clears the
            // dragged state and marks the mouse as inside before resetting the tool.
            MDocument doc = medit.getHistory().getDocument().cloneDocument();
            medit.setDocument(doc, false);
            medit.getInputState().setDragged(false);
            medit.getInputState().setMouseInside(true);

            sketchPanel.getTool().reset();
        }

        // Runs for both outcomes, clearing the current fragment and the moved flag set in
        // dragGestureRecognized.
        medit.clearCurrentFragment();
        medit.curfragMoved = false;

        sketchPanel.updateControls();
        sketchPanel.updateCanvas();
        sketchCanvas.repaint();

        dropper = dragger = null;
    }

    private boolean isActionMoveOutTheCanvas(DragSourceDropEvent dsde) {
        // Reads the action of the starting gesture rather than the final drop action, so a drag
        // that began as a copy never deletes the selection.
        int dragAction = dsde.getDragSourceContext().getTrigger().getDragAction();
        return dragAction == DnDConstants.ACTION_MOVE && dropper != theDnD;
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        SketchPanel sketchPanel = getSketchPanel();

        // Set first, so dragDropEnd sees that this canvas got the drop even when the import then
        // fails.
        dropper = theDnD;

        DropTargetContext dtc = dtde.getDropTargetContext();
        dtde.acceptDrop(dtde.getSourceActions());
        Transferable t = dtde.getTransferable();

        Molecule dropMol = null;
        try {
            // An internal drag reuses the selection captured at gesture time; an external one is
            // parsed from the transferable, passing the user's image import service URL. An
            // IOException leaves dropMol null, which leads to the error branch below.
            if (theDnD == dragger) {
                dropMol = dragMol;

            } else {
                dropMol = (Molecule) ClipboardHandler.getObjectFromTransferable(t, sketchPanel.getUserSettings().getImageImportServiceURL());
            }
        } catch (IOException e) {//ignore
        }
        if (dropMol != null) {
            MolEditor medit = getSketchPanel().getEditor();
            Point p = dtde.getLocation();

            if (theDnD == dragger) { //internal move
                sketchPanel.setScreenPointerPos(p.x, p.y);
            } else {//external drop receive

                // External molecules either get a full valence check or have valence checking
                // turned off, following the panel setting.
                if (sketchPanel.isValenceCheckEnabled()) {
                    ValenceUtil.applyFullValenceCheck(dropMol);
                } else {
                    dropMol.setValenceCheckEnabled(false);
                }

                //set drop position
                sketchPanel.setScreenPointerPos(p.x, p.y);
                // An empty canvas just takes the dropped molecule; otherwise a sketch mode holding
                // it is installed for the simulated button events below to act on.
                if (sketchPanel.getMol().isEmpty()) {
                    sketchPanel.setMol(dropMol);
                    medit.fireMoleculeChanged("SketchEvent-MoleculeFileDropped");
                } else {
                    EditorTool sm = SketchModeFactory.create(dropMol, sketchPanel.getEditor(), sketchPanel);
                    sketchPanel.setSketchMode(
                            sm, false,
                            false, false, true);
                }
            }

            // Simulates a press at the drop point; a release follows only when the piece is a
            // single atom or a non-empty current fragment is being moved.
            Molecule m = medit.getPiece();
            sketchPanel.getTool().buttonDown(false, 0, null);

            boolean pasteAtom = m != null && MoleculeDrawingUtil.isAtom(m);
            boolean moveSelection = medit.getCurfrag() != null && !medit.getCurfrag().isEmpty();

            if (pasteAtom || moveSelection) {
                sketchPanel.getTool().buttonUp(0, true, null); //drop fragment here
                medit.getInputState().setDragged(false);
            }
            medit.pointerEnterExit(false); //first exits
            medit.pointerEnterExit(true); //then enters

            sketchPanel.updateControls();
            sketchPanel.repaint();
            Object data = null;
            try {
                // Only file drops carry a file list. Each file is recorded as recent and as the
                // load directory, so the last file in the list wins, and that file is the value
                // sent with the dropComplete event.
                data = t.getTransferData(DataFlavor.javaFileListFlavor);
                if (data != null) {
                    Iterator<?> it = ((List<?>) data).iterator();
                    File f = null;
                    while (it.hasNext()) {

                        f = (File) it.next();
                        sketchPanel.addRecentFileToUserSettings(f);
                        sketchPanel.setLoadCwdToUserSettings(f);
                    }
                    sketchPanel.firePropertyChangeEvent("dropComplete", 42, f);
                }

            } catch (IOException | UnsupportedFlavorException ignore) {
            } finally {
                // Success is reported to the context only when a file list was obtained.
                dtc.dropComplete(data != null);
            }

        } else {// null Molecule
            // The DnD's hourglass object serves as the parent component of the error dialog.
            Component c = (Component) theDnD.getHourglass();
            JOptionPane.showMessageDialog(c,
                    "Cannot import molecule from this object.",
                    "Cannot drop",
                    JOptionPane.ERROR_MESSAGE);
            dtc.dropComplete(false);
            dtde.rejectDrop();
        }
    }

    /**
     * Both accessors cast what the DnD returns, so they expect it to wrap a SketchCanvas and a
     * SketchPanel.
     */
    private SketchCanvas getSketchCanvas() {
        return (SketchCanvas) theDnD.getComponent();
    }

    private SketchPanel getSketchPanel() {
        return (SketchPanel) theDnD.getMolPanel();
    }
}
