package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.license.LicenseHandler;
import beldetia.license.TestLicenses;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.struc.MolAtom;
import beldetia.struc.StereoConstants;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Atom > Enhanced Stereo of the editor, as the action set creates it (no-argument constructor).
 */
class AtomEnhancedStereoActionTest {

    /**
     * Grants stay in the handler between tests and are removed once, after the whole class has
     * run.
     */
    @AfterAll
    static void revoke() {
        LicenseHandler.getInstance().removeAllReadLicenses();
    }

    /** The submenu lists the stereo groups when it opens, and OR1 puts the selected atom in OR group 1. */
    @Test
    void submenuSetsTheStereoGroupOfTheSelectedAtom() {
        TestLicenses.grant("Marvin Beans");
        MSketchPane pane = new MSketchPane(new UserSettings());
        pane.setMol("C[C@H](N)C(=O)O");
        SketchPanel panel = pane.getMolPanel();
        MolAtom atom = panel.getEditor().getMol().getAtom(1);
        // Atom 1 is the [C@H] centre. It must be selected before the menu acts on it.
        MoleculeRelatedUtilities.selectAtom(atom, panel.getEditor().getSelectionDoc().getMainMoleculeGraph());

        AtomEnhancedStereoAction action = new AtomEnhancedStereoAction();
        action.setSketchPanel(panel);
        JMenu menu = (JMenu) action.getMenuItem();
        // Opening the menu fills in the stereo group entries.
        menu.setSelected(true);
        List<String> names = Arrays.stream(menu.getMenuComponents())
                .map(c -> ((JMenuItem) c).getText()).toList();
        assertEquals(List.of("Off", "Absolute", "OR1", "OR2", "OR...", "AND1", "AND2", "AND..."), names);

        ((JMenuItem) menu.getMenuComponent(2)).doClick(0);
        assertEquals(StereoConstants.STGRP_OR, atom.getStereoGroupType());
        assertEquals(1, atom.getStereoGroupNumber());
    }
}
