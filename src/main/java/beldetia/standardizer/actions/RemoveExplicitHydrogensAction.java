package beldetia.standardizer.actions;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.struc.Molecule;

/**
 * Converts the explicit hydrogen atoms of the molecule to implicit ones.
 */
public class RemoveExplicitHydrogensAction extends AbstractStandardizerAction {

    /**
     * The reader creates this action for both names removeexplicith and removeexplicithydrogens;
     * any type given is ignored.
     */
    public RemoveExplicitHydrogensAction(String id) {
        super(id);
    }

    @Override
    public void standardize(Molecule molecule) {
        Hydrogenize.convertExplicitHToImplicit(molecule);
    }
}
