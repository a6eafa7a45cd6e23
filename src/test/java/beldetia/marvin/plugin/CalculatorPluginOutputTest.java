/*
 * Checks that an output for the elemanal plugin, given the result types formula and mass, gives a
 * tab-separated header and a two-column row after the plugin has run on ethanol.
 */
package beldetia.marvin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.marvin.Calculator;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

class CalculatorPluginOutputTest {

    /** The types chosen for an output with its plugin set are the ones written. */
    @Test
    void writesTheChosenResultTypesOnly() throws Exception {
        CalculatorPluginOutput output = Calculator.getPluginOutput("elemanal", "", false);
        output.setOutputParameters(new Object[] {"formula", "mass"});
        Molecule mol = MolImporter.importMol("CCO");
        // The plugin runs on the molecule first, and getResult then gives the row for that
        // molecule.
        Calculator.runPlugin(output.getPlugin(), mol);
        assertEquals("formula\tmass", output.getHeader());
        String[] row = output.getResult(mol).split("\t");
        assertEquals(2, row.length);
        assertEquals("C2H6O", row[0]);
    }
}
