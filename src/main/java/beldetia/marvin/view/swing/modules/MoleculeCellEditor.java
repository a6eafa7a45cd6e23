/*
 * Lets a table cell holding a molecule document be edited in place by a view canvas. When editing
 * starts, the table position is mapped to the view handler's molecule cell, whose stored center
 * and painter are reused or created. When editing stops, the canvas center is written back. The
 * editor also draws the grid lines over its own area and keeps its own list of cell editor
 * listeners for stop and cancel events.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

public class MoleculeCellEditor extends ViewCanvas implements TableCellEditor {

    private SplittedTable splittedTable;
    private EventListenerList listenerList = new EventListenerList();
    /**
     * One event, created once, is passed to every listener.
     */
    private ChangeEvent changeEvent = new ChangeEvent(this);
    private Color gridColor;
    private boolean inLastColumn = false;
    
    public MoleculeCellEditor(ViewPanel v, SplittedTable t) {
	super(v);
	splittedTable = t;
    }

    /**
     * Draws the bottom grid line over the canvas content, and the right line only when the cell is
     * in the last column.
     */
    public void paint(Graphics g) {
	Dimension sz = getSize();
	super.paint(g);
	g.setColor(gridColor);
	g.drawLine(0, sz.height - 1, sz.width - 1, sz.height - 1);
	if (inLastColumn) {
	    g.drawLine(sz.width - 1, 0, sz.width - 1, sz.height - 1);
	}
    }
    
    public void addCellEditorListener(CellEditorListener listener) {
        listenerList.add(CellEditorListener.class, listener);
    }

    public void removeCellEditorListener(CellEditorListener listener) {
        listenerList.remove(CellEditorListener.class, listener);
    }

    /**
     * Notify all listeners that have registered interest for
     * notification on this event type.
     * @see EventListenerList
     */
    protected void fireEditingStopped() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners first to last, notifying
        // those that are interested in this event
        for (int i = 0; i< listeners.length; i++) {
            // The listener array alternates class and listener, so each listener sits in the entry
            // after its class.
            if (listeners[i] == CellEditorListener.class) {
                CellEditorListener listener = (CellEditorListener) listeners[i+1];
                listener.editingStopped(changeEvent);
            }
        }
    }

    protected void fireEditingCanceled() {
        Object[] listeners = listenerList.getListenerList();
        for (int i = 0; i< listeners.length; i++) {
            if (listeners[i] == CellEditorListener.class) {
                CellEditorListener listener = (CellEditorListener) listeners[i+1];
                listener.editingCanceled(changeEvent);
            }
        }
    }

    public void cancelCellEditing() {
	fireEditingCanceled();
    }

    /**
     * Listeners are told first; then the canvas's current center is stored for its cell, and
     * getTableCellEditorComponent restores it on the next edit. Stopping never refuses.
     */
    public boolean stopCellEditing() {
	fireEditingStopped();
	ViewHandler h = viewPanel.getViewHandler();
	h.setMolCenter(getCellIndex(), getCenter());
	return true;
    }

    public boolean isCellEditable(EventObject event) {
	return true;
    }

    /**
     * Returning false keeps the start of editing from changing the table selection.
     */
    public boolean shouldSelectCell(EventObject event) {
	return false;
    }

    public Object getCellEditorValue() {
	return getDocument();
    }

    /**
     * Maps the table position to a flat cell index: row times total columns, plus the part's start
     * column, plus the model column. For example, row 2 of a part starting at column 3, with 5
     * columns in all and model column 1, gives 2*5+3+1 = 14.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int colIndex) {
	int col = colIndex;

	int part = splittedTable.getPartIndex(table);
	
	col = table.getColumnModel().getColumn(col).getModelIndex();
	int ncols = splittedTable.getColumnCount();
	int i =  rowIndex * ncols + splittedTable.getStartColumn(part) + col;
	MDocument doc = value instanceof MDocument ? (MDocument)value : null;
	initCellRendering();

	ViewHandler h = viewPanel.getViewHandler();
            
	// The flat index is converted to the handler's molecule cell, which keys the center, painter
	// and frame.
	int icell = h.molCellIndexFromCellIndex(i);
	setCenter(h.getMolCenter(icell));
	    
	MolPainter painter = h.getMolPainter(icell);
	// A painter is made only when the cell has none, and it is stored in the handler for later
	// edits.
	if (painter == null) {
	    painter = viewPanel.createMolPainter(doc);
	    h.setMolPainter(icell, painter);
	}
	viewPanel.setSelectedCellIndex(icell);
	viewPanel.setWinmode(0, icell);
	// Editing is disabled while the handler has a frame for that cell.
	setEnabled(h.getFrame(icell) == null);
	setDocument(doc, painter, icell);
	gridColor = table.getGridColor();
	// Remembered for paint, which then draws the right border too.
	inLastColumn = (col == table.getColumnCount() - 1);
	    
	return this;
    }

}
