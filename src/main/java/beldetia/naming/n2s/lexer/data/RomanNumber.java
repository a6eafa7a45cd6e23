/*
 * Token for a Roman numeral that holds its integer; getValue is empty and only toString shows
 * "roman(n)".
 */
package beldetia.naming.n2s.lexer.data;

public class RomanNumber extends Token {
    public final int value;

    public RomanNumber(int value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return "";
    }

    @Override
    public String toString() {
        return "roman("+value+")";
    }
}
