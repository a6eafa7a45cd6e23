/*
 * A radio menu entry that sets the maximum repetition count of a link node. update enables it for
 * atoms passing isEnabledFor and selects it when getMaxRepetitions equals the stored value.
 * actionPerformed sends the value through an AtomChangeCommand whose strategy wraps
 * LinkNodeMinMaxStrategy.MaxStrategy in a LinkNodeRepetitionStrategy.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.AtomChangeCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.LinkNodeMinMaxStrategy;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.LinkNodeRepetitionStrategy;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;

class LinkNodeAction extends AbstractStateAction {

    private SketchPanel panel;
    private int value;
    private MolAtom atom;
    /**
     * When true the command gets a null atom instead of the bound one.
     */
    private boolean middleAtom;


    public LinkNodeAction(SketchPanel panel, String name, MolAtom atom, boolean middleAtom, int value) {
        super(name);
        this.panel = panel;
        this.value = value;
        this.atom = atom;
        this.middleAtom = middleAtom;
        setRadio(true);
        update();
    }
    private void update() {
        setEnabled(isEnabledFor(atom));
        // getMaxRepetitions is reached only when enabled, which already required a non-null atom.
        setSelected(isEnabled() && atom.getMaxRepetitions() == value);
    }

    static boolean isEnabledFor(MolAtom atom) {
        // Requires two or more bonds, so an atom with one bond is disabled, and excludes lone
        // pairs.
        return atom != null && atom.getBondCount() != 0 && !AbstractSketchAction.isLP(atom) && atom.getBondCount() >= 2;
    }


    public void actionPerformed(ActionEvent e) {
        // A middle atom passes null as the target; otherwise the bound atom is used.
        MolAtom target = middleAtom ? null : atom;
        DefaultRunnableSketchCommand cmd = new AtomChangeCommand(target,
                this.value,
                new LinkNodeRepetitionStrategy( new LinkNodeMinMaxStrategy.MaxStrategy()));
        panel.execute(cmd);
    }
}
