/*
 * Checks the name-building helpers against fixed strings: multiplying prefixes for simple, complex
 * and chain names, replacement and Hantzsch-Widman prefixes and stems by element number and ring
 * size, and stereo descriptor letters and their inversion.
 */
package beldetia.naming.s2n;

import beldetia.struc.StereoConstants;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Numerical terms, replacement prefixes, Hantzsch-Widman stems and stereo letters of names.
 */
class ChemTest {

    @Test
    void numericalTerms() {
        // A count of one gives no multiplier at all, only the empty string.
        assertEquals("", Chem.diMultiplier(1));
        assertEquals("tri", Chem.diMultiplier(3));
        assertEquals("undeca", Chem.multiplier(11));
        assertEquals("icosa", Chem.multiplier(20));
        // Numbers past twenty build on icosa: 21 gives henicosa, with hen in place of mono, and 22
        // gives docosa, with the i dropped.
        assertEquals("henicosa", Chem.multiplier(21));
        assertEquals("docosa", Chem.multiplier(22));
        // complexMultiplier gives the bis and tetrakis series used before bracketed substituents.
        assertEquals("tetrakis", Chem.complexMultiplier(4));
        assertEquals("bis", Chem.complexMultiplier(2));
        assertEquals("butane", Chem.carbonChainName(4));
        assertEquals("hexadecene", Chem.carbonChainName(16, "ene"));
        assertEquals("ylidene", Chem.ylSuffix(2));
    }

    @Test
    void replacementPrefixesAndRings() {
        assertEquals("oxa", Chem.aPrefixForAtom(8));
        assertEquals("aza", Chem.aPrefixForAtom(7));
        // Carbon, atomic number 6, has no replacement prefix, so null is returned.
        assertNull(Chem.aPrefixForAtom(6));
        assertNull(Chem.aPrefixForAtom(80, true, false)); // mercury has no Hantzsch-Widman prefix
        HeteroAnalyser.HeteroAtom[] oxygen = {new HeteroAnalyser.HeteroAtom(8)};
        HeteroAnalyser.HeteroAtom[] nitrogen = {new HeteroAnalyser.HeteroAtom(7)};
        // The stem depends on ring size and on the heteroatom: a five-membered saturated ring
        // gives olane with oxygen but olidine with nitrogen.
        assertEquals("olane", Chem.saturatedHantzschWidman(5, oxygen));
        assertEquals("olidine", Chem.saturatedHantzschWidman(5, nitrogen));
        assertEquals("ole", Chem.unsaturatedHantzschWidman(5, nitrogen));
        assertEquals("ine", Chem.unsaturatedHantzschWidman(6, nitrogen));
        assertEquals("irane", Chem.saturatedHantzschWidman(3, oxygen));
        StringBuffer prefix = new StringBuffer();
        HeteroAnalyser.heteroNamePrefix(new HeteroAnalyser.HeteroAtom[] {new HeteroAnalyser.HeteroAtom(7),
            new HeteroAnalyser.HeteroAtom(8)}, true, prefix);
        assertEquals("oxaza", prefix.toString()); // O is cited before N, the "a" is elided
    }

    @Test
    void stereoLetters() {
        assertEquals("R", Chem.stereoDescriptorString(StereoConstants.CHIRALITY_R));
        assertEquals("s", Chem.stereoDescriptorString(StereoConstants.CHIRALITY_s));
        // The plain integers 1 and 2 map to the letters Z and E.
        assertEquals("Z", Chem.stereoDescriptorString(1));
        assertEquals("E", Chem.stereoDescriptorString(2));
        assertEquals(StereoConstants.CHIRALITY_S, Chem.reverseChirality(StereoConstants.CHIRALITY_R));
    }
}
