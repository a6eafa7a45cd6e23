package beldetia.core.builders;

import beldetia.core.structure.AbbreviationForBuilder;

/**
 * Abbreviation builder.
 */
public interface AbbreviationBuilder<A, B> extends MoleculeBuilder<A, B> {
  /**
   * Sets the label of the abbreviation builder
   * 
   * @param label
   *          Abbreviation label.
   */
  void setLabel(String label);

  /**
   * The method is responsible creating attachment in the
   * abbreviation where the leaving group and this atom
   * will be bonded with single bond.
   * 
   * @param atom
   *          Attached atom
   * @return Leaving group builder.
   */
  LeavingGroupBuilder createAttachment(A atom);

  /**
   * The method is responsible creating attachment in the
   * abbreviation where the leaving group and this atom
   * will be bonded with single bond.
   * 
   * @param atom
   *          Attached atom.
   * @param order Ligand order.
   * @return Leaving group builder.
   */
  LeavingGroupBuilder createAttachment(A atom, int order);

  /**
   * Creates the new abbreviation.
   * 
   * @return New abbreviation.
   */
  AbbreviationForBuilder<A> construct();
}
