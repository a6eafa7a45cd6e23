package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomIndexStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomMappingStateChecker;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * What the atom map and index label of one atom is made of and placed by: its text, font, the
 * label area of the atom and the painter settings.
 */
public class AtomMappingPainterContext {

    /** Label areas smaller than this many scale units are widened, as for a bare carbon. */
    private static final double MIN_SIZE = 0.4;

    private final GlobalPainterContext painterContext;
    private final FontSettings fontSettings;
    private final MoleculeGraph moleculeGraph;
    private final MolAtom atom;
    private final Area atomLabelArea;

    public AtomMappingPainterContext(GlobalPainterContext painterContext, FontSettings fontSettings,
            MoleculeGraph moleculeGraph, MolAtom atom, Area atomLabelArea) {
        this.painterContext = painterContext;
        this.fontSettings = fontSettings;
        this.moleculeGraph = moleculeGraph;
        this.atom = atom;
        this.atomLabelArea = atomLabelArea;
    }

    public AtomMappingStateChecker getAtomMappingStateChecker() {
        // A new checker on each call, built from the current settings.
        return new AtomMappingStateChecker(getCommon().isAtomMappingVisible());
    }

    public AtomIndexStateChecker getAtomIndexStateChecker() {
        return new AtomIndexStateChecker(getCommon().getAtomNumberingType());
    }

    /**
     * The label: the atom index, the map number after a colon, and "Inv" or "Ret" for reaction
     * stereo, each where it is shown. For example "3:1".
     */
    public String getLabelText() {
        StringBuilder sb = new StringBuilder();
        // The index needs the parent molecule to number the atom; without one the index is left
        // out.
        if (getAtomIndexStateChecker().isVisibleFor(atom) && atom.getParent() != null) {
            IndexLabelProvider indexLabelProvider = new IndexLabelProvider(atom.getParent());
            indexLabelProvider.setAtomNumberingType(getCommon().getAtomNumberingType());
            indexLabelProvider.setZeroBasedAtomIndexingEnabled(getCommon().isZeroBasedAtomIndexingEnabled());
            sb.append(indexLabelProvider.getLabel(atom));
        }
        if (getAtomMappingStateChecker().isVisibleFor(atom)) {
            // The map number gets its colon even when no index precedes it, giving ":1".
            sb.append(':').append(atom.getAtomMap());
        }
        // A stereo tag gets a space only after earlier text, e.g. "3:1 Inv", or just "Ret" alone.
        if (atom.getReactionStereo() == MolAtom.RXNSTEREO_INVERSION) {
            sb.append(sb.length() > 0 ? " " : "").append("Inv");
        } else if (atom.getReactionStereo() == MolAtom.RXNSTEREO_RETENTION) {
            sb.append(sb.length() > 0 ? " " : "").append("Ret");
        }
        return sb.toString();
    }

    /**
     * @return a new rectangle, the bounds of the label text in the small font
     */
    public Rectangle2D getLabelTextBounds() {
        return fontSettings.getBounds(getLabelText(), FontType.Small);
    }

    /**
     * @return the atom location moved by the graphical vector that points away from its bonds;
     *         the direction from the atom to this point is the free side of the atom on screen
     */
    public DPoint3 getPlacementForAttach(LabelingSubject subject) {
        // Uses the current transform matrix and scale, so the result follows the current view.
        return subject.getPlacementForAttach(subject.getLocation(),
                painterContext.getTransformations().getTransformMatrix(), getScale());
    }

    /**
     * @return the label area of the atom, widened to a small square around its centre when it is
     *         empty or tiny
     */
    public Area getSanitizedAtomLabelArea() {
        // Math.abs keeps the size positive for a negative scale; with scale 20 the minimum side is
        // 8 pixels.
        double minSize = Math.abs(MIN_SIZE * getScale());
        Rectangle2D bounds = atomLabelArea.getBounds2D();
        // Widened only when both sides are small; a long thin area is kept as it is.
        if (bounds.getWidth() < minSize && bounds.getHeight() < minSize) {
            // An empty area has no usable centre, so the atom location stands in.
            Point2D center = atomLabelArea.isEmpty() ? getAtomLocation()
                    : new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
            return new Area(new Rectangle2D.Double(center.getX() - minSize / 2, center.getY() - minSize / 2,
                    minSize, minSize));
        }
        // The field itself is returned, so a change made by a caller shows in later calls.
        return atomLabelArea;
    }

    /** @return the width of bold bonds in pixels */
    public double getScaledBoldBondWidth() {
        // The bold bond width is given at the default scale; at twice that scale the result
        // doubles.
        return getCommon().getBoldBondWidth() * getScale() / MolPainterCommon.DEFAULT_SCALE;
    }

    public FontSettings getFontSettings() {
        return fontSettings;
    }

    public MoleculeGraph getMoleculeGraph() {
        return moleculeGraph;
    }

    public LabelRegister getLabelRegister() {
        return painterContext.getLabelRegister();
    }

    /** @return whether the rectangle overlaps a label registered before */
    public boolean overlapsRegisteredLabel(Rectangle2D rectangle) {
        // getBounds rounds outward to whole pixels before the register is checked.
        return getLabelRegister().hasConflictWithAnyRegisteredRectangles(rectangle.getBounds());
    }

    /** @return the graphical location of the atom */
    public Point2D getAtomLocation() {
        return painterContext.getTransformations().transform(new DPoint3(atom.getLocation()));
    }

    private MolPainterCommon getCommon() {
        return painterContext.getCommon();
    }

    private double getScale() {
        return painterContext.getPaintSettings().getScale();
    }
}
