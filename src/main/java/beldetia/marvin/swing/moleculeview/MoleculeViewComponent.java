/*
 * A Swing component that paints one Molecule through its own MolPainter and lets mouse gestures
 * pan, zoom and rotate the view. setMolecule prepares the molecule, resets the painter, sizes and
 * scales it to the component, stores the molecule's center and moves that center to the middle of
 * the component. A resize listener reruns the same fitting with the stored center. Every view
 * change goes through MolTransformUtil on the shared painter and ends in repaint, and
 * paintComponent draws the molecule's document with that painter. The optional gestures are
 * listeners that their setters add or remove. They share the mousePos field, which a press
 * listener records and each drag handler advances.
 */
package beldetia.marvin.swing.moleculeview;

import beldetia.marvin.io.util.ImportUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.GUIContracter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RgMoleculeUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A Swing component which able to display an MView molecule. */
public class MoleculeViewComponent extends JComponent {

    private static final long serialVersionUID = -1911964249431296350L;
    /**
     * Null until setMolecule receives one; almost every action checks it first and does nothing
     * without a molecule.
     */
    private Molecule molecule = null;
    private MolPainter painter;
    /**
     * Overwritten on each getDocument call, so it only mirrors that method's last result.
     */
    private MDocument document;
    /**
     * Last mouse point. The press listener from init sets it, and each drag handler computes its
     * delta from it and then moves it forward.
     */
    private Point mousePos;
    /**
     * Center in molecule coordinates, taken from calcCenter in setMolecule. It serves as the
     * rotation center and as the point that resize fitting and centerize place in the middle.
     */
    private DPoint3 molcenter;
    /**
     * When true, setMolecule contracts each new molecule, and setContractVisibleMolecule applies a
     * change to the current one.
     */
    private boolean contractVisibleMolecule = true;
    private boolean autofit = true;
    // Properties that can be set
    private boolean ctrlMouseWheelZoomEnabled = false;
    private boolean mouseDragRotateEnabled = false;
    private boolean ctrlMouseDragTranslateEnabled = false;
    private boolean shiftMouseDragRotate3DEnabled = false;
    private boolean resizeOnDoubleClick = false;

    // lazy initialization
    private transient MouseAdapter resizeAdapter;
    /**
     * Each gesture listener is built on first use by its getter and then reused, so a setter's
     * remove call gets the same instance that was added.
     */
    private transient MouseMotionAdapter translateAdapter;
    private transient MouseMotionAdapter rotate3DAdapter;
    private transient MouseMotionAdapter rotateAdapter;
    private transient MouseWheelListener zoomListener;

    public static final String PROPERTY_KEY_LOADING = "loading";

    /**
     * Passed by centerize to MolTransformUtil; the zoomTo methods use MolTransformUtil's default
     * factor instead.
     */
    private double relativeScaleFactor = MolTransformUtil.RELATIVE_PAINTER_SCALEFACTOR;

    /**
     * Constructs an empty component with default painter settings.
     * @see     #setMolecule
     */
    public MoleculeViewComponent() {
        // The painter must exist before init, because init calls setBackground, which forwards to
        // the painter.
        setPainter(new MolPainter(new MolPainterCommon()));
        init();
    }

    /**
     * Constructs an empty component with a given painter settings container.
     * A null container is replaced by a new default one.
     * @see     #MoleculeViewComponent()
     * @see beldetia.marvin.paint.internal.MolPainterCommon
     */
    public MoleculeViewComponent(MolPainterCommon common) {
        setPainter(new MolPainter(common == null ? new MolPainterCommon() : common));
        init();
    }

    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Sets the two integer values which are responsible for the display options of its painter.
     * Any null value is ignored.
     */
    public void setDisplayOptions(Integer dispOpts, Integer dispOptsExt) {
        if (dispOpts != null) {
            getPainter().getCommon().setDispopts(dispOpts.intValue());
        }
        if (dispOptsExt != null) {
            getPainter().getCommon().setDispoptsExt(dispOptsExt.intValue());
        }
        repaint();
    }

    MolPainter getPainter() {
        return painter;
    }

    private void setPainter(MolPainter painter) {
        this.painter = painter;
    }

    /**
     * To make a more "roomy" display, this scalefactor is used after centering a molecule.
     * Values outside the open interval (0, 1) are ignored.
     */
    public void setRelativeScaleFactor(double value) {
        // Example: 0.8 is stored and the view is refitted at once, while 0, 1 or 1.5 change
        // nothing and trigger no refit.
        if (value < 1 && value > 0) {
            this.relativeScaleFactor = value;
            centerize();
        }
    }

    /**
     * Sets the molecule to display and fits it into the component.
     * @param molecule the molecule to display
     */
    public void setMolecule(Molecule molecule) {
        // A null molecule skips these guards and the fitting below, leaving an empty view.
        if (molecule != null) {
            ImportUtil.fixAbbreviation(molecule);
        }
        if (isContractVisibleMolecule() && molecule != null) {
            // Contraction happens only when the flag is set. With the flag off, the molecule is
            // left as given, not expanded.
            GUIContracter.setContracted(molecule);
        }
        this.molecule = molecule;
        // Runs for null too, before any new fitting.
        getPainter().resetMolPainter();
        if (molecule != null) {
            getPainter().setBoundsFor(getDocument());
            // The center is computed only here. Resizes, rotations and centerize reuse this stored
            // value.
            setMoleculeCenter(getMolecule().calcCenter());
            setPainterTransformations();
        }
        repaint();
    }

    private void setPainterTransformations() {
        // Order matters: the screen size feeds maxScale, and the translation step reads pixel
        // positions that depend on the scale just set.
        Dimension painterSize = setPainterScreen();
        setPainterScale(painterSize);
        painter.setCentralized(true);
        setPainterTranslation();
    }

    private Dimension setPainterScreen() {
        // Before layout the width or height is 0, so a 1x1 size gives maxScale a non-empty area.
        // For example, 0x300 becomes 1x1.
        Dimension size = getHeight() * getWidth() > 0 ? getSize() : new Dimension(1, 1);
        painter.setScreen(size);
        return size;
    }

    private void setPainterScale(Dimension painterSize) {
        double scaleFactor = painter.maxScale(painterSize);
        painter.setScale(scaleFactor);
    }

    private void setPainterTranslation() {
        Point centerInPixels = painter.getGraphicalPointCalculator().calcGP(getMoleculeCenter().x,
                getMoleculeCenter().y, getMoleculeCenter().z);
        // Example: a center pixel at (250,120) in a 400x300 component gives translate(50,-30). The
        // real width and height are used here even when setPainterScreen fell back to 1x1.
        Point panelCenter = new Point(getWidth() / 2, getHeight() / 2);
        MolTransformUtil.translate(centerInPixels.x - panelCenter.x, centerInPixels.y - panelCenter.y, painter);
    }

    protected MDocument getDocument() {
        // Requires a non-null molecule. Uses the molecule's own document when it has one, and
        // otherwise wraps the molecule in a new MDocument.
        document = getMolecule().getDocument();
        if (document == null) {
            document = new MDocument(getMolecule());
        }
        return document;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawing goes to a copy of the Graphics, so the color change stays local; the copy is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(getBackground());
        Rectangle rect = g2.getClipBounds();
        // The clip area is filled with the background first, so without a molecule only the
        // background shows.
        g2.fillRect(rect.x, rect.y, rect.width, rect.height);
        if (getMolecule() != null) {
            getPainter().paintDocument(g2, getDocument());
        }
        g2.dispose();
    }

    private void init() {
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Refits only once a molecule and its center exist, setting the painter's screen,
                // scale and position again from the new size.
                if (getMolecule() != null && getMoleculeCenter() != null) {
                    setPainterTransformations();
                    repaint();
                }
            }
        });
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Start point for the next drag; the drag handlers read it through getMousePos and
                // expect this press to have run first.
                mousePos = e.getPoint();
            }
        });
        // Takes the painter's color for the component; the setBackground override writes it back
        // to the painter as well.
        setBackground(getPainter().getBackground());
    }

    public Point getMousePos() {
        return mousePos;
    }

    public void setMousePos(Point mousePos) {
        this.mousePos = mousePos;
    }

    /**
     * Centers a molecule in the component.
     */
    public void centerize() {
        centerize(getSize());
        this.repaint();
    }

    private void centerize(Dimension size) {
        if (getMolecule() == null) {
            return;
        }
        // Fits the main molecule graph using the stored center and relativeScaleFactor; through
        // this overload the R-group id passed on is 0.
        MolTransformUtil.zoomToFragment(new MoleculeGraph[]{getDocument().getMainMoleculeGraph()}, getMoleculeCenter(),
                size, getPainter(), relativeScaleFactor);
    }

    /**
     * Rotates the molecule around the X, Y and Z axes through its center.
     * @param xAngle angle around the X axis, in radians
     * @param yAngle angle around the Y axis, in radians
     * @param zAngle angle around the Z axis, in radians
     */
    public void rotate(double xAngle, double yAngle, double zAngle) {
        if (getMolecule() == null) {
            return;
        }
        // Rotation is about the stored molecule center, not about the middle of the component.
        MolTransformUtil.rotate(getMoleculeCenter(), xAngle, yAngle, zAngle, getPainter());
        this.repaint();
    }

    public void translate(int dX, int dY) {
        if (getMolecule() == null) {
            return;
        }
        // dX and dY are pixel offsets added to the painter's corner.
        MolTransformUtil.translate(dX, dY, getPainter());
        this.repaint();
    }

    public void scale(double scale, Point fixPoint) {
        if (getMolecule() == null) {
            return;
        }
        MolTransformUtil.scale(scale, fixPoint, getPainter());
        this.repaint();
    }

    public void zoomToScaffold() {
        if (!isRGMolecule()) {
            return;
        }
        // Zooms to the root graph of the R-group main graph, passing NOT_AN_RGROUP as the id.
        zoomTo(new MoleculeGraph[]{((RgMoleculeGraphIface) getDocument().getMainMoleculeGraph()).getRootG()},
                MolTransformUtil.NOT_AN_RGROUP);
    }

    public void zoomToRGroup(int rGroupNumber) {
        if (!isRGMolecule()) {
            return;
        }
        MoleculeGraph[] moleculeGraphs = RgMoleculeUtil.getRGroupGraphArray(rGroupNumber, (RgMolecule) getMolecule());
        // A null graph array for the number leaves the view unchanged.
        if (moleculeGraphs != null) {
            zoomTo(moleculeGraphs, rGroupNumber);
        }
    }

    public void zoomToRGroups(Set<Integer> rGroupNumbers) {
        if (!isRGMolecule()) {
            return;
        }
        // NOT_AN_RGROUP in the set stands for the scaffold root. Other numbers add all their
        // graphs, and numbers with no graphs add nothing.
        List<MoleculeGraph> fusedGraph = new ArrayList<MoleculeGraph>();
        for (int rGroupNumber : rGroupNumbers) {
            if (rGroupNumber == MolTransformUtil.NOT_AN_RGROUP) {
                fusedGraph.add(((RgMoleculeGraphIface) getDocument().getMainMoleculeGraph()).getRootG());
            } else {
                MoleculeGraph[] moleculeGraphs = RgMoleculeUtil.getRGroupGraphArray(rGroupNumber,
                        (RgMolecule) getMolecule());
                if (moleculeGraphs != null) {
                    for (MoleculeGraph graph : moleculeGraphs) {
                        fusedGraph.add(graph);
                    }
                }
            }
            // This runs inside the loop, so each pass zooms to the graphs gathered so far and the
            // last pass covers the whole set. An empty set causes no zoom.
            if (!fusedGraph.isEmpty()) {
                zoomTo(fusedGraph.toArray(new MoleculeGraph[fusedGraph.size()]), 0);
            }
        }
    }

    public void zoomTo(MoleculeGraph[] fragment) {
        zoomTo(fragment, MolTransformUtil.NOT_AN_RGROUP);
    }

    private void zoomTo(MoleculeGraph[] fragment, int rGroupNumber) {
        if (getMolecule() == null) {
            return;
        }
        // With no center given, the fragment's bounding-box midpoint is used, along with the
        // default relative scale factor.
        MolTransformUtil.zoomToFragment(fragment, getSize(), getPainter(), rGroupNumber);
        this.repaint();
    }

    /**
     * Requires a non-null molecule, since it goes through getDocument.
     */
    private boolean isRGMolecule() {
        return getDocument().getMainMoleculeGraph() instanceof RgMoleculeGraphIface;
    }

    /**
     * Gets a molecule point coordinate in pixels.
     */
    public Point getMoleculePointInPixels(DPoint3 point) {
        // Uses the painter's current mapping, so the result changes after any rotate, translate or
        // scale.
        return getPainter().getGraphicalPointCalculator().calcGP(point.x, point.y, point.z);
    }

    private DPoint3 getMoleculeCenter() {
        return molcenter;
    }

    private void setMoleculeCenter(DPoint3 center) {
        this.molcenter = center;
    }

    public void setFitOnResize(boolean fit) {
        this.autofit = fit;
    }

    public boolean getFitonResize() {
        return this.autofit;
    }

    public boolean isZoomEnabled() {
        return ctrlMouseWheelZoomEnabled;
    }

    public void setZoomEnabled(boolean mouseWheelZoomEnabled) {
        // A listener is added or removed only when the state changes. Swing keeps duplicate
        // listeners, so adding one twice would double each zoom step. The gesture setters below
        // follow the same pattern.
        if (mouseWheelZoomEnabled != isZoomEnabled()) {
            if (mouseWheelZoomEnabled) {
                addMouseWheelListener(getZoomListener());
            } else {
                removeMouseWheelListener(getZoomListener());
            }
        }
        this.ctrlMouseWheelZoomEnabled = mouseWheelZoomEnabled;
    }

    public boolean isRotateEnabled() {
        return mouseDragRotateEnabled;
    }

    public void setRotateEnabled(boolean mouseDragRotateEnabled) {
        if (mouseDragRotateEnabled != isRotateEnabled()) {
            if (mouseDragRotateEnabled) {
                addMouseMotionListener(getRotateAdapter());
            } else {
                removeMouseMotionListener(getRotateAdapter());
            }
        }
        this.mouseDragRotateEnabled = mouseDragRotateEnabled;
    }

    public boolean isTranslateEnabled() {
        return ctrlMouseDragTranslateEnabled;
    }

    public void setTranslateEnabled(boolean ctrlMouseDragTranslateEnabled) {
        if (ctrlMouseDragTranslateEnabled != isTranslateEnabled()) {
            if (ctrlMouseDragTranslateEnabled) {
                addMouseMotionListener(getTranslateAdapter());
            } else {
                removeMouseMotionListener(getTranslateAdapter());
            }
        }
        this.ctrlMouseDragTranslateEnabled = ctrlMouseDragTranslateEnabled;
    }

    public boolean isRotate3DEnabled() {
        return shiftMouseDragRotate3DEnabled;
    }

    public void setRotate3DEnabled(boolean shiftMouseDragRotate3DEnabled) {
        if (shiftMouseDragRotate3DEnabled != isRotate3DEnabled()) {
            if (shiftMouseDragRotate3DEnabled) {
                addMouseMotionListener(getRotate3DAdapter());
            } else {
                removeMouseMotionListener(getRotate3DAdapter());
            }
        }
        this.shiftMouseDragRotate3DEnabled = shiftMouseDragRotate3DEnabled;
    }

    public boolean isResizeOnDoubleClick() {
        return resizeOnDoubleClick;
    }

    public void setResizeOnDoubleClick(boolean resizeOnDoubleClick) {
        if (resizeOnDoubleClick != isResizeOnDoubleClick()) {
            if (resizeOnDoubleClick) {
                addMouseListener(getResizeAdapter());
            } else {
                removeMouseListener(getResizeAdapter());
            }
        }
        this.resizeOnDoubleClick = resizeOnDoubleClick;
    }

    private MouseAdapter getResizeAdapter() {
        if (resizeAdapter == null) {
            resizeAdapter = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only a double click refits; single clicks are ignored.
                    if (e.getClickCount() == 2) {
                        centerize();
                    }
                }
            };
        }
        return resizeAdapter;
    }

    private MouseMotionAdapter getTranslateAdapter() {
        if (translateAdapter == null) {
            translateAdapter = new MouseMotionAdapter() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    if (getMolecule() == null) {
                        return;
                    }
                    // The menu shortcut mask is the platform's shortcut key, such as Ctrl or
                    // Command. Other modifier bits may also be set and still match.
                    if ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) == Toolkit
                            .getDefaultToolkit().getMenuShortcutKeyMask()) {
                        // The offset is the previous point minus the current one: dragging from
                        // x=100 to x=110 gives dX=-10. Storing the new point afterwards makes each
                        // event apply only its own step.
                        translate(getMousePos().x - e.getX(), getMousePos().y - e.getY());
                        setMousePos(e.getPoint());
                    }
                }
            };
        }
        return translateAdapter;
    }

    private MouseMotionAdapter getRotate3DAdapter() {
        if (rotate3DAdapter == null) {
            rotate3DAdapter = new MouseMotionAdapter() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    if (getMolecule() == null) {
                        return;
                    }
                    if (e.isShiftDown()) {
                        // Vertical motion turns about X and horizontal motion about Y, at one
                        // degree per pixel. For example, moving from y=100 to y=95 gives an xAngle
                        // of toRadians(5).
                        rotate(Math.toRadians(getMousePos().y - e.getY()), Math.toRadians(getMousePos().x - e.getX()),
                                0);
                        setMousePos(e.getPoint());
                    }
                }
            };
        }
        return rotate3DAdapter;
    }

    private MouseMotionAdapter getRotateAdapter() {
        if (rotateAdapter == null) {
            rotateAdapter = new MouseMotionAdapter() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    if (getMolecule() == null) {
                        return;
                    }
                    if (e.isShiftDown()
                            || (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) == Toolkit
                                    .getDefaultToolkit().getMenuShortcutKeyMask()) {
                        // do nothing, it will be catched by other listeners
                    } else {
                        // The Z angle is the one swept about the molecule center's current pixel
                        // between the previous and the current mouse point.
                        rotate(0, 0, MolTransformUtil.calcAngle(getMousePos(),
                                getMoleculePointInPixels(getMoleculeCenter()), e.getPoint()));
                        setMousePos(e.getPoint());
                    }
                }
            };
        }
        return rotateAdapter;
    }

    private MouseWheelListener getZoomListener() {
        if (zoomListener == null) {
            zoomListener = new MouseWheelListener() {
                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    if (getMolecule() == null) {
                        return;
                    }
                    if ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) == Toolkit
                            .getDefaultToolkit().getMenuShortcutKeyMask()) {
                        // Each wheel notch scales by a factor of 0.9 about the pointer: a rotation
                        // of 1 gives 0.9, 2 gives 0.81, and -1 gives about 1.11.
                        scale(Math.pow(0.9, e.getWheelRotation()), e.getPoint());
                    } else {
                        // Without the shortcut, the event is re-sent to the parent in the parent's
                        // coordinates. A component with its own wheel listener keeps wheel events
                        // from reaching enclosing scroll panes, so this passes them on.
                        getParent().dispatchEvent(SwingUtilities.convertMouseEvent(MoleculeViewComponent.this, e,
                                getParent()));
                    }
                }
            };
        }
        return zoomListener;
    }

    public boolean isContractVisibleMolecule() {
        return contractVisibleMolecule;
    }

    public void setContractVisibleMolecule(boolean contractVisibleMolecule) {
        // Changes the current molecule only when its contracted state differs from the one
        // requested. The flag is stored either way for later setMolecule calls.
        if (getMolecule() != null && contractVisibleMolecule != GUIContracter.checkContracted(getMolecule())) {
            if (contractVisibleMolecule) {
                GUIContracter.setContracted(getMolecule());
            } else {
                GUIContracter.setExpanded(getMolecule());
            }
        }
        this.contractVisibleMolecule = contractVisibleMolecule;
    }

    @Override
    public void setBackground(Color backgroundColor) {
        // The painter is updated first, so the next paint uses the same color as the component.
        getPainter().setBackground(backgroundColor);
        super.setBackground(backgroundColor);
    }
}
