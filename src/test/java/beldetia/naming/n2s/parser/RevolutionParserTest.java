package beldetia.naming.n2s.parser;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.naming.n2s.N2SRuntimeException;
import beldetia.naming.n2s.lexer.data.BracketToken;
import beldetia.naming.n2s.lexer.data.EndingToken;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.Number;
import beldetia.naming.n2s.lexer.data.Separator;
import beldetia.naming.n2s.lexer.data.SimpleLocant;
import beldetia.naming.n2s.lexer.data.StructureToken;
import beldetia.naming.n2s.lexer.data.Token;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The rules the name parser builds structures by: locants, multipliers, brackets, replacement
 * prefixes and suffixes. The tokens are made here as the lexer makes them (the lexer's own word
 * tables are not part of the sources).
 */
class RevolutionParserTest {

    /**
     * One locant list holding the given numbers, in order.
     */
    private static Token loc(int... values) {
        LocantList l = new LocantList();
        for (int v : values) {
            l.tryAddLocant(new SimpleLocant(v));
        }
        return l;
    }

    private static Token str(String name, String smiles) {
        return StructureToken.create(name, smiles);
    }

    private static Token end(String name, String value) {
        return new EndingToken(name, value);
    }

    private static Token mul(String name, int n) {
        return new Number(name, Integer.toString(n), Number.Type.MULTIPLIER);
    }

    private static String parse(Token... tokens) throws IOException {
        // The result goes through unique SMILES, like the expected value, so atom order does not
        // matter.
        Molecule m = new RevolutionParser().parse(new ArrayList<>(Arrays.asList(tokens)), false).getCompleteStructureClear();
        return unique(MolExporter.exportToFormat(m, "smiles"));
    }

    private static String unique(String smiles) throws IOException {
        // Round trip through import, so any SMILES can be compared in unique form.
        return MolExporter.exportToFormat(MolImporter.importMol(smiles, "smiles"), "smiles:u").trim();
    }

    /**
     * The |$..$| part gives each atom its locant, in atom order: propane's atoms are 1, 2 and 3.
     */
    private static final Token METH = str("meth", "C |$1$|");
    private static final Token PROP = str("prop", "CCC |$1;2;3$|");

    @Test
    void locantsPlaceSubstituentsAndSuffixes() throws IOException {
        // 2-methylpropan-1-ol
        assertEquals(unique("CC(C)CO"), parse(loc(2), Separator.dash(), METH, end("yl", "^1"), PROP, end("ane", ""),
                Separator.dash(), loc(1), Separator.dash(), end("ol", "O")));
        // 1-chloropropan-2-one: "=" makes the suffix double bonded
        assertEquals(unique("ClCC(C)=O"), parse(loc(1), Separator.dash(), str("chloro", "Cl"), PROP, loc(2), end("one", "=O")));
        // but-2-ene: a bond suffix raises the bond from its locant to the next atom
        assertEquals(unique("CC=CC"), parse(str("but", "CCCC |$1;2;3;4$|"), Separator.dash(), loc(2), Separator.dash(), end("ene", "")));
    }

    @Test
    void multipliersAndBrackets() throws IOException {
        // 2,2-dimethylpropane: one copy of the substituent for each locant
        assertEquals(unique("CC(C)(C)C"), parse(loc(2, 2), Separator.dash(), mul("di", 2), METH, end("yl", "^1"), PROP, end("ane", "")));
        // 1,2-bis(2-chloroethyl)benzene: a bracket is a substituent with substituents of its own
        Token chloroethyl = new BracketToken('(', ')', new ArrayList<>(Arrays.asList(loc(2), Separator.dash(),
                str("chloro", "Cl"), str("eth", "CC |$1;2$|"), end("yl", "^1"))), true);
        // One chloroethyl group goes on each of benzene's locants 1 and 2.
        assertEquals(unique("ClCCc1ccccc1CCCl"), parse(loc(1, 2), Separator.dash(), mul("bis", 2), chloroethyl,
                str("benzene", "c1ccccc1 |$1;2;3;4;5;6$|")));
        // cyclohexane-1,2-diol
        assertEquals(unique("OC1CCCCC1O"), parse(str("cyclohex", "C1CCCCC1 |$1;2;3;4;5;6$|"), end("ane", ""), Separator.dash(),
                loc(1, 2), Separator.dash(), mul("di", 2), end("ol", "O")));
        // a carbon chain stem given as a number: pentan-1-amine
        assertEquals(unique("CCCCCN"), parse(new Number("pent", "5", Number.Type.BOTH), end("an", ""), Separator.dash(),
                loc(1), Separator.dash(), end("amine", "N")));
    }

    @Test
    void replacementPrefixChangesTheAtom() throws IOException {
        // 2-oxabutane
        assertEquals(unique("COCC"), parse(loc(2), Separator.dash(), str("oxa", "|O"), str("but", "CCCC |$1;2;3;4$|"), end("ane", "")));
    }

    @Test
    void wrongLocantsAreRefused() {
        // three locants for a di- multiplier
        assertThrows(N2SRuntimeException.class, () -> parse(loc(1, 2, 3), Separator.dash(), mul("di", 2), METH, end("yl", "^1"), PROP, end("ane", "")));
        // a locant the parent does not have
        assertThrows(N2SRuntimeException.class, () -> parse(loc(7), Separator.dash(), METH, end("yl", "^1"), PROP, end("ane", "")));
    }

    @Test
    void unlocantedMultipliedSuffixesGoOnDifferentAtoms() throws IOException {
        // butanetetrol: with no locants each hydroxy goes on its own carbon
        assertEquals(unique("OCC(O)C(O)CO"), parse(str("but", "CCCC |$1;2;3;4$|"), end("ane", ""),
                mul("tetra", 4), end("ol", "O")));
    }
}
