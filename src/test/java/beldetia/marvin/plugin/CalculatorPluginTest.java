/*
 * Tests CalculatorPlugin's shared behaviour through AtomCounter, a subclass whose run only checks
 * the licence and whose single result is the atom count of the molecule it was handed. For the
 * four-atom ethanol-and-water input that count is 3, so setMolecule hands the largest fragment to
 * setInputMolecule. The tests cover licensing, the index map between input and calculated atoms,
 * the display text and the decimal formatting.
 */
package beldetia.marvin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class CalculatorPluginTest {

    /**
     * Counts the atoms of the calculated molecule, under the given licence product.
     */
    private static class AtomCounter extends CalculatorPlugin {
        /**
         * Returned by getProductName, which decides whether checkLicense in run passes.
         */
        private final String product;
        /**
         * Set through setInputMolecule. getResult returns its atom count for any type and index.
         */
        private Molecule mol;

        AtomCounter(String product) {
            this.product = product;
        }

        public String getProductName() {
            return product;
        }

        protected void setInputMolecule(Molecule mol) {
            this.mol = mol;
        }

        public boolean run() {
            // Throws LicenseException for an unlicensed product. Otherwise nothing is computed
            // here, since getResult counts on demand.
            checkLicense();
            return true;
        }

        public Object[] getResultTypes() {
            return new Object[] {"count"};
        }

        public Object getResult(Object type, int index) {
            return Double.valueOf(mol.getAtomCount());
        }
    }

    /** Ethanol and a water fragment: atoms C, C, O, O(water). */
    private static Molecule ethanolAndWater() {
        Molecule m = new Molecule();
        MolAtom c1 = new MolAtom(6);
        MolAtom c2 = new MolAtom(6);
        MolAtom o = new MolAtom(8);
        m.add(c1);
        m.add(c2);
        m.add(o);
        m.add(new MolAtom(8));
        m.add(new MolBond(c1, c2));
        m.add(new MolBond(c2, o));
        m.valenceCheck();
        return m;
    }

    @Test
    void licensedPluginRefusesWithoutLicence() throws PluginException {
        AtomCounter plugin = new AtomCounter("Partitioning Plugin Group");
        plugin.setMolecule(ethanolAndWater());
        assertFalse(plugin.isLicensed());
        assertThrows(LicenseException.class, plugin::run);
    }

    @Test
    void freePluginRunsForAnyone() throws PluginException {
        AtomCounter plugin = new AtomCounter("Free Plugin");
        plugin.setMolecule(ethanolAndWater());
        assertTrue(plugin.run());
        // The Double 3.0 result is formatted with the default precision, which drops trailing
        // zeros, giving "3".
        assertEquals("3", plugin.getResultAsString("count", 0, plugin.getResult("count", 0)));
    }

    @Test
    void largestFragmentIsCalculatedAndInputAtomsMapToIt() throws PluginException {
        AtomCounter plugin = new AtomCounter("Free Plugin");
        plugin.setMolecule(ethanolAndWater());
        assertEquals(3, plugin.getCalcMolecule().getAtomCount());
        // getAtomCount counts the input's four atoms, and getAtomIndex maps input indexes into the
        // calculated fragment. The water O (index 3) maps to -1, and the ethanol O (index 2) maps
        // to an oxygen.
        assertEquals(4, plugin.getAtomCount());
        assertEquals(-1, plugin.getAtomIndex(3));
        assertEquals(8, plugin.getCalcMolecule().getAtom(plugin.getAtomIndex(2)).getAtno());
        // The result molecule is the whole four-atom input again.
        assertEquals(4, plugin.getResultMolecule().getAtomCount());
    }

    /** The result text of the plugin window shows the results, not the input's own properties. */
    @Test
    void resultTextLeavesOutTheInputsProperties() throws PluginException {
        AtomCounter plugin = new AtomCounter("Free Plugin");
        Molecule mol = ethanolAndWater();
        mol.setProperty("GRAPHICAL_PROPERTY_MOLECULE_ID", "1"); // set by the editor's analysis box
        plugin.setMolecule(mol);
        CalculatorPluginDisplay display = new CalculatorPluginDisplay();
        display.setPlugin(plugin);
        // Only the one result line may appear, without the molecule ID property.
        assertEquals("count: 3", display.getPropertyText(plugin.getResultMolecule()));
    }

    @Test
    void precisionParameterSetsTheDecimals() throws PluginException {
        AtomCounter plugin = new AtomCounter("Free Plugin");
        // The default is two decimals with trailing zeros dropped, so 1.23456 becomes 1.23 and 2.5
        // stays 2.5.
        assertEquals("1.23", plugin.format(1.23456));
        assertEquals("2.5", plugin.format(2.5));
        Properties p = new Properties();
        p.setProperty("precision", "3");
        plugin.setParameters(p);
        // Precision 3 rounds 1.23456 to 1.235.
        assertEquals("1.235", plugin.format(1.23456));
        // The second argument keeps trailing zeros, so 2.5 prints as 2.50.
        plugin.setDoublePrecision(2, true);
        assertEquals("2.50", plugin.format(2.5));
        p.setProperty("precision", "x");
        // A non-numeric precision is rejected with PluginException.
        assertThrows(PluginException.class, () -> plugin.setParameters(p));
    }
}
