package beldetia.marvin.sketch.swing;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingPositionCalculator;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogFactoryImpl;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.MoleculeSM;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.marvin.sketch.tool.StructureScaleSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.util.GUIContracter;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SketchPanel extends MolPanel
        implements WindowListener, ComponentListener, AncestorListener, ChangeListener, ToolOwner, CommandExcecutor, CommandCaller {
    
    private static final Logger LOG = LoggerFactory.getLogger(SketchPanel.class);

    private SketchCanvas sketchCanvas;
    private ToolbarDockPane dockPane;

    private JFrame mframe;
    
    private MolButton mbutton;
    private MolPainter mpainter;

    private boolean periodicSystemEnabled = true;
    private PeriodicSystemDialog periodicSystemDialog;

    private double buttonMaxScale;

    private EditorTool currentTool;

    /**
     * true if is a top-level window
     */
    private boolean detached;

    private static final Object abbrevgroupStorageLock = new Object();
    private AbbrevGroupStorage abbrevgroupStorage;

    private final MolEditor editor;

    private SketchScrollPane scrollPane;

    void pageDown() {
        Point p = getEditor().getCorner();
        Dimension d = sketchCanvas.getSize();
        p.y += d.getHeight();

	MolEditor med = getEditor();
	Rectangle2D t;
	if (med.isMultipageEnabled())
	    t = med.calcMultipageBoundingRectangle();
	else
	    t = med.calcMolBoundingRectangle();
        // Bottom of the content plus half the canvas height. With content at y 0, 1000 high, and a
        // 600 high canvas, ymax is 1300.
        int ymax = (int)(t.getY()+d.height/2+t.getHeight());

        // p.y has already moved down one canvas height. With corner 200, p.y is 800 and 800+300 <
        // 1300, so 300 is passed. With corner 600, 1200+300 ≥ 1300, so only 1300-1200 = 100 is
        // passed.
        if (p.y+d.getHeight()/2.0 < ymax)
            scrollTo(0, (int)(d.getHeight()/2.0));
        else
            scrollTo(0, ymax-p.y);

        sketchCanvas.repaint();
    }

    void pageUp() {
        Point p = getEditor().getCorner();
        Dimension d = sketchCanvas.getSize();

	MolEditor med = getEditor();
	Rectangle2D t;
	if (med.isMultipageEnabled())
	    t = med.calcMultipageBoundingRectangle();
	else
	    t = med.calcMolBoundingRectangle();
	// Top of the content minus half the canvas height. Content at y 0 and a 600 high canvas give
	// -300.
	int ymin = (int)(t.getY()-d.height/2);

        // With corner 100, -200 > -300, so -300 is passed. With corner -100, -400 is not, so
        // -300-(-100) = -200 is passed.
        if (p.y-d.getHeight()/2.0 > ymin)
            scrollTo(0, (int)(-d.getHeight()/2.0));
        else
            scrollTo(0, ymin-p.y);

        sketchCanvas.repaint();
    }

    public void centralizeMoleculeDisplay() {
        getEditor().getPainter().setCentralized(true);
    }

    public void updateCanvas() {
        Dimension d = sketchCanvas.getPreferredSize();
        editor.getContext().updateEditorCorner(d);
        editor.updateMultipage(d);
	updateStatusBarConditionally();
        // Cached mapping positions and the label register are reset after the corner changes, so
        // nothing computed for the old layout is reused.
        AtomMappingPositionCalculator.clearCache();

        if (mpainter != null) {
            mpainter.resetLabelRegister();
        }

        LOG.debug("TransformMatrix: {}", sketchCanvas.getPainter().getTransformations().getTransformMatrix());
    }

    /**
     * Recomputing the corner can shift the drawing. Scrolling by how far the document center moved
     * keeps the molecule where it was on screen. The offsets are truncated to whole pixels.
     */
    private void updateCanvas(Point2D origMolCenter) {
        updateCanvas();
        Point2D molCenter = calcMoleculeDocumentCenter();
        scrollBy((int)(molCenter.getX() - origMolCenter.getX()), (int)(molCenter.getY() - origMolCenter.getY()) );
    }
    
    private Point2D calcMoleculeDocumentCenter() {
        Rectangle boundRect = editor.getPainter().getBoundsFor(editor.getDocument());
        Point2D molCenter = new Point2D.Double(boundRect.getX() + boundRect.getWidth()/2., boundRect.getY() + boundRect.getHeight()/2.);
        return molCenter;
    }

    void scrollTo(int dx, int dy) {
        scrollPane.setCenter(new Point2D.Double(dx, dy));
    }

    void scrollBy(int dx, int dy) {
        Point2D center = scrollPane.getViewportCenter();
        // Moves relative to the current viewport center.
        center.setLocation(center.getX() + dx, center.getY() + dy);
        scrollPane.setCenter(center);
    }

    public void dockPositionable(String id) {
        dockPane.dockToolBar(id);
        validate();
    }

    public void hidePositionable(String id) {
        dockPane.hideToolBar(id);
        validate();
    }

    public boolean isDetached() {
        return detached;
    }

    public boolean isPeriodicSystemVisible() {
        return periodicSystemDialog != null && periodicSystemDialog.isVisible();
    }

    public boolean isPeriodicSystemEnabled() {
        return periodicSystemEnabled;
    }

    private void setPeriodicSystemEnabled(boolean enabled) {
        // Disabling hides the dialog first, then fires "moreEnabled" with the old and new values.
        if (!enabled) {
            setPeriodicSystemVisible(false);
        }
        boolean oldValue = isPeriodicSystemEnabled();
        periodicSystemEnabled = enabled;
        firePropertyChange("moreEnabled", oldValue, isPeriodicSystemEnabled());
    }

    /**
     * control the periodic system window
     */
    public void setPeriodicSystemVisible(boolean v) {
        synchronized (getMolPanelLock()) {
            // The check and the opening happen under the panel lock, so concurrent calls cannot
            // both create a dialog.
            if (isPeriodicSystemVisible() == v) {
                return;
            }
            openPeriodicSystem(v);
        }
    }

    /**
     * open or close the periodic system window, creating it on first opening
     */
    private void openPeriodicSystem(boolean visible) {
        if (periodicSystemDialog == null && visible) {
            beginHourglass();
            try {
                DialogFactory<PeriodicSystemDialog> factory = new PeriodicSystemDialogFactoryImpl();
                factory.setSketchPanel(this);

                periodicSystemDialog = factory.createDialog();
                periodicSystemDialog.open();
                periodicSystemDialog.setMolecule(getPiece());

                periodicSystemDialog.addHierarchyListener(new HierarchyListener() {
                    @Override
                    public void hierarchyChanged(HierarchyEvent e) {
                        // isShowing() here is the panel's. When the panel stops showing, the
                        // dialog is closed and dropped, and the next opening builds a fresh one.
                        if (e.getID() == HierarchyEvent.SHOWING_CHANGED && !isShowing()) {
                            periodicSystemDialog.close();
                            periodicSystemDialog = null;
                        }
                    }
                });

                periodicSystemDialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        // Clearing the reference makes isPeriodicSystemVisible report false and
                        // lets the next opening create a new dialog.
                        periodicSystemDialog = null;
                    }
                });
            } catch (SecurityException e) {
                // The dialog is not created, so later calls will try again.
                LOG.error("openPeriodicSystem SecurityException", e);
                getErrorDisplay().firewallError(e, null);
            } finally {
                endHourglass();
            }
        }

        // On first creation the dialog is opened and given the molecule a second time here. If
        // creation threw, the field stays null and nothing happens.
        if (periodicSystemDialog != null) {
            if (visible) {
                periodicSystemDialog.open();
                periodicSystemDialog.setMolecule(getPiece());
            } else {
                periodicSystemDialog.close();
            }
        }
    }

    private void resetMoveMode() {
        int opts0 = getDispopts();
        // clear the move mode bits
        opts0 &= ~0x38;
        setDispopts(opts0, false, true);
    }

    void pressButton() {
        pressButton(getLastSelectSM(), false);
    }

    void pressButton(EditorTool sm, boolean nomore) {
        synchronized (getMolPanelLock()) {
            Molecule mol = sm.getMol();
            if (getEditor().isAllowed(mol)) {
                if (!nomore && periodicSystemDialog != null) {
                    periodicSystemDialog.setMolecule(mol);
                }
                // Both the previous tool and the selection state are read before setTool, because
                // the check below needs the state from before the switch.
                EditorTool prev = currentTool;
                boolean hasSelection = getEditor().hasSelection();
                setTool(sm);
                // A selector left for the rubber tool while something is selected is reinstated at
                // once, so the rubber never runs on a live selection. The switch is detected by
                // comparing against the tool captured before setTool.
                if (currentTool != prev
                    && sm.isRubber()
                    && hasSelection
                    && prev.isSelector()) {
                    setSketchMode(prev, false, false, false, false);
                }
            }
        }
    }

    private void mbuttonfit() {
        synchronized (getMolPanelLock()) {
            if (mbutton != null) {
                Molecule m = getEditor().getMol();

                Container p = (Container) mbutton.getParent();
                // Without a parent, screen and scale are left as they were, but the molecule is
                // still set on the button.
                if (p != null) {
                    mpainter.setBoundsFor(m, false);

                    Dimension d = MolButton.paintSize(p.getSize());
                    mpainter.setScreen(d);
                    double scale = mpainter.maxScale(d);
                    // The cap applies only when buttonMaxScale is positive; 0 leaves the fitted
                    // scale as is.
                    if (buttonMaxScale > 0 && scale > buttonMaxScale) {
                        scale = buttonMaxScale;
                    }
                    mpainter.setScale(scale);
                }

                // PI/12 is a 15 degree rotation step.
                mbutton.setRotDiff(Math.PI/12);
                mbutton.setMol(m);
                mbutton.setPainter(mpainter);
                mbutton.repaint();
            }
            updateStatusBarConditionally();
        }
    }

    public void doDragging(int x, int y) {
        sketchCanvas.setDraggedPointer(x, y);
    }

    private void ctrlOptDrag(int x, int y) {
        PointedObject po = getEditor().getPointedObject();
        Molecule mol = null;
        // && binds tighter than ||. A drag starts for a selection when maybeDnDDrag allows it, or
        // for a pointed atom, bond or graphics object.
        if (getEditor().hasSelection() && maybeDnDDrag() || po != null && po instanceof AtomPO
                || po != null && po instanceof BondPO || po != null && po instanceof MObjectPO) {
            EditorTool sm = null;

            if (getEditor().hasSelection() && maybeDnDDrag()) {
                mol = getEditor().getMolSelection();
                sm = SketchModeFactory.create(mol, getEditor(), this);
            } else if (po != null && po instanceof AtomPO) {
                MolAtom a = ((AtomPO) po).getAtom();
                // The drag works on a copy. Valence is checked only when the parent has checking
                // enabled, with local aromatic checking turned off.
                MolAtom ma = a.clone();
                if (ma.getParent() != null && ma.getParent().isValenceCheckEnabled()) {
                    ValenceCheckOptions.Builder builder = new ValenceCheckOptions.Builder();
                    builder.setLocalAromaticChecking(false);
                    ma.getParent().setValenceCheckOptions(builder.build());
                    ma.valenceCheck();
                }
                mol = new Molecule(null, ma);
                sm = new MoleculeSM(getEditor(), this, mol, null);
            } else if (po != null && po instanceof BondPO) {
                MolBond pb = ((BondPO) po).getBond();
                MolAtom a1 = pb.getAtom1();
                MolAtom a2 = pb.getAtom2();
                // A dragged bond becomes a molecule holding the bond and both end atoms.
                mol = new Molecule(null, pb);
                mol.add(a1);
                mol.add(a2);
                sm = new MoleculeSM(getEditor(), this, mol, null);
            } else if (po != null && po instanceof MObjectPO) {
                MObject o = ((MObjectPO) po).getMObject();
                // Handle points are resolved to the shape they belong to. Any other point is
                // resolved to the first document object it is a child of, and the drag is
                // abandoned if there is none.
                if (o instanceof MRectanglePoint) {
                    o = ((MRectanglePoint) o).getParentRect();
                } else if (o instanceof MMidPoint) {
                    o = ((MMidPoint) o).getParentLine();
                } else if (o instanceof MPoint) {
                    MObject myolist = null;
                    List<MObject> list = getEditor().getDocument().getAllObjects();
                    for (int i = 0; i < list.size() && myolist == null; i++) {
                        myolist = o.isChildOf(list.get(i)) ? list.get(i) : null;
                    }
                    if (myolist == null) {
                        return;
                    }
                    o = myolist;
                }
                // Extra objects of the document are never dragged.
                if (getEditor().getDocument().isExtraObject(o)) {
                    return;
                }
                // Highlight, dragged object and focus are cleared before the object is copied into
                // its own document.
                getEditor().getDocument().unhighlightAll();
                getEditor().getDocument().setDraggedObject(null);
                getEditor().getDocument().setFocus(null);

                MObject mo = o.clone();
                mol = new Molecule();
                MDocument mdoc = new MDocument(mol);
                mdoc.addObject(mo);
                sm = new MoleculeSM(getEditor(), this, mol, null);
            }

            MDocument doc = mol != null ? mol.getDocument() : null;
            if (mol != null) {
                CTransform3D t = new CTransform3D();
                t.setIdentity();
                DPoint3 p;
                // Graphics objects are placed at the pointer. Others keep their own center, taken
                // from their document when they have one.
                if (po instanceof MObjectPO) {
                    p = getEditor().getPainter().calcMolP(x, y);
                } else {
                    p = doc != null ? doc.calcCenter() : mol.calcCenter();
                }
                mol.setLocation(p);
            }
            // The pointed object is cleared before the tool changes, so the new tool does not act
            // on it.
            getEditor().setPointedObject(null);
            setTool(sm);
            pressButton(sm, false);
        }
    }

    void changeDim() {
        if (getCleanDim() == 2) {
            changeDimTo3D();
        } else {
            changeDimTo2D();
        }
    }

    private void changeDimTo2D() {
        //check if molecule has 3D coordinates, if so confirm cleaning
        Molecule m = getEditor().getMol();
        MoleculeGraph umol = m.getGraphUnion();
        boolean isTrue3d = false;
        // Any atom with a nonzero z counts as 3D. A flat structure with all z at 0 is cleaned in
        // 2D without asking.
        for (int i = 0; i < umol.getAtomCount() && !isTrue3d; i++) {
            MolAtom a = umol.getAtom(i);
            isTrue3d = a.getZ() != 0;
        }
        if (isTrue3d) {
            int r = JOptionPane.showConfirmDialog(this, "Switching to 2D mode is only possible after cleaning the molecule in 2D.\nDo you want to clean it?", "Clean in 2D?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

            if (r == JOptionPane.YES_OPTION) {
                doClean(2);
            } else {            //otherwise just change dimension
                // Declining keeps the coordinates and only marks the molecule 2D.
                m.setDim(2);
                setCleanDim(2);
            }
        } else {
            doClean(2);
        }
    }

    private void changeDimTo3D() {
        //check if molecule has stereo information, if so confirm cleaning
        Molecule m = getEditor().getMol();
        MoleculeGraph umol = m.getGraphUnion();

        int i = 0;
        boolean hasStereoInformation = false;
        for (; i < umol.getAtomCount() && !hasStereoInformation; i++) {
            hasStereoInformation = umol.getChirality(i) != 0;
        }
        // Without stereo information no dialog is shown and the NO branch applies. Cancel or
        // closing the dialog leaves the dimension unchanged.
        int r = JOptionPane.NO_OPTION;
        if (hasStereoInformation) {
            r = JOptionPane.showConfirmDialog(this, "Switching to 3D mode might remove stereo informations on the molecule, if not cleaned.\nDo you want to clean it?", "Clean in 3D?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        }

        if (r == JOptionPane.YES_OPTION) {
            setCleanDim(3);
            doClean(3);
        } else if (r == JOptionPane.NO_OPTION) {
            m.setDim(3);
            setCleanDim(3);
        }
    }

    public boolean getWinmode() {
        // Without a frame the panel counts as being in window mode.
        if (mframe != null) {
            return (mframe.getContentPane() == this);
        }

        return true;
    }

    public void setWinmode(boolean x) {
        synchronized (getMolPanelLock()) {
            boolean old;
            if (mframe != null) {
                old = (mframe.getContentPane() == this);
            } else {
                old = true;
            }

            // Close is enabled either way. Leaving window mode also hides the periodic system and
            // the frame.
            if (x == true) {
                setCloseEnabled(true);
            } else {
                setPeriodicSystemVisible(false);
                if (mframe != null) {
                    hideWindow(mframe);
                }
                setCloseEnabled(true);
            }
            changeListeners.firePropertyChange("winmode", old, x);
            if (autoScale) {
                scaleAndScrollToMolecule();
            }
        }
    }

    @Override
    public boolean molLoaderFinished(MolLoader loader) {

        if (super.molLoaderFinished(loader)) {
            endHourglass();
            return true;
        }
        long id = loader.getId();
        // Loader ids from 196608 up to, but not including, 262144 only end the hourglass. Their
        // molecules are ignored and the loader is not cleared.
        if (id >= 196608L && id < 262144L) {
            endHourglass();
            return false;
        }

        Molecule[] mols = loader.getMols();
        // A null or empty result changes nothing, but the loader is still cleared.
        if (mols != null && mols.length >= 1) {
            // This id turns the first molecule into a sketch tool instead of replacing the edited
            // molecule.
            if (id == 131072L) {
                EditorTool sm = SketchModeFactory.create(mols[0], getEditor(), this);
                setSketchMode(sm, false, false, false, true);
            } else {
                setMol(mols[0]);
            }
        }
        loader.clear();
        endHourglass();
        return false;

    }

    @Override
    public Object callback(String method, Object arg) {
        Object ret = super.callback(method, arg);

        // A result from the superclass takes precedence over the names handled here.
        if (ret != null) {
            return ret;
        }

        if ("getMol".equals(method)) {
            // The molecule handed out is expanded through GUIContracter first.
            Molecule m = (Molecule) (getMol().cloneMoleculeWithDocument());
            GUIContracter.setExpanded(m);
            return m;
        }
        if ("getSketchPanel".equals(method)) {
            return this;
        }
        if ("keyBufferCleared".equals(method)) {
            repaint();
            return null;
        }
        return null;
    }

    public boolean maybeDnDDrag() {
        // Drag and drop needs no popup, a current tool, move mode 1 or translation in mode 0, no
        // fragment rotation, and not the scale tool.
        return !sketchCanvas.popupVisible() && currentTool != null
                && (currentTool.getMoveMode() == 1
                || currentTool.isCurrentFragmentTranslationEnabled() && currentTool.getMoveMode() == 0)
                && !currentTool.isCurrentFragmentRotationEnabled()
                && !(currentTool instanceof StructureScaleSM);
    }

    public void removeUsrAbbrevGroup(String name) {
        // The lock is static, so all panels serialize access to their storages through it.
        synchronized (abbrevgroupStorageLock) {
            abbrevgroupStorage.remove(name);
        }
    }

    public void setUsrAbbrevGroups(Molecule[] mols) {
        synchronized (abbrevgroupStorageLock) {
            // A started preload is waited for before groups are added. An interrupt is only logged
            // and adding still goes ahead.
            if (abbrevgroupStorage.isPreloadingStarted()) {
                try {
                    abbrevgroupStorage.joinPreload();
                } catch (InterruptedException e) {
                    LOG.warn("not interesting", e);
                }
            }
            for (Molecule mol : mols) {
                abbrevgroupStorage.addMolecule(mol);
            }
        }
    }

    @Override
    public void molLoaded(final int idx, final Molecule... mols) {
        // An empty call clears the molecule; idx is not used.
        setMol(mols.length > 0 ? mols[0] : null);
    }

    private void makeMyFrame() {
        // The frame is built once and reused. The listener and root pane are registered only then.
        if (mframe == null) {
            mframe = new JFrame();
            mframe.setTitle("MarvinSketch");
            mframe.getContentPane().setLayout(new GridLayout(1, 1));
            mframe.addWindowListener(this);
            getDockHandler().setRootPane(mframe.getRootPane());
        }

        setDetached(true);

        // The old mode is read before the content pane changes, so the event carries the actual
        // change.
        boolean oldValue = getWinmode();
        mframe.setContentPane(this);
        if (changeListeners != null) {
            changeListeners.firePropertyChange("winmode", oldValue, getWinmode());
        }
        mframe.pack();
        initCursor();
        showWindow(mframe);
    }
}
