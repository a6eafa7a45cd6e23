/*
 * Action that serves as a dynamic submenu listing the panel's toolbars; triggering it directly
 * does nothing. Each call to getMenuItems builds fresh per-toolbar actions. Each item is named
 * after its toolbar and starts selected when that toolbar is visible, and choosing one flips that
 * toolbar's visibility on the panel.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Shows a submenu with the toolbars of the sketch panel.
 */
public class ToolbarsAction extends AbstractSketchAction implements DynamicMenuProvider {

    private static final long serialVersionUID = 8403291029880961463L;


    /**
     * Creates a new instance of ToolbarsAction
     */
    public ToolbarsAction() {
    }

    /**
     * Creates a new instance of ToolbarsAction.
     */
    public ToolbarsAction(SketchPanel sketchPanel) {
        super(sketchPanel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    @Override
    public Action[] getMenuItems() {
        // Without a panel the submenu is empty: zero toolbar IDs give a zero-length result array.
        String toolbarIDs[] = getPanel() == null ? new String[0] : getPanel().getToolbarIDs();
        Action[] result = new Action[toolbarIDs.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Delegate(getPanel(), toolbarIDs[i]);
        }
        return result;
    }


    private static class Delegate extends AbstractAction {

        private static final long serialVersionUID = 7744232750989470146L;

        private SketchPanel panel;
        private String toolbarID;

        public Delegate(SketchPanel editor, String id) {
            super(editor.getToolbar(id).getName());
            this.panel = editor;
            this.toolbarID = id;
            AbstractExtendedAction.setRadio(this, false);
            // The selected state is a snapshot taken at creation and is refreshed only when
            // getMenuItems builds the items again.
            AbstractExtendedAction.setSelected(this, editor.isToolbarVisible(id));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Visibility is read again at trigger time instead of relying on the creation-time
            // snapshot.
            panel.setToolbarVisible(toolbarID, !panel.isToolbarVisible(toolbarID));
        }
    }
}
