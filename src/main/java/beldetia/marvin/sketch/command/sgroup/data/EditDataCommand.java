/*
 * Applies a DataSgroupState to an existing data sgroup and historizes the edit.
 */
package beldetia.marvin.sketch.command.sgroup.data;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.DataSgroupState;
import beldetia.struc.DPoint3;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

public class EditDataCommand extends AbstractDataSgroupModifierCommand {
    
    private final DataSgroup dataSgroup;
    private final int commandType;

    public EditDataCommand(final DataSgroupState state, final DataSgroup dataSgroup, final int commandType) {
        super(state);
        this.dataSgroup = dataSgroup;
        this.commandType = commandType;
    }

    @Override
    public void execute(final EditorContext context) {
        final boolean groupChanged = modifyDataSgroup(dataSgroup);
        // The label is moved to the centre of the parent sgroup's graph only when something
        // changed, the data is detached and absolutely placed, the command type is 32, and the
        // sgroup has a parent sgroup but no atoms of its own.
        if (groupChanged && dataSgroup.isDataDetached() && (commandType == 32) && (dataSgroup.getParentSgroup() != null) && (dataSgroup.getAtomCount() == 0) && dataSgroup.isAbsolutePlacement()) {
            DPoint3 origPosition = dataSgroup.getAbsoluteXY();
            final Sgroup parent = dataSgroup.getParentSgroup();
            final SelectionMolecule sgraph = parent.getSgroupGraph();
            origPosition = sgraph.calcCenter();
            dataSgroup.setAbsoluteXY(origPosition);
        }
        context.unselect();
        isChemicalChange = false;
        doHistorize(context);
    }

}
