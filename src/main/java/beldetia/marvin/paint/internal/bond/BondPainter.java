/*
 * Paints a molecule graph's bonds onto a Graphics2D, together with aromatic ring circles and the
 * bonds between Sgroup atoms that a helper collects. The two prepare methods build the ring
 * painter and the Sgroup bond helper from the shared BondPainterContext, and they must run before
 * painting. paintBonds walks a mixed object list in order, picks a representation for each bond
 * and then draws that bond's decorators. For styles ordered below STICKS in graphs under 300
 * bonds, each bond is first clipped so that later bonds crossing it leave a gap, and the previous
 * clip is restored afterwards. The static crossing test finds where two bond segments intersect in
 * model coordinates.
 */
package beldetia.marvin.paint.internal.bond;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.fontsettings.VectorGraphicsUtil;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.decorator.BondDecorator;
import beldetia.marvin.paint.internal.graphicselement.bond.decorator.BondDecoratorFactory;
import beldetia.marvin.paint.internal.graphicselement.bond.factory.BondRepresentationFactorySelector;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondHelper;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class BondPainter {

    private final BondPainterContext context;
    /**
     * Built by prepareAromaticRingPainter. Both paintAromaticRings and every bond drawn by
     * paintBonds use it, so that method must be called first.
     */
    private AromaticRingPainter aromaticRingPainter = null;
    /**
     * Stays null until prepareAminoAcidBondPainter finds a Molecule; while it is null,
     * paintAminoAcidBonds does nothing.
     */
    private SgroupBondHelper aminoAcidBonds;

    public BondPainter(BondPainterContext context) {
        this.context = context;
    }

    /**
     * Uses m when it is a Molecule, otherwise the document's main graph. With neither, the helper
     * is left as it was. The transform matrix is read at preparation time and read again at paint
     * time.
     */
    public void prepareAminoAcidBondPainter(MDocument doc, MoleculeGraph m) {
        if (m instanceof Molecule) {
            aminoAcidBonds = new SgroupBondHelper(
                    (Molecule) m,
                    context.getCommon(),
                    context.getTransformations().getTransformMatrix(),
                    context.getColors());
        } else if (doc != null) {
            aminoAcidBonds = new SgroupBondHelper(
                    (Molecule) doc.getMainMoleculeGraph(),
                    context.getCommon(),
                    context.getTransformations().getTransformMatrix(),
                    context.getColors());
        }
    }

    public void prepareAromaticRingPainter(MoleculeGraph molgraph) {
        aromaticRingPainter = new AromaticRingPainter(
                molgraph,
                context.getCommon(),
                context.getScale(),
                context.getGpCalc(),
                context.getColors(),
                context.getFogCalculator());
    }

    public void paintAromaticRings(Graphics2D g) {
        // The ring scale is the painter scale relative to the default scale, divided by three; at
        // the default scale the rings get 1/3.
        aromaticRingPainter.paintRings(g, context.getScale() / MolPainterCommon.DEFAULT_PAINT_SCALE / 3);
    }

    public void paintAminoAcidBonds(Graphics2D g, Color highlightColor) {
        if (aminoAcidBonds == null) {
            return;
        }
        aminoAcidBonds.paint(g, context.getTransformations().getTransformMatrix(), highlightColor);
    }

    public void paintBonds(
            final Graphics2D graphics,
            final List<Object> objects,
            final MoleculeGraph graphUnion) {
        BondConfigurer configuration = new BondConfigurer(
                context.getScale(),
                context.getCommon(),
                context.getGpCalc(),
                context.getFontSettings(graphics),
                context.getColors(),
                context.getFogCalculator());
        // Only MolBond entries are painted, in list order. The index is passed on so the crossing
        // checks look only at bonds after it, which are drawn over this one.
        for (int i = 0; i < objects.size(); i++) {
            Object o = objects.get(i);
            if (o instanceof MolBond) {
                paintBond(graphics, configuration, objects, i, graphUnion);
            }
        }
    }

    private void paintBond(
            Graphics2D g,
            BondConfigurer configuration,
            List<Object> objs,
            int i,
            MoleculeGraph mol) {
        MolBond b = (MolBond) objs.get(i);
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        // A bond between two Sgroup atoms that is not bold and has no flag bits under the mask
        // 0x3f0 is offered to the helper first. When the helper accepts it, nothing is drawn here.
        if (a1 instanceof SgroupAtom && a2 instanceof SgroupAtom
                && !b.isBold() && (b.getFlags() & 0x3f0) <= 0) {
            if (aminoAcidBonds.registerSgroupBond(
                    (SgroupAtom) a1, (SgroupAtom) a2, b)) {
                return;
            }
        }
        DPoint3 p1 = new DPoint3(a1.getLocation());
        DPoint3 p2 = new DPoint3(a2.getLocation());
        calcGP(p1);
        calcGP(p2);
        Shape savedClip = null;
        // Recorded before any clipping, so the restore below also clears a clip that was only
        // added for this bond.
        boolean noClipBefore = g.getClip() == null;
        // Gaps at crossings are cut only for styles ordered below STICKS, for graphs under 300
        // bonds, and for bonds that are not between two Sgroup atoms.
        if (RenderingStyle.get(context.getCommon().getDispopts()).lt(RenderingStyle.STICKS)
                && mol.getBondCount() < 300 //TODO constant
                && !(a1 instanceof SgroupAtom && a2 instanceof SgroupAtom)) {
            savedClip = coverCrossingBonds(g, mol, objs, b, i, a1, a2, mol.indexOf(a1), mol.indexOf(a2));
        }
        BondRepresentation bondRepresentation = createBondRepresentation(b, configuration);
        if (bondRepresentation != null) {
            bondRepresentation.paint(g);
            // Decorators are drawn while the crossing clip is still set, so they get the same gaps
            // as the bond.
            paintBondDecorators(g, b, configuration);
            // Puts back the old clip, or null when there was none. On PDF graphics the transform
            // is reset first, which matches how the clip was installed.
            if (savedClip != null || (noClipBefore && g.getClip() != null)) {
                if(VectorGraphicsUtil.isPDFGraphics(g)) {
                    g.setTransform(new AffineTransform());
                }
                g.setClip(savedClip);
            }
        } else {
            // A bond with no representation is reported with 1-based atom numbers and stops
            // painting with a RuntimeException.
            System.err.println("Still using old bond painting between atoms "
                    + a1 + " (" + (1 + mol.indexOf(a1)) + ") and "
                    + a2 + " (" + (1 + mol.indexOf(a2)) + ") " + b.toString());
            throw new RuntimeException("Bond missing graphical representation between "
                    + a1 + " (" + (1 + mol.indexOf(a1)) + ") and "
                    + a2 + " (" + (1 + mol.indexOf(a2)) + ") " + b.toString());
        }
    }

    private void calcGP(DPoint3 p) {
        context.getTransformations().transform(p);
    }

    /**
     * Builds the clip for bond b. For each bond after index i in objs that has the same parent and
     * crosses b, an outline of that bond is subtracted from the clip, so b shows a gap where it
     * passes under it. Returns the clip in effect before, which is null if none was set or nothing
     * crossed.
     */
    private Shape coverCrossingBonds(Graphics2D g, MoleculeGraph umol, List<Object> objs, MolBond b, int i, MolAtom a1, MolAtom a2, int index1, int index2) {
        Area clip = null;
        Shape savedClip = null;
        double thickness = context.getLineThickness();
        // The outline width follows the crossing bond's type: 7, 4 or 2 line thicknesses for types
        // 3, 2 and 1. Any other type reuses the width of the previous crossing, which starts at 4.
        double w = 4 * thickness;
        for (int j = i + 1; j < objs.size(); j++) {
            if (objs.get(j) instanceof MolBond) {
                MolBond bb = (MolBond) objs.get(j);
                if (bb.getParent() == b.getParent()) {
                    DPoint3 p = crossing(umol, bb, a1, a2, index1, index2, null);
                    if (p != null) {
                        if (bb.getType() == 3) //TODO constant
                        {
                            w = 7 * thickness;
                        } else if (bb.getType() == 2) //TODO constant
                        {
                            w = 4 * thickness;
                        } else if (bb.getType() == 1) //TODO constant
                        {
                            w = 2 * thickness;
                        }
                        // The outline is built from transformed atom positions, while the crossing
                        // test above uses the atoms' own locations.
                        DPoint3[] P = DrawingUtil.getBondBounds(w,
                                context.getTransformations().transform(bb.getAtom1().getLocation()),
                                context.getTransformations().transform(bb.getAtom2().getLocation()));
                        // The six bound points form one closed shape: a curve from P[0] with
                        // control P[1] to P[2], a line to P[3], then a curve with control P[4] to
                        // P[5], closed back to P[0]. Each point is rounded to a whole unit.
                        GeneralPath polyline = new GeneralPath(GeneralPath.WIND_EVEN_ODD, P.length);
                        polyline.moveTo((float) Math.round(P[0].x), (float) Math.round(P[0].y));
                        polyline.quadTo((float) Math.round(P[1].x), (float) Math.round(P[1].y),
                                (float) Math.round(P[2].x), (float) Math.round(P[2].y));
                        polyline.lineTo((float) Math.round(P[3].x), (float) Math.round(P[3].y));
                        polyline.quadTo((float) Math.round(P[4].x), (float) Math.round(P[4].y),
                                (float) Math.round(P[5].x), (float) Math.round(P[5].y));
                        polyline.closePath();
                        Area area = new Area(polyline);
                        // The old clip is kept only once, at the first crossing, so that the
                        // caller can restore it. With no clip, a rectangle far larger than any
                        // drawing is used.
                        if (clip == null) {
                            savedClip = g.getClip();
                            if (g.getClip() != null) {
                                clip = new Area(g.getClip());
                            }
                            else {
                                clip = new Area(new Rectangle2D.Double(-1e7, -1e7, 2e7, 2e7));
                            }
                        }
                        clip.subtract(area);
                    }
                }
            }
        }
        if (clip != null) {
            // The combined clip is installed once, after all crossings are cut. On PDF graphics
            // the transform is reset to identity first.
            if(VectorGraphicsUtil.isPDFGraphics(g)) {
                g.setTransform(new AffineTransform());
            }
            g.setClip(clip);
        }
        return savedClip;
    }

    /**
     * Bonds that the ring painter reports as aromatic ring bonds use the aromatic factory method;
     * all other bonds use the general one. A null result makes paintBond throw.
     */
    private BondRepresentation createBondRepresentation(MolBond b, BondConfigurer configuration) {
        if (aromaticRingPainter.isRingBond(b)) {
            return BondRepresentationFactorySelector.createBondShapeForAromaticRingBond(b, configuration);
        } else {
            return BondRepresentationFactorySelector.createBondShape(b, configuration);
        }
    }

    private void paintBondDecorators(Graphics2D g, MolBond b, BondConfigurer configuration) {
        List<BondDecorator> decorators = BondDecoratorFactory.getDecoratorsFor(b);
        for (BondDecorator decorator : decorators) {
            decorator.decorateBond(b, configuration, g);
        }
    }

    /**
     * Tests whether bond b crosses bb, using model coordinates. Returns null when the bonds share
     * an atom, when an atom is not in umol, or when they do not cross.
     */
    public static DPoint3 crossing(MoleculeGraph umol, MolBond b, MolBond bb) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        int i1 = umol.indexOf(a1);
        int i2 = umol.indexOf(a2);
        return crossing(umol, bb, a1, a2, i1, i2, null);
    }

    /**
     * Finds t, the fraction along a1–a2 where the two lines meet, then checks that the point lies
     * strictly inside both segments. When scrcoords is given, its entries are looked up by atom
     * index and used in place of the atom locations.
     */
    private static DPoint3 crossing(MoleculeGraph umol, MolBond bb,
                                   MolAtom a1, MolAtom a2, int i1, int i2, DPoint3[] scrcoords) {
        MolAtom aa1 = bb.getAtom1();
        MolAtom aa2 = bb.getAtom2();
        // Bonds that share an atom always meet at that atom, so this is not counted as a crossing.
        if (a1 == aa1 || a1 == aa2 || a2 == aa1 || a2 == aa2) {
            return null;
        }
        int ii1 = umol.indexOf(aa1);
        int ii2 = umol.indexOf(aa2);
        if (i1 < 0 || i2 < 0 || ii1 < 0 || ii2 < 0) {
            return null;
        }

        DPoint3 p1, p2, q1, q2;
        if (scrcoords != null) {
            p1 = scrcoords[i1];
            p2 = scrcoords[i2];
            q1 = scrcoords[ii1];
            q2 = scrcoords[ii2];
        } else {
            p1 = a1.getLocation();
            p2 = a2.getLocation();
            q1 = aa1.getLocation();
            q2 = aa2.getLocation();
        }
        // The range check below measures the second segment along x, so a vertical second segment
        // is swapped with the first. If both segments are vertical, g becomes 0 and the result is
        // null.
        if (q2.x - q1.x == 0) {
            DPoint3 t1 = p1;
            DPoint3 t2 = p2;
            p1 = q1;
            p2 = q2;
            q1 = t1;
            q2 = t2;
        }
        // f and g are cross products. t = f/g is the fraction along p1–p2 where the lines meet,
        // and g == 0 means the lines are parallel. Example: p (0,0)-(2,2) and q (0,2)-(2,0) give f
        // = -4, g = -8 and t = 0.5.
        double f = (p1.y - q1.y) * (q2.x - q1.x) - (p1.x - q1.x) * (q2.y - q1.y),
                g = (p2.x - p1.x) * (q2.y - q1.y) - (p2.y - p1.y) * (q2.x - q1.x);
        if (g == 0) {
            return null;
        }
        double t = f / g, d = q2.x - q1.x;
        if (!(t > 0 && t < 1 && d != 0)) {
            return null;
        }
        // tt is the x offset of the meeting point from q1. After both signs are flipped when q
        // runs leftward, tt must lie strictly between 0 and d. In the example tt = 1 and d = 2,
        // which gives the point (1,1).
        double tt = p1.x - q1.x + t * (p2.x - p1.x);
        if (d < 0) {
            tt = -tt;
            d = -d;
        }
        if (!(tt > 0 && tt < d)) {
            return null;
        }
        // z is also interpolated along the first segment.
        return new DPoint3(p1.x + t * (p2.x - p1.x),
                p1.y + t * (p2.y - p1.y),
                p1.z + t * (p2.z - p1.z));
    }
}
