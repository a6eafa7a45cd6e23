/*
 * Opens the analysis-box editing dialog by running a dialog command on the panel, with the panel's
 * window as the owner. The action reports itself as always enabled, so the popup entry decides
 * whether it is shown.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.command.ShowEditAnalysisBoxDialogCommand;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.graphics.MAnalysisBox;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.SwingUtilities;

public class EditAnalysisBoxAction extends AbstractSketchAction implements PopupActionProvider {

    @Override
    public void actionPerformed(ActionEvent e) {
        Window window = SwingUtilities.getWindowAncestor(getPanel());
        getPanel().execute(new ShowEditAnalysisBoxDialogCommand(getPanel(), window));
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Action createLocalInstance(Context context) {
        // The entry appears only when the popup context holds an MAnalysisBox, and this shared
        // instance is returned without a copy.
        return context.lookup(MAnalysisBox.class) == null ? null : this;
    }

}
