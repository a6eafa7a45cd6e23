package beldetia.standardizer;

import beldetia.struc.Molecule;

/**
 * One step of a standardization, such as aromatization or removal of explicit hydrogens.
 */
public interface StandardizerAction {

    /**
     * @return the identifier of the action in its configuration
     */
    String getID();

    /**
     * Changes the molecule in place.
     *
     * @param molecule the molecule to standardize
     */
    void standardize(Molecule molecule);
}
