/*
 * Wraps a lexed number word: its name as read, an integer parsed from text, and a Type category;
 * getValue turns the integer back into decimal text and getTypeInString spells out the category.
 */
package beldetia.naming.n2s.lexer.data;

public class Number extends Token {
    public enum Type {
        BOTH,
        MULTIPLIER,
        LATIN,
        CARBONCHAIN
    }

    private int value;
    private final Type type;
    private final boolean isComplexMultiplier;

    public Number(String name, String value, Type type) {
        this.name = name;
        this.type = type;
        // Integer.parseInt throws NumberFormatException on text that is not a plain decimal
        // integer, so the constructor fails on such input.
        this.value = Integer.parseInt(value);
        // Only the last letter of the name sets this flag, so any name ending in "s" counts as
        // complex.
        this.isComplexMultiplier = name.endsWith("s");
    }

    public int getData() {
        return value;
    }

    public void setData(int value) {
        this.value = value;
    }

    public Type getNumberType() {
        return type;
    }

    @Override
    public String getValue() {
        return Integer.toString(value);
    }

    @Override
    public String getTypeInString() {
        switch (type) {
            case BOTH:
                return "BOTH";
            case MULTIPLIER:
                return "MULTIPLIER";
            case LATIN:
                return "LATIN";
            case CARBONCHAIN:
                return "CARBONCHAIN";
            default:
                throw new RuntimeException("Missing case");
        }
    }

    public boolean isComplexMultiplier() {
        return isComplexMultiplier;
    }
}
