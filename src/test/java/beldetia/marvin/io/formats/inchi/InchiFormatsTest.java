/*
 * Checks InChI import and export, and InChIKey export, through the InChI library: each molecule,
 * read from an InChI, a molfile or a SMILES, must give back the expected standard InChI or key.
 * Round trips through molfile and SMILES show that the structure handed to the library keeps its
 * stereo, charge and isotope information, and that aromatic NH rings reach it in Kekulé form.
 */
package beldetia.marvin.io.formats.inchi;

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
 * InChI and InChIKey through the InChI library.
 */
class InchiFormatsTest {

    /** L-alanine with a hashed wedge. */
    private static final String L_ALANINE_MOL = "\n  test\n\n"
            + "  6  5  0  0  0  0  0  0  0  0999 V2000\n"
            + "    1.5000   -1.2990    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.7500    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5000    1.2990    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -0.7500    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -1.5000    1.2990    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -1.5000   -1.2990    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0\n  2  3  1  6\n  2  4  1  0\n  4  5  2  0\n  4  6  1  0\nM  END\n";

    /**
     * Standard InChI of L-alanine, whose /t2-/m0/s1 stereo layers the wedged molfile above must
     * reproduce.
     */
    private static final String L_ALANINE = "InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)/t2-/m0/s1";
    /**
     * The /b4-3+ layer is the double-bond stereo that a SMILES round trip must keep.
     */
    private static final String E_BUTENE = "InChI=1S/C4H8/c1-3-4-2/h3-4H,1-2H3/b4-3+";

    @Test
    void inchiFileIsReadWrittenAndConverted() throws IOException {
        // One InChI per line gives one molecule per line.
        List<Molecule> mols = read(L_ALANINE + "\n" + E_BUTENE + "\n", "inchi");
        assertEquals(2, mols.size());
        assertEquals(L_ALANINE, MolExporter.exportToFormat(mols.get(0), "inchi").trim());
        assertEquals(E_BUTENE, MolExporter.exportToFormat(mols.get(1), "inchi").trim());
        // Writing a molfile and reading it back must keep the chirality that the /t layer
        // describes.
        Molecule viaMol = MolImporter.importMol(MolExporter.exportToFormat(mols.get(0), "mol"));
        assertEquals(L_ALANINE, MolExporter.exportToFormat(viaMol, "inchi").trim());
        Molecule viaSmiles = MolImporter.importMol(MolExporter.exportToFormat(mols.get(1), "smiles"), "smiles");
        assertEquals(E_BUTENE, MolExporter.exportToFormat(viaSmiles, "inchi").trim());
        assertEquals("QNAYBMKLOCPYGJ-REOHCLBHSA-N", MolExporter.exportToFormat(mols.get(0), "inchikey").trim());
        // An unclosed parenthesis in the connection layer makes the text invalid, and the reader
        // reports this as a format error.
        assertThrows(MolFormatException.class, () -> read("InChI=1S/C3H7NO2/c1-2(4\n", "inchi"));
        // the AuxInfo line that "inchi:AuxInfo" writes after each InChI is passed
        assertEquals(2, read(MolExporter.exportToFormat(mols.get(0), "inchi:AuxInfo") + "\n"
                + MolExporter.exportToFormat(mols.get(1), "inchi:AuxInfo"), "inchi").size());
    }

    @Test
    void aromaticNHRingsReachTheLibraryInKekuleForm() throws IOException {
        // Pyrrole's aromatic NH ring, given as SMILES, must yield this InChI; that needs its
        // aromatic bonds handed over as alternating single and double bonds.
        assertEquals("InChI=1S/C4H5N/c1-2-4-5-3-1/h1-5H",
                MolExporter.exportToFormat(MolImporter.importMol("c1cc[nH]c1", "smiles"), "inchi").trim());
        // L-histidine
        assertEquals("HNDVDQJCIGZPNO-YFKPBYRVSA-N",
                MolExporter.exportToFormat(MolImporter.importMol("N[C@@H](Cc1c[nH]cn1)C(=O)O", "smiles"), "inchikey").trim());
    }

    @Test
    void layersCarryStereoChargeAndIsotopes() throws IOException {
        assertEquals(L_ALANINE, MolExporter.exportToFormat(MolImporter.importMol(L_ALANINE_MOL), "inchi").trim());
        String z = MolExporter.exportToFormat(MolImporter.importMol("C/C=C\\C", "smiles"), "inchi").trim();
        // The Z isomer ends its double-bond layer with a minus sign where the E isomer above has a
        // plus.
        assertTrue(z.endsWith("/b4-3-"), z);
        String salt = MolExporter.exportToFormat(MolImporter.importMol("C[N+](C)(C)C.[Cl-]", "smiles"), "inchi").trim();
        // The cation and the chloride are separate components: the charge layer gives +1 for the
        // first, and /p-1 ends the InChI because the library writes the chloride as hydrogen
        // chloride less one proton.
        assertTrue(salt.contains("/q+1;") && salt.endsWith("/p-1"), salt);
        // The isotope layer /i1+1 must survive reading and writing unchanged.
        assertEquals("InChI=1S/CH4/h1H4/i1+1", MolExporter.exportToFormat(read("InChI=1S/CH4/h1H4/i1+1", "inchi").get(0), "inchi").trim());
        // without the stereo layers the standard InChI has no /t, /m, /s
        assertEquals("InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)",
                MolExporter.exportToFormat(read("InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)", "inchi").get(0), "inchi").trim());
    }
}
