/*
 * Wraps AtomEnhancedStereoListAction in a submenu. As an action factory it offers two variants
 * that differ in how many numbered group items the list shows per flag.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.uif.module.ActionFactory;

import javax.swing.Action;

/**
 * Meta action creating a submenu with AtomEnhancedStereoListAction.
 *
 */
public class AtomEnhancedStereoAction extends CustomMenuAction implements ActionFactory {

    private static final String ID_0 = "atomEnhancedStereo2";
    private static final String ID = "atomEnhancedStereo";

    public AtomEnhancedStereoAction() {
        super(new AtomEnhancedStereoListAction());
    }

    public AtomEnhancedStereoAction(String id, int itemCount) {
        super(new AtomEnhancedStereoListAction(itemCount));
        putValue(ACTION_COMMAND_KEY, id);
    }

    @Override
    public Action[] createActions() {
        // Command key "atomEnhancedStereo" gets two numbered items per flag, while
        // "atomEnhancedStereo2" gets none.
        return new Action[] {
            new AtomEnhancedStereoAction(ID, 2),
            new AtomEnhancedStereoAction(ID_0, 0),
        };
    }
}
