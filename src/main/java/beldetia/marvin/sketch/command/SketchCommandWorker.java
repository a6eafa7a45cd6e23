package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.io.File;

/**
 * Collects deferred panel updates as flags, then applies them all in one pass in run; each setter
 * only records what to do.
 */
public class SketchCommandWorker {
    
    private boolean                 resetToolState = false;
    /**
     * Final and always false: setDocumentEdited sets the tool reset flag instead, so this field is
     * never read.
     */
    private final boolean           documentEditedState = false;
    private boolean                 statusbarUpdateState = false;
    private boolean                 moleculeToSetState = false;
    private Molecule                moleculeToSet;
    private boolean                 cleanDimToSetState = false;
    private int                     cleanDimToSet;
    private boolean                 setToAlignNameTextBoxState = false;
    private boolean                 setValenceCheckState = false;
    private Molecule                moleculeForValenceCheck;
    private boolean                 setFileState = false;
    private File                    fileToSet;
    private boolean                 setSelectionModeState = false;
    private int                     selectionMode;
    private boolean                 resetCanvasState = false;
    private boolean                 setFireChangeEventState = false;
    
    /**
     * Set the molecule.
     * @param mol the molecule to set in the editor
     */
    public void setMolecule(Molecule mol) {
        moleculeToSet = mol;
        moleculeToSetState = true;
    }
    
    /**
     * Resets the current tool of the panel.
     */
    public void resetTool() {
        resetToolState = true;
    }
    
    /**
     * To be called if you know you change the document.
     * Resets the current tool of the panel.
     */
    public void setDocumentEdited() {
        resetToolState = true;
    }

    /**
     * Set the clean dimension for newly drawed bonds.
     * @param dim the dimension.
     */
    public void setCleanDim(int dim) {
        cleanDimToSetState = true;
        cleanDimToSet = dim;                 
    }

    /**
     * Sets the painter to align the name text box.
     */
    public void setToAlignNameTextBox() {
        setToAlignNameTextBoxState = true;
    }
    
    /**
     * Updates the status bar if it needs updating, otherwise nothing happens.
     */
    public void setStatusbarUpdate() {
        statusbarUpdateState = true;
    }

    /**
     * Sets the valence check options for <code>molecule</code>.
     * @param mol the molecule to check
     */
    public void setValenceCheck(Molecule mol) {
        setValenceCheckState = true;
        moleculeForValenceCheck = mol;
    }

    public void setFile(File file) {
        setFileState = true;
        fileToSet = file;        
    }

    /**
     * Sets selection mode for this sketchPanel.
     * @param selectionMode the selection mode
     */
    public void setSelectionMode(int selectionMode) {
        setSelectionModeState = true;
        this.selectionMode = selectionMode;
    }

    /**
     * It tells that editing area changed to the clean state.
     */
    public void resetCanvas() {
        resetCanvasState = true;        
    }    

    /**
     * Marks that a change event should be fired.
     */
    public void setFireChangeEvent() {
        setFireChangeEventState = true;
    }
    
    
    /**
     * Applies the recorded updates in a fixed order: clean dimension and molecule first, so the
     * tool reset, painter, status bar and valence check see the new molecule; the canvas reset
     * comes last. Flags are not cleared, so a second call repeats every update.
     */
    public void run(SketchPanel panel) {
        
        MolEditor editor = panel.getEditor();

        if (cleanDimToSetState) {
            panel.setCleanDim(cleanDimToSet);
        }
        if (moleculeToSetState) {
            editor.setMol(moleculeToSet);
        }
        if (resetToolState) {
            panel.resetCurrentTool();
        }
        if (setToAlignNameTextBoxState) {
            panel.getEditor().getPainter().setToAlignNameTextBox();
        }
        if (statusbarUpdateState) {
            panel.updateStatusBarConditionally();
        }
        if (setValenceCheckState) {
            panel.setValenceCheckOptions(moleculeForValenceCheck);
        }
        if (setFileState) {
            panel.setFile(fileToSet);
        }
        if (setSelectionModeState) {
            // Selection mode is applied through doSetSelectionMove with the stored int as is.
            panel.doSetSelectionMove(selectionMode);
        }
        if (resetCanvasState) {
            panel.resetCanvas();
        }
    }
    
    /**
     * The change event is only reported here; run does not fire it, so the caller must check this
     * after running.
     */
    public boolean isFireChangeEvent() {
        return setFireChangeEventState;
    }
}
