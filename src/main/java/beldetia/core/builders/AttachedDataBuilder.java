package beldetia.core.builders;

/**
 * Attached data builder.
 */
public interface AttachedDataBuilder<A> {
  /**
   * Adds the attached atom to the attached data.
   * 
   * @param atom
   *          Attached atom.
   */
  void addAtom(A atom);

  /**
   * Sets the name of the attached data.
   * 
   * @param name
   *          Name of the attached data.
   */
  void setName(String name);

  /**
   * Sets the tag of the attached data.
   * 
   * @param tag
   *          Attached data tag.
   */
  void setTag(char tag);

  /**
   * Sets the query operator of the attached data.
   * 
   * @param operator
   *          Attached data query operator.
   */
  void setQueryOperator(final OperatorType operator);

  /**
   * Sets the value of the attached data.
   * 
   * @param value
   *          Attached data value.  
   */
  void setValue(String value);

  /**
   * Sets the context of the attached data.
   * 
   * @param context
   *          Context of the attached data.
   */
  void setContext(ContextType context);

  /**
   * Sets the units of the attached data.
   * 
   * @param units
   *          Units of the attached data.
   */
  void setUnits(String units);

  /**
   * Sets the 2D coordinates of the attached data.
   * 
   * @param x
   *          X axis value.
   * @param y
   *          Y axis value.
   */
  void setCoordinates(double x, double y);

  /**
   * Creates the new attached data and saves it to the built molecule.
   */
  void add();

  /**
   * Sets the placement of the attached data.
   * 
   * @param placed Attached data placement.
   */
  void setPlacement(boolean placed);
  
  /* ============== INNER TYPES FOR BUILDER ===================*/
  
  enum OperatorType {
    /**
     * Query operators for attached data values.
     */
    BETWEEN,
    LIKE,
    CONTAINS,
    LESS,
    GREATER,
    LESSOREQUAL,
    GREATEROREQUAL,
    LESSGREATER,
    EQUALS;
  } 
  
  /**
   * Which structure part the attached data refers to.
   */
  enum ContextType {
    ATOM,
    BOND,
    SINGLEBOND,
    DOUBLEBOND,
    FRAGMENT,
    GROUP;
  }  
}
