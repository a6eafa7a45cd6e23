/*
 * Represents a bond under the pointer and paints its hover marker. paintMarker first highlights
 * the R-group of the first atom and fills circles at both bond ends. It then redraws the bond
 * itself in a thickened, solid style in the current graphics color. Last, it marks an S-group when
 * both ends share the same smallest containing S-group. Bonds registered as S-group bonds get no
 * marker, and equals and hashCode depend only on the bond.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.colors.DefaultFogCalculator;
import beldetia.marvin.paint.internal.colors.FogCalculationContext;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.TechnicalBondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.factory.BondRepresentationFactorySelector;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.struc.BondType;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

public class BondPO extends PointedObject {
    private transient MolBond bond;

    public BondPO(MolBond b) {
        this.bond = b;
    }

    public MolBond getBond() {
        return bond;
    }

    @Override
    public MolBond getContainedObject() {
        return bond;
    }

    @Override
    public MPoint getContainedObjectMPointerPos() {
        MolAtom[] atoms = new MolAtom[2];
        atoms[0] = bond.getAtom1();
        atoms[1] = bond.getAtom2();
        return new MAtomSetPoint(atoms);
    }

    @Override
    public void paintMarker(Graphics2D graphics2D, MolPainterCommon common, MolPainterTransformations transformations, MDocument doc) {
        // Bonds registered as S-group bonds are skipped entirely, including the R-group and
        // S-group markers.
        if (!SgroupBondUtil.isBondRegisteredAsSgroupBond(bond)) {
            // A bond without a parent molecule gets no marker.
            if (bond.getParent() == null) {
                return;
            }
            // R-group highlighting goes through a temporary AtomPO for the first atom only, and it
            // is painted on the caller's graphics before the bond marker.
            highligtRgroupMolecule(graphics2D, common, transformations, doc);
            // The end circles and the bond shape are drawn on a copy, so state set while painting
            // the bond stays on that copy; the copy is disposed at the end.
            Graphics2D graphics = (Graphics2D) graphics2D.create();
            paintBondAtomMarker(graphics, bond.getAtom1(), transformations);
            paintBondAtomMarker(graphics, bond.getAtom2(), transformations);
            highlightBond(graphics, common, transformations);
            Sgroup extraSgroup1 = ((Molecule) bond.getParent()).findSmallestSgroupContaining(bond.getAtom1());
            Sgroup extraSgroup2 = ((Molecule) bond.getParent()).findSmallestSgroupContaining(bond.getAtom2());
            // Only when both ends lie in the same smallest S-group is that S-group marked; ends in
            // different S-groups or in none add nothing. The mark is painted on the caller's
            // graphics, not on the copy.
            if (extraSgroup1 != null && extraSgroup2 != null) {
                if (extraSgroup1 == extraSgroup2) {
                    SgroupPO sgroupPO = new SgroupPO(extraSgroup1);
                    sgroupPO.paintMarker(graphics2D, common, transformations, doc);
                }
            }
            graphics.dispose();
        }
    }

    /**
     * For SINGLE_OR_AROMATIC and DOUBLE_OR_AROMATIC bonds, the type is temporarily set to 4 so the
     * shape factory draws the bond with that type. The original type is restored afterwards, so
     * the model is left as it was.
     */
    void highlightBond(final Graphics2D graphics, final MolPainterCommon common, final MolPainterTransformations transformations) {
        int oldType = bond.getType();

        if (bond.getBondType() == BondType.SINGLE_OR_AROMATIC || bond.getBondType() == BondType.DOUBLE_OR_AROMATIC) {
            bond.setType(4);
        }
        BondConfigurer configurer = setupBondShapeGenerator(graphics, common, transformations);
        BondRepresentation representation = BondRepresentationFactorySelector.createBondShape(bond, configurer);
        representation.paint(graphics);

        bond.setType(oldType);
    }

    private void highligtRgroupMolecule(Graphics2D graphics2D, MolPainterCommon common, MolPainterTransformations transformations, MDocument doc) {
        new AtomPO(bond.getAtom1()).highlightRgroupMolecule(graphics2D, common, transformations, doc);
    }

    private void paintBondAtomMarker(Graphics2D graphics2D, MolAtom atom, MolPainterTransformations transformations) {
        double r = 0.308 * transformations.getTransformScale();
        Point2D transformedLocation = transformations.transform(atom.getLocation());
        graphics2D.fill(new Ellipse2D.Double(transformedLocation.getX() - r, transformedLocation.getY() - r, 2 * r, 2 * r));
    }

    private BondConfigurer setupBondShapeGenerator(Graphics2D graphics2D, MolPainterCommon common, MolPainterTransformations transformations) {
        // Extra thickness added to each bond width so the highlight is wider than the normal
        // drawing; for example, a wire thickness of 0.1 becomes about 0.357.
        double r = 0.25666666666666665;
        // Builds a separate settings object from common and changes only that one. It drops hash
        // spacing and draws any-bonds as solid lines, so the highlight is a continuous shape.
        MolPainterCommon highlightCommon = new MolPainterCommon(common);
        highlightCommon.setBondHashSpacing(0);
        highlightCommon.setAnyBond(AnyBondStyle.SOLID.name());
        highlightCommon.setWireThickness(common.getWireThickness() + r);
        highlightCommon.setStickThickness(common.getStickThickness() + r);
        highlightCommon.setBoldBondWidth(r + common.getBoldBondWidth());

        FogCalculator fogCalculator = getFogCalculator(bond.getParent(), common, transformations, graphics2D.getBackground());

        BondConfigurer configuration = new TechnicalBondConfigurer(
                transformations.getTransformScale(),
                highlightCommon,
                new GraphicalPointCalculator(highlightCommon, transformations),
                highlightCommon.getBaseFontSettings(),
                new ColorCollection(Color.BLACK),
                fogCalculator);
        // The shape is forced to the graphics' current color, so the caller's marker color is
        // used, and cap calculation is switched off.
        configuration.setForcedColor(graphics2D.getColor());
        configuration.disableCapCalculation();
        return configuration;
    }

    /**
     * Receives the bond's parent molecule as the context graph, together with the current
     * transform matrix, the common fog factor and the graphics background color.
     */
    private FogCalculator getFogCalculator(MoleculeGraph mainMoleculeGraph, MolPainterCommon common, MolPainterTransformations transformations, Color backgroundColor) {
        int fogFactor = common.getFogFactor();
        FogCalculationContext fogCalculationContext = new FogCalculationContext(
                mainMoleculeGraph, transformations.getTransformMatrix());
        return new DefaultFogCalculator(backgroundColor, fogFactor, fogCalculationContext);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BondPO bondPO = (BondPO) o;

        return bond != null ? bond.equals(bondPO.bond) : bondPO.bond == null;
    }

    @Override
    public int hashCode() {
        return bond != null ? bond.hashCode() : 0;
    }
}
