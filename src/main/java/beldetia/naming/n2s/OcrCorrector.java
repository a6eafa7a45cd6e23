/*
 * Repairs character-recognition errors in scanned chemical names with three tables of
 * search/replacement pairs, each compiled into an AutomatonRewriter, applied in order of growing
 * aggressiveness. NameToStructure applies stage 1 before the first conversion attempt and the
 * later stages only after failures. Stage 3 also reruns stages 1 and 2 whenever it changed the
 * text.
 */
package beldetia.naming.n2s;

import beldetia.naming.n2s.util.AutomatonRewriter;

public class OcrCorrector {
    private static final AutomatonRewriter stage1 = new AutomatonRewriter(
            "\u66f1", "\u7532",
            "\u57b8", "\u70f7",
            "\u7b28", "\u82ef",
            "\u6c23", "\u6c27",
            "\u77f3\u514b", "\u786b",
            "\u8f7b", "\u7f9f",
            "\u5f84", "\u7f9f",
            "\u30d9\u30f3\u30b9\u30a2\u30df", "\u30d9\u30f3\u30ba\u30a2\u30df",
            "lH-", "1H-",
            "lh-", "1H-",
            "(l-", "(1-",
            "(l,", "(1,",
            "[l-", "[1-",
            "[l,", "[1,",
            "[l\uff0c", "[1\uff0c",
            "[l]", "[1]",
            "(l ,", "(1,",
            "(l -", "(1-",
            "( l -", "(1-",
            "(-l", "(1-",
            "-l-", "-1-",
            "-l -", "-1-",
            "- l-", "-1-",
            "-i -", "-1-",
            "-l ,", "-1,",
            "- l -", "-1-",
            "- I -", "-1-",
            "-l,", "-1,",
            "- l,", "-1,",
            "-l'", "-1'",
            "-l(", "-1(",
            ",l-", ",1-",
            ", l-", ",1-",
            ",l'", ",1'",
            "( l-", "(1-",
            "[ l-", "[1-",
            "{ l-", "{1-",
            ",l ", ",1",
            "[I,", "[1,",
            "I H", "1H",
            "IH-", "1H-",
            "/-/", "H",
            "(I ", "(1 ",
            "lE", "1E",
            "lZ", "1Z",
            "oI", "ol",
            "ox y", "oxy",
            "0x", "ox",
            "0l", "ol",
            "0n", "on",
            "0r", "or",
            "d0", "do",
            "l0", "lo",
            "m0", "mo",
            "n0", "no",
            "r0", "ro",
            "x0", "xo",
            "yI", "yl",
            "y I)", "yl)",
            "y l", "yl",
            "y\\", "yl",
            "y1", "yl",
            "y 1", "yl",
            "yl iden", "yliden",
            "icacid", "ic acid",
            "\u00a5", "y",
            "|H", "1H",
            "|", "l",
            "fIuor", "fluor",
            "chIor", "chlor",
            "\ufb02uor o", "fluoro",
            "nieth", "meth",
            "\u039br", "N",
            "\u039bT-", "N-", // capital lambda/Lambda
            "\u039b/", "N", // capital lambda/Lambda
            "/V", "N",
            "7V", "N",
            "iV-", "N-",
            "A/-", "N-",
            " \ufb02", "fl",
            "<,>", "'", "_", "-", // replace _ and "- -" with -
            "- -", "-",
            "-- ", "-"
    );

    /**
     * A leading "l-" has no preceding bracket or separator for the table patterns to match, so it
     * is fixed here. Everything up to the first hyphen is replaced, so "l -x" becomes "1-x".
     */
    public static String correctOCRerrors(String name) {
        name = OcrCorrector.stage1.rewriteOverlapping(name);
        
        if (name.startsWith("l-") || name.startsWith("l -")) {
            name = "1-" + name.substring(name.indexOf('-') + 1);
        }
     
        return name;
    }
    
    /**
     * Applied with plain rewrite; for example "cvclo" becomes "cyclo" and "()" becomes "0".
     */
    private static final AutomatonRewriter stage2 = new AutomatonRewriter(
            "l H", "1H",
            "lH", "1H",
            "lff", "1H",
            "!H", "1H",
            "I-I", "H",
            "lS", "1S",
            "lR", "1R",
            "(ls,", "(1s,",
            "(lr,", "(1r,",
            "-y)", "-yl",
            "-y]", "-yl",
            "Y1", "yl",
            "vliden", "yliden",
            "ethy)", "ethyl",
            "ethy]", "ethyl",
            "rn", "m",  // can be harmful sometimes
            "hn", "im", // can be harmful sometimes
            "pema", "penta",
            " 1 ", "1",
            "d1Hydro", "dihydro",
            "bydro", "hydro",
            "hyclro", "hydro",
            "yciro", "ydro",
            "vdro", "ydro",
            "cydo", "cyclo",
            "cvclo", "cyclo",
            "Cvclo", "Cyclo",
            "cvano", "cyano",
            "Cvano", "Cyano",
            "oxv", "oxy",
            "\u00f6l", "ol",
            "n\u00f6", "no",
            "naphthylidin", "naphthyridin",
            "()", "0",
            "[phi]", "rp"
    );

    public static String correctOCRerrorsStage2(String name) {
        return stage2.rewrite(name);
    }
    
    private static final AutomatonRewriter stage3 = new AutomatonRewriter(
            "- ", "",
            "pli", "ph",
            "pb", "ph",
            "tb", "th",
            "vl", "yl",
            "y!", "yl",
            "It", "H",
            "bLit", "but",
            "flLior", "fluor",
            "-S-", "-5-",
            "-s-", "-5-",
            "(5)", "(S)",
            "]l", "]",
            "8)", "S)"
    );

    /**
     * After the table and the positional fixes below, any change from the input triggers stages 1
     * and 2 again, so patterns created by these edits are corrected too.
     */
    public static String correctOCRerrorsStage3(String name) {
        String originalName = name; // for the last checks
        name = stage3.rewrite(name);
        
        if (name.length() >= 3) {
            // remove leading "digit digit - "
            char c1 = name.charAt(0);
            char c2 = name.charAt(1);
            char c3 = name.charAt(2);
            // Two nonzero digits followed by '-' or ',' lose the first digit, for example
            // "12-chloro" becomes "2-chloro"; "10-" is left alone because 0 is outside 1 to 9.
            if (c1 >= '1' && c1 <= '9' && c2 >= '1' && c2 <= '9' && (c3 == '-' || c3 == ',')) {
                name = name.substring(1);
            }
        }
        
        // A name of 15 or more characters loses a trailing "o"; a 14-character name keeps it.
        if (name.endsWith("o") && name.length() >= 15) {
            name = name.substring(0, name.length() - 1);
        }

        // Applies only when the whole name has at least 10 characters; the first four characters
        // are replaced.
        if (name.length() >= 10 && name.startsWith("(i)-")) {
            name = "(\u00b1)-" + name.substring(4);
        }
        
        if (!name.equals(originalName)) {
            name = correctOCRerrors(name);
            name = correctOCRerrorsStage2(name);
        }
        return name;
    }
}
