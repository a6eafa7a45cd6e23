/*
 * Token for a carbon count range such as C10-20; it keeps both bounds and uses the text
 * C<lower>-<higher> as both its name and its value.
 */
package beldetia.naming.n2s.lexer.data;

/**Carbon count range such as C10-20.
 */
public class CarbonCountRange extends Token {

    private final int lower;
    private final int higher;

    public CarbonCountRange(int lower, int higher) {
        name = "C"+lower+"-"+higher;
        this.lower = lower;
        this.higher = higher;
    }

    @Override
    public String getValue() {
        return name;
    }

    public int getLowerCount() {
        return lower;
    }

    public int getHigherCount() {
        return higher;
    }
}
