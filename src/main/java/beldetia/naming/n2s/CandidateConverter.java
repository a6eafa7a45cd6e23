/*
 * Accepts strings that look like systematic names without building a structure: a match returns an
 * empty molecule carrying only the name. A string the lexer reads must also parse and be at least
 * minLength characters long, or a NamePrefixException marks it as incomplete; a string the lexer
 * rejects is judged by simple text tests.
 */
package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.lexer.NameLexer;
import beldetia.naming.n2s.lexer.data.Token;
import beldetia.naming.n2s.parser.RevolutionParser;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Accepts strings which contains standard iupac words
 *
 */
class CandidateConverter implements NameConverter {

    static final NameConverter instance = new CandidateConverter();

    private static final int minLength = 15;

    @Override
    public Molecule convert(String name, boolean prefixMode) throws NameFormatException {
        if (!isNameCandidate(name)) {
            return null;
        }
        Molecule res = new Molecule();
        res.setName(name);
        return res;
    }

    private boolean isNameCandidate(String name) throws NameFormatException {
        if (name.isEmpty()) {
            return false;
        }

        name = NameStandardizer.get(name);
        ArrayList<Token> tokens;
        try {
            tokens = NameLexer.parse(name, NameToStructure.getOptions().ocrCorrection);
        } catch (NameFormatException e) {
            tokens = null;
        }
        // Once lexing succeeds, a parser RuntimeException or a name under 15 characters throws
        // rather than returning false.
        if (tokens != null) {
            try {
                new RevolutionParser().parse(tokens, NameToStructure.getOptions().dataMining);
            } catch (final RuntimeException e) {
                throw new NamePrefixException(name);
            }
            if (name.length() < minLength) {
                // too short to be accepted as a candidate
                throw new NamePrefixException(name);
            }
            return true;
        }

        // Reached only when lexing failed: the name must have at least 15 characters, contain "yl"
        // and a hyphen, and contain no space.
        if (name.length() < minLength) {
            return false;
        }

        if (!name.contains("yl")) {
            // no organic chemical stem
            return false;
        }
        if (!name.contains("-")) {
            // name possibly without locants
            return false;
        }
        if (name.contains(" ")) {
            // multi-word strings are not accepted
            return false;
        }

        return true;
    }

}
