/*
 * Lets the user drag guide lines on the sketch canvas. On each mouse move, if any guide lines
 * exist, it hit tests them against the pointer, keeps the last one hit as focused, picks a
 * matching resize cursor and repaints. While a line is focused, a press disables the current
 * editor tool and the release enables it again, so the drag moves the line instead of editing the
 * sketch. The drag maps the pointer back to model coordinates and stores that as the line's new
 * location. Focus is recomputed only on mouse moves, so it stays fixed for the whole drag.
 */
package beldetia.marvin.sketch.swing.canvas.guides;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.struc.DPoint3;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

/**
 * Handles mouse events on guide lines.
 */
public class GuideLineMouseListener implements MouseListener, MouseMotionListener {
    private GuideSettings guideSettings;
    private SketchCanvas sketchCanvas;
    private MolPainterTransformations transformations;
    /**
     * Null whenever the pointer was over no guide line at the last move.
     */
    private GuideLine focusedGuideLine;
    private EditorTool currentTool;

    public GuideLineMouseListener(SketchCanvas canvas, EditorTool tool, MolPainterTransformations transformations) {
        this.currentTool = tool;
        sketchCanvas = canvas;
        this.guideSettings = sketchCanvas.getGuideSettings();
        this.transformations = transformations;
    }

    public void setCurrentTool(EditorTool currentTool) {
        this.currentTool = currentTool;
    }

    /**
     * Hit tests and drags both use this mapping, so it has to follow view changes or the pointer
     * and the lines go out of step.
     */
    public void setTransformations(MolPainterTransformations transformations) {
        this.transformations = transformations;
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent event) {
        if (focusedGuideLine != null) {
            // The tool is switched off so it does not also react to the press that starts a guide
            // drag.
            currentTool.disable();
        }
    }

    public void mouseReleased(MouseEvent event) {
        if (focusedGuideLine != null) {
            currentTool.enable();
        }
    }

    public void mouseDragged(MouseEvent event) {
        if (focusedGuideLine == null) {
            return; //the listener is not interested
        }
        DPoint3 pointer = new DPoint3(event.getX(), event.getY(), 0.0);
        // The model point is read back from pointer itself after the inverse transform.
        transformations.invTransform(pointer);
        focusedGuideLine.setLocation(pointer.toPoint2D());
        // Marks the drag as handled by the guide line.
        event.consume();
        sketchCanvas.repaint();
    }

    public void mouseMoved(MouseEvent event) {
        if (!guideSettings.hasGuideLines()) {
            return; //the listener is not interested
        }
        findFocusedGuideLine(event);
        changeCursor();
        sketchCanvas.repaint();
    }

    private void findFocusedGuideLine(MouseEvent event) {
        // Cleared first so that moving off every line removes the focus.
        focusedGuideLine = null;
        // Every line's hit flag is refreshed on each move; when lines overlap, the last matching
        // one in the list wins.
        for (GuideLine guideLine : guideSettings.getGuideLines()) {
            Point2D pointer = new Point2D.Double(event.getX(), event.getY());
            if (guideLine.updateHit(pointer, transformations)) {
                focusedGuideLine = guideLine;
            }
        }
    }

    private void changeCursor() {
        // A resize cursor is shown only when the tool points at no object, so objects under the
        // pointer keep the default cursor.
        if (focusedGuideLine != null && currentTool.getPointedObject(transformations) == null) {
            if (focusedGuideLine.getOrientation() == Orientation.VERTICAL) {
                // A vertical line moves sideways, hence the west resize cursor; a horizontal line
                // moves up and down, hence north.
                sketchCanvas.setCursor(java.awt.Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
            } else if (focusedGuideLine.getOrientation() == Orientation.HORIZONTAL) {
                sketchCanvas.setCursor(java.awt.Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
            }
        } else {
            sketchCanvas.setCursor(java.awt.Cursor.getDefaultCursor());
        }
    }

}
