/*
 * Shows the records of an MDocStorage as a Swing spreadsheet in which each row is one record and
 * each column is a cell kind parsed from a comma-separated spec: record number, molecule
 * structure, or text field. The table model fills one record's values at a time into the shared
 * cellValues/cellMProps cache, keyed by recordNumberOfCellValues. Rows whose main document is not
 * loaded yet are shown empty and collected in the firstRowToUpdateLater..lastRowToUpdateLater
 * range. The RecordFetcher triggers scrollBarUpdater once loading progresses, and that runnable
 * resyncs the row count and repaints the postponed range on the event thread. Molecule cells are
 * addressed by a molecule cell index irec*nm+im and can be detached into their own windows, whose
 * bounds are remembered per cell. init must run before anything touches theTable, scrollPane or
 * viewPanel.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.core.util.BondTable;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.fieldaccess.MoleculeFieldAccessor;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.marvin.view.CellType;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.RecordFetcher;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.VisibleDocuments;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MPropFactory;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Implements RowColorFunction by reading per-record RGBA colors from the storage. It listens to
 * header and table mouse events for popups, to vertical scrolling to drive record fetching, and to
 * the panel's property changes.
 */
public class SpreadsheetView extends ViewHandler
                             implements RowColorFunction,
                                        ComponentListener, MouseListener, ActionListener, AdjustmentListener,
                                        PropertyChangeListener {
    /**
     * Holds the labels for the line-wrap popup menu and its actions.
     */
    private static final ResourceBundle RESOURCES = MolPanel.getResourceBundle(SpreadsheetView.class.getName());
    private ViewPanel viewPanel;
    /**
     * Row height passed to the table, in pixels. The view panel's "rowHeight" parameter overrides
     * it in init, before the table is built.
     */
    private int tableRowHeight = 64;

    /**
     * The table is split into parts at the column positions in splitColumns. Only the last part
     * gets the scroll pane, and column indices seen by a part are relative to that part's start
     * column.
     */
    private SplittedTable theTable;
    private JScrollPane scrollPane;
    private JProgressBar progressBar;
    private MTableModel tableModel;

    private MoleculeCellRenderer moleculeCellRenderer;

    /**
     * Holds the model column of each molecule column, in column order. Its length is the number of
     * molecules per record, and it is rebuilt when a text column turns out to hold a molecule
     * property.
     */
    private int[] molComponentIndices;
    /**
     * Each entry is the count of real columns seen before a '|' token. For example, "#,M,|,T"
     * gives {2}, so the split falls before the text column.
     */
    private int[] splitColumns;
    /**
     * cellTypes and cellOptions run in parallel with one entry per column. The option is the text
     * after ':' in the spec token, or null if there was none.
     */
    private CellType[] cellTypes;
    private String[] cellOptions;
    /**
     * Record whose values currently sit in cellValues and cellMProps. -1 means nothing is cached,
     * which forces the next getValueAt to reload.
     */
    private int recordNumberOfCellValues;
    private MProp[] cellMProps;
    private Object[] cellValues;
    /**
     * Per-column wrap flag. It starts true only for columns whose option is exactly "SMILES", and
     * the popup menu actions change it later.
     */
    private boolean[] columnLineWrap;

    private MDocStorage docStorage;
    private RecordFetcher recordFetcher;
    /**
     * Inclusive range of rows left empty because their main document was not cached. -1 in both
     * fields marks an empty range.
     */
    private int firstRowToUpdateLater = -1;
    private int lastRowToUpdateLater = -1;

    /**
     * Must run on the event thread. It syncs the model's row count to the storage and fires an
     * insert or delete for the difference. It then fires one update for the postponed range,
     * clipped to the new size. Example: rows 5..12 postponed and the size drops to 10 gives an
     * update of rows 5..9. If the first postponed row is 12, nothing is fired, but the range is
     * still reset.
     */
    private transient Runnable scrollBarUpdater0 = new Runnable() {
        public void run() {
            int oldsz = tableModel.getRowCount();
            int newsz = getNumRecords();
            // The count is stored before the events fire, so listeners that ask getRowCount
            // already see the new size.
            tableModel.rowCount = newsz;
            if (newsz > oldsz) {
                tableModel.fireTableRowsInserted(oldsz, newsz -1);
            } else if (newsz < oldsz) {
                tableModel.fireTableRowsDeleted(newsz, oldsz -1);
            }

            // fire a single update for the rows whose refresh was postponed

            if (firstRowToUpdateLater >= 0) {
                // Rows at or beyond the new size no longer exist and must not be named in an
                // update event.
                if (firstRowToUpdateLater < newsz) {
                    if (lastRowToUpdateLater >= newsz) {
                        lastRowToUpdateLater = newsz -1;
                    }
                    tableModel.fireTableRowsUpdated(firstRowToUpdateLater, lastRowToUpdateLater);
                }
                firstRowToUpdateLater = -1;
                lastRowToUpdateLater = -1;
            }
        }
    };
    /**
     * Repaints the rows of the documents currently shown. Example: visible docs starting at record
     * 20 with 8 documents gives a change event for rows 20..27.
     */
    private transient Runnable guiUpdater = new Runnable() {
	    public void run() {			
                VisibleDocuments vd = getVisibleDocs();
                int row = vd.getRecordIndex();
                int n = vd.getNumDocuments();
                TableModelEvent tm = new TableModelEvent(tableModel, row, row + n -1);
                tableModel.fireTableChanged(tm);
            }
        };
    /**
     * Entry point handed to the RecordFetcher and the scheduler, which may call it from any
     * thread. Work happens at once on the event thread and is otherwise posted to it.
     */
    private transient Runnable scrollBarUpdater = new Runnable() {
        public void run() {
            if (EventQueue.isDispatchThread()) {
                scrollBarUpdater0.run();
            } else {
                EventQueue.invokeLater(scrollBarUpdater0);
            }
        }
    };

    /**
     * One window per detached molecule cell. Windows are found by the cell index of the ViewCanvas
     * in their content pane, not by position in the list.
     */
    private List<Window> molFrames;
    /**
     * Last bounds of a detached window, saved when the cell is reattached and reapplied the next
     * time the same cell is detached.
     */
    private Map<Integer, Rectangle> molFrameRectangles;

    /**
     * Row count seen by the last structural refresh in updateRecord0. It starts at 1 to match the
     * single placeholder record that init creates for empty storage.
     */
    private int numRecordsAtLastUpdateRecord;

    /**
     * Scale for newly detached windows. A non-positive value means the panel's own window scale is
     * used. A per-cell entry in winScales takes precedence over both.
     */
    private double defaultWinScale;
    private Map<Integer, Double> winScales;

    private MAction wrapLinesAllOnAction;
    private MAction wrapLinesAllOffAction;
    private ToggleButtonAction wrapLinesColumnAction;

    private String nameAndArgs;

    /**
     * Parses args as comma-separated tokens of the form type[:option], with '\\' as the escape
     * character of the tokenizer and each token unescaped afterwards. Example:
     * "#,M,T:SMILES,|,T:NAME" gives four columns with a split before the NAME column. Any other
     * type string, including an empty one, throws IllegalArgumentException.
     */
    public SpreadsheetView(String args, MDocStorage ds, SequentialScheduler sch, int endi) {
        docStorage = initDocStorageNotToBeNull(ds);
        // When the storage produces a document, the record's atom and bond sets are applied
        // through the view panel, which init assigns.
        docStorage.addListener(new MDocStorage.Listener() {
            public void docProduced(MDocStorage ds, MDocument doc, int k) {
                viewPanel.setAtomAndBondSets(k);
            }
            public void storageSizeChanged(MDocStorage ds, int oldsz, int sz) {
            }
            public void storageSizeFinalized(MDocStorage ds) {
            }
        });
        // The fetcher calls scrollBarUpdater when the storage size changes and guiUpdater when
        // visible documents change. Both runnables must exist before this line, which field
        // initializers ensure.
        recordFetcher = new RecordFetcher(docStorage, scrollBarUpdater, guiUpdater, sch, endi);
        tableModel = new MTableModel();
        this.nameAndArgs = "SpreadsheetView:" + args;
        MStringTokenizer st = new MStringTokenizer(args, ',', '\\');
        int nc = 0;
        List<CellType> cellTypeVec = new ArrayList<>();
        List<String> cellOptionVec = new ArrayList<>();
        List<Integer> splitcolvec = new ArrayList<>();
        int col = 0;
        recordNumberOfCellValues = -1;
        // Matches the one placeholder row of a fresh storage, so updateRecord0 treats the first
        // real size change as structural.
        numRecordsAtLastUpdateRecord = 1;
        defaultWinScale = -1.0;
        winScales = new HashMap<>();
        molFrames = new ArrayList<>();
        molFrameRectangles = new HashMap<>();
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            s = EncodingUtil.unescape(s);
            int k = s.indexOf(':');
            String type, opt;
            if (k >= 0) {
                type = s.substring(0, k);
                opt = s.substring(k +1);
            } else {
                type = s;
                opt = null;
            }
            // The default never survives. Every branch below either reassigns t or leaves the
            // iteration.
            CellType t = CellType.MOLECULE;
            if (type.equals("#")) {
                t = CellType.RECORD_NUMBER;
            } else if (type.equals("M")) {
                t = CellType.MOLECULE;
                // nc counts the molecule columns so molComponentIndices can be sized exactly.
                nc++;
            } else if (type.equals("T")) {
                t = CellType.TEXT;
            } else if (type.equals("|")) {
                // A split marker takes no column of its own, so col is not advanced. A marker at
                // the very start records 0.
                splitcolvec.add(new Integer(col));
                continue;
            } else {
                throw new IllegalArgumentException("Invalid cell type \"" + type + "\"");
            }
            cellTypeVec.add(t);
            cellOptionVec.add(opt);
            col++;
        }
        // The lists are copied into arrays because the table model and renderers index these by
        // column on every paint.
        int n = cellTypeVec.size();
        this.cellTypes = new CellType[n];
        this.cellOptions = new String[n];
        for (int i = 0;  i< n;  ++i) {
            this.cellTypes[i] = cellTypeVec.get(i);
            this.cellOptions[i] = cellOptionVec.get(i);
        }
        this.splitColumns = new int[splitcolvec.size()];
        for (int i = 0;  i< this.splitColumns.length;  ++i) {
            this.splitColumns[i] = splitcolvec.get(i).intValue();
        }
        this.cellValues = new Object[n];
        this.cellMProps = new MProp[n];
        this.columnLineWrap = new boolean[n];
        this.molComponentIndices = new int[nc];
        int ic = 0;
        for (col = 0;  col< n;  ++col) {
            String key = this.cellOptions[col];
            // Only the exact, case-sensitive key "SMILES" starts with wrapping on. Columns without
            // an option never wrap at first.
            this.columnLineWrap[col] = key != null && key.equals("SMILES");
            if (this.cellTypes[col] == CellType.MOLECULE) {
                // Molecule columns are listed left to right. This order defines the molecule index
                // im used by every cell-index conversion.
                this.molComponentIndices[ic++] = col;
            }
        }
        // The wrap actions must exist before any popup is shown, and showPopup uses them
        // unconditionally.
        initActions();
    }

    /**
     * A storage with one record stands in when none is given, so later calls on docStorage do not
     * need null checks.
     */
    private MDocStorage initDocStorageNotToBeNull(MDocStorage ds) {
        return ds != null ? ds : new MDocStorage(1);
    }
    public String getNameAndArgs() {
        return this.nameAndArgs;
    }

    /**
     * Drops the shared molecule renderer and stops listening to the panel. viewPanel may still be
     * null if init never ran.
     */
    protected void destruct() {
        moleculeCellRenderer = null;
        ViewPanel v = viewPanel;
        if (v != null) {
            v.removePropertyChangeListener(this);
        }
    }

    /**
     * Builds the whole Swing UI into the panel. It reads rowHeight, columnWidth and columnWidths,
     * where columnWidths is a comma list of index:width pairs such as "0:40,2:200". A non-numeric
     * value throws NumberFormatException, and an entry without ':' throws
     * ArrayIndexOutOfBoundsException.
     */
    protected void init(ViewPanel v, Window frame) {
        viewPanel = v;
        String s;
        if ((s = v.getParameter("rowHeight")) != null) {
            tableRowHeight = Integer.parseInt(s);
        }

        // viewPanel already equals v here, so this removes any earlier registration on the same
        // panel and leaves exactly one listener after the add below.
        if (viewPanel != null) {
            viewPanel.removePropertyChangeListener(this);
        }
        v.addPropertyChangeListener(this);
        cellFiller = new SpreadsheetCellFiller(v);
        GridBagLayout gbl = new GridBagLayout();
        v.setLayout(gbl);

        theTable = new SplittedTable(tableModel, splitColumns);
        // Each part gets header popups, the common field font, and the panel's own copy and paste
        // actions in place of the table defaults.
        for (int i = 0;  i< theTable.getPartCount();  ++i) {
            JTable t = theTable.getPart(i);
            t.getTableHeader().addMouseListener(this);
            t.getTableHeader().setFont(viewPanel.getFieldFont(null)); /* null: fallback to common field font */
            t.getActionMap().put("copy", v.getCommonActions().getCopyAction());
            t.getActionMap().put("paste", v.getCommonActions().getPasteAction());
        }

        theTable.setRowSelectionAllowed(true);
        theTable.setColumnSelectionAllowed(true);
        theTable.addMouseListener(this);
        theTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Asks the table not to rebuild its columns from the model. Structure-change events then
        // keep the renderers and editors installed per column.
        theTable.setAutoCreateColumnsFromModel(false);
        theTable.setColumnFlags(0, 0x1);

        if ((s = v.getParameter("columnWidth")) != null) {
            int w = Integer.parseInt(s);
            theTable.setDefaultColumnWidth(w);
        }
        if ((s = v.getParameter("columnWidths")) != null) {
            StringTokenizer st = new StringTokenizer(s, ",");
            while (st.hasMoreTokens()) {
                String[] arr = st.nextToken().split(":");
                int i = Integer.parseInt(arr[0]);
                int w = Integer.parseInt(arr[1]);
                theTable.setDefaultColumnWidth(i, w);
            }
        }

        theTable.setRowHeight(tableRowHeight);

        // Only the last part scrolls. Its vertical scrollbar drives fetching through
        // adjustmentValueChanged.
        scrollPane = theTable.createLastScrollPane();
        scrollPane.addComponentListener(this);

        scrollPane.getVerticalScrollBar().addAdjustmentListener(this);
        theTable.setJScrollPane(scrollPane);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0f;
        gbc.weighty = 1.0f;
        // The table takes all extra space in grid row 0. The progress bar below gets zero vertical
        // weight, so it keeps its preferred height.
        gbl.setConstraints(v.add(theTable.getJComponent()), gbc);

        progressBar = new JProgressBar();
        progressBar.setBorderPainted(false);
        gbc.gridy = 1;
        gbc.weighty = 0.0f;
        gbl.setConstraints(v.add(progressBar), gbc);

        if (recordFetcher != null) {
            recordFetcher.setProgressBar(progressBar);
            recordFetcher.setErrorDisplay(viewPanel.getErrorDisplay());
        }

        // Taken before renderers are installed, because the panel's molecule arrays are sized from
        // it at the end.
        int nm = getNumMoleculesInRecord();

        moleculeCellRenderer = new MoleculeCellRenderer(v, theTable);
        // Installs the renderer and editor for every column according to its type and wrap flag.
        for (int i = 0;  i< cellTypes.length;  ++i) {
            updateCellRendererInColumn(i);
        }

        // An empty storage gets one placeholder record, so the table has a row to show and
        // numRecordsAtLastUpdateRecord stays consistent.
        if (docStorage.getSize() == 0) {

            setNumRecords(1);
        }
        viewPanel.initMolArrays(1, nm);
    }
    protected void setMarvinCursor() {
    }

    protected void initTransientC() {
    }
    public boolean isIncrementable() {
        return true;
    }

    public MDocStorage getStorage() {
        return this.docStorage;
    }
    public CellFiller getCellFiller() {
        return this.cellFiller;
    }
    public RecordFetcher getRecordFetcher() {
        return this.recordFetcher;
    }
    public int getColumnCount() {
            return tableModel.getColumnCount();
    }
    public int getNumRecordsInARow() {
            return 1;
    }
    /**
     * Resizes the storage to nrec records. When shrinking, it closes detached windows and forgets
     * saved bounds for cells past the kept records. It then applies per-cell panel parameters to
     * the newly added records only. Example with nm 2: going from 5 to 3 records gives nmmin 6, so
     * cells 6 and up lose their windows. Going from 3 to 5 walks records 3 and 4, which are cells
     * 6 to 9.
     */
    protected void setNumRecords(int nrec) {
        int nm = getNumMoleculesInRecord();
        int nrecmin = Math.min(nrec, getNumRecords());
        int nmmin = nm * nrecmin;
        if (docStorage != null) {
            docStorage.setSize(nrec);
        } else {
            docStorage = new MDocStorage(nrec);
            RecordFetcher old = this.recordFetcher;
            this.recordFetcher = new RecordFetcher(docStorage, this.scrollBarUpdater, this.guiUpdater, old.getScheduler(), old.getEndRecordIndex());
            this.recordFetcher.getScheduler().setDebug(getDebug());
        }
        // Equality means the size did not grow, so only then can existing cells have fallen
        // outside the new size.
        if (nrec == nrecmin) {
            // Walks backwards because setWinmode with mode 0 removes the window from molFrames
            // through setFrame.
            for (int i = molFrames.size() -1;  i >= 0;  --i) {
                ViewCanvas c = getViewCanvas(molFrames.get(i));
                int icell = c.getCellIndex();
                if (icell >= nmmin) {
                    // remove that window
                    setWinmode(0, icell);
                }
            }
            // Removing through the iterator avoids a ConcurrentModificationException while
            // scanning the map.
            for (Iterator<Integer> it = molFrameRectangles.keySet().iterator();  it.hasNext();  ) {
                Integer key = it.next();
                int icell = key.intValue();
                if (icell >= nmmin) {
                    it.remove();
                }
            }
        }
        for ( int irec = nrecmin;  irec< docStorage.getSize();  ++irec ) {
            for (int im = 0;  im< nm;  ++im) {
                int icell = irec * nm + im;
                String s;
                // The key comes from the molecule index within the record. Index 0 gives null,
                // which addresses the main document.
                String key = this.fieldKeyFromMolCellIndex(im);
                if ((s = viewPanel.getParameter("selection" + icell)) != null) {
                    docStorage.setSelectedAtoms(irec, key, s);
                }
                // Sequence numbers 0 through 63 are tried for each cell. For cell 6 and sequence
                // 2, the atom parameter looked up is "set6.2|atomSet6.2" and the bond parameter is
                // "bondSet6.2".
                for (int setSeq = 0; setSeq <= 0x3f; setSeq++) {
                    String ss = String.valueOf(icell) + "." + setSeq;
                    s = viewPanel.getParameter("set" + ss + '|' + "atomSet" + ss);
                    if (s != null) {
                        docStorage.setAtomSetSeq(irec, key, s, setSeq);
                    }
                }
                for (int setSeq = 0; setSeq <= 0x3f; setSeq++) {
                    String ss = String.valueOf(icell) + "." + setSeq;
                    s = viewPanel.getParameter("bondSet" + ss);
                    if (s != null) {
                        docStorage.setBondSetSeq(irec, key, s, setSeq);
                    }
                }
            }
        }
        // The row-count resync is queued on the scheduler rather than run directly.
        // scrollBarUpdater then reaches the event thread itself.
        getScheduler().invokeLater(scrollBarUpdater, Integer.MAX_VALUE, "scrollbar update");
    }
    protected void storageSizeChanged(int oldsz, int newsz) {
        getScheduler().invokeLater(scrollBarUpdater, Integer.MAX_VALUE, "scrollbar update");
    }
    protected void storageSizeFinalized(int sz) {
    }
    /**
     * Counts molecule columns, not records. It can grow after a text column is converted to a
     * molecule column.
     */
    public int getNumMoleculesInRecord() {
        return molComponentIndices.length;
    }
    /**
     * Loads the record's main document, which may involve reading, and returns the text-column
     * values in column order. A passed array is reused only if its length matches the number of
     * text columns. It returns null, after a message on stderr, when the record is unavailable,
     * reading is cancelled, or I/O fails.
     */
    public String[] readTextFieldValues(int irec, String[] possibleOutputArray) {
        String[] output = possibleOutputArray;
        MDocument doc = null;
        try {
            doc = docStorage.getMainDoc(irec, null);
        } catch (MDocStorage.RecordUnavailableException ex) {
            System.err.println("Record " + irec + " unavailable");
            return null;
        } catch (MDocStorage.CancellationException ex) {
            System.err.println("Record " + irec + " reading canceled");
            return null;
        } catch (IOException ex) {
            System.err.println("Record " + irec + " reading I/O error");
            return null;
        }
        // With no document, the field accessor is asked with a null molecule.
        Molecule mol = doc != null ? (Molecule) doc.getMainMoleculeGraph() : null;
        // cellMProps is overwritten and cellValues is not refreshed here, so the cached record
        // is cleared and getValueAt reloads its row through updateCellValuesArray.
        this.recordNumberOfCellValues = -1;
        docStorage.getFieldAccessor().getFields(irec, mol, this.cellOptions, this.cellMProps);
        int n = 0;
        for (int i = 0;  i< this.cellTypes.length;  ++i) {
            if (this.cellTypes[i] == CellType.TEXT) {
                n++;
            }
        }
        // Example: three text columns with a passed array of length 2 gives a fresh array of 3.
        if (output == null || output.length != n) {
            output = new String[n];
        }
        int k = 0;
        for (int i = 0;  i< this.cellTypes.length;  ++i) {
            if (this.cellTypes[i] == CellType.TEXT) {
                String s = "";
                try {
                    // A property that cannot be converted leaves the empty string.
                    s = MPropHandler.convertToString(this.cellMProps[i], null);
                } catch (IllegalArgumentException ex) {
                }
                output[k++] = s;
            }
        }
        return output;
    }
    /**
     * Stores the main document, then retitles any detached windows belonging to this record's
     * molecule cells with their current documents.
     */
    protected void setMainDocumentInRecord(int irec, MDocument doc) {
        docStorage.storeMainDoc(doc, irec);
        int nm = getNumMoleculesInRecord();
        for (int im = 0;  im< nm;  ++im) {
            int icell = irec * nm + im;
            // fieldKeyFromMolCellIndex reduces the cell index by nm itself, so passing icell
            // yields the same key as passing im.
            String key = this.fieldKeyFromMolCellIndex(icell);
            int j = findViewFrame(icell);
            if (j >= 0) {
                Window f = molFrames.get(j);
                try {
                    doc = docStorage.getDoc(irec, key);
                    if (f instanceof MViewFrame) {
                        ((MViewFrame) f).setTitle(doc);
                    }
                } catch (MDocStorage.RecordUnavailableException ex) {
                    // An unavailable record ends the whole loop, while an I/O error only skips
                    // this molecule.
                    System.err.println("setMainDocumentInRecord(" + irec + ", doc): cannot getDoc(" + irec + ", " + key + ")");
                    return;
                } catch (IOException ex) {
                    System.err.println("setMainDocumentInRecord(" + irec + ", doc): cannot getDoc(" + irec + ", " + key + ")");
                }
            }
        }
    }
    /**
     * Returns a linear cell index, top row times column count plus the absolute left column. The
     * absolute column is the last part's left column plus that part's start. Example: 5 columns,
     * top row 10, last part starting at 2 with left column 1 gives 10*5+3 = 53.
     */
    public int getTopLeft() {
        int ncols = getColumnCount();
        int row = theTable.getTopRow();
        int col = theTable.getLastTable().getLeftColumn() + theTable.getStartColumn(theTable.getPartCount() -1);
        return row * ncols + col;
    }
    /**
     * Inverse of getTopLeft. Example: 53 with 5 columns gives row 10 and column 3, which is left
     * column 1 inside a last part starting at 2. Before init the call does nothing.
     */
    public void setTopLeft(int icell) {
        if (theTable != null) {
            int ncols = getColumnCount();
            int row = icell / ncols;
            int col = icell - row * ncols;
            theTable.setTopRow(row);
            theTable.getLastTable().setLeftColumn(col - theTable.getStartColumn(theTable.getPartCount() -1));
        }
    }
    public void setScrollBarsValue(int h, int v) {
        JScrollBar hscr = scrollPane.getHorizontalScrollBar();
        JScrollBar vscr = scrollPane.getVerticalScrollBar();
        if (hscr != null) {
            hscr.setValue(h);
        }
        if (vscr != null) {
            vscr.setValue(v);
        }
    }
    /**
     * One row height is the scroll unit for callers that move by rows.
     */
    public int getScrollBarRowIncrement() {
        return theTable.getRowHeight();
    }
    /**
     * -1 in either slot means that scrollbar is absent.
     */
    public int[] getScrollBarsMax() {
        int[] value = {-1, -1};
        JScrollBar hscr = scrollPane.getHorizontalScrollBar();
        JScrollBar vscr = scrollPane.getVerticalScrollBar();
        if (hscr != null) {
            value[0] = hscr.getMaximum();
        }
        if (vscr != null) {
            value[1] = vscr.getMaximum();
        }
        return value;
    }
    public void setScrollBarsMax(int h, int v) {
        JScrollBar hscr = scrollPane.getHorizontalScrollBar();
        JScrollBar vscr = scrollPane.getVerticalScrollBar();
        if (hscr != null) {
            hscr.setMaximum(h);
        }
        if (vscr != null) {
            vscr.setMaximum(v);
        }
    }

    protected void initMainDocumentInRecord(int irec, boolean init) {
        // dummy
    }
    /**
     * Only returns what the storage already holds and never starts a read. The caller gets null
     * for records not loaded yet.
     */
    protected MDocument getCachedDocument(int irec, int im) {
        String key = fieldKeyFromMolCellIndex(im);

        MDocument doc = docStorage.getCachedDoc(irec, key);
        return doc;
    }
    /**
     * Molecule index 0 is the record's main document. Other molecules are stored under their
     * column's field key.
     */
    protected void setDocument(int irec, int im, MDocument doc) {
        if (im == 0) {
            docStorage.storeMainDoc(doc, irec);
        } else {
            String key = fieldKeyFromMolCellIndex(im);
            docStorage.storeDoc(doc, irec, key);
        }
    }
    protected void setMolPainter(int irec, int im, MolPainter p) {
        String key = fieldKeyFromMolCellIndex(im);

        docStorage.setMolPainter(irec, key, p);
    }
    /**
     * icell is a molecule cell index, irec*nm+im. The record is recovered by dividing by nm.
     */
    public MolPainter getMolPainter(int icell) {
        int nm = getNumMoleculesInRecord();
        int irec = icell / nm;
        String key = fieldKeyFromMolCellIndex(icell);
        MolPainter p = docStorage.getMolPainter(irec, key);
        return p;
    }
    public void setMolCenter(int icell, DPoint3 p) {
        int nm = getNumMoleculesInRecord();
        int irec = icell / nm;
        String key = fieldKeyFromMolCellIndex(icell);
        docStorage.setMolCenter(irec, key, p);
    }
    public DPoint3 getMolCenter(int icell) {
        int nm = getNumMoleculesInRecord();
        int irec = icell / nm;
        String key = fieldKeyFromMolCellIndex(icell);
        return docStorage.getMolCenter(irec, key);
    }
    /**
     * A null color is stored as 0, which the row color getters read back as no color. A fully
     * transparent black color also has RGB 0 and reads back as none.
     */
    public void setRecordIDBackground(int k, java.awt.Color color) {
        docStorage.setIDBackgroundRGBA(k, color != null ? color.getRGB() : 0);
        // Only the first column is repainted, the one holding the record label in the usual
        // layouts.
        tableModel.fireTableCellUpdated(k, 0);
    }
    public void setRecordIDForeground(int k, java.awt.Color color) {
        docStorage.setIDForegroundRGBA(k, color != null ? color.getRGB() : 0);
        tableModel.fireTableCellUpdated(k, 0);
    }
    /**
     * Builds a Color with alpha from the stored RGBA, or returns null when nothing is set.
     */
    public Color rowBackground(int row) {
        int rgba = docStorage.getIDBackgroundRGBA(row);
        return rgba != 0 ? new Color(rgba, true) : null;
    }
    public Color rowForeground(int row) {
        int rgba = docStorage.getIDForegroundRGBA(row);
        return rgba != 0 ? new Color(rgba, true) : null;
    }

    /**
     * Maps a molecule cell index to its table cell. Example: nm 2, molecule columns {1,3} and
     * icell 5 give row 2, molecule 1, column 3.
     */
    protected void repaintMolComponent(int icell) {
        int nm = getNumMoleculesInRecord();
        int row = icell / nm;
        int col = molComponentIndices[icell - row * nm];
        tableModel.fireTableCellUpdated(row, col);
    }
    /**
     * One change event per molecule column covers every row. Text columns are not repainted.
     */
    protected void repaintMols() {
        int rows = theTable.getRowCount();
        for (int i = 0;  i< molComponentIndices.length;  ++i) {
            int col = molComponentIndices[i];
            TableModelEvent ev = new TableModelEvent(tableModel, 0, rows -1, col);
            tableModel.fireTableChanged(ev);
        }
    }
    protected void repaintText() {
        tableModel.fireTableDataChanged();
    }
    protected void setVisibleSize(int vrows, int vcols) {
    }
    /**
     * Only when setting does it map each molecule index to the canvas slot of the same number.
     */
    protected void visibleCells(boolean set) {
        if (set) {
            int nm = getNumMoleculesInRecord();
            for (int i = 0;  i< nm;  ++i) {
                viewPanel.setVisibleCanvas(i, i);
            }
        }
    }
    /**
     * After storing the main document, it applies the atom selection saved for each molecule to
     * every primary molecule. Indices out of range for a molecule are skipped there. It then
     * clears the saved selection and applies the stored set sequences and palette. Storage read
     * failures are rethrown as RuntimeException.
     */
    protected void molLoaded(MDocument maindoc, int irec) {
        int nm = getNumMoleculesInRecord();
        if (maindoc == null) {
            setMainDocumentInRecord(irec, null);
        } else {
            setMainDocumentInRecord(irec, maindoc);
            for (int im = 0;  im< nm;  ++im) {
                String key = fieldKeyFromMolCellIndex(im);
                int[] sel = docStorage.getSelectedAtoms(irec, key);
                MDocument doc = null;
                try {
                    doc = docStorage.getDoc(irec, key);
                } catch (MDocStorage.RecordUnavailableException ex) {
                    throw new RuntimeException(ex);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
                Molecule[] m = doc != null ? doc.getPrimaryMolecules() : null;
                if (m != null && sel != null) {
                    for (int j = 0;  j< sel.length;  ++j) {
                        int atom = sel[j];
                        for (int k = 0;  k< m.length;  ++k) {
                            if (atom >= 0 && atom < m[k].getAtomCount()) {
                                m[k].getAtom(atom).setSelected(true);
                            }
                        }
                    }
                }
                // Cleared so the saved selection is applied only on this first load.
                docStorage.setSelectedAtoms(irec, key, (int[]) null);
		if ( m != null) {
		    this.doSetSetSeqs(m, irec, im);
		}
            }
        }
    }
    /**
     * With a key, the value goes to the first column whose option equals the key, and nothing
     * happens if no column matches. Without a key, only null or an MDocument is handled: the
     * record is loaded as a whole, and the value goes to the first molecule column without an
     * option. Any other value is ignored.
     */
    protected void setValueAt(Object val, int irec, String key) {
        if (key != null) {
            int col = -1;
            for (int i = 0;  i< this.cellOptions.length;  ++i) {
                String k = this.cellOptions[i];
                if (k != null && k.equals(key)) {
                    col = i;
                    break;
                }
            }
            if (col >= 0) {
                tableModel.setValueAt(val, irec, col);
            }
            return;
        }
        if (val == null || val instanceof MDocument) {
            MDocument doc = (MDocument) val;
            molLoaded(doc, irec);
            int col = -1;
            for (int i = 0;  i< this.cellOptions.length;  ++i) {
                String k = this.cellOptions[i];
                if (k == null && cellTypes[i] == CellType.MOLECULE) {
                    col = i;
                    break;
                }
            }
            if (col >= 0) {
                tableModel.setValueAt(val, irec, col);
            }
            return;
        }
    }
    /**
     * When the document is cached, the sequence is written straight into the atom of each primary
     * molecule and the canvas is repainted. Otherwise the storage keeps it and applies it when the
     * record is loaded.
     */
    public void setAtomSetSeq(int icell, int atom, int seq) {
        int nm = this.getNumMoleculesInRecord();
        int irec = icell / nm;
        int im = icell - irec * nm;
        String key = fieldKeyFromMolCellIndex(im);
        MDocument d = getCachedDocument(irec, im);
        if (d != null) {
            Molecule[] m = d.getPrimaryMolecules();
            for (int j = 0;  j< m.length;  ++j) {
                MolAtom a = m[j].getAtom(atom);
                a.setSetSeq(seq);
            }
            ViewCanvas canv = getCanvas(icell);
            if (canv != null) {
                canv.repaint();
            }
            return;
        }
        docStorage.setAtomSetSeq(irec, key, atom, seq);
    }
    /**
     * The endpoints are ordered before lookup. Example: (7,3) becomes (3,7), so cached and stored
     * entries use the same ordering.
     */
    public void setBondSetSeq(int icell, int j1Val, int j2Val, int seq) {
        int j1 = j1Val, j2 = j2Val;

        if (j2 < j1) {
            int t = j2;
            j2 = j1;
            j1 = t;
        }
        int nm = this.getNumMoleculesInRecord();
        int irec = icell / nm;
        int im = icell - irec * nm;
        String key = fieldKeyFromMolCellIndex(im);
        MDocument d = getCachedDocument(irec, im);
        if (d != null) {
            Molecule[] m = d.getPrimaryMolecules();
            for (int j = 0;  j< m.length;  ++j) {
                BondTable btab = m[j].getBondTable();
                // The bond is found through the bond table by its two atom indices.
                MolBond b = m[j].getBond(btab.getBondIndex(j1, j2));
                b.setSetSeq(seq);
            }
            ViewCanvas canv = getCanvas(icell);
            if (canv != null) {
                canv.repaint();
            }
            return;
        }
        docStorage.setBondSetSeq(irec, key, j1, j2, seq);
    }
    /**
     * Unlike the per-bond setter, this covers every non-empty molecule of the document, not only
     * the primary ones.
     */
    public void setBondSetSeqAll(int icell, int seq) {
        int nm = this.getNumMoleculesInRecord();
        int irec = icell / nm;
        int im = icell - irec * nm;
        String key = fieldKeyFromMolCellIndex(im);
        MDocument d = getCachedDocument(irec, im);
        if (d != null) {
            Molecule m[] = d.getAllNonEmptyMolecules();
            for (int j = 0;  j< m.length;  ++j) {
                for (int k = 0;  k< m[j].getBondCount();  ++k) {
                    MolBond b = m[j].getBond(k);
                    b.setSetSeq(seq);
                }
            }
            ViewCanvas canv = getCanvas(icell);
            if (canv != null) {
                canv.repaint();
            }
            return;
        }
        docStorage.setBondSetSeqAll(irec, key, seq);
    }
    /**
     * The storage applies the pending set sequences first. Any set still without a color is then
     * filled against the painter's background, or against the panel's default molecule background
     * when no painter exists.
     */
    private void doSetSetSeqs(Molecule[] mols, int irec, int im) {
        String key = fieldKeyFromMolCellIndex(im);

	this.docStorage.doSetSetSeqs(mols, irec, key);

	MolPainter p = this.docStorage.getMolPainter(irec, key);
        Color bg = p != null ? p.getBackground() : viewPanel.getMolbg();
	for (int i = 0;  i< mols.length;  ++i) {
            viewPanel.painterCommon.fillUnsetSetPaletteInDoc(mols[i], bg);
	}
    }
    protected void setWinScale(double sc) {
        this.defaultWinScale = sc;
    }
    /**
     * Overrides defaultWinScale for one molecule cell the next time it is detached.
     */
    protected void setWinScale(int icell, double sc) {
        winScales.put(new Integer(icell), new Double(sc));
    }

    /**
     * Each molecule column's editor is cast to ViewCanvas. updateCellRendererInColumn installs a
     * MoleculeCellEditor there, which getCanvasInTable also returns as a ViewCanvas.
     */
    protected void setDetachable(boolean b) {
        for (int i = 0;  i< molComponentIndices.length;  ++i) {
            int col = molComponentIndices[i];
            TableColumn tcol = theTable.getColumn(col);
            TableCellEditor e = tcol.getCellEditor();
            ((ViewCanvas) e).getWindowAction().setEnabled(b);
        }
    }
    /**
     * Mode 1 detaches the cell into a window, creating the window only if the cell has none, and
     * disables the canvas in the table. Mode 0 saves the window bounds, re-enables the table
     * canvas and unregisters the window. Any other mode, or mode 0 without a window, only repaints
     * the panel.
     */
    protected void setWinmode(int mode, int icell) {
        int j = findViewFrame(icell);
        Window frame = j >= 0 ? molFrames.get(j) : null;
        int nm = this.getNumMoleculesInRecord();
        int irec = icell / nm;
        int im = icell - irec * nm;
        String key = fieldKeyFromMolCellIndex(im);
        MolPainter p = docStorage.getMolPainter(irec, key);

        if ( mode == 1 ) {
            MDocument doc = getCachedDocument(irec, im);
            if (doc == null) {
                // A record not loaded yet is shown as an empty molecule instead of failing.
                doc = new MDocument(new Molecule());
            }
            ViewCanvas canv = new ViewCanvas(viewPanel, doc, p, icell);
            canv.setCenter(docStorage.getMolCenter(irec, key));
            if ( frame == null ) {
                MViewFrame f = null;
                    f = new MViewFrame(SwingUtilities.getWindowAncestor(viewPanel));
                f.setIndex(icell);
                f.setViewPanel(viewPanel);
                f.init();
                f.setTitle(doc);
                frame = f;
                setFrame(icell, frame);
            }
            // Precedence: the per-cell scale, then a positive default, then the panel's window
            // scale. Example: no entry for the cell and a default of -1 gives
            // viewPanel.getWinScale().
            Double sc = winScales.get(new Integer(icell));
            canv.setReqScale( sc != null ? sc.doubleValue() :
                                defaultWinScale > 0.0 ? defaultWinScale : viewPanel.getWinScale() );
            removeCellFromPanel(icell);
            Font f = viewPanel.getFont();
            ((RootPaneContainer) frame).getContentPane().setFont(f);
            if (frame instanceof MViewFrame) {
                ((MViewFrame) frame).setViewCanvas(canv);
            }
            // pack runs first, so saved bounds from an earlier detach override the packed size.
            frame.pack();
            Rectangle r = molFrameRectangles.get(new Integer(icell));
            if (r != null) {
                frame.setLocation(r.x, r.y);
                frame.setSize(new Dimension(r.width, r.height));
            }
            ViewCanvas origcanv = getCanvasInTable(icell);
            if (origcanv != null) {
                origcanv.setEnabled(false);
            }

            viewPanel.showWindow(frame);

            frame.requestFocus();
        } else if (mode == 0 && frame != null) {
            // Bounds are recorded before unregistering, so the next detach of this cell reopens in
            // the same place.
            Point loc = frame.getLocation();
            Dimension sz = frame.getSize();
            Rectangle r = new Rectangle(loc.x, loc.y, sz.width, sz.height);
            molFrameRectangles.put(new Integer(icell), r);
                ViewCanvas canv = getViewCanvas(frame);
                addCanvasAgain(icell);
                canv.resetView();
                viewPanel.validate();
                viewPanel.unregWindow(frame);
            // Removes the window from molFrames, which also makes findViewFrame report no window
            // for the cell.
            setFrame(icell, null);
        }
        viewPanel.repaint();
    }
    /**
     * A non-positive table scale is passed on as -1.
     */
    public void unsetWinmode(int icell, MolPainter painter, double tabScale) {
        double x = tabScale > 0 ? tabScale : -1;
        painter.setScale(x);
    }
    public Window getFrame(int icell) {
        int j = findViewFrame(icell);
        return j >= 0 ? molFrames.get(j) : null;
    }

    /**
     * Replaces the cell's window, removes it when f is null, or appends a new one. A null for a
     * cell without a window does nothing.
     */
    private void setFrame(int icell, Window f) {
        int j = findViewFrame(icell);
        if (j >= 0) {
            if (f != null) {
               molFrames.set(j, f);
            } else {
                molFrames.remove(j);
            }
        } else if (f != null) {
            molFrames.add(f);
        }
    }
    /**
     * The cache is filled on the calling thread, and the table events are always fired on the
     * event thread.
     */
    protected void updateRecord(final int irec) {
        updateCellValuesArray(irec);
        if (EventQueue.isDispatchThread()) {
            updateRecord0(irec);
        } else {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                        updateRecord0(irec);
                }
            });
        }
    }
    /**
     * The first update after the placeholder state resizes the model and fires a structure change.
     * Example: one placeholder row with 40 records now stored sets rowCount to 40 and records 40,
     * so later calls only fire a single-row update. Renderers are rechecked afterwards because
     * loading may have turned text columns into molecule columns.
     */
    private void updateRecord0(int irec) {
        if (tableModel.getRowCount() != numRecordsAtLastUpdateRecord && numRecordsAtLastUpdateRecord <= 1) {
            int nrec = getNumRecords();
            numRecordsAtLastUpdateRecord = nrec;
            tableModel.rowCount = nrec;
            tableModel.fireTableStructureChanged();
        } else {
            tableModel.fireTableRowsUpdated(irec, irec);
        }
        for (int i = 0;  i< cellTypes.length;  ++i) {
            updateCellRendererInColumn(i);
        }
    }
    /**
     * Does nothing when the column already has the right renderer and editor for its type and wrap
     * flag. Otherwise any ViewCanvas renderer or editor is destroyed and new ones are installed.
     * Molecule columns share one renderer but get a new editor each time. Record-number columns
     * get only a renderer, colored per row through this view. Text columns get a renderer and an
     * editor.
     */
    private void updateCellRendererInColumn(int i) {
        if (isRightCellRendererInColumn(i)) {
            return;
        }
        TableColumn col = theTable.getColumn(i);

        TableCellRenderer oldtcr = col.getCellRenderer();
        TableCellEditor oldtce = col.getCellEditor();
        CellType t = cellTypes[i];
        if (t == CellType.MOLECULE) {
            destroyOldCellRendererAndEditor(oldtcr, oldtce);
            col.setCellRenderer(moleculeCellRenderer);
            MoleculeCellEditor mce = new MoleculeCellEditor(viewPanel, theTable);
            mce.getWindowAction().setEnabled(viewPanel.isDetachable());
            col.setCellEditor(mce);
        } else if (t == CellType.RECORD_NUMBER) {
            destroyOldCellRendererAndEditor(oldtcr, oldtce);
            TextCellRenderer cr = new TextCellRenderer(1, this, null);
            cr.setLineWrap(this.columnLineWrap[i]);
            col.setCellRenderer(cr);
        } else if (t == CellType.TEXT) {
            destroyOldCellRendererAndEditor(oldtcr, oldtce);
            String key = cellOptions[i];
            // The find text is read from the panel on every call, so highlighting follows the
            // latest search without reinstalling the renderer.
            TextCellRenderer cr = new TextCellRenderer(0, null, new FindInfo() {
                        public String getWord() {
                            FindInfo f = (FindInfo) viewPanel.getFindTextAsObject();
                            return f != null ? f.getWord() : null;
                        }
                        public boolean getMatchCase() {
                            FindInfo f = (FindInfo) viewPanel.getFindTextAsObject();
                            return f != null ? f.getMatchCase() : false;
                        }
                    } );
            // Special field keys are rendered as HTML instead of plain text.
            if (MoleculeFieldAccessor.isSpecialKey(cellOptions[i])) {
                cr.setContentType("text/html");
            }
            cr.setLineWrap(this.columnLineWrap[i]);
            col.setCellRenderer(cr);
            TextCellEditor ce = new TextCellEditor(docStorage);
            ce.setLineWrap(this.columnLineWrap[i]);

            // A key without its own font falls back to the common field font. A column without a
            // key keeps the renderer's and editor's default fonts.
            if (key != null) {
                Font f = viewPanel.getFieldFont(key);
                if ( f == null) {
                    f = viewPanel.getFieldFont(null);
                }
                ce.setFont(f);
                cr.setFont(f);
            }

            // The editor reports columns relative to its table part, so the part's start column is
            // added back. Example: a part starting at 3 with local column 1 is model column 4.
            final int part = theTable.getPartIndex(i);
            final int start = theTable.getStartColumn(part);

            ce.setInfoProvider(
                new TextCellEditor.InfoProvider() {
                    public boolean isFieldEditableIn(int row, int col) {
                        int columIndex = col;
                        columIndex += start;
                        CellType t = cellTypes[columIndex];
                        String key = cellOptions[columIndex];

                        // A record whose main document is not cached is never editable, so no edit
                        // can start before the data is there.
                        MDocument maindoc = docStorage.getCachedDoc(row, null);
                        if (maindoc == null) return false;

                        Molecule mainmol = (Molecule) maindoc.getMainMoleculeGraph();
                        MFieldAccessor fa = docStorage.getFieldAccessor();

 
                        return key != null && t == CellType.TEXT && fa.isEditable(row, mainmol, key);
                    }
                }
            );
            col.setCellEditor(ce);
        }
    }
    /**
     * For text columns the renderer and editor wrap flags must both match columnLineWrap.
     * Record-number columns must have no editor at all.
     */
    private boolean isRightCellRendererInColumn(int i) {
        CellType t = cellTypes[i];
        TableColumn col = theTable.getColumn(i);
        TableCellRenderer oldtcr = col.getCellRenderer();
        TableCellEditor oldtce = col.getCellEditor();
        if (t == CellType.MOLECULE) {
            return oldtcr != null && oldtcr instanceof MoleculeCellRenderer &&
                   oldtce != null && oldtce instanceof MoleculeCellEditor;
        } else if (t == CellType.RECORD_NUMBER) {
            return oldtcr != null && oldtcr instanceof TextCellRenderer &&
                   ((TextCellRenderer) oldtcr).getLineWrap() == this.columnLineWrap[i] &&
                   oldtce == null;
        } else if (t == CellType.TEXT) {
            return oldtcr != null && oldtcr instanceof TextCellRenderer &&
                   ((TextCellRenderer) oldtcr).getLineWrap() == this.columnLineWrap[i] &&
                   oldtce != null && ((TextCellEditor) oldtce).getLineWrap() == this.columnLineWrap[i];
        }
        return false;
    }
    /**
     * Only ViewCanvas renderers or editors hold resources that need destroying. Text renderers are
     * simply dropped.
     */
    private void destroyOldCellRendererAndEditor(TableCellRenderer oldtcr, TableCellEditor oldtce) {
        if (oldtcr != null && oldtcr instanceof ViewCanvas) {
            destroyViewCanvas((ViewCanvas) oldtcr);
        }
        if (oldtce != null && oldtce instanceof ViewCanvas) {
            destroyViewCanvas((ViewCanvas) oldtce);
        }
    }
    /**
     * Changing the flag makes isRightCellRendererInColumn fail for that column, so the loop below
     * replaces exactly the columns whose wrap setting is now out of date.
     */
    private void setLineWrapInColumn(int i, boolean v) {
        this.columnLineWrap[i] = v;
        // refresh caches:
        tableModel.fireTableStructureChanged();
        for (int j = 0;  j< cellTypes.length;  ++j) {
            updateCellRendererInColumn(j);
        }
    }
    /**
     * Returns false when the main document is not cached. Then only record-number cells get a
     * label, the other values are nulled, and the row joins the postponed range. The row is still
     * marked as cached, so the other columns of the same paint do not retry. Example: range 4..4,
     * then row 9 gives 4..9, then row 2 gives 2..9.
     */
    private boolean updateCellValuesArray(int irec) {
        MDocument doc = docStorage.getCachedDoc(irec, null);
        if (doc == null) {
            for (int i = 0;  i< cellTypes.length;  ++i) {
                CellType t = cellTypes[i];
                if (t == CellType.RECORD_NUMBER) {
                    cellValues[i] = docStorage.getDocLabel(irec, null);
                } else {
                    cellValues[i] = null;
                }
            }
            if (firstRowToUpdateLater < 0) {
                firstRowToUpdateLater = irec;
                lastRowToUpdateLater = irec;
            } else {
                if (irec < firstRowToUpdateLater) {
                    firstRowToUpdateLater = irec;
                }
                if (irec > lastRowToUpdateLater) {
                    lastRowToUpdateLater = irec;
                }
            }
            recordNumberOfCellValues = irec;
            return false;
        }
        // Reaching a loaded record lets the fetcher start reading ahead if needed.
        recordFetcher.startPrereadIfNeeded();
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        recordNumberOfCellValues = irec;
        // Fills cellMProps for every column's key in one call. The molecule and text branches
        // below read from it.
        docStorage.getFieldAccessor().getFields(irec, mol, this.cellOptions, this.cellMProps);
        boolean cellTypeChanged = false;
        for (int i = 0;  i< cellTypes.length;  ++i) {
            String key = cellOptions[i];
            CellType t = cellTypes[i];
            MProp p = cellMProps[i];
            if (t == CellType.RECORD_NUMBER) {
                cellValues[i] = docStorage.getDocLabel(irec, doc);
            } else if (t == CellType.MOLECULE) {
                MDocument d = null;
                try {
                    // A record past the storage size, or one that is unavailable, shows an empty
                    // molecule.
                    d = irec< docStorage.getSize() ? docStorage.getDoc(irec, key) : null;
                    } catch (MDocStorage.RecordUnavailableException e) { 
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                    cellValues[i] = d != null ? d : new MDocument(new Molecule());
                } else if (p != null && p instanceof MMoleculeProp) {
                    cellValues[i] = getMDocumentFromMProp(p);
                    cellTypes[i] = CellType.MOLECULE;
                    cellTypeChanged = true;
                } else if (p != null) {
                    try {
                        cellValues[i] = MPropHandler.convertToString(p, null);
                    } catch (IllegalArgumentException ex) {
                        cellValues[i] = "";
                    }
                }
            }
            if (cellTypeChanged) {
                updateMolComponentIndices();
                updateMolPaintersForCurrentRecord();
            }
            return true;
        }
    /**
     * Recounts molecule columns after a type change. Molecule indices, and so cell indices, of
     * later columns can shift as a result.
     */
    private void updateMolComponentIndices() {
        int n = cellTypes.length;
        int nc = 0;
        for (int col = 0;  col< n;  ++col) {
            if (cellTypes[col] == CellType.MOLECULE) {
                ++nc;
            }
        }
        this.molComponentIndices = new int[nc];
        int ic = 0;
        for (int col = 0;  col< n;  ++col) {
            if (cellTypes[col] == CellType.MOLECULE) {
                this.molComponentIndices[ic++] = col;
            }
        }
    }
    /**
     * Gives every molecule column of the cached record a painter, creating one from the column's
     * molecule property when the storage has none. It relies on cellMProps still holding that
     * record.
     */
    private void updateMolPaintersForCurrentRecord() {
        int irec = this.recordNumberOfCellValues;
        for (int im = 0;  im< this.molComponentIndices.length;  ++im) {
            int col = this.molComponentIndices[im];
            String key = fieldKeyFromMolCellIndex(im);
            MolPainter p = docStorage.getMolPainter(irec, key);
            MDocument d = getMDocumentFromMProp(this.cellMProps[col]);
            if (p == null) {
                p = viewPanel.createMolPainter(d);
            }
            docStorage.setMolPainter(irec, key, p);
        }
    }
    /**
     * Reuses the document the molecule already belongs to, and wraps it in a new document only
     * when it has none. Returns null for anything but a molecule property.
     */
    private static MDocument getMDocumentFromMProp(MProp p) {
        if (p != null && p instanceof MMoleculeProp) {
            Molecule m = ((MMoleculeProp) p).getMolecule();
            MDocument d = m.getDocument();
            if (d == null) {
                d = new MDocument(m);
            }
            return d;
        }
        return null;
    }

    public void setAnimated( int icell, final boolean v ) {
        moleculeCellRenderer.setAnimated(icell, v);
    }

    /**
     * A detached window's canvas takes precedence over the one in the table.
     */
    public ViewCanvas getCanvas( int icell ) {
        ViewCanvas canv = null;
        Window f = getFrame(icell);
        if ( f == null ) {
            canv = getCanvasInTable(icell);
        } else {
            canv = getViewCanvas(f);
        }
        return canv;
    }
    /**
     * An editor that is currently editing this cell wins. Otherwise the renderer's animated canvas
     * for the cell is returned, or null if there is none.
     */
    private ViewCanvas getCanvasInTable(int icell) {
        if (theTable.isEditing()) {
            TableCellEditor tce = theTable.getCellEditor();
            if (tce instanceof MoleculeCellEditor) {
                MoleculeCellEditor mce = (MoleculeCellEditor) tce;
                if (mce.getCellIndex() == icell) {
                    return mce;
                }
            }
        }
        return moleculeCellRenderer.getAnimatedCanvas(icell);
    }

    public void updateVisibleCells(int x) {
    }

    /**
     * Integer division counts only fully visible rows. Example: a 300-pixel viewport with 64-pixel
     * rows gives 4.
     */
    public int getVisibleRows() {
        int rowHeight = theTable.getRowHeight();
        int visHeight = scrollPane.getViewport().getSize().height;
        return visHeight / rowHeight;
    }

    public int getVisibleCols() {
        return getNumMoleculesInRecord();
    }

    protected void removeCellFromPanel(int icell) {
        ViewCanvas canv = getCanvasInTable(icell);
        if (canv != null) {
            canv.setEnabled(false);
        }
    }

    protected void addCanvasAgain(int icell) {
        ViewCanvas canv = getCanvasInTable(icell);
        if (canv != null) {
            canv.setEnabled(true);
        }
    }

    /**
     * Selecting a cell starts its animation with the panel's animation length for that cell.
     */
    public boolean setSelectedCellIndex(int icell) {
        viewPanel.setAnimated(icell, viewPanel.getAnimLength(icell));
        return true;
    }

    public void unselectMoleculeCell(int icell) {
        int nm = getNumMoleculesInRecord();
        int row = icell / nm;
        int col = icell - nm * row;
        TableModelEvent ev = new TableModelEvent(tableModel, row, row, col);
        tableModel.fireTableChanged(ev);
    }

    /**
     * Converts a table cell index, row times column count plus column, to a molecule cell index.
     * It returns -1 for non-molecule columns. Example: columns [#,M,T,M] and icell 7 give record
     * 1, column 3, molecule index 1, and with nm 2 the result is 3.
     */
    public int molCellIndexFromCellIndex(int icell) {
        int irec = icell / cellTypes.length;
        int col = icell - irec * cellTypes.length;
        int im = -1;
        if (cellTypes[col] != CellType.MOLECULE) {
            return -1;
        }
        for (int i = 0;  i<= col;  ++i) {
            if (cellTypes[i] == CellType.MOLECULE) {
                ++im;
            }
        }
        int nm = getNumMoleculesInRecord();
        return nm * irec + im;
    }
    public int recordIndexFromCellIndex(int icell) {
        int ncols = getColumnCount();
        int irec = icell / ncols;
        return irec;
    }
    public int recordIndexFromMolCellIndex(int icell) {
        int nm = getNumMoleculesInRecord();
        int irec = icell / nm;
        return irec;
    }

    /**
     * Molecule index 0 maps to null, meaning the record's main document. Others map to their
     * column's option. Example: nm 2 and icell 5 give molecule 1, the option of
     * molComponentIndices[1].
     */
    public String fieldKeyFromMolCellIndex(int icell) {
        int nm = this.getNumMoleculesInRecord();
        int irec = icell / nm;
        int im = icell - irec * nm;
        String key = im == 0 ? null : this.cellOptions[molComponentIndices[im]];
        return key;
    }


    /**
     * Each row holds exactly one record, so the record index is the row.
     */
    public int rowFromRecordIndex(int irec) {
        return irec;
    }

    public void componentResized(ComponentEvent ev) {
        if (ev.getSource() == scrollPane) {
        }
    }
    public void componentMoved(ComponentEvent ev) { }
    public void componentShown(ComponentEvent ev) { }
    public void componentHidden(ComponentEvent ev) { }
    /**
     * Popups are checked on both press and release because Swing platforms differ in which event
     * reports isPopupTrigger.
     */
    public void mousePressed(MouseEvent ev) {
        handlePopupTrigger(ev, true);
    }
    public void mouseReleased(MouseEvent ev) {
        handlePopupTrigger(ev, false);
    }
    public void mouseClicked(MouseEvent ev) { }
    public void mouseEntered(MouseEvent ev) { }
    public void mouseExited(MouseEvent ev) { }
    /**
     * With a selected, selectable cell, focus moves to the part containing that cell's column and
     * editing stops. Otherwise the key scrolls the view. Left and right move by the table's
     * horizontal unit, clamped to 0 and the maximum minus the visible width. Example: maximum 1000
     * and visible 200 give an upper limit of 800. Page Down at 750 goes to 800, since 750 is not
     * below 600.
     */
    protected void keyPressed(int key) {
        int selectedCellIndex = viewPanel.getSelectedCellIndex();
        if (selectedCellIndex >= 0 && viewPanel.isSelectable()) {
            // The selected index is taken modulo the column count, giving the model column of the
            // selection.
            int col = selectedCellIndex % this.cellTypes.length;
            int part = theTable.getPartIndex(col);
            theTable.getPart(part).requestFocus();
            theTable.cancelEditing();
        } else {
            JScrollBar hScrollBar = scrollPane.getHorizontalScrollBar();
            if (hScrollBar != null) {
                int unit = theTable.getPreferredHorizontalScrollUnitIncrement();
                int hscrOldV = hScrollBar.getValue();
                int hscrNewV = hscrOldV;
                int hscrW = hScrollBar.getVisibleAmount();
                int hscrMax  = hScrollBar.getMaximum() - hscrW;
                if (key == KeyEvent.VK_RIGHT) {
                    hscrNewV = hscrOldV + unit;
                } else if (key == KeyEvent.VK_LEFT) {
                    hscrNewV = hscrOldV - unit;
                }
                if (hscrNewV > hscrMax) {
                    hscrNewV = hscrMax;
                }
                if (hscrNewV < 0) {
                    hscrNewV = 0;
                }
                if (hscrNewV != hscrOldV) {
                    hScrollBar.setValue(hscrNewV);
                }
            }

            JScrollBar vScrollBar = scrollPane.getVerticalScrollBar();
            if (vScrollBar != null) {
                int unit = vScrollBar.getUnitIncrement(1);
                int vscrOldV = vScrollBar.getValue();
                int vscrNewV = vscrOldV;
                int vscrH = vScrollBar.getVisibleAmount();
                int vscrMax  = vScrollBar.getMaximum() - vscrH;
                if (key == KeyEvent.VK_HOME) {
                    vscrNewV = 0;
                } else if (key == KeyEvent.VK_END) {
                    // End at the bottom already returns early without touching the scrollbar.
                    if (vscrMax == vscrOldV) {
                        return;
                    } else {
                        vscrNewV = vscrMax;
                    }
                } else if (key == KeyEvent.VK_DOWN) {
                    // Down steps one unit but stops at the maximum instead of overshooting.
                    vscrNewV = vscrOldV < vscrMax - unit ? vscrOldV + unit : vscrMax;
                } else if (key == KeyEvent.VK_UP) {
                    vscrNewV = vscrOldV > unit ? vscrOldV - unit : 0;
                } else if (key == KeyEvent.VK_PAGE_DOWN) {
                    vscrNewV = vscrOldV < vscrMax - vscrH ? vscrOldV + vscrH : vscrMax;
                } else if (key == KeyEvent.VK_PAGE_UP) {
                    vscrNewV = vscrOldV > vscrH ? vscrOldV - vscrH : 0;
                }
                if (vscrNewV != vscrOldV) {
                    vScrollBar.setValue(vscrNewV);
                }
            }
        }
    }

    /**
     * The single-column command takes its column from the Integer target that showPopup attached
     * to the toggle action.
     */
    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        if (cmd.equals("wrapLinesColumn")) {
            Object t = wrapLinesColumnAction.getCurrentTarget();
            int col = ((Integer) t).intValue();
            setLineWrapInColumn(col, wrapLinesColumnAction.isSelected());
        } else if (cmd.equals("wrapLinesAllOn")) {
            for (int i = 0;  i< cellTypes.length;  ++i) {
                setLineWrapInColumn(i, true);
            }
        } else if (cmd.equals("wrapLinesAllOff")) {
            for (int i = 0;  i< cellTypes.length;  ++i) {
                setLineWrapInColumn(i, false);
            }
        }
    }
    /**
     * Any vertical scroll queues fetching of the rows now visible, from top to bottom row.
     */
    public void adjustmentValueChanged(AdjustmentEvent ev) {
        int top = theTable.getTopRow();
        int bottom = theTable.getBottomRow();
        recordFetcher.enqueueFetching(this, top, bottom);
    }
    public void propertyChange(PropertyChangeEvent ev) {
        handlePropertyChange(ev, viewPanel);
    }
    /**
     * Each part checks whether the event came from itself or its header, so only the matching part
     * reacts.
     */
    private void handlePopupTrigger(MouseEvent ev, boolean pressed) {
        if (ev.isPopupTrigger()) {
            for (int i = 0;  i< theTable.getPartCount();  ++i) {
                handlePopupTrigger(ev, i, pressed);
            }
        }
    }
    /**
     * A popup click on a cell selects it and starts editing it. If no menu applies, which is the
     * case for non-text columns, the event goes to the molecule editor with coordinates relative
     * to the cell. Example: a click at (150,90) in a cell starting at (128,64) arrives as (22,26).
     */
    private void handlePopupTrigger(MouseEvent ev, int part, boolean pressed) {
        Object src = ev.getSource();
        JTable table = theTable.getPart(part);
        JTableHeader header = table.getTableHeader();
        Point p = ev.getPoint();
        if (src == table) {
            int row = table.rowAtPoint(p);
            int col = table.columnAtPoint(p);
            table.setRowSelectionInterval(row, row);
            table.setColumnSelectionInterval(col, col);
            table.editCellAt(row, col);
            if (!showPopup(ev, theTable.getStartColumn(part) + col)) {
                Rectangle r = table.getCellRect(row, col, false);
                TableCellEditor tce = table.getCellEditor(row, col);
                if (tce instanceof MoleculeCellEditor) {
                    MoleculeCellEditor mce = (MoleculeCellEditor) tce;
                    MouseEvent ev2 = new MouseEvent(mce, ev.getID(), ev.getWhen(), ev.getModifiers(),
                                                    p.x - r.x, p.y - r.y,
                                                    ev.getClickCount(), true);
                    if (pressed) {
                        mce.mousePressed(ev2);
                    } else {
                        mce.mouseReleased(ev2);
                    }
                }
            }
        } else if (src == header) {
            // Header columns are relative to the part, so the part's start column is added back.
            int col = theTable.getStartColumn(part) + header.columnAtPoint(p);
            showPopup(ev, col);
        }
    }
    /**
     * Only text columns get a menu: per-column wrap, then all on and all off. Returns whether a
     * popup was shown.
     */
    private boolean showPopup(MouseEvent ev, int col) {
        int MODIFIERS_MASK = 44;
        JPopupMenu popup = new JPopupMenu();
        if (cellTypes[col] == CellType.TEXT) {
            JMenu menu;
            popup.add(menu = SwingUtil.createMenu(RESOURCES, "wrapLinesMenuLabel", false));
            wrapLinesColumnAction.setSelected(columnLineWrap[col]);
            // The column is attached as the action's target, and actionPerformed reads it back.
            wrapLinesColumnAction.addTo(menu, MODIFIERS_MASK, new Integer(col));
            menu.addSeparator();
            wrapLinesAllOnAction.addTo(menu, MODIFIERS_MASK, null);
            wrapLinesAllOffAction.addTo(menu, MODIFIERS_MASK, null);
        }
        if (popup.getComponentCount() != 0) {
            popup.show(ev.getComponent(), ev.getX(), ev.getY());
            return true;
        }
        return false;
    }
    /**
     * Linear search over the detached windows, comparing each window's canvas cell index.
     */
    private int findViewFrame(int icell) {
        for (int i = 0;  i< molFrames.size();  ++i) {
            ViewCanvas c = getViewCanvas(molFrames.get(i));
            if (c.getCellIndex() == icell) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Takes the first component of the content pane as the window's ViewCanvas. A window laid out
     * differently fails this cast.
     */
    private static ViewCanvas getViewCanvas(Window f) {
        RootPaneContainer rpc = (RootPaneContainer) f;
        Container pane = rpc.getContentPane();
        return (ViewCanvas) pane.getComponent(0);
    }
    private void initActions() {
        wrapLinesAllOnAction = new MAction("wrapLinesAllOn", RESOURCES.getString("wrapLinesAllOnLabel"));
        wrapLinesAllOnAction.addActionListener(this);
        wrapLinesAllOffAction = new MAction("wrapLinesAllOff", RESOURCES.getString("wrapLinesAllOffLabel"));
        wrapLinesAllOffAction.addActionListener(this);
        wrapLinesColumnAction = new ToggleButtonAction("wrapLinesColumn", RESOURCES.getString("wrapLinesColumnLabel"));
        wrapLinesColumnAction.addActionListener(this);
    }

    public boolean hasVerticalScrollbar() {
        return scrollPane.getVerticalScrollBar() != null && scrollPane.getVerticalScrollBar().isVisible();
    }
    protected void disableCellOnPanel( int icell ) {
        removeCellFromPanel(icell);
    }

    protected void enableCanvasAgain( int icell ) {
        addCanvasAgain(icell);
    }
    /**
     * Starts editing column 1 of the first part at row i unless column 1 is already being edited.
     */
    public void addCellEditorToColumn(int i) {
        if (theTable.getEditingColumn() != 1) {
            theTable.getPart(0).editCellAt(i, 1);
        }
    }
    /**
     * Keeps its own rowCount, which the outer view changes before firing events. Cell values come
     * from the shared one-record cache.
     */
    private class MTableModel extends AbstractTableModel {
        int rowCount;
        MTableModel() {
            super();
            this.rowCount = getNumRecords();
        }
        /**
         * Prefers the field key as the header. Otherwise molecule columns show "structure",
         * record-number columns "#", and any other column "*".
         */
        public String getColumnName(int i) {
            String name = SpreadsheetView.this.cellOptions[i];
            if (name != null) {
                return name;
            }
            CellType t = SpreadsheetView.this.cellTypes[i];
            if (t == CellType.MOLECULE) {
                return "structure";
            } else if (t == CellType.RECORD_NUMBER) {
                return "#";
            } else {
                return "*";
            }
        }
        public int getRowCount() {
            return rowCount;
        }
        public int getColumnCount() {
            return SpreadsheetView.this.cellTypes.length;
        }
        /**
         * Molecule columns report Molecule[] as their class, and every other column reports
         * String.
         */
        public Class<?> getColumnClass(int i) {
            CellType c = SpreadsheetView.this.cellTypes[i];
            if (c == CellType.MOLECULE) {
                return Molecule[].class;
            }
            return String.class;
        }
        /**
         * A row other than the cached one is loaded only if its cell is in the viewport;
         * off-screen rows return null without reading. Consecutive columns of the same row then
         * reuse the cache.
         */
        public Object getValueAt(int row, int col) {
            if (row != SpreadsheetView.this.recordNumberOfCellValues) {
                if (SpreadsheetView.this.scrollPane != null) {
                    Rectangle view = SpreadsheetView.this.scrollPane.getViewport().getViewRect();
                    Rectangle cell = SpreadsheetView.this.theTable.getCellRect(row, col, false);
                    if (!view.intersects(cell)) {
                        return null;
                    }
                }
                SpreadsheetView.this.updateCellValuesArray(row);
            }
            return SpreadsheetView.this.cellValues[col];
        }
        /**
         * Stops an edit on the same cell, updates the cache if this row is cached, then writes
         * back to the record. Writing back needs the main document to be cached and skips
         * record-number columns. A molecule value must be null or an MDocument, otherwise
         * IllegalArgumentException is thrown. Its molecule index counts molecule columns to the
         * left: index 0 replaces the main document, and others are stored only if their field is
         * editable. Text values become properties and are set if editable.
         */
        public void setValueAt(Object val, int row, int col) {
            TableCellEditor tce = SpreadsheetView.this.theTable.getCellEditor();
            if (tce != null) {
                int edrow = SpreadsheetView.this.theTable.getEditingRow();
                int edcol = SpreadsheetView.this.theTable.getEditingColumn();
                if (row == edrow && col == edcol) {
                    tce.cancelCellEditing();
                }
            }
            // AbstractTableModel's own setValueAt does nothing. The actual storage happens below.
            super.setValueAt(val, row, col);
            if (row == SpreadsheetView.this.recordNumberOfCellValues) {
                SpreadsheetView.this.cellValues[col] = val;
            }
            MDocument maindoc = SpreadsheetView.this.docStorage.getCachedDoc(row, null);
            if (maindoc == null) return;
            Molecule mainmol = (Molecule) maindoc.getMainMoleculeGraph();
            String key = SpreadsheetView.this.cellOptions[col];
            CellType t = SpreadsheetView.this.cellTypes[col];
            MFieldAccessor fa = SpreadsheetView.this.docStorage.getFieldAccessor();
            if (t != CellType.RECORD_NUMBER) {
                if (t == CellType.MOLECULE) {
                    int im = 0;
                    for (int i = 0;  i< col;  ++i) {
                        if (SpreadsheetView.this.cellTypes[i] == CellType.MOLECULE) {
                            ++im;
                        }
                    }
                    MDocument doc = null;
                    if (val != null) {
                        if (!(val instanceof MDocument)) {
                            throw new IllegalArgumentException("cannot assign " + val + " to molecule cell");
                        }
                        doc = (MDocument) val;
                    }
                    if (im == 0) {
                        setMainDocumentInRecord(row, doc);
                    } else if (key != null && fa.isEditable(row, mainmol, key)) {
                        SpreadsheetView.this.docStorage.storeDoc(doc, row, key);
                    }
                } else if (t == CellType.TEXT) {
                    MProp p = MPropFactory.getMProp(val);
                    if (fa.isEditable(row, mainmol, key)) {
                        fa.setField(row, mainmol, key, p);
                    }
                }
            }
        }
        /**
         * Editability here depends only on the column type. Per-record checks happen in the text
         * editor's info provider and in setValueAt.
         */
        public boolean isCellEditable(int row, int col) {
            CellType t = SpreadsheetView.this.cellTypes[col];
            return t == CellType.MOLECULE || t == CellType.TEXT;
        }
        /**
         * AbstractTableModel's fire helpers all route through this method, so every model event
         * goes straight to the split table instead of registered listeners. theTable must
         * therefore exist, which means init has run.
         */
        public void fireTableChanged(TableModelEvent ev) {
            SpreadsheetView.this.theTable.fireTableChanged(ev);
        }
    }
}
