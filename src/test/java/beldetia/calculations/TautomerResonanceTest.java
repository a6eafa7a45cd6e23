package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tautomers, canonical and major tautomer, resonance structures; and the projections.
 */
class TautomerResonanceTest {

    private static Molecule read(String smiles) throws Exception {
        return MolImporter.importMol(smiles, "smiles");
    }

    /** The number of C=O double bonds. */
    private static int carbonyls(Molecule m) {
        int n = 0;
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            int z = bond.getAtom1().getAtno() * bond.getAtom2().getAtno();
            if (bond.getType() == 2 && z == 48) {
                n++;
            }
        }
        return n;
    }

    private static Tautomerization tautomerization(String smiles, boolean resonance) throws Exception {
        Tautomerization t = new Tautomerization();
        t.setResonantCalc(resonance);
        Molecule m = read(smiles);
        t.setMolecule(m);
        t.setRowInputMolecule(m.cloneMolecule());
        return t;
    }

    @Test
    void hydroxypyridineHasThePyridoneAsMajorTautomer() throws Exception {
        Tautomerization t = tautomerization("Oc1ccccn1", false);
        t.resetTauTypeFlags(false, false, false, false, false);
        t.createDACouples();
        assertFalse(t.getCriticalErrorFlag());
        assertEquals(2, t.getTCount());
        t = tautomerization("Oc1ccccn1", false);
        t.setTakeMajorTautomer(true);
        t.calcDominantTautomerDistribution();
        assertEquals(1, carbonyls(t.getTMolecule(0)));
        assertTrue(t.getTauDistribution(0) > 50);
    }

    @Test
    void acetylacetoneTautomers() throws Exception {
        Tautomerization t = tautomerization("CC(=O)CC(C)=O", false);
        t.resetTauTypeFlags(false, false, false, false, false);
        t.createDACouples();
        assertTrue(t.getTCount() > 2);
        Molecule canonical = tautomerization("CC(=O)CC(C)=O", false).createCanonicTautomer();
        assertEquals(1, carbonyls(canonical));
        t = tautomerization("CC(=O)CC(C)=O", false);
        t.setTakeMajorTautomer(true);
        t.calcDominantTautomerDistribution();
        assertEquals(2, carbonyls(t.getTMolecule(0)));
    }

    @Test
    void carboxylateResonance() throws Exception {
        Tautomerization t = tautomerization("CC(=O)[O-]", true);
        t.createDACouples();
        assertTrue(t.getTCount() >= 2);
        for (int i = 0; i < t.getTCount(); i++) {
            int charge = 0;
            Molecule m = t.getTMolecule(i);
            for (int a = 0; a < m.getAtomCount(); a++) {
                charge += m.getAtom(a).getCharge();
            }
            assertEquals(-1, charge);
        }
        CanonicResonant cr = new CanonicResonant();
        cr.setMolecule(read("CC(=O)[O-]"));
        cr.calcCanonicalResonant();
        assertEquals(1, carbonyls(cr.getCanonicResonant()));
    }

    /** The minimal projection is no larger and the maximal no smaller than the original one. */
    @Test
    void projectionsBoundTheOriginalArea() throws Exception {
        Molecule m = read("CC(C)Cc1ccc(cc1)C(C)C(O)=O");
        beldetia.calculations.clean.Cleaner.clean(m, 3, "[prehydrogenize]");
        MPOptimizer o = new MPOptimizer(m);
        o.run();
        assertTrue(o.getMinimalArea() <= o.getArea() + 1e-9);
        assertTrue(o.getMaximalArea() >= o.getArea() - 1e-9);
        assertTrue(o.getMinimalArea() > 10);
        assertEquals(3, o.getMaximalAreaProjection().getDim());
    }
}
