package beldetia.naming;

import beldetia.naming.n2s.lexer.data.Token;

import java.util.ArrayList;

/**
 * Gives other packages access to package-private members of this package.
 */
public class Bridge {

    private Bridge() {
    }

    /**
     * Returns a newly built list that merges global and thread-local converters by priority.
     */
    public static ArrayList<NameConverter> getNameConverters() {
        return NameConverters.getNameConverters();
    }

    public static void setTokens(NameFormatException nfe, ArrayList<Token> tokens) {
        // Copies the tokens into an array, so later changes to the list do not affect the
        // exception.
        nfe.tokens = tokens.toArray(new Token[tokens.size()]);
    }

}
