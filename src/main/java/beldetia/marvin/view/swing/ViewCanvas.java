package beldetia.marvin.view.swing;

import beldetia.common.util.BasicEnvironment;
import beldetia.license.LicenseHandler;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.util.ImportUtil;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingPositionCalculator;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.marvin.view.swing.modules.ViewDnD;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
* ViewCanvas displays the molecule.
* All the appropriate callbacks are handled here.
*/
public class ViewCanvas extends MolCanvas implements MouseListener,MouseMotionListener,
                                                     ActionListener,PropertyChangeListener,ComponentListener,
                                                     CallbackIface {


    private static final long serialVersionUID = 3979819797881974530L;

    private static final int MIN_WIDTH = 200;
    private static final int MIN_HEIGHT = 200;

    private static final int MAX_WIDTH = 600;
    private static final int MAX_HEIGHT = 600;

    private MAction windowAction;

	private MDocument document;
    private boolean inZoomWindow=false;
    private transient JPopupMenu currentPopup;

    private int markedAtom = -1;
    private int highlightedAtom = -1;
    // reference to the containing ViewPanel (not transient!)
    protected ViewPanel viewPanel;
    // reference to the containing ViewFrame (not transient!)
    private MViewFrame viewFrame;

    private transient DnD viewDnD;
    private int cellIndex;
    /**
    * Color for hightlighting the  mouse over atom
    */
    public static final Color ATOM_HIGHLIGHT_COLOR = new Color(200, 200, 255);
    /**
    * Color for marking a clicked atom
    */
    public static final Color ATOM_MARK_COLOR = new Color(150, 150, 255);
    /**
    * Scale used in the zoom window, set by setReqScale().
    */
    double winScale;
    private DPoint3 moleculeCenter=null;
    private Dimension preferredSize1=null, rsize = null;
    /**
    * Whether an error message is painted instead of the molecule.
    */
    boolean error;
    // renderer
    private MolPainter painter;
    private Color moleculeBackground = null;
    /**
    * For synchronization. The order of execution of setDocument() and paint()
    * may be inconsistent, thus paint() only gets the last set
    * document and painter by locking.
    */
    private final transient Object CELL_LOCK = new Object();
    // because of repeating setView()-s, sometimes setDocumentAndPainter()
    // is called after a short time (for the same ViewCanvas),
    // and thus the next ones can be filtered
    private Vector<Object[]> nextV = new Vector<Object[]>();
    /**
    * view transform saved on mouse press, returned by the "getSavedTransform" callback
    */
    private transient CTransform3D savedTransform;
    private transient CTransform3D preTransform0 = null;

    /**
    * Whether this canvas should be rescaled or not
    */
    private boolean rescaleNeeded = false; 

    /**
    * empty constructor
    */
    public ViewCanvas() 
    {
        LicenseHandler.getInstance().checkLicense("Marvin Beans");       
        initTransient();
    }
    /**
    * public constructor.
    */
    public ViewCanvas(ViewPanel vpan) {
		this(vpan, null, new MolPainter(vpan.painterCommon), -2);
	}
    /**
    * public constructor.
    */
    public ViewCanvas(ViewPanel vpan, MDocument doc, MolPainter p, int icell) {
        LicenseHandler.getInstance().checkLicense("Marvin Beans");
        windowAction = new MAction("window", ViewPanel.RESOURCES.getString("windowMenuLabel"));
        windowAction.addActionListener(this);
        
        viewPanel = vpan;
		setDocument(doc);
        this.painter = p;
        cellIndex = icell;
        addMouseListener(this);
        addMouseMotionListener(this);
        addComponentListener(this);
        
        initTransient();
        setWinmode(0);
        return;
    }
    /**
    * Whether this cell is the selected cell of the view panel.
    */
    public boolean  isSelected() {
        // The field is read once, so the null check and the call use the same panel.
        ViewPanel vpan = viewPanel;
        return vpan!=null && vpan.getSelectedCellIndex() == cellIndex;
    }

    public void  setEnabled(boolean v) {
        // Listeners are added or removed only on a real state change, so they are never registered
        // twice.
        boolean oldv = isEnabled();
        super.setEnabled(v);
        if(oldv && !v){
            removeMouseListener(this);
            removeMouseMotionListener(this);
        }else if(!oldv && v){
            addMouseListener(this);
            addMouseMotionListener(this);
        }
    }

    /**
    * Whether the canvas is shown in a zoom window.
    */
    public boolean  isInWin() {
        return inZoomWindow;
    }
    /**
    * Sets whether the canvas is shown in a zoom window (nonzero mode).
    */
    public synchronized void  setWinmode(int mode) {
        // Any non-zero mode means the zoom window. The cached preferred size depends on it, so it
        // is cleared.
        inZoomWindow = (mode!=0);
        preferredSize1 = null;
        return;
    }

   public MAction getWindowAction() {
       return windowAction;
   }

    /*
    * Support for MolCanvas.
    */

    /**
    * Returns a reference to the internal molecule painter used by this instance.
    * Internal operations on the molecule (like shift/resize) manipulate the painter directly.
    * @return a reference to the painter
    */
    public MolPainter  getPainter() {
        return painter;
    }


    public void setMolbg(Color c) {
        moleculeBackground = c;
        return;
    }

    /*
    * Support for painting.
    */
    public MDocument getDocument() {
		return document;
	}




    /**
    * Sets the document and painter to be displayed on screen.
    * You have to repaint the component after setting
    * the document for the change to take effect.
    * If the painter is null, the document is set to null.
    * @param doc the new document. It may be null
    * if you intend to erase the MViewPanel.
    * @param painter the new painter.
    * It may be null if you intend to erase the MViewPanel.
    * @param i the cell index
    */
	public void setDocument(MDocument doc, MolPainter painter, int i) {
        // With a painter, the pair is only queued and takes effect at the start of the next
        // paintGraphics(). With a null painter the document field is cleared at once, and anything
        // already queued is still applied on the next paint.
        resetAtomMark();
        cellIndex = i;
        if (painter!=null) {
            synchronized(CELL_LOCK) {
                Object[] arr = new Object[2];
                arr[0] = doc;
                arr[1] = painter;
                nextV.addElement(arr);
            }
        } else {
            document = null;
        }
        return;
    }
     /**
      * Fires the clear event only when an atom was marked. Needs a non-null viewPanel in that
      * case.
      */
     private void resetAtomMark() {
           if (markedAtom != -1) {
               viewPanel.doFireAtomMarkLocationChange(-1, -1);
               markedAtom = -1;
           }
     }

    void  setDocumentImmediately(MDocument doc) {
        setDocument(doc);
        resetAtomMark();
        return;
    }

    /**
    * Paints this instance in the supplied Graphics context.
    * @param g_ the Graphics context to paint into.
    */
    public void paint(Graphics g_) {
        final MDocument doc = getDocument();
        final MMoleculeMovie mmm = doc!=null ? doc.getMoleculeMovie() : null;
        this.paintGraphics(g_, getSize(), false, mmm!=null ? mmm.getCurrentFrameIndex() : 0);
        return;
    }

    /**
    * Paints a molecule.
    * @param g_ the graphics context to paint into.
    * @param size the bounds of the screen where the molecule should be painted
    * @param saveMode true if you want to save a painted image. False otherwise
    * @param animIndex the index of the molecule if there are more than one painted
    */
    public synchronized void  paintGraphics(Graphics g_, Dimension size,boolean saveMode, int animIndex) {
        // Applies any pending document before the state checks below, so a document set before the
        // first paint is drawn in that same paint.
        doSetDocumentAndPainter(animIndex);
        // Zero-sized canvas, no painter or no panel: only the plain background is drawn.
        if (isOfUndefinedState(size)) {
            paintBackground(g_, getBackground(), size);
            return;
        }

        Color backgroundColor = getBackgroundColor();
        painter.setBackground(backgroundColor);
        // In save mode the background is left to the caller's image.
        if (!saveMode) {
            paintBackground(g_, backgroundColor, size);
        }
        if (error) {
            paintError(g_);
        } else if (getDocument() == null) {
            paintEmptyMolecule(g_);
        } else {
            paintMolecule(g_, size);
        }
        // The cell-selection corners and the grey veil are drawn last so they lie over the
        // molecule.
        if(needsCellSelectionPainting(saveMode)) {
            paintCellSelection(g_, size, backgroundColor);
        }
        if(!this.isEnabled()) {
            greyOut(g_, backgroundColor, size);
        }
    }

    /**
     * Only the newest queued document/painter pair is applied; older entries are discarded unseen.
     * Runs under CELL_LOCK so a concurrent setDocument() cannot add an entry between reading and
     * clearing the queue.
     */
    private void doSetDocumentAndPainter(int animIndex) {
        synchronized(CELL_LOCK) {
            int n = nextV.size() - 1;
            if (n >= 0) {
                Object arr[] = nextV.elementAt(n);
                MDocument doc = (MDocument) arr[0];
                MolPainter p = (MolPainter) arr[1];
                // The frame index is set before the painter computes bounds, so bounds are taken
                // from the frame being painted.
                setMoleculeMovie(doc, animIndex);
                setDocumentAndPainter(doc, p, animIndex);
                nextV.removeAllElements();
            }
        }
    }

    private void setMoleculeMovie(MDocument document, int frameIndex) {
        if (document == null) {
            return;
        }
        MMoleculeMovie mmm = document.getMoleculeMovie();
        if (mmm == null) {
            return;
        }
        mmm.setCurrentFrameIndex(frameIndex);
    }

    private boolean isOfUndefinedState(Dimension size) {
        return size.width <= 0 || size.height <= 0 || painter == null || viewPanel == null;
    }

    private void paintBackground(Graphics g, Color backgroundColor, Dimension size) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, size.width, size.height);
    }

    private Color getBackgroundColor() {
        // An explicit molecule background overrides the panel's colour for this cell.
        int dim = getDim();
        return moleculeBackground != null ?
        moleculeBackground : viewPanel.getMolbg(dim, cellIndex);
    }

    private void paintError(Graphics g_) {
        int asc = g_.getFontMetrics().getAscent();
        int desc = g_.getFontMetrics().getDescent();
        // The message depends on whether a document was set.
        String message = getDocument() == null ?
                "cannot read molecule; invalid format" :
                "cannot read applet parameters";
        g_.drawString(message, 0, asc);
        g_.drawString("see Java Console", 0, 2 * asc + desc);
    }

    private void paintEmptyMolecule(Graphics g_) {
        int asc = g_.getFontMetrics().getAscent();
        g_.drawString("no molecule found", 0, asc);
    }

    private void paintMolecule(Graphics g_, Dimension size) {
        double mag;
        int dim = getDim();
        RenderingStyle rendering = RenderingStyle.toRenderingStyle(viewPanel.getRendering(dim));
        AtomMappingPositionCalculator.clearCache();
        painter.resetLabelRegister();

        // Zoom window: the fit ratio of the actual size to the preferred size times the requested
        // scale. For 400x300 against 200x200 with winScale 0.8: min(2.0, 1.5) * 0.8 = 1.2. The
        // result is reported back to the view handler.
        if(inZoomWindow) {
            painter.setScreen(size);
            Dimension min = getPreferredSize();
            double xscale = (double)size.width/min.width;
            double yscale = (double)size.height/min.height;
            double scale =  Math.min(xscale, yscale);
            mag = scale * winScale;
            viewPanel.getViewHandler().setWinScale(cellIndex, mag);
        } else if(isMultipageEnabled()) {
            mag = painter.getScale();
        } else if(rescaleNeeded) {
            double x = viewPanel.getTabScale(true);
            mag = x > 0 ? x : painter.maxScale(size);
            setRescaleNeeded(false);
        } else {
            mag = painter.getScale();
        }

        painter.setScreen(size);
        painter.setScale(mag);
        painter.setCentralized(true);

        // the rendering style is restored after painting
        RenderingStyle oldRendering = painter.getCommon().getRenderingStyle();
        try {
            Graphics2D g2 = (Graphics2D)g_.create();
            painter.getCommon().setRenderingStyle(rendering);
            // A null clip is replaced by the canvas area so painting stays inside the cell.
            if (g2.getClip() == null) {
                g2.setClip(0, 0, size.width, size.height);
            }
            painter.paintDocument(g2, getDocument());
            if(isMultipageEnabled()) {
                painter.paintMultipage(g2, getDocument());
                painter.paintMultipageHeader(g2, getDocument());
                // The page info line is drawn only outside the zoom window; fitPage() and
                // fitPageHeight() reserve its height in the same case.
                if(!inZoomWindow) {
                    painter.paintMultipageInfo(g2,
                                               getSize(),
                                               ViewPanel.RESOURCES.getString("multipageInfo"));
                }
            }
            g2.dispose();
        } catch (SecurityException sex) {
       		viewPanel.getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            painter.getCommon().setRenderingStyle(oldRendering);
        }
    }

    private boolean needsCellSelectionPainting(boolean saveMode) {
        // The selection marker is skipped when saving. It is also skipped when the panel holds
        // exactly one molecule, unless running as an applet.
        return viewPanel.isSelectable() && isSelected() && !saveMode &&
               (viewPanel.getMolCount() != 1 || BasicEnvironment.isApplet());
    }

    private void paintCellSelection(Graphics g, Dimension size, Color backgroundColor) {
        g.setColor(ColorCollection.isLight(backgroundColor) ? Color.blue : Color.orange);
        int x0 = 1;
        int y0 = 1;
        int x1 = 1 + size.width / 10;
        int y1 = 1 + size.height / 10;
        // Draws an L-shaped corner mark, a tenth of the width and height long, at each corner. Odd
        // j mirrors x and j == 2 mirrors y, so the order is top-left, top-right, bottom-right,
        // bottom-left. For 200x100: x1 = 21, y1 = 11; after j = 1, x0 = 198 and x1 = 178; after j
        // = 2, y0 = 98 and y1 = 88.
        for (int j = 0; j < 4; ++j) {
            if ((j & 1) == 1) {
                x0 = size.width - 1 - x0;
                x1 = size.width - 1 - x1;
            }
            if (j == 2) {
                y0 = size.height - 1 - y0;
                y1 = size.height - 1 - y1;
            }
            g.drawLine(x0, y0, x1, y0);
            g.drawLine(x0, y0, x0, y1);
        }
    }

    private void greyOut(Graphics g, Color backgroundColor, Dimension size) {
        // Alpha 180 of 255 lays a mostly opaque wash of the background colour over the disabled
        // cell.
        Color c = new Color(backgroundColor.getRed(),
                            backgroundColor.getGreen(),
                            backgroundColor.getBlue(), 
                            180);
        g.setColor(c);
        g.fillRect(0, 0, size.width, size.height);        
    }

    /**
     * A null document is kept in the field, but an empty molecule is used so the painter still
     * gets bounds.
     */
    private void setDocumentAndPainter(MDocument document, MolPainter painter, int frameIndex) {
        MDocument doc = document;

		resetAtomMark();
		setDocument(doc);
		if (doc == null) {
			doc = new MDocument(new Molecule());
		}

        this.painter = painter;
        painter.setBoundsFor(doc);

        Dimension size = getSize();
        painter.setScreen(size);
        // Every newly applied document starts fitted to the current canvas size.
        painter.setScale(painter.maxScale(size));

        if (preTransform0 == null) {
            preTransform0 = new CTransform3D();
        }
        // The fitted view becomes the base transform restored by rewind().
        preTransform0 = this.painter.getTransformations().getViewTransform();
        if(doc.getPageSettings().isMultiPageEnabled()) {
            fitPage();
        }
    }


   int  getDim() {
        // 0 when there is no document.
        return getDocument() != null ? getDocument().getPrimaryMolecule().getDim() : 0;
    }
    /*
    * Support for interaction and painting.
    */

	/**
	 * Tells me when the mouse pointer enters this ViewCanvas, by displaying
	 * some info in the status bar.
	 * @param ev the event
	 */
	public void  mouseEntered(MouseEvent ev) {
	    if(!this.isEnabled()){
	        return;
        }
		try {
			viewPanel.showStatus("Right click for menu");
		} catch (NullPointerException x) {
		    //well thats bad we cant display information on the status bar
		}
		return;
	}

	/**
	 * Tells me when the mouse pointer leaves this ViewCanvas, by clearing
	 * the status bar
	 * @param ev the event
	 */
	public void  mouseExited(MouseEvent ev) {
	    if(!this.isEnabled()){
	        return;
        }
        // clearCheckerMarks() removes the marked atom's mark too, so the mark is added again after
        // the highlight is dropped.
        if (highlightedAtom != -1) {
            getDocument().clearCheckerMarks();
            highlightedAtom = -1;
            if (markedAtom != -1) {
                getDocument().addCheckerMark(new MDocument.CheckerMark(
                                           new MolAtom[]{getDocument().getMainMoleculeGraph().getAtomArray()[markedAtom]}, null,ATOM_MARK_COLOR));
            }
            repaint();
        }
		try {
			viewPanel.showStatus("");
		} catch (NullPointerException x) {
		    //well thats bad we cant display information on the status bar
		}
		return;
	}

	/**
	 * Reacts to left-clicks: a double click is forwarded to the ViewPanel,
	 * a single click marks the atom under the pointer and selects or
	 * deselects the cell.
	 * @param ev the event
	 */
	public void  mouseClicked(MouseEvent ev) {
	    if(!this.isEnabled()){
	        return;
        }
		int mod = ev.getModifiers();

		this.requestFocusInWindow();

        int clicks = ev.getClickCount();
		// Accepts only events whose modifiers hold nothing but button 1, so modified clicks and
		// other buttons are ignored.
		if ((mod & ~InputEvent.BUTTON1_MASK) == 0) {
            if (clicks == 2) {
			    viewPanel.doubleClick(cellIndex);
            }
            else if (clicks == 1) {
                // Marking and cell selection are done under the panel's lock so they change
                // together.
                synchronized (viewPanel.getMolPanelLock()) {
                    if (viewPanel.isAtomMarkAndHighlightEnabled()) {
					    markAtom();
                    }
                    int i = cellIndex;
                    // Clicking the already selected cell without marking an atom deselects it
                    // (index -1).
                    if(viewPanel.getSelectedCellIndex() == i && markedAtom == -1) {
                        i = -1;
                    }
                    viewPanel.setSelectedCellIndex(i);
                }
            }
		}
		return;
	}

	/**
	 * <p>Implements MouseListener.mouseReleased().</p>
	 * <p> If the mouse event is a popup trigger event then it selects the cell
	 *  and shows the popup menu for the ViewCanvas.</p>
	 *
	 * @param ev The instance of the MouseEvent associated with the event.
	 */
	public void  mouseReleased(MouseEvent ev) {
	    if(!this.isEnabled()){
	        return;
        }
		if (ev.isPopupTrigger() && viewPanel.arePopupMenusEnabled()){
            viewPanel.setSelectedCellIndex(cellIndex);
			showPopup(ev);
        }
		// Animated cells are not repainted here.
		if (!viewPanel.isAnimated(cellIndex)) {
		    repaint();
        }
		return;
	}

	/**
	 * Remembers the position where the mouse was pressed, hides a visible
	 * popup menu or shows one on a popup trigger, and otherwise saves the
	 * current view transform.
	 * @param ev the event
	 */
	public synchronized void  mousePressed(MouseEvent ev) {
	    if(!this.isEnabled()){
	        return;
        }

        // Updates the panel's clean dimension and records the drag start before any popup
        // handling.
        viewPanel.updateCleanDim(this);
		initDrag(ev);

		final boolean isPopupTrigger = ev.isPopupTrigger() && viewPanel.arePopupMenusEnabled();
		// A press while a popup is open only closes it, even if the press is itself a popup
		// trigger.
		if (popupVisible()) {
			currentPopup.setVisible(false);
            currentPopup = null;
		} else if (isPopupTrigger) {
            viewPanel.setSelectedCellIndex(cellIndex);
			showPopup(ev);
		}

		// The view at the start of a drag is kept for the "getSavedTransform" callback. Popup
		// presses leave the saved value unchanged.
		if (!isPopupTrigger) {
            savedTransform = painter.getTransformations().getViewTransform();
        }

		return;
	}

    private boolean popupVisible() {
        return currentPopup!=null && currentPopup.isVisible();
    }

	private void  showPopup(MouseEvent ev) {
	    final JPopupMenu popup = new JPopupMenu();
		JMenu menu;
		popup.add(menu = viewPanel.createTransformMenu(true));
		    viewPanel.addTransformViewMenuItems(menu, true, null);
        viewPanel.addAnimationMenu(popup, true, cellIndex, null);
        popup.addSeparator();
		viewPanel.addViewSubmenus(popup, true);
        popup.addSeparator();
		popup.add(menu = BasicActions.createEditMenu(false));
		    viewPanel.makeEditMenu(menu, true, null);
		popup.add(menu = BasicActions.createStructureMenu(false));
		    viewPanel.makeStructureMenu(menu, true, null);
        popup.addSeparator();
        if(getDocument() != null && getDocument().getMoleculeMovie() == null) {
            viewPanel.makeSaveAsMenu(popup, true, null);
        }
		viewPanel.addPrintMenu(popup, true, null);
		if (!inZoomWindow) {
			popup.addSeparator();
			this.windowAction.addTo(popup, 44);
			this.windowAction.setEnabled(viewPanel.isDetachable());
            if (isMultipageEnabled()) {
                viewPanel.addPagesMenu(popup, true);
            }
            popup.addSeparator();
		}
		viewPanel.addHelpMenu(popup, true, null);

		MolPanel.setPopupHeavyWeight(popup);

        viewPanel.setAnimMenuItems(viewPanel.isAnimated(cellIndex), viewPanel.getAnimLength(cellIndex));
		popup.show(ev.getComponent(), ev.getX(), ev.getY());
        currentPopup = popup;
	}

  /**
    * Scales the view by the given factor.
    * @param scale the scale factor
    */
    private void  scale(double scale) {
        CTransform3D U = new CTransform3D();
        U.setIdentity();
        U.setScale(scale);
        transform(U);
    }
    /**
    * Scrolls to the new position.
    * @param dx the x displacement
    * @param dy the y displacement
    */
    private void  scroll(double dx, double dy) {
        CTransform3D U = new CTransform3D();
        U.setIdentity();
        U.setTranslation(dx, dy, 0.);
        transform(U);
    }

    /**
    * Centralize the selected page. Scaling will not be changed.
    */
    public void  centralize (PageSettings ps) {
        Dimension canvasSize = this.getSize();
        DPoint3 upperLeft = painter.getSelectedMultipageCell(ps);
        Dimension d = painter.getMultipageCellBounds(ps);
        double mag = painter.getScale();
        // Places the selected page in the middle of the canvas without changing the scale. Pixel
        // offsets are divided by the scale to get model units, and y is negated. For a canvas
        // width of 800, a page width of 600, upperLeft.x of 50 and scale 2: dx = (100 - 50) / 2 =
        // 25.
        double dx = ((canvasSize.width - d.width) / 2 - upperLeft.x) / mag;
        double dy = (upperLeft.y - (canvasSize.height - d.height) / 2) / mag;
        scroll(dx, dy);
    }

    /**
    * Stretch the page so it will fill the entire width of the view pane
    */
    public void  fitPageWidth() {
        if (!isMultipageEnabled()) {
            return;
        }
        PageSettings ps = getDocument().getPageSettings();
        DPoint3 oldUpperLeft = painter.getSelectedMultipageCell(ps);
        double m = painter.getWidthFitScale(this.getSize(), getDocument());
        this.scale(m);
        DPoint3 upperLeft = painter.getSelectedMultipageCell(ps);
        double mag = painter.getScale();
        // Pins the page's left edge 2 pixels from the canvas edge and shifts y back by the amount
        // the scaling moved it, keeping its vertical position.
        this.scroll((2.0 - upperLeft.x) / mag, (upperLeft.y - oldUpperLeft.y) / mag);
    }
    /**
    * Stretch the page so it will fill the entire height of the view pane
    */
    public void  fitPageHeight  () {
        if (!isMultipageEnabled()) {
            return;
        }
        Dimension canvasSize = this.getSize();
        if (!inZoomWindow) {
            // Reserves 1.5 font heights at the bottom for the page info line, which is painted
            // only outside the zoom window.
            canvasSize.height -= painter.getCommon().getBaseFontSettings().getFont().getSize() * 1.5;
        }
        PageSettings ps = getDocument().getPageSettings();
        DPoint3 oldUpperLeft = painter.getSelectedMultipageCell(ps);
        double m = painter.getHeightFitScale(canvasSize, getDocument());
        this.scale(m);
        DPoint3 upperLeft = painter.getSelectedMultipageCell(ps);
        double mag = this.painter.getScale();
        this.scroll((oldUpperLeft.x - upperLeft.x) / mag, (upperLeft.y - 2.0) / mag);
    }
    /**
    * Scale and center the page to multi page logic
    */
    public void  fitPage() {
        if (!isMultipageEnabled()) {
            return;
        }
        Dimension canvasSize = this.getSize();
        if (!inZoomWindow) {
            canvasSize.height -= painter.getCommon().getBaseFontSettings().getFont().getSize() * 1.5;
        }
        PageSettings ps = getDocument().getPageSettings();
        double m1 = painter.getHeightFitScale(canvasSize, getDocument());
        double m2 = painter.getWidthFitScale(canvasSize, getDocument());
        // Uses the smaller fit, so the whole page is visible.
        double m = Math.min(m1, m2);
        this.scale(m);
        DPoint3 upperLeft = painter.getSelectedMultipageCell(ps);
        double mag = painter.getScale();
        Dimension pageSize = painter.getMultipageCellBounds(ps);
        // Height-limited (including a tie): centre horizontally and pin the top 2 pixels down.
        // Width-limited: pin the left 2 pixels in and centre vertically.
        if (m == m1) {
            this.scroll(((canvasSize.width - pageSize.width) / 2 - upperLeft.x) / mag, (upperLeft.y - 2.0) / mag);
        } else {
            this.scroll((2.0 - upperLeft.x) / mag, (upperLeft.y - (canvasSize.height - pageSize.height) / 2) / mag);
        }
    }

    public void  mouseMoved(MouseEvent ev) {

        if(!viewPanel.isAtomMarkAndHighlightEnabled() || getDocument() == null)
             return;

        // The hit radius is the atom size converted to pixels by both the view-transform scale and
        // the painter scale. The hit box is a 2r square centred on the pointer.
        int radius = (int) Math.round(getPainter().getAtomSize() *  getPainter().getTransformations().getViewTransform().getScale() *getPainter().getScale());
        Rectangle hitBox = new Rectangle(ev.getX() - radius, ev.getY()- radius, 2 * radius, 2 *radius);
        int atomIndex = getFocusedAtomIndexIn(hitBox);
        highlightAtom(atomIndex);
    }

    /**
     * Of all atoms whose screen point lies in the hit box, returns the one with the largest
     * transformed z. Returns -1 when none is hit. The first hit always initialises the z
     * comparison.
     */
    private int getFocusedAtomIndexIn(Rectangle hitBox) {
        int atomIndex = -1;
        boolean bFirst = true;

        double altalanosZ = Double.MIN_VALUE;

        for (int i = 0; i < getDocument().getMainMoleculeGraph().getAtomArray().length; i++){

             MolAtom myAtom = getDocument().getMainMoleculeGraph().getAtomArray()[i];
             Point atomPoint = getPainter().getGraphicalPointCalculator().calcGP(myAtom.getX(), myAtom.getY(), myAtom.getZ());
            if (hitBox.contains(atomPoint)){
                 DPoint3 p = new DPoint3(myAtom.getX(), myAtom.getY(), myAtom.getZ());

                getPainter().getTransformations().transform(p);
                if ( bFirst){
                    altalanosZ = p.z;
                    bFirst = false;
                    atomIndex = i;
                }
                else{
                    if (p.z > altalanosZ){
                        altalanosZ = p.z;
                        atomIndex = i;
                    }
                }
            }
         }
        return atomIndex;
    }






    /**
    * Implements MotionListener.mouseDragged().
    * Translates, zooms or rotates the view depending on the modifiers
    * and the navigation mode, or starts spinning if dragging to spin is enabled.
    * @param ev the event
    */
    public void  mouseDragged(MouseEvent ev) {
        if(!this.isEnabled()){
            return;
        }
        if(!viewPanel.isDraggable()) {
            return;
        }

        final boolean animated = viewPanel.isAnimated(cellIndex);

        final int mod = ev.getModifiers();
    	double dX, dY;
        double [] spin = null;

        synchronized(this) {
            MDocument doc = getDocument();
            if(doc != null && !doc.isEmpty() && !popupVisible()) {

                final double mag = painter.getScale();

                // get rotation transform center
                final int nav = getNavMode();
                DPoint3 center = getCenter();
                getPainter().getTransformations().viewTransform(center);
                DPoint3 roto = calcTransformCenter(nav, center);

                final int x = ev.getX();
                final int y = ev.getY();
                CTransform3D U = new CTransform3D();
                U.setIdentity();

                // Ctrl or navigation mode 0 always translates. Screen y grows downward, so the y
                // delta is negated to match the molecule's y axis.
                if (((mod & InputEvent.CTRL_MASK) != 0) || nav == 0) {
                    // Translate
                    dX = (x-draggedPointerX)/mag;
                    dY = (draggedPointerY-y)/mag;
                    U.setTranslation(dX, dY, 0.);

                } else {
                    // zoom and rotate
                    if (((mod & InputEvent.SHIFT_MASK) != 0) || nav == 32) {
                        dX = ev.getX()-draggedPointerX;
                        dY = ev.getY()-draggedPointerY;
                        if (Math.abs(dX) <= Math.abs(dY)) {
                            zoomPainter(y);
                        }
                        zoomRotate(ev, U,true);
                        U.setRotationCenter(roto);
                    } else if(nav==8) {
                        zoomRotate(ev, U,false);
                        U.setRotationCenter(roto);
                        zoomPainter(y);
                    } else if(nav==16) {
                        rotZ(ev, U);
                        U.setRotationCenter(roto);
                    } else if(nav == 24) {
                        rot3D(ev, U);
                        U.setRotationCenter(roto);
                        if (animated && viewPanel.getDragToSpin()) {
                            // The drag time is at least 1, so the spin speed never divides by
                            // zero.
                            long dt = Math.max(getDragTime(ev), 1L);
    
                            spin = new double[4];
                            spin[0] = 500.0 * dragPhi / dt;
                            spin[1] = dragPhiX;
                            spin[2] = dragPhiY;
                            spin[3] = 0;
                        }
                    }
                }

                // When a spin is started, the drag's own transform is not applied; the spin is
                // handed to the panel outside this lock.
                if(spin==null) {
                    transform(U);

                    if (preTransform0 == null) {
                        preTransform0 = new CTransform3D();
                    }

                    // Captures the dragged view as the base transform that rewind() restores.
                    preTransform0 = painter.getTransformations().getViewTransform();

                }
            }
        }

        if (spin!=null) {
            viewPanel.setSpin(cellIndex,spin);
        }

        // In multipage mode the page layout and the frame's status bar follow every drag.
        if (getDocument() != null && getDocument().getPageSettings().isMultiPageEnabled()) {
            painter.updateMultipage(getDocument().getPageSettings(), getSize());
            if (viewFrame != null) {
                viewFrame.updateStatusBarSettings();
            }
        }

        repaint();
        // The pointer is stored last, so the next drag event measures its delta from this one.
        draggedPointerX = ev.getX();
        draggedPointerY = ev.getY();
    }

    private void zoomPainter(int y) {
        // Each drag event scales by a fixed step: moving up shrinks by 0.9, moving down grows by
        // 1.1, whatever the distance moved.
        if(draggedPointerY>y) {
            painter.setScale(painter.getScale() * 0.9);
        }
        else {
            painter.setScale(painter.getScale() * 1.1);
        }
    }


  /**
    * Returns the center of the molecule, calculated from the document on first use.
    */
    protected DPoint3 getCenter() {
        if(moleculeCenter==null && getDocument()!=null) {
            setCenter(getDocument().calcCenter());
        } else if(moleculeCenter==null) {
            setCenter(new DPoint3());
        }
        return moleculeCenter;
    }

    /**
    * Directly sets the center of molecule if required.
    */
    public void setCenter(DPoint3 o) {
        moleculeCenter=o;
        return;
    }
    /**
    * Calculates a transfored 3D point referred as the center of the molecule.
    */
    public synchronized void  calcTransformedCenter(DPoint3 roto) {
        DPoint3 p = getCenter();
        if (p != null) {
            roto.x = p.x;
            roto.y = p.y;
            roto.z = p.z;

            painter.getTransformations().viewTransform(roto);
        }
        return;
    }

  /**
   * Transforms this instance with <code>u</code>.
   * Concurrency control: uses the same lock (<code>this</code>)
   * as paint; thus the caller does not need synchronization.
   * @param u the transform specifying rotation, translation, zoom
   * and scale to transform by.
   */
    public synchronized void   transform(CTransform3D u) {
        transform(u, false);
    }
  /**
   * Transforms this instance with <code>u</code>.
   * Concurrency control: uses the same lock (<code>this</code>)
   * as paint; thus the caller does not need synchronization.
   * @param u the transform specifying rotation, translation, zoom
   * and scale to transform by.
   * @param saveRotationTransform passed on to the painter's transform
   */
    public synchronized void   transform(CTransform3D u, boolean saveRotationTransform) {
       painter.transform(u, saveRotationTransform);
    }

	/** How do we react to callbacks from the menu items? */
	public void  actionPerformed(ActionEvent ev) {
		String cmd = ev.getActionCommand();
		if (cmd!=null) {

            if (cmd.equals("window")) {
                viewPanel.beginHourglass();
                try {
                    viewPanel.setWinmode(1,cellIndex);
                } finally {
                    viewPanel.endHourglass();
                }
            }
        }
		return;
	}

  /**
   * Sets a requested scale to be reached available while getPreferredSize().
   */
    public synchronized void  setReqScale(double m) {
        winScale = m;
        preferredSize1 = null;
        return;
    }
    /**
    * Returns the requested dimension.
    */
    public Dimension  getReqSize() {
         return rsize;
    }
    /**
    * Sets a requested dimension to be reached available while getPreferredSize().
    */
    public synchronized void  setReqSize(Dimension d) {

        // With automatic tab scaling the painter is left alone; otherwise the document is fitted
        // to the requested size.
        boolean autoTabScale = viewPanel != null && viewPanel.getAutoTabScale();
        if (!autoTabScale) {
            if (painter!=null) {
                painter.setBoundsFor(getDocument());
                painter.setScreen(d);
                painter.setScale(painter.maxScale(d));
            }
        }
        rsize = d;
        preferredSize1=null;

        return;
    }



    private Dimension calcMultipagePreferredSize(MDocument doc) {
        Dimension d = new Dimension();
        Dimension pageSize = painter.getMultipageCellBounds(doc.getPageSettings());
        // The page is fitted into a 196-pixel square for the window scale. The returned size is
        // always MIN_WIDTH x MIN_HEIGHT, and fitPage() is run as a side effect.
        double m1 = 196.0 / pageSize.width;
        double m2 = 196.0 / pageSize.height;
        winScale = Math.min(m1, m2) * painter.getScale();
        pageSize.width *= winScale;
        pageSize.height *= winScale;
        d.width = MIN_WIDTH;
        d.height = MIN_HEIGHT;
        this.fitPage();
        return d;
    }
    
    public Dimension  getPreferredSize() {
        final double x = viewPanel!=null ? viewPanel.getTabScale(true) : -1.;
        final boolean autoTabScale = viewPanel!=null ? viewPanel.getAutoTabScale() : false;
        final boolean onlyOne = viewPanel!=null ? viewPanel.getCellCount()==1 : false;
        final boolean inWin = inZoomWindow;
        // Outside the zoom window, unless a single cell has a fixed positive tab scale, the size
        // comes from setReqSize(). Calling this earlier throws.
        if(inWin==false && !(x>0 && !autoTabScale && onlyOne)) {
            if (rsize == null) {
                throw new RuntimeException("ViewCanvas.getPreferredSize() returns "+
                    "null because setReqSize had not been called");
            }
            
            if (getDocument() == null) {
	             return rsize;
            } else {
               if (getDocument().getPageSettings().isMultiPageEnabled()) {
                  Dimension d = calcMultipagePreferredSize(getDocument());
                  preferredSize1=d;
                  rsize = d;
               }
               return rsize;
            }
        }
        final double magnification = inWin ? winScale : x;
        // The computed size is cached until setWinmode(), setReqScale(), setReqSize(), resetView()
        // or a "tabScale" change clears it.
        Dimension d = this.preferredSize1;
        if(d==null) {
            MDocument doc = getDocument();
            if (doc == null) {
                d = rsize;
            } else {
                painter.setScale(magnification);
                painter.setBoundsFor(doc);
                Rectangle r = painter.getBounds();
                // The zoom window is clamped to 200..600 pixels per side. When too large, winScale
                // is reduced by the tighter ratio. For bounds of 1200x800: min(0.75, 0.5) = 0.5,
                // and the size becomes 600x600.
                d = new Dimension(inWin && r.width<MIN_WIDTH?MIN_WIDTH:r.width,
                                  inWin && r.height<MIN_HEIGHT?MIN_HEIGHT:r.height);
                if(inWin&&(r.width>MAX_WIDTH || r.height>MAX_HEIGHT)) {
                    double mw = (double)MAX_WIDTH/r.width;
                    double mh = (double)MAX_HEIGHT/r.height;
                    double m = Math.min(mh, mw);
                    winScale = painter.getScale()*m;
                    d.width=MAX_WIDTH;
                    d.height=MAX_HEIGHT;
                }

                if(doc.getPageSettings().isMultiPageEnabled()) {
                    d = calcMultipagePreferredSize(doc);
                }
            }
            preferredSize1 = d;
        }
        return d;
    }
    public Dimension  getMinimumSize() {
        // Same as the preferred size, so it throws in the same cases.
        return getPreferredSize();
    }




    /**
     * Cleans the molecule of this cell in 2D or 3D, as requested,
     * and repaints it.
     *
     *@param dim the dimension of the cleaning
     */
    void  clean(int dim) {
    	// Cleaning errors are shown through the panel's error display and not thrown.
    	try {
    		viewPanel.clean0(cellIndex, dim, true);
    		repaint();
    	} catch (SecurityException sex) {
    		viewPanel.getErrorDisplay().firewallError(sex, null);
    	} catch (Throwable t) {
    		viewPanel.getErrorDisplay().error("Error in module Clean" + dim + "D", t);
    	}
    }

    /**
     * Get the value of cellIndex.
     * @return value of cellIndex.
     */
    public int  getCellIndex() {return cellIndex;}
    /**
     * Number of frames of the molecule movie, or 1 if there is none.
     * @return number of frames.
     */
    public int  getAnimLength() {
        final MDocument doc = getDocument();
        final MMoleculeMovie mmm = doc!=null ? doc.getMoleculeMovie() : null;
        // Reports 1 when there is no molecule movie.
        return mmm!=null ? mmm.getMoleculeCount() : 1;
    }
    /**
     * Back to frame #0.
     */
    public void  rewind() {
        synchronized(this) {
            // A document must be set. Frame 0 is shown and the view base transform saved from the
            // last drag, document load or frame-0 set is restored.
            final MMoleculeMovie mmm = getDocument().getMoleculeMovie();
            if(mmm!=null) {
                mmm.setCurrentFrameIndex(0);
            }
            if (preTransform0 != null) {
                painter.setRTransform(preTransform0);
            }
        }
        repaint();
    }
    /**
     * Sets frame as a current frame.
     * @param i
     */
    public void  setAnimIndex(int i) {
        synchronized(this) {
            final MMoleculeMovie mmm = getDocument().getMoleculeMovie();
            if(mmm!=null) {
                mmm.setCurrentFrameIndex(i);
            }
            // Moving to frame 0 records the current view as the rewind base.
            if (i == 0) {
                if (preTransform0 == null) {
                    preTransform0 = new CTransform3D();
                }
                preTransform0 = painter.getTransformations().getViewTransform();
            }
        }
        repaint();
    }
    public int  getAnimIndex() {
        final MDocument doc = getDocument();
        if(doc==null) {
            return 0;
        }
        final MMoleculeMovie mmm = doc.getMoleculeMovie();
        return mmm!=null ? mmm.getCurrentFrameIndex() : 0;
    }

    /**
     * Implements the CallbackIface interface in order to support inverse callbacks.
     * @param method the method's name to invoke.
     * @param arg the argument.
     * @return the return value, may be <code>null</code>.
     */
  public Object callback(String method, Object arg) {
    if(method.equals("setTransform"))  {
      painter  .setRTransform((CTransform3D)arg);
      repaint();
    } else if(method.equals("canbeDnDdrag")) {
      // Navigation options are bits 3 to 5 of the display options (0x38 >> 3, 0 to 7). Drag and
      // drop is allowed only when they are 0, a document exists and no popup is open; otherwise
      // null is returned.
      int navopts = (viewPanel.getDispopts() & 0x38) >> 3;
      MDocument doc = getDocument();
      if (doc != null && !popupVisible() && navopts==0) {
        return new Boolean(true);
      }
    } else if(method.equals("startrot")) {
      ViewHandler vh = viewPanel.getViewHandler();
      // Rotation start and stop also update the cell's animation state before being passed to the
      // cell's frame, if it has one.
      CallbackIface c = (CallbackIface)vh.getFrame(cellIndex);
      viewPanel.setAnimatedIfNeeded(cellIndex);
      if(c!=null) {
        c.callback(method, arg);
      }

    } else if(method.equals("stoprot")) {
      ViewHandler vh = viewPanel.getViewHandler();
      CallbackIface c = (CallbackIface)vh.getFrame(cellIndex);
      viewPanel.setAnimatedIfNeeded(cellIndex);
      if(c!=null) {
        c.callback(method, arg);
      }

    } else if(method.equals("getSavedTransform")) {
      return savedTransform;
    } else if(method.equals("getIndex")) {
      return new Integer(cellIndex);
    } else if(method.equals("debug")) {
      int d = viewPanel.getDebug();
      DnD dnd = viewDnD;
      if(dnd!=null) {
        dnd.setDebug(d);
      }
    }
    return null;
  }

  public synchronized DnD  getDnD() {
    // Created lazily, and only once a panel is known.
    if(viewDnD==null && viewPanel!=null) {
      viewDnD =
          new DnD(new ViewDnD(), this, viewPanel, viewPanel,
                  DnDConstants.ACTION_MOVE|DnDConstants.ACTION_COPY,
                  "ACTION_COPY | ACTION_MOVE", viewPanel.getDebug());
    }
    return viewDnD;
  }


	/**
	 * Reacts to navigation mode, table scale and lone pair setting changes.
	 */
	public void  propertyChange(PropertyChangeEvent ev) {
		String name = ev.getPropertyName();

		if(name.equals("navmode"))  {
            Cursor cc  = viewPanel.getCurrentCursor();
			// A wait cursor from the panel is not copied, so the canvas never shows busy.
			if (cc.equals(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)))
                cc = Cursor.getDefaultCursor();

            setCursor(cc);
			return;
		}
		if(name.equals("tabScale")) {
            preferredSize1 = null;
		} else if (name.equals("lonePairsVisible") || name.equals("lonePairsAutoCalc")) {
           // Lone pairs are recalculated from the painter's current settings, then repainted.
           MDocument.fixElectronContainers(getDocument(), painter.getCommon().areLonePairsAutoCalc(), painter.getCommon().areLonePairsVisible());
           repaint();
        }
		return;
	}

  public void  initCellRendering() {
    preTransform0 = null;
    savedTransform = null;
  }
  public void  initTransient() {
      if (viewPanel!=null) {
          this.viewPanel.addPropertyChangeListener(this);
      }

      this.viewDnD = null;
      if(viewPanel!=null) {
        getDnD();
      }
  }
	
  /**
   * Removes this canvas from the listeners of the view panel and the window action.
   */
    protected void  removeFromListeners() {
        this.viewPanel.removePropertyChangeListener(this);
        this.windowAction.removeActionListener(this);
    }
  
  /**
    * removes popup menu when it is removed from the cell
    */
    public void  removePopupMenu() {
        currentPopup = null;
    }

  /* Support for serialization */
	private synchronized void  writeObject(ObjectOutputStream out) throws IOException {
        // The panel listener is removed while writing and added back, together with a fresh DnD,
        // by initTransient() afterwards.
        if(viewPanel!=null) {
            this.viewPanel.removePropertyChangeListener(this);
        }
        this.viewDnD = null;

      // forward
        out.defaultWriteObject();

      // re-establish the transients
        initTransient();
	    return;
	}

    public void  setViewFrame(MViewFrame frame) {
        viewFrame = frame;
    }    
    public void resetView() {
        painter.resetMolPainter();
        preferredSize1 = null;
        if (isMultipageEnabled()) {
            fitPage();
        } else {
            painter.setBoundsFor(getDocument());
        }
        repaint();
    }
    public boolean isMultipageEnabled() {
        if(getDocument()==null) {
            return false;
        }
        return getDocument().getPageSettings().isMultiPageEnabled();
    }
    public void  previousPage() {
        if (!isMultipageEnabled()) {
            return;
        }
        PageSettings ps = getDocument().getPageSettings();
        // The page index is clamped to 0..columns*rows-1. For a 2x3 layout the last page is 5.
        final int previousPage = ps.getSelectedPage() - 1;
        if(previousPage >= 0) {
            ps.setSelectedPage(previousPage);
        } else {
            ps.setSelectedPage(0);
        }
        centralize(ps);
        repaint();
    }
    public void  nextPage() {
        if (!isMultipageEnabled()) {
            return;
        }
        PageSettings ps = getDocument().getPageSettings();
        final int nextPage = ps.getSelectedPage() + 1;
        final int lastPage = (ps.getColumnCount() * ps.getRowCount()) - 1;
        if(nextPage <= lastPage) {
            ps.setSelectedPage(nextPage);
        } else {
            ps.setSelectedPage(lastPage);
        }
        centralize(ps);
        repaint();
    }
    public void  firstPage() {
        if (!isMultipageEnabled()) {
            return;
        }
        PageSettings ps = getDocument().getPageSettings();
        ps.setSelectedPage(0);
        centralize(ps);
        repaint();
    }
    public void  lastPage() {
        if (!isMultipageEnabled()) {
            return;
        }
        PageSettings ps = getDocument().getPageSettings();
        ps.setSelectedPage((ps.getColumnCount() * ps.getRowCount()) - 1);
        centralize(ps);
        repaint();
    }
    private void markAtom() {

        if (getDocument()==null)
            return;
        // Clicking the already marked atom keeps the mark and fires nothing.
        if (highlightedAtom == markedAtom && highlightedAtom != -1)
            return;
        getDocument().clearCheckerMarks();
        // Clicking where no atom is highlighted clears this cell's mark and fires (-1, -1).
        if (highlightedAtom == -1 && markedAtom != -1) {
            viewPanel.doFireAtomMarkLocationChange(-1, -1);
            markedAtom = -1;
        } else if (highlightedAtom != -1 ) {
            markedAtom = highlightedAtom;
            getDocument().addCheckerMark(new MDocument.CheckerMark(
                                               new MolAtom[]{getDocument().getMainMoleculeGraph().getAtomArray()[markedAtom]}, null, ATOM_MARK_COLOR));
            viewPanel.doFireAtomMarkLocationChange(cellIndex, markedAtom);
        } else if (highlightedAtom ==-1 && viewPanel.getOldMarkedCell()!=-1 && viewPanel.getOldMarkedAtom()!=-1){
            viewPanel.doFireAtomMarkLocationChange(-1, -1);
        }
        repaint();
    }

    public void markAtom(int atomNumber ) {
        if(!viewPanel.isAtomMarkAndHighlightEnabled())
            return;
        // markAtom() marks the highlighted atom, so the given atom is highlighted first.
        highlightAtom(atomNumber);
        markAtom();
    }

    public void removeAtomMark(boolean firePropertyChange) {

        if (getDocument() == null) {
            return;
        }
        if(markedAtom == -1) {
            return;
        }
        if(firePropertyChange) {
            viewPanel.doFireAtomMarkLocationChange(-1, -1);
        }

        // Drops the highlight as well as the mark, matching the clearCheckerMarks() that removes
        // both.
        markedAtom = -1;
        highlightedAtom = -1;
        getDocument().clearCheckerMarks();
        repaint();
    }

    public void  highlightAtom(int atomNumber) {

        if(atomNumber == highlightedAtom)
            return;

        // This point is reached only when the atom differs from the current highlight, so the
        // marks are always cleared here, even if highlighting is disabled below.
        if(highlightedAtom != -1 || highlightedAtom != atomNumber){
            getDocument().clearCheckerMarks();
        }
        if(!viewPanel.isAtomMarkAndHighlightEnabled())
            return;

        if ( atomNumber != -1 ) {
            getDocument().addCheckerMark(new MDocument.CheckerMark(
                                               new MolAtom[]{getDocument().getMainMoleculeGraph().getAtomArray()[atomNumber]}, null, ATOM_HIGHLIGHT_COLOR));
        }
        // The mark is added after the highlight, so both colours are shown when the highlight and
        // the mark differ.
        highlightedAtom = atomNumber;
        if(markedAtom != -1) {
            getDocument().addCheckerMark(new MDocument.CheckerMark(
                                               new MolAtom[]{getDocument().getMainMoleculeGraph().getAtomArray()[markedAtom]}, null, ATOM_MARK_COLOR));
        }
        repaint();
    }


    public int getMarkedAtom() {
        return markedAtom;
    }

    public int getHighlightedAtom() {
        return highlightedAtom;
    }

    private void setDocument(MDocument document) {
        this.document = document;
        repairSgroups(document);
    }

    private void repairSgroups(MDocument doc) {
        if(doc == null || doc.getAllMolecules() == null) {
            return;
        }
        // Each molecule's abbreviations are fixed every time a document is set.
        for (Molecule mol : doc.getAllMolecules()) {
            ImportUtil.fixAbbreviation(mol);
        }
    }

    /**
     * Any show, hide, move or resize makes the next paint rescale.
     */
    public void componentHidden(ComponentEvent e) {
        setRescaleNeeded(true);
    }

    public void componentMoved(ComponentEvent e) {
        setRescaleNeeded(true);
    }

    public void componentResized(ComponentEvent e) {
        setRescaleNeeded(true);
    }

    public void componentShown(ComponentEvent e) {
        setRescaleNeeded(true);
    }

    public void setRescaleNeeded(boolean rescale) {
        rescaleNeeded = rescale;
    }
}
