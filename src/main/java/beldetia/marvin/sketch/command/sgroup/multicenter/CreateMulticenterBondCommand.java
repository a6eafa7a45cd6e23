/*
 * Finishes a new multicenter group by having GroupUtil add a Markush bond to it, and returns a
 * default worker.
 */
package beldetia.marvin.sketch.command.sgroup.multicenter;

import beldetia.marvin.sketch.GroupUtil;
import beldetia.marvin.sketch.command.SketchCommandWorker;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * @see AddMulticenterCommand
 */
public class CreateMulticenterBondCommand extends AbstractMulticenterCommand {
    
    @Override
    SketchCommandWorker doCommandSpecificAction(final MulticenterSgroup sg) {
        GroupUtil.addMarkushBond(sg);
        return new SketchCommandWorker();
    }
    
}
