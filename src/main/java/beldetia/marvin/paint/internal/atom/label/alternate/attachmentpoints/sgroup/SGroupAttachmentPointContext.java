package beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.atom.label.PositionCalculatorContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.CTransform3D;
import beldetia.struc.MoleculeGraph;

import com.google.common.collect.ImmutableList;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.util.List;

/**
 * A {@link PositionCalculatorContext PositionCalculatorContext} implementation which
 * holds context for painting a SGroup attachment point. <br><br>
 * The graphics, paint settings and transformations are fixed; the atom area and
 * the attachment points can be changed with calling updateContext(...).
 */
public class SGroupAttachmentPointContext implements PositionCalculatorContext {

    private final Graphics2D graphics;
    private final PaintSettings paintSettings;
    private final MolPainterCommon common;
    private final MoleculeGraph moleculeGraph;
    /**
     * Both are null until updateContext is first called; getAttachmentPoints() then throws because
     * it copies the list.
     */
    private Area atomArea;
    private final MolPainterTransformations transformations;
    private List<Integer> attachmentPoints;

    /**
     * Instantiates the context
     */
    public SGroupAttachmentPointContext(Graphics2D graphics, PaintSettings paintSettings,
                                        MolPainterCommon common, MolPainterTransformations transformations,
                                        MoleculeGraph moleculeGraph) {
        this.graphics = graphics;
        this.paintSettings = paintSettings;
        this.common = common;
        this.transformations = transformations;
        this.moleculeGraph = moleculeGraph;
    }

    /**
     * When using a shared context, it must be always updated when painting atom label
     * before calling registering to label register.
     *
     * <br>
     * @param atomArea to where the painter paint
     * @param attachmentPoints attachment points to print out
     */
    public void updateContext(Area atomArea, List<Integer> attachmentPoints) {
        this.atomArea = atomArea;
        this.attachmentPoints = attachmentPoints;
    }

    public Color getLabelColor() {
        return paintSettings.getColors().getForeground();
    }

    /**
     * @inheritDoc
     */
    @Override
    public double getScale() {
        return paintSettings.getScale();
    }

    /**
     * Returns the font settings, creating and storing them in the paint settings if not set yet.
     */
    public FontSettings getFontSettings() {
        // Font settings are created lazily once and then reused for every later call, even if the
        // scale changes afterwards.
        if (paintSettings.getFontSettings() == null) {
            paintSettings.setFontSettings(common.getFontSettingsFor(getScale(), graphics));
        }
        return paintSettings.getFontSettings();
    }

    /**
     * @inheritDoc
     */
    @Override
    public CTransform3D getViewTransform() {
        return transformations.getViewTransform();
    }

    /**
     * Returns the transform matrix of the transformations.
     */
    public CTransform3D getTransform() {
        return transformations.getTransformMatrix();
    }

    public MolPainterTransformations getTransformations() {
        return transformations;
    }

    /**
     * Returns a {@link Graphics2D graphics.}
     */
    public Graphics getGraphics() {
        return graphics;
    }

    public MoleculeGraph getMoleculeGraph() {
        return moleculeGraph;
    }

    public Area getAtomArea() {
        return atomArea;
    }

    /**
     * Returns a list of attributed attachment points to a given atom
     */
    public List<Integer> getAttachmentPoints() {
        // Returns a fresh immutable copy on every call, so callers cannot change the stored list;
        // null elements would make the copy fail.
        return ImmutableList.<Integer>builder().addAll(attachmentPoints).build();
    }

}
