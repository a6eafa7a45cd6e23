package beldetia.marvin.sketch.hit.collector;

import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContext;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.paint.ChargeSignFactoryBuilder;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.FontUtil;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.target.chemical.ChemicalTargets;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects all charge hit targets from the supplied document.
 */
public class ChargeCollector implements TargetCollector {

    private final AtomLabeller atomLabeller;
    private final FontSettings fontSettings;

    ChargeCollector(AtomLabeller atomLabeller, FontSettings fontSettings) {
        this.atomLabeller = atomLabeller;
        this.fontSettings = fontSettings;
    }

    @Override
    public Collection<Hitable> collectTargets(MDocument doc, MolPainterTransformations transformations) {
        final List<Hitable> result = new ArrayList<>();
        // Every atom gets a charge target, including uncharged ones; the charge shape is built
        // from whatever charge the atom has.
        for (MolAtom atom: doc.getMainMoleculeGraph().getAtomArray()) {
            ChargeContext ctx = createChargeContext(atom, doc, transformations);
            result.add(ChemicalTargets.chargeTarget(ctx, transformations));
        }
        return result;
    }

    /**
     * The label area is passed along with the charge area so the charge target can take the atom
     * label's screen footprint into account.
     */
    private ChargeContext createChargeContext(MolAtom atom, MDocument doc, MolPainterTransformations transformations) {
        return new ChargeContext(
                new LabelingSubject(atom),
                transformations.getTransformMatrix(),
                createChargeArea(atom),
                createAtomLabelArea(atom, doc, transformations)
        );
    }


    private Area createAtomLabelArea(
            MolAtom atom,
            MDocument doc,
            MolPainterTransformations transformations
    ) {
        MoleculeGraph moleculeGraph = doc.getMainMoleculeGraph();
        // A negative index means the atom is not in the main graph; shouldCreateAtomLabel treats
        // that case differently.
        int atomIndex = moleculeGraph.indexOf(atom);
        // The matrix transforms this point in place, so the atom's own coordinates must not be
        // shared through it.
        DPoint3 atomScreenLocation = atom.getLocation();

        // get the atom location transformed to screen coordinates...
        transformations.getTransformMatrix().transform(atomScreenLocation);

        // if the label should not be visible at the moment, then make it a rectangle
        if (!shouldCreateAtomLabel(atom, atomIndex)) {
            // A 1 by 1 rectangle at the atom's screen position stands in for a hidden label, so
            // the area is never empty or null here.
            return new Area(new Rectangle2D.Double(atomScreenLocation.x, atomScreenLocation.y, 1, 1));
        }

        CTransform3D viewTransform = transformations.getViewTransform();
        String atomSymbol = atomLabeller.getTheActuallyPaintedLabel(atom, viewTransform);

        // A label that paints as an empty string is handled like a hidden one.
        if (atomSymbol.length() == 0) {
            return new Area(new Rectangle2D.Double(atomScreenLocation.x, atomScreenLocation.y, 1, 1));
        }

        // decide where the atom label is drawn
        LabelPosition pos = atomLabeller.calculateLabelPosition(atom, viewTransform);

        // The label is laid out with the same font settings and position the painter uses, so the
        // hit area matches what is drawn.
        TeXGraphicsConfiguration symbolConf = new TeXGraphicsConfiguration(atom, atomSymbol, fontSettings, pos);
        TeXGraphics symbolGraphics = TeXGraphicsFactory.getTeXGraphics(symbolConf);

        // finally create the area of the shape
        return symbolGraphics != null
                ? symbolGraphics.getPatch(atomScreenLocation.toPoint2D())
                : null;
    }

    /**
     * Return true if the label area should be created for this atom:
     * the label is visible, the atom is found in the molecule graph,
     * or lone pairs or a radical are shown.
     *
     * @param atom      atom to check
     * @param atomIndex the index of <code>atom</code>
     * @return true if the label should be created for this atom
     */
    private boolean shouldCreateAtomLabel(MolAtom atom, int atomIndex) {
        int labelVisibility = atomLabeller.getLabelVisibility(atom);
        // Lone pairs count as shown for any electron property that is nonzero and above -3; for
        // example -2 and 1 qualify, while 0 and -3 do not.
        boolean showLonePairs = (atom.getElectronProp() != 0) && (atom.getElectronProp() > -3);
        boolean showRadical = atom.getRadicalValue().getIntValue() > 0;
        // Any one of these conditions is enough; any atom found in the graph always qualifies,
        // whatever its visibility.
        return labelVisibility != 0 || (atomIndex >= 0) || showLonePairs || showRadical;
    }


    private Area createChargeArea(MolAtom atom) {
        // The charge sign is sized with the small font and drawn without a circle, matching the
        // charge shape used for hit testing.
        ChargeSignFactoryBuilder chargeSignFactoryBuilder =
                new ChargeSignFactoryBuilder()
                        .withCharge(atom.getCharge())
                        .withFont(fontSettings.getSmallFont())
                        .withFontRenderContext(FontUtil.getFontMetrics(fontSettings.getSmallFont(), null)
                                .getFontRenderContext())
                        .withCircle(false);
        return chargeSignFactoryBuilder.createChargeShape();
    }

}
