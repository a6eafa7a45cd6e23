package beldetia.marvin.sketch.command.alignment;

import beldetia.struc.MolBond;

/**
 * This is a non-modifying alignment command, which turns the fragment to the
 * bond to horizontal.
 */
public class HorizontallyAlignBondCommand extends AbstractAlignBondCommand {

	public HorizontallyAlignBondCommand(MolBond bond) {
		super(bond);
	}

    @Override
    protected double detrminePhiForDirection(double deltaX, double deltaY) {
        double cf;
        double sf;
        // The vector is turned to point along +x before taking the angle, so the result stays in
        // [-pi/2, pi/2] and the fragment turns by the smaller angle. Example: (-1, 1) gives
        // atan2(1, 1) = pi/4.
        if (deltaX > 0) {
            cf = deltaX;
            sf = -deltaY;
        }
        else {
            cf = -deltaX;
            sf = deltaY;
        }
        return Math.atan2(sf, cf);
    }

}
