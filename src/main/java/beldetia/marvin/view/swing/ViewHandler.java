/*
 * Abstract base for the object that ties a view panel's cells to records of a document storage and
 * pushes documents, painters, selection, scrolling and repaints to the display. Subclasses supply
 * most of the behavior through abstract methods. The concrete code here propagates a debug flag to
 * the scheduler, clamps the record count, splits a flat molecule cell index into record and slot,
 * reacts to closing sketch windows, and routes cell filling to cellFiller. Many optional features
 * are hooks whose defaults do nothing or return -1, null, false or 0. getScheduler and
 * getNumRecords need getRecordFetcher to return a fetcher.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.io.Serializable;

import javax.swing.AbstractButton;

/**
 * Document data handling engine of a {@link ViewPanel}. Most methods here
 * are abstract or empty hooks for the implementing classes.
 */

public abstract class ViewHandler implements Serializable {
    /**
     * Kept in step with the scheduler's own debug flag by setDebug.
     */
    private boolean debug = false;

    /**
     * Only stored and returned here; subclasses and callers decide what it holds.
     */
    private VisibleDocuments visibleDocs;

    /**
     * updateCell dereferences this without a check, so a subclass must assign it before any cell
     * is updated.
     */
    protected CellFiller cellFiller;

    public abstract String getNameAndArgs();

    protected abstract void destruct();

    protected abstract void init(ViewPanel vpan, Window frame);

    ///////////////////////////////////////////////////////
    // Startup functions

    protected abstract void setMarvinCursor();

    protected abstract void initTransientC();
    ///////////////////////////////////////////////////////

    public abstract boolean isIncrementable();

    ////////////////////////////////////////////////////////////
    // debugging

    protected boolean getDebug() {
        return debug;
    }

    /**
     * The scheduler can be absent, in which case only the local flag changes.
     */
    protected void setDebug(boolean g) {
        debug = g;
        SequentialScheduler scheduler = getScheduler();
        if (scheduler != null) {
            scheduler.setDebug(g);
        }
    }

    ////////////////////////////////////////////////////////////
    // Storage handling

    /**
     * Returns the storage object of this ViewHandler.
     *
     * @return the storage object of this ViewHandler
     */
    public abstract MDocStorage getStorage();

    public abstract CellFiller getCellFiller();

    /**
     * Delegates to the record fetcher, so a null fetcher fails here rather than returning null.
     */
    public SequentialScheduler getScheduler() {
        return getRecordFetcher().getScheduler();
    }

    public abstract RecordFetcher getRecordFetcher();

    public abstract int getColumnCount();

    public abstract int getNumRecordsInARow();

    /**
     * The result is the smaller of the fetcher's end index and the source's maximum count, both
     * measured from the storage offset. With offset 10, a source maximum of 100 and a fetcher end
     * of 80 it gives min(70, 90) = 70. Without a source, the storage size of 50 gives min(70, 50)
     * = 50. With no storage the result is 0.
     */
    public int getNumRecords() {
        MDocStorage ds = getStorage();
        if (ds != null) {
            MDocSource docsrc = ds.getDocSource();
            int min = ds.getOffset();
            int dssize = ds.getSize();
            int docsrcn = (docsrc != null) ? docsrc.getRecordCountMax() - min : dssize;
            int rfmax = getRecordFetcher().getEndRecordIndex() - min;
            return Math.min(rfmax, docsrcn);
        } else {
            return 0;
        }
    }

    // set the visible number of records
    protected abstract void setNumRecords(int numRecords);

    protected abstract void storageSizeChanged(int n, int nprev);

    protected abstract void storageSizeFinalized(int n);
    ////////////////////////////////////////////////////////////
    // Document access

    /**
     * Number of molecule views in a row of records
     */
    public abstract int getNumMoleculesInRecord();

    /**
     * Read values from the fields of record irec and place them into the
     * array strings[].
     * @param irec        the absolute record (row) index
     * @param strings     array of string objects
     */
    public abstract String[] readTextFieldValues(int irec, String[] strings);

    // stores doc as mainDocument in record irec
    protected abstract void setMainDocumentInRecord(int irec, MDocument doc);

    protected abstract void initMainDocumentInRecord(int irec, boolean b);

    protected abstract void setDocument(int irec, int im, MDocument doc);

    protected abstract MDocument getCachedDocument(int irec, int im);

    /**
     * MolPainter that corresponds to the icell of the record container.
     * @param icell ViewPanel cell index
     */
    public abstract MolPainter getMolPainter(int icell);

    protected abstract void setMolPainter(int irec, int im, MolPainter value);

    /**
     * Final, so every subclass shares this split of a flat molecule cell index into a record and a
     * slot. With 3 molecules per record, if the record mapping gives 2 for cell 7, the slot is 7 -
     * 6 = 1.
     */
    public final void setMolPainter(int icell, MolPainter p) {
        int irec = recordIndexFromMolCellIndex(icell);
        // The slot within the record is derived from the record index, so it is only meaningful if
        // recordIndexFromMolCellIndex agrees with getNumMoleculesInRecord.
        int im = icell - irec * getNumMoleculesInRecord();

        setMolPainter(irec, im, p);
    }

    public abstract void setMolCenter(int icell, DPoint3 center);
    public abstract DPoint3 getMolCenter(int icell);

    ////////////////////////////////////////////////////////////

    protected abstract void molLoaded(MDocument doc, int icell);

    protected abstract void setValueAt(Object value, int i, String colkey);
    

    ////////////////////////////////////////////////////////////
    // Properties to update with the view(s)

    public abstract void setAtomSetSeq(int irec, int im, int atomSet);

    public abstract void setBondSetSeq(int irec, int im, int bondOrder, int bondSet);

    public abstract void setBondSetSeqAll(int irec, int bondSet);

    /**
     * Zoom value
     * @param zoom scale factor
     */
    protected abstract void setWinScale(double zoom);

    protected abstract void setWinScale(int icell, double zoom);

    protected abstract void setDetachable(boolean b);

    protected abstract void setWinmode(int icell, int mode);

    ////////////////////////////////////////////////////////////
    // realize the changes, redrawing etc.

    public abstract Window getFrame(int icell);

    protected abstract void updateRecord(int irec);

    protected abstract void repaintMolComponent(int icell);

    protected abstract void repaintMols();

    protected abstract void repaintText();

    protected abstract void setVisibleSize(int width, int height);

    // change animation state of cell
    public abstract void setAnimated(int icell, boolean on_off);

    public abstract ViewCanvas getCanvas(int icell);

    /**
     * Hook for enabling or disabling table related gui components.
     *
     * @param v true for enable, otherwise false
     */
    protected void setTableContentsEnabled(boolean v) {
    }

    ////////////////////////////////////////////////////////////
    // Additional methods for maintaining the view

    public VisibleDocuments getVisibleDocs() {
        return visibleDocs;
    }

    public void setVisibleDocs(VisibleDocuments vd) {
        visibleDocs = vd;
    }

    public abstract void updateVisibleCells(int aicell);

    protected abstract void removeCellFromPanel(int irec);

    protected abstract void disableCellOnPanel(int iCell);

    protected abstract void addCanvasAgain(int n);

    protected abstract void enableCanvasAgain(int n);

    public abstract int getVisibleRows();

    public abstract int getVisibleCols();

    /**
     * A default of -1 means no mapping exists between visible and absolute cell indexes until a
     * subclass provides one.
     */
    public int getVisibleCellIndex(int absindex) {
        return -1;
    }

    public int getAbsoluteCellIndex(int visibleIndex) {
        return -1;
    }

    public void setBorderWidth(int b) {
    }

    public String getL(int n) {
        return null;
    }

    public void setL(int n, String s) {
    }

    public abstract void setRecordIDBackground(int irecDataIndex, Color b);

    public abstract void setRecordIDForeground(int irecDataIndex, Color b);

    public void setActionB(int n, String s) {
    }

    public void setActionC(int n, String s) {
    }

    public boolean getC(int n) {
        return false;
    }

    public void setC(int n, boolean b) {
    }

    public String getT(int n) {
        return null;
    }

    public void setT(int n, String s) {
    }

    public AbstractButton getVisibleButtonB(int index) {
        return null;
    }

    public AbstractButton getVisibleButtonC(int index) {
        return null;
    }

    public int indexOfButtonC(AbstractButton ac) {
        return -1;
    }

    public int indexOfButtonB(AbstractButton ac) {
        return -1;
    }

    public void unsetWinmode(int icell, MolPainter target, double defscale) {
    }

    protected void setVisibleCell(int i) {
    }

    public void setVisibleCanvas(MolPainterCommon target, int i2, int n) {
    }

    ////////////////////////////////////////////////////////////
    // debugging, misc

    /**
     * Visualize all cells.
     */
    protected abstract void visibleCells(boolean v);

    protected void mouseReleasedOver(MolButton b) {
    }

    protected abstract void keyPressed(int keyCode);

    ////////////////////////////////////////////////////////////
    // Scrollpane ViewPort handling

    public abstract int getTopLeft();

    public abstract void setTopLeft(int i2);

    public void setVerticalScrollBarMaximum(int i1) {
    }

    public abstract void setScrollBarsValue(int hval, int vval);

    public abstract int getScrollBarRowIncrement();

    public abstract int[] getScrollBarsMax();

    public abstract void setScrollBarsMax(int hmax, int vmax);

    /**
     * A new {-1, -1} array is built on each call, so a caller may modify it. The values mean no
     * horizontal or vertical limit is known.
     */
    public int[] getScrollBarsMin() {
        int[] value = {-1, -1};
        return value;
    }

    public int[] getScrollBarsValue() {
        int[] value = {-1, -1};
        return value;
    }

    public abstract boolean setSelectedCellIndex(int state);

    public abstract void unselectMoleculeCell(int state);

    public abstract int molCellIndexFromCellIndex(int p);

    public abstract int recordIndexFromCellIndex(int icell);

    public abstract int recordIndexFromMolCellIndex(int iMolCell);

    public abstract String fieldKeyFromMolCellIndex(int iMolCell);

    public abstract int rowFromRecordIndex(int irec);

    public int getCellCount() {
        // The default reports no cells, for subclasses that do not count them.
        return 0;
    }

    /**
     * -1 signals that no best scale was computed for the cell and mode.
     */
    public double getBestTabScale(int iCell, int mode) {
        return -1;
    }

    /**
     * Detaches the canvas from the listeners it registered; the canvas must not be null.
     */
    protected static void destroyViewCanvas(ViewCanvas v) {
        v.removeFromListeners();
    }

    /**
     * Acts only on "windowClosing" events fired by the panel itself. The new value's text carries
     * a record number after a fixed prefix: "sketchInView5" marks record 5 fixed in storage. A
     * suffix that is not a number is swallowed by the catch, and a negative number is ignored, so
     * no record is fixed in either case.
     */
    protected void handlePropertyChange(PropertyChangeEvent ev, final Component vpan) {
        String name = ev.getPropertyName();

        Object val = ev.getNewValue();
        if ((ev.getSource() == vpan) && name.equals("windowClosing")) {
            int fixk = -1;
            String sval = val.toString();
            try {
                if (sval.startsWith("sketchInView")) {
                    // The prefix "sketchInView" is 12 characters long, so the substring starts
                    // right at the number.
                    fixk = Integer.parseInt(sval.substring(12));
                }
                // import mode in sketch dialog
                else if (sval.startsWith("EditMolfileFrame-import")) {
                    // The prefix "EditMolfileFrame-import" is 23 characters long.
                    fixk = Integer.parseInt(sval.substring(23));
                }

                if (fixk >= 0) {
                    getStorage().setFixed(fixk);
                }
            } catch (NumberFormatException error) {

            }

        }
    }

    public abstract boolean hasVerticalScrollbar();

    /**
     * Passes the record index, document, field key and refresh mode unchanged to the filler, which
     * does the actual cell update.
     */
    protected void updateCell(int irecDataIndex, MDocument doc, String key, int refresh) {
        cellFiller.fillCellInViewApp(irecDataIndex, doc, key, refresh);
    }

    /**
     * A hook that does nothing by default, for subclasses whose columns accept cell editors.
     */
    public void addCellEditorToColumn(int column) {
    }
}
