/*
 * Merges brackets by executing a MergeBracketCommand, which is built with no arguments. Enablement
 * is recomputed from SgroupUtilShadow.isBracketMergePossible on the editor context whenever a
 * sketch change event of type 0 arrives. Popups get the shared instance only while it is enabled.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.sgroup.bracket.MergeBracketCommand;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class MergeBracketsAction extends AbstractContextAction
        implements PopupActionProvider {

    public MergeBracketsAction() {
    }

    public MergeBracketsAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    public void stateChanged(SketchChangeEvent e) {
        // Events of any other type leave the enabled state unchanged.
        if (e.getType() == 0) {
            setEnabled(SgroupUtilShadow.isBracketMergePossible(getEditor()
                    .getContext()));
        }
    }

    public void actionPerformed(ActionEvent e) {
        DefaultRunnableSketchCommand cmd = new MergeBracketCommand();
        getPanel().execute(cmd);
    }

    public Action createLocalInstance(Context ignored) {
        // The popup context is ignored; the menu entry depends only on the last computed enabled
        // state.
        return isEnabled() ? this : null;
    }

}
