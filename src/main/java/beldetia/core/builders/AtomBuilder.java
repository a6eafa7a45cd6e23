package beldetia.core.builders;

import beldetia.struc.AtomPropertyType;

/**
 * Atom builder.
 */
public interface AtomBuilder<A> extends AtomicObjectBuilder {
  /**
   * Creates new query atom.
   * 
   * @param queryAtom
   *          Query atom type.
   */
  void setQueryAtom(AtomPropertyType.QueryAtom queryAtom);

  /**
   * Creates a new atom and saves it to the built molecule.
   * 
   * @return New atom.
   */
  A add();

  /**
   * Sets query id and query value of the new atom.
   * 
   * @param queryId
   *          Query id of the new atom.
   * @param value
   *          Query value of the new atom.
   */
  void setQueryProperty(String queryId, int value);

  /**
   * Sets a new not list for the new atom.
   * 
   * @param notList
   *          Atom not list.
   */
  void setList(int[] notList);

  /**
   * Sets atom linker id.
   * 
   * @param linker
   *          Atom linker id.
   */
  void setLinkNode(int linker);

  /**
   * Sets enhanced stereo for the new atom.
   * 
   * @param enhancedStereo
   *          Enhanced stereo of the new atom.
   * @param group
   *          Stereo group index.
   */
  void setEnhancedStereo(AtomPropertyType.EnhancedStereo enhancedStereo, int group);

  /**
   * Sets RGroup id for the new atom.
   * 
   * @param rgroupId
   *          New Rgroup id.
   */
  void setRgroupId(int rgroupId);

  /**
   * Sets the stereo mode of the new atom.
   * 
   * @param atomStereoMode
   *          Inversion and retention stereo mode.
   */
  void setReactionStereo(ReactionStereo atomStereoMode);

  /* ============== INNER TYPES FOR BUILDER ===================*/

  /**
   * Inversion and retention stereo mode.
   */
  enum ReactionStereo {
    /**
     * Passed to setReactionStereo to mark stereo inversion or retention at this atom in a
     * reaction.
     */
    INVERSION, RETENTION
  };
}
