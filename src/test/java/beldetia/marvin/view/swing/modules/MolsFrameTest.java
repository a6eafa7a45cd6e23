/*
 * Builds a MolsFrame around an animated two-molecule MolsView on the Swing event thread, clicks
 * each button in its content pane, and records what reaches molLoaded on a parent ViewPanel. The
 * licence granted for the test is removed once all tests have run.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.license.TestLicenses;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The window of a multi-structure result, built as MultipleMoleculeDisplay builds it.
 */
class MolsFrameTest {

    @AfterAll
    static void revoke() {
        LicenseHandler.getInstance().removeAllReadLicenses();
    }

    /** With the frames shown as an animation, the select button hands the shown frame to the parent. */
    @Test
    void selectButtonReturnsTheAnimatedMolecule() throws Exception {
        TestLicenses.grant("Marvin Beans");
        List<String> loaded = new ArrayList<>();
        // All Swing construction and the click happen on the event thread. Checked exceptions are
        // rethrown unchecked, so a failure surfaces from invokeAndWait.
        SwingUtilities.invokeAndWait(() -> {
            try {
                MolsView mv = new MolsView();
                mv.setAnimation(true);
                mv.setMols(new Molecule[] {MolImporter.importMol("CCO"), MolImporter.importMol("CCCO")});
                ViewPanel vp = mv.createViewPanel();
                MolsFrame frame = new MolsFrame();
                frame.setViewPanel(vp);
                // The parent records each molLoaded call as the index plus the formula of the
                // first molecule, for example "0 C2H6O" for ethanol.
                frame.setParent(new ViewPanel(null, 2, null) {
                    public void molLoaded(int idx, Molecule... mols) {
                        loaded.add(idx + " " + mols[0].getFormula());
                    }
                });
                frame.setSelectButton("Select");
                frame.build();
                vp.setSelectedCellIndex(0);
                for (Component c : frame.getContentPane().getComponents()) {
                    if (c instanceof JButton) {
                        ((JButton) c).doClick();
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The molecule reaches the parent through a later event.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, loaded.size());
        // The test does not pin down which frame the animation shows at click time, so either
        // formula is accepted, at index 0 in both cases.
        assertTrue(List.of("0 C2H6O", "0 C3H8O").contains(loaded.get(0)), loaded.get(0));
    }
}
