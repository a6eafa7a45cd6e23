package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for checkers that alter their behaviour depending on the components of a molecule
 * or the properties of the atoms of the molecule. Subclasses define what a component is and
 * which components are reported.
 */
@PublicAPI
public abstract class ComponentChecker<E> extends AbstractStructureChecker {

    /**
     * Constructor
     * @param errorType   error type
     */
    public ComponentChecker(StructureCheckerErrorType errorType) {
        super(errorType);
    }

    /**
     * Returns the number of components (or atoms) of the molecule.
     * @param molecule   molecule
     * @return the number of components
     */
    protected abstract int getComponentCount(final Molecule molecule);

    /**
     * Returns a specific component of the molecule.
     * @param molecule   molecule
     * @param i          index of a component
     * @return a specific component
     */
    protected abstract E getComponent(final Molecule molecule, final int i);

    /**
     * Called at the start of every check1, before any component is read, so subclasses can reset
     * state left from the previous molecule.
     */
    protected void initialize(){}

    @Override
    protected StructureCheckerResult check1(final Molecule molecule) {
        initialize();
        final List<E> componentList = new ArrayList<E>();
        // The count is read again on every pass; subclasses are expected to keep it fixed during
        // one check.
        for (int k = 0; k < getComponentCount(molecule); k++) {
            final E component = getComponent(molecule, k);
            // contains uses equals, so a component that appears at more than one index is reported
            // only once.
            if (check(molecule, component) && !componentList.contains(component)) {
                componentList.add(component);
            }
        }
        // createResult is called even when the list is empty; subclasses decide whether an empty
        // list means no result.
        return createResult(molecule, componentList);
    }

    /**
     * Creates the result objects from the list of components.
     * @param molecule        the checked molecule
     * @param componentList   the components found by {@link #check(Molecule, Object)}
     * @return the result objects from the list of components
     */
    protected abstract StructureCheckerResult createResult(final Molecule molecule, final List<E> componentList);

    /**
     * Checks a specific component of the molecule and returns a boolean value.
     * @param molecule   molecule
     * @param component  component to be checked
     * @return <code>true</code> if the component is to be reported, and <code>false</code> otherwise
     */
    protected abstract boolean check(final Molecule molecule, final E component);
}
