/*
 * Handles drag and drop for a molecule view canvas. A drag gesture exports the document's main
 * molecule graph as a transferable. dragOver turns pointer positions into canvas drags while this
 * view is the source, drop puts a molecule into a panel slot or only redisplays for a local
 * transfer, and dragDropEnd may restore the saved transform. The dragger and dropper fields are
 * compared with the shared DnD instance to tell a drop onto the same view apart from a transfer
 * with elsewhere. setDnD must come first, since every method reaches the canvas and panel through
 * it.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.DnDHandler;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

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
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement view panel specific method of D&D, 
 * requires editing and drawing access to the panels.
 * Use the local clipboard handler to deal with dnd from foreign resources.
 */
public class ViewDnD implements DnDHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ViewDnD.class);
    
    /**
     * Owner of the drag source, canvas and panel; every helper below dereferences it.
     */
    private DnD theDnD;

    /**
     * Transform captured at drag start and passed back through the "setTransform" callback when a
     * drag is not kept.
     */
    private CTransform3D savedTransform = null;
    /**
     * Molecule exported by the last drag gesture, reused directly when the drop lands on the same
     * view.
     */
    private Molecule dragMol = null;
    /**
     * Set to theDnD while this handler is the drag source; null means the drag came from
     * elsewhere.
     */
    private DnD dragger = null;
    /**
     * Set to theDnD when the drop arrived here, which dragDropEnd reads to spot a local transfer.
     */
    private DnD dropper = null;

    @Override
    public void dragGestureRecognized(DragGestureEvent event) {
        ViewCanvas viewCanvas = getViewCanvas();
        MDocument doc = viewCanvas.getDocument();

        if (viewCanvas.getDocument() != null && doc.getMainMoleculeGraph() != null) {
            dragMol = (Molecule) doc.getMainMoleculeGraph();
            Transferable dataTransfer = ClipboardHandler.getTransferableFor(dragMol, null);
            int atomCount = dragMol.getAtomCount();
            // Clears both markers so a leftover value from an aborted drag cannot make this one
            // look local.
            dropper = dragger = null;

            // A drag starts only for a molecule with atoms and when the "canbeDnDdrag" callback
            // answers non-null; otherwise dragger stays null.
            if (atomCount > 0 && viewCanvas.callback("canbeDnDdrag", null) != null) {
                savedTransform = (CTransform3D) viewCanvas.callback("getSavedTransform", null);
                LOG.trace("Gesture recognized, {} atoms selected", atomCount);
                // Set before startDrag so dragOver and drop on this same view already see theDnD
                // == dragger.
                dragger = theDnD;
                theDnD.getDragSource().startDrag(
                        event, DragSource.DefaultCopyDrop, dataTransfer, theDnD);
            }
        }
    }

    @Override
    public void setDnD(DnD theDnD) {
        this.theDnD = theDnD;
    }

    @Override
    public void dragOver(DropTargetDragEvent event) {
        ViewCanvas viewCanvas = getViewCanvas();
        // Only while this view is the source are drop positions fed to the canvas as synthetic
        // MOUSE_DRAGGED events; drags from elsewhere are just accepted.
        if (theDnD == dragger) {
            Point p = event.getLocation();
            MouseEvent mev = new MouseEvent(viewCanvas, MouseEvent.MOUSE_DRAGGED, 0, 0, p.x, p.y, 0, false);
            viewCanvas.mouseDragged(mev);
            viewCanvas.repaint();
        }
        event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent event) {
        ViewCanvas viewCanvas = getViewCanvas();
        if (event.getDropSuccess()) {
            // A local drop or a move keeps the current state; a successful copy to elsewhere
            // restores the transform saved at drag start.
            if (dropper == theDnD) {
                LOG.trace("Success (local transfer)");
            } else if (event.getDropAction() == DnDConstants.ACTION_MOVE) {
                LOG.trace("Success (move)");
            } else {
                viewCanvas.callback("setTransform", savedTransform); // restore the saved transform
            }
        } else {
            LOG.trace("Rejected", dropper, theDnD);
            // A rejected drag restores the transform only if a drop reached this handler.
            if (dropper != null) { // revert if local transfer
                viewCanvas.callback("setTransform", savedTransform);
            }
        }
        dropper = dragger = null;
    }

    @Override
    public void drop(DropTargetDropEvent event) {
        ViewCanvas viewCanvas = getViewCanvas();
        ViewPanel viewPanel = getViewPanel();
        int index = getIndex();

        dropper = theDnD;
        DropTargetContext targetContext = event.getDropTargetContext();
        Transferable transferable = event.getTransferable();
        // Accepts with every source action before deciding; a later refusal goes through
        // dropComplete(false) and rejectDrop at the end.
        event.acceptDrop(event.getSourceActions());

        Molecule molAtTarget = null;
        // Only a drop from elsewhere checks the slot's primary molecule, so a local drop never
        // asks to replace.
        if (theDnD != dragger) { // if local transfer then ignore target molecule
            MDocument doc = viewPanel.getDocument(index);
            molAtTarget = (doc != null) ? doc.getPrimaryMolecule() : null;
        }
        if (molAtTarget != null) { // target contains molecules
            if (molAtTarget.isEmpty()) {
                molAtTarget = null; // in case it has zero atom count
            } else {
                int confirm;
                if (viewPanel.isImportEnabled()) {
                    confirm = JOptionPane.showConfirmDialog(viewPanel,
                            "Replace molecule?", "Replace?", JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                } else {
                    // With import disabled no dialog appears and CLOSED_OPTION keeps the existing
                    // molecule, so the drop is rejected.
                    confirm = JOptionPane.CLOSED_OPTION;
                }
                if (confirm == JOptionPane.YES_OPTION) {
                    molAtTarget = null; //replace target with transferable 
                }
            }
        }
        // Null here means no target molecule, an empty one, a local drop, or a confirmed
        // replacement.
        if (molAtTarget == null) {
            Molecule dropMol = null;
            try {
                // An IOException leaves dropMol null, which leads to the error dialog below.
                dropMol = (theDnD == dragger) ? dragMol : (Molecule) ClipboardHandler.getObjectFromTransferable(transferable,
                        viewPanel.getUserSettings().getImageImportServiceURL());
            } catch (IOException e) {
            }
            if (dropMol != null) {
                // A local drop leaves the panel alone; the dragged molecule is already shown
                // there.
                if (theDnD != dragger) {
                    // set molecule to the target panel
                    dropMol.valenceCheck();
                    viewPanel.setM(index,
                            dropMol);
                    viewPanel.setFile(null);
                }
                // redisplay and handle file drop
                viewCanvas.repaint();
                Object data = null;
                try {
                    // A transferable without the file-list flavor throws here, data stays null and
                    // dropComplete reports false even though the molecule was set.
                    data = transferable.getTransferData(
                            DataFlavor.javaFileListFlavor);
                    if (data != null) {
                        Iterator<?> it = ((List)data).iterator();
                        File f = null;
                        while (it.hasNext()) {
                            f = (File) it.next();
                            viewPanel.addRecentFileToUserSettings(f);
                            viewPanel.setLoadCwdToUserSettings(f);
                        }
                        // f holds the last file of the list, or null for an empty list.
                        viewPanel.firePropertyChangeEvent("dropComplete", null, f);
                    }
                } catch (IOException | UnsupportedFlavorException ex) {
                } finally {
                    targetContext.dropComplete(data != null);
                }
                // Returns so the rejection below is skipped after a molecule was handled.
                return;
            } else { //dropMol == null
                // no molecule was defined in the transferable
                JOptionPane.showMessageDialog(viewPanel,
                        "Cannot import molecule from this object.", "Cannot drop",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        // Reached when the target molecule is kept or no molecule came out of the transferable.
        targetContext.dropComplete(false);
        event.rejectDrop();
    }

    private ViewCanvas getViewCanvas() {
        return (ViewCanvas) theDnD.getComponent();
    }
    
    private ViewPanel getViewPanel() {
        return (ViewPanel) theDnD.getMolPanel();
    }

    private int getIndex() {
        // The canvas callback yields the panel slot index; unboxing needs a non-null Integer.
        return (Integer) getViewCanvas().callback("getIndex", null);
    }

}
