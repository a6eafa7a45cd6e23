/*
 * A JTable whose columns take per-column default widths, with non-fixed columns stretched so the
 * row fills the visible width of an attached scroll pane. Dragging a cell border in the table body
 * resizes a column or a row. Presses and moves on the left edge are passed to a ResizableTable in
 * the scroll pane placed just before this one in the same parent container. Row and column
 * selection survive model changes, and helpers read or set the first and last visible row and the
 * leftmost column. Call setJScrollPane so that the visible width comes from the viewport and width
 * changes trigger rescaling.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.freehep.graphicsio.pdf.PDFGraphics2D;

public class ResizableTable extends JTable implements ComponentListener {

	/**
	 * A column with this flag keeps its default width and is left out of stretching.
	 */
	public static final int COL_FIXED_WIDTH = 0x01;
	
	/**
	 * Selectors for sizeColumns and calcRowWidth; ALL_COLUMNS is the two bits together.
	 */
	private static final int FIX_COLUMNS = 0x01;
	private static final int NONFIX_COLUMNS = 0x02;
	private static final int ALL_COLUMNS = 0x03;

	private static Cursor rowResizeCursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
	private static Cursor columnResizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

	/**
	 * Last cursor set that is not a resize cursor; it is restored when the pointer leaves a
	 * border.
	 */
	private Cursor nonResizeCursor = null; 
	/**
	 * Set while the pointer hovers over a border, not only while dragging; changeSelection and
	 * editCellAt do nothing while either flag is true.
	 */
	private boolean resizingAColumn = false;
	private boolean resizingARow = false;

	/**
	 * These arrays grow on demand; an index past the end reads as no flags or no width.
	 */
	private int[] columnFlags = new int[1];
	private int[] defaultColumnWidths = new int[1];
	/**
	 * Fallback for any column without a positive default width of its own.
	 */
	private int defaultColumnWidth = 75;
	
	private JScrollPane scrollPane = null;
	/**
	 * Last seen scroll pane width; 0 means columns have not yet been sized against it.
	 */
	private int scrollPaneWidth = 0;

	/**
	 * Kept so a table to the right can call this table's resizer directly with forwarded events.
	 */
	private ColumnResizer columnResizer;

	public ResizableTable(TableModel dm) {
		super(dm);
		
		nonResizeCursor = getCursor();
		columnResizer = new ColumnResizer();

		// The row resizer registers itself as a listener in its constructor, so no reference is
		// needed.
		new RowResizer();

		setShowGrid(false);
		
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent ev) {
				// Runs only on the first resize of the table itself; later width changes arrive
				// through the scroll pane listener. A width of 0 comes back only when the fallback
				// width is 0, and that column is left untouched.
				if (ev.getSource() != ResizableTable.this || defaultColumnWidthsSet) {
					return;
				}
				defaultColumnWidthsSet = true;
				TableColumnModel tcm = getColumnModel();
				for (int col = 0; col < tcm.getColumnCount(); col++) {
					TableColumn tc = tcm.getColumn(col);
					int w = getDefaultColumnWidth(col);
					if (w != 0) {
						tc.setWidth(w);
						tc.setPreferredWidth(w);
					}
				}
			}
		});
		
	}

	public int getColumnFlags(int col) {
		return col < columnFlags.length ? columnFlags[col] : 0;
	}

	public void setColumnFlags(int col, int f) {
		if (col >= columnFlags.length) {
			int[] tmp = new int[col+1];
			System.arraycopy(columnFlags, 0, tmp, 0, columnFlags.length);
			columnFlags = tmp;
		}
		columnFlags[col] = f;
	}

	public int getDefaultColumnWidth(int col) {
		// Unset, zero or negative entries fall back to defaultColumnWidth.
		int w = col < defaultColumnWidths.length ? defaultColumnWidths[col] : -1;
		return w > 0 ? w : defaultColumnWidth;
	}

	public void setDefaultColumnWidth(int col, int w) {
		if (col >= defaultColumnWidths.length) {
			int[] tmp = new int[col+1];
			System.arraycopy(defaultColumnWidths, 0, tmp, 0, defaultColumnWidths.length);
			defaultColumnWidths = tmp;
		}
		defaultColumnWidths[col] = w;
	}

	public void setDefaultColumnWidth(int w) {
		defaultColumnWidth = w;
	}

	/**
	 * Fixed columns get their default width. Non-fixed ones are scaled by (space left after fixed
	 * columns) / (sum of non-fixed defaults), rounded up, and never shrink below the default.
	 * Example: 400 px to fill, non-fixed defaults summing to 300, a column of 100 gives
	 * (40000+299)/300 = 134.
	 */
	public int getPreferredColumnWidth(int col) {
		int totalw = getVisibleWidth();
		if ((getColumnFlags(col) & COL_FIXED_WIDTH) != 0) {
			int w = getDefaultColumnWidth(col);
			return w;
		}
		int width_to_fill = totalw - calcRowWidth(FIX_COLUMNS);
		int nonfixw = calcRowWidth(NONFIX_COLUMNS);
		int w = getDefaultColumnWidth(col);
		if (width_to_fill <= nonfixw) {
			return w;
		}
		int w2 = (w * width_to_fill + nonfixw-1) / nonfixw;
		return w2;
	}

	/**
	 * Smallest positive default width; Integer.MAX_VALUE when no column has one.
	 */
	public int getPreferredHorizontalScrollUnitIncrement() {
		int ncols = getColumnModel().getColumnCount();
		int minw = Integer.MAX_VALUE;
		for (int i = 0; i < ncols; i++) {
			int w = getDefaultColumnWidth(i);
			if (w < minw && w > 0) {
				minw = w;
			}
		}
		return minw;
	}
	
	/**
	 * The table listens to the pane's size. Recording the current width means a first event with
	 * an unchanged width causes no rescale.
	 */
	public void setJScrollPane(JScrollPane pane) {
		if (scrollPane != null) {
			scrollPane.removeComponentListener(this);
		}
		scrollPane = pane;
		if (pane != null) {
			pane.addComponentListener(this);
			scrollPaneWidth = pane.getSize().width;
		}
	}

    public void doLayout() {
    	// Only lays out child components; column widths are not adjusted here.
        LayoutManager l = getLayout();
        if (l != null) {
        	l.layoutContainer(this);
        }
    }

	/**
	 * During construction the size is still 0, and the first componentResized applies the widths
	 * instead.
	 */
	public void createDefaultColumnsFromModel() {
		super.createDefaultColumnsFromModel();
		Dimension sz = getSize();
		// Size the columns once the table has a size
		if (sz.width != 0) {
			sizeColumns(ALL_COLUMNS);
		}
	}

	public void tableChanged(TableModelEvent ev) {
		// super.tableChanged(ev) resets the selection; remember the row and column
		// selection here and restore it afterwards.
    	ListSelectionModel sm = getSelectionModel();
    	ListSelectionModel tcmsm = getColumnModel().getSelectionModel();
        int[] tcmSelected = getSelectedColumns();
        int tcmAnchorIndex = tcmsm.getAnchorSelectionIndex();
        int tcmLeadIndex = tcmsm.getLeadSelectionIndex();
        int anchorIndex = sm.getAnchorSelectionIndex();
        int leadIndex = sm.getLeadSelectionIndex();
        int[] selected = getSelectedRows();

        super.tableChanged(ev);

    	// Each selected index is restored on its own, then the model's own anchor and lead.
        restoreSelection(sm, selected, anchorIndex, leadIndex);
        restoreSelection(tcmsm, tcmSelected, tcmAnchorIndex, tcmLeadIndex);
    }

	/**
	 * Each index is added as its own one-item interval. moveLeadSelectionIndex moves the lead
	 * without changing the selection, whereas setLeadSelectionIndex can change the selection
	 * between anchor and lead.
	 */
	private static void restoreSelection(ListSelectionModel m, int[] sel, int anchor, int lead) {
		m.clearSelection();
		for (int i : sel) {
			m.addSelectionInterval(i, i);
		}
		m.setAnchorSelectionIndex(anchor);
		if (m instanceof DefaultListSelectionModel) {
			((DefaultListSelectionModel) m).moveLeadSelectionIndex(lead);
		} else {
			m.setLeadSelectionIndex(lead);
		}
	}

	/**
	 * Only editors set on a column itself are reached; columns using class-based default editors
	 * return null here.
	 */
	void cancelEditing() {
		TableColumnModel tcmodel = getColumnModel();
		for (int i = 0; i < tcmodel.getColumnCount(); i++) {
			TableColumn tc = tcmodel.getColumn(i);
			TableCellEditor tced = tc.getCellEditor();
			if (tced != null) {
				tced.cancelCellEditing();
			}
		}
	}

	/**
	 * Set by the table's first componentResized so that the default widths are applied only once.
	 */
	private boolean defaultColumnWidthsSet = false;
	/**
	 * Columns are stretched only when there is a single column or when the defaults of all columns
	 * add up to less than the visible width. Otherwise each selected column gets its plain default
	 * width.
	 */
	private void sizeColumns(int colflags) {
		
		int visibleWidth = getVisibleWidth();

		TableColumnModel tcmodel = getColumnModel();
		int ncols = tcmodel.getColumnCount();
		
		boolean rescale = ncols == 1 || calcRowWidth(ALL_COLUMNS) < visibleWidth;

		for (int col = 0; col < ncols; col++) {
			boolean fix = (getColumnFlags(col) & COL_FIXED_WIDTH) != 0;
			// A column is included when its kind, fixed or non-fixed, has its bit set in colflags.
			if (!(fix && (colflags & FIX_COLUMNS) != 0 || !fix && (colflags & NONFIX_COLUMNS) != 0)) {
				continue;
			}
			TableColumn tc = tcmodel.getColumn(col);
			int w = rescale ? getPreferredColumnWidth(col) : getDefaultColumnWidth(col);
			tc.setWidth(w);
	        tc.setPreferredWidth(w);
		}
	}
	
	/**
	 * The viewport's bounds are used instead of the table's own size, because the table can be
	 * wider than what is shown.
	 */
	private int getVisibleWidth() {
		if (scrollPane != null) {
			Rectangle r = scrollPane.getViewportBorderBounds();
			return r.width;
		}
		Dimension d = getSize();
		return d.width;
	}

	private int getVisibleHeight() {
		if (scrollPane != null) {
			Rectangle r = scrollPane.getViewportBorderBounds();
			return r.height;
		}
		Dimension d = getSize();
		return d.height;
	}

	/**
	 * Sums default widths rather than current widths, so widths dragged by the user do not change
	 * the stretching ratio.
	 */
	private int calcRowWidth(int colflags) {
		int ncols = getColumnModel().getColumnCount();
		int totalw = 0;
		for (int i = 0; i < ncols; i++) {
			boolean fix = (getColumnFlags(i) & COL_FIXED_WIDTH) != 0;
			if ( !(fix && (colflags & FIX_COLUMNS) != 0  || !fix && (colflags & NONFIX_COLUMNS) != 0)) {
				continue;
			}
			totalw += getDefaultColumnWidth(i);
		}
		return totalw;
	}

	/**
	 * Resize cursors are not recorded, so nonResizeCursor stays what it was before hovering began.
	 */
	public void setCursor(Cursor c) {
		super.setCursor(c);
		if (c != rowResizeCursor && c != columnResizeCursor) {
			nonResizeCursor = c;
		}
	}
	
	/**
	 * Works on the table body, not the header, but keeps the dragged column in the header's
	 * resizingColumn. That lets a table to the right check and drive the state through forwarded
	 * events.
	 */
	public class ColumnResizer extends MouseInputAdapter {

		/**
		 * In left-to-right order this is the press x minus the column width, so the border follows
		 * the pointer. Example: pressing at x 230 on an 80 px column gives 150, and dragging to
		 * 250 gives width 100.
		 */
		private int mouseXOffset;

		public ColumnResizer() {
			addMouseListener(this);
			addMouseMotionListener(this);
		} 

		private boolean canResize(TableColumn column) {
			return (column != null) && getTableHeader().getResizingAllowed() && column.getResizable();
		}

		private int getResizingColumnIndex(Point p) {
			// To handle the right side of the last column.
			return getResizingColumnIndex(p, columnAtPoint2(p));
		}

		/**
		 * Returns Integer.MIN_VALUE unless p lies within 3 px of a vertical cell border. Near the
		 * left border it returns column-1, so the left edge of column 0 yields -1, which callers
		 * treat as the right border of the table to the left. Example: a cell at x 0..100 shrinks
		 * to 3..97, and p.x 1 lies left of midpoint 50.
		 */
		private int getResizingColumnIndex(Point p, int column) {
			if (column == -1) {
				return Integer.MIN_VALUE;
			}
			int row = rowAtPoint(p);
			if (row == -1) {
				return Integer.MIN_VALUE;
			}
			Rectangle r = getCellRect(row, column, true);
			r.grow(-3, 0);
			if (r.contains(p)) {
				return Integer.MIN_VALUE;
			}
			int midPoint = r.x + r.width/2;
			JTableHeader h = getTableHeader();
			int columnIndex;
			if (h.getComponentOrientation().isLeftToRight()) {
				columnIndex = (p.x < midPoint) ? column - 1 : column;
			}
			else {
				columnIndex = (p.x < midPoint) ? column : column - 1;
			}
			return columnIndex;
		}

		@Override
		public void mousePressed(MouseEvent ev) {
			JTableHeader h = getTableHeader();
			// Clears any drag or resize state left over from an earlier gesture.
			h.setDraggedColumn(null);
			h.setResizingColumn(null);
			h.setDraggedDistance(0);

			Point p = ev.getPoint();

			// First find which column was hit
			int index = columnAtPoint2(p);
			if (index == -1) {
				return;
			}
			// columnAtPoint2 reports the column count for points past the last column; treating
			// that as the last column lets its right border be grabbed.
			if (index == getColumnCount()) {
				index = getColumnCount()-1;
			}

			// The 3 pixels at the cell borders are for resizing
			int rescol = getResizingColumnIndex(p, index);
			if (rescol >= 0) {
				TableColumn restc = h.getColumnModel().getColumn(rescol);
				if (!canResize(restc)) {
					return;
				}
				h.setResizingColumn(restc);
				int w = restc.getWidth();
				if (h.getComponentOrientation().isLeftToRight()) {
					// Right-to-left widths grow as x falls, so the offset is press x plus width.
					mouseXOffset = p.x - w;
				} else {
					mouseXOffset = p.x + w;
				}
			} else if (rescol == -1) {
				// Forward to the table on the left
				Point loc = new Point(0, 0);
				// loc comes back as the other table's origin minus this one's, and retargetEvent
				// subtracts it to turn the point into that table's coordinates.
				ResizableTable t = getLeftResizableTable(loc);
				if (t != null) {
					MouseEvent ev2 = retargetEvent(ev, t, loc);
					t.columnResizer.mousePressed(ev2);
				}
			}
		}

		@Override
		public void mouseMoved(MouseEvent ev) {
			int i = getResizingColumnIndex(ev.getPoint());
			// An index equal to the column count (past the last column) is not shown as resizable
			// when hovering.
			if (i >= getColumnCount()) {
				if (resizingAColumn) {
					resizingAColumn = false;
					setCursor(nonResizeCursor);
				}
			} else if (i >= 0) {
				// this is when you hover the separators between columns
				if (!resizingAColumn) {
					resizingAColumn = true;
					setCursor(columnResizeCursor);
				}
			} else if (i == -1) {
				Point loc = new Point(0, 0);
				ResizableTable t = getLeftResizableTable(loc);
				if (t != null) {
					MouseEvent ev2 = retargetEvent(ev, t, loc);
					t.columnResizer.mouseMoved(ev2);
				}
				if (!resizingAColumn) {
					resizingAColumn = true;
					setCursor(columnResizeCursor);
				}
			} else {
				if (resizingAColumn) {
					resizingAColumn = false;
					setCursor(nonResizeCursor);
				}
			}
		}

		@Override
		public void mouseDragged(MouseEvent ev) {
			int mouseX = ev.getX();
	
			JTableHeader h = getTableHeader();
			TableColumn resizingColumn = h.getResizingColumn();
			boolean headerLeftToRight = h.getComponentOrientation().isLeftToRight();
	
			// Set by mousePressed, directly or through a press forwarded from the table on the
			// right.
			if (resizingColumn != null) {
				// ADJUSTING the size of this resizingColumn:
				int oldWidth = resizingColumn.getWidth();
				int newWidth;
				if (headerLeftToRight) {
					newWidth = mouseX - mouseXOffset;
				} else {
					newWidth = mouseXOffset - mouseX;
				}
				// Only the current width changes; the preferred width and default width stay as
				// they were.
				resizingColumn.setWidth(newWidth);

				if (h.getParent() == null) return;
				Container container;
				if ((container = h.getParent().getParent()) == null || !(container instanceof JScrollPane)) {
					return;
				}
				// With both header and scroll pane right-to-left, the table grows by the width
				// change and the view scrolls so the dragged border stays under the pointer.
				if (!container.getComponentOrientation().isLeftToRight() && !headerLeftToRight) {
					JViewport viewport = ((JScrollPane) container).getViewport();
					int viewportWidth = viewport.getWidth();
					int diff = newWidth - oldWidth;
					int newHeaderWidth = getWidth() + diff;

					/* Resize a table */
					Dimension tableSize = getSize();
					tableSize.width += diff;
					setSize(tableSize);

					/* If the table got wider than the viewport, scroll the view */
					if ((newHeaderWidth >= viewportWidth) && (getAutoResizeMode() == AUTO_RESIZE_OFF)) {
						Point p = viewport.getViewPosition();
						// The new view x is clamped between 0 and the amount by which the table
						// exceeds the viewport.
						p.x = Math.max(0, Math.min(newHeaderWidth - viewportWidth, p.x + diff));
						viewport.setViewPosition(p);
	
						/* Update the original X offset value */
						mouseXOffset += diff;
					}
				}
			} else {
				// Forward to the table on the left if it is resizing a column
				Point loc = new Point(0, 0);
				ResizableTable t = getLeftResizableTable(loc);
				if (t != null) {
					JTableHeader hh = t.getTableHeader();
					// A drag is forwarded only while the left table is already resizing one of its
					// columns.
					if (hh.getResizingColumn() != null) {
						MouseEvent ev2 = retargetEvent(ev, t, loc);
						t.columnResizer.mouseDragged(ev2);
					}
				}
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			JTableHeader h = getTableHeader();
			if (h.getResizingColumn() != null) {
				h.setResizingColumn(null);
			} else {
				Point loc = new Point(0, 0);
				ResizableTable t = getLeftResizableTable(loc);
				if (t != null) {
					JTableHeader hh = t.getTableHeader();
					hh.setResizingColumn(null);
				}
			}
			h.setDraggedColumn(null);
		}
	}

	//////////////////////////////////////////////////////////////////
	// Code for row resizing
	/////////////////////////////////////////////////////////////////

	private class RowResizer extends MouseInputAdapter {

		/**
		 * Height of the row at press time; drag distances are added to it.
		 */
		private int origRowHeight;
		private int mouseYOffset;
		/**
		 * -1 when the press was not on a horizontal border, and also for the top edge of row 0,
		 * since getResizingRow returns row-1 there.
		 */
		private int resizingRow;
		/**
		 * Last positive height applied during a drag; 0 until the first drag.
		 */
		private int lastRowHeightValue = 0;

		public RowResizer() {
			addMouseListener(this);
			addMouseMotionListener(this);
		} 

		private int getResizingRow(Point p) {
			return getResizingRow(p, rowAtPoint(p));
		}

		/**
		 * Same 3 px border test as for columns, applied vertically.
		 */
		private int getResizingRow(Point p, int row) {
			if (row == -1) return -1;
			int col = columnAtPoint(p);
			if (col == -1) return -1;
			Rectangle r = getCellRect(row, col, true);
			r.grow(0, -3);
			if (r.contains(p)) return -1;
			int midPoint = r.y + r.height/2;
			int rowIndex = (p.y < midPoint) ? row - 1 : row;
			return rowIndex;
		}

		@Override
		public void mousePressed(MouseEvent ev) {
			Point p = ev.getPoint();
			resizingRow = getResizingRow(p);
			origRowHeight = getRowHeight(resizingRow);
			mouseYOffset = p.y;
		}

		@Override
		public void mouseMoved(MouseEvent ev) {
			int row = getResizingRow(ev.getPoint());
			if (row >= 0 && !resizingARow) {
				resizingARow = true;
				setCursor(rowResizeCursor);
			} else if (row < 0 && resizingARow) {
				resizingARow = false;
				setCursor(nonResizeCursor);
			}
		}

		@Override
		public void mouseDragged(MouseEvent ev) {
			int mouseY = ev.getY();
			int row = resizingRow;
			if (row >= 0) {
				// Adjust the height of the resizing row
				int delta = mouseY - mouseYOffset;
				// Example: a 16 px row pressed at y 100 and dragged to y 108 becomes 24 px.
				// Heights of 0 or less are ignored.
				int newHeight = origRowHeight + delta;
				if (newHeight > 0) {
					setRowHeight(row, newHeight);
					lastRowHeightValue = newHeight;
				}
			}
		}

		@Override
		public void mouseReleased(MouseEvent ev) {
			int row = resizingRow;
			if (row >= 0) {
				int topRow = getTopRow();
				int h0 = getRowHeight();
				int h = lastRowHeightValue;
				if (h < 1) {
					return;
				}
				// The last dragged height is applied to every row through the uniform row height,
				// replacing the per-row heights set during the drag.
				setRowHeight(h);
				// Keeps the resized row roughly where it was on screen. Example: top row 10, row
				// 14, old height 16, new 32 gives y0 = 80, delta 2 and new top row 12.
				int delta0 = row + 1 - topRow;
				int y0 = delta0 * h0;
				
				int delta = y0 / h;
				int newTopRow = (delta > 0) ? row - delta : topRow;
				setTopRow(newTopRow);
			}
		}
	}

	/**
	 * For points right of the last column, inside the table's height and at x > 0, returns the
	 * column count instead of -1.
	 */
	private int columnAtPoint2(Point p) {
		int i = super.columnAtPoint(p);
		if (i == -1 && p.x > 0 && p.y > 0 && p.y < getHeight()) {
			i = getColumnCount();
		}
		return i;
	}

	/**
	 * Assumes a uniform row height. Example: scroll value 100 with 16 px rows gives row 6.
	 */
	int getTopRow() {
		JScrollPane pane = scrollPane;
		JScrollBar bar = pane != null ? pane.getVerticalScrollBar() : null;
		if (bar != null) {
			int unit = getRowHeight();
			return  bar.getValue() / unit;
		}
		return 0;
	}

	void setTopRow(final int row) {
		JScrollPane pane = scrollPane;
		final JScrollBar bar = pane != null ? pane.getVerticalScrollBar() : null;
		if (bar != null) {
			int unit = getRowHeight();
			final int y = row * unit;
			// A scroll bar that has not been laid out yet gets the value on its next resize, and
			// the listener removes itself after one use.
			if (bar.isValid()) {
				bar.setValue(y);
			} else {
				bar.addComponentListener(new ComponentAdapter() {
					public void componentResized(ComponentEvent e) {
						bar.removeComponentListener(this);
						bar.setValue(y);
					}
				});
			}
		}
	}

	int getBottomRow() {
		JScrollPane pane = scrollPane;
		JScrollBar bar = pane != null ? pane.getVerticalScrollBar() : null;
		if (bar != null) {
			int h = getVisibleHeight();
			int unit = getRowHeight();
			// Rounds up so a partly shown row counts. Example: value 100, visible 200, 16 px rows
			// gives (100+200+15)/16 = 19.
			return (bar.getValue() + h + unit - 1) / unit;
		}
		return getRowCount()-1;
	}

	void setBottomRow(final int row) {
		JScrollPane pane = scrollPane;
		final JScrollBar bar = pane != null ? pane.getVerticalScrollBar() : null;
		if (bar != null) {
			int unit = getRowHeight();
			int h = getVisibleHeight();
			// Scrolls so the row's bottom meets the viewport's bottom, clamped at 0. Example: row
			// 19, 16 px rows and 200 px visible gives 120.
			int y = (row+1) * unit - h;
			if (y < 0) {
				y = 0;
			}
			if (bar.isValid()) {
				bar.setValue(y);
			} else {
				final int yy = y;
				bar.addComponentListener(new ComponentAdapter() {
					public void componentResized(ComponentEvent e) {
						bar.removeComponentListener(this);
						bar.setValue(yy);
					}
				});
			}
		}
	}

	int getLeftColumn() {
		JScrollPane pane = scrollPane;
		JScrollBar bar = pane != null ? pane.getHorizontalScrollBar() : null;
		if (bar != null) {
			int x = bar.getValue();
			TableColumnModel tcm = getColumnModel();
			int ncols = tcm.getColumnCount();
			int x0 = 0;
			for (int i = 0; i < ncols; i++) {
				TableColumn tc = tcm.getColumn(i);
				int x1 = x0 + tc.getWidth();
				// A scroll position in the left half of column i returns i, and one in the right
				// half returns i+1. Example: two 100 px columns with x 30 gives 0 and x 60 gives
				// 1; past all columns gives 0.
				if (x < (x0+x1)/2) {
					if (x >= x0) {
						return i;
					}
				} else if (x < x1) {
					return i+1;
				}
				x0 = x1;
			}
		}
		return 0;
	}

	void setLeftColumn(int col) {
		JScrollPane pane = scrollPane;
		JScrollBar bar = pane != null ? pane.getHorizontalScrollBar() : null;
		if (bar != null) {
			TableColumnModel tcm = getColumnModel();
			int x = 0;
			// The target x is the sum of the current widths of the columns before col.
			for (int i = 0; i < col; i++) {
				TableColumn tc = tcm.getColumn(i);
				x += tc.getWidth();
			}
			if (bar.isValid()) {
				bar.setValue(x);
			} else {
				final int xx = x;
				bar.addComponentListener(new ComponentAdapter() {
					public void componentResized(ComponentEvent e) {
						bar.removeComponentListener(this);
						bar.setValue(xx);
					}
				});
			}
		}
	}

	public void changeSelection(int row, int col, boolean toggle, boolean extend) {
		// No selection change while a row or column is being resized
		if (resizingARow || resizingAColumn) { return; }
		super.changeSelection(row, col, toggle, extend);
		int rows = getRowCount();
		// A row past the end selects the last row and scrolls the vertical bar to its largest
		// value.
		if (row >= rows) {
			super.changeSelection(rows-1, col, toggle, extend);
			JScrollBar bar = scrollPane != null ? scrollPane.getVerticalScrollBar() : null;
			if (bar != null) {
				int vscrH = bar.getVisibleAmount();
				int vscrMax = bar.getMaximum() - vscrH;
				bar.setValue(vscrMax);
			}
		}
	}

	public boolean editCellAt(int row, int col, EventObject e) {
		return !(resizingARow || resizingAColumn) && super.editCellAt(row, col, e);
	}
	
	public void componentResized(ComponentEvent ev) {
		// When the JScrollPane changes its width, the non-fixed columns are
		// rescaled to the visible area.
		int w = scrollPane != null ? scrollPane.getSize().width : 0;
		// Only width changes of the attached scroll pane count. The first sizing after a width of
		// 0 sets every column, and later ones only the non-fixed columns.
		if (ev.getSource() == scrollPane && w != scrollPaneWidth) {
			sizeColumns(scrollPaneWidth == 0 ? ALL_COLUMNS : NONFIX_COLUMNS);
			scrollPaneWidth = w;
		}
	}

	public void componentMoved(ComponentEvent ev) {
	}

	public void componentShown(ComponentEvent ev) {
	}

	public void componentHidden(ComponentEvent ev) {
	}

	private MouseEvent retargetEvent(MouseEvent e, ResizableTable t, Point loc) {
		// Source and coordinates change; the other fields, including the old-style modifiers, are
		// copied.
		return new MouseEvent(t, e.getID(), e.getWhen(), e.getModifiers(),  e.getX()-loc.x, e.getY()-loc.y, e.getClickCount(), e.isPopupTrigger(), e.getButton());
	}

	/**
	 * Expects the chain table → viewport → scroll pane → panel. The table to the left is the view
	 * inside the panel's component just before this scroll pane. Returns null when this pane is
	 * the panel's first child or not found, or when that sibling is not a scroll pane or holds no
	 * ResizableTable.
	 */
	private ResizableTable getLeftResizableTable(Point loc) {
		Container scrp = getParent().getParent();
		if (!(scrp instanceof JScrollPane)) { return null; }
		Container panel = scrp.getParent();
		if (panel == null) { return null; }
		// Subtracts this table's origin in panel coordinates; the view's x inside the viewport
		// carries the scroll offset.
		loc.x -= (scrp.getX() + getParent().getX() + getX());
		loc.y -= (scrp.getY() + getParent().getY() + getY());

		int i;
		for (i = panel.getComponentCount() - 1; i >= 0 && panel.getComponent(i) != scrp; i--);
		if (i <= 0) { return null; }
		Component c = panel.getComponent(i-1);
		if ( !(c instanceof JScrollPane)) { return null; }
		scrp = (Container) c;
		c = scrp.getComponent(0);
		loc.x += (scrp.getX()+c.getX());
		loc.y += (scrp.getY()+c.getY());
		if (c instanceof Container) {
			Container cont = (Container) c;
			if (cont.getComponentCount() != 0) {
				c = ((Container) c).getComponent(0);
				loc.x += c.getX();
				loc.y += c.getY();
			}
		}
		return (c instanceof ResizableTable) ? (ResizableTable) c : null;
	}

	protected void paintComponent(Graphics graphics) {
		// FreeHEP PDF output and empty tables get the standard painting.
		if (getRowCount() <= 0 || getColumnCount() <= 0 || graphics instanceof PDFGraphics2D) {
			super.paintComponent(graphics);
			return;
		}
		// The painted area is limited to the rectangle covering all cells. When that cuts the clip
		// and the table is opaque, the whole area is first filled with the background.
		Rectangle r = getCellRect(getRowCount()-1, getColumnCount()-1, true);
		Rectangle size = new Rectangle(0, 0, r.x + r.width, r.y + r.height);
		Rectangle currentClip = graphics.getClipBounds();
		Rectangle newClip = currentClip.intersection(size);
        Graphics g = graphics.create();
        if (!(currentClip.equals(newClip))) {
        	if (isOpaque()) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
        	}
        	g.setClip(newClip); 
        }
        super.paintComponent(g);
        g.dispose();
	}
}
