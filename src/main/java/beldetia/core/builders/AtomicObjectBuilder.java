package beldetia.core.builders;

import beldetia.struc.AtomProperty;

/**
 * Atomic object builder.
 */
public interface AtomicObjectBuilder {
    /**
     * Sets the charge of the atom.
     * 
     * @param charge Charge of the atom.
     */
    void setCharge(int charge);

    /**
     * Sets the radical of the atom.
     * 
     * @param radical Radical of the atom.
     */
    void setRadical(AtomProperty.Radical radical);

    /**
     * Sets the atomic number of the atom.
     * 
     * @param atomicNumber Atomic number of the atom.
     */
    void setAtomicNumber(int atomicNumber);

    /**
     * Sets 2D coordinates of the atom.
     * 
     * @param x X axis value.
     * @param y Y axis value.
     */
    void setCoordinates(double x, double y);

    /**
     * Sets 3D coordinates of the atom.
     * 
     * @param x X axis value.
     * @param y Y axis value.
     * @param z Z axis value.
     */
    void setCoordinates(double x, double y, double z);

    /**
     * Sets the isotope of the atom.
     * 
     * @param isotope Isotope of the atom.
     */
    void setIsotope(int isotope);

    /**
     * Sets the implicit H count of the atom.
     * 
     * @param implicitHCount Implicit H count of the atom.
     */
    void setImplicitHCount(int implicitHCount);

    /**
     * Sets the valence property of the atom.
     * 
     * @param valence Valence of the atom.
     */         
    void setValenceProp(int valence);

    /**
     * Sets the extra label of the atom.
     * 
     * @param extraLabel Extra label.
     */
    void setExtraLabel(String extraLabel);

    /**
     * Set true / false to the atom to be a special symbol / to stop being a
     * special symbol.
     * 
     * @param special
     *            boolean flag
     */
    void setSpecialSymbol(boolean special);
    
    /**
     * Sets the label of the new atom.
     * 
     * @param alias Atom label.
     */
    void setAlias(String alias);
    
    /**
     * Sets RGroup occurrence mapping for the atom.
     * 
     * @param occurrence RGroup occurrence mapping.
     */
    void setMap(int occurrence);
}
