package beldetia.sss.search;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.sss.SubstructureSearch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The structure search jobs and the matching rules they rest on.
 */
class MolSearchTest {

    private static Molecule mol(String smiles) throws Exception {
        return MolImporter.importMol(smiles, "smiles");
    }

    /**
     * Options come as name and value pairs; an odd count leaves the last name without a value and
     * fails with an index error.
     */
    private static int hits(String query, String target, int type, String... options) throws Exception {
        return search(mol(query), mol(target), type, options).findAllHits().length;
    }

    private static MolSearch search(Molecule query, Molecule target, int type, String... options) {
        MolSearchOptions o = new MolSearchOptions(type);
        for (int i = 0; i < options.length; i += 2) {
            o.setOption(options[i], options[i + 1]);
        }
        MolSearch s = new MolSearch();
        s.setSearchOptions(o);
        s.setQuery(query);
        s.setTarget(target);
        return s;
    }

    @Test
    void mainPrintsTheHitAtoms() throws Exception {
        // A matching target is printed with its 0-based hit atom indices; the non-matching CCO
        // prints nothing.
        assertEquals("CCc1ccccc1O 2 3 4 5 6 7", main("-q", "c1ccccc1", "CCc1ccccc1O", "CCO"));
    }

    /**
     * Restores System.out in finally, so a failing main does not leave later tests writing into
     * this buffer.
     */
    private static String main(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            MolSearch.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8").trim();
    }

    /** Search types and "--name:value" options from the command line; a superstructure query is a structure, not SMARTS. */
    @Test
    void mainSearchTypesAndOptions() throws Exception {
        // "-t:u" is the superstructure type; optionStringsReachTheOptions shows "t" set to "u"
        // gives 6.
        assertEquals("CCO 1 2 3", main("-t:u", "-q", "CCCO", "CCO", "CCN"));
        // "-t:c" prints every target with a tab and its hit count, including counts of 0.
        assertEquals("CCCO\t1" + System.lineSeparator() + "CCN\t0", main("-t:c", "-q", "CO", "CCCO", "CCN"));
        // By default a trans query does not match a cis target, so nothing is printed.
        assertEquals("", main("-q", "F/C=C/F", "F/C=C\\F"));
        assertEquals("F/C=C\\F 0 1 2 3", main("--stereoSearchType:i", "-q", "F/C=C/F", "F/C=C\\F"));
    }

    /** -g goes on with the next target after one that cannot be read; without it the error stops the run. */
    @Test
    void mainIgnoresAnUnreadableTargetWithG() throws Exception {
        // "C1CC" has an unclosed ring and cannot be read; with -g the run goes on to the last
        // "CO".
        assertEquals("CCO 1 2" + System.lineSeparator() + "CO 0 1", main("-g", "-q", "CO", "CCO", "C1CC", "CO"));
        assertThrows(beldetia.formats.MolFormatException.class, () -> main("-q", "CO", "CCO", "C1CC", "CO"));
    }

    @Test
    void searchTypes() throws Exception {
        // findFirst returns, for each query atom, the index of the target atom it matched.
        assertArrayEquals(new int[] {1, 2, 3}, search(mol("CCO"), mol("CCCO"), 2).findFirst());
        assertEquals(0, hits("CCO", "CCN", 2));
        // A full search needs every target atom matched, so CCO is not a full match of CCCO, while
        // the same atoms in another order are.
        assertEquals(0, hits("CCO", "CCCO", MolSearchOptions.FULL));
        assertEquals(1, hits("CCCO", "OCCC", MolSearchOptions.FULL));
        assertEquals(1, hits("CCCO", "OCCC", MolSearchOptions.DUPLICATE));
        // Duplicate search also compares charge, so OH and O- differ.
        assertEquals(0, hits("CCC[OH]", "CCC[O-]", MolSearchOptions.DUPLICATE));
        // superstructure: the target is found in the query, the hit is indexed by target atom
        assertArrayEquals(new int[] {1, 2, 3}, search(mol("CCCO"), mol("CCO"), 6).findFirst());
        assertEquals(0, hits("CCO", "CCCO", 6));
        // Full-fragment search needs one whole fragment matched; other fragments may remain.
        assertEquals(1, hits("CO", "CO.CCC", MolSearchOptions.FULL_FRAGMENT));
        assertEquals(0, hits("CO", "COC.CCC", MolSearchOptions.FULL_FRAGMENT));
        assertEquals(1, hits("c1ccccc1CC", "c1ccccc1CCC", MolSearchOptions.SIMILARITY));
        assertEquals(0, hits("c1ccccc1O", "CCCCN", MolSearchOptions.SIMILARITY));
    }

    @Test
    void chargeIsotopeAndHydrogenOptions() throws Exception {
        // By default an uncharged query atom matches a charged target atom, but a charged query
        // atom needs the same charge unless charge is "i".
        assertEquals(1, hits("CC(=O)O", "CC(=O)[O-]", 2));
        assertEquals(0, hits("CC(=O)O", "CC(=O)[O-]", 2, "charge", "e"));
        assertEquals(0, hits("C[O-]", "CO", 2));
        assertEquals(1, hits("C[O-]", "CO", 2, "charge", "i"));
        assertEquals(0, hits("[13CH4]", "C", 2));
        assertEquals(1, hits("[13CH4]", "C", 2, "isotope", "i"));
        // a drawn hydrogen matches an implicit one, and is reported as -1 then
        assertArrayEquals(new int[] {-1, 1, 0}, search(mol("[H]OC"), mol("CO"), 2).findFirst());
        assertEquals(0, hits("[H]OC", "CO", 2, "implicitHMatching", "n"));
        // The oxygen of COC has no hydrogen for the drawn one.
        assertEquals(0, hits("[H]OC", "COC", 2));
    }

    @Test
    void stereoOptions() throws Exception {
        assertEquals(1, hits("F/C=C/F", "F/C=C/F", 2));
        assertEquals(0, hits("F/C=C/F", "F/C=C\\F", 2));
        assertEquals(1, hits("F/C=C/F", "F/C=C\\F", 2, "stereoSearchType", "i"));
        // A query without double-bond stereo matches either isomer.
        assertEquals(1, hits("FC=CF", "F/C=C\\F", 2));
        assertEquals(0, hits("C[C@H](N)O", "C[C@@H](N)O", 2));
        // The same centre written in another atom order still matches, so parity is compared per
        // neighbour, not per SMILES order.
        assertEquals(1, hits("C[C@H](N)O", "O[C@@H](N)C", 2));
        assertEquals(1, hits("C[C@H](N)O", "C[C@@H](N)O", 2, "stereoSearchType", "a"));
    }

    @Test
    void aromaticityAndBondOptions() throws Exception {
        // An aromatic query does not match Kekulé bonds unless vagueBond is raised.
        assertEquals(0, hits("c1ccccc1", "C1=CC=CC=C1", 2));
        assertEquals(1, hits("c1ccccc1", "C1=CC=CC=C1", 2, "vagueBond", "2"));
        assertEquals(0, hits("CC=C", "Cc1ccccc1", 2));
        assertEquals(8, hits("CC=C", "Cc1ccccc1", 2, "vagueBond", "3"));
        // the standardized search aromatizes query and target
        MolSearch s = new StandardizedMolSearch();
        s.setQuery(mol("c1ccccc1"));
        s.setTarget(mol("C1=CC=CC=C1C"));
        assertTrue(s.isMatching());
    }

    @Test
    void hitEnumeration() throws Exception {
        // Three ring bonds give 3 hits; counted in both directions they give 6.
        assertEquals(3, hits("CC", "C1CC1", 2));
        assertEquals(6, hits("CC", "C1CC1", 2, "orderSensitive", "y"));
        // A disconnected query C.O matches either carbon with the oxygen: 2 hits.
        assertEquals(2, hits("C.O", "CCO", 2));
        MolSearch s = search(mol("CC"), mol("CCC"), 2);
        // addMatch pins query atom 0 to target atom 2, so the first hit starts there.
        s.addMatch(0, 2);
        assertArrayEquals(new int[] {2, 1}, s.findFirst());
        s = search(mol("CC"), mol("CCC"), 2);
        // With this atom array passed to setTarget, CC finds no hit in CCC.
        s.setTarget(mol("CCC"), new int[] {1});
        assertNull(s.findFirstHit());
        // Searching with neither query nor target set throws SearchException.
        assertThrows(SearchException.class, () -> new MolSearch().isMatching());
        // An unknown value for a known option is rejected, not ignored.
        assertThrows(IllegalArgumentException.class, () -> new MolSearchOptions(2).setOption("charge", "x"));
    }

    @Test
    void queryFeatures() throws Exception {
        // an atom list [N,O] on the second atom, a hydrogen count of at least 1 on it
        Molecule q = mol("CN");
        q.getAtom(1).setAtno(MolAtom.LIST);
        q.getAtom(1).setList(new int[] {7, 8});
        assertEquals(1, search(q, mol("CCO"), 2).findAllHits().length);
        assertEquals(0, search(q, mol("CCS"), 2).findAllHits().length);
        // With H set to 2, the oxygen of CCO with one hydrogen no longer matches, while the NH2 of
        // CCN does.
        q.getAtom(1).setQProp("H", 2);
        assertEquals(0, search(q, mol("CCO"), 2).findAllHits().length);
        assertEquals(1, search(q, mol("CCN"), 2).findAllHits().length);
        // a ring bond, then a chain bond query
        Molecule r = mol("CC");
        r.getBond(0).setFlags(MolBond.TOPOLOGY_RING, MolBond.TOPOLOGY_MASK);
        assertEquals(0, search(r, mol("CCC"), 2).findAllHits().length);
        // A ring bond query matches the 3 ring bonds of methylcyclopropane; as a chain bond it
        // matches only the methyl bond.
        assertEquals(3, search(r, mol("C1CC1C"), 2).findAllHits().length);
        r.getBond(0).setFlags(MolBond.TOPOLOGY_CHAIN, MolBond.TOPOLOGY_MASK);
        assertEquals(1, search(r, mol("C1CC1C"), 2).findAllHits().length);
        // a single or double query bond, then an any bond
        Molecule b = mol("CC");
        b.getBond(0).setType(MolBond.SINGLE_OR_DOUBLE);
        assertEquals(1, search(b, mol("C=C"), 2).findAllHits().length);
        assertEquals(0, search(b, mol("C#C"), 2).findAllHits().length);
        b.getBond(0).setType(MolBond.ANY);
        assertEquals(1, search(b, mol("C#C"), 2).findAllHits().length);
        // an any atom matches heavy atoms only, and exact query atom matching needs the same
        Molecule a = mol("CC");
        a.getAtom(1).setAtno(MolAtom.ANY);
        // An any atom matches chlorine, but exact query atom matching rejects it.
        assertEquals(1, search(a, mol("CCl"), 2).findAllHits().length);
        assertEquals(0, search(a, mol("CCl"), 2, "exactQueryAtomMatching", "y").findAllHits().length);
    }

    @Test
    void chemicalTermsFilter() throws Exception {
        MolSearchOptions o = new MolSearchOptions(2);
        // The filter is checked against each hit; for CCO the benzene ring required by match() is
        // missing.
        o.setChemTermsFilter("atomCount(hit) == 2 && match('c1ccccc1')");
        MolSearch s = new MolSearch();
        s.setSearchOptions(o);
        s.setQuery(mol("CO"));
        s.setTarget(mol("OCc1ccccc1"));
        assertTrue(s.isMatching());
        s.setTarget(mol("CCO"));
        assertFalse(s.isMatching());
        // checkFilter parses the expression and throws the parser's ParseException on bad syntax.
        assertThrows(beldetia.nfunk.jep.ParseException.class, () -> MolSearch.checkFilter("mass( > 3"));
    }

    @Test
    void anEmptyDefinitionInTheChemicalTermsConfigurationIsLeftOut(@TempDir Path dir) throws Exception {
        // An empty definition ("none=") is left out, and the "heavy" definition after it can still
        // be used.
        Path config = Files.writeString(dir.resolve("chemterms.cfg"), "none=\nheavy=mass()\n");
        MolSearch.checkFilter("heavy > 3", config.toFile());
    }

    @Test
    void substructureSearchApi() throws Exception {
        SubstructureSearch s = new SubstructureSearch();
        s.setQuery(mol("CO"));
        s.setTarget(mol("OCCO"));
        assertTrue(s.hasNextHit());
        // Hits come one at a time in this order; the query atom C maps first to target atom 1.
        assertArrayEquals(new int[] {1, 0}, s.nextHit());
        assertArrayEquals(new int[] {2, 3}, s.nextHit());
        assertFalse(s.hasNextHit());
        // Duplicate checking ignores the order in which atoms are written.
        assertTrue(SubstructureSearch.areDuplicates(mol("OCC"), mol("CCO")));
        assertFalse(SubstructureSearch.areDuplicates(mol("OCC"), mol("CCCO")));
    }

    @Test
    void optionStringsReachTheOptions() {
        MolSearchOptions o = new MolSearchOptions(2);
        o.setOption("t", "u");
        o.setOption("exactChargeMatching", "y");
        o.setOption("tautomerSearch", "is");
        // "t" set to "u" gives type 6, "is" gives tautomer search 3, and "y" gives charge matching
        // 1.
        assertEquals(6, o.getSearchType());
        assertEquals(1, o.getChargeMatching());
        assertEquals(3, o.getTautomerSearch());
        MolSearchOptions copy = new MolSearchOptions(2);
        // clonecopy copies into its argument, search type included.
        o.clonecopy(copy);
        assertEquals(6, copy.getSearchType());
    }

    /** In superstructure search a user comparator gets an atom of the target (its query) first, then one of the query. */
    @Test
    void aUserComparatorGetsMatchingAtomsAndBondsInSuperstructureSearch() throws Exception {
        MolSearch s = search(mol("OCC=C"), mol("C=CC"), 6);
        s.addComparator(new MolComparator() {
            @Override
            public boolean compareAtoms(int queryAtom, int targetAtom) {
                // Uses the comparator's own query and target fields; in superstructure search
                // these hold the swapped roles.
                return query.getAtom(queryAtom).getAtno() == target.getAtom(targetAtom).getAtno();
            }

            @Override
            public boolean compareBonds(int queryBond, int targetBond) {
                return query.getBond(queryBond).getType() == target.getBond(targetBond).getType();
            }
        });
        // The hit lists the matched atoms in reverse order, as the swapped roles give.
        assertArrayEquals(new int[] {3, 2, 1}, s.findFirst());
    }
}
