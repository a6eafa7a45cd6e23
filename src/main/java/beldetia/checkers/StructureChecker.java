package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.beans.PropertyChangeListener;

/**
 * A structure checker detects one kind of structure error in a molecule. Checkers are found by the
 * checker registry ({@link beldetia.structurechecker.factory.CheckerFixerFactory}) and described by
 * their {@link StructureCheckerDescriptor}.
 */
@PublicAPI
public interface StructureChecker extends Cloneable {

    /**
     * Checks the molecule.
     *
     * @param molecule the molecule to check
     * @return the result describing the errors found, or {@code null} if there is none
     */
    StructureCheckerResult check(Molecule molecule);

    /**
     * @return the descriptor holding the names, messages and fix settings of this checker
     */
    StructureCheckerDescriptor getDescriptor();

    /**
     * @return the error type this checker detects
     */
    StructureCheckerErrorType getErrorType();

    /**
     * @return the name of the checker, the custom name if it is set
     */
    String getName();

    /**
     * @return {@code false} if the checker is not configured correctly and can not run
     */
    boolean isValid();

    /**
     * @return {@code true} if the checker can be offered for use
     */
    boolean isAvailable();

    /**
     * Adds a listener for the changes of the checker's properties.
     *
     * @param listener the listener
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Removes a listener of the checker's properties.
     *
     * @param listener the listener
     */
    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * @return a copy of this checker with its own descriptor
     * @throws CloneNotSupportedException if the checker can not be copied
     */
    StructureChecker clone() throws CloneNotSupportedException;
}
