/*
 * Builds one label per bond in an insertion-ordered map. E/Z labels go in first, and bond lengths
 * are then appended to them or added alone, so a bond can read "(Z) 1.33". Each label is drawn on
 * a copy of the graphics in the small font and foreground colour. It is centred on a point offset
 * perpendicular to the bond's midpoint by twice the bond spacing times the scale.
 */
package beldetia.marvin.paint.internal.bond;

import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Paints the labels of bonds when they are switched on: the E/Z label of stereo double bonds and
 * the bond length in angstroms. A label is centred beside the middle of its bond.
 */
public class BondLabelPainter {

    private final BondPainterContext context;

    public BondLabelPainter(BondPainterContext context) {
        this.context = context;
    }

    public void paintBondLabels(Graphics2D graphics, MoleculeGraph moleculeGraph) {
        MolPainterCommon common = context.getCommon();
        // && binds tighter than ||, so this returns when there is no molecule, the molecule is
        // empty, or both switches are off.
        if (moleculeGraph == null || moleculeGraph.isEmpty() || !common.isEzVisible() && !common.isBondLengthVisible()) {
            return;
        }
        // Holds one entry per bond. E/Z bonds come in descriptor order, followed by the remaining
        // bonds in bond array order.
        Map<MolBond, String> labels = new LinkedHashMap<>();
        if (common.isEzVisible()) {
            collectEZLabels(moleculeGraph, labels);
        }
        if (common.isBondLengthVisible()) {
            for (MolBond bond : moleculeGraph.getBondArray()) {
                // Measured between the stored atom coordinates, not the screen points. The US
                // locale keeps the decimal point, so 1.3342 becomes "1.33".
                double length = bond.getAtom1().getLocation().distance(bond.getAtom2().getLocation());
                String text = String.format(Locale.US, "%.2f", length);
                // If the bond already has an E/Z label, the length follows it after a space.
                // Otherwise the length becomes the whole label.
                labels.merge(bond, text, (ez, len) -> ez + " " + len);
            }
        }
        // A copy, so the font and colour set here do not reach the caller's graphics.
        Graphics2D g = (Graphics2D) graphics.create();
        Font font = context.getFontSettings(g).getSmallFont();
        g.setFont(font);
        g.setColor(context.getColors().getForeground());
        // For example, a bond spacing of 0.2 at scale 25 places labels 2 * 0.2 * 25 = 10 pixels
        // from the bond.
        double distance = 2 * context.getCommon().getBondSpacing() * context.getScale();
        for (Map.Entry<MolBond, String> label : labels.entrySet()) {
            paintLabel(g, label.getKey(), label.getValue(), distance);
        }
        g.dispose();
    }

    private static void collectEZLabels(MoleculeGraph moleculeGraph, Map<MolBond, String> labels) {
        for (CIPStereoDescriptorIface descriptor : CIPStereoCalculator.calculateCIPStereoDescriptors(
                moleculeGraph, EnumSet.of(CIPType.CISTRANS), true)) {
            CIPStereoDescriptorIface.CIPValue value = descriptor.getStereoValue();
            StereoActivePart[] parts = descriptor.getStereoActiveParts();
            // Only E and Z get a label. The first two stereo-active parts are taken as the double
            // bond's atoms.
            if ((value == CisTransStereoIUPACValue.E || value == CisTransStereoIUPACValue.Z) && parts.length >= 2) {
                MolBond bond = findBond(parts[0].getStereoActiveRef(), parts[1].getStereoActiveRef());
                if (bond != null) {
                    labels.put(bond, "(" + value + ")");
                }
            }
        }
    }

    /**
     * Returns null for a null atom or for atoms that are not bonded, and the E/Z value is then
     * dropped.
     */
    private static MolBond findBond(MolAtom a1, MolAtom a2) {
        if (a1 == null || a2 == null) {
            return null;
        }
        for (int i = 0; i < a1.getBondCount(); i++) {
            if (a1.getBond(i).getOtherAtom(a1) == a2) {
                return a1.getBond(i);
            }
        }
        return null;
    }

    /** Paints the text centred at the given distance left of the middle of the bond. */
    private void paintLabel(Graphics2D g, MolBond bond, String text, double distance) {
        Point2D p1 = context.getTransformations().transform(new DPoint3(bond.getAtom1().getLocation()));
        Point2D p2 = context.getTransformations().transform(new DPoint3(bond.getAtom2().getLocation()));
        double dx = p2.getX() - p1.getX();
        double dy = p2.getY() - p1.getY();
        double length = Math.hypot(dx, dy);
        // Unit normal (dy, -dx) / length. For example, p1 (0, 0) and p2 (10, 0) give (0, -1), and
        // with distance 10 the centre is (5, -10). A zero-length bond also falls back to (0, -1).
        double nx = length > 0 ? dy / length : 0;
        double ny = length > 0 ? -dx / length : -1;
        double cx = (p1.getX() + p2.getX()) / 2 + nx * distance;
        double cy = (p1.getY() + p2.getY()) / 2 + ny * distance;
        // getY is minus the ascent, so subtracting it and half the height centres the text
        // vertically on cy.
        Rectangle2D bounds = g.getFontMetrics().getStringBounds(text, g);
        g.drawString(text, (float) (cx - bounds.getWidth() / 2), (float) (cy - bounds.getY() - bounds.getHeight() / 2));
    }
}
