/*
 * Marks the bonds that leave a link node toward its outer atoms. isApplicableTo checks each end of
 * the bond against that atom's two outer-atom entries, and decorateBond draws a short line across
 * the bond at its middle, turned with it.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Crosses the outer bonds of a link node with a bracket line: the part between the brackets is
 * repeated.
 */
class LinkNodeDecorator extends AbstractBondDecorator {

    @Override
    public boolean isApplicableTo(MolBond bond) {
        return isOuterBond(bond.getAtom1(), bond) || isOuterBond(bond.getAtom2(), bond);
    }

    private static boolean isOuterBond(MolAtom atom, MolBond bond) {
        if (!atom.isLinkNode()) {
            return false;
        }
        for (int i = 0; i < 2; i++) {
            int outer = atom.getLinkNodeOuterAtom(i);
            // The outer-atom entry is used as an index into the atom's own bond list, so negative
            // or too-large values are skipped and match no bond.
            if (outer >= 0 && outer < atom.getBondCount() && atom.getBond(outer) == bond) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void decorateBond(MolBond bond, BondConfigurer config, Graphics2D graphics) {
        Point2D[] ends = config.getEndingPoints(bond);
        double half = config.getGraphicalBondLength() / 4;
        Graphics2D g = (Graphics2D) graphics.create();
        g.setColor(getPaintingColorForDecorator(bond, config));
        g.setStroke(new BasicStroke(config.getLineWidth(bond), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g.draw(getTransformedShapeToHalfWayOnLine(new Line2D.Double(0, -half, 0, half), ends[0], ends[1]));
        g.dispose();
    }
}
