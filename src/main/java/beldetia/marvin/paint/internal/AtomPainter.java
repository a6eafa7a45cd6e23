/*
 * Paints every atom of a molecule drawing: optional ball images, the valence-error disk, the atom
 * symbol, extra labels, charge, CIP stereo labels and atom map or index marks. paintAtoms is the
 * entry point. It resets the shared labeller state, computes stereo descriptors once for the whole
 * graph into rsMap, then calls paintAtom for each MolAtom in the object list while the ring-area
 * cache is updated per atom. Inside paintAtom, the area returned by paintAtomLabel is passed to
 * the lone-pair, charge, stereo and mapping steps so they can place themselves around the drawn
 * symbol. Colour, font and composite changes are undone before painting finishes.
 */
package beldetia.marvin.paint.internal;

import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.cache.RingAreasCache;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContext;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.state.ChargeStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.paint.ChargePainter;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.paint.ChargeSignFactoryBuilder;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMapAndIndexPainter;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.StereoContext;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.calculation.position.StereoPainterAtomLabelPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.paint.MPStereoLabel;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.paint.RSStereoLabel;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.paint.StereoPainter;
import beldetia.marvin.paint.internal.bounds.ExtraLabelData;
import beldetia.marvin.paint.internal.canvas.layers.HighlightDisplayConstants;
import beldetia.marvin.paint.internal.colors.LabelColorProvider;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.struc.AbstractAxialStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocument.CheckerMark;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static beldetia.marvin.paint.constants.RenderingStyle.BALLSTICK;
import static beldetia.marvin.paint.constants.RenderingStyle.SPACEFILL;
import static beldetia.marvin.paint.constants.RenderingStyle.STICKS;

/**
 * This class is responsible for painting atoms.
 */
class AtomPainter {
    private final GlobalPainterContext painterContext;
    private final MoleculeStates moleculeStates;
    private final Calculations calculations;
    private final AtomMapAndIndexPainter atomMapAndIndexPainter;

    /**
     * May be null; paintAtomLabel checks for null before reading its main molecule graph and its
     * checker marks.
     */
    private MDocument paintDocument;

    private CoveringLabelHandler coveringLabelHandler;

    /**
     * Stereo label text keyed by atom, filled by calculateStereo and read by paintStereoToAtom.
     * Tetrahedral and axial labels share this map, so a later descriptor for the same atom
     * replaces the earlier text.
     */
    private final HashMap<MolAtom, String> rsMap = new HashMap<>();

    AtomPainter(GlobalPainterContext painterContext,
                MoleculeStates moleculeStates,
                Calculations calculations,
                MDocument paintDocument,
                CoveringLabelHandler coveringLabelHandler) {
        this.painterContext = painterContext;
        this.moleculeStates = moleculeStates;
        this.calculations = calculations;
        this.paintDocument = paintDocument;
        this.coveringLabelHandler = coveringLabelHandler;
        // Created once here and reconfigured for each atom through context(...) in paintAtom.
        atomMapAndIndexPainter = new AtomMapAndIndexPainter(painterContext);
    }

    void paintAtoms(Graphics2D graphics, List<Object> objects, MoleculeGraph graphUnion, MoleculeGraph moleculeGraph) {
        Font originalFont = graphics.getFont();
        // Labeller state is reset for the union graph before any label text is requested, and
        // shapes registered by the previous pass are dropped.
        moleculeStates.resetLabellerAndSetMolecule(graphUnion);
        painterContext.getLabelRegister().unregisterAllShapes();
        Set<CIPType> types = new HashSet<>(2);
        if (isRSStereoVisible()) {
            types.add(CIPType.TETRAHEDRAL);
        }
        if (isMPStereoVisible()) {
            types.add(CIPType.AXIAL);
        }
        // EnumSet.copyOf throws on an empty plain collection, so the emptiness check must come
        // first; an empty graph also skips the CIP calculation.
        if (!types.isEmpty() && !moleculeGraph.isEmpty()){
            calculateStereo(moleculeGraph, EnumSet.copyOf(types));
        }
        for (Object object : objects) {
            // Objects that are not atoms are skipped.
            if (object instanceof MolAtom) {
                MolAtom molAtom = (MolAtom) object;
                // The ring area must be current before this atom is painted; the cache entry is
                // removed once the loop ends.
                RingAreasCache.getInstance().updateRingArea(painterContext, molAtom);
                paintAtom(graphics, molAtom, graphUnion, moleculeGraph);
            }
        }
        RingAreasCache.getInstance().remove();
        graphics.setFont(originalFont);
    }

    private boolean isRSStereoVisible(){
        // 0: chirality display is off
        return painterContext.getCommon().getChiralitySupport() != 0;
    }

    private boolean isMPStereoVisible(){
        return painterContext.getCommon().isMPVisible();
    }

    private void paintAtom(Graphics2D graphics, MolAtom molAtom, MoleculeGraph graphUnion, MoleculeGraph moleculeGraph) {
        MolPainterCommon common = painterContext.getCommon();
        int atomIndex = graphUnion.indexOf(molAtom);
        DPoint3 screenCoordinate = new DPoint3(molAtom.getLocation());
        painterContext.getTransformations().transform(screenCoordinate);

        RenderingStyle renderingStyle = RenderingStyle.get(common.getDispopts());
        Color oldColor = graphics.getColor();
        setColorForAtomPaint(graphics, molAtom, screenCoordinate);
        if (renderingStyle.equals(BALLSTICK)
                || renderingStyle.equals(SPACEFILL)) {
            Image ballImage = calculations.getBallImage(molAtom, moleculeGraph, painterContext.getPaintSettings().getScale());
            if (ballImage != null) {
                double ballRadiusOfAtom = calculations.getBallRadiusOfAtom(molAtom);
                // For SPACEFILL the atom radius is divided by the configured ball radius;
                // BALLSTICK uses the radius unchanged.
                if (!renderingStyle.equals(BALLSTICK)) {
                    ballRadiusOfAtom = ballRadiusOfAtom / common.getBallRadius();
                }
                // The diameter is rounded to nearest, so radius 10.3 gives 21. x and y are the
                // image's top-left corner so the ball is centred: a centre of 100 gives x =
                // round(89.7) = 90.
                int widthAndHeight = (int) (2 * ballRadiusOfAtom + 0.5);
                int x = (int) Math.round(screenCoordinate.x - ballRadiusOfAtom);
                int y = (int) Math.round(screenCoordinate.y - ballRadiusOfAtom);
                graphics.drawImage(ballImage, x, y, widthAndHeight, widthAndHeight, null);
            }
        }
        // end ball painting

        int labelVisibility = moleculeStates.getLabelVisibility(molAtom);
        // Lone pairs are shown for any non-zero electron property above -3, that is -2, -1 or any
        // positive value.
        boolean showLonePairs = molAtom.getElectronProp() != 0 && molAtom.getElectronProp() > -3;
        boolean showRadical = molAtom.getRadicalValue().getIntValue() > 0;
        Area atomLabelArea = calculations.createAtomLabelArea(screenCoordinate);
        // && binds tighter than ||, so the in-view flag alone is enough to enable the highlight.
        boolean valenceErrorShowEnabled = common.isValenceErrorVisible() &&
                common.isErrorVisible() || common.isValenceErrorVisibleInView();
        if (molAtom.hasValenceError() && valenceErrorShowEnabled) {
            // The highlight is drawn before the label so the symbol ends up on top of it.
            paintValanceErrorHighlight(graphics, molAtom);
        }
        // label visibility 0: nothing visible
        if (labelVisibility != 0 || atomIndex >= 0 || showLonePairs || showRadical) {
            String atomSymbol = moleculeStates.getTheActuallyPaintedLabel(molAtom);
            // An empty symbol leaves atomLabelArea as the area from createAtomLabelArea, and the
            // later steps still use that area.
            if (atomSymbol.length() != 0) {
                atomLabelArea = paintAtomLabel(graphics, molAtom, atomSymbol, screenCoordinate.toPoint2D(), renderingStyle);
            }

            // bit 2: extra labels are shown
            if ((labelVisibility & 2) != 0) {
                String extraLabels = moleculeStates.getExtraLabels(molAtom, atomIndex);
                paintExtraLabels(graphics, molAtom, atomLabelArea, extraLabels);
            }
            // Temporary electron-flow properties are reset unless lone pairs still have to be
            // painted for this atom.
            if (!moleculeStates.isLonePairPainterNeeded(molAtom, atomIndex, moleculeGraph)) {
                moleculeStates.resetAtomsTemporaryEflowProperties(molAtom, paintDocument);
            }
        } else {
            // The stored label corners are zeroed because no label is drawn.
            molAtom.setCorners(0, 0, 0, 0);
            moleculeStates.resetAtomsTemporaryEflowProperties(molAtom, paintDocument);
        }
        // This charge shape uses the context's small font and only feeds the lone-pair
        // calculation, so lone pairs keep clear of the sign. paintChargeToAtom builds its own
        // shape from the atom's font settings.
        FontSettings chargeFontSettings = painterContext.getFontSettings(graphics);
        Font chargeSmallFont = chargeFontSettings.getSmallFont();
        ChargeSignFactoryBuilder chargeSignFactoryBuilder = new ChargeSignFactoryBuilder().
                withCharge(molAtom.getCharge()).
                withFont(chargeSmallFont).
                withFontRenderContext(graphics.getFontRenderContext()).
                withCircle(common.isChargeWithCircle());
        Area chargeSignArea = chargeSignFactoryBuilder.createChargeShape();
        // Lone pairs are computed before the charge and stereo labels are drawn.
        calculations.calculateLonePairs(graphics, moleculeGraph, molAtom, atomLabelArea, chargeSignArea);
        paintChargeToAtom(graphics, molAtom, atomLabelArea);
        if (isRSStereoVisible() || isMPStereoVisible()) {
            paintStereoToAtom(graphics, molAtom, atomLabelArea);
        }
        FontSettings fontSettings = moleculeStates.getFontSettingsForAtom(graphics, molAtom, paintDocument);
        AtomMappingPainterContext atomMappingPainterContext = painterContext.getAtomMappingPainterContext(fontSettings, moleculeGraph, molAtom, atomLabelArea);
        // Map and index marks are placed last, against the final label area.
        atomMapAndIndexPainter.context(atomMappingPainterContext).graphics(graphics).paintFor(molAtom);
        graphics.setColor(oldColor);
    }

    /**
     * Draws the atom symbol with TeX graphics and stores the symbol's bounding corners on the atom
     * in molecule coordinates. Returns the symbol's patch area, which is also registered with
     * coveringLabelHandler.
     */
    private Area paintAtomLabel(Graphics2D graphics, MolAtom atom, String atomSymbol, Point2D screenCoordinate, RenderingStyle renderingStyle) {
        MolPainterCommon common = painterContext.getCommon();
        FontSettings currentFontSettings = moleculeStates.getFontSettingsForAtom(graphics, atom, paintDocument);
        CTransform3D viewTransform = painterContext.getTransformations().getViewTransform();
        LabelPosition labelPosition = calculations.calculateLabelPosition(atom);
        TeXGraphicsConfiguration teXGraphicsConfiguration = new TeXGraphicsConfiguration(atom, atomSymbol, currentFontSettings, labelPosition);
        TeXGraphics teXGraphics = TeXGraphicsFactory.getTeXGraphics(teXGraphicsConfiguration);
        int wsym = teXGraphics.getBounds(new Point2D.Double()).width;
        int ascent = (int) currentFontSettings.getAscent(null, FontType.Normal);
        int descent = (int) currentFontSettings.getDescent(null, FontType.Normal);
        int height = (int) currentFontSettings.getHeight(null, FontType.Normal);
        // Bond weights are recomputed only for styles lessOrEquals STICKS; for other styles
        // tmpBondWeights keeps the values already held in common.
        if (renderingStyle.lessOrEquals(STICKS)) {
            MoleculePaintingUtil.bondweights(atom, common.tmpBondWeights, atomSymbol, viewTransform);
        }
        int x = (int) Math.round(screenCoordinate.getX());
        if (atomSymbol.length() > 0) {
            // The symbol is shifted left by half its width times (weight + 1). With wsym 20,
            // weight 0 centres it (x = cx - 10), weight 1 moves it a full width left, and weight
            // -1 starts it at the atom point.
            x = (int) Math.round(screenCoordinate.getX() - 0.5 * wsym * (common.tmpBondWeights[0] + 1));
        }
        //TODO: calculate top and bottom correctly...
        int y = (int) Math.round(screenCoordinate.getY() + 0.3 * height);
        boolean selected = atom.isSelected();
        // The corners are converted from screen back to molecule space and then passed through the
        // view transform before being stored on the atom.
        DPoint3 topLeftCorner = calculations.calcMolP(x, y - ascent);
        DPoint3 bottomRightCorner = calculations.calcMolP(x + wsym, y + descent);
        viewTransform.transform(topLeftCorner);
        viewTransform.transform(bottomRightCorner);
        atom.setCorners(topLeftCorner.x, topLeftCorner.y, bottomRightCorner.x, bottomRightCorner.y);
        MoleculeGraph moleculeGraph = paintDocument == null ? null : paintDocument.getMainMoleculeGraph();

        boolean isNotSelected = !selected;
        // toClear starts true. It turns false for a non-selected R-group attachment point, for a
        // non-selected atom whose smallest Sgroup is MULTICENTER, or for an atom matched through
        // findAtomClone by a checker mark's atoms or bond ends; each loop stops as soon as it is
        // false.
        if (renderingStyle.lessOrEquals(STICKS) && atom.getBondCount() != 0 && !atomSymbol.equals("") || selected) {
            boolean toClear = true;
            if (isNotSelected && atom.getAtno() == 138) {
                /*for atoms being R-groups we show their label only if they are higlighted or they are members of an attachment
             point. The first case is handled above.*/
                if (atom.getRgroupAttachmentPointOrder() > 0) {
                    toClear = false;
                }
            }
            if (isNotSelected && moleculeGraph != null) {
                if (moleculeGraph instanceof Molecule) {
                    Molecule mol = (Molecule) moleculeGraph;
                    Sgroup sg = mol.findSmallestSgroupContaining(atom);

                    if (sg != null) {
                        SgroupType type = sg.getSgroupType();
                        if (type.equals(SgroupType.MULTICENTER)) {
                            toClear = false;
                        }
                    }
                }
            }
            if (paintDocument != null) {
                CheckerMark[] marks = paintDocument.getCheckerMarks();
                if (marks != null) {
                    for (int i = 0; i < marks.length && toClear; i++) {
                        MolAtom[] atoms = marks[i].getAtoms();
                        if (atoms != null) {
                            for (int j = 0; j < atoms.length && toClear; j++) {
                                if (moleculeGraph != null) {
                                    if (atom == moleculeGraph.findAtomClone(atoms[j])) {
                                        toClear = false;
                                    }
                                }
                            }
                        }
                        if (toClear) {
                            MolBond[] bonds = marks[i].getBonds();
                            if (bonds != null) {
                                for (int j = 0; j < bonds.length && toClear; j++) {
                                    MolBond bond = bonds[j];
                                    if (moleculeGraph != null) {
                                        if ((atom == moleculeGraph.findAtomClone(bond.getAtom1())
                                                || atom == moleculeGraph.findAtomClone(bond.getAtom2()))) {
                                            toClear = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        Composite comp = graphics.getComposite();
        // With PNG transparency the symbol is drawn with SrcOut; the saved composite is restored
        // right after painting.
        if (common.getPngTransparency()) {
            graphics.setComposite(AlphaComposite.SrcOut);
        }
        teXGraphics.paintComponent(screenCoordinate, graphics, graphics.getColor());
        Area patch = teXGraphics.getPatch(screenCoordinate);
        // The patch is registered so other painters can avoid covering the label, and it is
        // returned to paintAtom for placing the charge, stereo and map labels.
        coveringLabelHandler.addArea(patch);
        graphics.setComposite(comp);
        return patch;
    }


    /**
     * Fills a disk in the valence-error colour centred on the atom's screen position. The radius
     * scales linearly with the transform scale, so scale 30 gives r ≈ 15.4.
     */
    private void paintValanceErrorHighlight(Graphics2D graphics, MolAtom atom) {
        MolPainterTransformations transformations = painterContext.getTransformations();
        Color oldColor = graphics.getColor();
        graphics.setColor(HighlightDisplayConstants.VALENCE_ERROR_COLOR);
        Point2D atomLocation = transformations.transform(atom.getLocation());
        double r = 0.5133333333333333 * transformations.getTransformScale();
        graphics.fill(new Ellipse2D.Double(
                atomLocation.getX() - r,
                atomLocation.getY() - r,
                2 * r,
                2 * r));
        graphics.setColor(oldColor);
    }

    private void paintExtraLabels(Graphics2D graphics, MolAtom atom, Area patch, String extraLabel) {
        PaintSettings paintSettings = painterContext.getPaintSettings();
        FontSettings fontSettings = painterContext.getFontSettings(graphics);
        // The patch bounds let the calculation place extra labels beside the symbol; each result
        // carries its own TeX configuration, location and colour.
        List<ExtraLabelData> extraLabels = calculations
                .calculateExtraLabelsToPaint(
                        atom,
                        extraLabel,
                        paintSettings.getColors(),
                        patch.getBounds2D(),
                        fontSettings,
                        paintSettings.getScale());
        for (ExtraLabelData labelData : extraLabels) {
            TeXGraphics labelGraphics = TeXGraphicsFactory.getTeXGraphics(labelData.getConfig());
            labelGraphics.paintComponent(labelData.getLocation(), graphics, labelData.getColor());
        }
    }

    private void paintChargeToAtom(Graphics2D graphics, MolAtom atom, Area atomLabelArea) {
        // Nothing is painted unless the atom has a charge and ChargeStateChecker reports it as
        // visible.
        if (atom.hasCharge() && ChargeStateChecker.isChargeVisible(atom)) {
            FontSettings fontSettings = moleculeStates.getFontSettingsForAtom(graphics, atom, paintDocument);
            ChargeSignFactoryBuilder chargeSignFactoryBuilder = new ChargeSignFactoryBuilder().
                    withCharge(atom.getCharge()).
                    withFont(fontSettings.getSmallFont()).
                    withFontRenderContext(graphics.getFontRenderContext()).
                    withCircle(painterContext.getCommon().isChargeWithCircle());
            Area chargeSign = chargeSignFactoryBuilder.createChargeShape();
            ChargeContext chargeContext = new ChargeContext(new LabelingSubject(atom),
                    painterContext.getTransformations().getTransformMatrix(),
                    chargeSign, atomLabelArea);
            ChargePainter painter = new ChargePainter(painterContext, graphics, chargeContext);
            painter.paintTo(new LabelingSubject(atom));
        }
    }

    private void calculateStereo(MoleculeGraph molgraph, EnumSet<CIPType> types) {
        // A tetrahedral request also pulls in axial descriptors, so axial labels enter rsMap
        // whenever R/S display is on. types is a fresh copy made in paintAtoms, so adding to it
        // leaves the caller's set untouched.
        if (types.contains(CIPType.TETRAHEDRAL)) {
            types.add(CIPType.AXIAL);
        }
        Collection<CIPStereoDescriptorIface> descriptors = CIPStereoCalculator.calculateCIPStereoDescriptors(molgraph, types, true);
        for (CIPStereoDescriptorIface descriptor : descriptors) {
            CIPValue stereoValue = descriptor.getStereoValue();
            // Tetrahedral labels are keyed by the first stereo-active atom and axial labels by the
            // axis's central atom.
            if (descriptor.getType() == CIPType.TETRAHEDRAL) {
                MolAtom atom = getActiveAtom(descriptor);
                String label = createRSLabel((TetrahedralStereoIUPACValue) stereoValue);
                rsMap.put(atom, label);
            } else if (descriptor.getType() == CIPType.AXIAL) {
                MolAtom atom = getActiveCentralAtom((AbstractAxialStereoDescriptor) descriptor);
                String label = MPStereoLabel.create((AxialStereoIUPACValue) stereoValue);
                rsMap.put(atom, label);
            }
        }
    }

    private MolAtom getActiveAtom(CIPStereoDescriptorIface descriptor) {
        return descriptor.getStereoActiveParts()[0].getStereoActiveRef();
    }

    private MolAtom getActiveCentralAtom(AbstractAxialStereoDescriptor descriptor) {
        return descriptor.getCentralAtomRef();
    }

    /**
     * The label format depends on whether chirality support is in the show-all mode.
     */
    private String createRSLabel(TetrahedralStereoIUPACValue value) {
        boolean allPossible = isAllPossibleRSVisible();
        return RSStereoLabel.create(value, allPossible);
    }

    private boolean isAllPossibleRSVisible() {
        // 3: all possible stereo labels are shown
        return painterContext.getCommon().getChiralitySupport() == 3;
    }

    private void paintStereoToAtom(Graphics2D graphics, MolAtom atom, Area atomLabelArea) {
        String stereoLabel = rsMap.get(atom);
        // Atoms without a computed descriptor get no stereo label.
        if (stereoLabel == null) {
            return;
        }
        // Works on a copy of the graphics so the stereo font does not leak into later painting;
        // the copy is disposed at the end.
        Graphics2D graphics2D = (Graphics2D) graphics.create();
        MolPainterCommon common = painterContext.getCommon();
        PaintSettings paintSettings = painterContext.getPaintSettings();
        Font stereoFont = painterContext.getStereoFontSettings(graphics2D).getSmallFont();
        //italic style
        stereoFont = stereoFont.deriveFont(2);
        graphics2D.setFont(stereoFont);
        StereoContext stereoContext = new StereoContext(
                atom,
                painterContext.getTransformations(),
                atomLabelArea,
                common,
                paintSettings);
        StereoPainterAtomLabelPositionCalculator positionCalculator = new StereoPainterAtomLabelPositionCalculator(stereoContext);
        StereoPainter painter = new StereoPainter(painterContext, graphics2D, positionCalculator, stereoLabel);
        painter.paintTo(new LabelingSubject(atom));
        graphics2D.dispose();
    }

    /**
     * Chooses the atom's paint from its colour settings, screen position and fog calculator, and
     * leaves it set on graphics for the ball, label and charge painting that follows.
     */
    private void setColorForAtomPaint(Graphics2D graphics, MolAtom molAtom, DPoint3 screenCoordinate) {
        LabelColorProvider labelColorProvider = new LabelColorProvider(
                molAtom,
                screenCoordinate,
                painterContext.getCommon(),
                painterContext.getPaintSettings().getColors(),
                painterContext.getFogCalculator());
        Paint coloredPaint = labelColorProvider.getColoredPaint();
        graphics.setPaint(coloredPaint);
    }
}
