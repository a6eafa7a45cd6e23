package beldetia.marvin.calculations;

import beldetia.formats.MolImporter;
import beldetia.license.TestLicenses;
import beldetia.marvin.Calculator;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The conformations command: molecular dynamics structures selected into 3D conformations.
 */
class ConformationPluginTest {

    /** The plugin as the command sets it up with the options, with the log in a scratch folder. */
    private static CalculatorPluginOutput command(String options, Path dir) throws Exception {
        TestLicenses.grant("Conformation Plugin Group");
        CalculatorPluginOutput output = Calculator.getPluginOutput("conformations", options, true);
        Properties params = output.getPluginParameters();
        params.setProperty("log", dir.resolve("confp.log").toString());
        output.getPlugin().setParameters(params);
        return output;
    }

    /** As the command runs "conformations -m 3 -l 20 CCCCO", with the log in a scratch folder. */
    @Test
    void butanolGivesThreeDimensionalConformationsWithEnergies(@TempDir Path dir) throws Exception {
        CalculatorPluginOutput output = command("-m 3 -l 20", dir);
        CalculatorPlugin plugin = output.getPlugin();
        Molecule mol = MolImporter.importMol("CCCCO", "smiles");
        Calculator.runPlugin(plugin, mol);
        assertEquals(3, plugin.getResultCount("structures"));
        Molecule[] c = new Molecule[3];
        for (int i = 0; i < 3; i++) {
            c[i] = (Molecule) plugin.getResult("structures", i);
            assertEquals(3, c[i].getDim());
            assertEquals(15, c[i].getAtomCount());
            assertTrue(Double.isFinite(Double.parseDouble(c[i].getProperty("ForceField Energy"))));
        }
        assertTrue(ConformerEquivalenceUtils.rmsd(ConformerEquivalenceUtils.getMolCoordinates(c[0]),
                ConformerEquivalenceUtils.getMolCoordinates(c[2])) > 0.01);
        assertEquals(3, output.getResult(mol).split("\\$\\$\\$\\$").length - 1);
    }

    /**
     * As "conformations -e 1 -m 3 CCCCO" runs with the default raw, automatic, diversity 0.5: the
     * automatic count limit lets the search go on past structures above the energy window.
     */
    @Test
    void automaticRawSearchGoesOnPastStructuresOutsideTheEnergyWindow(@TempDir Path dir) throws Exception {
        CalculatorPlugin plugin = command("-e 1 -m 3", dir).getPlugin();
        Calculator.runPlugin(plugin, MolImporter.importMol("CCCCO", "smiles"));
        assertEquals(3, plugin.getResultCount("structures"));
    }
}
