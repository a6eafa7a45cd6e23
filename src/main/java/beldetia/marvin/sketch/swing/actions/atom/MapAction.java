/*
 * A radio menu entry that sets an atom's atom-map number: fixed entries apply their own number, 0
 * takes its label from the bundle, and the CUSTOM entry asks for a number in a dialog. setAtom
 * binds the atom and recomputes the state. actionPerformed runs an AtomChangeCommand with a
 * MapStrategy on the panel.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.AtomChangeCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.MapStrategy;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.Action;

class MapAction extends AbstractStateAction  {
    /**
     * Sentinel marking the entry that prompts for a number.
     */
    static final int CUSTOM = Integer.MIN_VALUE;

    private static final ResourceBundle bundle =  ResourceBundle.getBundle(MapAction.class.getName());

    private SketchPanel panel;
    private MolAtom atom;
    private int value;

    public MapAction(SketchPanel panel, int value) {
        this.panel = panel;
        this.value = value;
        setRadio(true);
        init();
        update();
    }

    private void init() {
        if (value == CUSTOM) {
            putValue(Action.NAME, "M...");
        } else if (value == 0) {
            putValue(Action.NAME, bundle.getString("noneLabel"));
        } else {
            // Other values label as M plus the number, so 3 gives "M3".
            putValue(Action.NAME, "M" + value);
        }
    }

    private void update() {
        // An atom that already has a positive map stays enabled even when isMappable is false, so
        // its map can still be changed.
        setEnabled(atom != null && (atom.isMappable() || atom.getAtomMap() > 0));
        // The CUSTOM entry would be selected only for a map equal to Integer.MIN_VALUE.
        setSelected(isEnabled() && atom.getAtomMap() == value);
    }

    void setAtom(MolAtom atom) {
        this.atom = atom;
        update();
    }

    public void actionPerformed(ActionEvent ignored) {
        int number = value;
        if (value == CUSTOM) {
            Integer result = MenuUtil.showIntegerInputDialog(panel, bundle.getString("custom.message"),
                    bundle.getString("title"),
                    "M");
            // A null result leaves the atom unchanged.
            if (result == null) {
                return;
            } else {
                number = result;
            }
        }
        DefaultRunnableSketchCommand cmd = new AtomChangeCommand(atom,
                number, new MapStrategy());
        panel.execute(cmd);
    }
}
