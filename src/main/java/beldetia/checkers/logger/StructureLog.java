package beldetia.checkers.logger;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Container for all the {@link StructureChecker} instances that were applied on a Molecule.
 *
 */
public class StructureLog {

    /**
     * Keyed by checker, so a molecule keeps at most one entry per checker; insertion order is kept
     * so log rows come out in the order the checkers first reported.
     */
    private Map<StructureChecker, LogEntry> logEntries = new LinkedHashMap<StructureChecker, LogEntry>();

    /**
     * Gets the underlying log entries.
     *
     * @return The {@link StructureChecker} to {@link LogEntry} map.
     */
    public Map<StructureChecker, LogEntry> getLogEntries() {
        // Returns the live map, not a copy, so changes made by a caller show up in this log.
        return logEntries;
    }

    /**
     * This method is called only for the first analysis of a Molecule, and it adds the result of a {@link StructureChecker} to the logged entries.
     *
     * @param result     The result to be logged as a {@link StructureCheckerResult}.
     * @param structure  The original Molecule that contained the analyzed structural error as a {@link Molecule}.
     */
    public void addLogEntry(final StructureCheckerResult result, final Molecule structure) {
        // Only the first result from a checker is kept; later results from the same source are
        // ignored here and leave the stored original structure unchanged.
        if (!logEntries.containsKey(result.getSource())) {
            final LogEntry entry = new LogEntry(result);
            entry.setOriginalStructure(structure);
            logEntries.put(result.getSource(), entry);
        }
    }

    /**
     * This method is called when a {@link StructureChecker} was applied to the molecule, and it updates the log result or adds a new representation of the method.<br/>
     * If no fixer is given, it is assumed that the result had to be fixed manually.
     *
     * @param result          The {@link StructureCheckerResult} that was created by the checker.
     * @param fixer           The {@link StructureFixer} that applied the fix, null if there were no applied {@link StructureFixer}, but it was fixed manually.
     * @param originalStructure      The {@link Molecule} original structure from where the issue was found.
     * @param fixedMolecule   The {@link Molecule} Molecule that was fixed.
     * @param isFixed         The boolean value of the result based on the structurechecker solution.
     */
    public void addLogEntry(final StructureCheckerResult result, final StructureFixer fixer, Molecule originalStructure, Molecule fixedMolecule, final boolean isFixed) {
        // A checker seen for the first time gets a new entry built from this call; a checker
        // already logged has its existing entry updated, so the entry keeps the result it was
        // created with.
        if (!logEntries.containsKey(result.getSource())) {
            final LogEntry entry = new LogEntry(result, fixer, isFixed);
            entry.setOriginalStructure(originalStructure);
            entry.setFixedMolecule(fixedMolecule);
            logEntries.put(result.getSource(), entry);
        } else {
            final LogEntry entry = logEntries.get(result.getSource());
            entry.setOriginalStructure(originalStructure);
            // With a fixer the entry is marked as an automatic fix; a null fixer keeps any
            // previously stored fixer but flags the entry as a manual fix.
            if (fixer != null) {
                // setFixer already forces fixed to true for a non-null fixer, so the setFixed call
                // after it must stay second for isFixed to win.
                entry.setFixer(fixer);
                entry.setFixed(isFixed);
                // Clears any earlier "fixed by previous fixer" mark, because this call reports a
                // fix attempt made for this checker itself.
                entry.setFixedByPreviousFixer(false);
                entry.setManualFix(false);
                entry.setFixedMolecule(fixedMolecule);
            } else {
                entry.setFixed(isFixed);
                entry.setFixedByPreviousFixer(false);
                entry.setManualFix(true);
                entry.setFixedMolecule(fixedMolecule);
            }
        }
    }

    /**
     * Finalizes result for cleaned molecules.
     *
     * @param finalAnalysis The final analysis of the molecule.
     */
    public void finalize(final List<StructureCheckerResult> finalAnalysis) {
        // A checker counts as fixed only if none of the final results comes from it, even when no
        // fixer ever ran for it. For example, entries for checkers A and B with final results from
        // B only leave A fixed and marked as fixed by a previous fixer, and B not fixed.
        for (final StructureChecker checker : logEntries.keySet()) {
            // An empty final analysis leaves every logged checker fixed.
            boolean isFixed = true;
            for (final StructureCheckerResult result : finalAnalysis) {
                if (result.getSource().equals(checker)) {
                    isFixed = false;
                    logEntries.get(checker).setFixed(false);
                }
            }
            if (isFixed) {
                // This overrides whatever onFix recorded, including a false isFixed, and also sets
                // the previous-fixer flag on entries that a logged fixer did fix.
                logEntries.get(checker).setFixed(true);
                logEntries.get(checker).setFixedByPreviousFixer(true);
            }
        }
    }

    /**
     * Representation of the errors and warnings occurring in a molecule with the current {@link StructureFixer}.
     * Used together with the {@link SummarizerLogger} to keep track on the found structural issues and the result of {@link StructureFixer} application.
     *
     */
    public static class LogEntry {

        private StructureCheckerResult result;

        private StructureFixer fixer;

        /**
         * All flags start false, so an entry made only from a first check reads as unfixed until
         * onFix or finalize changes it.
         */
        private boolean fixed = false;

        private boolean manualFix = false;

        private boolean fixedByPreviousFixer = false;

        private Molecule original;

        private Molecule fixedMolecule;

        /**
         * Constructs a log entry that contains the {@link StructureCheckerResult} created by the {@link StructureChecker}.
         *
         * @param result The {@link StructureCheckerResult} to be stored in the log entry.
         */
        public LogEntry(final StructureCheckerResult result) {
            this.result = result;
        }

        /**
         * Constructs a log entry that contains the {@link StructureCheckerResult} created by the {@link StructureChecker},
         * the applied {@link StructureFixer}, and the resulting fix of the discussed error.
         *
         * @param result  the {@link StructureCheckerResult} to be stored in the log entry.
         * @param fixer   the {@link StructureFixer} to be logged.
         * @param isFixed the {@link Boolean#TRUE} if the checker result was fixed and {@link Boolean#FALSE} otherwise.
         */
        public LogEntry(final StructureCheckerResult result, final StructureFixer fixer, final boolean isFixed) {
            this.result = result;
            this.fixer = fixer;
            this.fixed = isFixed;
            // A null fixer in the constructor means the fix is taken to be manual.
            if (fixer == null) {
                manualFix = true;
            }
        }

        /**
         * Gets the {@link StructureFixer} instance that was applied for the {@link StructureCheckerResult}.
         *
         * @return the {@link StructureFixer} or null if it was fixed manually.
         */
        public StructureFixer getFixer() {
            return fixer;
        }

        /**
         * Sets but does not apply a fixer on the molecule.
         *
         * @param fixer the {@link StructureFixer} to be set, or null if the fix was applied manually.
         */
        public void setFixer(final StructureFixer fixer) {
            // Setting a non-null fixer also marks the entry fixed; setting null leaves the fixed
            // flag as it was.
            this.fixer = fixer;
            if (fixer != null) {
                this.fixed = true;
            }
        }

        /**
         * Returns true if the {@link StructureCheckerResult} was fixed, false otherwise.
         *
         * @return {@link Boolean#TRUE} if the {@link StructureCheckerResult} was fixed, {@link Boolean#FALSE} otherwise.
         */
        public boolean isFixed() {
            return fixed;
        }

        /**
         * Sets whether the {@link StructureCheckerResult} was fixed or not.
         *
         * @param fixed a {@link Boolean#TRUE} if it was fixed, {@link Boolean#FALSE} otherwise.
         */
        public void setFixed(final boolean fixed) {
            this.fixed = fixed;
        }

        public Molecule getOriginalStructure() {
            return original;
        }

        public void setOriginalStructure(final Molecule structure) {
            this.original = structure;
        }

        /**
         * Gets the {@link StructureCheckerResult} that was logged.
         *
         * @return The {@link StructureCheckerResult} that was logged as an entry.
         */
        public StructureCheckerResult getResult() {
            return result;
        }

        /**
         * Returns whether the logged structure had to be fixed by hand or not.
         *
         * @return {@link Boolean#TRUE} if the logged structure had to be fixed by hand, {@link Boolean#FALSE} otherwise.
         */
        public boolean isManualFix() {
            return manualFix;
        }

        /**
         * Indicates manual fix according to parameter.
         *
         * @param manualFix a {@link Boolean#TRUE} if it was fixed manually, {@link Boolean#FALSE} otherwise.
         */
        public void setManualFix(boolean manualFix) {
            this.manualFix = manualFix;
        }

        /**
         * Checks whether the {@link StructureCheckerResult} was fixed by another {@link StructureFixer} than the one logged here.
         * This method returns {@link Boolean#FALSE} if the result was not fixed at all.
         *
         * @return {@link Boolean#TRUE} if the checker result was already fixed, {@link Boolean#FALSE} otherwise.
         */
        public boolean isFixedByPreviousFixer() {
            // The flag only counts while the entry is fixed, so a later setFixed(false) hides it
            // without clearing it.
            return fixed && fixedByPreviousFixer;
        }

        /**
         * Indicates fixing by previous fixer for which parameter indicates it according to parameter.
         *
         * @param fixedByPreviousFixer a {@link Boolean#TRUE} if it was fixed, {@link Boolean#FALSE} otherwise.
         */
        public void setFixedByPreviousFixer(boolean fixedByPreviousFixer) {
            this.fixedByPreviousFixer = fixedByPreviousFixer;
        }

        /**
         * Gets the molecule that should be logged. If no fixed molecule was set,
         * it will return the {@link StructureCheckerResult#getMolecule()} instead.
         *
         * @return The fixed Molecule.
         */
        public Molecule getFixedMolecule() {
            // Falls back to the molecule held by the checker result when no fixed molecule was
            // recorded.
            if (fixedMolecule == null) {
                return result.getMolecule();
            }
            return fixedMolecule;
        }

        /**
         * Sets the fixed molecule. This will not set the {@link StructureFixer} on the molecule.
         *
         * @param fixedMolecule The fixed molecule.
         */
        public void setFixedMolecule(Molecule fixedMolecule) {
            this.fixedMolecule = fixedMolecule;
        }
    }
}
