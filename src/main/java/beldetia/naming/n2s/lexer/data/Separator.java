/*
 * Token for one separator character, kept as its name string; toString and getValue both return
 * it.
 */
package beldetia.naming.n2s.lexer.data;

public class Separator extends Token {
    /**
     * The comma is one shared instance, while space() and dash() build a new one on each call.
     * Calling setData on the comma changes it for every holder.
     */
    public static final Separator comma = new Separator(',');

    public static Separator space() {
        return new Separator(' ');
    }
    public static Separator dash() {
        return new Separator('-');
    }

    public Separator(char c) {
        this.name = c+"";
    }

    public String getData() {
        return name;
    }

    public void setData(String separator) {
        this.name = separator;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getValue() {
        return toString();
    }
}
