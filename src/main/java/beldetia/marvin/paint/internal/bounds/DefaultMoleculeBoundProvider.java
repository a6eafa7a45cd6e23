/*
 * Computes on-screen bounding rectangles of molecules and keeps the shared
 * MolPainterTransformations in step with the current scale, document corner and optional centering
 * on a screen. Each bound query builds a BoundCalculator from the shared painter state, the label
 * helpers and the label register, then runs it against a transformation with fonts derived from a
 * scale. setBoundsFor stores a molecule and its settings, which getBounds, the centering step and
 * getMaxScaleFor later reuse. Every setter for corner, scale, screen or centering rebuilds the
 * transform through updateTransform, and some entry points lock on the shared common object.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class DefaultMoleculeBoundProvider implements MoleculeBoundProvider {

    /**
     * Upper limit on refinement rounds in getMaxScaleFor, so the scale search ends even if it
     * never converges.
     */
    private static final int BOUND_MAXSCALE_OSCILLATION_REPETITON_COUNT = 4;

    /**
     * Used three ways: as the convergence tolerance of getMaxScaleFor, as the floor setScale
     * applies, and as the level below which initForBoundCalculation restores the default scale.
     */
    private static final double BOUND_MAXSCALE_OSCILLATION_TRESHOLD     = 0.1;

    /**
     * Shared with the ExtraLabelCalculator and rebuilt in place by updateTransforms, so every
     * bound query sees the latest scale and offset.
     */
    private final MolPainterTransformations                      transformations;

    private final AtomLabeller                                   atomLabeller;

    /**
     * For painting elemental/sgroup extra labels at the right position
     */
    private final ExtraLabelCalculator                           extraLabelPositionCalculator;

    private final MolPainterCommon                               common;

    /**
     * Mutable document offset, updated in place by setCorner; getCorner hands out a copy.
     */
    private final Point2D                                        corner;

    /**
     * Passed unchanged to every BoundCalculator created afterwards; it stays unset until
     * setLabelRegister is called.
     */
    private LabelRegister                                        labelRegister;

    /**
     * When true, updateTransform ignores the corner and centres the stored molecule inside the
     * screen.
     */
    private boolean                                              centralized;

    private Dimension                                            screen                     = new Dimension(0, 0);

    /**
     * Starts at the painter default; setScale keeps it at or above 0.1.
     */
    private double                                               scale                      = MolPainterCommon.DEFAULT_PAINT_SCALE;

    /**
     * Settings stored by setBoundsFor and reused by getBounds, getMaxScaleFor and the centering
     * step.
     */
    private BoundCalculationSettings                             boundCalculationSettings;
    /**
     * Lazily created in getNotNullBounds and cleared by setBoundsFor, so centering uses a
     * calculator for the current molecule.
     */
    private BoundCalculator                                      boundCalculator;
    private MoleculeGraph                                        boundCalculationMoleculeGraph;

    /**
     * updateTransform reads common through the bond length modifier, so it must run last, after
     * every field is assigned. With corner (0,0) and centering off, it leaves a plain
     * magnification.
     */
    public DefaultMoleculeBoundProvider(MolPainterCommon common, MolPainterTransformations transformations) {
        this.transformations = transformations;
        atomLabeller = new AtomLabeller(common);
        extraLabelPositionCalculator = new ExtraLabelCalculator(common, transformations);
        this.common = common;
        corner = new Point2D.Double(0, 0);
        updateTransform();
    }

    @Override
    public void setLabelRegister(LabelRegister unknownLabelRegister) {
        labelRegister = unknownLabelRegister;
    }

    /**
     * Get bounds of a document.
     *
     * @param doc
     *            the document
     * @return bounds
     */
    @Override
    public Rectangle getBoundsFor(MDocument doc) {

        // Rectangle.getBounds rounds the floating bounds of the primary molecule outward to the
        // enclosing integer rectangle.
        return getBoundsFor(doc.getPrimaryMolecule()).getBounds();
    }

    /**
     * Get bounds of an molecule graph.
     *
     * @param mol
     *            the molecule
     * @return bounds
     */
    @Override
    public Rectangle2D getBoundsFor(MoleculeGraph mol) {

        BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setCalcDoc(true);
        settings.setCalcAbs(isAbsStereo(mol));

        return getSimpleBoundsFor(mol, settings);
    }

    @Override
    public Rectangle2D getBoundsWithoutRLogicFor(MoleculeGraph mol) {
        final BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setCalcDoc(false);
        settings.setCalcRlogic(false);
        // The margin lives on the shared common object, so it is zeroed only around this one
        // calculation and the old value is put back before returning.
        final double oldMargin = common.getMarginSize();
        common.setMarginSize(0);

        final BoundCalculator boundCalculator =
            new BoundCalculator(common, settings, atomLabeller, extraLabelPositionCalculator, labelRegister);
        final Rectangle2D bound = boundCalculator.calcBounds(mol, transformations, getFontSettings());

        common.setMarginSize(oldMargin);
        // returning the calculated bounds
        return bound;
    }

    @Override
    public Rectangle2D getSimpleBoundsFor(MoleculeGraph mol, BoundCalculationSettings settings) {
        final BoundCalculator boundCalculator =
            new BoundCalculator(common, settings, atomLabeller, extraLabelPositionCalculator, labelRegister);
        return boundCalculator.calcBounds(mol, transformations, getFontSettings());
    }

    /**
     * Precalculates the bounding box of the molecule.
     *
     * @param mol
     *            molecule to be painted
     * @param issg
     *            if true, the bounds are not enlarged for 3D rotation
     */
    @Override
    public double[] preCalcBounds(MoleculeGraph mol, boolean issg) {
        // Sub-graph calls (issg true) skip the enlargement for 3D rotation; all others enlarge.
        final BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setEnlargeFor3dRot(!issg);
        settings.setCalcDoc(true);
        settings.setCalcAbs(isAbsStereo(mol));
        final BoundCalculator boundCalculator =
            new BoundCalculator(common, settings, atomLabeller, extraLabelPositionCalculator, labelRegister);
        final Rectangle2D bound = boundCalculator.calcBounds(mol, transformations, getFontSettings());

        // Packs the min corner and the max corner as x, y, z triples with z always 0. For example,
        // bounds at (2,3) sized 10×5 give [2, 3, 0, 12, 8, 0].
        return transformBounds(bound);
    }

    private double[] transformBounds(Rectangle2D bound) {
        final DPoint3 p1 = new DPoint3(bound.getMinX(), bound.getMinY(), 0);
        final DPoint3 p2 = new DPoint3(bound.getMaxX(), bound.getMaxY(), 0);
        final double[] result = new double[6];
        result[0] = p1.x;
        result[1] = p1.y;
        result[2] = p1.z;
        result[3] = p2.x;
        result[4] = p2.y;
        result[5] = p2.z;
        return result;
    }

    /**
     * Sets the corner location.
     *
     * @param point
     *            the point to set
     */
    @Override
    public void setCorner(Point2D point) {

        // Locks the same monitor as getMaxScaleFor and getBounds, so those never see a
        // half-updated corner and transform.
        synchronized (common) {
            corner.setLocation(point.getX(), point.getY());
            updateTransform();
        }
    }

    /**
     * In centred mode the offset is derived from the molecule bounds. For a 400×300 screen and
     * bounds at (50,20) sized 200×100, deltaX = 100 and deltaY = 100, giving x = -50+100 = 50 and
     * y = -20+100 = 80.
     */
    private synchronized void updateTransform() {

        double x = corner.getX();
        double y = corner.getY();
        if (centralized) {
            transformations.updateTransform(0, 0, 0);
            final Rectangle2D bounds = getNotNullBounds();
            final double deltaX = (screen.getWidth() - bounds.getWidth()) / 2;
            final double deltaY = (screen.getHeight() - bounds.getHeight()) / 2;
            x = -bounds.getX() + deltaX;
            y = -bounds.getY() + deltaY;
        }

        updateTransforms(transformations, x, y, scale);
    }

    /**
     * Rebuilds the transform from identity each time, so earlier scales and offsets do not
     * accumulate. It magnifies first, then translates, then applies the view transform.
     */
    private synchronized void updateTransforms(final MolPainterTransformations transformations, final double x, final double y,
        final double scale) {
        // resets the scale if it is 0.0
        if (Math.abs(scale) < 1e-10) {
            setScale(MolPainterCommon.DEFAULT_PAINT_SCALE);
        }

        // The bond length modifier scales the user scale. For example, scale 2 with modifier 1.5
        // gives magnification 3.
        final double magnification = scale * common.getBondLengthScaleModifier();
        transformations.setTransformIdentity();
        transformations.updateTransform(magnification);
        transformations.updateTransform(x, y, 0);
        transformations.applyViewTransformOnTransform();
    }

    /**
     * Returns an empty rectangle at the origin until setBoundsFor has supplied both a molecule and
     * settings. Centering then offsets by half the screen size.
     */
    private Rectangle2D getNotNullBounds() {
        if (null == boundCalculationSettings || null == boundCalculationMoleculeGraph) {
            return new Rectangle2D.Double(0, 0, 0, 0);
        }
        initForBoundCalculation();
        if (null == boundCalculator) {
            boundCalculator =
                new BoundCalculator(common, boundCalculationSettings, atomLabeller, extraLabelPositionCalculator, labelRegister);
        }
        return boundCalculator.calcBounds(boundCalculationMoleculeGraph, transformations, getFontSettings());
    }

    @Override
    public void setCentralized(boolean value) {
        centralized = value;
        updateTransform();
    }

    /**
     * Sets the scale to be used in scaling for display.
     *
     * @param newScale
     *            the scaling value to set
     */
    @Override
    public void setScale(double newScale) {
        // The transform is rebuilt only when the magnitude changes by more than 1e-06, so repeated
        // equal values cost nothing. Values below 0.1, for example 0.05, are raised to 0.1.
        if (Math.abs(Math.abs(newScale) - Math.abs(scale)) > 1e-06) {
            scale = Math.max(BOUND_MAXSCALE_OSCILLATION_TRESHOLD, newScale);
            updateTransform();
        }
    }

    /**
     * Sets the screen dimension to be used in centering the molecule.
     *
     * @param size
     *            the size to set
     */
    @Override
    public void setScreen(Dimension size) {
        // Copies the size into the existing Dimension instead of keeping the caller's object.
        screen.setSize(size);
        updateTransform();
    }

    /**
     * Restores the default scale before bound calculations whenever the current scale is below the
     * 0.1 floor.
     */
    private void initForBoundCalculation() {
        if (scale < BOUND_MAXSCALE_OSCILLATION_TRESHOLD) {// set back the scale
            // to
            // the default
            // value
            setScale(MolPainterCommon.DEFAULT_PAINT_SCALE);
        }
    }

    @Override
    public void updateBounds() {
        updateTransform();
    }

    /**
     * Sets the bounds for a molecule graph.
     *
     * @param mol
     *            the molecule
     * @param inToolbar
     *            whether the bounds are calculated for a toolbar
     */
    @Override
    public void setBoundsFor(MoleculeGraph mol, boolean inToolbar) {
        // A null molecule is ignored, which keeps the previously stored molecule and settings.
        if (mol != null) {
            initForBoundCalculation();
            final BoundCalculationSettings settings = new BoundCalculationSettings();
            settings.setInToolbar(inToolbar);
            settings.setEnlargeFor3dRot(true);
            settings.setCalcDoc(true);
            settings.setCalcAbs(isAbsStereo(mol));
            // Unlike the one-off queries, the stored settings cache atoms and enlarge for 3D
            // rotation, because this molecule is measured repeatedly.
            settings.setCacheAtoms(true);
            boundCalculationSettings = settings;
            boundCalculationMoleculeGraph = mol;
            boundCalculator = null;
            updateTransform();
        }
    }

    /**
     * Reports false whenever the absolute-stereo label is hidden. Otherwise an R-group molecule
     * inside a reaction counts as absolute if any fragment of that reaction is, and any other
     * molecule uses its own flag.
     */
    private boolean isAbsStereo(MoleculeGraph mol) {
        if (!common.isAbsLabelVisible()) {
            return false;
        } else {
            boolean abs = false;
            if (mol instanceof RgMolecule) {
                final RxnMolecule rxnmol = RxnMolecule.getReaction(mol);
                if (rxnmol != null) {
                    for (final Molecule fragment : rxnmol.getAllFragments()) {
                        abs = abs || fragment.isAbsStereo();
                    }
                } else {
                    abs = abs || mol.isAbsStereo();
                }
            } else {
                abs = abs || mol.isAbsStereo();
            }
            return abs;
        }
    }

    /**
     * Calculate and get the Maximum scale to the dimension.
     *
     * @param d
     *            the dimension of the available place
     * @return the maximum scale
     */
    @Override
    public double getMaxScaleFor(Dimension d) {
        // Locks on common like setCorner, so the scale search never runs while the corner is being
        // changed.
        synchronized (common) {
            return getMaxScaleFor(d, BOUND_MAXSCALE_OSCILLATION_TRESHOLD);
        }
    }

    /**
     * Searches for the scale at which the stored molecule fits the dimension. It starts from the
     * current scale, measures the bounds and multiplies the scale by the smaller of the width and
     * height ratios. The fonts depend on the scale, so the bounds do not grow exactly in
     * proportion, and the loop re-measures at the new scale. It stops when the change is below the
     * threshold or after 4 rounds. For example, a 400×300 space with 200×100 bounds at scale 1
     * gives ratios 2 and 3, so the next scale is 2.
     */
    private double getMaxScaleFor(final Dimension d, final double threshold) {
        // A zero-sized space yields scale 0.
        if (d.height == 0 || d.width == 0) {

            return 0;
        }

        double maxScale = scale;
        MolPainterTransformations trans = transformations;

        for (int i = 0; i < BOUND_MAXSCALE_OSCILLATION_REPETITON_COUNT; i++) {
            final double _scale = maxScale;

            final Rectangle2D rect = getParametrizedBounds(_scale, trans);

            double width = rect.getWidth();
            double height = rect.getHeight();

            // Zero extents are treated as 1 so the ratios stay finite, for example for a single
            // point.
            if (width == 0) {
                width = 0 + 1;
            }
            if (height == 0) {
                height = 0 + 1;
            }
            final double m1 = d.width / width;
            final double m2 = d.height / height;
            final double m = m1 > m2 ? m2 : m1;
            maxScale = m * _scale;
            if (Math.abs(maxScale - _scale) < threshold) {
                break;
            }
            trans = getParametrizedTransformation(maxScale);
        }
        return maxScale;
    }

    /**
     * Builds a separate transformation for trial scales, so the search never changes the shared
     * one used for painting.
     */
    private MolPainterTransformations getParametrizedTransformation(double scale) {
        final MolPainterTransformations trans = new MolPainterTransformations();
        final double magnification = scale * common.getBondLengthScaleModifier();
        trans.updateTransform(magnification);
        trans.updateTransform(-corner.getX(), -corner.getY(), 0.0);
        return trans;
    }

    private Rectangle2D getParametrizedBounds(double _scale, MolPainterTransformations trans) {
        final BoundCalculator bc =
            new BoundCalculator(common, boundCalculationSettings, atomLabeller, extraLabelPositionCalculator, labelRegister);
        // Fonts are taken for the trial scale rather than the current one, so the label sizes
        // match the scale being tested.
        final FontSettings xz = common.getFontSettingsFor(_scale, null);
        return bc.calcBounds(boundCalculationMoleculeGraph, trans, xz);
    }

    /**
     * Calculates the bounds of the molecule set by setBoundsFor with the
     * actual transformation.
     */
    @Override
    public Rectangle2D getBounds() {
        // Measures with the live transformation and current-scale fonts, unlike getMaxScaleFor,
        // which uses trial transformations.
        synchronized (common) {
            initForBoundCalculation();
            final BoundCalculator bc =
                new BoundCalculator(common, boundCalculationSettings, atomLabeller, extraLabelPositionCalculator, labelRegister);
            return bc.calcBounds(boundCalculationMoleculeGraph, transformations, getFontSettings());
        }
    }

    /**
     * Gets the document corner point.
     *
     * @return the corner point
     */
    @Override
    public Point2D getCorner() {
        // garanteeing that the original corner won't be modified
        return new Point2D.Double(corner.getX(), corner.getY());
    }

    /**
     * Get the to the BoundProvider registered MolPainterCommon instance
     *
     * @return the registered MolPainterCommon instance
     */
    @Override
    public MolPainterCommon getMolPainterCommon() {
        return common;
    }

    /**
     * Fonts are always derived from the current scale, so label extents follow zoom changes.
     */
    private FontSettings getFontSettings() {
        return common.getFontSettingsFor(scale, null);
    }

    @Override
    public List<ExtraLabelData> calculateExtraLabelsToPaint(MolAtom atom, final String extraLabels, final ColorCollection colors,
        final Rectangle2D symGraphBounds, final FontSettings fontSettings, final double scale) {
        // Delegates to the same ExtraLabelCalculator the BoundCalculators use, so painted label
        // positions match the measured ones.
        return extraLabelPositionCalculator.calculateExtraLabelsToPaint(atom, extraLabels, colors, symGraphBounds, fontSettings, scale);
    }

}
