package beldetia.marvin.sketch.command.alignment;

import beldetia.struc.MolBond;

/**
 * This non-modifying command turns a molecule so that one of the bond becomes
 * the most vertical one.
 */
public class VerticallyAlignBondCommand extends AbstractAlignBondCommand {

	public VerticallyAlignBondCommand(MolBond bond) {
		super(bond);
	}

    @Override
    protected double detrminePhiForDirection(double deltaX, double deltaY) {
        double cf;
        double sf;
        // The vector is turned to point along +y, so the fragment turns by at most a quarter turn.
        // Example: (1, -1) gives atan2(-1, 1) = -pi/4.
        if (deltaY > 0) {
            cf = deltaY;
            sf = deltaX;
        }
        else {
            cf = -deltaY;
            sf = -deltaX;
        }
        return Math.atan2(sf, cf);
    }

}
