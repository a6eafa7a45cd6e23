/*
 * Adapts the component-checking base class to atoms by counting and indexing the molecule's atoms
 * and building a default result from the flagged atom list. Subclasses such as AtomMapChecker
 * supply the per-atom test.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

@PublicAPI
public abstract class AtomChecker extends ComponentChecker<MolAtom> {

    public AtomChecker(StructureCheckerErrorType errorType) {
        super(errorType);
    }

    @Override
    protected int getComponentCount(Molecule molecule) {
        return molecule.getAtomCount();
    }

    @Override
    protected MolAtom getComponent(Molecule molecule, int i) {
        return molecule.getAtom(i);
    }

    @Override
    protected StructureCheckerResult createResult(Molecule molecule, List<MolAtom> atoms) {
        // An empty list gives null; otherwise the atoms are reported with no bonds and a count
        // equal to the list size, so 3 flagged atoms give a count of 3.
        return atoms.isEmpty() ? null : new DefaultStructureCheckerResult(this, atoms, new ArrayList<>(), errorType,
                molecule, getErrorDescription(atoms.size()), getName(), getLocalMenuName(), getHelpText(),
                getIcon(), atoms.size());
    }
}
