package beldetia.checkers.runner;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.registry.CheckerFixerRegistry;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;
import beldetia.checkers.result.ExternalStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.license.LicenseThread;
import beldetia.struc.Molecule;
import beldetia.structurechecker.factory.CheckerFixerFactory;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <p>Default {@link CheckerRunner} implementation.</p>
 *
 */
public class BasicCheckerRunner implements CheckerRunner {

    /** The molecule to work on. */
    protected Molecule molecule;
    /** The list of results so far. */
    private List<StructureCheckerResult> resultList;
    /** The checkers to run. */
    private List<StructureChecker> checkerList;
    /** Store the instance of the checker fixer registry. */
    private CheckerFixerRegistry registry;
    /** Canceled flag. */
    private boolean canceled = true;
    /** Flag if the molecule is doodle */
    private boolean isDoodle = true;
    /** The number of processed checkers. */
    private int index = 0;
    /** Property change support. */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /** The background thread. */
    protected Thread backgroundThread = null;
    /** Container for the mapping between error types and the corresponding fixers. */
    private Map<StructureCheckerErrorType, StructureFixer> errorTypeDefaultFixerMap;
    /** If invalidity of the checker configuration should be ignored. */
    private boolean ignoreConfigurationErrors = false;
    /** The checker strategy. */
    private final Runnable checkStrategy = new Runnable() {

        /** 
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // init
            setCanceled(false);
            // The same Runnable is reused for every run, so all progress state is reset first. A
            // new result list is created rather than cleared, so a list a caller got from an
            // earlier run keeps its contents.
            setDoodle(false);
            setIndex(0);
            setResultList(new ArrayList<StructureCheckerResult>());
            // loop over checkers
            while (isChecking()) {

                // run check
                StructureChecker checker = getCheckerList().get(getIndex());
                // An invalid checker ends the whole run unless errors are ignored. The message
                // lists every invalid checker in the configuration, not just this one. Results
                // gathered before it stay in the result list.
                if (!checker.isValid()) {
                    if (!ignoreConfigurationErrors) {
                        setCanceled(true);
                        getChangeSupport().firePropertyChange("checking", true, false);
                        throw new IllegalArgumentException(createErrorMessage(checkerList));
                    }
                } else {

                    // A null result means the checker found nothing; only non-null results are
                    // recorded.
                    StructureCheckerResult result = checker.check(getMolecule());
                    if (result != null) {
                        // Subclasses convert the result before it is added, so readers of the list
                        // only see converted results.
                        convertResult(result);
                        getResultList().add(result);

                        // check if molecule is empty
                        if (result.getErrorType().equals(StructureCheckerErrorType.DOODLE)) {
                            // This stops the loop through isChecking(), so the checkers after a
                            // DOODLE result never run.
                            setDoodle(true);
                        }
                    }
                }

                // The index also advances past skipped invalid checkers, so a completed run ends
                // with the index equal to the list size.
                setIndex(getIndex() + 1);
            }

            // The old and new values differ, so PropertyChangeSupport always delivers this event.
            // It fires when the loop ends normally, including after cancel() or a DOODLE result.
            getChangeSupport().firePropertyChange("checking", true, false);
        }
    };

    /**
     * Only for backwards compatibility initializes the checker fixer registry with the default configuration reader.
     * Uses the provided {@link ConfigurationReader} as checker configuration.
     *
     * @param configurationReader the configuration reader providing the checker configuration which is going to be used
     */
    @Deprecated
    public BasicCheckerRunner(ConfigurationReader configurationReader) {
        // Checkers and default fixers come from the given reader. The registry is still built from
        // the default configuration reader, independent of that reader.
        setConfigurationReader(configurationReader);
        registry = new CheckerFixerRegistry(new DefaultConfigurationReader());
    }

    /**
     * Only for backwards compatibility uses the provided {@link CheckerFixerFactory}. Uses the provided
     * {@link ConfigurationReader} as checker configuration.
     *
     * @param configurationReader the configuration reader providing the checker configuration which is going to be used
     * @param checkerFixerFactory the checker fixer factory which is going to be used
     */
    @Deprecated
    public BasicCheckerRunner(ConfigurationReader configurationReader, CheckerFixerFactory checkerFixerFactory) {
        setConfigurationReader(configurationReader);
        registry = new CheckerFixerRegistry(new DefaultConfigurationReader(checkerFixerFactory));
    }

    /**
     * Only for backwards compatibility initializes the checker fixer registry with the default configuration reader.
     * Uses the provided list of {@link StructureChecker} objects as a checker configuration.
     *
     * @param checkerList the list of structure checker objects which are going to be used
     *
     */
    @Deprecated
    public BasicCheckerRunner(List<StructureChecker> checkerList) {
        // Uses the default fixer configuration for the registry.
        this(checkerList, true);
    }

    /**
     * Only for backwards compatibility initializes the checker fixer registry with the specified checkers. Uses the
     * provided list of {@link StructureChecker} objects as a checker configuration.
     *
     * @param checkerList      the list of structure checker objects which are going to be used
     * @param addDefaultFixers if true, the registry will use the default fixer configuration reader
     */
    @Deprecated
    public BasicCheckerRunner(List<StructureChecker> checkerList, boolean addDefaultFixers) {
        setCheckerList(checkerList);
        // This mode has no default fixer map, so fix(result) always goes to the registry.
        errorTypeDefaultFixerMap = Collections.emptyMap();
        if (addDefaultFixers) {
            registry = new CheckerFixerRegistry(new DefaultConfigurationReader());
        } else {
            // The registry only knows fixers for the supplied checkers.
            registry = new CheckerFixerRegistry(checkerList);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setConfigurationReader(ConfigurationReader configurationReader) {
        setCheckerList(configurationReader.getCheckerList());
        errorTypeDefaultFixerMap = configurationReader.getErrorTypeDefaultFixerMap();
    }

    /**
     * Runs all the checkers on current molecule and tries to fix each problem found.
     */
    @Override
    public boolean fix() {
        // Runs on the caller thread and leaves the result list, index and flags untouched. It
        // returns false at the first result no fixer handles, and the remaining checkers are not
        // run. An empty checker list returns true.
        for (StructureChecker checker : getCheckerList()) {
            if (!checker.isValid()) {
                if (!ignoreConfigurationErrors) {
                    throw new IllegalArgumentException(createErrorMessage(checkerList));
                } else {
                    continue;
                }
            }
            // make the check now on this thread
            StructureCheckerResult result = checker.check(getMolecule());
            if (result == null) {
                continue;
            }
            convertResult(result);
            // try to make the fix
            if (!fix(result)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Tries to fix the provided result with the fixers registered in the registry for the error type of the provided
     * result.
     *
     * @param result the result which is going to be fixed
     * @return <code>true</code>, if the result was fixed with one of the registered fixers for the result's error type
     *         <code>false</code>, otherwise
     */
    @Override
    public boolean fix(StructureCheckerResult result) {
        // The reader's default fixer for an error type takes precedence over the registry. Only
        // the first registered fixer is tried. With neither available the result counts as not
        // fixed.
        if (errorTypeDefaultFixerMap.containsKey(result.getErrorType())) {
            return errorTypeDefaultFixerMap.get(result.getErrorType()).fix(result);
        } else if (getFixers(result).size() > 0) {
            return getFixers(result).get(0).fix(result);
        }
        return false;
    }

    /**
     * Returns the fixers registered in the registry for the error type of the provided result.
     *
     * @param result a structure checker result
     * @return the list of fixers registered in the registry for the error type of the specified result
     */
    @Override
    public List<StructureFixer> getFixers(StructureCheckerResult result) {
        // Both conditions are needed. An EXTERNAL result that is not an
        // ExternalStructureCheckerResult has no error code, so it is looked up by error type.
        if ((result.getErrorType() == StructureCheckerErrorType.EXTERNAL) &&
                (result instanceof ExternalStructureCheckerResult)) {
            return registry.getExternalFixer(((ExternalStructureCheckerResult) result).getErrorCode());
        } else {
            return registry.getFixer(result.getErrorType());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * Processes the molecule with the given checkers in a background thread.
     *
     * use getCurrent(), getProgessLength(), and getResultList() to get the results.
     */
    @Override
    public void check() {
        // Runs share the strategy and state fields, so a new run waits for the previous one. If
        // the wait is interrupted, the new run starts anyway.
        if (backgroundThread != null) {
            try {
                backgroundThread.join();
            } catch (InterruptedException ignore) {
            }
        }
        backgroundThread = new LicenseThread(getStrategy());
        backgroundThread.start();
    }

    /**
     * Stops the checking process
     */
    @Override
    public void cancel() {
        // This only sets a flag. The current check finishes, and the loop stops before the next
        // checker.
        setCanceled(true);
    }

    /**
     * @return the number of already processed checkers
     */
    @Override
    public int getCurrent() {
        return getIndex();
    }

    /**
     * @return the name of the currently running checker
     */
    @Override
    public String getCurrentCheckerName() {
        // Only valid while isChecking() is true. After a run the index equals the list size and
        // get() throws.
        return getCheckerList().get(getIndex()).getName();
    }

    /**
     * @return the number of checkers to process
     */
    @Override
    public int getProgessLength() {
        return getCheckerList().size();
    }

    /**
     * @return the list of processed results
     */
    @Override
    public List<StructureCheckerResult> getResultList() {
        return resultList;
    }

    /**
     * @return true, if molecule check is running
     */
    @Override
    public boolean isChecking() {
        // Canceled and doodle start as true, so this is false until the first run begins.
        return !isDoodle() && !isCanceled() && getIndex() < getCheckerList().size();
    }

    /**
     * Add PropertyChangeListener for the listener's bound properties.
     *
     * @param changeListener The PropertyChangeListener to be added
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener changeListener) {
        getChangeSupport().addPropertyChangeListener(changeListener);
    }

    /**
     * Add PropertyChangeListener for a specific property.
     *
     * @param propertyName The name of the property to listen on
     * @param listener     The PropertyChangeListener to be added
     */
    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        getChangeSupport().addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Starts the check in the caller thread and returns the result.
     *
     * @return the list of checker results
     */
    @Override
    public List<StructureCheckerResult> checkAndWait() {
        // Runs on the caller thread, so the "checking" event is fired on this thread as well.
        getStrategy().run();
        return getResultList();
    }

    /**
     * Converts the types of the given result.
     *
     * @param result result to convert
     */
    protected void convertResult(StructureCheckerResult result) {
        // Does nothing by default.
    }

    /**
     * Returns the checker strategy.
     *
     * @return checker strategy
     */
    protected Runnable getStrategy() {
        return checkStrategy;
    }

    /**
     * Cancels the check.
     *
     * @param canceled true if the check is canceled.
     */
    protected void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * Returns true if the check is canceled.
     *
     * @return true if the check is canceled.
     */
    protected boolean isCanceled() {
        return canceled;
    }

    /**
     * Sets the doodle.
     *
     * @param isDoodle true if the molecule is doodle.
     */
    protected void setDoodle(boolean isDoodle) {
        this.isDoodle = isDoodle;
    }

    /**
     * Returns true if the molecule is doodle.
     *
     * @return true if the molecule is doodle.
     */
    protected boolean isDoodle() {
        return isDoodle;
    }

    /**
     * Sets the index.
     *
     * @param index index
     */
    protected void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns the index.
     *
     * @return index
     */
    protected int getIndex() {
        return index;
    }

    /**
     * Sets the result list.
     *
     * @param results result list
     */
    protected void setResultList(List<StructureCheckerResult> results) {
        this.resultList = results;
    }

    /**
     * Sets the checker list.
     *
     * @param checkerList checker list
     */
    protected void setCheckerList(List<StructureChecker> checkerList) {
        this.checkerList = checkerList;
    }

    /**
     * Returns the checker list.
     *
     * @return checker list
     */
    protected List<StructureChecker> getCheckerList() {
        return checkerList;
    }

    /**
     * Returns the molecule.
     *
     * @return molecule
     */
    protected Molecule getMolecule() {
        return molecule;
    }

    /**
     * Sets the property change support.
     *
     * @param changeSupport property change support
     */
    protected void setChangeSupport(PropertyChangeSupport changeSupport) {
        this.changeSupport = changeSupport;
    }

    /**
     * Returns the property change support
     *
     * @return the property change support
     */
    protected PropertyChangeSupport getChangeSupport() {
        return changeSupport;
    }

    /**
     * @return the list of structure checkers
     */
    @Override
    public List<StructureChecker> getCheckerConfiguration() {
        // A copy, so callers cannot change the runner's list; the checker objects themselves are
        // shared.
        return new ArrayList<StructureChecker>(checkerList);
    }

    @Override
    public void setIgnoreConfigurationErrors(boolean ignore) {
        ignoreConfigurationErrors = ignore;
    }

    /**
     * Collect the invalid indexes and names of the checkers in the provided checker {@link List}.
     *
     * @param checkerList the checker list to process
     * @return the error message
     */
    private static String createErrorMessage(List<StructureChecker> checkerList) {
        StringBuilder result = new StringBuilder("The provided checker configuration contains errors." +
                " The indexes of invalid checkers: ");
        for (int i = 0; i < checkerList.size(); i++) {
            StructureChecker checker = checkerList.get(i);
            if (!checker.isValid()) {
                // Indexes are 1-based. Invalid checkers at positions 0 and 2 give "1-A 3-B ." with
                // A and B as their simple class names.
                result.append(i + 1).append("-").append(checker.getClass().getSimpleName()).append(" ");
            }
        }
        result.append(".");

        return result == null ? "" : result.toString();
    }
}
