/*
 * Prints molecule records as a spreadsheet-style table, one page of rows per print call. The first
 * call to print builds a Swing panel that holds a JTable and its header, sized to the imageable
 * area. Each later call moves the record window forward by rowPerPage before painting the panel.
 * The table model takes its columns from the text after "SpreadsheetView:" in the view handler's
 * name-and-args string. It reads each cell from docStorage relative to the inherited shift, so
 * paging and the model share shift, maxrec and previousPage.
 */
package beldetia.marvin.modules.print;

import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.TextCellRenderer;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

class SpreadsheetMPageTable extends MultiPageTable {
	
	
	/**
	 * Column type codes held in cellTypes; getColumnClass maps them to Integer, MDocument and
	 * String, which selects the renderers set in initTablePanel.
	 */
	private static final int T_RECORD_NUMBER = 0;
	
	private static final int T_MOLECULE = 1;
	
	private static final int T_TEXT = 2;
	
	
	private PageTableModel tableModel;

	private JTable table;
	
	/**
	 * Stays null until the first print call, and print uses that null to tell the first page
	 * apart.
	 */
	private JPanel tablePanel = null;
	
	
	/**
	 * The model must exist before createHeader runs; with no "SpreadsheetView:" prefix the header
	 * definition is null, which gives the default columns.
	 */
	public SpreadsheetMPageTable(ViewPanel vp, File serializedFile, Integer molcount) {
		super(vp, serializedFile, molcount);
		
		tableModel = new PageTableModel();
		
		initDocStorage();
		
		String na = vp.getViewHandler().getNameAndArgs();
		String headerdef = null;
		if(na.startsWith("SpreadsheetView:")){
			headerdef = na.substring("SpreadsheetView:".length());
		}
		tableModel.createHeader(headerdef);
	}
	
	
	public int getMaxRecPerPage() {
		return rowPerPage;
	}
	
	protected void initTablePanel(int paperWidth, int paperHeight) {

		tablePanel = new JPanel();
		// The table always reports rowPerPage rows, so every page draws a full grid whatever the
		// model holds; rows with no data get null values from the model.
		table = new JTable(tableModel){

			public int getRowCount() {
				return getMaxRecPerPage();
			}
			
		};
		// Text columns use the String renderer and the record number column uses the Integer
		// renderer.
		table.setDefaultRenderer(String.class, new TextCellRenderer(0,null,null));
		table.setDefaultRenderer(Integer.class, new TextCellRenderer(1,null,null));
		
		MViewCellRenderer cellRenderer = new MViewCellRenderer();
		
		// Molecule columns report MDocument as their class, so they are drawn by the
		// ViewPanel-based renderer.
		table.setDefaultRenderer(MDocument.class, cellRenderer);
		
		tablePanel.setLayout(new BorderLayout());
		
		// The table is not inside a JScrollPane, so its header is added to the panel by hand, or
		// it would not appear.
		tablePanel.add(table.getTableHeader(), BorderLayout.PAGE_START);
		tablePanel.add(table, BorderLayout.CENTER);
		                                
		// Rows share the imageable height below the header evenly, e.g. a height of 720 with a
		// header 20 high and 10 rows per page gives rows 70 high.
		int defaultRowHeight = (paperHeight - table.getTableHeader().getPreferredSize().height) / rowPerPage;
		
		tablePanel.setPreferredSize(new Dimension(paperWidth, paperHeight));
		table.setRowHeight(defaultRowHeight);
		tablePanel.validate();

	}

	/**
	 * pack makes the frame displayable and lays out the panel at its preferred size without ever
	 * showing the frame.
	 */
	private void displayTablePanel() {
		final JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.getContentPane().add(tablePanel);
		frame.pack();

	}

	public boolean isFirstPage() {
		return shift == 0;
	}

	/**
	 * Moves the window one page on, e.g. rowPerPage 10 takes shift from 0 to 10 and reloads
	 * records 10 to 19 into storage with a cache of 20. A visible panel is hidden during the
	 * update, otherwise it is invalidated and validated again afterwards.
	 */
	public void nextPage() {
		boolean b = tablePanel.isVisible();
		if (b) {
			tablePanel.setVisible(!b);
		} else {
			tablePanel.invalidate();
		}
		hasMorePages();
		shift += getMaxRecPerPage();
		docStorage.setCacheCapacity(getMaxRecPerPage() * 2);
		docStorage.setDocSource(docStorage.getDocSource(), shift, getMaxRecPerPage());
		// A maxrec of -1 means no record limit, so storage is resized only when a limit is set and
		// shift has passed it.
		if (maxrec != -1 && shift > maxrec) {
			docStorage.setSize(shift - maxrec);
		}
		hasMorePages();
		if (b) {
			tablePanel.setVisible(b);
		} else {
			tablePanel.validate();
		}
	}

	/**
	 * Reverses the window move made by nextPage but leaves the panel untouched.
	 */
	public void previousPage() {
		shift -= getMaxRecPerPage();
		docStorage.setCacheCapacity(getMaxRecPerPage() * 2);
		docStorage.setDocSource(docStorage.getDocSource(), shift, getMaxRecPerPage());
	}

	/**
	 * previousPage is the last page index printed, e.g. rowPerPage 10 and maxrec 25: after page 1,
	 * 20 < 25 gives true; after page 2, 30 < 25 gives false.
	 */
	public boolean hasMorePages() {
		return (previousPage + 1) * getMaxRecPerPage() < maxrec;
	}

	/**
	 * Returns NO_SUCH_PAGE when no page is left or when the same page index is asked for again;
	 * otherwise it paints the panel and records the index.
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		Graphics2D graphics = (Graphics2D) g;
		if (!hasMorePages()) {
			return Printable.NO_SUCH_PAGE;
		}
		if (pageIndex == previousPage) {
			return Printable.NO_SUCH_PAGE;
		}
		previousPage = pageIndex;
		Dimension d = new Dimension();
		// Dimension.setSize with doubles rounds up, so an imageable width of 451.3 becomes 452.
		d.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
		// the panel is built for the first page, later pages move the record window
		if (tablePanel == null) {
			initTablePanel(d.width, d.height);
			displayTablePanel();
		} else {
			nextPage();
		}
		tablePanel.print(graphics);
		return Printable.PAGE_EXISTS;
	}


	/**
	 * One ViewPanel serves as the renderer for every molecule cell. Each call sizes it to the
	 * column's equal share of the table width, e.g. 600 wide with 3 columns gives 200, and to the
	 * row height. It then loads the document's main molecule into its first cell. A null document,
	 * as in rows with no data, renders nothing.
	 */
	class MViewCellRenderer extends ViewPanel implements TableCellRenderer {
		public MViewCellRenderer() {
			super(null, 2, null);
			super.init();
		}

		public Component getTableCellRendererComponent(JTable table, Object doc, boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex) {
			if (doc == null)
				return null;

			int rh = table.getRowHeight(rowIndex);
			int cc = table.getColumnCount();
			int cellwidth = table.getWidth() / cc;
			setPreferredSize(new Dimension(cellwidth, rh));
			MDocument document = (MDocument) doc;
			Molecule m = (Molecule) document.getMainMoleculeGraph();
			if (m != null)
				setM(0, m);
			return this;
		}

	}
	
	
	/**
	 * cellTypes and cellOptions are parallel arrays indexed by column; cellOptions holds header
	 * labels that override the defaults of the type.
	 */
	class PageTableModel extends AbstractTableModel{
		
		
		private String[] cellOptions = null;
		
		private int[] cellTypes = null;
		
		
		public PageTableModel() {
		}
		
		
		private void createHeader(String args){
			
			if(args == null) {
				
				cellOptions = new String[] {null, null, "$MolName"};
				cellTypes = new int[] {T_RECORD_NUMBER, T_MOLECULE};
				
			} else {
				
				// Drops the first ",|" sequence before splitting.
				String args1 = args.replaceFirst(",\\|", "");
				
				// placeholder for escaped commas while tokenizing
				String pat = "@#%";
				
				// Escaped commas "\," are hidden behind pat so that StringTokenizer does not split
				// on them and are restored per token, e.g. "T:a\,b,M" gives "T:a,b" and "M".
				String nocommargs = args1.contains("\\,") ? args1.replaceAll("\\\\,", pat) : args1;
				
				StringTokenizer stk = new StringTokenizer(nocommargs,",");
				
				// countTokens is read before any nextToken call, so both arrays get the same
				// length.
				cellOptions = new String[stk.countTokens()];
				cellTypes = new int[stk.countTokens()];
				
				
				for(int i = 0; i < cellTypes.length; i++){
					
					String s = stk.nextToken();
				
					if(!nocommargs.equals(args1))s = s.replaceAll(pat,",");
					
					// Token syntax: "#" is the record number, "M" the structure, "T:label" a text
					// column with that header, and anything else a text column whose header is
					// "*".
					if(s.equals("#")) {
						
						cellTypes[i] = T_RECORD_NUMBER;
						cellOptions[i] = null;
						
					} else if(s.equals("M")) {
					
						cellTypes[i] = T_MOLECULE;
						cellOptions[i] = null;
					
					} else if(s.startsWith("T:")) {
					
						cellTypes[i] = T_TEXT;
						cellOptions[i] = s.substring("T:".length());

					} else {
					
						cellTypes[i] = T_TEXT;
						cellOptions[i] = null;
												
					}
					
				}
				
			}
			
		}
		
		
		/**
		 * The returned name also decides the cell contents in getValueAt, e.g. "T:$SMILES" gives a
		 * SMILES column and "T:logP" looks up the field "logP".
		 */
		public String getColumnName(int column) {
			
			String name = cellOptions[column];
			
			if(name != null)
				return name;
			
			int t = cellTypes[column];
			
			if(t == T_MOLECULE) {
				
				return "structure";
				
			} else if(t == T_RECORD_NUMBER) {
				
				return "#";
				
			} else {
				
				return "*";
				
			}
			
		}
		
		public Class<?> getColumnClass(int columnIndex) {
			
			int t = cellTypes[columnIndex];
			
			if(t == T_RECORD_NUMBER) {
				
				return Integer.class;
				
			} else if(t == T_MOLECULE) {
				
				return MDocument.class;
				
			} else if(t == T_TEXT) {
				
				return String.class;				
				
			}
			
			return super.getColumnClass(columnIndex);
		}

		public int getColumnCount() {
			return cellTypes.length;
		}

		/**
		 * Counts the stored records, capped by those left before maxrec, e.g. 10 stored, maxrec 25
		 * and shift 20 give 5; it never returns 0, so the table always has a row.
		 */
		public int getRowCount() {
			int rc = docStorage.getSize();
			if (maxrec != -1) {
				rc = Math.min(rc, maxrec - shift);
			}
			if (rc == 0)
				rc = 1;
			return rc;
		}

		/**
		 * rowIndex is relative to the page and shift + rowIndex is the absolute record. Any
		 * exception leaves v as it stood, so it is null if nothing was set.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (!isInRowIndexRange(shift + rowIndex)) {
				return null;
			}
			Object v = null;
			try {
				// Storage holds only the current window starting at shift, so the page-relative
				// index is used.
				MDocument doc = docStorage.getDoc(rowIndex, null, null);
				
				String colName = getColumnName(columnIndex);
				
				if (colName.equals("structure")) {
					
					v = doc;
					
				} else {
					
										
					if (colName.equals("#")) {
						
						// 1-based absolute number, e.g. shift 20 and row 3 give 24.
						v = shift + rowIndex + 1;
						
					} else if (colName.equals("$MolName")){
						
						Molecule m = doc.getPrimaryMolecule();
						
						v = m.getName();
						
			    	} else if(colName.equals("$SMILES")) {
					
						try {
							
							// If export fails, v stays null.
							v = MolExporter.exportToFormat(doc, "smiles");
							
						} catch (MolExportException mex) {}
						
					} else if (colName.equals("$GenName")) {
						String name = null;
						// Without this license the cell is null.
						if (LicenseHandler.getInstance().isLicensed("Structure to Name")) {
							Molecule mol = doc.getPrimaryMolecule();
							try {
								name = MolExporter.exportToFormat(mol, "name");
							} catch (MolExportException ex) {
								// The loop leaves name holding the message of the innermost cause.
								for (Throwable t = ex; t != null; t = t.getCause()) {
									name = t.getMessage();
								}
							}
						}
						v = name;
						
			        } else {
			        	
						// Fetches every field of the record and keeps the value whose key matches
						// the column name, the last match winning; string properties are unwrapped
						// to their value.
						MFieldAccessor mfa = docStorage.getFieldAccessor();
	
						Molecule mol = (Molecule) doc.getMainMoleculeGraph();
	
						String[] keys = mfa.getKeys(rowIndex, mol);
						MProp[] values = new MProp[keys.length];
						mfa.getFields(rowIndex, mol, keys, values);
	
						for (int i = 0; i < values.length; i++) {
							if (keys[i].equals(colName)) {
								v = values[i];
							}
						}
	
						if (v instanceof MStringProp) {
							MStringProp msp = (MStringProp) v;
							v = msp.getPropValue();
						}
						
			        }
				}
			} catch (Exception e) {
				
			}
			return v;
		}

		/**
		 * Checks an absolute record index: it must not be negative and must be below maxrec unless
		 * maxrec is -1.
		 */
		boolean isInRowIndexRange(int x) {
			if (x < 0)
				return false;
			return maxrec == -1 || maxrec > x;
		}
		
	}

}
