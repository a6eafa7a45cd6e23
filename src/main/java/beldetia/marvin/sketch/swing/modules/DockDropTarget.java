/*
 * Lets a molecule be dragged onto the dock area around the sketch canvas and stored as a user
 * template. A drag is accepted only while the template toolbar is showing and the pointer lies in
 * the dock strip that holds the toolbar. The strips are the north, south, west and east bands
 * between the dock pane's edges and the canvas. On drop, the transferred data is read as a
 * Molecule and handed to the panel's template handler.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.struc.Molecule;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DockDropTarget extends DropTargetAdapter {
    private final SketchPanel panel;

    private final JComponent canvas;

    private final JPanel dockPane;

    private final DropTarget target;

    public DockDropTarget(SketchPanel sketchPanel, JPanel dockPane, JComponent canvas) {
        this.panel = sketchPanel;
        this.dockPane = dockPane;
        this.canvas = canvas;
        // Creating the DropTarget registers this adapter as the dock pane's drop listener.
        this.target = new DropTarget(dockPane, this);
        dockPane.setDropTarget(target);
    }

    @Override
    public void drop(DropTargetDropEvent dtde) {
        // Data is read only when a template handler exists and the action includes move or copy;
        // anything else is rejected unread.
        if (getTemplateHandler() != null && (dtde.getDropAction() & (DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY)) != 0) {
            // The drop is accepted before its data is read, so dropComplete can then report
            // whether reading succeeded.
            dtde.acceptDrop(dtde.getDropAction());
            Transferable t = dtde.getTransferable();
            Molecule dropMol = null;
            try {
                // The user's image import service URL is passed on to the conversion of the
                // transferred data.
                dropMol = (Molecule) ClipboardHandler.getObjectFromTransferable(t, panel.getUserSettings().getImageImportServiceURL());
            } catch (IOException e) {
                // unreadable data leaves dropMol null and the drop fails
            }
            if (dropMol != null) {
                getTemplateHandler().addToMyTemplates(dropMol);
                dtde.dropComplete(true);
            } else {
                dtde.dropComplete(false);
            }
        } else {
            dtde.rejectDrop();
        }
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        handleDragEvent(dtde);
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
        handleDragEvent(dtde);
    }

    private TemplateHandler getTemplateHandler() {
        return panel.getTemplateHandler();
    }

    /**
     * Shared by dragOver and dropActionChanged, so acceptance follows both pointer moves and
     * action changes.
     */
    private void handleDragEvent(DropTargetDragEvent dtde) {
        if (isValidLocation(dtde.getLocation())) {
            dtde.acceptDrag(DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY);
        } else {
            dtde.rejectDrag();
        }
    }

    private boolean isValidLocation(Point location) {
        // The template handler can be null, so it is checked before the toolbar is used.
        return getTemplateHandler() != null && getTemplateHandler().getTemplateToolBar().isShowing() && getDockRectangle(getTemplateHandler().getTemplateToolBar()).contains(location);
    }

    /**
     * One rectangle is reused, and each strip getter overwrites all four fields, so the returned
     * object is the first strip, tried north, south, west, east, that holds the toolbar. The
     * fallback has width and height -1, and contains always returns false for it.
     */
    private Rectangle getDockRectangle(JComponent component) {
        Rectangle rect = new Rectangle();
        Rectangle bounds = component.getBounds();
        if (getNorth(rect).contains(bounds)) {
            return rect;
        }
        if (getSouth(rect).contains(bounds)) {
            return rect;
        }
        if (getWest(rect).contains(bounds)) {
            return rect;
        }
        if (getEast(rect).contains(bounds)) {
            return rect;
        }
        return new Rectangle(-1, -1);
    }

    private Rectangle getNorth(Rectangle rect) {
        rect.x = dockPane.getX();
        rect.y = dockPane.getY();
        // With the dock pane at y=0 and the canvas at y=40, the north strip is 40 high.
        rect.height = canvas.getY() - rect.y;
        rect.width = dockPane.getWidth();
        return rect;
    }

    private Rectangle getSouth(Rectangle rect) {
        rect.x = dockPane.getX();
        rect.y = canvas.getY() + canvas.getHeight();
        rect.width = dockPane.getWidth();
        rect.height = dockPane.getY() + dockPane.getHeight() - rect.y;
        return rect;
    }

    private Rectangle getWest(Rectangle rect) {
        rect.x = dockPane.getX();
        rect.y = canvas.getY();
        // The west strip is as tall as the canvas and reaches from the pane's left edge to the
        // canvas.
        rect.width = canvas.getX() - rect.x;
        rect.height = canvas.getHeight();
        return rect;
    }

    private Rectangle getEast(Rectangle rect) {
        rect.x = canvas.getX() + canvas.getWidth();
        rect.y = canvas.getY();
        // The east strip reaches from the canvas's right edge to the pane's right edge.
        rect.width = dockPane.getX() + dockPane.getWidth() - rect.x;
        rect.height = canvas.getHeight();
        return rect;
    }
}
