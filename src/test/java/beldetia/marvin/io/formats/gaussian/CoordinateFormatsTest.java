/*
 * Reads and writes XYZ, Gaussian Cube, Gaussian output and Gaussian input using small inline texts
 * and the shared read helper, which parses a text in a named format into a list of molecules. Each
 * test reads a record, checks its atoms, bonds or kept data, and writes it back with MolExporter;
 * the XYZ test also converts through a molfile. The cube tests rest on two behaviours: atom
 * coordinates in Bohr become ångströms on reading and Bohr again on writing, and the grid values
 * travel with the molecule.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static beldetia.marvin.io.formats.tripos.TextFormatsTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * XYZ, Gaussian Cube, Gaussian output and input: the formats of 3D coordinates.
 */
class CoordinateFormatsTest {

    /**
     * Two XYZ records back to back, each an atom count, then a comment line that becomes the
     * molecule name, then one element-and-coordinates line per atom.
     */
    private static final String XYZ = "3\nwater\nO 0.000 0.000 0.117\nH 0.000 0.757 -0.467\nH 0.000 -0.757 -0.467\n"
            + "4\nformaldehyde\nC 0.000 0.000 -0.530\nO 0.000 0.000 0.677\nH 0.000 0.935 -1.118\nH 0.000 -0.935 -1.118\n";

    /**
     * Cube layout: two title lines, the atom count with the origin, one line per axis with its
     * point count and step vector, one line per atom (atomic number, a charge column, x, y, z),
     * then the values, here 2 x 2 x 2 = 8.
     */
    private static final String CUBE = "water density\ntest cube\n"
            + "    3    0.000000    0.000000    0.000000\n"
            + "    2    1.000000    0.000000    0.000000\n"
            + "    2    0.000000    1.000000    0.000000\n"
            + "    2    0.000000    0.000000    1.000000\n"
            + "    8    8.000000    0.000000    0.000000    0.221000\n"
            + "    1    1.000000    0.000000    1.430000   -0.882000\n"
            + "    1    1.000000    0.000000   -1.430000   -0.882000\n"
            + "  1.0E-01  2.0E-01  3.0E-01  4.0E-01  5.0E-01  6.0E-01\n  7.0E-01  8.0E-01\n";

    /**
     * A single Standard orientation block follows the route line, so the last geometry is this
     * water; the SCF Done line carries the energy.
     */
    private static final String GOUT = " Entering Gaussian System\n"
            + " ----------------------------------------------------------------------\n"
            + " Gaussian test output\n"
            + " ----------------------------------------------------------------------\n"
            + " ----------------------\n #P B3LYP/6-31G* opt\n ----------------------\n"
            + " -----\n O\n -----\n"
            + "                         Standard orientation:\n"
            + " ---------------------------------------------------------------------\n"
            + " Center     Atomic      Atomic             Coordinates (Angstroms)\n"
            + " Number     Number       Type             X           Y           Z\n"
            + " ---------------------------------------------------------------------\n"
            + "      1          8           0        0.000000    0.000000    0.117000\n"
            + "      2          1           0        0.000000    0.757000   -0.467000\n"
            + "      3          1           0        0.000000   -0.757000   -0.467000\n"
            + " ---------------------------------------------------------------------\n"
            + " SCF Done:  E(RB3LYP) =  -76.4089               A.U. after   10 cycles\n"
            + " Normal termination of Gaussian\n";

    @Test
    void xyzFileIsReadWrittenAndConverted() throws IOException {
        List<Molecule> mols = read(XYZ, "xyz");
        assertEquals(2, mols.size());
        assertEquals("formaldehyde", mols.get(1).getName());
        // bonds from the distances
        assertEquals(3, mols.get(1).getBondCount());
        // XYZ stores no bonds, so after writing formaldehyde and reading it back the same three
        // bonds are rebuilt, and the oxygen, atom 1, stays at z = 0.677.
        Molecule back = read(MolExporter.exportToFormat(mols.get(1), "xyz"), "xyz").get(0);
        assertEquals(0.677, back.getAtom(1).getZ(), 1e-4);
        assertEquals(3, back.getBondCount());
        Molecule viaMol = MolImporter.importMol(MolExporter.exportToFormat(mols.get(0), "mol"));
        assertEquals(MolExporter.exportToFormat(mols.get(0), "smiles"), MolExporter.exportToFormat(viaMol, "smiles"));
        // The header promises three atoms but only two lines follow, so the reader must fail
        // rather than return a short molecule.
        assertThrows(MolFormatException.class, () -> read("3\ntruncated\nO 0 0 0\nH 0 0 1\n", "xyz"));
    }

    @Test
    void cubeAtomsAreInBohrAndTheGridIsKept() throws IOException {
        Molecule m = read(CUBE, "cube").get(0);
        assertEquals(3, m.getAtomCount());
        // Atom 1 is the first hydrogen, stored at y = 1.43 Bohr; 1.43 x 0.529177 ≈ 0.7567 Å is
        // what the molecule holds.
        assertEquals(1.43 * 0.529177, m.getAtom(1).getY(), 1e-4);
        String cube = MolExporter.exportToFormat(m, "cube");
        assertTrue(cube.startsWith("water density\ntest cube\n"), cube);
        assertTrue(cube.contains("8.00000E-01"), cube);
        assertEquals(1.43, Double.parseDouble(cube.split("\n")[7].trim().split("\\s+")[3]), 1e-4);
        // Cut just before the first value, the text has atoms but no grid, which must be a format
        // error.
        assertThrows(MolFormatException.class, () -> read(CUBE.substring(0, CUBE.indexOf("  1.0E-01")), "cube"));
    }

    @Test
    void orbitalCubeIsOneRecordWithItsGrid() throws IOException {
        // a negative atom count: an orbital-index line follows the atoms
        String mo = CUBE.replace("    3    0.000000", "   -3    0.000000")
                .replace("  1.0E-01", "    1    5\n  1.0E-01");
        // The orbital record followed by the plain cube gives two records, so the reader consumes
        // the orbital-index line instead of taking it as grid values.
        List<Molecule> mols = read(mo + CUBE, "cube");
        assertEquals(2, mols.size());
        String cube = MolExporter.exportToFormat(mols.get(0), "cube");
        assertEquals("1.00000E-01", cube.split("\n")[9].trim().split("\\s+")[0], cube);
        assertTrue(cube.contains("8.00000E-01"), cube);
    }

    @Test
    void gaussianOutputGivesTheLastGeometryAndGaussianInputIsWritten() throws IOException {
        Molecule m = read(GOUT, "gout").get(0);
        assertEquals(3, m.getAtomCount());
        // The energy is kept as the string from the SCF Done line, not as a parsed number.
        assertEquals("-76.4089", m.getProperty("Energy"));
        // The output lists no bonds, so the two O-H bonds come from the distances.
        assertEquals(2, m.getBondCount());
        String gjf = MolExporter.exportToFormat(m, "gjf");
        assertTrue(gjf.contains("#P B3LYP/6-31G* opt") && gjf.contains("O,0.0,0.0,0.117"), gjf);
        String zmat = MolExporter.exportToFormat(m, "gjfz");
        // Both O-H vectors are (0, ±0.757, -0.584), giving cos = (0.341 - 0.573) / 0.914 ≈ -0.254,
        // so the H-O-H angle A1 is 104.70 degrees; B1 names the O-H distance.
        assertTrue(zmat.contains("H 1 B1") && zmat.contains("A1 104.70"), zmat);
    }
}
