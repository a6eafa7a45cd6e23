package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.BondsFromCoords;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog that regenerates the bonds of a cell from the atom coordinates. Two atoms are bonded
 * if they are closer than the desired bond length times the bond length cut-off; bond types
 * (and ion charges) are guessed on request. The values last used can be read back after
 * {@link #show}.
 */
public class RegenBonds {

    private double bondFudge = BondsFromCoords.DEFAULT_BOND_CUTOFF;
    private boolean guessBonds = false;
    private int[] maxBonds = null;

    /**
     * Shows the dialog with the given values and, if it is confirmed, regenerates the bonds of
     * the molecule in the given cell.
     */
    public void show(MolPanel panel, int icell, double fudge, boolean guess, int[] max) {
        // The given values are stored first, so the getters return them even if the dialog is
        // cancelled.
        bondFudge = fudge;
        guessBonds = guess;
        maxBonds = max;
        JTextField fudgeField = new JTextField(Double.toString(fudge), 6);
        JCheckBox guessBox = new JCheckBox("Guess bond types", guess);
        // This is a 2x2 grid, in which the check box takes the third cell and the fourth stays
        // empty.
        JPanel p = new JPanel(new GridLayout(2, 2, 5, 5));
        p.add(new JLabel("Bond length cut-off:"));
        p.add(fudgeField);
        p.add(guessBox);
        int res = JOptionPane.showConfirmDialog(panel, p, "Regenerate Bonds",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (res != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            double f = Double.parseDouble(fudgeField.getText().trim());
            // A zero or negative cut-off is ignored, like text that is not a number.
            if (f > 0) {
                bondFudge = f;
            }
        } catch (NumberFormatException ex) {
            // the previous cut-off stays
        }
        guessBonds = guessBox.isSelected();
        MDocument doc = panel.getDocument(icell);
        // A cell without a document, or whose main graph is not a Molecule, is left as it is, but
        // the new values are still kept.
        MoleculeGraph mg = doc != null ? doc.getMainMoleculeGraph() : null;
        if (mg instanceof Molecule) {
            Molecule mol = (Molecule) mg;
            // The old bonds are removed first, so that all bonds come from the coordinates alone.
            mol.removeAllBonds();
            // Bond type guessing is passed as 1 when on and 0 when off.
            BondsFromCoords.calc(mol, bondFudge, guessBonds ? 1 : 0, maxBonds);
            panel.repaintMolComponent(icell);
        }
    }

    public double getBondFudge() {
        return bondFudge;
    }

    public boolean getGuessBonds() {
        return guessBonds;
    }

    public int[] getMaxBonds() {
        return maxBonds;
    }
}
