package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * Marks double bonds whose stereo (cis/trans) configuration counts in a query, those with the
 * stereo care flag, with a small ring in their middle.
 */
class StereoCenterDecoration extends AbstractBondDecorator {

    @Override
    public boolean isApplicableTo(MolBond bond) {
        // Only double bonds with the STEREO2_CARE flag set; other flags are ignored.
        return bond.getType() == MolBond.DOUBLE && (bond.getFlags() & MolBond.STEREO2_CARE) != 0;
    }

    @Override
    public void decorateBond(MolBond bond, BondConfigurer config, Graphics2D graphics) {
        Point2D[] ends = config.getEndingPoints(bond);
        // The radius is one line spacing, so the ring is two spacings wide across the bond.
        double r = config.getLineSpacing();
        Graphics2D g = (Graphics2D) graphics.create();
        g.setColor(getPaintingColorForDecorator(bond, config));
        g.setStroke(new BasicStroke(config.getLineWidth(bond)));
        g.draw(getTransformedShapeToHalfWayOnLine(new Ellipse2D.Double(-r, -r, 2 * r, 2 * r), ends[0], ends[1]));
        g.dispose();
    }
}
