package beldetia.core.builders;

import beldetia.struc.BondType;

/**
 * Leaving group builder.
 *
 */
public interface LeavingGroupBuilder extends AtomicObjectBuilder {
  /**
   * Sets the crossing bond type of the leaving group builder.
   * 
   * @param bondType
   *          Crossing bond type of the leaving group builder.
   */
  void setCrossingBondType(BondType bondType);

  /**
   * Sets the alternative name of the leaving group builder.
   * 
   * @param name
   *          Alternative name of the leaving group builder.
   */
  void setAlternativeName(String name);

  /**
   * Creates the new group and adds it to the built molecule.
   */
  void add();
}
