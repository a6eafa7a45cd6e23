/*
 * A radio-style menu entry that sets an atom's enhanced stereo value through an AtomChangeCommand
 * with an EnhancedStereoStrategy. The constructor names the entry and precomputes the packed value
 * it writes; custom entries leave that value null and ask for a group number when invoked. setAtom
 * binds the target atom, and update compares the packed value with one rebuilt from the atom's
 * stereo group type and number to decide selection.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.AtomChangeCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.EnhancedStereoStrategy;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.util.Utils;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.Action;

class EnhancedStereoAction extends AbstractStateAction {

    private static final ResourceBundle bundle =  ResourceBundle.getBundle(EnhancedStereoAction.class.getName());
    private SketchPanel panel;
    private MolAtom atom;
    /**
     * Packed value to apply, with the group type in the low bits and the group number shifted left
     * by 16; null marks a custom entry.
     */
    private Integer stereo;
    private int flag;


    public EnhancedStereoAction(SketchPanel panel, int flag, int index) {
        this.panel = panel;
        this.flag = flag;
        init(flag, index);
        update();
    }

    // flag: 0 = off, 1 = absolute, 2 = OR group, 3 = AND group; index -1 asks for a custom group number
    private void init(int flag, int index) {
        this.flag = flag;
        // Flags 0 and 1 ignore the index; a flag outside 0 to 3 matches no branch, leaving the
        // name unset and stereo null.
        if (flag == 0) {
            putValue(Action.NAME, Utils.getString(bundle, "none.name" , "Off"));
            stereo = flag;
        } else if (flag == 2 && index != -1) {
            // Numbered OR entry: index 2 packs as 2 | (2 << 16) = 131074.
            putValue(Action.NAME, Utils.getString(bundle, "or.name" , "OR") +  index);
            stereo = convert(index);
        } else if (flag == 2 && index == -1) {
            // Left null so actionPerformed shows the dialog.
            putValue(Action.NAME, Utils.getString(bundle, "custom.or.name" , "OR..."));
            stereo = null;
        } else if (flag == 1) {
            putValue(Action.NAME, Utils.getString(bundle, "absolute.name" , "Absolute"));
            stereo = flag;
        } else if (flag == 3 && index != -1) {
            putValue(Action.NAME, Utils.getString(bundle, "and.name" , "AND") +  index);
            stereo = convert(index);
        } else if (flag == 3 && index == -1) {
            putValue(Action.NAME, Utils.getString(bundle, "custom.and.name" , "AND..."));
            stereo = null;
        }
    }

    public void actionPerformed(ActionEvent e) {
        // A null stored value sends the entry to the dialog; convert packs the answer with this
        // entry's flag and keeps a cancelled null as null.
        Integer value = stereo;
        if (value == null) {
            value = convert(showCustomDialog());
        }
        // Nothing runs when no value was obtained.
        if (value != null) {
            DefaultRunnableSketchCommand cmd = new AtomChangeCommand(atom,
                    value, new EnhancedStereoStrategy());
            panel.execute(cmd);
        }
    }


    void setAtom(MolAtom atom) {
        this.atom = atom;
        update();
    }

    private Integer showCustomDialog() {
        String key;
        String prefix;
        String title;

        // Any flag other than 2 uses the AND message, title and prefix.
        if (flag == 2) {
            key = "custom.or.message";
            prefix = "OR";
            title = "or.title";
        } else {
            key = "custom.and.message";
            prefix = "AND";
            title = "and.title";
        }
        return MenuUtil.showIntegerInputDialog(panel,
                bundle.getString(key),
                bundle.getString(title),
                prefix);
    }

    private Integer convert(Integer input) {
        // Example: flag 3 with input 5 gives 3 | (5 << 16) = 327683.
        return input == null ? null :  Integer.valueOf(flag|(input.intValue() << 16));
    }


    private Integer getStereo() {
        int result  = atom.getStereoGroupType();
        if (result == 2 || result == 3) {
            int number = atom.getStereoGroupNumber();
            // Numbers above 0x7fff yield null, so no entry matches, and the shift below stays
            // clear of the sign bit.
            if (number > 0x7fff) {
                return null;
            }
            // Only types 2 and 3 carry a number; other types come back bare, matching entries
            // built for flags 0 and 1.
            result |=  number << 16;
        }
        return result;
    }

    private void update() {
        setEnabled(AbstractSketchAction.isNormalAtom(atom));
        // Custom entries, whose stereo is null, are never shown as selected.
        setSelected(isEnabled() && stereo != null && stereo.equals(getStereo()));
    }
}
