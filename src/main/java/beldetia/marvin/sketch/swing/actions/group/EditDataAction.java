/*
 * Opens the attach-data dialog on an existing DataSgroup. The selected data group goes to
 * AttachDataDialogFactoryImpl together with the panel, and the dialog it builds is opened at once.
 * The action is enabled only for a DataSgroup selection, and popups offer it only when the context
 * contains one.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.swing.AttachDataDialog;
import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.sketch.swing.modules.attachdatadialog.AttachDataDialogFactoryImpl;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.sgroup.DataSgroup;

import javax.swing.Action;

public class EditDataAction extends AbstractSelectionAction
        implements PopupActionProvider {

    public EditDataAction() {
    }

    public EditDataAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        // The cast assumes a DataSgroup, which isEnabledFor requires; the null and the constant 13
        // are passed through as they are.
        DialogFactory<AttachDataDialog> df =
                new AttachDataDialogFactoryImpl((DataSgroup) selection,
                        null, 13);
        df.setSketchPanel(getPanel());
        AttachDataDialog dialog = df.createDialog();
        dialog.open();
    }

    @Override
    protected Object getSelection() {
        return getSelectedDataSGroup();
    }

    @Override
    protected boolean isEnabledFor(Object o) {
        // A null object fails the instanceof test, so no selection means disabled.
        return o instanceof DataSgroup;
    }

    public Action createLocalInstance(Context context) {
        DataSgroup group = lookupDataSgroup(context);
        // Returns null instead of a fallback action when no data group is found, unlike
        // ContractSGroupAction, which returns the shared instance.
        return group != null ? createLocalInstance(group) : null;
    }

}
