/*
 * Checks how SMILES, SMARTS and CXSMILES texts become molecules and queries and how they are
 * written back, mostly by comparing unique SMILES of equal and differing inputs. Three helpers
 * carry the tests: smiles parses a string, unique parses it and writes it again with the smiles:u
 * option so that two spellings of one structure give one string, and atom finds an atom by atomic
 * number. Stereo is checked against molfile, InChI and the amino-acid dictionary, and SMARTS
 * against substructure search with MolSearch.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;
import beldetia.sss.search.MolSearch;

import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SMILES and SMARTS rules the readers and writers rest on.
 */
class SmilesRulesTest {

    private static Molecule smiles(String s) throws MolFormatException {
        return MolImporter.importMol(s, "smiles");
    }

    /**
     * Equal results mean equal structures, including stereo, because of the unique option; trim
     * removes any surrounding whitespace or line end.
     */
    private static String unique(String s) throws IOException {
        return MolExporter.exportToFormat(smiles(s), "smiles:u").trim();
    }

    /**
     * Returns the first atom with that atomic number in array order and fails the test when there
     * is none.
     */
    private static MolAtom atom(Molecule m, int atno) {
        for (MolAtom a : m.getAtomArray()) {
            if (a.getAtno() == atno) {
                return a;
            }
        }
        throw new AssertionError("no atom " + atno);
    }

    @Test
    void aromaticAtomsKeepAromaticBondsAndHydrogens() throws IOException {
        Molecule pyrrole = smiles("c1cc[nH]c1");
        // The bracketed [nH] fixes one hydrogen on the pyrrole nitrogen, while the pyridine n gets
        // none.
        assertEquals(1, atom(pyrrole, 7).getImplicitHcount());
        assertEquals(MolBond.AROMATIC, pyrrole.getBond(0).getType());
        assertEquals(0, atom(smiles("c1ccncc1"), 7).getImplicitHcount());
        // between two aromatic rings a bond without symbol is single
        Molecule biphenyl = smiles("c1ccccc1c1ccccc1");
        // Atoms 5 and 6 close the first ring and open the second; both are aromatic, yet the bond
        // written without a symbol between them is single.
        assertEquals(MolBond.SINGLE, biphenyl.getAtom(5).getBondTo(biphenyl.getAtom(6)).getType());
        // The writer marks that bond with an explicit - so that it is not read back as aromatic.
        assertEquals("c1ccccc1-c1ccccc1", MolExporter.exportToFormat(biphenyl, "smiles").trim());
    }

    @Test
    void ringClosuresBranchesAndCharges() throws IOException {
        // %10 is a two-digit ring-closure number: two three-membered rings joined by one bond give
        // 6 atoms and 3 + 1 + 3 = 7 bonds.
        Molecule m = smiles("C%10CC%10C1CC1");
        assertEquals(6, m.getAtomCount());
        assertEquals(7, m.getBondCount());
        Molecule ring = smiles("C=1CCCCC1");
        // The = before the opening digit sets the order of the closure bond between atom 0 and
        // atom 5.
        assertEquals(MolBond.DOUBLE, ring.getAtom(0).getBondTo(ring.getAtom(5)).getType());
        // Canonical order starts from a methyl and keeps the isotope, the hydrogen count and the
        // charge in brackets.
        assertEquals("CC(C)(C)[13CH2][O-]", unique("[O-][13CH2]C(C)(C)C"));
        // A bracket atom's hydrogen count is fixed, so CH2 stays bracketed instead of becoming
        // methane.
        assertEquals("[CH2]", unique("[CH2]"));
        // An unclosed ring digit and a ) with no open branch are both errors.
        assertThrows(MolFormatException.class, () -> smiles("C1CC"));
        assertThrows(MolFormatException.class, () -> smiles("CC)C"));
    }

    @Test
    void tetrahedralStereoFollowsTheNeighbourOrder() throws IOException {
        // the same enantiomer written from different atoms
        assertEquals(unique("C[C@H](N)C(=O)O"), unique("N[C@@H](C)C(=O)O"));
        assertEquals(unique("C[C@H](N)C(=O)O"), unique("OC(=O)[C@@H](N)C"));
        assertNotEquals(unique("C[C@H](N)C(=O)O"), unique("C[C@@H](N)C(=O)O"));
        // ring closure neighbours count where their digit stands
        assertEquals(unique("C[C@]12CCCC[C@@H]1CCCC2"), unique("C[C@@]12CCCC[C@@H]2CCCC1"));
        assertNotEquals(unique("C[C@]12CCCC[C@@H]1CCCC2"), unique("C[C@]12CCCC[C@H]1CCCC2"));
    }

    @Test
    void tetrahedralStereoAgreesWithMolInchiAndTheResidueDictionary() throws IOException {
        String lAla = "InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)/t2-/m0/s1";
        Molecule ala = smiles("N[C@@H](C)C(=O)O");
        // Atom 1 is the stereocentre; this SMILES gives S, the L form.
        assertEquals(StereoConstants.CHIRALITY_S, ala.getChirality(1));
        assertEquals(lAla, MolExporter.exportToFormat(ala, "inchi").trim());
        Molecule viaMol = MolImporter.importMol(MolExporter.exportToFormat(ala, "mol"));
        assertEquals(lAla, MolExporter.exportToFormat(viaMol, "inchi").trim());
        // After the molfile round trip the writer gives back the same SMILES, @@ included.
        assertEquals("N[C@@H](C)C(=O)O", MolExporter.exportToFormat(viaMol, "smiles").trim());
        String fromInchi = MolExporter.exportToFormat(MolImporter.importMol(lAla), "smiles");
        // An InChI to SMILES to InChI cycle keeps the /t layer.
        assertEquals(lAla, MolExporter.exportToFormat(smiles(fromInchi), "inchi").trim());
        // In CC[C@@H](C)O the centre is atom 2 and comes out R.
        assertEquals(StereoConstants.CHIRALITY_R, smiles("CC[C@@H](C)O").getChirality(2));
        // The dictionary's alanine, built from A, carries S at its alpha carbon, atom 1.
        assertEquals(StereoConstants.CHIRALITY_S, MolImporter.importMol("A", "peptide").getChirality(1));
    }

    @Test
    void doubleBondStereoFromDirectionMarks() throws IOException {
        // Reversing both marks describes the same trans bond.
        assertEquals(unique("F/C=C/F"), unique("F\\C=C\\F"));
        // Inside a branch the mark stands before F, so C(\F) says the same as F/C.
        assertEquals(unique("F/C=C/F"), unique("C(\\F)=C/F"));
        assertNotEquals(unique("F/C=C/F"), unique("F/C=C\\F"));
        // Unmarked is a different state, not trans.
        assertNotEquals(unique("F/C=C/F"), unique("FC=CF"));
        // without marks the bond is left unspecified, not crossed, as a 0D molfile's stereo 0
        Molecule plain = smiles("CC=CC");
        // No CTU flag bits are set on the double bond, so it is not stored as crossed.
        assertEquals(0, plain.getBond(1).getFlags() & StereoConstants.CTUMASK);
        // Without those bits the MRV writer writes no bondStereo.
        assertFalse(MolExporter.exportToFormat(plain, "mrv").contains("bondStereo"));
        // a double bond of a small ring is cis anyway and gets no marks, even from coordinates
        Molecule ring = smiles("C1=CC=CC=C1");
        ring.clean(2, null);
        // 2D coordinates alone must not add / or \ marks to ring double bonds.
        assertEquals("C1=CC=CC=C1", MolExporter.exportToFormat(ring, "smiles"));
    }

    @Test
    void reactionsAndAtomMaps() throws IOException {
        // Atom map numbers and the >> separator survive, and mapped atoms stay bracketed.
        assertEquals("[CH3:1][OH:2]>>[CH2:1]=[O:2]", unique("[CH3:1][OH:2]>>[CH2:1]=[O:2]"));
    }

    @Test
    void smartsBecomesQuery() throws IOException {
        // Atoms: #6 in a ring, N with two hydrogens, C or N; the first bond has no symbol, the
        // second is ~.
        Molecule q = MolImporter.importMol("[#6;R][N;H2]~[C,N]", "smarts");
        assertEquals(256, q.getAtom(0).getQPropAsInt("R"));
        assertEquals(2, q.getAtom(1).getQPropAsInt("H"));
        assertEquals(MolAtom.LIST, q.getAtom(2).getAtno());
        assertEquals(MolBond.ANY, q.getBond(1).getType());
        // An unmarked SMARTS bond matches single or aromatic, while ~ on bond 1 matches any bond.
        assertEquals(MolBond.SINGLE_OR_AROMATIC, q.getBond(0).getType());
        // The writer gives the atom list as #6,#7, not C,N.
        assertEquals("[#6;R][N;H2]~[#6,#7]", MolExporter.exportToFormat(q, "smarts").trim());
        // The ring-query atom has SMARTS properties besides those whose letters are excluded,
        // while a plain SMILES carbon has none even with nothing excluded.
        assertTrue(SmartsAtomQuerifier.hasSMARTSPropsExcluding(q.getAtom(0), "vrbsu"));
        assertTrue(!SmartsAtomQuerifier.hasSMARTSPropsExcluding(smiles("C").getAtom(0), ""));
    }

    @Test
    void smartsElementsStartingWithACountLetterStayElements() throws IOException {
        Molecule q = MolImporter.importMol("[Ru]C", "smarts");
        // Ru is read as ruthenium, atomic number 44, not as the R primitive followed by another
        // letter.
        assertEquals(44, q.getAtom(0).getAtno());
        assertEquals("[Ru]C", MolExporter.exportToFormat(q, "smarts").trim());
    }

    @Test
    void smartsRingPrimitivesAreSearched() throws Exception {
        // Expected outcomes: R is any ring atom; !R a chain atom, so cyclohexane has none and
        // methylcyclopropane's methyl matches; r5 a smallest ring of five, absent from
        // cyclohexane; x3 three ring bonds, held by decalin's two fusion atoms; R2 membership of
        // two rings, which no cyclohexane atom has.
        String[][] cases = {{"[R]", "C1CC1", "true"}, {"[R]", "CCC", "false"}, {"[C;!R]", "C1CCCCC1", "false"},
            {"[C;!R]", "CC1CC1", "true"}, {"[C;r5]", "C1CCCCC1", "false"}, {"[x3]", "C1CCC2CCCCC2C1", "true"},
            {"[R2]", "C1CCCCC1", "false"}};
        for (String[] c : cases) {
            MolSearch s = new MolSearch();
            s.setQuery(MolImporter.importMol(c[0])); // recognized as SMARTS
            s.setTarget(smiles(c[1]));
            // The message names the query and the target of a failing case.
            assertEquals(Boolean.parseBoolean(c[2]), s.isMatching(), c[0] + " in " + c[1]);
        }
    }

    @Test
    void cxsmilesLabelsAndCoordinates() throws IOException {
        // The $ field labels atoms in order, separated by ;: _R1 makes atom 0 an R-group, the
        // empty label leaves atom 1 alone and A becomes atom 2's alias; the ( ) field gives x,y,z
        // per atom with z empty, hence 2D; the text after the field is the name.
        Molecule m = MolImporter.importMol("*CC |$_R1;;A$,(0,0,;1.5,0,;2,1,)| name", "cxsmiles");
        assertEquals(MolAtom.RGROUP, m.getAtom(0).getAtno());
        assertEquals("A", m.getAtom(2).getAliasstr());
        assertEquals(2, m.getDim());
        assertEquals("name", m.getName());
        // The written text keeps the labels and coordinates and ends at the extension field.
        assertEquals("*CC |$_R1;;A$,(0,0,;1.5,0,;2,1,)|", MolExporter.exportToFormat(m, "cxsmiles").trim());
    }

    @Test
    void cxsmilesRadicals() throws IOException {
        // ^1:1 makes atom 1 a monovalent radical and ^3:3 makes atom 3 a divalent singlet.
        Molecule m = MolImporter.importMol("C[CH]C[C] |^1:1,^3:3|", "cxsmiles");
        assertEquals(1, m.getAtom(1).getRadical());
        // The bracketed [CH] keeps its one hydrogen beside the radical.
        assertEquals(1, m.getAtom(1).getImplicitHcount());
        assertEquals(-1, m.getAtom(1).getValenceProp());
        assertEquals(MolAtom.RAD2_SINGLET, m.getAtom(3).getRadical());
        // Reading and writing give back the same radical field.
        assertEquals("C[CH]C[C] |^1:1,^3:3|", MolExporter.exportToFormat(m, "cxsmiles").trim());
    }
}
