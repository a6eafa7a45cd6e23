package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.Molecule;

/**
 * Builds the one-atom molecule of a custom atom property typed into the advanced panel of the
 * periodic system (an alias, a pseudo atom, an R-group, a SMARTS or a value).
 */
public interface CustomPropertyBuilder {

    /**
     * @param input the text typed in
     * @param dim the dimension of the molecule built
     * @return the molecule, an empty molecule for empty input, or null when the input is invalid
     */
    Molecule buildMolecule(String input, int dim);

    /**
     * @return a sample molecule of this property, used to decide whether the property is allowed
     */
    Molecule buildRepresentativeMolecule();
}
