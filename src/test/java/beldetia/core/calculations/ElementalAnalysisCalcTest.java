/*
 * Tests formula strings from the elemental analysis calculation. The first case bonds an iron atom
 * to the central atom of a multicenter group spanning a five-membered ring, next to a separate
 * water fragment. The second starts from a formula string with an explicit hydrogen-2 label.
 */
package beldetia.core.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import org.junit.jupiter.api.Test;

class ElementalAnalysisCalcTest {

    @Test
    void aMulticenterGroupTakesHydrogensOnlyFromItsOwnFragment() throws Exception {
        // cyclopentadienyl bound to Fe through a multicenter group, beside a water molecule
        Molecule m = MolImporter.importMol("C1=CC=CC1.O");
        MolAtom fe = new MolAtom(26);
        m.add(fe);
        MulticenterSgroup sg = new MulticenterSgroup(m);
        // Atoms 0 to 4 are the five ring carbons; index 5 is the water oxygen, so it stays outside
        // the group.
        for (int i = 0; i < 5; i++) {
            sg.add(m.getAtom(i));
        }
        m.addSgroup(sg, true);
        // The central atom is created only after the group holds its members and has been added to
        // the molecule, and the bond on the next line needs it.
        sg.addCentralAtom();
        m.add(new MolBond(fe, sg.getCentralAtom(), 1));
        // Implicit hydrogens are set here; the expected C5H5Fe shows the iron fragment takes only
        // the ring's five hydrogens, while the water fragment keeps its own two.
        m.valenceCheck();
        ElementalAnalysisCalc calc = new ElementalAnalysisCalc();
        calc.setMolecule(m);
        assertEquals("C5H5Fe.H2O", calc.dotDisconnectedFormula());
    }

    @Test
    void aDotDisconnectedIsotopeFormulaFromAFormulaKeepsBracketsWithoutSymbolD() {
        ElementalAnalysisCalc calc = new ElementalAnalysisCalc();
        calc.setMolecule("CH3[2H].H2O");
        // With false the isotope stays in bracket notation; with true the hydrogen-2 label is
        // written as the symbol D.
        assertEquals("CH3[2H].H2O", calc.dotDisconnectedIsotopeFormula(false));
        assertEquals("CH3D.H2O", calc.dotDisconnectedIsotopeFormula(true));
    }
}
