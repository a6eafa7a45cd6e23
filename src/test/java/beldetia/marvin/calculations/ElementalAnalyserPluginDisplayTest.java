package beldetia.marvin.calculations;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.license.TestLicenses;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The text of the Elemental Analysis window: the results only, the mass spectrum as fractions of
 * its largest peak.
 */
class ElementalAnalyserPluginDisplayTest {

    @AfterAll
    static void revoke() {
        LicenseHandler.getInstance().removeAllReadLicenses();
    }

    @Test
    void windowShowsTheResultsButNotTheInputsOwnProperties() throws Exception {
        ElementalAnalyserPlugin plugin = new ElementalAnalyserPlugin();
        Properties params = new Properties();
        params.setProperty("type", "formula,massspectrum");
        plugin.setParameters(params);
        Molecule mol = MolImporter.importMol("OC(=O)c1ccccc1", "smiles");
        mol.setProperty("supplier", "Acme"); // a data field of the input
        plugin.setMolecule(mol);
        assertTrue(plugin.run());
        TestLicenses.grant("Marvin Beans"); // the window's viewer
        ElementalAnalyserPluginDisplay display = new ElementalAnalyserPluginDisplay();
        display.setPlugin(plugin);
        display.store();
        String text = ((ViewPanel) display.getResultComponent()).getT(0).replaceAll("\\s+", " ");
        assertTrue(text.contains("Formula: C<sub>7</sub>H<sub>6</sub>O<sub>2</sub>"), text);
        assertTrue(text.contains("122: 1.00 123: 0.08"), text); // nominal masses, as the plugin asks
        assertFalse(text.contains("supplier"), text);
    }
}
