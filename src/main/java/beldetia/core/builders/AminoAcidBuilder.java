/*
 * Adds one- and three-letter residue names to abbreviation building; construct still yields an
 * AbbreviationForBuilder.
 */
package beldetia.core.builders;

import beldetia.core.structure.AbbreviationForBuilder;

public interface AminoAcidBuilder<A, B> extends AbbreviationBuilder<A, B> {
  void setOneLetterName(String name);

  void setThreeLetterName(String name);
  
  AbbreviationForBuilder<A> construct();
}
