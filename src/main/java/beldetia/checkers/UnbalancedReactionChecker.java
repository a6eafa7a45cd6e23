/*
 * Reports a reaction when the formula of all its reactants, fused into one molecule, differs from
 * the formula of all its products fused the same way. Molecules that are not reactions are
 * skipped. Agents are left out of the comparison.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;

/**
 * This checker is for checking molecules for unbalanced reaction. It reports an error if the
 * molecular formula of the reactants differs from the molecular formula of the products.
 */
@CheckerInfo(name = "Unbalanced Reaction Checker", localMenuName = "Unbalanced Reaction", description = "Detects reaction schemes having more atoms on one side of the reaction arrow than on the other", noErrorMessage = "No unbalanced reaction found", oneErrorMessage = "unbalanced reaction found", moreErrorMessage = "unbalanced reactions found", actionStringToken = "unbalancedreaction", helpText = "Checker detects reaction scheme with differing total atom numbers or atom types on the two sides of the reaction arrow")
@PublicAPI
public class UnbalancedReactionChecker extends AbstractStructureChecker {

    public UnbalancedReactionChecker() {
        super(StructureCheckerErrorType.UNBALANCED_REACTION);
    }

    protected StructureCheckerResult check1(Molecule molecule) {
        if (! molecule.isReaction()) {
            return null;
        }
        // Works on a clone, so pulling the reactants and products into new molecules leaves the
        // checked molecule untouched.
        RxnMolecule reaction = RxnMolecule.getReaction(molecule.clone());
        Molecule rmol = new Molecule();
        for(Molecule mol : reaction.getReactants()) {
            rmol.fuse(mol, false);
        }
        String rformula = rmol.getFormula();
        Molecule pmol = new Molecule();
        for(Molecule mol : reaction.getProducts()) {
            pmol.fuse(mol, false);
        }
        String pformula = pmol.getFormula();
        // Compares the formula strings. Equal strings mean the reaction is balanced and nothing is
        // reported.
        if ( rformula.equals(pformula)) {
                return null;
        }
        // Reports one error for the whole reaction, with empty atom and bond lists, so nothing in
        // the structure is highlighted.
        DefaultStructureCheckerResult result = new DefaultStructureCheckerResult(this,
                    new ArrayList<>(), new ArrayList<>(), getErrorType(),
                    molecule, getDescription(),
                    getName(), getLocalMenuName(), getHelpText(),
                    getIcon(), 1);
        return result;

    }
}
