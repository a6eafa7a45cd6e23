/*
 * Holds the state shared by one molecule painting pass: the common helper, transformations, paint
 * settings, colour collection, fog calculator, a label register and an intersection service. The
 * constructor gets the colour collection from the common helper for the background colour in the
 * paint settings. It then builds the atom-mapping and bond context derivators, passing them this
 * object. All other fields except the fog calculator are assigned before the derivators are
 * created. The fog calculator stays null until setFogCalculator is called. Per-atom and per-bond
 * painter contexts are produced by delegating to those derivators.
 */
package beldetia.marvin.paint.internal.context;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.atom.label.IntersectionService;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.bond.BondPainterContext;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.context.atommapping.AtomMappingPainterContextDerivator;
import beldetia.marvin.paint.internal.context.bond.BondPainterContextDerivator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;
import java.awt.geom.Area;

public class GlobalPainterContext {

    /**
     * Created with the context and never replaced, so labels registered during one pass stay in
     * this context's own register.
     */
    private final LabelRegister labelRegister = new LabelRegister();
    private final IntersectionService intersectionService;
    private final MolPainterCommon common;
    private final MolPainterTransformations transformations;
    private final PaintSettings paintSettings;
    private ColorCollection colorCollection;
    private FogCalculator fogCalculator;
    private final AtomMappingPainterContextDerivator atomMappingPainterContextDerivator;
    private final BondPainterContextDerivator bondPainterContextDerivator;


    public GlobalPainterContext(MolPainterCommon common,
            MolPainterTransformations transformations,
            PaintSettings paintSettings) {
        this.common = common;
        // Needs common, paintSettings and its colour settings to be non-null, or construction
        // fails with a NullPointerException.
        this.colorCollection = common.reuseColorCollection(paintSettings.getColors().getBackground());
        this.transformations = transformations;
        this.paintSettings = paintSettings;
        this.intersectionService = new IntersectionService();
        // The derivators receive this context itself, so whatever they read later comes from the
        // fields above.
        atomMappingPainterContextDerivator = new AtomMappingPainterContextDerivator(this);
        bondPainterContextDerivator = new BondPainterContextDerivator(this);
    }

    /**
     * May be called at any time after construction; getFogCalculator returns null before the first
     * call.
     */
    public void setFogCalculator(FogCalculator fogCalculator) {
        this.fogCalculator = fogCalculator;
    }

    public FogCalculator getFogCalculator() {
        return fogCalculator;
    }

    public LabelRegister getLabelRegister() {
        return labelRegister;
    }

    /**
     * Pure delegation; the arguments pass through unchanged to the atom-mapping derivator.
     */
    public AtomMappingPainterContext getAtomMappingPainterContext(
        FontSettings fontSettings, MoleculeGraph moleculeGraph, MolAtom atom, Area atomLabelArea) {
        return atomMappingPainterContextDerivator.derive(fontSettings, moleculeGraph, atom, atomLabelArea);
    }

    public FontSettings getFontSettings(Graphics2D g) {
        // The common helper computes font settings for the current scale and graphics, and the
        // paint settings then turn those into the returned settings.
        return getPaintSettings().getFontSettings(getCommon().getFontSettingsFor(getPaintSettings().getScale(), g));
    }

    public FontSettings getStereoFontSettings(Graphics2D g) {
        // Each call stores the freshly computed stereo font settings on the shared paint settings,
        // so later readers of paintSettings see the last graphics passed here.
        FontSettings fs =getCommon().getStereoFontSettingsFor(getPaintSettings().getScale(), g);
        getPaintSettings().setStereoFontSettings(fs);
        return fs;
    }

    public BondPainterContext getBondPainterContext() {
        // Derives on every call; nothing is cached in this class.
        return bondPainterContextDerivator.derive();
    }

    public MolPainterCommon getCommon() {
        return common;
    }
    
    public MolPainterTransformations getTransformations() {
        return transformations;
    }
    
    public IntersectionService getIntersectionService() {
        return intersectionService;
    }

    public PaintSettings getPaintSettings() {
        return paintSettings;
    }

    public ColorCollection getColorCollection() {
        return colorCollection;
    }

    public AtomMappingPainterContextDerivator getAtomMappingPainterContextDerivator() {
        return atomMappingPainterContextDerivator;
    }
}
