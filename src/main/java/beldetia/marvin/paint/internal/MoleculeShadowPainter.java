/*
 * Paints highlight shadows and R-group attachment-point marks for a molecule in screen space. Bond
 * and atom shadows are drawn on a copy of the Graphics2D, so their color does not leak to the
 * caller, while attachment points and multicenter S-group shadows draw on the given context. Model
 * coordinates are converted to screen coordinates through the painter context's transformations
 * before drawing. Shadow sizes follow the current font size, so they scale together with the
 * labels. Colors come from the arguments, the molecule states or the paint settings' color
 * collection.
 */
package beldetia.marvin.paint.internal;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.bounds.BoundCalculator;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.graphicselement.bond.decorator.BondOrderDecorator;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import com.beldetia.marvin.editor.model.util.AttachmentOrderVisibility;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.util.Set;
import java.util.function.Function;

class MoleculeShadowPainter {

    private final GlobalPainterContext painterContext;
    private final MoleculeStates moleculeStates;
    private final Calculations calculations;

    MoleculeShadowPainter(GlobalPainterContext painterContext,
                          MoleculeStates moleculeStates,
                          Calculations calculations) {
        this.painterContext = painterContext;
        this.moleculeStates = moleculeStates;
        this.calculations = calculations;
    }

    /**
     * Covers the bond with a capsule shape: a circle of radius sr (the font size) around each
     * transformed atom position, plus a quadrilateral of half-width sr joining them. Each shape is
     * both drawn and filled, so the outline pixels are covered too.
     */
    void paintBondShadow(Graphics2D g, MolBond bond, Color color) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(color);
        double sr = painterContext.getFontSettings(g).getFont().getSize2D();
        int w = (int) (2 * sr + 0.5);
        DPoint3 p1 = bond.getAtom1().getLocation();
        painterContext.getTransformations().transform(p1);
        DPoint3 p2 = bond.getAtom2().getLocation();
        painterContext.getTransformations().transform(p2);
        g2.drawOval((int) (p1.x - sr), (int) (p1.y - sr), w, w);
        g2.fillOval((int) (p1.x - sr), (int) (p1.y - sr), w, w);
        g2.drawOval((int) (p2.x - sr), (int) (p2.y - sr), w, w);
        g2.fillOval((int) (p2.x - sr), (int) (p2.y - sr), w, w);
        double xd, yd;
        // A vertical bond has no finite slope, so its offset is taken as purely horizontal.
        // Otherwise (xd, yd) = sr·(sin φ, cos φ), where φ is the bond angle, and (xd, −yd) is
        // perpendicular to the bond. Example: sr = 10 on a horizontal bond gives φ = 0, xd = 0 and
        // yd = 10, so the band reaches 10 pixels above and below the bond.
        if (p2.x != p1.x) {
            double m = (p2.y - p1.y) / (p2.x - p1.x);
            double phi = Math.atan(m);
            xd = sr * Math.sin(phi);
            yd = sr * Math.cos(phi);
        } else {
            xd = sr;
            yd = 0;
        }
        // Widens the band by a quarter pixel on each side before the int casts below truncate the
        // corner coordinates.
        xd += 0.25;
        yd += 0.25;
        int[] x = new int[4];
        int[] y = new int[4];
        // The corners go from one side of p1 to the other side of p1, then around p2 in reverse
        // order, so the polygon edges do not cross.
        x[0] = (int) (p1.x + xd);
        y[0] = (int) (p1.y - yd);
        x[1] = (int) (p1.x - xd);
        y[1] = (int) (p1.y + yd);
        x[2] = (int) (p2.x - xd);
        y[2] = (int) (p2.y + yd);
        x[3] = (int) (p2.x + xd);
        y[3] = (int) (p2.y - yd);
        g2.drawPolygon(x, y, x.length);
        g2.fillPolygon(x, y, x.length);
        // Disposing the copy leaves the caller's Graphics2D settings untouched.
        g2.dispose();
    }

    /**
     * Shadows only multicenter S-groups that are visible and have a non-coordinate bond; every
     * other S-group is skipped.
     */
    void paintSgroupShadow(Graphics2D g, Molecule mm) {
        if (moleculeStates.hasSgroups(mm)) {
            int nsg = mm.getSgroupCount();
            if (nsg > 0) {
                for (int i = 0; i < nsg; i++) {
                    Sgroup sg = mm.getSgroup(i);
                    if (sg instanceof MulticenterSgroup) {
                        MulticenterSgroup msg = (MulticenterSgroup) sg;
                        if (msg.hasNonCoordinateBond() && msg.isVisible()) {
                            paintShadow(g, msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws a shadow around the atom.
     */
    void paintAtomShadow(
            Graphics2D g, MolAtom atom, Color color) {
        // The location is transformed to screen coordinates before delegating, and the one color
        // is used for both fill and border.
        DPoint3 location = atom.getLocation();
        painterContext.getTransformations().transform(location);
        paintAtomShadow(g, location, color, color);
    }

    /**
     * The radius is half the font size, so the circle's diameter equals the font size, which is
     * half the size of the bond-shadow circles. A null fillColor or borderColor skips that part,
     * giving an outline-only or a fill-only circle.
     */
    void paintAtomShadow(Graphics2D g, DPoint3 point, Color fillColor, Color borderColor) {
        Graphics2D g2 = (Graphics2D) g.create();
        float r = painterContext.getFontSettings(g).getFont().getSize2D() / 2;
        Ellipse2D circle =
                new Ellipse2D.Double(point.x - r, point.y - r, 2 * r, 2 * r);
        if (fillColor != null) {
            g2.setColor(fillColor);
            g2.fill(circle);
        }
        if (borderColor != null) {
            g2.setColor(borderColor);
            g2.draw(circle);
        }
        g2.dispose();
    }

    void paintAttachmentShadow(Graphics2D g,
                                MoleculeGraph molecule,
                                MDocument doc) {
        boolean isRgMolecule = molecule instanceof RgMolecule;
        boolean isRealRgMol = isRgMolecule && ((RgMolecule) molecule).getRgroupCount() > 0;
        // When R-group definitions are hidden, an RgMolecule with at least one R-group gets no
        // attachment marks at all. An RgMolecule with no R-groups is still processed.
        if (!painterContext.getCommon().isRgDefinitionVisible() && isRealRgMol) {
            return;
        }
        // Computed once for the whole molecule, then looked up per atom to decide whether its
        // order symbol is drawn.
        Set<MolAtom> attachmentsWithVisibleOrder = AttachmentOrderVisibility.collectAttachmentPointsWithVisibleOrder(molecule);
        // Only atoms with atomic number 138 are marked. Order −1 is drawn as the in-hand label,
        // and an order above zero with at least one bond is drawn on the bond. Any other order, or
        // a positive order on an atom with no bond, draws nothing.
        for (MolAtom atom : molecule.atoms()) {
            //in-hand label
            if (atom.getAtno() == 138 && atom.getRgroupAttachmentPointOrder() == -1) {
                paintAttachmentPointInHand(g, atom);
            } else if (atom.getAtno() == 138
                    && atom.getRgroupAttachmentPointOrder() > 0
                    && atom.getBondCount() > 0) {
                paintAttachmentPointOnCanvas(g, doc, atom, attachmentsWithVisibleOrder.contains(atom));
            }
        }
    }

    private void paintAttachmentPointOnCanvas(Graphics2D g, MDocument doc, MolAtom atom, boolean paintOrder) {
        // Only the first bond is used, so the mark sits on that bond even when the atom has more.
        MolBond bond = atom.getBond(0);
        DPoint3 endPoint1 = atom.getLocation();
        DPoint3 endPoint2 = bond.getOtherAtom(atom).getLocation();
        double distance = endPoint2.distance(atom.getLocation());

        DPoint3 p1 =
                GeomUtil.calcDividingPoint(atom.getLocation(), endPoint2, 0.65 / distance);
        // The three getNextDirection calls differ only in sign and angle. The two ±π/2 results
        // become the wavy-line ends e1 and e2, and the third gives the position of the order
        // symbol.
        float[] coords1 =
                GeomUtil.getNextDirection(endPoint1,
                        p1,
                        1,
                        1,
                        Math.PI / 2d);
        float[] coords2 =
                GeomUtil.getNextDirection(endPoint1,
                        p1,
                        1,
                        -1,
                        Math.PI / 2d);
        float[] coords3 =
                GeomUtil.getNextDirection(endPoint1,
                        p1,
                        1,
                        -1,
                        0.7479982508547126);
        Point e1 = calculations.getGraphicalIntCoordinates(coords1[0], coords1[1], 0);
        Point e2 = calculations.getGraphicalIntCoordinates(coords2[0], coords2[1], 0);
        // Sets the atom color on g itself rather than on a copy, so it stays set after this method
        // returns.
        g.setColor(moleculeStates.getColor(atom, doc));
        LinePainter lpainter = createDefaultLinePainter();
        lpainter.paintWavyLine(g, e1, e2);
        // The order symbol is drawn only for atoms in the visible-order set. Its center e3 is
        // converted through the painter context's transformations, while e1 and e2 go through
        // calculations.
        if (paintOrder) {
            DPoint3 e3 = new DPoint3(coords3[0], coords3[1], 0);
            painterContext.getTransformations().transform(e3);
            paintOrderSymbol(
                    g,
                    doc,
                    atom.getRgroupAttachmentPointOrder(),
                    e3);
        }
    }

    private void paintAttachmentPointInHand(Graphics2D g, MolAtom atom) {
        DPoint3 location = atom.getLocation();
        // diff = cos 45° / 2 ≈ 0.354, and the endpoints differ by 2·diff on each axis. The
        // diagonal label is therefore 2·diff·√2 = 1.0 model units long and centred on the atom.
        double diff = Math.cos(45.0 * Math.PI / 180.0) / 2; //length of the in-hand label
        DPoint3 endPoint1 = new DPoint3(location.x + diff, location.y + diff, location.z);
        DPoint3 endPoint2 = new DPoint3(location.x - diff, location.y - diff, location.z);
        painterContext.getTransformations().transform(endPoint1);
        painterContext.getTransformations().transform(endPoint2);
        // The in-hand label is always black, whatever the atom's color.
        g.setColor(Color.BLACK);
        createDefaultLinePainter().paintWavyLine(g,
                new Point((int) endPoint1.x, (int) endPoint1.y),
                new Point((int) endPoint2.x, (int) endPoint2.y));
    }

    /**
     * Builds a new painter on each call, with line thickness matched to the current scale.
     */
    private LinePainter createDefaultLinePainter() {
        return new LinePainter(painterContext.getCommon().getLineThicknessForScale(painterContext.getPaintSettings().getScale()));
    }

    private void paintOrderSymbol(Graphics2D g, MDocument doc, int order, DPoint3 point) {
        // Markush editor mode is read from the document's main molecule graph, not from the atom's
        // own molecule. That mode gives a white fill with a gray border; otherwise the fill is
        // light blue with a light gray border.
        boolean markushEditorMode = AttachmentOrderVisibility.MARKUSH_EDITOR_MODE.isApplied(doc.getMainMoleculeGraph());
        Color fillColor = markushEditorMode ? Color.WHITE : new Color(0xc7, 0xe3, 0xff);
        Color borderColor = markushEditorMode ? Color.GRAY : Color.LIGHT_GRAY;
        // BondOrderDecorator supplies the symbol's ellipses. This lambda shifts each one by point
        // while keeping its width and height, so the ellipse's own x and y act as offsets from
        // point.
        Function<Ellipse2D, Shape> transformation = c ->
                new Ellipse2D.Double(point.x + c.getX(), point.y + c.getY(), c.getWidth(), c.getHeight());
        BondOrderDecorator.paintBondOrder(g,
                painterContext.getFontSettings(g),
                fillColor,
                borderColor,
                Color.BLACK,
                order,
                transformation);
    }

    private void paintShadow(Graphics2D g, MulticenterSgroup sg) {
        // The caller's color is saved and restored around the fill, so this method draws on g
        // directly without making a copy.
        Color oldColor = g.getColor();
        Color shadowColor = getShadowColor();
        g.setColor(shadowColor);
        Area shadow = BoundCalculator.calculateMultiCenterShadowArea(sg,
                painterContext.getFontSettings(g),
                painterContext.getTransformations().getTransformMatrix());
        g.fill(shadow);
        g.setColor(oldColor);
    }

    /**
     * A light palette picks the light-background shadow gray; any other palette picks the
     * dark-background one.
     */
    private Color getShadowColor() {
        ColorCollection colorCollection = painterContext.getPaintSettings().getColors();
        Color shadowColor;
        if (colorCollection.isLight()) {
            shadowColor =
                    ColorCollection.LIGHTBG_SHADOW_GRAY;
        } else {
            shadowColor =
                    ColorCollection.DARKBG_SHADOW_GRAY;
        }
        return shadowColor;
    }

}
