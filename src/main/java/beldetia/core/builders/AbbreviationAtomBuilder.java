package beldetia.core.builders;

/**
 * Abbreviation atom builder.
 */
public interface AbbreviationAtomBuilder<A> {
  /**
   * Sets the left functional group of the abbreviation atom builder.
   * 
   * @param leftName
   *          Left functional group.
   */
  void setLeftName(String leftName);

  /**
   * Sets the right functional group of the abbreviation atom builder.
   * 
   * @param rightName
   *          Right functional group.
   */
  void setRightName(String rightName);

  /**
   * Creates the new abbreviation atom.
   * 
   * @return New abbreviation atom.
   */
  A add();

  /**
   * Sets the 2D coordinates of the new abbreviation atom.
   * 
   * @param x
   *          X axis value.
   * @param y
   *          Y axis value.
   */
  void setCoordinates(double x, double y);

  /**
   * Sets the 3D coordinates of the new abbreviation atom.
   * 
   * @param x
   *          X axis value.
   * @param y
   *          Y axis value.
   * @param z
   *          Z axis value.
   */
  void setCoordinates(double x, double y, double z);

  /**
   * Sets the extra label of the new abbreviation atom.
   * 
   * @param extraLabel
   *          Extra label.
   */
  void setExtraLabel(String extraLabel);
}
