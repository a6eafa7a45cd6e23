/*
 * Contract for a dialog that creates, selects or edits an Sgroup: a caller sets the type, mode,
 * sgroup and disabled groups, then calls showDialog.
 */
package beldetia.marvin.sketch.swing.modules.sgroup;

import beldetia.marvin.sketch.swing.ObservableDialog;
import beldetia.struc.Sgroup;

import java.util.List;

public interface GroupCreationDialog extends ObservableDialog {
    /**
     * The mode values that setMode accepts.
     */
    public static final String MODE_CREATE = "create";
    public static final String MODE_SELECTION = "selection";
    public static final String MODE_EDIT = "edit";

    public void setGroupType(int groupType);

    public void setMode(String mode);

    public void showDialog();

    public void setSgroup(Sgroup sgroup);

    public void validateOnCreation(boolean validate);

    public void setDisabledGroup(List<String> disabledGroups);

}
