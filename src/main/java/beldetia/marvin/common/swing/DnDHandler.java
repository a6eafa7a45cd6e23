package beldetia.marvin.common.swing;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

/**
 * Interface for handling Drag and Drop functions
 *
 */
public interface DnDHandler {

    /**
     * Function implementing.
     *
     * @param e DragGestureEvent
     */
    public void dragGestureRecognized(DragGestureEvent e);

    /**
     * Called through DnD.dragOver for each drag-over event on the drop target.
     */
    public void dragOver(DropTargetDragEvent e);

    /**
     * Called through DnD.dragDropEnd after CalculationPromoter.dragDropEnd has run.
     */
    public void dragDropEnd(DragSourceDropEvent e);

    /**
     * Function implementing.
     *
     * @param e DropTargetDropEvent
     */
    public void drop(DropTargetDropEvent e);

    /**
     * Function implementing. In most of the cases the DnDHandler module need to
     * know who calls the method in the given time, this is why the DnD class
     * needs to be set
     *
     * @param dnd DnD
     *
     * @see beldetia.marvin.common.swing.DnD
     */
    public void setDnD(DnD dnd);
}
