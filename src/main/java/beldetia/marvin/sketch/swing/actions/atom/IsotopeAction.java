/*
 * A radio menu entry for one isotope choice of an atom. update marks it selected when the atom's
 * mass number and special-symbol preference both match the stored value, and actionPerformed
 * applies that value through an AtomChangeCommand with an IsotopeStrategy.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.AtomChangeCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.IsotopeStrategy;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;

class IsotopeAction extends AbstractStateAction {

    private SketchPanel panel;
    /**
     * Mass number, possibly combined with bit 0x1000; the whole value, flag included, goes to the
     * command.
     */
    private int isotope;
    private MolAtom atom;


    public IsotopeAction(SketchPanel panel, MolAtom atom, String name, int isotope) {
        super(name);
        this.panel = panel;
        this.isotope = isotope;
        setRadio(true);
        // Assigned before update because update reads the atom.
        this.atom = atom;
        update();
    }

    private void update() {
        setEnabled(AbstractSketchAction.isNormalAtom(atom));
        // Read regardless of the enabled state, so the atom must not be null here.
        int massNo = atom.getMassno();
        // bit 0x1000 marks the preferred special isotope symbol
        boolean spec1 = (this.isotope & 0x1000) != 0;
        boolean spec2 = atom.isSpecIsotopeSymbolPreferred();
        // Example: a stored 0x1000 | 2 matches an atom with mass number 2 only if it prefers the
        // special symbol; a plain 2 needs that preference off.
        setSelected(isEnabled() && massNo == (this.isotope & ~0x1000) && spec1 == spec2);
    }

    void setAtom(MolAtom atom) {
        this.atom = atom;
        update();
    }

    public void actionPerformed(ActionEvent e) {
        DefaultRunnableSketchCommand cmd = new AtomChangeCommand(atom, this.isotope, new IsotopeStrategy());
        panel.execute(cmd);
    }
}
