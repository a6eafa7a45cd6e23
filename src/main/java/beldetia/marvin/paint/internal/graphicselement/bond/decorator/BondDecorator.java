package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.Graphics2D;

/**
 * Draws a mark on a painted bond (reacting centre, link node, ligand order ...).
 */
public interface BondDecorator {

    boolean isApplicableTo(MolBond bond);

    /**
     * The implementations shown draw on a copy of the graphics and dispose it, so the caller's
     * colour and stroke stay as they were.
     */
    void decorateBond(MolBond bond, BondConfigurer config, Graphics2D graphics);
}
