/*
 * Holds what stereo-label placement needs for one atom: the atom, the view transformations, the
 * area already taken by the atom's own label, shared painter helpers and the paint settings.
 * StereoPainterAtomLabelPositionCalculator reads the atom and the label area from it. It also uses
 * getScale and getFontBounds to size the label. getViewTransform and getScale meet the
 * PositionCalculatorContext contract.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.stereo;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.atom.label.PositionCalculatorContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class StereoContext implements PositionCalculatorContext {

    private MolAtom atom;
    private MolPainterTransformations transformations;
    /**
     * The bounds of this area are the anchor around which the stereo label is placed.
     */
    private Area atomLabelArea;
    private MolPainterCommon common;
    private PaintSettings paintSettings;

    public StereoContext(MolAtom atom, MolPainterTransformations transformations, Area atomLabelArea, MolPainterCommon common, PaintSettings paintSettings) {
        this.atom = atom;
        this.transformations = transformations;
        this.atomLabelArea = atomLabelArea;
        this.common = common;
        this.paintSettings = paintSettings;
    }

    public MolAtom getAtom() {
        return atom;
    }

    @Override
    public CTransform3D getViewTransform() {
        return transformations.getTransformMatrix();
    }

    public MolPainterTransformations getTransformations() {
        return transformations;
    }

    @Override
    public double getScale() {
        return paintSettings.getScale();
    }

    public Rectangle2D getFontBounds(String label) {
        // Font settings are resolved for the current paint scale, so measured bounds follow zoom;
        // the measurement uses the Small font type.
        FontSettings fontSettingsFor = common.getFontSettingsFor(getScale(), null);
        return fontSettingsFor.getBounds(label, FontType.Small);
    }

    public Area getAtomLabelArea() {
        return atomLabelArea;
    }
}
