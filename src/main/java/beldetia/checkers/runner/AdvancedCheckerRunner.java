package beldetia.checkers.runner;

import beldetia.checkers.FixMode;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.logger.StructureCheckerLogger;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;
import beldetia.structurechecker.factory.CheckerFixerFactory;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;

/**
 * This class has the ability to use a {@link StructureCheckerLogger logger}
 * to log every single step of the check and fix during the
 * {@link #fix()},{@link #check()} and {@link #checkAndWait()} methods.
 * Otherwise this class behaves the same as the {@link BasicCheckerRunner}
 */
@PublicAPI
public class AdvancedCheckerRunner extends BasicCheckerRunner {

    /**
     * The field which may be used to set a specific logger from outside of this class.
     * The default value is {@code null}.
     */
    protected StructureCheckerLogger logger = null;
    
    private StructureChecker currentChecker = null;

    /**
     * Prepare the runner for structure checking and fixing.
     * {@link #setMolecule(Molecule)} should be called thereafter.
     * @param configurationReader the reader will read the check list from
     */
    public AdvancedCheckerRunner(ConfigurationReader configurationReader) {
        super(configurationReader);
    }

    /**
     * Prepare the runner for structure checking and fixing.
     * {@link #setMolecule(Molecule)} should be called thereafter.
     * @param configurationReader the reader will read the check list from
     * @param checkerFixerFactory the factory to create structure checkers and fixers
     */
    public AdvancedCheckerRunner(ConfigurationReader configurationReader, CheckerFixerFactory checkerFixerFactory) {
        super(configurationReader, checkerFixerFactory);
    }

    /**
     * Prepare the runner for structure checking and fixing of the given molecule
     * @param checkerList the list of {@link StructureChecker}-s the {@link StructureCheckerRunner} will use
     *                    during {@link #check()} and {@link #checkAndWait()} calls
     */
    public AdvancedCheckerRunner(List<StructureChecker> checkerList) {
        super(checkerList);
    }

    @Override
    public boolean fix(StructureCheckerResult result) {
        return fix(result.getSource(), result);
    }

    protected boolean fix(StructureChecker checker, StructureCheckerResult result) {
        currentChecker = checker;
        // The molecule is copied before any fixer runs so the logger can be given both the state
        // before the fix and the state after it.
        final Molecule originalMolecule = result.getMolecule().clone();
        if (checker.getDescriptor() != null) {
            // A checker whose descriptor does not ask for FIX mode is never fixed here, and it
            // does not fall back to the base fix either.
            if (!FixMode.FIX.equals(checker.getDescriptor().getFixMode())) return false;

            for (StructureFixer fixer : getFixers(result)) {
                // Only the fixer whose class name matches the descriptor's fixer class name is
                // tried; the first one that succeeds ends the search.
                if (fixer.getClass().getName().equals(checker.getDescriptor().getFixerClassName())) {
                    boolean fixResult = fixer.fix(result);
                    if (getLogger() != null) {
                        getLogger().onFix(originalMolecule, result.getMolecule(), result, fixer, fixResult);
                    }
                    if (fixResult) return true;
                }
            }
        }
        
        // This is reached when the descriptor is null or no matching fixer succeeded. The base fix
        // runs only if the checker names no fixer class.
        if (isFallBackToBasic()) {
            return super.fix(result);
        }
        return false;
    }

    /**
     * It tells whether it has fallen back to the default fix algorithm. It is used to set up the fix
     * for unknown checker implementations. If it fails the base implementation will be used.
     * @return true if it has not found the specific fixer for the given checker
     */
    protected boolean isFallBackToBasic() {
        // A checker with a null descriptor names no fixer class, so it falls back as well.
        return currentChecker == null || currentChecker.getDescriptor() == null
                || currentChecker.getDescriptor().getFixerClassName() == null;
    }

    @Override
    public boolean fix() {
        int iterationCount = 0;

        List<StructureCheckerResult> resultList = super.checkAndWait();

        if (getLogger() != null) {
            getLogger().onFirstCheck(getMolecule(), resultList);
        }

        // The loop is capped at one more pass than there are checkers, so fixes that keep
        // producing new errors cannot loop forever. For example, 3 checkers allow at most 4
        // passes.
        while (!resultList.isEmpty() && iterationCount < getCheckerList().size() + 1) {
            for (StructureChecker checker : getCheckerList()) {
                // Each checker is rerun against the current molecule, so it sees the changes made
                // by earlier fixes in the same pass.
                StructureCheckerResult result = checker.check(getMolecule());
                if (result != null) {
                    convertResult(result);
                    fix(checker, result);
                }
            }
            iterationCount++;
            // The base check is used here, not the override, so the logger's first and last
            // callbacks fire only once per fix call.
            resultList = super.checkAndWait();
        }

        if (getLogger() != null) {
            getLogger().onLastCheck(getMolecule(), resultList);
        }
        return resultList.isEmpty();
    }

    @Override
    public List<StructureCheckerResult> checkAndWait() {
        // The base check is called directly; the logger then receives the same list as both the
        // first and the last result.
        List<StructureCheckerResult> resultList = super.checkAndWait();
        
        if (getLogger() != null) {
            getLogger().onFirstCheck(getMolecule(), resultList);
            getLogger().onLastCheck(getMolecule(), resultList);
        }
        
        return resultList;
    }

    @Override
    public void check() {
        if (getLogger() != null) {
            // When a logger is set, the check and the logging run on a separate thread, so this
            // method returns before the logger is called.
            Thread thread = new Thread(new Runnable() {
                @Override public void run() {
                    AdvancedCheckerRunner.super.check();
                    // The thread waits for the base class's background thread so the logger reads
                    // the finished result list. An interrupt is swallowed, and logging then goes
                    // ahead with whatever results exist.
                    if (backgroundThread != null) {
                        try {
                            backgroundThread.join();
                        } catch (InterruptedException ex) {}
                    }
                    getLogger().onFirstCheck(getMolecule(), getResultList());
                    getLogger().onLastCheck(getMolecule(), getResultList());
                }
            });
            thread.start();
        } else {
            super.check();
        }
    }
    
    @Override
    public void setMolecule(Molecule molecule) {
        super.setMolecule(molecule);
    }

    /**
     * Gets the logger this runner has.
     * @return the logger
     */
    public StructureCheckerLogger getLogger() {
        return logger;
    }

    /**
     * Sets the logger of this runner. It should be set before any check and fix operation if a log is needed.
     * @param logger the logger
     */
    public void setLogger(StructureCheckerLogger logger) {
        this.logger = logger;
    }

}
