/*
 * Runs a wrapped checker on every reactant and product of a reaction and merges the failing
 * results into one result for the whole molecule. check1 collects the component IDs and checks
 * each component. It keeps the results that are non-null and that the subclass's isCorrect
 * rejects, and createResult then unions their atoms and bonds. A molecule that is not a reaction
 * yields null.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Basic implementation of reaction checker. Reaction checkers are checking each 
 * reactant and product of a reaction. If illegal component is detected a signal is emitted.
 */
@PublicAPI
public abstract class ReactionChecker extends AbstractStructureChecker {

    private final StructureChecker checker;

    /**
     * Constructs a new Reaction Checker instance.
     *
     * @param errorType
     *            error type of the checker.
     * @param checker checker should be run on each component
     */
    public ReactionChecker(StructureCheckerErrorType errorType, StructureChecker checker) {
        super(errorType);
        this.checker = checker;
    }

    protected StructureCheckerResult check1(Molecule molecule) {
        RxnMolecule reaction = RxnMolecule.getReaction(molecule);
        if (reaction != null) {
            // Reactants are listed before products, which fixes the order in which atoms and bonds
            // appear in the merged result.
            List<Long> ids = new ArrayList<>();
            for (int i = 0; i < reaction.getReactantCount(); i++) {
                ids.add(reaction.getComponentID(reaction.getReactant(i)));
            }
            for (int i = 0; i < reaction.getProductCount(); i++) {
                ids.add(reaction.getComponentID(reaction.getProduct(i)));
            }

            List<StructureCheckerResult> resultList = new ArrayList<>();
            for (Long id: ids) {
                Molecule component = reaction.getComponent(id);
                StructureCheckerResult result = checker.check(component);
                // A null result means the component had no issue, and isCorrect lets each subclass
                // decide which non-null results still count as acceptable.
                if (result != null && !isCorrect(result)) {
                    resultList.add(result);
                }
            }
            return createResult(molecule, resultList);
        }
        // Null means there is nothing to report, which is also the outcome when no reaction can be
        // obtained from the molecule.
        return null;
    }

    protected abstract boolean isCorrect(StructureCheckerResult result);

    protected StructureCheckerResult createResult(Molecule molecule, List<StructureCheckerResult> resultList) {
        if (!resultList.isEmpty()) {
            // Linked hash sets drop any atom or bond reported by more than one component while
            // keeping the first-seen order.
            Set<MolAtom> atomSet = new LinkedHashSet<>();
            Set<MolBond> bondSet = new LinkedHashSet<>();

            for (StructureCheckerResult result: resultList) {
                atomSet.addAll(result.getAtoms());
                bondSet.addAll(result.getBonds());
            }

            List<MolAtom> atoms = new ArrayList<>(atomSet);
            List<MolBond> bonds = new ArrayList<>(bondSet);
            // The error count is the number of failing components, not of atoms; for example, two
            // failing reactants with three atoms each give a count of 2.
            return new DefaultStructureCheckerResult(this, atoms, bonds, errorType, molecule, getErrorDescription(resultList.size()), getName(),
                getLocalMenuName(), getHelpText(), getIcon(), resultList.size());
        }
        return null;
    }

}
