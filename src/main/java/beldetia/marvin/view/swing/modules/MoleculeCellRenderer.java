/*
 * Renders each cell of a split table by turning the table row and column into a molecule cell
 * index, then setting up a ViewCanvas with that cell's document, painter, center and focus
 * background. One shared canvas is reused for every cell that is not animated, so each render call
 * fully reconfigures it. Cells marked through setAnimated get their own canvas, kept in a map
 * keyed by molecule cell index. The canvas is wrapped in a fresh panel that draws the table's grid
 * lines.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders the molecule documents of a split table as cells, using a
 * separate canvas for each animated cell.
 */

public class MoleculeCellRenderer implements TableCellRenderer{
	private ViewPanel viewPanel;
	private SplittedTable splittedTable;
	private ViewCanvas defaultCanvas;
	/**
	 * Holds one canvas for each animated molecule cell. Any cell that is not in the map is drawn
	 * with defaultCanvas.
	 */
	private Map<Integer, ViewCanvas> animatedCanvases;

	
	public MoleculeCellRenderer(ViewPanel v, SplittedTable t){
		defaultCanvas = new ViewCanvas(v);
		viewPanel = v;
		splittedTable = t;
		animatedCanvases = new HashMap<Integer, ViewCanvas>();
	}
	
	public void setAnimated(int icell, boolean v){
		
		if (animatedCanvases.containsKey(icell) && !v)
			animatedCanvases.remove(icell);
		
		// Calling this again for a cell that is already animated replaces its canvas with a new
		// one.
		if (v){
			ViewCanvas animated = new ViewCanvas(viewPanel);
			// The canvas starts with no document. update sets the real document each time the cell
			// is rendered.
			animated.setDocument(null, new MolPainter(viewPanel.painterCommon), icell);
			animatedCanvases.put(icell, animated);
		}
	}
	
	public ViewCanvas getAnimatedCanvas(int icell){
		return animatedCanvases.get(icell);
	}
	
	JComponent update(final JTable table, Object value, 
							 int rowIndex, int colIndex,
							 boolean focused) {
		int col = colIndex;
		int part = splittedTable.getPartIndex(table);
		col = table.getColumnModel().getColumn(col).getModelIndex();
		int ncols = splittedTable.getColumnCount();
		// The model column index is used so that reordered columns still map to the same cell. For
		// example, with ncols 4, a part starting at column 2, row 1 and model column 1, the result
		// is 1*4+2+1 = 7.
		int i = rowIndex * ncols + splittedTable.getStartColumn(part) + col;
		
		ViewHandler h = viewPanel.getViewHandler();
		int icell = h.molCellIndexFromCellIndex(i);
		
		ViewCanvas canv = getAnimatedCanvas(icell);
		if (canv == null) canv = defaultCanvas;
		
		// The canvas may have been used for another cell in the previous call, so it is reset
		// first.
		canv.initCellRendering();
		
		// A focused cell gets the table's selection background. Otherwise null is passed.
		canv.setMolbg(focused ? table.getSelectionBackground() : null);
		canv.setCenter(h.getMolCenter(icell));

		MolPainter painter = h.getMolPainter(icell);
		// A value of any other type leaves the document as it was before.
		if (value == null) {
			canv.setDocument(null, painter, icell);
		} else if (value instanceof MDocument){
			MDocument doc = (MDocument)value;
			canv.setDocument(doc, painter, icell);
		}

		canv.getWindowAction().setEnabled(viewPanel.isDetachable());
		
		// The model column index is compared with the table's view column count.
		boolean inLastColumn = col == (table.getColumnCount() - 1);
		
		// A new panel is built on every call. It draws the bottom grid line, and in the last
		// column also the right grid line.
		JPanel p = new JPanel() {
			public void paint(Graphics g) {
				Dimension sz = getSize();
				super.paint(g);
				g.setColor(table.getGridColor());
				g.drawLine(0, sz.height - 1, sz.width - 1, sz.height - 1);
				if (inLastColumn) g.drawLine(sz.width - 1, 0, sz.width - 1, sz.height - 1);
			}
		};
		
		// A single-cell grid stretches the canvas to fill the panel.
		p.setLayout(new GridLayout(1, 1));
		p.add(canv);

		return p;
	}
	
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int col) {
		
		Component c = update(table, value, row, col, hasFocus);
		return c;
	}
	
	
}
