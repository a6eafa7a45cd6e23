/*
 * Builds butane from SMILES, runs the lowest energy conformer search once with each Geometry force
 * field, and checks the conformer's measures against the values expected for the anti form.
 */
package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The geometry calculations behind the geometry plugin's licence check.
 */
class GeometryTest {

    /** Butane read without coordinates: its lowest energy conformer is the anti one in both force fields. */
    @Test
    void lowestEnergyConformerAndItsMeasures() throws Exception {
        Molecule m = MolImporter.importMol("CCCC", "smiles");
        // Each force field gets its own Geometry but reads the same molecule.
        for (Geometry.ForceField ff : Geometry.ForceField.values()) {
            Geometry g = new Geometry();
            g.setMolecule(m);
            assertTrue(g.calculateLowestEnergyConformer(ff));
            Molecule c = g.getLowestEnergyConformer();
            assertEquals(3, c.getDim());
            // Fourteen atoms means the conformer carries butane's ten hydrogens as well as its
            // four carbons.
            assertEquals(14, c.getAtomCount());
            // Atoms 0 to 3 are the carbon chain, so a dihedral near 180 degrees, of either sign,
            // is the anti form.
            assertEquals(180, Math.abs(g.dihedral(0, 1, 2, 3)), 5);
            assertEquals(111, g.angle(0, 1, 2), 4);
            assertEquals(1.53, g.distance(1, 2), 0.03);
            assertTrue(g.longestAtomDistance() > g.distance(0, 3));
            assertTrue(Double.isFinite(g.dreidingEnergy()));
            if (ff == Geometry.ForceField.MMFF94) {
                assertEquals(g.getMMFF94Energy(), Double.parseDouble(c.getProperty("Energy")), 1e-9);
            }
        }
    }
}
