package beldetia.struc.interfaces.chemicalgraph.builder;

import beldetia.struc.AtomProperty;

/**
 * Setter for radicals, with a check for whether any are present.
 */
public interface RadicalSetter {
    /**
     * Takes one radical value per i.
     */
    void setRadical(int i, AtomProperty.Radical radical);
    /**
     * Reflects only the radicals set so far, so ask after the setters.
     */
    boolean hasRadicals();
}
