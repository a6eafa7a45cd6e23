package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.license.LicenseHandler;
import beldetia.license.TestLicenses;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.util.tool.MoleculeRelatedUtilities;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.struc.MolAtom;
import beldetia.struc.StereoConstants;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Atom > Enhanced Stereo and the Stereo Search actions of the editor, as the action set creates
 * them (no-argument constructor).
 */
class AtomEnhancedStereoActionTest {

    @AfterAll
    static void revoke() {
        LicenseHandler.getInstance().removeAllReadLicenses();
    }

    /** An editor on L-alanine with its stereo centre selected. */
    private static SketchPanel alanineWithItsCentreSelected() {
        TestLicenses.grant("Marvin Beans");
        MSketchPane pane = new MSketchPane(new UserSettings());
        pane.setMol("C[C@H](N)C(=O)O");
        SketchPanel panel = pane.getMolPanel();
        MoleculeRelatedUtilities.selectAtom(panel.getEditor().getMol().getAtom(1),
                panel.getEditor().getSelectionDoc().getMainMoleculeGraph());
        return panel;
    }

    /** The submenu lists the stereo groups when it opens, and OR1 puts the selected atom in OR group 1. */
    @Test
    void submenuSetsTheStereoGroupOfTheSelectedAtom() {
        SketchPanel panel = alanineWithItsCentreSelected();
        MolAtom atom = panel.getEditor().getMol().getAtom(1);

        AtomEnhancedStereoAction action = new AtomEnhancedStereoAction();
        action.setSketchPanel(panel);
        JMenu menu = (JMenu) action.getMenuItem();
        menu.setSelected(true);
        List<String> names = Arrays.stream(menu.getMenuComponents())
                .map(c -> ((JMenuItem) c).getText()).toList();
        assertEquals(List.of("Off", "Absolute", "OR1", "OR2", "OR...", "AND1", "AND2", "AND..."), names);

        ((JMenuItem) menu.getMenuComponent(2)).doClick(0);
        assertEquals(StereoConstants.STGRP_OR, atom.getStereoGroupType());
        assertEquals(1, atom.getStereoGroupNumber());
    }

    /** Stereo Search &gt; R makes the selected S atom R, and the R item, not S, then shows as selected. */
    @Test
    void stereoSearchSetsTheChiralityAndShowsIt() {
        SketchPanel panel = alanineWithItsCentreSelected();

        Action r = panel.getGUIModule().getActions().getAction("rs.r");
        Action s = panel.getGUIModule().getActions().getAction("rs.s");
        assertTrue(AbstractExtendedAction.isSelected(s));
        r.actionPerformed(null);
        assertEquals(StereoConstants.CHIRALITY_R, panel.getEditor().getMol().getChirality(1));
        assertTrue(AbstractExtendedAction.isSelected(r));
        assertFalse(AbstractExtendedAction.isSelected(s));
    }
}
