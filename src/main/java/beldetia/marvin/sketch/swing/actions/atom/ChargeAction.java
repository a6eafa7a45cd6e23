/*
 * A radio menu entry that sets an atom's charge to a fixed value or, when built with
 * Integer.MAX_VALUE, asks the user for one. setAtom binds the target atom and refreshes the
 * enabled and selected state. actionPerformed builds an AtomChangeCommand with a ChargeStrategy
 * and runs it on the panel.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.AtomChangeCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.ChargeStrategy;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class ChargeAction extends AbstractStateAction {
    private static final ResourceBundle bundle =  ResourceBundle.getBundle(ChargeAction.class.getName());
    private SketchPanel panel;
    private MolAtom atom;
    /**
     * Charge to apply; Integer.MAX_VALUE marks the custom entry.
     */
    private int charge;


    ChargeAction(SketchPanel panel, int charge) {
        super(createName(charge));
        this.panel = panel;
        this.charge = charge;
        setRadio(true);
        update();
    }

    private static String createName(int charge) {
        if (charge ==  Integer.MAX_VALUE) {
            try {
                return bundle.getString("custom.label");
            } catch (MissingResourceException e) {
                return "Custom...";
            }
        }
        // Positive values get an explicit plus sign: 2 becomes "+2", while 0 stays "0" and -1
        // stays "-1".
        String prefix =  charge > 0 ? "+" : "";
        return   prefix + Integer.toString(charge);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int value = charge;
        if (charge == Integer.MAX_VALUE) {
            Integer c = MenuUtil.showIntegerInputDialog(panel,
                    bundle.getString("message"),
                    bundle.getString("title"));
            // A null result means the dialog was abandoned, so nothing is executed.
            if (c == null) {
                return;
            }
            // The action stays the custom entry, so later invocations ask for a value again.
            value = c.intValue();

        }
        DefaultRunnableSketchCommand cmd = new AtomChangeCommand(atom, value, new ChargeStrategy());
        panel.execute(cmd);
    }

    void setAtom(MolAtom atom) {
        this.atom = atom;
        update();
    }

    private void update() {
        // Disabled whenever isNormalAtom rejects the bound atom.
        setEnabled(AbstractSketchAction.isNormalAtom(atom));
        // Selection uses hasSameCharge against the stored value, so the custom entry is tested
        // against Integer.MAX_VALUE.
        setSelected(isEnabled() && atom != null &&  atom.hasSameCharge(charge));
    }

}
