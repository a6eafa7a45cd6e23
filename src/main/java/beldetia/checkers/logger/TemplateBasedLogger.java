package beldetia.checkers.logger;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class extends the {@link SummarizerLogger} by logging the result of the cleaner for each molecule checked by the {@link StructureChecker}, in a specific pattern
 * set by a {@link CheckerLogPattern} instance.
 *
 */
public class TemplateBasedLogger extends SummarizerLogger implements Closeable, Flushable {

    private CheckerLogPattern pattern;

    private PrintStream stream;

    /**
     * Shadows the superclass log of the same name; this copy holds the entries used to write rows,
     * and the superclass keeps its own for the statistics.
     */
    private StructureLog processedErrors = new StructureLog();

    /**
     * The 1-based number of the molecule being written; getValueOf subtracts 1 before the
     * superclass lookups, which expect 0-based indexes.
     */
    private int structureIndex = 1;

    /**
     * <p>Constructs the logger instance from a {@link CheckerLogPattern} and writes the defined title and the header.</p>
     * <p>Stream being used to write the log should be closed with the log object itself at the end of the logging.<br/>
     * This can be done either way:
     * </p>
     * <ul>
     * <li>by calling {@link TemplateBasedLogger#close()}.</li>
     * <li>by enclosing log in a <i>try-with-resources</i> block.</li>
     * </ul>
     *
     * @param pattern The {@link CheckerLogPattern} pattern.
     * @param stream  Where the content should be written.
     */
    public TemplateBasedLogger(final CheckerLogPattern pattern, final OutputStream stream) {
        this.pattern = pattern;
        // The stream is wrapped without autoflush, so output may stay buffered until flush,
        // closeLog or close.
        this.stream = new PrintStream(stream);

        if (pattern.getTitle() != null) {
            this.stream.print(pattern.getTitle());
            this.stream.print(pattern.getLineSeparator());
        }

        if (pattern.getHeader() != null) {
            this.stream.print(pattern.getHeader());
            this.stream.print(pattern.getLineSeparator());
        }
    }

    /**
     * Logs the result of the first check of a {@link StructureChecker} called on a {@link Molecule}, with the specified {@link CheckerLogPattern}.
     *
     * @param molecule    The checked molecule.
     * @param resultList  The list of analysis result as a {@link List}.
     */
    @Override
    public void onFirstCheck(final Molecule molecule, final List<StructureCheckerResult> resultList) {
        // The superclass runs first so a change of file is closed before this molecule's entries
        // are recorded.
        super.onFirstCheck(molecule, resultList);

        for (final StructureCheckerResult result : resultList) {
            processedErrors.addLogEntry(result, molecule);
        }
    }

    /**
     * <p>Records the result of a {@link StructureFixer} called on a {@link Molecule}.<br/>
     * The recorded result is written to the log at the last check of the molecule.
     * </p>
     *
     * @param originalStructure  The original {@link Molecule} molecule that contains the error.
     * @param fixedMolecule  The analyzed {@link Molecule} molecule.
     * @param checkerResult  The {@link StructureCheckerResult} that was created by the checker.
     * @param appliedFixer   The {@link StructureFixer} that was used to fix the molecule, or null if the applied fixer was not detected.
     * @param isFixed        {@link Boolean#TRUE} if the molecule was successfully fixed and was valid with the given applier, {@link Boolean#FALSE} otherwise.
     */
    @Override
    public void onFix(final Molecule originalStructure, final Molecule fixedMolecule, final StructureCheckerResult checkerResult, final StructureFixer appliedFixer, final boolean isFixed) {
        super.onFix(originalStructure, fixedMolecule, checkerResult, appliedFixer, isFixed);

        processedErrors.addLogEntry(checkerResult, appliedFixer, originalStructure, fixedMolecule, isFixed);
    }

    /**
     * <p>Logs the last check of the cleaned {@link Molecule}.</p>
     * <p>If the current pattern instance allows the usage of multiple rows, then it adds lines with the discovered structural errors
     * occurred in the checked {@link Molecule}, otherwise a single row summarizing the analysis of the molecule is added.</p>
     *
     * @param molecule    The cleaned molecule.
     * @param resultList  The list of analysis results.
     */
    @Override
    public void onLastCheck(final Molecule molecule, final List<StructureCheckerResult> resultList) {
        // The superclass statistics are updated before the rows are written.
        super.onLastCheck(molecule, resultList);
        // Finalize must run before the rows are written, so 'x' and the fixer names reflect the
        // final analysis.
        processedErrors.finalize(resultList);

        // An invalid pattern writes nothing, but structureIndex still advances so numbering stays
        // aligned with the inputs.
        if (pattern.isValid()) {
            if (pattern.allowsMultipleRows()) {
                logMultiLine();
            } else {
                logSingleLine();
            }
        }

        structureIndex++;
    }

    private void logMultiLine() {
        // Writes one row per checker that reported on the molecule; a molecule with no errors
        // writes no row.
        for (final StructureChecker error : processedErrors.getLogEntries().keySet()) {
            stream.print(pattern.getParts().get(0));
            final StructureLog.LogEntry entry = processedErrors.getLogEntries().get(error);
            for (int i = 1; i < pattern.getParts().size(); i++) {
                // Escape character i-1 fills the gap between part i-1 and part i, so there must be
                // one fewer escape than parts.
                stream.print(getValueOf(structureIndex, pattern.getEscapeCharacters().get(i - 1), entry));
                stream.print(pattern.getParts().get(i));
            }

            stream.print(pattern.getLineSeparator());
        }
        processedErrors = new StructureLog();
    }

    private void logSingleLine() {
        stream.print(pattern.getParts().get(0));

        for (int i = 1; i < pattern.getParts().size(); i++) {

            // List escapes expand once per logged checker, joined by the entry separator; other
            // escapes are written once with no entry.
            if (CheckerLogPattern.getListEscapeSequences().contains(pattern.getEscapeCharacters().get(i - 1))) {

                StructureLog.LogEntry entry = null;
                for (StructureChecker checker : processedErrors.getLogEntries().keySet()) {
                    // The separator goes before every value except the first, so n entries give
                    // n-1 separators.
                    if (entry != null ) {
                        stream.print(pattern.getEntrySeparator());
                    }
                    entry = processedErrors.getLogEntries().get(checker);
                    stream.print(getValueOf(structureIndex, pattern.getEscapeCharacters().get(i - 1), entry));
                }

            } else {
                stream.print(getValueOf(structureIndex, pattern.getEscapeCharacters().get(i - 1), null));
            }
            stream.print(pattern.getParts().get(i));
        }
        processedErrors = new StructureLog();
        stream.print(pattern.getLineSeparator());
    }

    /**
     * Finishes the log by writing the summary and flushing the stream.
     */
    @Override
    public void closeLog() {
        super.closeLog();
        // A blank line always goes before the summary, even when there is no summary.
        stream.print(pattern.getLineSeparator());

        if (pattern.getSummary() != null) {
            stream.print(SimplePattern.getValue(pattern.getSummary(), getSummaryValues()));
        }

        stream.flush();
    }

    private String getValueOf(final long id, final char character, final StructureLog.LogEntry entry) {

        final StringBuilder result = new StringBuilder();
        final StructureCheckerResult checkerResult = entry == null ? null : entry.getResult();
        final StructureFixer fixer = entry == null ? null : entry.getFixer();
        final Molecule original = entry == null ? null : entry.getOriginalStructure();

        switch (character) {
            case 'i':
                result.append(id);
                break;
            case 'p':
                // The 1-based id is turned back into the 0-based index that the superclass lookups
                // use.
                String fileName = getFileNameFor(id - 1);
                if (fileName != null) {
                    result.append(fileName);
                }
                break;
            case 'l':
                Long index = getFileIndexFor(id - 1);
                if (index != null) {
                    // The stored index is 0-based, so 1 is added for display; an index of 0 is
                    // shown as 1.
                    result.append(index + 1); // numbering of structures start from 1
                }
                break;
            case 'C':
                if (checkerResult != null) {
                    if (checkerResult.getSource().getDescriptor().getCustomName() != null) {
                        result.append(checkerResult.getSource().getDescriptor().getCustomName());
                    } else {
                        result.append(checkerResult.getSource().getDescriptor().getName());
                    }
                }
                break;
            case 'c':
                if (checkerResult != null) {
                    if (checkerResult.getSource().getDescriptor().getCustomName() != null) {
                        result.append(checkerResult.getSource().getDescriptor().getCustomName());
                    } else {
                        result.append(checkerResult.getSource().getDescriptor().getName());
                    }
                }
                break;
            case 'F':
                if (getFixerName(fixer, entry) != null) {
                    result.append(getFixerName(fixer, entry));
                }
                break;
            case 'f':
                if (getFixerName(fixer, entry) != null) {
                    result.append(getFixerName(fixer, entry));
                }
                break;
            case 'R':
                if (checkerResult != null) {
                    if (checkerResult.getSource().getDescriptor().getCustomName() != null) {
                        result.append(checkerResult.getSource().getDescriptor().getCustomName());
                    } else {
                        result.append(checkerResult.getSource().getDescriptor().getName());
                    }
                    if (getFixerName(fixer, entry) != null) {
                        result.append(pattern.getFixerSeparator());
                        result.append(getFixerName(fixer, entry));
                    }
                }
                break;
            case 'r':
                if (checkerResult != null) {
                    if (checkerResult.getSource().getDescriptor().getCustomName() != null) {
                        result.append(checkerResult.getSource().getDescriptor().getCustomName());
                    } else {
                        result.append(checkerResult.getSource().getDescriptor().getName());
                    }
                }
                if (null != getFixerName(fixer, entry)) {
                    result.append(pattern.getFixerSeparator());
                    result.append(getFixerName(fixer, entry));
                }
                break;
            case 'x':
                // With no entry, as for single-row non-list escapes, 'x' prints false.
                result.append(entry == null ? false : entry.isFixed());
                break;
            case 's':
                try {
                    // Exports the original structure, falling back to the entry's fixed molecule;
                    // with a null entry and null original this dereferences null.
                    result.append(MolExporter.exportToFormat(original == null ? entry.getFixedMolecule() : original, pattern.getFormat()));
                } catch (IOException e) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error happened in report generation: " + e.getMessage());
                    // An export failure is logged and replaced by a marker text, so one bad
                    // molecule does not stop the report.
                    result.append("ERROR in molecule export");
                }
                break;
            case 'o':
                try {
                    // The fixed molecule is used when a checker result exists, otherwise the
                    // original, which is null when there is no entry.
                    result.append(MolExporter.exportToFormat(checkerResult == null ? original : entry.getFixedMolecule(), pattern.getFormat()));
                } catch (IOException e) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error happened in report generation: " + e.getMessage());
                    result.append("ERROR in molecule export");
                }
                break;
        }

        return result.toString();
    }

    private String getFixerName(final StructureFixer fixer, final StructureLog.LogEntry entry) {

        String result = null;

        if (fixer != null) {
            result = fixer.getDescriptor().getName();
        } else if (entry.isFixedByPreviousFixer()) {
            result = "Fixed already";
        } else if (entry.isManualFix()) {
            result = "Manual Fix";
        } else if (entry.getFixer() == null) {
            result = "Fix not applied";
        } else {
            result = "Unknown Fix";
        }

        return result;
    }

    /**
     * Gets values of summary to insert to the report.
     *
     * @return A {@link Map} that maps characters of the special phrases to their actual value.
     */
    protected Map<Character, String> getSummaryValues() {

        final HashMap<Character, String> result = new HashMap<>();

        // The keys are the summary template escape characters that SimplePattern replaces with
        // these counts.
        result.put('s', String.valueOf(getStructureCount()));
        result.put('i', String.valueOf(getFileCount()));
        result.put('c', String.valueOf(getErrorCount()));
        result.put('f', String.valueOf(getFixedErrorCount()));
        result.put('n', String.valueOf(getNotFixedErrorCount()));
        result.put('a', String.valueOf(getErrorStructureCount()));
        result.put('b', String.valueOf(getFixedStructureCount()));
        result.put('x', String.valueOf(getNotFixedStructureCount()));
        result.put('d', String.valueOf(getErrorFileCount()));
        result.put('e', String.valueOf(getFixedFileCount()));
        result.put('y', String.valueOf(getNotFixedFileCount()));
        result.put('m', String.valueOf(getModifiedStructureCount()));
        result.put('g', String.valueOf(getModifiedFileCount()));
        result.put('h', String.valueOf(getAutomaticalFixedStructureCount()));
        result.put('j', String.valueOf(getManualFixedStructureCount()));

        return result;
    }

    /**
     * Closes the log and the underlying stream.
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void close() throws IOException {
        // closeLog must run first so the summary is written before the stream closes.
        closeLog();
        stream.close();
    }

    /**
     * Flushes this stream by writing any buffered output to the underlying
     * stream.
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void flush() throws IOException {
        stream.flush();
    }

    /**
     * Sets the format of the logged images.
     *
     * @param reportFormat The format as an image-type string.
     */
    public void setFormat(String reportFormat) {
        pattern.setFormat(reportFormat);
    }


}
