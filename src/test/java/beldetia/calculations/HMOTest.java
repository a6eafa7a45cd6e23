package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.HuckelAnalysisPlugin;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

class HMOTest {

    /** Pi energy of the island of all atoms of the molecule. */
    private static double piEnergy(String smiles, boolean standard) throws Exception {
        Molecule mol = MolImporter.importMol(smiles);
        int n = mol.getAtomCount();
        int[] island = new int[n];
        for (int i = 0; i < n; i++) {
            island[i] = i;
        }
        HMO hmo = new HMO();
        hmo.setStdHMOCalc(standard);
        hmo.setHMOVariables(n, mol, island, n, null, null);
        hmo.calcHMO(mol);
        return hmo.getPiEnergy();
    }

    /** The standard calculation gives the methyl carbon of toluene the parameters of any island carbon. */
    @Test
    void standardCalculationUsesNoHyperconjugationParameters() throws Exception {
        assertEquals(piEnergy("[CH2]c1ccccc1", true), piEnergy("Cc1ccccc1", true), 1e-9);
        assertNotEquals(piEnergy("[CH2]c1ccccc1", false), piEnergy("Cc1ccccc1", false), 1e-3);
    }

    /** The charge densities of the benzyl cation hold its charge: 4/7 on the CH2, 1/7 on ortho and para. */
    @Test
    void chargeDensityOfACationHoldsItsCharge() throws Exception {
        HuckelAnalysis huckel = new HuckelAnalysis(true);
        huckel.setMolecule(new HuckelAnalysisPlugin().setMolecule(MolImporter.importMol("[CH2+]c1ccccc1")));
        huckel.calcHMOChargeDensity();
        double[] charge = huckel.getTotCDens();
        double[] expected = {4 / 7.0, 0, 1 / 7.0, 0, 1 / 7.0, 0, 1 / 7.0};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], charge[i], 1e-3, "atom " + (i + 1));
        }
    }
}
