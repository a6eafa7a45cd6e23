package beldetia.checkers.runner;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * <p>Interface for the checker runner.</p>
 * 
 * 
 */
@PublicAPI
public interface CheckerRunner {

    /**
     * Sets the configuration reader.
     *
     * @param configurationReader configuration reader
     */
    void setConfigurationReader(ConfigurationReader configurationReader);

    /**
     * Processes the molecule with the given checkers in a background thread.
     * 
     * use getCurrent(), getProgessLength(), and getResultList() to get the results.
     */
    void check();

    /**
     * Runs checkers synchronously and returns the checker results.
     *
     * @return the list of results
     * 
     */
    List<StructureCheckerResult> checkAndWait();

    /**
     * Stops the checking process
     */
    void cancel();

    /**
     * @return true, if molecule check is running
     */
    boolean isChecking();

    /**
     * @return the number of already processed checkers
     */
    int getCurrent();

    /**
     * @return the name of the currently running checker
     */
    String getCurrentCheckerName();

    /**
     * @return the number of checkers to process
     */
    int getProgessLength();

    /**
     * @return the list of processed results
     */
    List<StructureCheckerResult> getResultList();

    /**
     * Returns the fixers, which can fix the error of the given result.
     *
     * @param result the checker result
     * @return the fixers, which can fix the error of the given result
     */
    List<StructureFixer> getFixers(StructureCheckerResult result);

    /**
     * Runs all the checkers on current molecule and tries to fix each problem found.
     *
     * @return <code>false</code>, if there was failed fix, <code>true</code>, otherwise.
     */
    boolean fix();

    /**
     * Tries to fix the provided result with the fixers registered in the registry for the error type of the provided
     * result.
     *
     *
     * @param result the result which is going to be fixed
     * @return <code>true</code> if the result was fixed with one of the registered fixers for the result's error type,
     * otherwise it returns <code>false</code>
     */
    boolean fix(StructureCheckerResult result);

    /**
     * Sets the molecule.
     *
     * @param molecule molecule
     */
    void setMolecule(Molecule molecule);

    /**
     * Add PropertyChangeListener for the listener's bound properties.
     *
     * @param changeListener The PropertyChangeListener to be added
     */
    void addPropertyChangeListener(PropertyChangeListener changeListener);

    /**
     * Add PropertyChangeListener for a specific property.
     *
     * @param propertyName The name of the property to listen on
     * @param listener     The PropertyChangeListener to be added
     */
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
    
    /**
     * Returns the current checker configuration. That is the current list of checkers used by this checker runner.
     * 
     * @return the list of checkers
     */
    List<StructureChecker> getCheckerConfiguration();

    /**
     * Set to <code>false</code> if valid checker configuration is expected.
     *
     * @param ignore flag for ignoring invalid checker configuration
     */
    void setIgnoreConfigurationErrors(boolean ignore);
}
