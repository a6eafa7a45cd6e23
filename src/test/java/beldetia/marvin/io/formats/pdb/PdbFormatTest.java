/*
 * Reads PDB entries with ATOM residues and HETATM groups, writes them back, and converts them
 * through molfile and SMILES, comparing SMILES each time. Bonds come from several sources:
 * distances inside residues and in hetero groups that have no CONECT records, the peptide link
 * between consecutive residues, and CONECT lines otherwise, where a repeated partner raises the
 * bond order. The two END-terminated entries in one text read as two molecules.
 */
package beldetia.marvin.io.formats.pdb;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static beldetia.marvin.io.formats.tripos.TextFormatsTest.read;
import static beldetia.marvin.io.formats.tripos.TextFormatsTest.smiles;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * PDB entries: ATOM residues, HETATM groups with CONECT bonds, and several entries in a file.
 */
class PdbFormatTest {

    /**
     * One entry: an Ala-Gly dipeptide with an alternate location B for the alanine CB, then an
     * acetate group whose CONECT lines list 13-14 twice and whose O2 carries 1- in the charge
     * columns.
     */
    private static final String ALA_GLY_ACETATE = "COMPND    ALANYL-GLYCINE WITH ACETATE\n"
            + "ATOM      1  N   ALA A   1      -0.966   0.493   1.500  1.00  0.00           N\n"
            + "ATOM      2  CA  ALA A   1       0.257   0.418   0.692  1.00  0.00           C\n"
            + "ATOM      3  C   ALA A   1      -0.094   0.017  -0.716  1.00  0.00           C\n"
            + "ATOM      4  O   ALA A   1      -1.056  -0.682  -0.923  1.00  0.00           O\n"
            + "ATOM      5  CB  ALA A   1       1.204  -0.620   1.296  1.00  0.00           C\n"
            + "ATOM      6  CB BALA A   1       9.204  -0.620   1.296  1.00  0.00           C\n"
            + "ATOM      7  N   GLY A   2       0.672   0.443  -1.742  1.00  0.00           N\n"
            + "ATOM      8  CA  GLY A   2       0.330   0.052  -3.112  1.00  0.00           C\n"
            + "ATOM      9  C   GLY A   2       1.300   0.700  -4.080  1.00  0.00           C\n"
            + "ATOM     10  O   GLY A   2       2.200   1.400  -3.680  1.00  0.00           O\n"
            + "ATOM     11  OXT GLY A   2       1.150   0.500  -5.400  1.00  0.00           O\n"
            + "HETATM   12  C1  ACT A 101       5.000   5.000   5.000  1.00  0.00           C\n"
            + "HETATM   13  C2  ACT A 101       6.500   5.000   5.000  1.00  0.00           C\n"
            + "HETATM   14  O1  ACT A 101       7.200   6.000   5.000  1.00  0.00           O\n"
            + "HETATM   15  O2  ACT A 101       7.100   3.900   5.000  1.00  0.00           O1-\n"
            + "CONECT   12   13\n"
            + "CONECT   13   12   14   14   15\n"
            + "CONECT   14   13   13\n"
            + "CONECT   15   13\n"
            + "END\n";

    /**
     * A second entry, water as HETATM lines with no CONECT records.
     */
    private static final String WATER = "HETATM    1  O   HOH A   1       0.000   0.000   0.117  1.00  0.00           O\n"
            + "HETATM    2  H1  HOH A   1       0.000   0.757  -0.467  1.00  0.00           H\n"
            + "HETATM    3  H2  HOH A   1       0.000  -0.757  -0.467  1.00  0.00           H\n"
            + "END\n";

    @Test
    void pdbFileIsReadWrittenAndConverted() throws IOException {
        List<Molecule> mols = read(ALA_GLY_ACETATE + WATER, "pdb");
        assertEquals(2, mols.size());
        Molecule m = mols.get(0);
        // The COMPND text becomes the molecule name.
        assertEquals("ALANYL-GLYCINE WITH ACETATE", m.getName());
        assertEquals(3, m.getDim());
        String written = MolExporter.exportToFormat(m, "pdb");
        // Comparing SMILES after a PDB round trip checks the bonds the writer records, not only
        // the atoms.
        assertEquals(smiles(m), smiles(read(written, "pdb").get(0)));
        Molecule viaMol = MolImporter.importMol(MolExporter.exportToFormat(m, "mol"));
        assertEquals(smiles(m), smiles(viaMol));
        // a hetero group without CONECT records is bonded by distance
        assertEquals(2, mols.get(1).getBondCount());
        // The x inside the x coordinate makes the fixed-column number unparsable.
        assertThrows(MolFormatException.class, () -> read("ATOM      1  N   ALA A   1      -0.9x6   0.493   1.500  1.00  0.00           N\n", "pdb"));
    }

    @Test
    void aromaticBondsAreWrittenInKekuleForm() throws IOException {
        Molecule pyridine = MolImporter.importMol("c1ccncc1", "smiles");
        // The pyridine is laid out in 3D by clean before it is written to PDB.
        pyridine.clean(3, null);
        // The aromatic ring comes back as alternating single and double bonds, shown by the =
        // signs and the ring-closure digit.
        assertEquals("C=1C=CN=CC1", smiles(read(MolExporter.exportToFormat(pyridine, "pdb"), "pdb").get(0)));
    }

    @Test
    void residuesAndHeteroGroupsGetTheirBonds() throws IOException {
        Molecule m = read(ALA_GLY_ACETATE, "pdb").get(0);
        // the second alternate location of CB is left out
        assertEquals(14, m.getAtomCount());
        // With the alternate CB dropped, index 5 is serial 7, the glycine N.
        MolAtom n2 = m.getAtom(5);
        assertEquals(MolAtom.residueTypeOf("Gly"), n2.getResidueType());
        assertEquals(2, n2.getResidueSeq());
        // Index 10 is serial 12, the first acetate carbon, which has no residue type.
        assertEquals(0, m.getAtom(10).getResidueType());
        // bonds by distance inside the residues, the peptide bond between them, C=O by atom name;
        // the hetero group by CONECT, a double bond given twice, the charge from columns 79-80
        assertEquals(12, m.getBondCount());
        assertEquals("AlaGly", MolExporter.exportToFormat(m, "peptide:3").trim());
        // Indices 11, 12 and 13 are acetate C2, O1 and O2; C2-O1 is double because CONECT gives
        // that pair twice.
        assertEquals(2, m.getAtom(11).getBondTo(m.getAtom(12)).getType());
        assertEquals(-1, m.getAtom(13).getCharge());
        // C2-O2 is listed once and stays single.
        assertEquals(1, m.getAtom(11).getBondTo(m.getAtom(13)).getType());
    }
}
