/*
 * Menu action for one R-group number, or for a custom number entered by the user. The owning menu
 * code calls `setAtom` with the atom under edit, which recomputes enabled and selected state. When
 * triggered, it issues an AtomChangeCommand with an RgroupStrategy through the sketch panel.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.AtomChangeCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.RgroupStrategy;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * RGroup Action - represent an R-group of a Sketcher dialog.
 *
 */
class RGroupAction extends AbstractStateAction {
    /**
     * Sentinel R-group value: choosing this action prompts for the number instead of using a fixed
     * one.
     */
    static final int CUSTOM = Integer.MIN_VALUE;
    private static final ResourceBundle bundle =
        ResourceBundle.getBundle(RGroupAction.class.getName());

    /*
     * FIELDS.
     */

    private SketchPanel panel;
    private MolAtom atom;
    private final int value;

    /*
     * CONSTRUCTION.
     */

    public RGroupAction(SketchPanel editor, int rg) {
        this.panel = editor;
        this.value = rg;
        // `atom` is still null here, so `update` leaves the action disabled until `setAtom` is
        // called.
        init();
        update();
    }

    private void init() {
        if (value == CUSTOM) {
            putValue(NAME, "R...");
        } else if (value == 0) {
            putValue(NAME, "R");
        } else {
            // A fixed group number becomes the label, e.g. 3 gives "R3".
            putValue(NAME, "R"+value);
        }
    }

    /*
     * IMPLEMENTATION.
     */

    private boolean isEnabled(MolAtom atom) {
        // Enabled for an atom that is already an R-group, or when the editor would accept a
        // molecule holding a single atom of atno 134; lone-pair atoms and S-group atoms are
        // excluded in either case.
        return atom != null
            && (AbstractSketchAction.isRGroup(atom)
                || panel.getEditor().isAllowed
                (new Molecule(null, new MolAtom(134))))
            && !AbstractSketchAction.isLP(atom)
            && !(atom instanceof SgroupAtom);
    }

    void setAtom(MolAtom atom) {
        this.atom = atom;
        update();
    }

    private void update() {
        setEnabled(isEnabled(atom));
        // Checked only when the atom has atno 134 and its R-group number equals this action's
        // value; the `isEnabled()` check guarantees `atom` is non-null before it is dereferenced.
        setSelected(
            isEnabled() && atom.getAtno() == 134 &&
            atom.getRgroup() == value
        );
    }

    public void actionPerformed(ActionEvent event) {
        int number = value;
        if (value == CUSTOM) {
            Integer in = MenuUtil.showIntegerInputDialog
                (panel,
                 bundle.getString("custom.message"),
                 bundle.getString("title"), "R");
            // A canceled or unparsable entry ends the action without issuing any command.
            if (in == null) return;
            number = in;
        }
        DefaultRunnableSketchCommand cmd=new AtomChangeCommand(
            atom, number, new RgroupStrategy()
        );
        panel.execute(cmd);
    }
}
