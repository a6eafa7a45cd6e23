package beldetia.core.calculations.valencecheck;

/**
 * Representation of the valence of an atom. There are 4 types of valences:
 * <ul>
 * <li>Exact valence (see {@link ValenceType#EXACT}). Only in this case the free valence electron count is defined.
 * <li>Ambiguous valence (see {@link ValenceType#AMBIGUOUS}).
 * <li>Local error in valence calculation (see {@link ValenceType#LOCAL_ERROR}).
 * <li>Global aromatic error (see {@link ValenceType#GLOBAL_AROMATIC_ERROR}).
 * </ul>
 * This valence object may have knowledge of the number of free valence electrons.
 */
public class Valence {

    /**
     * There are 4 types of valences:
     * <ul>
     * <li>EXACT,
     * <li>AMBIGUOUS,
     * <li>LOCAL_ERROR,
     * <li>GLOBAL_AROMATIC_ERROR.
     * </ul>
     * In case of EXACT valence the free valence electron count can be returned.
     */
    public enum ValenceType {

        /**
         * The free valence electron count is well-defined.
         */
        EXACT,
        /**
         * AMBIGUOUS is used in other cases.
         */
        AMBIGUOUS,
        /**
         * There is an error in the given part of the molecule.
         */
        LOCAL_ERROR,
        /**
         * The given set of atoms and bonds are correct locally, but the given 
         * structure cannot be numbered in a self-consistent way as a Kekul\u00e9 structure.
         */
        GLOBAL_AROMATIC_ERROR
    };
    /**
     * Field to store free valence count and type of valence.
     */
    private int freeValenceElectronCount = 0;
    /**
     * The type is null only inside the factories; every factory sets it before returning.
     */
    private ValenceType type;

    /**
     * Creates a new instance.
     */
    private Valence() {
    }

    static Valence createExactValence(int freeValenceElectronCount) {
        Valence valence = new Valence();
        valence.type = ValenceType.EXACT;
        valence.freeValenceElectronCount = freeValenceElectronCount;
        return valence;
    }

    static Valence createAmbiguousValence() {
        Valence valence = new Valence();
        valence.type = ValenceType.AMBIGUOUS;
        return valence;
    }

    /**
     * This gives the same result as createLocalValenceError.
     */
    static Valence createValenceError() {
        Valence valence = new Valence();
        valence.type = ValenceType.LOCAL_ERROR;
        return valence;
    }

    static Valence createLocalValenceError() {
        Valence valence = new Valence();
        valence.type = ValenceType.LOCAL_ERROR;
        return valence;
    }

    static Valence createGlobalAromaticValenceError() {
        Valence valence = new Valence();
        valence.type = ValenceType.GLOBAL_AROMATIC_ERROR;
        return valence;
    }

    public boolean isExactValence() {
        return type == ValenceType.EXACT;
    }

    public boolean isAmbiguousValence() {
        return type == ValenceType.AMBIGUOUS;
    }

    public boolean isValenceError() {
        // Both local and global aromatic errors count as errors.
        return type == ValenceType.LOCAL_ERROR || type == ValenceType.GLOBAL_AROMATIC_ERROR;
    }

    public boolean isLocalValenceError() {
        return type == ValenceType.LOCAL_ERROR;
    }

    public boolean isGlobalAromaticValenceError() {
        return type == ValenceType.GLOBAL_AROMATIC_ERROR;
    }


    public ValenceType getType() {
        return type;
    }

    /**
     * Getter of freeValenceElectronCount.
     *
     * @return the number of free valence electrons
     * @throws ValenceTypeException if the valence is not EXACT
     */
    public int getFreeValenceElectronCount() throws ValenceTypeException {
        if (!isExactValence()) {
            throw new ValenceTypeException("Free valence electron count is defined only for type EXACT.");
        }
        return freeValenceElectronCount;
    }

    /**
     * Prints a valence object as string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        String toReturn = type.name();
        if (isExactValence()) {
            toReturn += ": " + freeValenceElectronCount;
        }
        return toReturn;
    }

    /**
     * This function returns true if two valences are the same.
     * Two valences are equal only if their type and the number of free valences are the same.
     *
     * @param valence a valence object
     * @return  <code>true</code> if this valence object is the same as
     *         the valence argument; <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object valence) {
        if (valence instanceof Valence) {
            // Non-exact valences always keep a count of 0, so they compare equal whenever their
            // types match.
            return type == ((Valence) valence).type && freeValenceElectronCount == ((Valence) valence).freeValenceElectronCount;
        }
        return false;
    }

    /**
     * Since the equals method is overridden the hashCode method must be overridden as well.
     * The hash code is the ordinal of the type plus the absolute value of the free electron count.
     * @return a hash code value for this object.
     */
    @Override
    public int hashCode() {
        // Equal objects hash equally because both type and count are included; the absolute value
        // makes counts +1 and -1 collide.
        return type.ordinal() + Math.abs(freeValenceElectronCount);
    }
}
