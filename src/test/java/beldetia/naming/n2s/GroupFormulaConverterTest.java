package beldetia.naming.n2s;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Condensed formulas: groups bonded in order, unsaturation where both neighbours lack bonds.
 */
class GroupFormulaConverterTest {

    private static String convert(String formula) throws Exception {
        // Null means the text is no valid formula.
        Molecule m = GroupFormulaConverter.instance.convert(formula, true);
        // Unique SMILES, so the result does not depend on atom order.
        return m == null ? null : MolExporter.exportToFormat(m, "smiles:u").trim();
    }

    @Test
    void groupsAreChainedWithTheirHydrogens() throws Exception {
        // Each group is bonded to the next, in the order written.
        assertEquals("CCO", convert("CH3CH2OH"));
        assertEquals("C=CCl", convert("CH2=CHCl"));
        // unsaturation inferred from the hydrogen counts
        assertEquals("C=C", convert("CH2CH2"));
    }

    @Test
    void textThatIsNoValidFormulaIsLeftToOthers() throws Exception {
        assertNull(convert("CH4CH3"));   // too many bonds on carbon
        assertNull(convert("ethanol"));
        assertNull(convert("CQ3"));      // no such element
    }
}
