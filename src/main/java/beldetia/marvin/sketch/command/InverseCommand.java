/*
 * Inverts the current selection while holding the molecule's lock, then records history. When a
 * panel is given, the user is first asked to pick the inversion center, and invertSelection is
 * told the center is arbitrary; without a panel the arbitrary flag is false.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import javax.swing.JOptionPane;

public class InverseCommand extends DefaultRunnableSketchCommand {

    private final SketchPanel panel;

    public InverseCommand(SketchPanel panel) {
        this.panel = panel;
    }

    @Override
    public void execute(EditorContext context) {
        boolean arbitrary = panel != null;
        if (arbitrary) {
            JOptionPane.showMessageDialog(panel, "Please select the center of the inversion.");
        }
        Molecule mol = context.getContainedMolecule();
        synchronized (mol.getLock()) {
            context.invertSelection(arbitrary);
        }
        doHistorize(context);
    }
}
