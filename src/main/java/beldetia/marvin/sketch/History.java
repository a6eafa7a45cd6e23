package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;

import java.awt.Point;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Undo / redo implementation
 */
public class History implements Serializable {

    /**
     * The history is a set of parallel arrays indexed by the same position; every array must be
     * reallocated together so that one index describes one complete editor state.
     */
    private MDocument[] molHist;
    private Point[] cornerHist;
    private double[] scaleHist;
    private int[] autoHydrogenizeHist;
    private int[][] scrollBarHist;
    private boolean[] selectionToZoomHist;
    private MoleculeGraph[][] molgToZoomHist;
    private CTransform3D[] rotateMatrHist;
    /**
     * Maximum length of history
     */
    private int molHistLen;
    /**
     * Pointer to the current position in history
     */
    private int molHistCur;
    /**
     * Pointer to the last position in history
     */
    private int molHistMax;
    /**
     * Flag is true if the length of history exceeded its maximum length, so that
     * items were removed from the beginning of history.
     */
    private boolean historyOverflow = false;

    private PropertyChangeSupport changeSupport;


    /**
     * Creates a new History with the default history length
     */
    public History() {
        molHistLen = 25;
        // Minus one means nothing is stored yet; the first historize call moves the cursor to
        // index zero.
        molHistMax = -1;
        molHistCur = -1;
        molHist = new MDocument[molHistLen];
        cornerHist = new Point[molHistLen];
        scaleHist = new double[molHistLen];
        autoHydrogenizeHist = new int[molHistLen];
        // Each scroll bar entry holds four values in the order xmin, xmax, ymin, ymax.
        scrollBarHist = new int[molHistLen][4];
        selectionToZoomHist = new boolean[molHistLen];
        molgToZoomHist = new MoleculeGraph[molHistLen][];
        rotateMatrHist = new CTransform3D[molHistLen];
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (changeSupport == null) {
            changeSupport = new SwingPropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (changeSupport == null) {
            return;
        }
        changeSupport.removePropertyChangeListener(listener);
    }


    private void changed() {
        if (changeSupport == null) {
            return;
        }
        // The old value is null, so listeners are notified on every call, even when the flag has
        // not changed.
        changeSupport.firePropertyChange("undoEnabled", null, Boolean.valueOf(isUndoable()));
        changeSupport.firePropertyChange("redoEnabled", null, Boolean.valueOf(isRedoable()));
    }


    /**
     * Returns the maximum number of undoable molecules. The editor keeps this many
     * copies of molecules in the history.
     *
     * @return Number of undo-s.
     */
    public int getCapacity() {
        return molHistLen;
    }


    /**
     * Resets the History with the specified length.
     * After called, all molecules will be lost.
     *
     * @param l Number of undo-s.
     */
    public void setCapacity(final int l) {
        // A capacity of zero is accepted; the methods that check the array length then store
        // nothing and return null.
        molHistLen = l;
        molHistMax = -1;
        molHistCur = -1;
        molHist = new MDocument[l];
        cornerHist = new Point[l];
        scaleHist = new double[l];
        autoHydrogenizeHist = new int[l];
        scrollBarHist = new int[l][4];
        selectionToZoomHist = new boolean[l];
        molgToZoomHist = new MoleculeGraph[l][];
        rotateMatrHist = new CTransform3D[l];
        changed();
    }


    public void clear() {
        setCapacity(getCapacity());
    }


    /**
     * Checks the undo engine doesn't contain any structure.
     */
    public boolean isEmpty() {
        // Index zero is the first stored state, so with one entry stored this returns true; before
        // anything is stored the cursor is minus one and this returns false.
        return molHistCur == 0;
    }

    /**
     * Checks that the undo engine contains stored structure changes.
     */
    public boolean hasChanged() {
        // Once old entries have been shifted out, the history counts as changed even if the cursor
        // is back at zero.
        return molHistCur > 0 || historyOverflow;
    }


    public boolean isUndoable() {
        return molHistCur > 0;
    }


    public synchronized boolean isRedoable() {

        return molHistCur < molHistMax;
    }


    MDocument back() {
        // The caller must check isUndoable first, because at index zero the decrement would read
        // index minus one. A clone is returned so edits do not alter the stored state.
        MDocument result = molHist.length != 0 ? molHist[--molHistCur].cloneDocument() : null;
        changed();
        return result;
    }


    MDocument forward() {
        // The caller must check isRedoable first; the cursor is not compared with the last stored
        // position here.
        MDocument result = molHist.length != 0 ? molHist[++molHistCur].cloneDocument() : null;
        changed();
        return result;
    }


    /**
     * @param delta Number of steps forward.
     * @return A copy of the data <code>delta</code> steps forward, or null.
     */

    MDocument forwardWith(final int delta) {
        if (molHist.length == 0) {
            molHistCur = -1;
            molHistMax = -1;
            changed();
            return null;
        }

        // The last stored position limits the move, so delta cannot reach slots above
        // molHistMax. With cursor 20, last position 21 and delta 3, the cursor does not move.
        if (molHistCur <= molHistMax - delta) {
            molHistCur += delta;
            changed();
            //----------------------------------------------------------------------------
            // even in this case the molecule should be cloned, when a the-storedStructure-based
            // check function (e.g. isInvalid(),...) as well as get attached data  methods used,
            // in order to return with the actual, not stored structure, similarly to undo/redo.
            //----------------------------------------------------------------------------
            return molHist[molHistCur].cloneDocument();
        }
        return null;
    }


    void historize(final MDocument doc, final Point corner,
                   final int autoh, final double scale,
                   final CTransform3D rotationMatrix) {
        if (molHist.length == 0) {
            molHistCur = -1;
            molHistMax = -1;
            changed();
            return;
        }

        //--------------------------------------------------------------------------------------
        // Consecutive empty-editor states are not stored repeatedly in the queue, so that
        // not every Undo click is needed to eliminate these entries.
        //--------------------------------------------------------------------------------------


        if (molHistCur > 0 && molHist[molHistCur].isEmpty()
                && NoStructure.getAllFromDocument(molHist[molHistCur]).isEmpty()
                && doc.isEmpty()
                && NoStructure.getAllFromDocument(doc).isEmpty()
        ) {
            --molHistCur;
        }

        final int size = molHist.length;

        // When the array is full, the oldest entry is dropped and every array shifts one place
        // toward the front. The cursor stays at size minus one and the new state goes into the
        // last slot.
        if (molHistCur < size - 1) {
            molHist[++molHistCur] = doc.cloneDocument();
            cornerHist[molHistCur] = corner;
            scaleHist[molHistCur] = scale;
            autoHydrogenizeHist[molHistCur] = autoh;
            rotateMatrHist[molHistCur] = rotationMatrix;
        } else {
            System.arraycopy(molHist, 1, molHist, 0, size - 1);
            molHist[size - 1] = doc.cloneDocument();
            System.arraycopy(cornerHist, 1, cornerHist, 0, size - 1);
            cornerHist[size - 1] = corner;
            System.arraycopy(scaleHist, 1, scaleHist, 0, size - 1);
            scaleHist[size - 1] = scale;
            System.arraycopy(autoHydrogenizeHist, 1,
                    autoHydrogenizeHist, 0, size - 1);
            autoHydrogenizeHist[size - 1] = autoh;
            System.arraycopy(rotateMatrHist, 1,
                    rotateMatrHist, 0, size - 1);
            rotateMatrHist[size - 1] = rotationMatrix;
            System.arraycopy(scrollBarHist, 1, scrollBarHist, 0, size - 1);
            scrollBarHist[size - 1] = new int[4];
            System.arraycopy(selectionToZoomHist, 1,
                    selectionToZoomHist, 0, size - 1);
            System.arraycopy(molgToZoomHist, 1,
                    molgToZoomHist, 0, size - 1);

            historyOverflow = true;
        }
        // Storing a state discards any redo entries beyond the new cursor.
        molHistMax = molHistCur;
        changed();
    }


    void unhistorize() {
        // The cursor never goes below zero, so the first stored state cannot be removed this way.
        if (molHistCur > 0) {
            --molHistCur;
            changed();
        }
    }

    /**
     * @param delta Number of steps back.
     * @return The previous (<code>delta</code> times) data.
     */
    MDocument getPreviousDocument(final int delta) {
        // The stored instance is returned, not a clone, so callers must not modify it.
        return (molHist.length != 0 && molHistCur >= delta) ? molHist[molHistCur - delta] : null;
    }

    public MDocument getDocument() {
        return (molHist.length != 0 && molHistCur >= 0) ? molHist[molHistCur] : null;
    }


    Molecule getMolecule() {
        MDocument doc = getDocument();
        return doc != null ? (Molecule) doc.getMainMoleculeGraph() : null;
    }


    Point getCorner() {
        if (molHistCur < 0) {
            return null;
        }
        return cornerHist[molHistCur];
    }


    void setCorner(Point p) {
        if (molHistCur < 0) {
            return;
        }
        cornerHist[molHistCur] = p;
    }

    int[] getScrollBarHist() {
        if (molHistCur < 0) {
            return null;
        }
        return scrollBarHist[molHistCur];
    }


    void setScrollBarHist(int xmin, int xmax, int ymin, int ymax) {
        if (molHistCur < 0) {
            return;
        }
        final int size = molHist.length;
        // The cursor is always below the array length here, so only the first branch can run.
        if (molHistCur < size) {
            scrollBarHist[molHistCur][0] = xmin;
            scrollBarHist[molHistCur][1] = xmax;
            scrollBarHist[molHistCur][2] = ymin;
            scrollBarHist[molHistCur][3] = ymax;

        } else {
            System.arraycopy(scrollBarHist, 1, scrollBarHist, 0, size - 1);
            scrollBarHist[size - 1][0] = xmin;
            scrollBarHist[size - 1][1] = xmax;
            scrollBarHist[size - 1][2] = ymin;
            scrollBarHist[size - 1][3] = ymax;

            historyOverflow = true;
        }
    }


    double getScale() {
        if (molHistCur < 0)
            return 0.;

        return scaleHist[molHistCur];
    }


    void setScale(final double scale) {
        if (molHistCur < 0)
            return;

        final int size = molHist.length;

        if (molHistCur < size)
            scaleHist[molHistCur] = scale;
        else {
            System.arraycopy(scaleHist, 1, scaleHist, 0, size - 1);
            scaleHist[size - 1] = scale;

            historyOverflow = true;
        }
    }


    int getAutoHydrogenize() {
        // There is no guard against a negative cursor, so calling this before anything is stored
        // throws an index exception.
        return autoHydrogenizeHist[molHistCur];
    }


    void setAutoHydrogenize(final int autoh) {
        autoHydrogenizeHist[molHistCur] = autoh;
    }


    boolean getSelectionToZoom() {
        if (molHistCur < 0) {
            return false;
        }
        return selectionToZoomHist[molHistCur];
    }


    void setSelectionToZoom(final boolean zoomSelMol) {
        if (molHistCur < 0) {
            return;
        }
        final int size = molHist.length;
        if (molHistCur < size) {
            selectionToZoomHist[molHistCur] = zoomSelMol;
        } else {
            System.arraycopy(selectionToZoomHist, 1, selectionToZoomHist, 0, size - 1);
            selectionToZoomHist[size - 1] = zoomSelMol;

            historyOverflow = true;
        }
    }


    MoleculeGraph[] getMolGraphToZoom() {
        if (molHistCur < 0) {
            return null;
        }
        return molgToZoomHist[molHistCur];
    }


    void setMolGraphToZoom(MoleculeGraph[] molGToZoom) {
        if (molHistCur < 0) {
            return;
        }
        final int size = molHist.length;
        if (molHistCur < size) {
            molgToZoomHist[molHistCur] = molGToZoom;
        } else {
            System.arraycopy(molgToZoomHist, 1, molgToZoomHist, 0, size - 1);
            molgToZoomHist[size - 1] = molGToZoom;

            historyOverflow = true;
        }
    }


    CTransform3D getRotationMatrix() {
        if (molHistCur < 0) {
            return null;
        }
        return rotateMatrHist[molHistCur];
    }

}
