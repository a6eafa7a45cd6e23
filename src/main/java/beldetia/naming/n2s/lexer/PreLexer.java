/*
 * Normalises a name before lexing by trimming it and applying fixed literal rewrites ("iso-" to
 * "iso", "sulph" to "sulf", "oylamido" to "oylamino"). undo maps a processed name back toward the
 * original's spelling. The rewriter is built once when the class loads and shared by every call.
 */
package beldetia.naming.n2s.lexer;

import beldetia.naming.util.StringRewriter;

/**
 * Applies some corrections to the name to fix some errors as well as to make some things easier
 *
 */
public class PreLexer {

    static String preParseName(String IUPACName){
        IUPACName = IUPACName.trim();
        IUPACName = rewriter.rewrite(IUPACName);
        return IUPACName;
    }

    private final static StringRewriter rewriter = getRewriter();
    private static StringRewriter getRewriter(){
        StringRewriter res = new StringRewriter();
        
        res.replaceLiteral("iso-", "iso");
        res.replaceLiteral("sulph", "sulf");
        res.replaceLiteral("oylamido", "oylamino");

        return res;
    }

    static String undo(String originalName, String name) {
        // A processed name that is a prefix of the original is returned unchanged.
        if(originalName.startsWith(name)){
            return name;
        }
        StringBuilder res = new StringBuilder();
        int from = 0;
        for(int to=0; to < name.length(); to++){
            char c = name.charAt(to);
            char oc = originalName.charAt(from);
            // When the original has one extra character just before the processed one, that
            // character is copied back. Example: original "iso-propyl", name "isopropyl": at 'p'
            // the original holds '-' followed by 'p', so "iso-propyl" is rebuilt.
            if(oc != c && from<originalName.length()-1 && originalName.charAt(from+1) == c){
                res.append(oc);//exact copy of original
                from++;
            }
            res.append(c);//replacement
            from++;
        }
        return res.toString();
    }
}
