/*
 * Finishes a new multicenter group by adding its central atom, then returns a worker that fires a
 * change event and passes selection mode -1, and the command clears its chemical-change flag.
 */
package beldetia.marvin.sketch.command.sgroup.multicenter;

import beldetia.marvin.sketch.command.SketchCommandWorker;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * @see CreateMulticenterBondCommand
 */
public class AddMulticenterCommand extends AbstractMulticenterCommand {
    
    @Override
    SketchCommandWorker doCommandSpecificAction(final MulticenterSgroup sg) {
        sg.addCentralAtom();
        // The command clears isChemicalChange here, after adding the central atom, so it does not
        // report a chemical change.
        isChemicalChange = false;
        final SketchCommandWorker worker = new SketchCommandWorker();
        worker.setSelectionMode(-1);
        worker.setFireChangeEvent();
        return worker;
    }
    
}
