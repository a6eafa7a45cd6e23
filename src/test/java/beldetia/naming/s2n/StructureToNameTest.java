package beldetia.naming.s2n;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Structure to name: the job behind the licence check, and the rules of substitutive names it
 * rests on.
 */
class StructureToNameTest {

    /**
     * Helper used by most tests: IUPAC options with timeout 0 and the unicode option off, unlike
     * the exporter default in exporterOptions.
     */
    private static String name(String smiles) throws Exception {
        S2NOptions options = S2NOptions.IUPAC();
        options.timeout = 0;
        options.unicode = false;
        return S2NTask.generateName(MolImporter.importMol(smiles, "smiles"), options);
    }

    @Test
    void namesStructures() throws Exception {
        assertEquals("ethanol", name("CCO"));
        assertEquals("2-methylpropan-1-ol", name("CC(C)CO"));
        assertEquals("acetic acid", name("CC(O)=O"));
        assertEquals("benzene", name("c1ccccc1"));
        assertEquals("cyclohexanol", name("OC1CCCCC1"));
        assertEquals("but-2-ene", name("CC=CC"));
        assertEquals("sodium acetate", name("CC(=O)[O-].[Na+]"));
        // charged centres take their endings: ium for an added hydron, ylium, ide, uide
        assertEquals("methanaminium chloride", name("C[NH3+].[Cl-]"));
        // A quaternized ring nitrogen takes "ium" with its own locant, here 1.
        assertEquals("1-methylpyridin-1-ium", name("C[n+]1ccccc1"));
        assertEquals("propan-1-ide", name("CC[CH2-]"));
        assertEquals("azanium", name("[NH4+]"));
        assertEquals("boranuide", name("[BH4-]"));
        // the name format itself stays behind the licence
        assertThrows(LicenseException.class, () -> MolExporter.exportToFormat(MolImporter.importMol("CCO", "smiles"), "name"));
    }

    @Test
    void lowestLocantsAndPrincipalChain() throws Exception {
        assertEquals("3-methylhexane", name("CCCC(C)CC"));
        assertEquals("2,4-dimethylpentane", name("CC(C)CC(C)C"));
        assertEquals("pentane-2,4-dione", name("CC(=O)CC(=O)C"));
        assertEquals("prop-2-en-1-ol", name("C=CCO"));
        assertEquals("2-ethylhexyl acetate", name("CCCCC(CC)COC(C)=O"));
        assertEquals("2-hydroxypropane-1,2,3-tricarboxylic acid", name("OC(=O)CC(O)(CC(O)=O)C(O)=O"));
        assertEquals("hexafluoroethane", name("FC(F)(F)C(F)(F)F"));
        // Locant sets compare term by term at the first difference: {1,2,4} is lower than {1,3,3}
        // because 2 < 3, though its sum is larger.
        assertTrue(Util.setComparison(new int[] {1, 2, 4}, new int[] {1, 3, 3}) < 0);
        // A lettered locant such as "4a" is encoded as an int that sorts below 5.
        assertTrue(Util.setComparison(new int[] {Util.locant("4a")}, new int[] {5}) < 0);
        assertEquals("4a", Util.locant(Util.locant("4a")));
        // locant(2, 1) encodes locant 2 with one prime, printed as "2'".
        assertEquals("2'", Util.locant(Util.locant(2, 1)));
        // the locants the atom numbering display shows: the parent chain only
        assertArrayEquals(new String[] {null, "1", "2", "3", null},
                IUPACNumberingGenerator.computeIUPACNumbering(MolImporter.importMol("OCC(C)C", "smiles")));
    }

    @Test
    void seniorityAndOrderOfPrefixes() throws Exception {
        // Numbering from the iodo end gives {1,2,3} rather than {2,3,4}; the prefixes are then
        // cited alphabetically, not by locant.
        assertEquals("2-bromo-3-chloro-1-iodobutane", name("CC(Cl)C(Br)CI"));
        assertEquals("4-hydroxybenzoic acid", name("OC(=O)c1ccc(O)cc1"));
        assertEquals("2-aminoethan-1-ol", name("NCCO"));
        // The ester end is named as methoxy and oxo prefixes because the acid is the principal
        // group.
        assertEquals("4-methoxy-4-oxobutanoic acid", name("COC(=O)CCC(O)=O"));
        assertEquals("N,N-dimethylacetamide", name("CC(=O)N(C)C"));
        // A compound prefix such as acetyloxy is enclosed in parentheses.
        assertEquals("2-(acetyloxy)benzoic acid", name("CC(=O)Oc1ccccc1C(O)=O"));
        assertEquals("ethoxyethane", name("CCOCC"));
        // "tert-butyl" sorts before "chloro", so the "tert-" part is left out of the alphabetical
        // comparison.
        assertTrue(Util.alphabeticalOrder("tert-butyl", "chloro") < 0);
    }

    @Test
    void ringNames() throws Exception {
        assertEquals("phenol", name("Oc1ccccc1"));
        assertEquals("1,3-oxazole", name("c1ncco1"));
        assertEquals("oxolane", name("C1CCOC1"));
        assertEquals("pyridine", name("c1ccncc1"));
        assertEquals("cyclohexanone", name("O=C1CCCCC1"));
        assertEquals("1,1'-biphenyl", name("c1ccccc1-c1ccccc1"));
        assertEquals("naphthalen-2-ol", name("Oc1ccc2ccccc2c1"));
        assertEquals("1,4-dioxaspiro[4.5]decane", name("C1CCC2(CC1)OCCO2"));
        // a single replacement atom has its locant, unless in a monocycle
        assertEquals("2-oxaspiro[4.5]decane", name("C1CCC2(CC1)CCOC2"));
        assertEquals("(2-phenylethyl)benzene", name("c1ccccc1CCc1ccccc1"));
        // the suffix, then the ring's double bond, take locant 1
        assertEquals("4-methylcyclohexan-1-ol", name("CC1CCC(O)CC1"));
        assertEquals("1-methylcyclohex-1-ene", name("CC1=CCCCC1"));
    }

    @Test
    void fusedRingSystemsNumberedByOrientation() throws Exception {
        assertEquals("5-methyltetracene", name("c1ccc2cc3cc4ccccc4c(C)c3cc2c1"));
        // one kink: a polyaphene, numbered from the ring up right
        assertEquals("7-methyltetraphene", name("CC1=C2C=CC3=CC=CC=C3C2=CC4=CC=CC=C14"));
        assertEquals("2-methyltriphenylene", name("Cc1ccc2c(c1)c1ccccc1c1ccccc21"));
        // written from a middle ring: 1 is next to the inner fusion atom of an end ring
        assertEquals("1-methylhexahelicene", name("c1cc2ccc3ccc4ccccc4c3c2c5c6c(C)cccc6ccc51"));
        assertEquals("2-methylfuro[3,2-b]pyridine", name("Cc1cc2ncccc2o1"));
        // a fusion nitrogen takes a number of its own; a five-membered ring in the middle of the row
        assertEquals("2-methylimidazo[1,2-a]pyridine", name("Cc1cn2ccccc2n1"));
        assertEquals("7-methoxy-1-methyl-9H-pyrido[3,4-b]indole", name("COc1ccc2c(c1)[nH]c1c(C)nccc12"));
    }

    @Test
    void ringAssembliesAndNitrogenousRings() throws Exception {
        // each naphthalene numbered as naphthalene, the junctions lowest
        assertEquals("6-methyl-2,2'-binaphthalene", name("Cc1ccc2cc(ccc2c1)-c1ccc2ccccc2c1"));
        // with nitrogen in both rings, the larger ring is senior, not the one with sulfur
        assertEquals("[1,3]thiazolo[5,4-b]pyridine", name("s1cnc2cccnc12"));
        assertEquals("2-(1,3-thiazol-2-yl)pyridine", name("c1ccc(nc1)-c1nccs1"));
        // the saturated rings keep their own retained names
        assertEquals("1-methylpiperazine", name("CN1CCNCC1"));
        assertEquals("imidazolidine", name("C1NCCN1"));
        assertEquals("pyrazolidine", name("C1CNNC1"));
    }

    @Test
    void stereoDescriptors() throws Exception {
        assertEquals("(2E)-but-2-ene", name("C/C=C/C"));
        assertEquals("(2Z)-but-2-ene", name("C/C=C\\C"));
        // by the senior substituents: the bonds drawn trans are ethyl and methyl, the two ethyls are cis
        assertEquals("(3Z)-3,4-dimethylhex-3-ene", name("CC/C(C)=C(/C)CC"));
        assertEquals("(2R)-butan-2-ol", name("C[C@@H](O)CC"));
        assertEquals("(1S,2S)-cyclohexane-1,2-diol", name("O[C@H]1CCCC[C@@H]1O"));
    }

    @Test
    void exporterOptions() throws Exception {
        // the exporter's default: named on a thread of its own, within the time limit
        S2NOptions options = S2NOptions.IUPAC();
        options.unicode = false;
        assertEquals("2-methylpropan-1-ol", S2NTask.generateName(MolImporter.importMol("CC(C)CO", "smiles"), options));
        // "name:t": traditional names need a dictionary that is not part of the sources
        options.resetToTraditional();
        // Traditional names fail here, and the message must name the missing dictionary file.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> S2NTask.generateName(MolImporter.importMol("CC(C)CO", "smiles"), options));
        assertTrue(e.getMessage().contains("table2.dat"), e.getMessage());
    }

    @Test
    void unsupportedStructuresFail() throws Exception {
        S2NOptions options = S2NOptions.IUPAC();
        options.timeout = 0;
        // With noDict set, a bridged system must fail with NameExportException rather than yield
        // some other name.
        options.noDict = true;
        // a bridged ring system is not named systematically
        assertThrows(NameExportException.class,
                () -> S2NTask.generateName(MolImporter.importMol("C1CC2CCC1C2", "smiles"), options));
        S2NOptions japanese = S2NOptions.IUPAC();
        japanese.timeout = 0;
        // Japanese output fails here with a RuntimeException.
        japanese.language = S2NOptions.Language.Japanese;
        assertThrows(RuntimeException.class,
                () -> S2NTask.generateName(MolImporter.importMol("CCO", "smiles"), japanese));
    }

    @Test
    void theEarliestCasNumberIsFoundAmongTenDigitNumbers() {
        // The number returned is the second in the list, so the choice is not by position; the
        // ten-digit number loses.
        assertEquals("64-17-5", CASNumberFromStructure.earliestCasNumber("2244567-12-0,64-17-5"));
    }

    @Test
    void aZwitterionNeutralizesOnlyOneOxideAndKeepsTheNetCharge() throws Exception {
        // The net charge of -1 is kept: only one oxide is neutralized against the oxonium, so both
        // inputs give the same name.
        assertEquals(name("CP(=O)(O)[O-]"), name("CP(=[OH+])([O-])[O-]"));
    }

    @Test
    void lambdaLocantsOfReplacementPrefixesAreSeparatedByCommas() throws Exception {
        // Each lambda locant keeps its own superscript, and the locants are joined by a comma:
        // "1λ4,7λ4-dithia".
        assertTrue(name("O=S1CCCCCS(=O)CCCCC1").contains("1\u03bb\u2074,7\u03bb\u2074-dithia"),
                name("O=S1CCCCCS(=O)CCCCC1"));
    }
}
