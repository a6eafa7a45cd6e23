/*
 * Specializes DynamicArgument to Molecule inputs and hands the expression string unchanged to the
 * superclass constructor.
 */
package beldetia.marvin.services;

import beldetia.struc.Molecule;

public abstract class AbstractChemicalTermsArgument<T> extends DynamicArgument<Molecule, T> {

    public AbstractChemicalTermsArgument(String expression) {
        super(expression);
    }

}
