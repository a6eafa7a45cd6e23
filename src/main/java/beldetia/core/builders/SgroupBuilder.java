package beldetia.core.builders;

/**
 * Sgroup builder.
 *
 */
public interface SgroupBuilder<A, B> {
    /**
     * Add atom to the Sgroup.
     * 
     * @param atom Atom to be added.
     */
    void addAtom(A atom);

    /**
     * Sets the label of the Sgroup.
     * @param label Sgroup label.
     */
    void setLabel(String label);

    /**
     * Sets the connectivity type of the Sgroup.
     * 
     * @param connectivity
     */
    void setConnectivity(Connectivity connectivity);

    /**
     * Creates the Sgroup.
     */
    void add();

    /**
     * Sets the repeat count of the Sgroup.
     * 
     * @param repeatCount Repeat count of the Sgroup.
     */
    boolean setRepeatCount(int repeatCount);

    /**
     * Creates a new attached data builder 
     * to be used in the construction of an Sgroup entity.
     * 
     * @return Attached data builder.
     */
    AttachedDataBuilder<A> createAttachedDataBuilder();

    /**
     * Sets central atom.
     * 
     * @param atom Central atom of the Sgroup.
     */
    A setCentralAtom(A atom);

    /**
     * Sets the Sgroup flipped to given state.
     * 
     * @param flipped flip state
     * @return flipped state matches the parameter
     */
    boolean setFlipped(boolean flipped);
    
    // Set tail crossing bonds
    /**
     * Sets the tail crossing bonds of the Sgroup.
     * 
     * @param tailBonds First and last tail bond.
     * @return True if successful.
     */
    boolean setTailCrossingBonds(B tailBonds1, B tailBonds2);

    // Set head crossing bonds
    /**
     * Sets the head crossing bonds of the Sgroup.
     * 
     * @param headBonds First and last head bond.
     * @return True if successful.
     */
    boolean setHeadCrossingBonds(B headBonds1, B headBonds2);
    
    /* ============== INNER TYPES FOR BUILDER ===================*/
  
    /**
     * Connectivity type of the Sgroup.
     */
    enum Connectivity {
        /**
         * Connectivity of the Sgroup's repeating unit.
         */
        HEAD_TO_HEAD, HEAD_TO_TAIL, UNKNOWN
    }
}
