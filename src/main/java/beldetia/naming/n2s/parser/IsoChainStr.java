/*
 * Rewrites a chain Str in place into its iso form, prefixing its name with "iso" and replacing its
 * value with a branched SMILES tagged as a chain; the private constructor always throws, which
 * leaves only create.
 */
package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.n2s.lexer.data.StructureToken;
import beldetia.naming.util.TextUtils;

public abstract class IsoChainStr extends StructureToken {
    public static Str create(Str chain) {
        String smiles = makeIsoSmiles(chain) + "\t{Chain}";
        chain.setName("iso" + chain.getName());
        chain.setValue(smiles);

        return chain;
    }

    private static String makeIsoSmiles(Str chain) {
        if (chain.is("prop")) {
            return "CCC |$1;2,defaultRadical;3,beta$|";
        }
        String prev = chain.getValue();
        prev = TextUtils.removeStartingFrom(prev, " |$");
        // After the label block is stripped, the last two characters are replaced by (C)C, so a
        // bare CCCC would become CC(C)C.
        prev = prev.substring(0, prev.length() - 2);
        return prev + "(C)C |$defaultRadical$|";
    }

    private IsoChainStr() {
        super("iso", "");
        throw new RuntimeException("unused");
    }
}
