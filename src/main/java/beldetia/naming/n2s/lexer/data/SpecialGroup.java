/*
 * Named token with a separate string value: isVal compares against that value exactly, getValue
 * returns it, and getTypeInString reports the name.
 */
package beldetia.naming.n2s.lexer.data;

public class SpecialGroup extends Token {
    private final String value;

    public SpecialGroup(String name, String value) {
        super(name);
        this.value = value;
    }

    @Override
    public boolean isVal(String val) {
        return val.equals(value);
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getTypeInString() {
        return name;
    }
}
