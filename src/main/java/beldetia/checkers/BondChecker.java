/*
 * Abstract base for checkers that test every bond of a molecule one at a time. It supplies
 * ComponentChecker with the bond count and index-based bond access. Matching bonds are wrapped
 * into a DefaultStructureCheckerResult, and subclasses only decide whether a single bond is an
 * error.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of structure checkers which checks all bonds
 * of a molecule.<br>
 * For example invalid bond aromaticity state checker
 * can be implemented as subclass as this class.
 */
@PublicAPI
public abstract class BondChecker extends ComponentChecker<MolBond> {

    public BondChecker(StructureCheckerErrorType errorType) {
        super(errorType);
    }

    @Override
    protected int getComponentCount(Molecule molecule) {
        // Together with getComponent, this count defines the index range 0 to count-1 that
        // ComponentChecker walks.
        return molecule.getBondCount();
    }

    @Override
    protected MolBond getComponent(Molecule molecule, int i) {
        return molecule.getBond(i);
    }

    @Override
    protected StructureCheckerResult createResult(Molecule molecule, List<MolBond> bonds) {
        // An empty match list yields null, meaning no error. Otherwise only bonds are reported,
        // with an empty atom list, and the count equals the number of bonds; three matching bonds
        // give a count of 3.
        return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
                                                                          errorType, molecule,
                                                                          getErrorDescription(bonds.size()), getName(),
                                                                          getLocalMenuName(), getHelpText(), getIcon(),
                                                                          bonds.size());
    }

}
