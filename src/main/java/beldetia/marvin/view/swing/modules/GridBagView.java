/*
 * Shows a scrollable grid of records in a Swing panel laid out with GridBagLayout, where each cell
 * holds molecule canvases, labels, buttons, checkboxes, text fields and image buttons as described
 * by layout and parameter strings read from the view panel. init parses the cell layouts with
 * inilay and the per-slot fonts and sizes with inicomps, creates components only for the visible
 * window of cells in paracells, and then loads every cell's content in inicells. Header labels and
 * texts live in local arrays, while body labels, texts, documents and painters live in the shared
 * MDocStorage. visibleIndex and realIndexFromVisible translate between absolute component numbers
 * and positions in the on-screen component lists. Scrolling moves topRow or leftCol, asks the
 * RecordFetcher for the new range, and refills the reused components through visibleCells.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.common.util.BasicEnvironment;
import beldetia.core.util.BondTable;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.text.MStringTokenizer;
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
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GridBagView extends ViewHandler implements AdjustmentListener, PropertyChangeListener, MouseWheelListener {
	private static final Logger LOG = LoggerFactory.getLogger(GridBagView.class);
	private static final long serialVersionUID = -789048384817106941L;

	/**
	 * Bit flags for setScrollBarSilently that choose which of value, maximum and visible amount to
	 * set; they can be or-ed together.
	 */
	private static final int SCRBAR_VALUE = 1;
	private static final int SCRBAR_MAXIMUM = 2;
	private static final int SCRBAR_VISIBLE = 4;

	// text field flags: the low bits hold the column count
	private static final int TXT_COLUMN_MASK = 0x3fff;
	/**
	 * Set in txtFlags when the param string says rw; paracells then makes the text component
	 * editable. Column counts must stay below this bit to survive TXT_COLUMN_MASK.
	 */
	private static final int TXT_EDITABLE_BIT = 0x4000;

	/**
	 * Panel the components are placed on, and the source of parameters, fonts, painters and the
	 * molecule lock. init sets it, and most other methods rely on it.
	 */
	private ViewPanel viewPanel;

	/**
	 * Size of the visible window in cells. visibleRows counts the header row when there is one, so
	 * the body rows on screen are visibleRows minus numVisibleHdrCells / visibleCols.
	 */
	private int visibleRows;
	private int visibleCols;

	// border canvases among cells
	private ViewCanvas[][] horizontalBorders = null;
	/**
	 * horizontalBorders is (rows-1)×cols and verticalBorders is rows×(cols-1) of the visible
	 * window. setVisibleSize rebuilds them, paracells places them and setBorderWidth resizes them.
	 */
	private ViewCanvas[][] verticalBorders = null;

	// in case of scrollbars:
	private JScrollBar vScrollBar = null;
	// last valid position of vertical scrollbar (top row of visible table region)
	private int vScrollBarValidValue = 0;
	// current position of vertical scrollbar
	private int vScrollBarTempValue = 0;

	/**
	 * Horizontal counterparts of the vertical scrollbar fields; this bar exists only when fewer
	 * columns are visible than the table has.
	 */
	private JScrollBar hScrollBar = null;
	private int hScrollBarValidValue = 0;
	private int hScrollBarTempValue = 0;

	/**
	 * Detached molecule windows, indexed by visible molecule slot (the same index as visibleCanV)
	 * and reallocated by setVisibleSize.
	 */
	private Window[] molFrames;
	/**
	 * Scale for detached windows set by setWinScale(double); -1 means unset, so getWinScale falls
	 * back to the panel's scale.
	 */
	private double defaultWinScale;

	/**
	 * Per-cell overrides of the detached-window scale, which getWinScale consults first.
	 */
	private Map<Integer, Double> winScales;

    // transient structure
    private transient JFrame[] imgFrames;

	/**
	 * numHdrCells is the column count when a header layout exists and 0 otherwise;
	 * numVisibleHdrCells is the visible column count in the same case. A header is therefore
	 * always exactly one row.
	 */
	private int numVisibleHdrCells;
	private int numHdrCells;
    
    // column-wise and row-wise visible region
    private int topRow;
    /**
     * topRow counts the header row, so it starts at 1 when a header exists; the vertical bar value
     * is topRow minus that header row.
     */
    private int leftCol;

	/**
	 * Shared store of documents, body labels and texts, painters and centres; most accesses here
	 * synchronize on it.
	 */
	private MDocStorage docStorage;

	private RecordFetcher recordFetcher;

	/**
	 * Requested molecule canvas size per layout slot, with the header slots (numberM[0] of them)
	 * first and then the body slots.
	 */
	private Dimension[] molSizes = null;
	/**
	 * Molecule canvases in visible order, created once by paracells and reused as the view
	 * scrolls; the index into this list is what visibleIndex returns for molecules.
	 */
	private List<ViewCanvas> visibleCanV = new ArrayList<>();

	/**
	 * labLabels, txtStrings and txtEnabled hold only header components, indexed by absolute
	 * number; body values go to docStorage. The button, checkbox and image arrays cover every
	 * cell.
	 */
	private String[] labLabels = null;
	private String[] btnLabels = null;
	/**
	 * Level per button, and likewise per checkbox in cbxEnabled: 2 means enabled, 1 means shown
	 * but disabled, 0 means blank.
	 */
	private byte[] btnEnabled = null;
	/**
	 * Two labels per checkbox, taken from the cell parameter and shown by setVisibleCellC as
	 * MolButton texts 0 and 1.
	 */
	private String[][] cbxLabels = null;
	private boolean[] cbxStates = null;
	private byte[] cbxEnabled = null;
	private String[] txtStrings = null;
	private boolean[] txtEnabled = null;
	/**
	 * Per image component, [0] is the thumbnail file and [1] an optional larger file opened on
	 * click. imgImages caches loaded images in the same layout and is rebuilt empty after
	 * deserialization.
	 */
	private String[][] imgFiles = null;
	private transient Image[][] imgImages = null;
	private String[] imgTitles = null;
	// numbers of the various large components :
	// 0: header, 1: rest
	private int[] numberM = null;
	/**
	 * Each array holds the count of its component type per header cell in [0] and per body cell in
	 * [1], taken from the layouts. visibleIndex divides by [1], so a zero there raises
	 * ArithmeticException, which getCanvas, getFrame, getL and setL catch.
	 */
	private int[] numberL = null;
	private int[] numberB = null;
	private int[] numberC = null;
	private int[] numberT = null;
	private int[] numberI = null;

	/**
	 * Constraints each molecule canvas was first added with, so that addCanvasAgain can return a
	 * detached canvas to the same grid place.
	 */
	private Map<ViewCanvas, GridBagConstraints> canvasGbcs;

	/**
	 * Fonts and descriptions per layout slot (header slots first), filled by inicomps; equal fonts
	 * are shared through reuse.
	 */
	private Font[] labfnt;
	private Font[] txtfnt;
	private Font[] btnfnt;
	private String[] btndsc;


	/**
	 * Visible components of each kind in creation order; a component's position in its list is the
	 * visible index that visibleIndex computes with the matching counts array.
	 */
	private List<JLabel> visibleLabV;
	private List<MolButton> visibleCbxV;
	private List<JTextComponent> visibleTxtV;
	private List<MolButton> visibleImgV;
	
	private Font[] cbxfnt;
	private String[] cbxdsc;
	/**
	 * Two action strings per checkbox, at 2k and 2k+1; setActionC enables the checkbox when either
	 * one is non-empty.
	 */
	private String[] cbxjs;
	/**
	 * Checkbox group per layout slot, or -1; a group number is an index into cbgvV.
	 */
	private int[] cbxg;

	/**
	 * Checkbox groups as lists of layout slots; mouseReleasedOver clears the other selected
	 * members of a group within the same cell.
	 */
	private List<List<Integer>> cbgvV;

	/**
	 * Per text-field slot: the column count in the low bits (TXT_COLUMN_MASK) plus
	 * TXT_EDITABLE_BIT. A count of 0 selects an HTML editor pane instead of a wrapping text area.
	 */
	private short[] txtFlags;

	private List<MolButton> visibleBtnV;

	/**
	 * Per button: the action string, and the marker that mouseReleasedOver expands (when followed
	 * by C) into checkbox states; btnfrm is per layout slot.
	 */
	private String[] btnurl;
	private String[] btnspecc;
	private String[] btnfrm;

	/**
	 * Values of the molChanged<i> parameters, keyed by the full parameter name.
	 */
	private Map<String, String> celljs = new HashMap<>();

	/**
	 * @deprecated use the constructor without the args parameter
	 */
	@Deprecated
	public GridBagView(String args, MDocStorage mDocStorage, SequentialScheduler sch, int endi) {
	        this(mDocStorage, sch, endi);
	    }

	/**
	 * Creates the view over the given storage, or over a new MDocStorage(0) when none is given.
	 * The storage listener dereferences viewPanel, which only init sets.
	 */
	public GridBagView(MDocStorage mDocStorage, SequentialScheduler sch, int endi) {
	    MDocStorage ds = mDocStorage;
	    if (ds == null) {
	        ds = new MDocStorage(0);
	    }

		// scrollBarUpdater switches to the event thread itself, so the fetcher may run it from any
		// thread; field initializers have already run at this point.
		recordFetcher = new RecordFetcher(ds, scrollBarUpdater, null, sch, endi);
		docStorage = ds;
		ds.addListener(new MDocStorage.Listener() {

            @Override
            public void docProduced(MDocStorage ds, MDocument doc, int k) {
                // Record k's document has arrived; the panel refreshes its atom and bond set data
                // for it.
                viewPanel.setAtomAndBondSets(k);
            }

            @Override
            public void storageSizeChanged(MDocStorage ds, int oldsz, int sz) {
                // A storage size change changes how many rows can be scrolled;
                // setVerticalScrollBarMaximum does nothing until a vertical bar exists.
                setVerticalScrollBarMaximum(getBestScrollBarMax());
            }

            @Override
            public void storageSizeFinalized(MDocStorage ds) {
            }
		    
		});
		
		defaultWinScale = -1;
		winScales = new HashMap<Integer, Double>();
	}

	@Override
	public String getNameAndArgs() {
		return "GridBagView";
	}

	/**
	 * Detaches every visible canvas from the panel's property events, drops its popup menu,
	 * empties the list, and stops the panel from notifying this view.
	 */
	@Override
	protected void destruct() {
	    for (int i = 0; i < visibleCanV.size(); i++) {
		ViewCanvas c = visibleCanV.get(i);
		viewPanel.removePropertyChangeListener(c);
		c.removePopupMenu();
	    }
	    visibleCanV.clear();
	    ViewPanel v = viewPanel;
	    if (v != null) {
		v.removePropertyChangeListener(this);
	    }
	}

	/**
	 * Builds the whole table for panel v, in an order that matters. The visible size is set before
	 * the layouts are read, because the old layout name uses visibleCols. inilay yields the slot
	 * counts that size the arrays inicomps fills. paracells needs those arrays to create
	 * components, and inicells runs last because it writes through setL0 and setT0 into storage
	 * sized by setNumRecords.
	 */
	@Override
	protected void init(ViewPanel v, Window frame) {
	    // When init runs again, the property listener on the previous panel is removed first.
	    if (viewPanel != null) {
		viewPanel.removePropertyChangeListener(this);
	    }
	    viewPanel = v;
	    v.addPropertyChangeListener(this);
	    v.addMouseWheelListener(this);
	    cellFiller = new GridBagCellFiller(v);

	    visibleLabV = new ArrayList<JLabel>();
	    visibleCbxV = new ArrayList<MolButton>();
	    cbgvV = new ArrayList<List<Integer>>();
	    visibleBtnV = new ArrayList<MolButton>();
	    visibleTxtV = new ArrayList<JTextComponent>();
	    visibleImgV = new ArrayList<MolButton>();
	    canvasGbcs = new HashMap<ViewCanvas, GridBagConstraints>();

	    int rows = getRowCount();
	    int cols = getColumnCount();
	    int vrows = rows, vcols = cols;
	    String s;

	    // visibleRows and visibleCols default to the full table; visibleRows=2 on a 5-row table,
	    // for example, gives a vertically scrolling window of two rows.
	    s = viewPanel.getParameter("visibleRows");
	    if (s != null) {
		vrows = Integer.parseInt(s);
	    }
	    s = viewPanel.getParameter("visibleCols");
	    if (s != null) {
		vcols = Integer.parseInt(s);
	    }
	    viewPanel.setVisibleSize(vrows, vcols);
	    int maxcells = rows * cols;

	    String key, value;
	    // Remembers any molChanged<i> parameter for each of the rows*cols cells.
	    for (int i = 0; i < maxcells; i++) {
		key = "molChanged" + String.valueOf(i);
		value = viewPanel.getParameter(key);
		if (value != null) {
		    celljs.put(key, value);
		}
	    }

	    String[] scomps = new String[2];
	    int[][] grids = new int[2][];
	    int[][] nccs = new int[2][6];
	    
	    
	    // layoutH describes a header cell and layout describes a body cell. When neither is given,
	    // the older pair layout0 and layout<visibleCols> is tried, and a lone layout0 becomes the
	    // body layout with no header.
	    String[] layouts = new String[2];
	    layouts[0] = viewPanel.getParameter("layoutH");
	    layouts[1] = viewPanel.getParameter("layout");
	    if (layouts[0] != null || layouts[1] != null) {
		// new version, ok
	    } else {
		// old version, not ok
		layouts[0] = viewPanel.getParameter("layout0");  
		layouts[1] = viewPanel.getParameter("layout" + visibleCols); 

		if (layouts[0] != null && layouts[1] != null) {
		    System.err.println("deprecated parameters: layout0, layout" + visibleCols + "; use layoutH and layout instead");
		} else {
		    layouts[1] = layouts[0];
		    layouts[0] = null;
		}
	    }

	    // The default :1:1:M:0:0:1:1:c:b:1:1 is a 1×1 cell with one molecule at grid 0,0 spanning
	    // 1×1, anchored CENTER, filling BOTH, with both weights 1.
	    if (layouts[1] == null) {
		// default layout: a single molecule component
		layouts[1] = new String(":1:1:M:0:0:1:1:c:b:1:1");
	    }

	    // Without a header, the header grid is two zeros and the component string is empty, so
	    // every header count stays 0.
	    if (layouts[0] != null) {
		inilay(0, layouts, scomps, grids, nccs);
	    } else {
		grids[0] = new int[2];
		scomps[0] = "";
		nccs[0] = new int[6];
	    }
	    inilay(1, layouts, scomps, grids, nccs);

	    int[] pnccs = null;
	    // number of various components (together in header and main rectangle).
	    int nM = 0, nL = 0, nB = 0, nC = 0, nT = 0, nI = 0;
	    // The header is one row: cols cells in the table and visibleCols cells on screen. topRow
	    // starts just below it.
	    numVisibleHdrCells = (layouts[0] != null) ? visibleCols : 0;
	    
	    numHdrCells = (layouts[0] != null) ? cols : 0;
	    topRow = numHdrCells > 0 ? 1 : 0;
	    setVisibleDocs(null);
	    leftCol = 0;

	    // number of various components (separately in header and main rectangle):
	    numberM = new int[2];
	    numberL = new int[2];
	    numberB = new int[2];
	    numberC = new int[2];
	    numberT = new int[2];
	    numberI = new int[2];
	    // Sums the per-cell counts of both layouts. These totals size the per-slot arrays (fonts,
	    // descriptions, groups, flags), one entry per component position in a cell layout.
	    for (int i = 0; i < 2; i++) {
		pnccs = nccs[i];
		nM += (numberM[i] = pnccs[0]);
		nL += (numberL[i] = pnccs[1]);
		nB += (numberB[i] = pnccs[2]);
		nC += (numberC[i] = pnccs[3]);
		nT += (numberT[i] = pnccs[4]);
		nI += (numberI[i] = pnccs[5]);
	    }
	    labfnt = new Font[nL];
	    btnfnt = new Font[nB];
	    btndsc = new String[nB];
	    btnfrm = new String[nB];
	    cbxfnt = new Font[nC];
	    cbxdsc = new String[nC];
	    cbxg = new int[nC];
	    txtfnt = new Font[nT];
	    txtFlags = new short[nT];

	    String[] param = new String[2];

	    // paramH (or the deprecated param0) gives per-slot settings for the header. param (or
	    // param<numHdrCells>) gives those for the body and defaults to one molecule of 400×250.
	    if (numHdrCells != 0) {
		s = viewPanel.getParameter("paramH");
		if (s == null) {
		    s = viewPanel.getParameter("param0");
		    if (s != null) {
			System.err.println("deprecated parameter param0");
		    }
		}
		param[0] = s;
	    }

	    s = viewPanel.getParameter("param");
	    if (s == null) {
		s = viewPanel.getParameter("param" + String.valueOf(numHdrCells));
		if (s == null) {
		    Dimension d = new Dimension(400, 250);
		    s = ":M:".concat(String.valueOf(d.width)).concat(":").concat(String.valueOf(d.height));
		}
	    }
	    param[1] = s;
	    molSizes = new Dimension[nM];

	    // Body slots follow header slots in every per-slot array, so the body pass starts at the
	    // header counts.
	    if (param[0] != null) {
		inicomps(param[0], scomps[0], 0, 0, 0, 0, 0);
	    }
	    if (param[1] != null) {
		inicomps(param[1], scomps[1], numberM[0], numberL[0], numberB[0], numberC[0], numberT[0]);
	    }

	    // determine number of components belonging to header and main rectangle
	    nM = numberM[0] * cols + numberM[1] * (maxcells - numHdrCells);
	    // Totals across the table are the header counts times cols plus the body counts times the
	    // remaining cells. With cols 3, rows 4, one header label, and one molecule and two labels
	    // per body cell: 12 cells, nL = 1*3 + 2*9 = 21, nM = 9.
	    nL = numberL[0] * cols + numberL[1] * (maxcells - numHdrCells);
	    nB = numberB[0] * cols + numberB[1] * (maxcells - numHdrCells);
	    nC = numberC[0] * cols + numberC[1] * (maxcells - numHdrCells);
	    nT = numberT[0] * cols + numberT[1] * (maxcells - numHdrCells);
	    nI = numberI[0] * cols + numberI[1] * (maxcells - numHdrCells);

	    imgFrames = new JFrame[nI];

	    btnspecc = new String[nB];
	    btnurl = new String[nB];

	    // Two action strings per checkbox, so twice the checkbox count.
	    cbxjs = new String[nC << 1];

	    if (viewPanel.getDebug() != 0) {
		    System.err.print("number of cells: ");
		    System.err.println(maxcells);
	    }

	    // Only header labels and texts are kept here; body ones go to docStorage through setL0 and
	    // setT0.
	    labLabels = new String[numHdrCells * numberL[0]];
	    btnLabels = new String[nB];
	    btnEnabled = new byte[nB];
	    cbxLabels = new String[nC][2];
	    cbxStates = new boolean[nC];
	    cbxEnabled = new byte[nC];

	    txtStrings = new String[numHdrCells * numberT[0]];
	    txtEnabled = new boolean[numHdrCells * numberT[0]];

	    imgFiles = new String[nI][2];
	    imgImages = new Image[nI][2];
	    imgTitles = new String[nI]; 

	    // Creates the visible components now, so their number depends only on the visible window,
	    // not on the table size.
	    paracells(scomps, grids);

	    // One record per molecule component; the storage and the panel's molecule arrays are sized
	    // to the total, with one molecule per record.
	    setNumRecords(nM);
	    viewPanel.initMolArrays(nM, 1);

	    inicells(maxcells, scomps);
	    // Resets the remembered scrollbar positions so the first adjustment event is not taken for
	    // a repeat.
	    hScrollBarTempValue = vScrollBarTempValue = 0;

	    if (recordFetcher != null) {
		recordFetcher.setProgressBar(null);
		recordFetcher.setErrorDisplay(viewPanel.getErrorDisplay());
	    }
	}  


	/**
	 * Passes the debug switch on to each visible canvas, but only when turning it on.
	 */
	@Override
	protected void setDebug(boolean debug) {
		super.setDebug(debug);
		List<ViewCanvas> v = visibleCanV;
		if (v != null && debug) {
		    for (int i = 0; i < v.size(); i++) {
			ViewCanvas c = v.get(i);
			c.callback("debug", null);
		    }
		}
	}

	/**
	 * Applies the panel's current cursor to all visible canvases.
	 */
	@Override
	protected void setMarvinCursor() {
	    for (int i = 0; i < visibleCanV.size(); i++) {
		ViewCanvas c = visibleCanV.get(i);
		Cursor cc = viewPanel.getCurrentCursor();
		c.setCursor(cc);
	    }
	}


	/**
	 * Rebuilds the transient state of every visible canvas, skipping null entries.
	 */
	@Override
	protected void initTransientC() {
		if (visibleCanV != null) {
		    for (int i = 0; i < visibleCanV.size(); i++) {
			ViewCanvas c = visibleCanV.get(i);
			if (c != null) {
				c.initTransient();
			}
		    }
		}
	}

	@Override
	public boolean isIncrementable() {
		return false;
	}

	@Override
	public MDocStorage getStorage() {
		return docStorage;
	}

	@Override
	public CellFiller getCellFiller() {
		return cellFiller;
	}

	@Override
	public RecordFetcher getRecordFetcher() {
		return recordFetcher;
	}


	/**
	 * Resizes the storage only when its size differs, holding the storage lock that other threads
	 * also use.
	 */
	@Override
	protected void setNumRecords(int nrec) {
	    MDocStorage ds = docStorage;
	    synchronized (ds) {
		if (ds.getSize() != nrec) {
		    ds.setSize(nrec);
		}
	    }
	}


	@Override
	protected void storageSizeChanged(int oldsz, int newsz) {
	    // XXX ignored
	}

	@Override
	protected void storageSizeFinalized(int sz) {
	    // XXX ignored
	}

	@Override
	public int getNumMoleculesInRecord() {
		return 1;
	}


	/**
	 * Returns record irec's body labels followed by its body text fields. A supplied array of the
	 * wrong length is replaced, so callers must use the returned array. Two labels and one text
	 * field per record give [label0, label1, text0].
	 */
	@Override
	public String[] readTextFieldValues(int irec, String[] out) {
	    String[] result = out;
	    int n1l = numberL != null ? numberL[1] : 0;
	    int n1t = numberT != null ? numberT[1] : 0;
	    if (result == null || result.length != n1l + n1t) {
		result = new String[n1l + n1t];
		LOG.info("reference of input array is changed, output will be inconsistent with input");
	    }
	    // Body component numbers start after the header's, and record irec's labels come after
	    // irec full records of n1l labels each.
	    int nl = numHdrCells * (numberL != null ? numberL[0] : 0) + irec * n1l;
	    for (int i = 0; i < n1l; i++) {
		result[i] = getL0(nl + i);
	    }

	    int nt = numHdrCells * (numberT != null ? numberT[0] : 0) + irec * n1t;
	    for (int i = 0; i < n1t; i++) {
		result[n1l + i] = getT0(nt + i);
	    }
	    return result;
	}

	/**
	 * Stores doc as record irec's main document and also in the visible-document cache. If storing
	 * grew the storage, the scrollbar maximum follows, and a detached window for the record takes
	 * its title from doc.
	 */
	@Override
	protected void setMainDocumentInRecord(int irec, MDocument doc) {
	    MDocStorage ds = docStorage;
	    synchronized (ds) {
		int nrec0 = ds.getSize();
		ds.storeMainDoc(doc, irec);
		VisibleDocuments vd = getVisibleDocs();
		if (vd != null) {
		    vd.store(irec, doc);
		}
		int nrec = ds.getSize();
		if (nrec > nrec0) {
		    setVerticalScrollBarMaximum(getBestScrollBarMax());
		}
		Window f ;
		if ((f =  getFrame(irec)) != null) {
			((CallbackIface) f).callback("setTitle", doc);
		}
		}
	}

	
		
	/**
	 * Hands the cached document to the cell's canvas together with its stored centre and window
	 * scale; the painter is passed only when init is true, otherwise null.
	 */
	@Override
	protected void initMainDocumentInRecord(int icell, boolean init) {
		ViewCanvas canv = getCanvas(icell);
		if (canv != null) {
			MDocument doc = getCachedDocument(icell, 0);
			MolPainter p = getMolPainter(icell);
			canv.setDocument(doc, init ? p : null, icell);
			DPoint3 center = getMolCenter(icell);
			canv.setCenter(center);
			canv.setReqScale(getWinScale(icell));
			viewPanel.setAnimatedIfNeeded(icell);
			canv.repaint();
		}
	}

	/**
	 * Each record has only molecule 0. With a document source and a visible cache, the cache
	 * answers; otherwise the storage's cached copy is returned, which may be null.
	 */
	@Override
	protected MDocument getCachedDocument(int irec, int j) {
		if (irec >= 0 && j == 0) {
		    VisibleDocuments vd = getVisibleDocs();
		    if (docStorage.getDocSource() != null && vd != null) {
			MDocument doc = vd.getMainDocument(irec);
			return doc;
		    }
		    MDocument cachedDoc;
		    synchronized (docStorage) {
			cachedDoc = docStorage.getCachedDoc(irec, null);
		    }
			return cachedDoc;
		}
		return null;
	}

	/**
	 * Only the main document (im 0) is stored; other indexes are ignored.
	 */
	@Override
	protected void setDocument(int irec, int im, MDocument doc) {
		if (im == 0) {
		    synchronized (docStorage) {
			docStorage.storeMainDoc(doc, irec);
		    }
		}
	}

	@Override
	protected void setMolPainter(int irec, int im, MolPainter p) {
		if (im == 0) {
		    synchronized (docStorage) {
			docStorage.setMolPainter(irec, null, p);
		    }
		}
	}


	@Override
	public MolPainter getMolPainter(int icell) {
		return docStorage.getMolPainter(icell, null);
	}

	/**
	 * Stores the centre, then moves the visible canvas as well; cells off screen take it from
	 * storage when shown.
	 */
	@Override
	public void setMolCenter(int icell, DPoint3 p) {
		synchronized (docStorage) {
		    docStorage.setMolCenter(icell, null, p);
		}
		ViewCanvas c = getCanvas(icell);
		if (c != null) {
			c.setCenter(p);
		}
	}

	@Override
	public DPoint3 getMolCenter(int icell) {
		DPoint3 p = docStorage.getMolCenter(icell, null);
		// Returns a copy, so callers can change it without touching storage; a missing centre
		// gives a new default point.
		return p != null ? new DPoint3(p) : new DPoint3();
	}

	/**
	 * Recreates the image frames and an empty image cache after deserialization; setVisibleCellI
	 * loads the images again as cells are shown.
	 */
	private void initTransient() {
		if (imgFiles != null) {
			imgFrames = new JFrame[imgFiles.length];
			imgImages = new Image[imgFiles.length][2];
		}
	}
	/**
	 * A null document is replaced by an empty molecule so the cell still has something to draw.
	 * Otherwise, an atom selection saved in storage is applied to the in-range atoms of each
	 * primary molecule and then cleared, so it is applied only once. Stored set sequences are
	 * applied last.
	 */
	@Override
	protected void molLoaded(MDocument doc, int irec) {
		if (doc == null) {
			setMainDocumentInRecord(irec, new MDocument(new Molecule()));
		} else {
			setMainDocumentInRecord(irec, doc);
			int[] sel;
			Molecule[] m ;

			synchronized (docStorage) {
			    sel = docStorage.getSelectedAtoms(irec, null);
			}
			m = doc.getPrimaryMolecules();
			if (sel != null) {
				for (int j = 0; j < sel.length; j++) {
					int atom = sel[j];
					for (int k = 0; k < m.length; k++) {
						if (atom >= 0 && atom < m[k].getAtomCount()) {
							m[k].getAtom(atom).setSelected(true);
						}
					}
				}
			}
			synchronized (docStorage) {
			    docStorage.setSelectedAtoms(irec, null, (int[]) null);
			}
			doSetSetSeqs(m, irec);
		}
	}

	/**
	 * Only a null key means the whole molecule; this view ignores other keys.
	 */
	@Override
	protected void setValueAt(Object val, int irec, String key) {
		if (key == null) {
			// molecule assigned :
			MDocument doc = (MDocument) val;
			molLoaded(doc, irec);
		}
	}
	
	// implementation of Molecule GUI setSetSeqs

	@Override
	public void setAtomSetSeq(int icell, int atom, int seq) {
	    // With one molecule per record, icell is also the record index and im is 0. If the
	    // document is loaded, the set sequence goes onto atom index atom of each primary molecule
	    // and the canvas repaints; otherwise storage keeps it.
	    int nm = getNumMoleculesInRecord();
	    int irec = icell / nm;
	    int j, im = icell - irec * nm;
	    MDocument doc = getCachedDocument(irec, im);
	    Molecule[] m = doc != null ? doc.getPrimaryMolecules() : null;
	    if (m != null) {
		for (j = 0; j < m.length; j++) {
		    MolAtom a = m[j].getAtom(atom);
		    a.setSetSeq(seq);
		}
		ViewCanvas canv = getCanvas(icell);
		if (canv != null) {
		    canv.repaint();
		}
	    } else {
		synchronized (docStorage) {
		    docStorage.setAtomSetSeq(icell, null, atom, seq);
		}
	    }
	}

	@Override
	public void setBondSetSeq(int icell, int firstAtomIndex, int secondAtomIndex, int seq) {
	    // The endpoints are ordered lo < hi before lookup, so (5, 2) and (2, 5) name the same bond
	    // in both the document and storage.
	    int lo = firstAtomIndex, hi = secondAtomIndex;
	    if (hi < lo) {
		int t = hi;
		hi = lo;
		lo = t;
	    }
	    int nm = getNumMoleculesInRecord();
	    int irec = icell / nm;
	    int j, im = icell - irec * nm;
	    MDocument doc = getCachedDocument(irec, im);
	    Molecule[] m = doc != null ? doc.getPrimaryMolecules() : null;
	    if (m != null) {
		for (j = 0; j < m.length; j++) {
		    BondTable btab = m[j].getBondTable();
		    MolBond b = m[j].getBond(btab.getBondIndex(lo, hi));
		    b.setSetSeq(seq);
		}
		ViewCanvas canv = getCanvas(icell);
		if (canv != null) {
		    canv.repaint();
		}
	    } else {
		synchronized (docStorage) {
		    docStorage.setBondSetSeq(icell, null, lo, hi, seq);
		}
	    }
	}

	/**
	 * Sets every bond of every non-empty molecule, or leaves the request in storage when the
	 * document is not loaded.
	 */
	@Override
	public void setBondSetSeqAll(int icell, int seq) {
	    int nm = getNumMoleculesInRecord();
	    int irec = icell / nm;
	    int j, im = icell - irec * nm;
	    MDocument doc = getCachedDocument(irec, im);
	    if (doc != null) {
		Molecule[] m = doc.getAllNonEmptyMolecules();
		for (j = 0; j < m.length; j++) {
		    for (int k = 0; k < m[j].getBondCount(); k++) {
			MolBond b = m[j].getBond(k);
			b.setSetSeq(seq);
		    }
		}
		ViewCanvas canv = getCanvas(icell);
		if (canv != null) {
		    canv.repaint();
		}
	    } else {
		synchronized (docStorage) {
		    docStorage.setBondSetSeqAll(icell, null, seq);
		}
	    }
	}

	/**
	 * Lets storage apply its set sequences to mols, then fills palette entries still unset, using
	 * the painter's background or, with no painter, the panel's molecule background.
	 */
	private void doSetSetSeqs(Molecule[] mols, int icell) {
	    synchronized (docStorage) {
		docStorage.doSetSetSeqs(mols, icell, null);
	    }
	    MolPainter p = getMolPainter(icell);
	    Color bg = p != null ? p.getBackground() : viewPanel.getMolbg();
	    for (int i = 0; i < mols.length; i++) {
	    	viewPanel.painterCommon.fillUnsetSetPaletteInDoc(mols[i], bg);
	    }
	}

	/**
	 * Lookup order is the per-cell value, then a positive default, then the panel's scale. For
	 * cell 4 with no entry and a default of -1, the result is viewPanel.getWinScale().
	 */
	double getWinScale(int icell) {
		Double sc = winScales.get(new Integer(icell));
		return sc != null ? sc.doubleValue() : defaultWinScale > 0 ? defaultWinScale : viewPanel.getWinScale();
	}

	@Override
	protected void setWinScale(double sc) {
	    defaultWinScale = sc;
	}

	@Override
	protected void setWinScale(int icell, double sc) {
		winScales.put(new Integer(icell), new Double(sc));
	}

	/**
	 * Enables or disables the detach action of each cell's canvas; cells off screen have no canvas
	 * and are skipped.
	 */
	@Override
	protected void setDetachable(boolean b) {
		for (int i = 0; i < getCellCount(); i++) {
			ViewCanvas c = getCanvas(i);
			if (c != null) {
				c.getWindowAction().setEnabled(b);
			}
		}
	}

	/**
	 * Mode 1 shows a copy of the cell's canvas in an MViewFrame, creating the frame on first use,
	 * and disables the table canvas. Mode 0 puts the cell back: the painter is reset to the slot
	 * size and table scale, the table canvas gets the document and painter, the canvas is re-added
	 * with its saved constraints, and the frame is forgotten. Cells off screen are ignored.
	 */
	@Override
	protected void setWinmode(int mode, int icell) {
		ViewCanvas canv = getCanvas(icell);
		if (canv == null) {
			return;
		}
		// The copy shares the table canvas's document and painter.
		ViewCanvas copyCanvas = new ViewCanvas(viewPanel, canv.getDocument(), canv.getPainter(), icell);
		MDocument doc = copyCanvas.getDocument();
		Window frame = getFrame(icell);
		if (mode == 1) {
			if (doc != null) {
				// A frame is created only when a document exists; without one, mode 1 shows
				// nothing.
				if (frame == null) {
					MViewFrame f = new MViewFrame(SwingUtilities.getWindowAncestor(viewPanel));
					f.setIndex(icell);
					f.setViewPanel(viewPanel);
					f.init();
					f.setTitle(doc);
					frame = f;

					setFrame(icell, f);
				}
				copyCanvas.setReqScale(getWinScale(icell));
			}
		}
		if (frame != null) {
			canv.setEnabled(false);
			if (mode == 1) {
				Font f = viewPanel.getFont();
				if (frame instanceof RootPaneContainer) {
					RootPaneContainer container = (RootPaneContainer) frame;
					container.getContentPane().setFont(f);
				}
				if (frame instanceof MViewFrame) {
					((MViewFrame) frame).setViewCanvas(copyCanvas);
				}
				frame.pack();
				viewPanel.showWindow(frame);
				frame.requestFocus();
			}
		}

		// putting back cell
		if (mode == 0) {
			// unsetWinmode resets the painter's screen to the slot's canvas size so the drawing
			// fits the table cell again.
			MolPainter painter = copyCanvas.getPainter();
			if (painter != null) {
				MDocument d = getCachedDocument(icell, 0);
				painter.setBoundsFor(d);
				double tabScale = viewPanel.getTabScaleSimple();
				unsetWinmode(icell, painter, tabScale);
			}
			canv.setDocument(copyCanvas.getDocument(), copyCanvas.getPainter(), icell);
			canv.setEnabled(true);
			addCanvasAgain(icell);
			viewPanel.validate();
			if (frame != null) {
				viewPanel.unregWindow(frame);
				setFrame(icell, null);
			} 
		}
		viewPanel.repaint();
	}

	/**
	 * Frames are held per visible molecule slot; cells off screen, and layouts with no body
	 * molecules (division by zero in visibleIndex), give null.
	 */
	@Override
	public Window getFrame(int icell) {
		int i = -1;
		try {
			i = visibleIndex(icell, numberM);
		} catch (ArithmeticException ex) {
			return null;
		}
		return i >= 0 && i < molFrames.length ? molFrames[i] : null;
	}

	private void setFrame(int icell, Window f) {
		int i = -1;
		try {
			i = visibleIndex(icell, numberM);
		} catch (ArithmeticException ex) {
			return;
		}
		if (i >= 0 && i < molFrames.length) {
			molFrames[i] = f;
		}
	}

	/**
	 * Starts pre-reading further records if the fetcher finds it needed.
	 */
	@Override
	protected void updateRecord(int i) {
		String key = "molChanged" + String.valueOf(i);
		String action = celljs.get(key);
		recordFetcher.startPrereadIfNeeded();
	}


	@Override
	protected void repaintMolComponent(int icell) {
		ViewCanvas c = getCanvas(icell);
		if (c != null) {
			c.repaint();
		}
	}

	/**
	 * Repaints each visible molecule canvas.
	 */
	@Override
	protected void repaintMols() {
		List<ViewCanvas> v = visibleCanV;
		if (v != null) {
		    for (int i = 0; i < v.size(); i++) {
			ViewCanvas c = v.get(i);
			c.repaint();
		    }
		}
	}

	@Override
	protected void repaintText() {
	}

	/**
	 * Puts every detached cell of the current window back first, because molFrames is reallocated
	 * at the end, then rebuilds the border canvases for the new window. A window of 3 rows by 2
	 * columns gets 2×2 horizontal and 3×1 vertical borders and 6 frame slots.
	 */
	@Override
	public void setVisibleSize(int vrows, int vcols) {
	    if (molFrames != null) {
		int cols = getColumnCount();
		int r = topRow + visibleRows - numHdrCells / cols;

		for (int i = topRow; i < r; i++) {
		    for (int j = leftCol; j < leftCol + visibleCols; j++) {
			// A body cell index counts the header cells first, then (row i minus the header row)
			// times cols, plus column j. With cols 3 and a header, row 2, column 1: 3 + 1*3 + 1 =
			// 7.
			int icell = numHdrCells + (i - numHdrCells / cols) * cols + j;
			setWinmode(0, icell);
		    }
		}
	    }

	    visibleRows = vrows;
	    visibleCols = vcols;
	    final int borderWidth = viewPanel.getBorderWidth();

	    if (vrows > 1) {
		horizontalBorders = new ViewCanvas[vrows - 1][vcols];
		Color color = viewPanel.getBorderColor();
		for (int i = 0; i < horizontalBorders.length; i++) {
		    for (int j = 0; j < vcols; j++) {
			ViewCanvas c = new ViewCanvas();
			horizontalBorders[i][j] = c;
			c.setOpaque(true);
			c.setBackground(color);
			c.setReqSize(new Dimension(0, borderWidth));
		    }
		}
	    } else {
		horizontalBorders = null;
	    }

	    if (vcols > 1) {
		verticalBorders = new ViewCanvas[vrows][vcols - 1];
		Color color = viewPanel.getBorderColor();
		for (int i = 0; i < vrows; i++) {
		    for (int j = 0; j < verticalBorders[i].length; j++) {
			ViewCanvas c = new ViewCanvas();
			verticalBorders[i][j] = c;
			c.setOpaque(true);
			c.setBackground(color);
			c.setReqSize(new Dimension(borderWidth, 0));
		    }
		}
	    } else {
		verticalBorders = null;
	    }

	    molFrames = new Window[vrows * vcols];
	}
	/**
	 * Binds visible canvas k to cell icell, creating and storing a painter for the document if the
	 * cell has none, and tells the canvas to rescale for the new document.
	 */
	@Override
	public void setVisibleCanvas(MolPainterCommon pcommon, int k, int icell) {
		super.setVisibleCanvas(pcommon, k, icell);

		MolPainter p = getMolPainter(icell);
		MDocument doc = getCachedDocument(icell, 0);
		if (p == null) {
			p = viewPanel.createMolPainter(doc);
			setMolPainter(icell, 0, p);
		}

		if (k < visibleCanV.size()) {
			ViewCanvas c = visibleCanV.get(k);
			c.setDocument(doc, p, icell);
			c.setCenter(getMolCenter(icell));
			c.setRescaleNeeded(true);
			c.repaint();
		}

	}
	
	@Override
	public void setAnimated(int icell, boolean v) {
	}

	/**
	 * Maps absolute cell n to its visible canvas, or to null when n is off screen or visibleIndex
	 * divides by a zero body count.
	 */
	@Override
	public ViewCanvas getCanvas(int n) {
		int i = -1;
		try {
			i = visibleIndex(n, numberM);
		} catch (ArithmeticException ex) {
			return null;
		}
		int nc = visibleCanV.size();
		return i >= 0 && i < nc ? visibleCanV.get(i) : null;
	}

	/**
	 * Disabling turns every visible component off. Enabling recomputes buttons and checkboxes from
	 * their stored actions via setActionB and setActionC, and text fields from their stored flag,
	 * and turns canvases and image buttons on.
	 */
	@Override
	protected void setTableContentsEnabled(boolean v) {
	    int n = visibleCanV.size();
	    for (int i = 0; i < n; i++) {
		ViewCanvas c = visibleCanV.get(i);
		c.setEnabled(v);
	    }

	    n = visibleBtnV.size();
	    for (int i = 0; i < n; i++) {
		if (v) {
		    int k = realIndexFromVisible(i, numberB);
		    setActionB(k, btnurl[k]);
		} else {
		    MolButton c = visibleBtnV.get(i);
		    c.setEnabled(false);
		}
	    }

	    n = visibleCbxV.size();
	    for (int i = 0; i < n; i++) {
		if (v) {
		    int k = realIndexFromVisible(i, numberC);
		    // k << 1 is the checkbox's first action; setActionC reaches the second one through i ^
		    // 1.
		    setActionC(k << 1, cbxjs[k << 1]);
		} else {
		    MolButton c = visibleCbxV.get(i);
		    c.setEnabled(false);
		}
	    }

	    n = visibleTxtV.size();
	    for (int i = 0; i < n; i++) {
		JTextComponent c = visibleTxtV.get(i);
		if (v) {
		    int k = realIndexFromVisible(i, numberT);
		    c.setEnabled(isEnabledT0(k));
		} else {
		    c.setEnabled(v);
		}
	    }

	    n = visibleImgV.size();
	    for (int i = 0; i < n; i++) {
		MolButton c = visibleImgV.get(i);
		c.setEnabled(v);
	    }
	}
	/**
	 * Removes the cell's canvas from the panel only if the cell is on screen.
	 */
	@Override
	protected void removeCellFromPanel(int icell) {
	    Component c = getCanvas(icell);
	    if (c != null) {
		viewPanel.remove(c);
	    }
	}

	/**
	 * Returns a detached canvas to table mode and re-adds it with the constraints saved when
	 * paracells created it.
	 */
	@Override
	protected void addCanvasAgain(int icell) {
	    ViewCanvas c = getCanvas(icell);
	    if (c != null) {
		c.setWinmode(0);
		c.setRescaleNeeded(true);
		GridBagConstraints gbc = canvasGbcs.get(c);
		addWithGBC(c, gbc);
	    }
	}
	
	/**
	 * Adds c, then assigns its constraints in the panel's GridBagLayout; the panel is validated
	 * and repainted on every call.
	 */
	private void addWithGBC(Component c, GridBagConstraints gbc) {
	    GridBagLayout gbl = (GridBagLayout) viewPanel.getLayout();
		viewPanel.add(c);
		gbl.setConstraints(c, gbc);
		viewPanel.validate();
		viewPanel.repaint();
	}

	@Override
	public int getVisibleRows() {
	    return visibleRows;
	}

	@Override
	public int getVisibleCols() {
	    return visibleCols;
	}

	@Override
	public int getVisibleCellIndex(int absindex) {
	    return visibleIndex(absindex, numberM);
	}
	@Override
	public int getAbsoluteCellIndex(int visibleIndex) {
	    return realIndexFromVisible(visibleIndex, numberM);
	}

	/**
	 * Changes only the requested thickness of the existing border canvases (height for horizontal,
	 * width for vertical) and re-lays out the panel.
	 */
	@Override
	public void setBorderWidth(int b) {
	    if (horizontalBorders != null) {
		for (int i = 0; i < horizontalBorders.length; i++) {
		    for (int j = 0; j < horizontalBorders[i].length; j++) {
			ViewCanvas c = horizontalBorders[i][j];
			c.setReqSize(new Dimension(0, b));
			c.invalidate();
		    }
		}
	    }
	    if (verticalBorders != null) {
		for (int i = 0; i < verticalBorders.length; i++) {
		    for (int j = 0; j < verticalBorders[i].length; j++) {
			ViewCanvas c = verticalBorders[i][j];
			c.setReqSize(new Dimension(b, 0));
			c.invalidate();
		    }
		}
	    }
	    viewPanel.validate();
	}

	/**
	 * A visible label answers from its JLabel; an off-screen one answers from the header array or
	 * storage. A zero body label count makes visibleIndex divide by zero, which gives null.
	 */
	@Override
	public String getL(int n) {
	    int vn = -1;
	    try {
		vn = visibleIndex(n, numberL);
	    } catch (ArithmeticException e) {
		return null;
	    }
	    
	    if (vn >= 0) {
		return visibleLabV.get(vn).getText();
	    } else {
		return getL0(n);
	    }
	}

	/**
	 * Header labels come first in the numbering; body label n maps to record (n - header) / n1 and
	 * slot (n - header) % n1. With 3 header labels, 2 per record and n = 10: 7 gives record 3,
	 * slot 1.
	 */
	private String getL0(int n) {
	    int num = n;
	    int n0 = numberL != null ? numberL[0] : 1;
	    int n1 = numberL != null ? numberL[1] : 1;

	    if (num < numHdrCells * n0) {
		return labLabels[num];
	    } else {
		num -= numHdrCells * n0;
		return docStorage.getL(num / n1, num % n1);
	    }
	}

	/**
	 * Updates the on-screen label if it is visible, and always the backing value.
	 */
	@Override
	public void setL(int n, String s) {
	    try {
		int vn = visibleIndex(n, numberL);
		if (vn >= 0) {
		    JLabel l = visibleLabV.get(vn);
		    l.setText(s);
		}
		setL0(n, s);

		viewPanel.validate();
	    } catch (ArithmeticException ex) {
		// bad cell number, ignore
	    }
	}
	private void setL0(int n, String s) {
		int num = n;
		int n0 = numberL != null ? numberL[0] : 1;
		int n1 = numberL != null ? numberL[1] : 1;
		if (num < numHdrCells * n0) {
			labLabels[num] = s;
		} else {
			num -= numHdrCells * n0;
			synchronized (docStorage) {
				docStorage.setL(num / n1, num % n1, s);
			}
		}
	}

	/**
	 * A null colour is stored as 0, which setVisibleCellL reads as no highlight; the visible cell
	 * is refreshed at once.
	 */
	@Override
	public void setRecordIDBackground(int k, Color color) {
	    docStorage.setIDBackgroundRGBA(k, color != null ? color.getRGB() : 0);
	    setVisibleCellL(k);
	}

	@Override
	public void setRecordIDForeground(int k, Color color) {
	    docStorage.setIDForegroundRGBA(k, color != null ? color.getRGB() : 0);
	    setVisibleCellL(k);
	}

	/**
	 * Stores button i's action and sets its level: 2 for a non-empty action (enabled), 1 for an
	 * empty one (label shown, disabled), 0 for null (blank).
	 */
	@Override
	public void setActionB(int i, String s) {
	    btnurl[i] = s;
	    int vi = visibleIndex(i, numberB);
	    boolean enabled = (s != null && s.length() != 0);
	    btnEnabled[i] = enabled ? (byte) 2 : s != null ? (byte) 1 : 0;
	    if (vi >= 0) {
		MolButton b = visibleBtnV.get(vi);
		b.setEnabled(enabled);
	    }
	}

	/**
	 * i selects one of the two actions of checkbox i >> 1, and i ^ 1 is its partner. The level is
	 * 2 if either action is non-empty, 1 if either is non-null, else 0. setActionC(5, "") with
	 * entry 4 null sets checkbox 2 to level 1 and disables it.
	 */
	@Override
	public void setActionC(int i, String s) {
	    cbxjs[i] = s;
	    String s2 = cbxjs[i ^ 1];
	    boolean maybeenabled = (s != null || s2 != null);
	    boolean enabled1 = s != null && s.length() != 0;
	    boolean enabled2 = s2 != null && s2.length() != 0;
	    boolean enabled = enabled1 || enabled2;
	    int j = i >> 1;
	    cbxEnabled[j] = enabled ? (byte) 2 : maybeenabled ? (byte) 1 : 0;
	    int vj = visibleIndex(j, numberC);
	    if (vj >= 0) {
		MolButton b = visibleCbxV.get(vj);
		b.setEnabled(enabled);
	    }
	}

	/**
	 * A visible checkbox reports its live button state; others report the stored state, which
	 * getVisibleCell updates before scrolling.
	 */
	@Override
	public boolean getC(int n) {
	    int vn = visibleIndex(n, numberC);
	    if (vn >= 0) {
		return visibleCbxV.get(vn).isSelected();
	    } else {
		return cbxStates[n];
	    }
	}

	@Override
	public void setC(int n, boolean s) {
	    cbxStates[n] = s;
	    int vn = visibleIndex(n, numberC);
	    if (vn >= 0) {
		MolButton b = visibleCbxV.get(vn);
		b.setSelected(s);
	    }
	}

	@Override
	public String getT(int n) {
	    int vn = visibleIndex(n, numberT);
	    if (vn >= 0) {
		return visibleTxtV.get(vn).getText();
	    } else {
		return getT0(n);
	    }
	}
	private String getT0(int n) {
		int num = n;
		int n0 = numberT != null ? numberT[0] : 1;
		int n1 = numberT != null ? numberT[1] : 1;

		if (num < numHdrCells * n0) {
			return txtStrings[num];
		} else {
			num -= numHdrCells * n0;
			return docStorage.getT(num /n1, num % n1);
		}
	}

	/**
	 * A null text disables the field and stores an empty string. The displayed copy has ASCII
	 * hyphens replaced by U+2010, while the stored text keeps the original.
	 */
	@Override
	public void setT(int n, String s) {
		boolean enabled = s != null;
		String txt = enabled ? s : "";
		setT0(n, txt);
		setEnabledT0(n, enabled);

		int vn = visibleIndex(n, numberT);
		if (vn >= 0) {
			JTextComponent t = visibleTxtV.get(vn);
			t.setEnabled(enabled);
			if (txt != null) {
				txt = txt.replace('-','\u2010');
			}
			t.setText(txt);
		}

	}
	
	/**
	 * Numbers text fields as getL0 numbers labels: header texts stay here, body texts go to
	 * storage by record and slot.
	 */
	private void setT0(int n, String s) {
		int num = n;
		int n0 = numberT != null ? numberT[0] : 1;
		int n1 = numberT != null ? numberT[1] : 1;

	    if (num < numHdrCells * n0) {
		txtStrings[num] = s;
	    } else {
		num -= numHdrCells * n0;
		synchronized (docStorage) {
		    docStorage.setT(num / n1, num % n1, s);
		}
	    }
	}
	
	private boolean isEnabledT0(int n) {
		int num = n;
		int n0 = numberT != null ? numberT[0] : 1;
		int n1 = numberT != null ? numberT[1] : 1;

	    if (num < numHdrCells * n0) {
		return txtEnabled[num];
	    } else {
		num -= numHdrCells * n0;
		return docStorage.isEnabledT(num / n1, num % n1);
	    }
	}
	
	private void setEnabledT0(int n, boolean v) {
		int num = n;
		int n0 = numberT != null ? numberT[0] : 1;
		int n1 = numberT != null ? numberT[1] : 1;

	    if (num < numHdrCells * n0) {
		txtEnabled[num] = v;
	    } else {
		num -= numHdrCells * n0;
		synchronized (docStorage) {
		    docStorage.setEnabledT(num / n1, num % n1, v);
		}
	    }
	}

	@Override
	public AbstractButton getVisibleButtonB(int i) {
	    return (AbstractButton) visibleBtnV.get(i);
	}
	
	@Override
	public AbstractButton getVisibleButtonC(int i) {
	    return (AbstractButton) visibleCbxV.get(i);
	}
	@Override
	public int indexOfButtonC(AbstractButton cb) {
	    return visibleCbxV.indexOf(cb);
	}
	@Override
	public int indexOfButtonB(AbstractButton b) {
	    return visibleBtnV.indexOf(b);
	}
	/**
	 * Finds the layout slot of molecule i to get its canvas size, sets that as the painter's
	 * screen, and scales to tabScale when it is positive, else to the largest scale that fits. A
	 * header molecule when there are no header slots gives -1 and leaves the painter alone. With
	 * no header and two molecules per body cell, i = 5 uses slot 1.
	 */
	@Override
	public void unsetWinmode(int i, MolPainter painter, double tabScale) {
	    int idx, top = numHdrCells * numberM[0];
	    if (i < top) {
		idx = numberM[0] != 0 ? i % numberM[0] : -1;
	    } else {
		idx = numberM[0] + (i - top) % numberM[1];
	    }
	    if (idx >= 0) {
		Dimension dim = molSizes[idx];
		painter.setScreen(dim);
		double x = tabScale > 0 ? tabScale : painter.maxScale(dim);
		painter.setScale(x);
	    }
	}

	/**
	 * Fills all visible components of cell icell. Its first component of each kind comes after
	 * numberX[0] per earlier header cell and numberX[1] per earlier body cell. With 3 header
	 * cells, label counts {1, 2} and icell 5: 3 + 2*2 = 7, so labels 7 and 8. Loops stop at the
	 * first invisible component, since a cell's components share one visibility.
	 */
	@Override
	protected void setVisibleCell(int icell) {
	    int i, j, imin1 = icell < numHdrCells ? icell : numHdrCells, imax2 = icell < numHdrCells ? 0
		    : icell - numHdrCells, iM = numberM[0] * imin1 + numberM[1] * imax2, k, ii;

	    j = icell < numHdrCells ? 0 : 1;
	    for (i = 0; i < numberM[j]; ++i) {
		ii = iM + i;
		k = visibleIndex(ii, numberM);
		if (k >= 0) {
		    viewPanel.setVisibleCanvas(k, ii);
		} else {
		    break;
		}
	    }
	    setVisibleCellL(icell);
	    setVisibleCellB(icell);
	    setVisibleCellC(icell);
	    setVisibleCellT(icell);
	    setVisibleCellI(icell);
	}

	/**
	 * Labels past the last stored record are blanked. Only a cell's first label carries the
	 * record's ID colours, and a value of 0 clears the colour and opacity.
	 */
	private void setVisibleCellL(int icell) {
	    int imin1 = icell < numHdrCells ? icell : numHdrCells;
	    int imax2 = icell < numHdrCells ? 0 : icell - numHdrCells;
	    int iL = numberL[0] * imin1 + numberL[1] * imax2;

	    int j = icell < numHdrCells ? 0 : 1;
	    int hilitbg = docStorage.getIDBackgroundRGBA(icell);
	    int hilitfg = docStorage.getIDForegroundRGBA(icell);

	    for (int i = 0; i < numberL[j]; ++i) {
		int k = visibleIndex(iL + i, numberL);
		if (k >= 0) {
		    JLabel l = visibleLabV.get(k);
		    // Records beyond the storage size have no label values; the bound is the header labels
		    // plus the size times the labels per record.
		    if (iL + i < numHdrCells * numberL[0] + docStorage.getSize() * numberL[1]) {
			String s = getL0(iL + i);
			l.setText(s);
		    } else {
			l.setText("");
		    }
		    if (i == 0) {
			l.setOpaque(hilitbg != 0);
			l.setBackground(hilitbg != 0 ? new Color(hilitbg, true) : null);
			l.setForeground(hilitfg != 0 ? new Color(hilitfg, true) : null);
		    }
		} else {
		    break;
		}
	    }
	}

	/**
	 * Button state comes from btnEnabled: 2 enables the button, any non-zero level shows the
	 * label, and 0 shows a blank.
	 */
	private void setVisibleCellB(int icell) {
	    int imin1 = icell < numHdrCells ? icell : numHdrCells;
	    int imax2 = icell < numHdrCells ? 0 : icell - numHdrCells;
	    int iB = numberB[0] * imin1 + numberB[1] * imax2;

	    int j = icell < numHdrCells ? 0 : 1;
	    for (int i = 0; i < numberB[j]; ++i) {
		int k = visibleIndex(iB + i, numberB);
		if (k >= 0) {
		    MolButton b = visibleBtnV.get(k);
		    b.setEnabled((btnEnabled[iB + i] == 2) ? true : false);
		    if (btnLabels.length > iB + i) {
			b.setText(0, btnEnabled[iB + i] != 0 ? btnLabels[iB + i] : "");
		    } else {
			b.setText(0, "");
		    }
		} else {
		    break;
		}

	    }
	}

	/**
	 * A checkbox at level 0 or past the arrays is shown unselected with a blank label; others take
	 * their stored state and both labels.
	 */
	private void setVisibleCellC(int icell) {
	    int imin1 = icell < numHdrCells ? icell : numHdrCells;
	    int imax2 = icell < numHdrCells ? 0 : icell - numHdrCells;
	    int iC = numberC[0] * imin1 + numberC[1] * imax2;

	    int j = icell < numHdrCells ? 0 : 1;
	    for (int i = 0; i < numberC[j]; ++i) {
		int k = visibleIndex(iC + i, numberC);
		if (k >= 0) {
		    MolButton c = visibleCbxV.get(k);
		    if (cbxStates.length > iC + i) {
			c.setEnabled((cbxEnabled[iC + i] == 2) ? true : false);
			if (cbxEnabled[iC + i] > 0) {
			    c.setSelected(cbxStates[iC + i]);
			    c.setText(0, cbxLabels[iC + i][0]);
			    c.setText(1, cbxLabels[iC + i][1]);
			} else {
			    c.setSelected(false);
			    c.setText(0, " ");
			}
		    } else {
			c.setEnabled(false);
			c.setSelected(false);
			c.setText(0, " ");
		    }
		} else {
		    break;
		}
	    }
	}

	/**
	 * Text fields past the stored records, or flagged as disabled, are shown empty and disabled.
	 */
	private void setVisibleCellT(int icell) {
	    int imin1 = icell < numHdrCells ? icell : numHdrCells;
	    int imax2 = icell < numHdrCells ? 0 : icell - numHdrCells;
	    int iT = numberT[0] * imin1 + numberT[1] * imax2;

	    int j = icell < numHdrCells ? 0 : 1;
	    for (int i = 0; i < numberT[j]; ++i) {
		int k = visibleIndex(iT + i, numberT);
		if (k >= 0) {
		    JTextComponent t = visibleTxtV.get(k);
		    if (iT + i < numHdrCells * numberT[0] + docStorage.getSize() * numberT[1]) {
			if (isEnabledT0(iT + i)) {
			    t.setEnabled(true);
			    t.setText(getT0(iT + i));
			} else {
			    t.setEnabled(false);
			    t.setText("");
			}
		    } else {
			t.setEnabled(false);
			t.setText("");
		    }
		} else {
		    break;
		}
	    }
	}
	/**
	 * Loads each visible thumbnail through the panel the first time it is shown, then waits on a
	 * MediaTracker until all images started in this call have loaded. A button with a second file
	 * gets style 0 and the panel as mouse listener, removed first so it is never added twice;
	 * otherwise it gets style 1.
	 */
	private void setVisibleCellI(int icell) {
	    int imin1 = icell < numHdrCells ? icell : numHdrCells;
	    int imax2 = icell < numHdrCells ? 0 : icell - numHdrCells;
	    int iI = numberI[0] * imin1 + numberI[1] * imax2;

	    int j = icell < numHdrCells ? 0 : 1;
	    MediaTracker tracker = null;
	    for (int i = 0; i < numberI[j]; ++i) {
		int ii = iI + i;
		int k = visibleIndex(ii, numberI);
		if (k >= 0) {
		    MolButton b = visibleImgV.get(k);
		    if (imgImages.length > ii) {
			Image img = imgImages[ii][0];
			if (img == null) {
			    String f = imgFiles[ii][0];
			    if (f != null && f.length() != 0) {
				imgImages[ii][0] = img = viewPanel.getImage(f);
				if (img != null) {
				    if (tracker == null) {
					tracker = new MediaTracker(viewPanel);
				    }
				    tracker.addImage(img, 0);
				}
			    }
			}
			b.setIcon(img);
			boolean zoomable = imgFiles[ii][1] != null;
			b.setStyle(zoomable ? 0 : 1);
			b.removeMouseListener(viewPanel);
			
			if (zoomable) {
			    b.addMouseListener(viewPanel);
			}
		    } else {
			b.setIcon((Image) null);
			b.setStyle(1);
			b.removeMouseListener(viewPanel);
		    }
		    b.repaint();
		} else {
		    break;
		}
	    }
	    if (tracker != null) {
		try {
		    tracker.waitForAll();
		} catch (InterruptedException ex) {
		}
	    }
	}

	/**
	 * Walks the visible header cells, then the visible body rows. With set, stored values are
	 * pushed into the components; without it, checkbox states are pulled back so they survive
	 * scrolling.
	 */
	@Override
	protected void visibleCells(boolean set) {
	    for (int i = 0; i < numVisibleHdrCells; ++i) {
		if (set) {
		    setVisibleCell(leftCol + i);
		} else {
		    getVisibleCell(leftCol + i);
		}
	    }
	    int cols = getColumnCount();
	    // r is one past the last visible grid row; rows are counted including the header row,
	    // hence the subtraction.
	    int r = topRow + visibleRows - numHdrCells / cols;
	    for (int i = topRow; i < r; ++i) {
		for (int j = leftCol; j < leftCol + visibleCols; ++j) {
		    int icell = numHdrCells + (i - numHdrCells / cols) * cols + j;
		    if (set) {
			setVisibleCell(icell);
		    } else {
			getVisibleCell(icell);
		    }
		}
	    }
	    if (set) {
		viewPanel.validate();
	    }
	}

	/**
	 * Handles a release on a checkbox, a button or an image button, told apart by which visible
	 * list holds b.
	 */
	@Override
	protected void mouseReleasedOver(MolButton b) {
		int i;
		if ((i = visibleCbxV.indexOf(b)) != -1) {
			realIndexFromVisible(i, numberC);
			// idx is the checkbox's layout slot: header slots first, then body slots repeating
			// every numberC[1]. For each other slot of the group, the visible index is shifted by
			// the slot difference to reach the checkbox in the same cell, which is cleared. With
			// body slots {0, 2} grouped, releasing visible checkbox 5 (slot 2) clears visible
			// checkbox 3.
			int idx, g;
			if (i < numberC[0] * visibleCols) {
				idx = i % numberC[0];
			} else {
				idx = numberC[0] + (i - numberC[0] * visibleCols) % numberC[1];
			}
			if ((g = cbxg[idx]) != -1) {
				List<Integer> v = cbgvV.get(g);
				Iterator<Integer> it = v.iterator();
				while (it.hasNext()) {
					int j = it.next().intValue();
					if (j != idx) {
						j = i + j - idx;
						MolButton bb = visibleCbxV.get(j);
						if (bb.isSelected()) {
							bb.setSelected(false);
						}
					}
				}
			}
		} else if ((i = visibleBtnV.indexOf(b)) != -1) {
			int index = realIndexFromVisible(i, numberB);
			int idx;
			if (i < numberB[0]) {
				idx = i;
			} else {
				idx = numberB[0] + (i - numberB[0]) % numberB[1];
			}
			String win = btnfrm[idx];
			String s = btnurl[index];

			// Where the button's marker followed by C occurs in its action, it is cut out and
			// replaced by the visible checkboxes' states as hex digits, four per digit with the
			// first checkbox in the lowest bit. Each digit is inserted at the same place, so later
			// groups end up in front: states T,F,T,T,F give d, then 0, read as 0d.
			String sC = btnspecc[index] + 'C';
			if ((i = s.indexOf(sC)) != -1) {
				StringBuilder sbuf = new StringBuilder(s.substring(0, i));
				sbuf.append(s.substring(i + sC.length()));
				Iterator<MolButton> it = visibleCbxV.iterator();
				int hex = 0;
				int mask = 1;
				boolean undone = true;
				while (it.hasNext()) {
					if (it.next().isSelected()) {
						hex |= mask;
					}
					if ((mask <<= 1) == 16) {
						sbuf.insert(i, Integer.toString(hex, 16));
						hex = 0;
						mask = 1;
						undone = false;
					} else {
						undone = true;
					}
				}
				if (undone) {
					sbuf.insert(i, Integer.toString(hex, 16));
				}
				s = sbuf.toString();
			}

		} else if ((i = visibleImgV.indexOf(b)) != -1) {
			// Opens the larger image of image component index in its own frame, creating the frame
			// and loading the image on first use.
			int index = realIndexFromVisible(i, numberI);
			String s = imgFiles[index][1];
			ImageViewFrame f = (ImageViewFrame) imgFrames[index];
			if (f == null) {
				imgFrames[index] = f = new ImageViewFrame();
			}

			Image img = imgImages[index][1];
			if (img == null) {
				imgImages[index][1] = img = viewPanel.getImage(s);
			}

			f.setTitle(imgTitles[index]);
			f.setViewPanel(viewPanel);
			f.init(img);
			viewPanel.showWindow(f);
		}
	}

	/**
	 * With a selectable, selected cell, the keys move the selection and setSelectedCell clamps the
	 * result; otherwise they scroll. Moves backward first ask checkScrollBack and END asks
	 * checkScrollToEnd; both warn and stop when the input cannot be rewound.
	 */
	@Override
	protected void keyPressed(int key) {
		if (viewPanel.getSelectedCellIndex() >= 0 && viewPanel.isSelectable()) {
		    int rows = getRowCount();
		    int cols = getColumnCount();
		    int row, col, index = viewPanel.getSelectedCellIndex();
		    if (index < 0) {
		    	index = topRow * cols - numHdrCells + numberM[0] + leftCol;
		    }
		    col = index % cols;
		    row = index / cols;
	
		    if (key == KeyEvent.VK_HOME) {
		    	if (row != numHdrCells / cols && !checkScrollBack(0)) {
		    		return;
		    	}
		    	row = numHdrCells / cols;
		    	col = 0;
		    } else if (key == KeyEvent.VK_END) {
		    	if (row != rows - 1 && !checkScrollToEnd()) {
		    		return;
		    	}
		    	// While the storage size can still grow the last row is unknown, so END uses the
		    	// top-left of the last full window instead.
		    	if (docStorage.isSizeFinal()) {
		    		row = rows - 1;
		    		col = cols - 1;
		    	} else {
		    		row = getRowCount() - getVisibleRows();
		    		col = getColumnCount() - getVisibleCols();
		    	}
		    } else if (key == KeyEvent.VK_DOWN) {
		    	row += 1;
		    } else if (key == KeyEvent.VK_UP) {
		    	if (row != numHdrCells / cols && !checkScrollBack(1)) {
		    		return;
		    	}
		    	row -= 1;
		    } else if (key == KeyEvent.VK_PAGE_DOWN) {
		    	row += visibleRows;
		    } else if (key == KeyEvent.VK_PAGE_UP) {
		    	if (row != numHdrCells / cols && !checkScrollBack(visibleRows)) {
		    		return;
		    	}
		    	row -= visibleRows;
		    } else if (key == KeyEvent.VK_RIGHT) {
		    	col += 1;
		    } else if (key == KeyEvent.VK_LEFT) {
		    	col -= 1;
		    } else if (key == KeyEvent.VK_ENTER) {
		    	viewPanel.doubleClick(index);
		    	return;
		    }
		    setSelectedCell(row, col);
		} else {
			// The horizontal bar moves one column per arrow key, clamped between 0 and maximum
			// minus visible amount.
			if (hScrollBar != null) {
				int hscrOldV = hScrollBar.getValue();
				int hscrNewV = hscrOldV;
				int hscrW = hScrollBar.getVisibleAmount();
				int hscrMax = hScrollBar.getMaximum() - hscrW;

				if (key == KeyEvent.VK_RIGHT) {
					hscrNewV = hscrOldV + 1;
				} else if (key == KeyEvent.VK_LEFT) {
					hscrNewV = hscrOldV - 1;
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
			if (vScrollBar != null) {
				int vscrOldV = vScrollBar.getValue();
				int vscrNewV = vscrOldV;
				int vscrH = vScrollBar.getVisibleAmount();
				int vscrMax = vScrollBar.getMaximum() - vscrH;
				if (key == KeyEvent.VK_HOME) {
					if (vscrOldV != 0 && !checkScrollBack(0)) {
						return;
					}
					vscrNewV = 0;
				} else if (key == KeyEvent.VK_END) {
					if (vscrMax != vscrOldV && !checkScrollToEnd()) {
						return;
					}
					vscrNewV = vscrMax;
				} else if (key == KeyEvent.VK_DOWN) {
					vscrNewV = vscrOldV + 1;
				} else if (key == KeyEvent.VK_UP) {
					if (vscrOldV != 0 && !checkScrollBack(1)) {
						return;
					}
					vscrNewV = vscrOldV - 1;
				} else if (key == KeyEvent.VK_PAGE_DOWN) {
					vscrNewV = vscrOldV + vscrH;
				} else if (key == KeyEvent.VK_PAGE_UP) {
					if (!checkScrollBack(getVisibleRows())) {
						return;
					}
					vscrNewV = vscrOldV - vscrH;
				}
				// scrollVerticallyTo clamps the value, and setting it fires
				// adjustmentValueChanged, which loads the rows.
				scrollVerticallyTo(vscrNewV);
			}
		}
	}

	/**
	 * Scrolls one row per event whatever the wheel amount; scrolling up is refused, as with the UP
	 * key, when the input cannot go back.
	 */
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (vScrollBar != null) {
			int vscrOldV = vScrollBar.getValue();
			int vscrNewV = vscrOldV;
			if (e.getWheelRotation() < 0) {
				if (vscrOldV != 0 && !checkScrollBack(1)) {
					return;
				}
				vscrNewV = vscrOldV - 1;
			} else {
				vscrNewV = vscrOldV + 1;
			}

			scrollVerticallyTo(vscrNewV);
		}
	}

	/**
	 * Clamps row to the body rows and col to the table columns, then selects row * cols -
	 * numHdrCells + numberM[0] + col if it differs from the current selection. With cols 3, a
	 * header, no header molecules, row 2 and col 1: 6 - 3 + 0 + 1 = 4.
	 */
	private void setSelectedCell(int rowNum, int colNum) {
		int row = rowNum, col = colNum;

		int rows = getRowCount();
		int cols = getColumnCount();
		int index = viewPanel.getSelectedCellIndex();
		if (index < 0) {
			index = topRow * cols - numHdrCells + numberM[0] + leftCol;
		}

		if (row < numHdrCells / cols) {
			row = numHdrCells / cols;
		} else if (row >= rows) {
			row = rows - 1;
		}
		if (col < 0) {
			col = 0;
		} else if (col >= cols) {
			col = cols - 1;
		}
		int next = row * cols - numHdrCells + numberM[0] + col;
		if (next != index) {
			viewPanel.setSelectedCellIndex(next);
		}
	}

	/**
	 * Clamps to 0 through maximum minus visible amount, and sets the value only when it changes,
	 * so no needless adjustment event fires.
	 */
	private void scrollVerticallyTo(int vscrNewV) {
		int vscrNewVal = vscrNewV;
		int vscrOldVal = vScrollBar.getValue();
		int vscrH = vScrollBar.getVisibleAmount();
		int vscrMax = vScrollBar.getMaximum() - vscrH;
		if (vscrNewVal > vscrMax) {
			vscrNewVal = vscrMax;
		}
		if (vscrNewVal < 0) {
			vscrNewVal = 0;
		}

		if (vscrNewVal != vscrOldVal) {
			vScrollBar.setValue(vscrNewVal);
		}
	}

	/**
	 * Rewindable input can always go back. Otherwise the first record of the target row must still
	 * be cached: with cols 3, a header and row 5 the record is 12, and with source position 40 and
	 * capacity 30, 40 - 12 = 28 is within reach.
	 */
	private boolean isScrollBackPossibleTo(int row) {
		int rowNm = row;
		if (docStorage.isRewindable()) {
			return true;
		}
		if (numHdrCells > 0) {
			--rowNm;
		}
		
		int vpos = rowNm * getColumnCount();
		int ipos = docStorage.getDocSourcePosition();
		return ipos - vpos <= docStorage.getCacheCapacity();
	}

	private boolean isScrollBackPossibleBy(int n) {
		return docStorage.isRewindable() && n == 0 || isScrollBackPossibleTo(topRow - n);
	}

	/**
	 * Shows a warning dialog when the move is refused, so callers need only return.
	 */
	private boolean checkScrollBack(int n) {
		if (isScrollBackPossibleBy(n)) {
			return true;
		}
		
		JOptionPane.showMessageDialog(viewPanel, "Scrolling back is not possible.\n" + "(Input stream is not seekable.)",
				"Operation not allowed", JOptionPane.WARNING_MESSAGE);
		return false;
	}

	private boolean checkScrollToEnd() {
		if (docStorage.isRewindable()) {
			return true;
		}
		
		JOptionPane.showMessageDialog(viewPanel, "Jumping to end is not allowed.\n" + "(Input stream is not seekable.)",
				"Operation not allowed", JOptionPane.WARNING_MESSAGE);
		return false;
	}

	// the component type is determined by its first char

	private void inilay(int i, String[] layout, String[] scomps, int[][] grids, int[][] nccs)
			throws IllegalArgumentException {
		// Parses layout[i] into grids[i] and scomps[i], counting components per type into nccs[i]
		// in the order M, L, B, C, T, I. grids[i] starts with the cell height and width in grid
		// units, then holds eight ints per component: y, x, height, width, anchor, fill, weighty,
		// weightx. typeIndex maps a type letter to 1..6 and every other char to 0.
		int[] typeIndex = new int[256];

		typeIndex['M'] = 1;
		typeIndex['L'] = 2;
		typeIndex['B'] = 3;
		typeIndex['C'] = 4;
		typeIndex['T'] = 5;
		typeIndex['I'] = 6;


		StringBuilder sbuf = new StringBuilder();
		List<Integer> gridV = new ArrayList<Integer>();
		MStringTokenizer mst = new MStringTokenizer(layout[i]);

		String errmsg = "Bad applet parameter \"".concat((i == 0) ? "layoutH" : "layout").concat("\": \"");

		String sc;

		try {
			// The first two tokens are the cell size in grid units, rows first, then columns.
			gridV.add(Integer.valueOf(mst.trimNextToken("")));
			gridV.add(Integer.valueOf(mst.trimNextToken("")));
			char c;
			int k;
			while (mst.hasMoreTokens()) {
				sc = mst.trimNextToken("");
				c = sc.charAt(0);
				k = typeIndex[c]; // 1 to 6, or 0
				if (k == 0) {
					throw new IllegalArgumentException(
							errmsg.concat(sc).concat("\": not one of the known component types 0, M, L, B, C, or T."));
				}

				++nccs[i][k - 1];

				if (viewPanel.getDebug() != 0) {
					System.err.print("constraints for component type ");
					System.err.println(sc);
				}

				sbuf.append(c);

				gridV.add(Integer.valueOf(mst.trimNextToken(""))); // grid
																	// relative
																	// y
				gridV.add(Integer.valueOf(mst.trimNextToken(""))); // grid
																	// relative
																	// x
				String t;
				Integer ix;

				{ // relative gridheight
					// An optional field is absent when no token is left or the token starts a new
					// component (a type letter); the token is then pushed back and the default
					// used. nxtt0 also turns an empty token into the default.
					t = nxtt0(mst, "1");
					ix = new Integer(1);
					if (t == null || typeIndex[t.charAt(0)] != 0) {
						mst.back();
					} else {
						ix = Integer.valueOf(t);
					}
				}
				gridV.add(ix);
				{ // relative gridwidth
					t = nxtt0(mst, "1");
					ix = new Integer(1);
					if (t == null || typeIndex[t.charAt(0)] != 0) {
						mst.back();
					} else {
						ix = Integer.valueOf(t);
					}
				}
				gridV.add(ix);
				{ // anchor
					t = nxtt0(mst, "c");
					// Anchor letters map to the GridBagConstraints anchor constants: 10 is CENTER,
					// and 11 NORTH through 18 NORTHWEST run clockwise.
					int x = 10;
					if (t == null || typeIndex[t.charAt(0)] != 0) {
						mst.back();
					} else {
						if (t.equals("n")) {
							x = 11;
						} else if (t.equals("ne")) {
							x = 12;
						} else if (t.equals("e")) {
							x = 13;
						} else if (t.equals("se")) {
							x = 14;
						} else if (t.equals("s")) {
							x = 15;
						} else if (t.equals("sw")) {
							x = 16;
						} else if (t.equals("w")) {
							x = 17;
						} else if (t.equals("nw")) {
							x = 18;
						} else if (!t.equals("c")) {
							throw new IllegalArgumentException(
									errmsg.concat(t).concat("\": not one of the known anchor types c, n, ne, e, se, s, sw, w, nw."));
						}
					}
					gridV.add(new Integer(x));
				}
				{ // fill
					t = nxtt0(mst, "n");
					// Fill letters map to the GridBagConstraints fill constants: n NONE 0, b BOTH
					// 1, h HORIZONTAL 2, v VERTICAL 3.
					int x = 0;
					if (t == null || typeIndex[t.charAt(0)] != 0) {
						mst.back();
					} else {
						if (t.equals("h")) {
							x = 2;
						} else if (t.equals("v")) {
							x = 3;
						} else if (t.equals("b")) {
							x = 1;
						} else if (!t.equals("n")) {
							throw new IllegalArgumentException(
									errmsg.concat(t).concat("\": not one of the known fill types n, h, v, b."));
						}
					}
					gridV.add(new Integer(x));
				}

				for (int l = 0; l < 2; ++l) { // weights
					ix = new Integer(0);
					t = nxtt0(mst, "0");
					if (t == null || typeIndex[t.charAt(0)] != 0) {
						mst.back();
					} else {
						ix = Integer.valueOf(t);
					}
					gridV.add(ix);
				}
			}
		} catch (NumberFormatException e) {
			// A non-numeric number field is reported under the layout parameter's name.
			throw new IllegalArgumentException(errmsg.concat(e.getMessage()).concat("\": not an integer."));
		}
		grids[i] = new int[gridV.size()];
		for (int j = 0; j < gridV.size(); ++j) {
			grids[i][j] = gridV.get(j).intValue();
		}
		scomps[i] = sbuf.toString();
	}


	/**
	 * Reads per-slot settings from param, whose component letters must follow scomp in order. M
	 * takes a width and height; the others take a font size with optional b (bold) and i (italic).
	 * B then adds a description and a frame name, C a description and an optional group (Cg or
	 * Cg<n>), and T an optional column count (default 10) and an optional r or rw.
	 */
	private void inicomps(String param, String scomp, int firstMolIndex, int firstLabelIndex, int firstButtonIndex, int firstCheckBoxIndex, int firstTextFieldIndex) throws IllegalArgumentException {
		int iM = firstMolIndex;
		int iL = firstLabelIndex;
		int iB = firstButtonIndex;
		int iC = firstCheckBoxIndex;
		int iT = firstTextFieldIndex;
		MStringTokenizer mst = new MStringTokenizer(param);

		// Group numbers in Cg<n> are relative to the groups that exist when this string starts, so
		// header and body groups do not collide.
		int g0 = cbgvV.size();

		String errmsg = "Bad applet parameter \"".concat(param).concat("\": \"");
		String sc;
		int g;

		try {
			int j = 0;
			while (mst.hasMoreTokens()) {
				char c = scomp.charAt(j);
				sc = mst.trimNextToken("");
				char cc = sc.charAt(0);
				if (c != cc) {
					throw new IllegalArgumentException(
							errmsg.concat(sc).concat("\": bad component type; ").concat(String.valueOf(c)).concat(" is required here."));
				}

				if (viewPanel.getDebug() != 0) {
					System.err.print("default parameters for component type ");
					System.err.println(sc);
				}

				if (c == 'M') { // molecule
					int w = mst.nextIntDefault(1);
					int h = mst.nextIntDefault(1);
					molSizes[iM++] = new Dimension(w, h);
				} else { // labels, buttons, checkboxes and text fields
					String s = mst.trimNextToken("");
					// The size ends at the first b or i. For 12ib, i is at 2 and b at 3, so the
					// size is 12 with BOLD | ITALIC.
					int ib = s.indexOf('b'), ii = s.indexOf('i');
					int imax = -1, style = 0;
					if (ib != -1) {
						style = Font.BOLD;
						imax = ib;
					}
					if (ii != -1) {
						style |= Font.ITALIC;
						if (imax == -1 || ii < ib) {
							imax = ii;
						}
					}
					if (imax == -1) {
						imax = s.length();
					}

					int size = Integer.parseInt(s.substring(0, imax));
					Font fnt;
					if (c == 'T') {
					    // Text fields use a monospaced font; the other kinds get the painter's
					    // font.
					    fnt = new Font("Monospaced", style, size);
					} else {
					    fnt = MolPainter.makeFont(style, size, viewPanel.painterCommon);
					}
					// Reuses an equal font already stored in any slot array, so equal settings
					// share one Font instance.
					fnt = reuse(fnt, labfnt, iL);
					fnt = reuse(fnt, btnfnt, iB);
					fnt = reuse(fnt, cbxfnt, iC);
					fnt = reuse(fnt, txtfnt, iT);

					if (c == 'L') { // label
						labfnt[iL++] = fnt;
					} else if (c == 'B') { // button
						btnfnt[iB] = fnt;
						btndsc[iB] = mst.trimNextToken("");
						btnfrm[iB++] = mst.trimNextToken("");
					} else if (c == 'C') { // checkbox
						cbxfnt[iC] = fnt;
						cbxdsc[iC] = mst.trimNextToken("");

						int l = sc.length();
						g = -1;
						// Cg opens a new group, and Cg<n> joins group g0 + n, which may also be
						// the next new one. With g0 0: Cg makes group 0, Cg0 joins it, Cg1 opens
						// group 1, and with two groups Cg3 is rejected.
						if ((l > 1) && (sc.charAt(1) == 'g')) {
							int n = cbgvV.size();
							g = l > 2 ? (g0 + Integer.parseInt(sc.substring(2))) : n;
							if (g > n) {
								throw new IllegalArgumentException(errmsg.concat(String.valueOf(g))
										.concat("\": checkbox group number bigger than the total number of checkboxes so far, ").concat(String.valueOf(n)));
							} else {
								List<Integer> v;
								if (g == n) {
									cbgvV.add(v = new ArrayList<Integer>());
								} else {
									v = cbgvV.get(g);
								}
								v.add(Integer.valueOf(iC));
							}
						}
						cbxg[iC++] = g;
					} else if (c == 'T') { // TextField
						txtfnt[iT] = fnt;

						s = mst.trimNextToken("");

						try {
							// A non-numeric token here is not a column count, so 10 columns are
							// used and the token is pushed back for the r/rw check.
							txtFlags[iT] = (short) Integer.parseInt(s);
						} catch (Exception ex) {
							txtFlags[iT] = 10;
							mst.back();

						}
						s = mst.trimNextToken("");
						// rw sets the editable bit, r is consumed as read-only, and anything else
						// is pushed back for the next component.
						if (s.equals("rw")) {
							txtFlags[iT] |= TXT_EDITABLE_BIT;
						} else if (s.equals("r")) {
						} else {
							mst.back();

						}
						iT++;
					}
				}
				++j;
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(errmsg.concat(e.getMessage()).concat("\": not an integer."));
		}
	}


	/**
	 * Creates the components of the visible window cell by cell and places them in a new
	 * GridBagLayout. Each cell covers grid[0] by grid[1] grid units offset to its position, and
	 * its components use their layout constraints relative to that origin. Border canvases take an
	 * extra grid row below and an extra column right of each cell except the last; scroll bars and
	 * placeholders are added around the whole.
	 */
	private void paracells(String[] scomps, int[][] grids) {
		int icell = 0, iM = 0, iL = 0, iB = 0, iC = 0, iT = 0, iI = 0;

		GridBagLayout gbl = new GridBagLayout();
		viewPanel.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();

		int row = 0, col = 0, celly = 0, cellx = 0; // the variable cell...
		int totalwidth = 0, totalheight = 0;
		int igrid, idx;
		boolean hashorborder;

		while (icell < visibleRows * visibleCols) {
			igrid = 2;
			if (viewPanel.getDebug() != 0) {
				System.err.print("row=");
				System.err.print(row);
				System.err.print(" col=");
				System.err.println(col);
			}
			// The first numVisibleHdrCells cells, one visible row, use the header layout.
			idx = icell < numVisibleHdrCells ? 0 : 1;
			int[] grid = grids[idx];
			String sc = scomps[idx];
			for (int i = 0; i < sc.length(); i++) {
				ViewCanvas canv = null;
				Component c = null;
				gbc.gridy = celly + grid[igrid++];
				gbc.gridx = cellx + grid[igrid++];
				gbc.gridheight = grid[igrid++];
				gbc.gridwidth = grid[igrid++];
				gbc.anchor = grid[igrid++];
				gbc.fill = grid[igrid++];
				gbc.weighty = (double) grid[igrid++];
				gbc.weightx = (double) grid[igrid++];

				switch (sc.charAt(i)) {
				case 'B':
					// Maps a component number to its layout slot: the first top components belong
					// to the header and repeat every numberB[0], and later ones repeat every
					// numberB[1] after the header slots. With no header buttons and one per body
					// cell, button 4 uses slot 0.
					int top = numVisibleHdrCells * numberB[0];
					if (iB < top) {
						idx = numberB[0] > 0 ? iB % numberB[0] : -1;
					} else {
						idx = numberB[0] + (iB - top) % numberB[1];
					}
					MolButton b;
					visibleBtnV.add(b = new MolButton(""));
					c = b;
					
					b.setDescriptions(btndsc[idx], null);
					b.setFont(btnfnt[idx]);
					b.setStyle(2);
					b.addMouseListener(viewPanel);
					iB++;
					break;
				case 'C':
					top = numVisibleHdrCells * numberC[0];
					if (iC < top) {
						idx = numberC[0] > 0 ? iC % numberC[0] : -1;
					} else {
						idx = numberC[0] + (iC - top) % numberC[1];
					}
					visibleCbxV.add(b = new MolButton("", 1));
					b.setDescriptions(cbxdsc[idx], cbxdsc[idx]);
					b.setFont(cbxfnt[idx]);
					b.setStyle(2);
					b.addMouseListener(viewPanel);

					c = b;
					iC++;
					break;
				case 'I':
					top = numVisibleHdrCells * numberI[0];
					if (iI < top) {
						idx = numberI[0] > 0 ? iI % numberI[0] : -1;
					} else {
						idx = numberI[0] + (iI - top) % numberI[1];
					}
					MolButton ib;
					ib = new MolButton("");
					ib.addMouseListener(viewPanel);
					
					visibleImgV.add(ib);
					c = ib;
					iI++;
					break;

				case 'L':
					top = numVisibleHdrCells * numberL[0];
					if (iL < top) {
						idx = numberL[0] > 0 ? iL % numberL[0] : -1;
					} else {
						idx = numberL[0] + (iL - top) % numberL[1];
					}
					JLabel lb = new ViewLabel("", getLabelAlignment(gbc.anchor));
					lb.setFont(labfnt[idx]);
					visibleLabV.add(lb);
					c = lb;
					iL++;
					break;
				case 'M':
					top = numVisibleHdrCells * numberM[0];

					if (iM < top) {
						idx = numberM[0] > 0 ? iM % numberM[0] : -1;
					} else {
						idx = numberM[0] + (iM - top) % numberM[1];
					}

					// Canvases get their slot's requested size; their constraints are cloned
					// because gbc is reused for every component.
					canv = new ViewCanvas(viewPanel);
			                canv.setReqSize(molSizes[idx]);

					visibleCanV.add(canv);
					canvasGbcs.put(canv, (GridBagConstraints) gbc.clone());
					c = canv;
					iM++;
					break;
				case 'T':
					top = numVisibleHdrCells * numberT[0];
					if (iT < top) {
						idx = numberT[0] > 0 ? iT % numberT[0] : -1;
					} else {
						idx = numberT[0] + (iT - top) % numberT[1];
					}
					// A positive column count gives a wrapping JTextArea and 0 gives an HTML
					// editor pane; both cap their width at the first molecule slot's width.
					int txtcols = txtFlags[idx] & TXT_COLUMN_MASK;
					if (txtcols > 0) {
						JTextArea tf;
						tf = new JTextArea("") {
							@Override
							public Dimension getMinimumSize() {
								Dimension d = super.getMinimumSize();
								d.width = calcPreferredTextCompWidth(d.width);
								return d;
							}

							@Override
							public Dimension getPreferredSize() {
								Dimension d = super.getPreferredSize();
								d.width = calcPreferredTextCompWidth(d.width);
								return d;
							}
						};
						tf.setColumns(txtcols);
						tf.setFont(txtfnt[idx]);
						tf.setEditable((txtFlags[idx] & TXT_EDITABLE_BIT) != 0);
						tf.setLineWrap(true);
						tf.setWrapStyleWord(true);
						visibleTxtV.add(tf);
						c = tf;
						iT++;
					} else {
						MEditorPane tf;
						tf = new MEditorPane() {
							@Override
							public Dimension getMinimumSize() {
								Dimension d = super.getPreferredSize();
								d.width = calcPreferredTextCompWidth(d.width);
								return d;
							}

							@Override
							public Dimension getPreferredSize() {
								Dimension d = super.getPreferredSize();
								d.width = calcPreferredTextCompWidth(d.width);
								return d;
							}							
						};
						tf.setFont(txtfnt[idx]);
						tf.setEditable((txtFlags[idx] & TXT_EDITABLE_BIT) != 0);
						visibleTxtV.add(tf);
						c = tf;
						tf.setContentType("text/html");
						iT++;
					}
					break;
				}

				if (c == null) { // we must add a component to the cell,
										// anyway
					c = new ViewLabel(); // just a hack, empty label
				}

				addWithGBC(c, gbc);

			}
			viewPanel.setDebug(viewPanel.getDebug());
			
			gbc.weightx = 0;
			gbc.weighty = 0;
			// Every visible row but the last gets a horizontal border spanning the cell width, and
			// every column but the last a vertical border spanning the cell height, which shifts
			// the following cells one grid column right.
			hashorborder = (row < visibleRows - 1);

			if (hashorborder) { // add an horizontal place-taker
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.gridx = cellx;
				gbc.gridy = celly + grid[0];
				gbc.gridwidth = grid[1];
				gbc.gridheight = 1;

				ViewCanvas bcanv = horizontalBorders[row][col];
				addWithGBC(bcanv, gbc);
			}

			if (col < visibleCols - 1) { // add a vertical place-taker
				gbc.fill = GridBagConstraints.VERTICAL;
				gbc.gridx = cellx + grid[1];
				gbc.gridy = celly;
				gbc.gridwidth = 1;
				gbc.gridheight = grid[0];

				ViewCanvas bcanv = verticalBorders[row][col];
				addWithGBC(bcanv, gbc);
				++cellx;
			}
	

			if (gbc.gridx + gbc.gridwidth > totalwidth) {
				totalwidth = gbc.gridx + gbc.gridwidth;
			}
			if (gbc.gridy + gbc.gridheight > totalheight) {
				totalheight = gbc.gridy + gbc.gridheight;
			}
			// Moves to the next cell; at the end of a row, the next row starts grid[0] units
			// lower, plus one for the border row.
			cellx += grid[1];
			++col;
			if (col >= visibleCols) {
				col = 0;
				celly += grid[0];
				if (hashorborder) {
					++celly;
				}
				cellx = 0;
				++row;
			}

			++icell;

		}
		int rows = getRowCount();
		int cols = getColumnCount();

		//if we need a scrollbar add it to the right
		MDocSource dsrc = docStorage.getDocSource();
		int endi = recordFetcher.getEndRecordIndex();
		// No new vertical bar is created when all rows are visible and no more records can arrive
		// (no document source, a bounded end index, or a source at its end). A bar from an earlier
		// build is then reset silently and the first rows fetched.
		if ((visibleRows == rows) 
		    && (dsrc == null || endi != Integer.MAX_VALUE || dsrc.isEndReached())) {
			if (vScrollBar != null) {
				int vr = visibleRows - numVisibleHdrCells / visibleCols;
				int r = getBestScrollBarMax();
				setScrollBarSilently(vScrollBar, SCRBAR_VALUE | SCRBAR_VISIBLE | SCRBAR_MAXIMUM,
						0, r, vr);
				vScrollBarTempValue = 0;
				vScrollBarValidValue = 0;
				enqueueUpdaterThread(0);
			}
		} else {
			// vertical scrollbar
			gbc.weightx = 0;
			gbc.weighty = 1;
			gbc.gridx = totalwidth;
			// The bar sits right of all cells and starts below the header row, whose height is
			// grids[0][0] (0 without a header). Its visible amount is the body rows shown, and its
			// maximum comes from getBestScrollBarMax.
			gbc.gridy = grids[0][0];
			gbc.gridwidth = 1;
			gbc.gridheight = totalheight - grids[0][0];
			gbc.fill = GridBagConstraints.VERTICAL;

			int vr = visibleRows - numVisibleHdrCells / visibleCols;
			int r = getBestScrollBarMax();
			vScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, vr, // visibleAmount
					0, r);
			
			addWithGBC(vScrollBar, gbc);
			vScrollBar.addAdjustmentListener(this);


		}
		// A horizontal bar under the cells appears only when not all columns are visible, with a
		// visible amount of visibleCols out of cols.
		if (visibleCols != cols) {
			gbc.weightx = 1;
			gbc.weighty = 0;
			gbc.gridx = 0;
			gbc.gridy = totalheight;
			gbc.gridwidth = totalwidth;
			gbc.gridheight = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			hScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, visibleCols,
					// visibleAmount
					0, cols);

			addWithGBC(hScrollBar, gbc);
			hScrollBar.addAdjustmentListener(this);
		} else if (!BasicEnvironment.isApplet() && vScrollBar != null && BasicEnvironment.isMacOs()) {
		    // place-taker on Mac OS
		    gbc.weightx = 0;
		    gbc.weighty = 0;
		    gbc.gridx = 0;
		    gbc.gridy = totalheight;
		    gbc.gridwidth = totalwidth;
		    gbc.gridheight = 1;
		    gbc.fill = GridBagConstraints.NONE;
		    // A 16-pixel strip takes the place of the absent horizontal bar.
		    JPanel panel = new JPanel();
		    panel.setOpaque(true);
		    panel.setMinimumSize(new Dimension(0, 16));
		    panel.setPreferredSize(new Dimension(0, 16));
		    addWithGBC(panel, gbc);
		}
		// placeholder, see above
		if (!BasicEnvironment.isApplet() && vScrollBar == null && hScrollBar != null && BasicEnvironment.isMacOs()) {
		    gbc.weightx = 0;
		    gbc.weighty = 0;
		    gbc.gridx = totalwidth + 1;
		    gbc.gridy = grids[0][0];
		    gbc.gridwidth = 1;
		    gbc.gridheight = totalheight - grids[0][0];
		    gbc.fill = GridBagConstraints.NONE;
		    // A 16-pixel strip right of the cells takes the place of the absent vertical bar.
		    JPanel panel = new JPanel();
		    panel.setOpaque(true);
		    panel.setMinimumSize(new Dimension(16, 0));
		    panel.setPreferredSize(new Dimension(16, 0));
		    addWithGBC(panel, gbc);
		}
	}

	/**
	 * To keep text components within bounds. 
	 * @return the smaller of the first molecule canvas width and
	 *    the given width.   
	 */
	private int calcPreferredTextCompWidth(int prefWidth) {
	    // molSizes[0] is the first molecule slot, which is the header's when the header holds
	    // molecules.
	    if (molSizes[0] != null) {
		int canvasWidth = molSizes[0].width;  
		if (prefWidth > canvasWidth) {
		    return canvasWidth;
		}
	    }
	    return prefWidth;
	}
	
	/**
	 * Picks the text alignment from the horizontal part of the anchor; west anchors and any others
	 * give LEFT.
	 */
	private static int getLabelAlignment(int gbcanchor) {
	    if (gbcanchor == GridBagConstraints.CENTER 
		    || gbcanchor == GridBagConstraints.NORTH 
		    || gbcanchor == GridBagConstraints.SOUTH)
	    {
		return SwingConstants.CENTER;
	    } 
	    else if (gbcanchor == GridBagConstraints.EAST 
		     || gbcanchor == GridBagConstraints.NORTHEAST 
		     || gbcanchor == GridBagConstraints.SOUTHEAST)
	    {
		return SwingConstants.RIGHT;
	    } else {
		return SwingConstants.LEFT;
	    }
	}
    
	/**
	 * Loads every cell's content from the parameter cell<icell>, whose tokens are consumed in
	 * layout order; when it is missing, each component reads its own cell<icell>_<i>. The counters
	 * run over the whole table, so header components come first.
	 */
	private void inicells(int maxcells, String[] scomps) throws IllegalArgumentException {
		int iM = 0, iL = 0, iB = 0, iC = 0, iT = 0, iI = 0, icbxjs = 0;

		for (int icell = 0; icell < maxcells; icell++) {
			String parname = "cell".concat(String.valueOf(icell));
			String parstr = viewPanel.getParameter(parname);

			MStringTokenizer mst = viewPanel.createMStringTokenizer(parstr);
			String sc = scomps[icell < numHdrCells ? 0 : 1];

			for (int i = 0; i < sc.length(); i++) {
				String altpar = parname + "_" + i;
				
				String s = parstr;
				switch (sc.charAt(i)) {
				case 'M':
					if (s != null) {
						// A molecule string may contain the separator, so parseMolStr decides how
						// much of the input to take.
						s = parseMolStr(mst, s);
					} else {
						s = getNonseparatedParameter(altpar);
					}
					viewPanel.setMolString(iM, s);
					iM++;
					break;
				case 'L':
					if (s != null) {
						s = nextLabel(mst);
					} else {
						s = getNonseparatedParameter(altpar);
						if (s == null) {
							s = "";
						}
					}
					setL0(iL, s);
					iL++;
					break;
				case 'B':
					// Button tokens are the label, the marker (default %) and the action; a
					// non-empty action gives level 2, an empty one level 1. With no parameter at
					// all, the button stays blank at level 0.
					if (s == null && (s = viewPanel.getParameter(altpar)) != null) {
						mst = viewPanel.createMStringTokenizer(s);
					}
					if (s != null) {
						btnLabels[iB] = nextLabel(mst);
						String u;						
						if ((u = nextLabel(mst)) == null) {
							u = "%";
						}
						btnspecc[iB] = u;
						btnurl[iB] = u = mst.trimNextToken("");

						btnEnabled[iB] = u.length() != 0 ? (byte) 2 : 1;
					} else {
						btnLabels[iB] = "";
						btnspecc[iB] = "";
						btnurl[iB] = "";
						btnEnabled[iB] = 0;
					}
					iB++;
					break;
				case 'C':
					if (s == null && (s = viewPanel.getParameter(altpar)) != null) {
						mst = viewPanel.createMStringTokenizer(s);
					}
					if (s != null) {
						cbxLabels[iC] = new String[2];
						cbxLabels[iC][0] = nextLabel(mst);
						cbxLabels[iC][1] = nextLabel(mst);
						// Checkbox tokens are two labels, the state (only 1 selects) and two
						// actions; the level is 1 when both actions are empty, else 2.
						cbxStates[iC] = mst.trimNextToken("").equals("1");
						String s0 = mst.trimNextToken("");
						String s1 = mst.trimNextToken("");
						cbxjs[icbxjs] = s0;
						cbxjs[icbxjs | 1] = s1;
						cbxEnabled[iC] = s0.length() == 0 && s1.length() == 0 ? (byte) 1 : 2;
					} else {
						cbxLabels[iC] = new String[2];
						cbxLabels[iC][0] = "";
						cbxLabels[iC][1] = "";
						cbxStates[iC] = false;
						cbxjs[icbxjs] = "";
						cbxjs[icbxjs | 1] = "";
						cbxEnabled[iC] = 0;
					}
					iC++;
					icbxjs += 2;
					break;
				case 'T':
					if (s != null) {
						s = nextLabel(mst);
					} else {
						s = getNonseparatedParameter(altpar);
					}
					// A text field without any value is empty and disabled; a given value, even an
					// empty one, enables it.
					if (s != null) {
						setT0(iT, s);
						setEnabledT0(iT, true);
					} else {
						setT0(iT, "");
						setEnabledT0(iT, false);
					}
					iT++;
					break;
				case 'I':
					if (s == null && (s = viewPanel.getParameter(altpar)) != null) {
						mst = viewPanel.createMStringTokenizer(s);
					}
					if (s != null) {
						// Image tokens are the thumbnail file, an optional zoom file (empty means
						// none) and a title.
						imgFiles[iI] = new String[2];
						imgFiles[iI][0] = mst.nextToken();
						String s2 = mst.nextToken();
						if (s2 != null && s2.length() == 0) {
							s2 = null;
						}
						imgFiles[iI][1] = s2;
						imgTitles[iI] = nextLabel(mst);
					}
					iI++;
					break;
				}
			}
		}
	}

	/**
	 * Without an escape character, the molecule string itself may contain separators. The code
	 * looks for the first } plus separator whose prefix splits into a file part and options naming
	 * a format that MFileFormatUtil recognises, counts the separators in that prefix, and passes
	 * the count to nextToken; if none matches, the count stays 0. With an escape character, the
	 * plain next token is taken.
	 */
	private String parseMolStr(MStringTokenizer mst, String string) {
	    if (mst.getEscapeChar() == '\0') {
		String str = string.substring(mst.getPosition());
		String sep = String.valueOf(mst.getSeparatorChar());
		int i = 0;
		int nsep = 0;
		while ((i = str.indexOf("}" + sep, i + 1)) >= 0) { // XXX not eliminating false-active separators
		    String s = str.substring(0, i + 1);
		    boolean found = false;
		    
		    String[] fopts = MFileFormatUtil.splitFileAndOptions(s);
		    if (fopts[1] != null) { 
			String[] fmt = MFileFormatUtil.splitFormatAndOptions(fopts[1]);
			if (fmt[0] != null) {
			    MFileFormat[] mff = MFileFormatUtil.findFormats(fmt[0], 0, 0);
			    found = mff.length != 0;
			}
		    }
		    if (!found) {
			continue;
		    }
		    
		    for (int j = 0; j < s.length(); j++) {
			if (str.charAt(j) == mst.getSeparatorChar()) {
			    nsep++;
			}
		    }
		    break;
		}
		return mst.nextToken(nsep);
	    } else {
		return mst.nextToken();
	    }
	}
	
	private String getNonseparatedParameter(String name) {
		String s = viewPanel.getParameter(name);

		return s;
	}

	/**
	 * A missing token becomes an empty string.
	 */
	private static String nextLabel(MStringTokenizer mst) {
		String s = mst.nextToken();
		return s != null ? s : "";
	}

	/**
	 * Inverse of visibleIndex: turns visible component i into its absolute number using the
	 * current topRow and leftCol. With no header, one component per cell, 3 columns all shown and
	 * topRow 1: visible 4 is row 2, column 1, so absolute 7.
	 */
	private int realIndexFromVisible(int i, int[] numbers) {
		int cols = getColumnCount();
		if (i < numbers[0] * numVisibleHdrCells) {
			int row = i / (numbers[0] * visibleCols);
			int col = leftCol + i / numbers[0] % visibleCols;
			return (row * cols + col) * numbers[0] + i % numbers[0];
		} else {
			int j = i - numbers[0] * numVisibleHdrCells;
			int row = topRow + j / (numbers[1] * visibleCols);
			int col = leftCol + j / numbers[1] % visibleCols;

			return numbers[0] * numVisibleHdrCells + ((row - numVisibleHdrCells / visibleCols) * cols + col) * numbers[1] + j % numbers[1];
		}
	}

	/**
	 * Maps an absolute component number to its position in the visible list, or -1 when it is off
	 * screen. Header components are shifted by leftCol; body ones become a grid row (counting the
	 * header row) and column checked against the window. With no header, one per cell, 3 columns,
	 * 2 visible rows and topRow 1: number 4 gives visible index 1, and number 1 (row 0) gives -1.
	 * Null counts mean one per cell.
	 */
	private int visibleIndex(int index, int[] numbers) {
		int i = index;
		int n0 = numbers != null ? numbers[0] : 1;
		int n1 = numbers != null ? numbers[1] : 1;
		int k;

		if (i < numHdrCells * n0) { // header
			int j = i - leftCol * n0;
			k = (j >= 0 && j < numVisibleHdrCells * n0) ? j : -1;
		} else {
			i -= numHdrCells * n0;
			int cols = getColumnCount();
			int row = (i / n1 + numHdrCells) / cols;
			int col = i / n1 % cols;
			int r = topRow + visibleRows - numVisibleHdrCells / visibleCols;
			if (row < topRow || col < leftCol || row >= r || col >= leftCol + visibleCols) {
				k = -1;
			} else {
				k = numVisibleHdrCells * n0 + ((row - topRow) * visibleCols + col - leftCol) * n1 + i % n1;
			}
		}
		return k;
	}

	/**
	 * Copies the visible checkboxes of cell icell back into cbxStates.
	 */
	private void getVisibleCell(int icell) {

		int imin1 = icell < numHdrCells ? icell : numHdrCells, imax2 = icell < numHdrCells ? 0
				: icell - numHdrCells, iC = numberC[0] * imin1 + numberC[1] * imax2;

		int j = icell < numHdrCells ? 0 : 1;

		MolButton c;
		for (int i = 0; i < numberC[j]; ++i) {
			int k = visibleIndex(iC + i, numberC);

			c = visibleCbxV.get(k);
			if (iC + i < cbxStates.length) {
				cbxStates[iC + i] = c.isSelected();
			}
		}
	}


	//  S c r o l l b a r  p a r t

	public void adjustmentValueChanged(AdjustmentEvent ev) {
		// Reacts to changes of either bar while holding the panel's molecule lock. Moving back
		// further than the input allows snaps the bar to its last valid value, and repeats of the
		// same value are dropped. A vertical value becomes a grid row by adding the header row. If
		// the window corner changes, detached molecule windows are put back and the sketcher is
		// closed before the new range is fetched.
		Object target = ev.getSource();
		if (target != vScrollBar && target != hScrollBar) {
			return;
		}

		JScrollBar scrbar = (JScrollBar) target;
		int x = ev.getValue();

		synchronized (viewPanel.getMolPanelLock()) {
			switch (ev.getAdjustmentType()) {
			case AdjustmentEvent.TRACK:
			case AdjustmentEvent.BLOCK_INCREMENT:
			case AdjustmentEvent.BLOCK_DECREMENT:
			case AdjustmentEvent.UNIT_INCREMENT:
			case AdjustmentEvent.UNIT_DECREMENT: {
				int oldx = scrbar == vScrollBar ? vScrollBarValidValue : hScrollBarValidValue;
				if (x < oldx && !isScrollBackPossibleTo(x)) {
					scrbar.setValue(oldx);
					return;
				}
				int cols;
				if (scrbar == vScrollBar) {
					if (vScrollBarTempValue == x) {
						return;
					}
					vScrollBarTempValue = x;
				} else {
					if (hScrollBarTempValue == x) {
						return;
					}
					hScrollBarTempValue = x;
				}
				cols = getColumnCount();
				if (target == vScrollBar) {
					x += numHdrCells / cols;
				}
				if (scrbar == vScrollBar && x != topRow || scrbar == hScrollBar && x != leftCol) {
					for (int i = 0; i < viewPanel.getMolCount(); ++i) {
						ViewCanvas c = getCanvas(i);
						// Canvases shown in a window or removed from the panel are returned to the
						// table before their cells change.
						if (c != null && (c.isInWin() || c.getParent() == null)) {
							viewPanel.setWinmode(0, i);
						}
					}
					viewPanel.destroySketcher();
				}

				enqueueUpdaterThread(x);

				break;
			}
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent ev) {
		handlePropertyChange(ev, this.viewPanel);
	}

	/**
	 * Stores x as the new topRow or leftCol; if the bar rests at its end but shows a different
	 * value, the bar is moved to x.
	 */
	private void setCornerFromScrollBar(JScrollBar scrbar, int x) {
	    if (scrbar == vScrollBar) {
			topRow = x;
	    } else {
			leftCol = x;
	    }

	    if (scrbar != null) {
		if (x != scrbar.getValue() && scrbar.getValue() + scrbar.getVisibleAmount() == scrbar.getMaximum()) {
		    scrbar.setValue(x);
		}
	    }
	}

	/**
	 * Scroll range in body rows: the table rows without the header row, but never fewer than the
	 * visible body rows. With 5 rows including a header and 3 visible rows including it: max(4, 2)
	 * = 4.
	 */
	private int getBestScrollBarMax() {
	    int vr = visibleRows - numVisibleHdrCells / visibleCols;
	    int rows = getRowCount();
	    int cols = getColumnCount();
	    int r = rows - numHdrCells / cols;
	    return Math.max(r, vr);
	}

	/**
	 * Index of the first cell in the top visible row, with the header row counted.
	 */
	@Override
	public int getTopLeft() {
	    return topRow * getColumnCount();
	}

	/**
	 * Fetches from the row that holds index. On the event thread it also moves the bar without
	 * firing adjustment events and redraws the cells at once.
	 */
	@Override
	public void setTopLeft(int index) {
	    int row = index / getColumnCount();

	    enqueueUpdaterThread(row);

	    JScrollBar vscr = vScrollBar;
	    if (vscr != null && EventQueue.isDispatchThread()) {
		vscr.removeAdjustmentListener(this);
		vscr.setValue(row);
		vscr.addAdjustmentListener(this);
		updateVisibleCells(row);
	    }
	}
	
	/**
	 * Runnable form of the maximum update; scrollBarUpdater, given to the RecordFetcher, runs it
	 * on the event thread whichever thread calls.
	 */
	private transient Runnable scrollBarUpdaterInEDT = new Runnable() {
	    @Override
	    public void run() {
		setVerticalScrollBarMaximum(getBestScrollBarMax());
	    }
	};
	
	private transient Runnable scrollBarUpdater = new Runnable() {
	    @Override
	    public void run() {
		if (EventQueue.isDispatchThread()) {
		    scrollBarUpdaterInEDT.run();
		} else {
		    EventQueue.invokeLater(scrollBarUpdaterInEDT);
		}
	    }
	};
	
	@Override
	public void setVerticalScrollBarMaximum(final int max) {
	    if (vScrollBar == null) {
		return;
	    }
	    // Swing state is touched only on the event thread; calls from other threads are queued.
	    if (EventQueue.isDispatchThread()) {
		setVerticalScrollBarMaximum0(max);
	    } else {
		SwingUtilities.invokeLater(new Runnable() {
		    @Override
		    public void run() {
			setVerticalScrollBarMaximum0(max);
		    }
		});
	    }
	}

	/**
	 * When the maximum shrinks to or below the current value, the value is first scaled down in
	 * proportion without notifying listeners. Max 100, value 80 and new max 50 give value 40.
	 */
	private void setVerticalScrollBarMaximum0(int max) {
	    int oldmax = vScrollBar.getMaximum();
	    int oldv = vScrollBar.getValue();
	    if (max <= oldv && max < oldmax) {
		double q = oldv / (double) oldmax;
		setScrollBarSilently(vScrollBar, SCRBAR_VALUE, (int) (q * max), 0, 0);
	    }
	    vScrollBar.setMaximum(max);
	}
	
	/**
	 * Removes every adjustment listener so programmatic changes do not trigger fetching, applies
	 * the parts selected in f, then restores the listeners in their old order.
	 */
	private static void setScrollBarSilently(JScrollBar scr, int f, int val, int max, int visible) {
	    AdjustmentListener[] l = scr.getAdjustmentListeners();
	    for (int i = 0; i < l.length; i++) {
		scr.removeAdjustmentListener(l[i]);
	    }
	    if ((f & SCRBAR_VALUE) != 0) {
		scr.setValue(val);
	    } 
	    if ((f & SCRBAR_MAXIMUM) != 0) {
		scr.setMaximum(max);
	    }
	    if ((f & SCRBAR_VISIBLE) != 0) {
		scr.setVisibleAmount(visible);
	    } 
	    for (int i = 0; i < l.length; i++) {
		scr.addAdjustmentListener(l[i]);
	    }
	} 

	/**
	 * Setting values here does fire adjustment events, so rows are fetched as for user scrolling.
	 */
	@Override
	public void setScrollBarsValue(int h, int v) {
		if (hScrollBar != null) {
		    hScrollBar.setValue(h);
		}
		if (vScrollBar != null) {
		    vScrollBar.setValue(v);
		}
	}

	@Override
	public int getScrollBarRowIncrement() {
		return 1;
	}

	/**
	 * -1 marks a missing bar in the horizontal [0] or vertical [1] entry.
	 */
	@Override
	public int[] getScrollBarsMax() {
		int[] value = { -1, -1 };
		if (hScrollBar != null) {
			value[0] = hScrollBar.getMaximum();
		}
		if (vScrollBar != null) {
			value[1] = vScrollBar.getMaximum();
		}
		return value;
	}

	@Override
	public void setScrollBarsMax(int h, int v) {
		JScrollBar hscr = hScrollBar;
		JScrollBar vscr = vScrollBar;
		if (hscr != null) {
		    hscr.setMaximum(h);
		}
		if (vscr != null) {
		    vscr.setMaximum(v);
		}
	}

	@Override
	public int[] getScrollBarsMin() {
		int[] value = { -1, -1 };
		if (hScrollBar != null) {
			value[0] = hScrollBar.getMinimum();
		}
		if (vScrollBar != null) {
			value[1] = vScrollBar.getMinimum();
		}
		return value;
	}

	@Override
	public int[] getScrollBarsValue() {
		int[] value = { -1, -1 };
		if (hScrollBar != null) {
			value[0] = hScrollBar.getValue();
		}
		if (vScrollBar != null) {
			value[1] = vScrollBar.getValue();
		}
		return value;
	}

	/**
	 * If cell i is not visible, scrolls the bars to show it; if the selection changed, repaints
	 * its canvas. Returns whether the selection changed. Moves by whole pages when the jump is a
	 * page multiple and the previous selection is on screen; otherwise the target is aligned to
	 * the near edge.
	 */
	@Override
	public boolean setSelectedCellIndex(int i) {	    
		int selected = viewPanel.getSelectedCellIndex();

		if (i >= 0) {
		    if (visibleIndex(i, numberM) < 0) {
			int rows = getRowCount();
			int cols = getColumnCount();
			int left = leftCol;
			if (hScrollBar != null) {
			    left = hScrollBar.getValue();
			}
			int top = topRow;
			if (vScrollBar != null) {
			    top = vScrollBar.getValue() + numHdrCells / cols;
			}
			int prev = selected >= 0 ? selected : top * cols - numHdrCells + numberM[0] + left;
			if (hScrollBar != null) {
			    int value = hScrollBar.getValue();
			    int x1 = prev % cols, x2 = i % cols, dx = x2 - x1, x;
			    
			    // With 3 visible columns from left 0, previous column 1 and target 4, dx 3 is a
			    // whole page, so x = 3. A target left of the bar value gives x equal to the target
			    // column.
			    if (dx / visibleCols * visibleCols == dx && x1 >= left && x1 < left + visibleCols) {
				x = dx + left;
			    } else {
				x = x2 > value ? x2 - visibleCols + 1 : x2;
			    }
			    
			    if (x < 0) {
				x = 0;
			    } else if (x > cols - visibleCols) {
				x = cols - visibleCols;
			    }
			    
			    if (value != x) {
				hScrollBar.setValue(x);
			    }
			}
			if (vScrollBar != null) {
			    int value = vScrollBar.getValue();
			    int y1 = prev / cols, y2 = i / cols, dy = y2 - y1, y;
			    int vr = visibleRows - numHdrCells / cols;
			    
			    if (dy / vr * vr == dy && y1 >= top && y1 < top + vr) {
				y = dy + top;
			    } else {
				y = y2 - numHdrCells / cols > value ? y2 - vr + 1 : y2;
			    }
			    
			    // The row is clamped between the first body row and the top of the last full
			    // window, then turned back into a bar value by removing the header row.
			    if (y < numHdrCells / cols) {
				y = numHdrCells / cols;
			    } else if (y > rows - vr) {
				y = rows - vr;
			    }
			    
			    y -= numHdrCells / cols;
			    
			    if (value != y) {
				vScrollBar.setValue(y);
			    }
			}
		    }
		}

		if (selected != i) {
			if (i >= 0) {
				ViewCanvas c = getCanvas(i);
				viewPanel.updateCleanDim(c);
				if (c != null) {
					c.repaint();
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Repaints the canvas of icell if it is on screen.
	 */
	public void unselectMoleculeCell(int icell) {
		Component c = getCanvas(icell);
		if (c != null) {
			c.repaint();
		}
	}
	
	
	/**
	 * With one molecule per record and no header shift, the cell, molecule-cell and record indexes
	 * are the same number.
	 */
	@Override
	public int molCellIndexFromCellIndex(int icell) {
		return icell;
	}

	@Override
	public int recordIndexFromCellIndex(int icell) {
		return icell;
	}

	@Override
	public int recordIndexFromMolCellIndex(int icell) {
		return icell;
	}

	@Override
	public String fieldKeyFromMolCellIndex(int icell) {
		return null;
	}

	@Override
	public int rowFromRecordIndex(int irec) {
		int cols = getColumnCount();
		int row = irec / cols;
		return row;
	}



	/**
	 * Counts body cells only: 4 rows of 3 with a header give 9.
	 */
	@Override
	public int getCellCount() {
		int rows = getRowCount();
		int cols = getColumnCount();
		return rows * cols - numHdrCells;
	}

	/**
	 * Uses the panel's fixed row count, or derives one from the records when that is 0. With 10
	 * records, a 3-cell header and 3 columns: (10 + 3 + 2) / 3 = 5. No records count as one.
	 */
	private int getRowCount() {
		int rows = viewPanel.getRowCount0();
		if (rows == 0) {
			int cols = getColumnCount();
			int n = getNumRecords();
			rows = (((n == 0) ? 1 : n) + numHdrCells + cols - 1) / cols;
		}
		return rows;
	}

	@Override
	public int getColumnCount() {
		return viewPanel.getColumnCount();
	}


	@Override
	public int getNumRecordsInARow() {
		return getColumnCount();
	}
	
	

	/**
	 * For the main molecule, returns the largest scale at which the stored document fits its
	 * slot's canvas size, setting the painter's bounds first if needed. Gives -1 when the sizes,
	 * document or painter are missing; storage errors go to the error display.
	 */
	@Override
	public double getBestTabScale(int irec, int im) {
		if (im != 0) {
			return super.getBestTabScale(irec, im);
		}

		double scale = -1;
		if (molSizes != null) {
			MDocument doc = null;
			int idx, top = numVisibleHdrCells * numberM[0];
			if (irec < top) {
				idx = numberM[0] > 0 ? irec % numberM[0] : -1;
			} else {
				idx = numberM[0] + (irec - top) % numberM[1];
			}

			try {
			        synchronized (docStorage) {
			            doc = docStorage.getMainDoc(irec);
			        }
			} catch (MDocStorage.RecordUnavailableException ex) {
				viewPanel.getErrorDisplay().error("Cannot get non-existent record", ex);
			} catch (IOException ex) {
				viewPanel.getErrorDisplay().error("Cannot get document in record", ex);
			}

			if (idx >= 0 && doc != null) {
				Dimension d = molSizes[idx];
				MolPainter p = docStorage.getMolPainter(irec, null);
				if (p != null && d != null) {
					if (!p.areBoundsSet()) {
						p.setBoundsFor(doc);
					}
					scale = p.maxScale(d);
				}
			}
		}
		return scale;
	}

    public int getVisibleCanvasCount() {
        return visibleCanV != null ? visibleCanV.size() : 0;
    }

	
	/**
	 * Asks the fetcher for the cells of visibleRows rows from row onward. Row 2 with 3 columns and
	 * 4 visible rows requests cells 6 to 17.
	 */
	private void enqueueUpdaterThread(int row) {
	    int cols = getColumnCount();
	    int icell_min = row * cols;
	    int icell_max = (icell_min + cols* visibleRows) -1 ;    
	    recordFetcher.enqueueFetching(this, icell_min, icell_max);
	}

	/**
	 * Saves the checkbox states of the current window, moves the corner to x, fills the new window
	 * and records x as the last valid bar value. The selected cell's animation then starts on the
	 * event thread.
	 */
	public void updateVisibleCells(int x) {
	    visibleCells(false);
	    setCornerFromScrollBar(vScrollBar, x);
	    visibleCells(true);
	    vScrollBarValidValue = x;
	    
	    // the animation is started on the event dispatch thread
	    if (viewPanel.getSelectedCellIndex() >= 0) {
	    	if (EventQueue.isDispatchThread()) {
	    		animateSelected();
	    	} else {
	    		SwingUtilities.invokeLater(new Runnable() {

	    			public void run() {
	    				animateSelected();
	    			}
	    		});
	    	}
	    }
	}

	private void animateSelected() {
		int i = viewPanel.getSelectedCellIndex();
		if (i >= 0) {
			viewPanel.setAnimated(i, viewPanel.getAnimLength(i));
		}
	}


    /**
     * Returns null when tokens are exhausted, the default d for an empty token, and the token
     * otherwise.
     */
    private static String nxtt0(MStringTokenizer mst, String d) {
	String s = mst.trimNextToken();
	return  s == null ? null : s.length() != 0 ? s : d; 
    }


    /**
     * Returns the first of fonts[0..n-1] that equals font, or font itself; n counts the entries
     * filled so far.
     */
    private static Font reuse(Font font, Font[] fonts, int n) {
	Font f = font;
	for (int i = 0; i < n; i++) {
	    if (fonts[i].equals(f)) {
		f = fonts[i];
		break;
	    }
	}
	return f;
    }


	/**
	 * After default deserialization, the transient image frames and cache are rebuilt.
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		initTransient();
	}


        /**
         * A JLabel whose minimum, preferred and current sizes are never narrower than its text, so
         * GridBagLayout does not cut labels off.
         */
        private class ViewLabel extends JLabel {

            public ViewLabel() {
                super();
            }
            
            public ViewLabel(String s, int horizontalAlignment) {
                super(s, horizontalAlignment);
            }

            /**
             * HTML labels are measured by the preferred span of their HTML view on the x axis
             * (axis 0); plain text is measured with font metrics, from the graphics context when
             * one exists.
             */
            private int getTextWidth() {
                Graphics g = getGraphics();
                FontMetrics fm = null;
                
                if (g != null) {
                    fm = g.getFontMetrics();
                } else {
                    fm = getFontMetrics(getFont());
                }
                String text = getText();
                View v = (View)getClientProperty(BasicHTML.propertyKey);
                return v != null ? Math.round(v.getPreferredSpan(0)) : SwingUtilities.computeStringWidth(fm, text);
            }
            
            public Dimension getMinimumSize() {
                Dimension d = super.getMinimumSize();
                int w = getTextWidth();
                if (d.width < w) {
                    d.width = w;
                }
                return d;
            }

            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                int w = getTextWidth();
                if (d.width < w) {
                    d.width = w;
                }
                return d;
            }

            public Dimension getSize() {
                Dimension d = super.getSize();
                int w = getTextWidth();
                if (d.width < w) {
                    d.width = w;
                }
                return d;
            }

        }
    
    /**
     * @return <code>true</code> if moleculetable has vertical scrollbar,
     * <code>false</code> otherwise
     */
    public boolean hasVerticalScrollbar() {
	return vScrollBar != null;
    }
    
	/**
	 * Only a canvas that is on screen is disabled.
	 */
	@Override
	protected void disableCellOnPanel(int icell) {
		Component c = getCanvas(icell);
		if (c != null) {
			c.setEnabled(false);
		}
	}

	@Override
	protected void enableCanvasAgain(int icell) {
	    ViewCanvas c = getCanvas(icell);
	    if (c != null) {
		c.setEnabled(true);
	    }
	}

}
