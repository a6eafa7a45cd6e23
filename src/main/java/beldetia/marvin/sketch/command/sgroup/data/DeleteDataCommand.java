/*
 * Removes the given data sgroups by ungrouping each one from the contained molecule. It then
 * clears the context's data-sgroup object, pointed sgroups and selection before historizing.
 */
package beldetia.marvin.sketch.command.sgroup.data;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;

public class DeleteDataCommand extends DefaultRunnableSketchCommand {

    private final DataSgroup[] sgroups;

    public DeleteDataCommand(final DataSgroup[] sgroups) {
        this.sgroups = sgroups;
    }

    @Override
    public void execute(final EditorContext context) {
        for (final DataSgroup sgroup : sgroups) {
            SgroupUtilShadow.ungroupSgroup(sgroup, context.getContainedMolecule());
        }
        // Clearing these leaves the context with no reference to the sgroups just removed.
        context.setDataSgroupObject(null);
        context.setPointedSgroups(new ArrayList<>());
        context.unselect();
        isChemicalChange = false;
        doHistorize(context);
    }

}
