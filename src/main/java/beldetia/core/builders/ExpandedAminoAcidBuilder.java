/*
 * Adds one- and three-letter names to expanded abbreviation building; add and setLabel are
 * redeclared without change.
 */
package beldetia.core.builders;

public interface ExpandedAminoAcidBuilder<A, B> extends ExpandedAbbreviationBuilder<A, B> {

    void setOneLetterName(String name);

    void setThreeLetterName(String name);

    @Override
    void add();

    @Override
    void setLabel(String label);
}
