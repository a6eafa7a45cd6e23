package beldetia.marvin.sketch.swing;

import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.common.util.ColorParser;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.analysis.AbstractAnalysisBoxCommand;
import beldetia.marvin.sketch.command.analysis.RemoveAnalysisBoxCommand;
import beldetia.marvin.sketch.command.analysis.UpdateAnalysisBoxCommand;
import beldetia.marvin.sketch.tool.AbstractSelectSM;
import beldetia.marvin.sketch.tool.BondSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.util.ValenceUtil;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMoleculeGraphIface;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.EnumSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SketchPanel extends MolPanel implements WindowListener, ComponentListener, AncestorListener,
                                                     ChangeListener, ToolOwner, CommandExcecutor, CommandCaller {
    private static final Logger LOG = LoggerFactory.getLogger(SketchPanel.class);

    private SketchCanvas sketchCanvas;
    private MolButton mbutton;
    private MolPainter mpainter;
    private double sketchScale;
    private SketchGUIModule guiModule;
    private EditorTool currentTool;
    private final MolEditor editor;
    private SketchScrollPane scrollPane;
    private boolean componentAdded;
    private Molecule initMolecule;

    @Override
    public void propertyChange(PropertyChangeEvent ev) {
        super.propertyChange(ev);
        String name = ev.getPropertyName();
        Object value = ev.getNewValue();
        Object src = ev.getSource();
        Component comp = src instanceof Component ? (Component) src : null;
        // Only ancestor changes of the molecule button are handled here. The button is resized to
        // its parent and refitted under the panel lock.
        if (comp != null && name.equals("ancestor")) {
            Container p = comp.getParent();
            if (p != null && comp == mbutton) {
                synchronized (getMolPanelLock()) {
                    Dimension d = p.getSize();
                    mbutton.setReqSize(d);
                    mbuttonfit();
                    p.validate();
                }
            }
        } else {
            switch (name) {
                case "chiralitySupport":
                    int v = -1;
                    // Matching runs from the last option down, and the matching index is used as
                    // the support value. Values that are not option names must be integers.
                    for (int i = RS_OPTIONS.length - 1; i >= 0 && v == -1; i--) {
                        if (RS_OPTIONS[i].equals(value)) {
                            v = i;
                        }
                    }

                    if (v == -1) {
                        try {
                            v = Integer.valueOf(value.toString());
                        } catch (NumberFormatException e) {
                            // A non-numeric value ends handling here, so the user-settings branch
                            // below is skipped for this event.
                            return;
                        }
                    }

                    MolPainter p = mpainter;
                    if (p != null) {
                        p.getCommon().setChiralitySupport(v);
                    }
                    break;

                case "terminalBondDeletionStyle":
                    getEditor().setDeleteRemovesTerminalAtoms(value.equals("withAtom"));
                    break;

                case "toolbarFloatable":
                    if (guiModule != null) {
                        guiModule.setToolbarFloatable(isTrue(userSettings.getProperty("toolbarFloatable")));
                    }
                    break;

                case "dimension":
                    if (Integer.valueOf(value.toString()) == 3) {
                        EditorTool sm = currentTool;
                        // On switching to 3D, the bond tool is pressed and then the previous tool
                        // is pressed again. This happens unless a selection tool is active and
                        // there are bonds to select. It is done without pressing again when the
                        // previous tool was already a bond tool.
                        if (!(sm instanceof AbstractSelectSM) ||
                                getEditor().getSelectionDoc().getMainMoleculeGraph() == null ||
                                getEditor().getSelectionDoc().getMainMoleculeGraph().getBondCount() == 0) {
                            EditorTool bondSketchMode = new BondSM(getEditor(), this, BondSM.createBond(1));
                            pressButton(bondSketchMode, false);
                            if (!(sm instanceof BondSM)) {
                                pressButton(sm, false);
                            }
                        }
                    } else if (Integer.valueOf(value.toString()) == 2) {
                        fireChangeEvent(new SketchChangeEvent(this, 5));
                    }
                    break;

                case "mol":
                    boolean enable = canEnableInsertAnalysisBoxAction();
                    getInsertAnalysisBoxAction().setEnabled(enable);
                    // A non-empty document with only structure elements gets its analysis box
                    // updated. Otherwise the box is removed and the insert action disabled.
                    AbstractAnalysisBoxCommand cmd = enable ? createUpdateAnalysisBoxCommand() : new RemoveAnalysisBoxCommand();
                    execute(cmd);
                    break;
                case "rgroupCreated":
                    ReactionEditUtils.fixReaction(
                            getMol(),
                            painterCommon.isAutomaticReactionEnabled(),
                            getEditor());
                    break;
                case "dropComplete":
                    // A null new value marks a failed drop. Only a successful drop is fixed up as
                    // a reaction and reloaded.
                    boolean dropWasSuccessful = value != null;
                    if (dropWasSuccessful) {
                        Molecule fixedReaction = ReactionEditUtils.fixReaction(getMol(), true, getEditor());
                        setMol(fixedReaction);
                    }
                    break;
                case "automaticReactionEnabled":
                    // The new value must be a Boolean, because it is unboxed directly.
                    boolean newValue = (boolean) value;
                    getEditor().setReactionSupported(newValue);
                    ReactionEditUtils.fixReaction(getMol(), isAutomaticReactionEnabled(), getEditor());
                    break;
            }
        }

        // This block runs for every event whose source is the user settings, after the handling
        // above.
        if (src == userSettings) {
            if (name.equals("autoCheckStructure")) {
                setAutoCheckStructure(userSettings.isAutoCheckStructure());
            } else if (name.equals("moreEnabled")) {
                setPeriodicSystemEnabled(Boolean.parseBoolean(userSettings.getProperty("moreEnabled")));
            } else if (name.equals("sketchAnyBond")) {
                setSketchAnyBond(userSettings.getProperty("sketchAnyBond"));
            } else if (name.equals("sketchCarbonVisibility")) {
                setCarbonVisibility(userSettings.getProperty("sketchCarbonVisibility"));
            } else if (name.equals("sketchColorScheme")) {
                setColorScheme(userSettings.getProperty("sketchColorScheme"));
            } else if (name.equals("sketchImplicitH")) {
                setSketchImplicitH(userSettings.getSketchImplicitH());
            } else if (name.equals("sketchLoadWorkingDir")) {
                // no action needed
            } else if (name.equals("sketchMolbg2d")) {
                String sketchMolbg2dProp = userSettings.getProperty("sketchMolbg2d");
                if (sketchMolbg2dProp != null) {
                    setSketchMolbg2d(ColorParser.parseColor(sketchMolbg2dProp));
                    // The 2D background color also repaints the panel background, while the 3D one
                    // only updates the setting.
                    doBg(ColorParser.parseColor(sketchMolbg2dProp));
                }
            } else if (name.equals("sketchMolbg3d")) {
                String sketchMolbg3dProp = userSettings.getProperty("sketchMolbg3d");
                if (sketchMolbg3dProp != null) {
                    setSketchMolbg3d(ColorParser.parseColor(sketchMolbg3dProp));
                }
            } else if (name.equals("sketchRendering2d")) {
                setSketchRendering2d(userSettings.getProperty("sketchRendering2d"));
            } else if (name.equals("sketchRendering3d")) {
                setSketchRendering3d(userSettings.getProperty("sketchRendering3d"));
            } else if (name.equals("sketchSaveWorkingDir")) {
                // no action needed
            } else if (name.equals("transferButtonVisible")) {
                setTransferButtonVisible(Boolean.parseBoolean(userSettings.getProperty("transferButtonVisible")));
            } else if (name.equals("sketchGridVisible")) {
                setGridVisible(userSettings.isGridVisible());
            }
            // Hydrogen points are refreshed only once the canvas exists.
            if (sketchCanvas != null) {
                getEditor().updateSelectionHPoints();
            }
        }
    }

    private boolean canEnableInsertAnalysisBoxAction() {
        MDocument d = getEditor().getDocument();
        // An empty document, or one with a no-structure element, cannot take an analysis box.
        return !d.isEmpty() && !MoleculeRelatedUtilities.containsNoStructureElement(d);
    }

    private UpdateAnalysisBoxCommand createUpdateAnalysisBoxCommand() {
        String termSettings = userSettings.getAnalysisBoxTerms();
        return new UpdateAnalysisBoxCommand(termSettings);
    }

    public MolButton getMButton() {
        return mbutton;
    }

    public void setMol(Molecule mol) {
        setMol(mol, () -> { });
    }

    private void setMol(Molecule mol, Runnable preHistorize) {
        // Before the panel is added to its container, the molecule is kept so it can be set again
        // later. It is kept even when it is null.
        if (!componentAdded) {
            initMolecule = mol;
        }
        Molecule m = mol;
        if (m == null) {
            m = new Molecule();
        } else {
            // The editor always works on a copy. A molecule inside a document is copied as the
            // document's main molecule, so the caller's object is never changed.
            m = mol.getDocument() == null ? mol.clone() : mol.getDocument().cloneMainMolecule();
        }

        MDocument doc = m.getDocument() == null ? new MDocument(m) : m.getDocument();

        ValenceUtil.applyFullValenceCheck(m);
        applySettings(m);

        fixAtomChargeForDisplay(m);

        MolEditor med = getEditor();
        med.setMol(m, preHistorize);

        handleRS(getChiralitySupport());

        // View updates are deferred to the event dispatch thread and run after the editor already
        // holds the new molecule.
        SwingUtilities.invokeLater(() -> doSetMol(doc));
    }

    private void doSetMol(MDocument doc) {
        resetCurrentTool();
        // A zoom saved in the document is applied only when the user settings allow it. It is
        // corrected for screen resolution first.
        if (doc.properties().getObject("scale") != null && userSettings.getSaveLoadZoomFactorToMRV()) {
            setScale(MolPainterCommon.correctWithScreenResolution(((Double) doc.properties().getObject("scale"))));
        }

        updateCanvas();
        Molecule mol = doc.getPrimaryMolecule();
        setCleanDim(mol.getDim());
        updateControls();
        mbuttonfit();

        Rectangle2D r = getCurrentMoleculeBounds();
        // The canvas is only grown once the panel is added. When it grows, the bounds are measured
        // again, because growing can change them.
        if (componentAdded && increaseCanvasIfNeeded(r)) {
            r = getCurrentMoleculeBounds();
        }

        MolEditor med = getEditor();
        // Order of precedence: auto scale, then multipage (first page), then zoom to the R-group
        // scaffold, otherwise center on the molecule.
        if (getAutoScale()) {
            scaleAndScrollToMolecule();
        } else if (med.isMultipageEnabled()) {
            med.getDocument().getPageSettings().setSelectedPage(0);
            fitPage(med.getDocument().getPageSettings());
        } else if (isRgMolecule(mol) && getUserSettings().isZoomToScaffoldOnLoad()) {
            zoomToScaffold();
        } else {
            scrollPane.setCenter(r);
        }
        sketchCanvas.repaint();
    }

    @Override
    public void setChiralitySupport(int value) {
        boolean toShow = value > 0;
        // Turning R/S on is refused when the calculation is too slow. In that case super is never
        // called and display stays off.
        if (toShow && hasRSStereoIsomerCalculationProblem()) {
            disallowRSVisible();
            warnUserForStereoCalculationProblem();
            return;
        }

        super.setChiralitySupport(value);
    }

    /**
     * Same check as setChiralitySupport, for a newly loaded molecule whose support value is
     * already set. It only switches display off and warns.
     */
    private void handleRS(int value) {
        boolean toShow = value > 0;
        if (toShow && hasRSStereoIsomerCalculationProblem()) {
            disallowRSVisible();
            warnUserForStereoCalculationProblem();
        }
    }

    /**
     * Check whether RS stereo isomer calculation takes too long time
     */
    public boolean hasRSStereoIsomerCalculationProblem() {
        final Molecule molecule = getMol();

        // A missing molecule counts as a problem, so callers switch R/S display off instead of
        // trying to calculate.
        if (molecule == null) {
            LOG.debug("Null molecule");
            return true;
        }

        Runnable r = () -> {
            EnumSet<CIPStereoDescriptorIface.CIPType> types = EnumSet.of(CIPStereoDescriptorIface.CIPType.TETRAHEDRAL);
            CIPStereoCalculator.calculateCIPStereoDescriptors(molecule, types, true);
        };

        // Each check gets its own single-thread executor; shutdown in the finally block lets that
        // thread end whether the calculation finished, failed or timed out.
        ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);
        Future<?> future = scheduler.submit(r);

        try {
            // The caller blocks for up to 500 ms. Any failure, including an exception thrown by
            // the calculation itself, is reported as a problem, the same as a timeout.
            future.get(500, TimeUnit.MILLISECONDS);
            LOG.debug("Stereo calculation OK");
            return false;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            LOG.debug("Stereo calculation takes too long");
            // cancel(true) interrupts the worker, so a calculation still running past the limit is
            // asked to stop instead of running on in the background.
            future.cancel(true);
            return true;
        } finally {
            scheduler.shutdown();
        }
    }

    /**
     * Display warning for user if RS stereo isomer calculation takes too long time
     */
    public void warnUserForStereoCalculationProblem() {
        Object message = createMessage();
        Object[] content = {message};

        Window w = SwingUtilities.getWindowAncestor(this);
        JOptionPane.showMessageDialog(w, content, "Warning", JOptionPane.ERROR_MESSAGE, null);
    }

    private Object createMessage() {
        String msg = "RS stereo calculation is to be disabled\n"
                + "for this molecule as it takes too long time";
        JTextArea jta = new JTextArea();
        jta.setEditable(false);
        jta.setBorder(createBorder());
        jta.setText(msg);
        return jta;
    }

    private Border createBorder() {
        Border b1 = BorderFactory.createLineBorder(Color.LIGHT_GRAY);
        // Padding inside the gray line: 7 top, 10 left and right, 30 bottom.
        Border b2 = BorderFactory.createEmptyBorder(7, 10, 30, 10);
        return BorderFactory.createCompoundBorder(b1, b2);
    }

    private void disallowRSVisible() {
        painterCommon.setChiralitySupport(0);
        // Bits 14 and 15 of the display options hold the chirality mode, which indexes RS_OPTIONS.
        // For example, dispopts 0x8000 gives (0x8000 & 0xC000) >> 14 = 2. This is read after the
        // reset above, so the saved setting matches what the painter now uses.
        userSettings.setChiralitySupport(String.valueOf(RS_OPTIONS[(painterCommon.getDispopts() & 0xC000) >> 14]));
    }

    private boolean increaseCanvasIfNeeded(Rectangle2D bounds) {
        boolean increased = sketchCanvas.increaseCanvasIfNeeded(bounds);
        getEditor().getContext().updateEditorCorner(sketchCanvas.getPreferredSize());
        sketchCanvas.repaint();
        return increased;
    }

    private java.awt.geom.Rectangle2D getCurrentFragmentBounds() {
        // With no piece under the tool, the bounds are an empty rectangle at the origin.
        if (getTool().getPiece() != null) {
            return sketchCanvas.getPainter().getBoundsFor(getTool().getPiece());
        } else {
            return new java.awt.geom.Rectangle2D.Double();
        }
    }

    private java.awt.geom.Rectangle2D getCurrentMoleculeBounds() {
        Molecule m = editor.getMol();
        return sketchCanvas.getPainter().getBoundsFor(m);
    }

    private boolean isRgMolecule(Molecule molecule) {
        // Only R-group molecules with at least one R-group count, which enables zoom to scaffold.
        return molecule instanceof RgMoleculeGraphIface && ((RgMoleculeGraphIface) molecule).getRgroupCount() > 0;
    }


    public void setMol(String s, String opts) {
        // A null or blank string clears the editor to an empty molecule instead of starting a
        // loader.
        if (s == null || s.trim().length() == 0) {
            setMol(null);
            return;
        }

        startLoader(s, opts, 0, false);
    }

    public void setMol(File f, String opts) {
        openMolfile(f, opts);
    }

    public Molecule getMol() {
        return getEditor().getMol();
    }

    /**
     * Switching dimension stores the current background and rendering as defaults for the previous
     * dimension. It then loads the defaults for the new one.
     */
    @Override
    public void setCleanDim(int dim) {
        int prevdim = getCleanDim();
        if (dim != prevdim) {
            super.setCleanDim(dim);

            Color c = getMolbg();
            setDefaultMolbg(c, prevdim);
            c = getDefaultMolbg(dim);
            setMolbg(c);

            String rendering = getRendering();
            setDefaultRendering(rendering, prevdim);
            rendering = getDefaultRendering(dim);
            setRendering(rendering);

            setStatusbarDimConditionally(dim);
        }
    }

    @Override
    public MDocument getDocument(int icell) {
        // This panel holds a single molecule, in cell 0. Any other cell gives null.
        if (icell == 0) {
            Molecule mol = getEditor().getMol();
            return mol.getDocument();
        }
        return null;
    }

    @Override
    public void repaintMolComponent(int icell) {
        if (icell == 0) {
            sketchCanvas.repaint();
            mbuttonfit();
        }
    }

    @Override
    public int getMolCount() {
        return 1;
    }

    public Molecule getPiece() {
        return getEditor().getPiece();
    }

    public Object getObjectAtPointer() {
        return getEditor().getObjectAtPointer();
    }

    @Override
    public void setDispopts(int opts, boolean save, boolean setmenus) {
        super.setDispopts(opts, save, setmenus);
        // Display options go to both the shared painter settings and the button painter, so canvas
        // and button draw alike.
        painterCommon.setDispopts(opts);
        if (mpainter != null) {
            MolPainterCommon common = mpainter.getCommon();
            if (common != null) {
                common.setDispopts(opts);
            }
        }
        mbuttonfit();
        if (sketchCanvas != null) {
            sketchCanvas.repaint();
        }
    }

    @Override
    public void setColorScheme(String v) {
        super.setColorScheme(v);
        userSettings.setSketchColorScheme(v);
    }

    public void setGridVisible(boolean gridVisible) {
        getCanvas().getGuideSettings().setGridVisible(gridVisible);
    }

    public boolean isGridVisible() {
        return getCanvas().getGuideSettings().isGridVisible();
    }

    @Override
    public void setAutoScale(boolean enable) {
        synchronized (getMolPanelLock()) {
            super.setAutoScale(enable);
            if (enable) {
                scaleAndScrollToMolecule();
            }
        }
    }

    @Override
    public void setAutomaticReactionEnabled(boolean automaticReactionEnabled) {
        super.setAutomaticReactionEnabled(automaticReactionEnabled);
        fireChangeEvent(new SketchChangeEvent(this, 0));
    }

    @Override
    public void setAtomsize(double l) {
        synchronized (getMolPanelLock()) {
            super.setAtomsize(l);
            setAtomAndBondSizes(l, getBondSpacingInCCLengthUnit());
        }
    }

    @Override
    public void setBoldBondWidth(double w) {
        synchronized (getMolPanelLock()) {
            super.setBoldBondWidth(w);
            painterCommon.setBoldBondWidth(w);
            // A new painter is built from the shared settings and given to both editor and canvas.
            // Background and scale are copied so that the view does not reset.
            MolPainter painter = new MolPainter(painterCommon);
            painter.setBackground(getBackground());
            painter.setScale(getScale());
            getEditor().setPainter(painter);
            getCanvas().setPainter(painter);
            updateCanvas();
            getCanvas().repaint();
        }
    }

    @Override
    public void setBondLength(double l) {
        synchronized (getMolPanelLock()) {
            // The molecule center is taken before the bond length changes, so the canvas can be
            // restored around it afterwards.
            Point2D origMolCenter = calcMoleculeDocumentCenter();
            super.setBondLength(l);
            painterCommon.setBondLength(l);
            MolPainter painter = new MolPainter(painterCommon);
            painter.setBackground(getBackground());
            painter.setScale(getScale());
            getEditor().setPainter(painter);
            getCanvas().setPainter(painter);
            sketchCanvas.updateTextBoxSizes();
            updateCanvas(origMolCenter);
            getCanvas().repaint();
        }
    }

    @Override
    public void setBondSpacing(double w) {
        synchronized (getMolPanelLock()) {
            super.setBondSpacing(w);
            // Atom size is read from the user settings, because only spacing is changing here.
            setAtomAndBondSizes(getUserSettings().getAtomSize(), w);
            updateCanvas();
        }
    }

    private void setAtomAndBondSizes(double l, double w) {
        painterCommon.setBondSpacing(w);
        MolPainter painter = new MolPainter(painterCommon);
        painter.setBackground(getBackground());
        painter.setScale(getScale());
        painter.setAtomSize(l);
        getEditor().setPainter(painter);
        getCanvas().setPainter(painter);
        getEditor().edit(11, w);
        getCanvas().repaint();
    }

    @Override
    public void setAtomFont(Font f) {
        synchronized (getMolPanelLock()) {
            super.setAtomFont(f);
            if (mpainter != null) {
                // getGraphics is null while the panel is not displayable; the font is then set
                // without a graphics context.
                mpainter.getCommon().setBaseFont(f, getGraphics() instanceof Graphics2D ? (Graphics2D) getGraphics() : null);
                mpainter.resetFonts();
            }
            getEditor().getPainter().resetFonts();
        }
    }

    @Deprecated
    public void setCircledChargeFont(Font f) {
        synchronized (getMolPanelLock()) {
            if (mpainter != null) {
                mpainter.resetFonts();
            }
            getEditor().getPainter().resetFonts();
        }
    }

    public double getScale() {
        return sketchScale;
    }

    public void setScale(double scale) {
        setScale(scale, false);
    }

    public void setScale(double scale, boolean centralize) {
        MolPainter molPainter = getEditor().getPainter();

        // The viewport center is captured in molecule coordinates before the scale changes.
        // Afterwards it is mapped back to screen space, so the same atoms stay centered when
        // centralize is set.
        DPoint3 atomicPreScaleCenter = getAtomicViewPortCenter();

        // The old value is boxed so that listeners receive both the old and new scale.
        Object old = this.sketchScale;
        this.sketchScale = scale;
        changeProperty("scale", String.valueOf(scale));
        changeListeners.firePropertyChange("scale", old, scale);
        userSettings.setProperty("imageScale", String.valueOf(scale), false);

        sketchCanvas.changeScale(scale);
        molPainter.setScale(scale);
        sketchCanvas.updateTextBoxSizes();

        if (centralize) {
            restoreViewPortCenterFromAtomic(atomicPreScaleCenter);
        }

        getEditor().updateSelectionHPoints();
    }

    private void restoreViewPortCenterFromAtomic(DPoint3 atomicCenter) {
        Point2D postScaleCenter = sketchCanvas.getPainter().getTransformations().transform(atomicCenter);
        scrollPane.setCenter(postScaleCenter);
    }

    private DPoint3 getAtomicViewPortCenter() {
        Point2D preScaleCenter = scrollPane.getViewportCenter();
        return sketchCanvas.getPainter().getTransformations().invTransform(preScaleCenter);
    }
}
