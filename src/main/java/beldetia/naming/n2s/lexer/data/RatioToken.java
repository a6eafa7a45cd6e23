package beldetia.naming.n2s.lexer.data;

/**
 * Holds a two-part mixture ratio rendered as "(a:b)", where a second part of -1, the UnknownMix
 * value, prints as "?".
 */
public class RatioToken extends Token {
    public static final int UnknownMix = -1;

    public final int ratio1, ratio2;

    public RatioToken(int ratio1, int ratio2) {
        this.ratio1 = ratio1;
        this.ratio2 = ratio2;
    }


    @Override
    public String getValue() {
        return "("+ratio1+":"+(ratio2 == -1 ? "?" : ratio2)+")";
    }

}
