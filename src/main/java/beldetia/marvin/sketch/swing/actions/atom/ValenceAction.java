/*
 * Radio action for one valence value, a "none" entry, or a custom valence typed into a dialog.
 * `setAtom` binds it to the atom under edit and recomputes enabled and selected state. When
 * triggered, it issues an AtomChangeCommand with a ValenceStrategy through the sketch panel, but
 * only if the new value differs from the atom's current valence property.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.AtomChangeCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.ValenceStrategy;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Valence Action Class.
 *
 */
public class ValenceAction extends AbstractStateAction {
    private static final ResourceBundle bundle =
        ResourceBundle.getBundle(ValenceAction.class.getName());

    /*
     * FIELDS.
     */

    private SketchPanel panel;
    private MolAtom atom;
    /**
     * `Integer.MAX_VALUE` marks the custom entry that prompts for a number, and -1 marks the
     * "none" entry.
     */
    private int valence;

    /*
     * CONSTRUCTION.
     */

    public ValenceAction(SketchPanel editor, int valence) {
        this.panel = editor;
        this.valence = valence;
        setRadio(true);
        init();
        // `atom` is still null here, so `update` leaves the action disabled.
        update();
    }

    private void init() {
        if (valence == Integer.MAX_VALUE) {
            putValue(NAME, "Valence...");
        } else if (valence == -1) {
            putValue(NAME, bundle.getString("noneLabel"));
        } else {
            putValue(NAME, ""+valence);
        }
    }

    /*
     * IMPLEMENTATION.
     */

    private void update() {
        setEnabled(AbstractSketchAction.isNormalAtom(atom));
        // The null check keeps `getValenceProp` from being called when the atom is missing; the
        // action is selected when the atom's valence property equals this entry's value.
        setSelected(isEnabled() && atom != null
            && atom.getValenceProp() == valence);
    }

    void setAtom(MolAtom atom) {
        this.atom = atom;
        update();
    }

    public void actionPerformed(ActionEvent ignored) {
        int newValence = valence;
        if (valence == Integer.MAX_VALUE) {
            // No prefix is passed, so the entry must be a bare integer; cancel or bad input
            // returns null and ends the action.
            Integer result=MenuUtil.showIntegerInputDialog(panel,
                bundle.getString("message"),
                bundle.getString("title"));
            if (result == null) return;
            newValence = result.intValue();
        }
        // Skips the command when the valence would not change, so choosing the already-selected
        // entry does nothing.
        if (atom.getValenceProp() != newValence) {
            DefaultRunnableSketchCommand command = new AtomChangeCommand(atom, newValence,
                new ValenceStrategy());
            panel.execute(command);
        }
    }
}
