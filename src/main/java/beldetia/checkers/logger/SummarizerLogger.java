package beldetia.checkers.logger;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This class implements {@link StructureCheckerLogger} by storing basic statistical data about the number of different errors detected by the {@link StructureChecker}.
 * It can be used to get specific statistics of the used structure checking.
 *
 */
public class SummarizerLogger implements StructureCheckerLogger {

    /**
     * Global, 0-based count of molecules finished so far across all inputs.
     */
    private int structureIndex = 0;

    private String lastFileName = null;

    /**
     * Per file in input order, the number of structures it holds; a negative count matches every
     * remaining index, and Integer.MAX_VALUE is used when reading standard input.
     */
    private LinkedHashMap<String, Integer> entryInfo; // contains the file and how much it contains the record

    private int structureCount = 0;

    private int errorCount = 0;

    private int errorStructureCount = 0;

    private int errorFileCount = 0;

    private int modifiedStructureCount = 0;

    private int modifiedFileCount = 0;

    private int fixedErrorCount = 0;

    private int fixedStructureCount = 0;

    private int fixedFileCount = 0;

    private StructureLog processedErrors = new StructureLog();

    private boolean fileContainsError = false;

    private boolean fileIsModified = false;

    /**
     * Starts true and only turns false once a structure in the current file is left with an
     * unfixed error.
     */
    private boolean fileIsFixed = true;

    private String currentFileName = null; // used only if entryInfo map is not properly set or empty

    private int fileCount = 0;

    /**
     * Starts at -1 and becomes 0 after the first structure of a file is finished, so it is the
     * 0-based index of the last finished structure.
     */
    private long currentStructureIndex = -1; // local index of currently checked structure within the actual input

    /**
     * Set by any onFix with a null fixer and cleared when the structure is finished, so a manual
     * fix never carries over to the next one.
     */
    private boolean manual = false;

    private int manualFixedStructureCount = 0;

    /**
     * <p>Logs the first check of the {@link StructureChecker} applied on a Molecule.</p>
     * <p><b>Note:</b> The method is usually called internally.</p>
     *
     * @param molecule    The analyzed molecule.
     * @param resultList  The list of analysis results.
     *
     * @implSpec Log representation and statistics used here are initialized currently.
     * @see StructureCheckerLogger#onFirstCheck(Molecule, List)
     */
    @Override
    public void onFirstCheck(final Molecule molecule, final List<StructureCheckerResult> resultList) {

        // Looks up the file of the molecule about to be checked; getFileNameFor treats its
        // argument as a 0-based index.
        final String fileName = getFileNameFor(structureIndex);
        // The comparison is by reference, not equals, so it only detects a new file when a
        // different String object is returned; the per-file counters are closed before switching.
        if (fileName != null && fileName != lastFileName) {
            finalizeFile();
            lastFileName = fileName;
        }

        // A fresh log for each molecule, so entries never mix between structures.
        processedErrors = new StructureLog();
        for (StructureCheckerResult result : resultList) {
            processedErrors.addLogEntry(result, molecule);
        }

    }

    /**
     * Logs the result of a {@link StructureFixer} applied on a {@link Molecule}.<br/>
     * If {@link StructureFixer} was null it is assumed that the manual fix is applied.
     * <p><b>Note:</b> This method is usually called internally.</p>
     *
     * @param originalMolecule  The original {@link Molecule} molecule that contains the error
     * @param fixedMolecule  The analyzed {@link Molecule} molecule.
     * @param checkerResult  The {@link StructureCheckerResult} that was created by the checker.
     * @param appliedFixer   The {@link StructureFixer} that was used to fix the Molecule, or null if the applied fixer was not detected.
     * @param isFixed        {@link Boolean#TRUE} if the molecule was successfully fixed and was valid with the given applier, {@link Boolean#FALSE} otherwise.
     *
     * @implSpec Log representation and statistics used here are updated.
     * @see StructureCheckerLogger#onFix(Molecule, Molecule, StructureCheckerResult, StructureFixer, boolean)
     */
    @Override
    public void onFix(final Molecule originalMolecule, final Molecule fixedMolecule, final StructureCheckerResult checkerResult, final StructureFixer appliedFixer, final boolean isFixed) {

        if (appliedFixer == null) {
            manual = true;
        }

        processedErrors.addLogEntry(checkerResult, appliedFixer, originalMolecule, fixedMolecule, isFixed);
    }

    /**
     * <p>Logs the last check of the cleaned {@link StructureChecker}.</p>
     * <p><b>Note:</b> This method is usually called internally.</p>
     * @param molecule    The cleaned molecule.
     * @param resultList  The list of analysis results.
     *
     * @implSpec Log representation and statistics used here are updated
     * @see StructureCheckerLogger#onLastCheck(Molecule, List)
     */
    @Override
    public void onLastCheck(final Molecule molecule, final List<StructureCheckerResult> resultList) {

        // Finalize must run before finalizeEntry, because the counters read the fixed flags it
        // sets.
        processedErrors.finalize(resultList);
        finalizeEntry(structureIndex);
        structureIndex++;
        currentStructureIndex++;
    }

    /**
     * <p>Counts the non-fixed errors and fixed errors.</p>
     * <p><b>Note:</b> This method is usually called internally.</p>
     *
     * @implSpec Log representation and statistics used here closed.
     */
    public void closeLog() {
        finalizeFile();
    }

    private void finalizeFile() {
        // File counters only move for files that had at least one error, so error-free files count
        // neither as fixed nor as not fixed.
        if (fileContainsError) {
            errorFileCount++;
            if (fileIsModified) {
                modifiedFileCount++;
            }
            if (fileIsFixed) {
                fixedFileCount++;
            }
        }
        // Resets the per-file flags for the next file; without this a later clean file would
        // inherit this file's state.
        fileContainsError = false;
        fileIsFixed = true;
        fileIsModified = false;
    }

    /**
     * The structureId parameter is not used in the counting.
     */
    private void finalizeEntry(long structureId) {
        structureCount++;

        int errors = 0;
        int fixes = 0;

        for (StructureChecker checker : processedErrors.getLogEntries().keySet()) {
            final StructureLog.LogEntry entry = processedErrors.getLogEntries().get(checker);
            if (entry != null) {
                // Each checker with an entry counts as one error, however many atoms or bonds it
                // reported.
                errors++;
                if (entry.isFixed()) {
                    fixes++;
                }
            }
        }

        errorCount += errors;
        fixedErrorCount += fixes;

        if (errors > 0) {
            // Every structure with at least one fix counts as modified and marks its file modified.
            if (fixes > 0) {
                modifiedStructureCount++;
                fileIsModified = true;
            }

            errorStructureCount++;
            fileContainsError = true;
            // A structure is fixed only when every logged error is fixed; one unfixed error marks
            // the whole file as not fixed.
            if (errors <= fixes) {
                fixedStructureCount++;
            } else {
                fileIsFixed = false;
            }
        }

        if (manual) {
            // Counted as manually fixed only when the structure had errors and ends fully fixed.
            if (errors > 0 && errors <= fixes) {
                manualFixedStructureCount++;
            }
            manual = false;
        }

        processedErrors = new StructureLog(); // cleaning StructureLog for next molecule

    }

    /**
     * Sets the contained structures and their named sources.
     *
     * @param entryContent The {@link LinkedHashMap} String - Integer content with named sources and counts.
     */
    public void setEntryInfo(final LinkedHashMap<String, Integer> entryContent) {
        this.entryInfo = entryContent;
    }

    /**
     * Sets the contained structures and their named sources.
     *
     * @param fileNames The list of file names that should be logged as {@link String}.
     */
    public void setEntryInfo(List<String> fileNames) {
        entryInfo = new LinkedHashMap<>();

        if (fileNames == null) {
            // With no file list, input is taken as a single unbounded standard input source.
            entryInfo.put("Standard Input", Integer.MAX_VALUE);
            return;
        }

        for (String f : fileNames) {
            final String name = entryInfo.containsKey(createEntryName(f)) ? new File(f).getAbsolutePath() : createEntryName(f);
            try {
                // File names are reduced to their base name; a path whose base name is already
                // taken is keyed by its absolute path.
                entryInfo.put(name, countStructures(f));
            } catch (IOException e) {
                // A file that cannot be read is kept with zero structures, so no index is ever
                // mapped to it.
                entryInfo.put(name, 0);
            }
        }
    }

    /**
     * <p>Creates the name of an entry based on the file name.<br>
     * This implementation returns the name of the file.
     *
     * @param s The file name.
     * @return The entry name.
     */
    private String createEntryName(final String s) {
        return new File(s).getName();
    }

    private int countStructures(String fileName) throws IOException {

        MolImporter importer = new MolImporter(createInputStream(fileName));

        // Try-with-resources on an existing variable closes the importer even if skipRecord
        // throws.
        try (importer) {
            int count = 0;
            while (importer.skipRecord()) {
                ++count;
            }
            return count;
        }
    }

    private InputStream createInputStream(String inputString) {

        InputStream inputStream = null;
        File inputFile = new File(inputString);

        // A string that is not an existing path is read as the molecule data itself.
        if (inputFile.exists()) {
            try {
                inputStream = new FileInputStream(inputFile);
            } catch (FileNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        } else {
            inputStream = new ByteArrayInputStream(inputString.getBytes());
        }
        return inputStream;
    }

    /**
     * Returns the file where the checked molecule is originated from.
     * If no entry info is set it will return the currently logged filename.
     *
     * @param structureId The structure number to search for.
     * @return The file name of the corresponding file.
     */
    protected String getFileNameFor(final long structureId) {

        String result = null;

        if (entryInfo != null && !entryInfo.isEmpty()) {

            long count = 0;

            for (String fileName : entryInfo.keySet()) {
                // Unboxing fails with a NullPointerException if a null count was supplied through
                // the map setter.
                final int length = entryInfo.get(fileName);
                if (length >= 0) {
                    count += length;
                    // Cumulative counts find the file holding a 0-based index. For example, counts
                    // a=3, b=2 map index 2 to a and index 3 to b; an index past the total returns
                    // null.
                    if (count > structureId) {
                        result = fileName;
                        break;
                    }
                } else {
                    result = fileName;
                    break;
                }
            }
        } else if (currentFileName != null) {
            result = currentFileName;
        }

        return result;
    }

    /**
     * Returns the index of a structure in its original source file (the first entry's content starts at index 0).
     * If no entry info is set it will return the index within the currently logged file.
     *
     * @param structureId The structure number to search for.
     * @return The structure's index in the given file.
     */
    protected Long getFileIndexFor(long structureId) {

        Long result = null;

        if (entryInfo != null && !entryInfo.isEmpty()) {

            long count = 0;

            for (String fileName : entryInfo.keySet()) {
                final int length = entryInfo.get(fileName);
                // Returns the offset within the matching file. With a=3, b=2, index 4 gives 4-3=1;
                // a negative count catches every remaining index.
                if (length < 0 || count + length > structureId) {
                    result = structureId - count;
                    break;
                }
                count += length;
            }
        } else if (currentFileName != null) {
            // Without entry info, the index comes from currentStructureIndex, which setFileName
            // resets to -1.
            result = currentStructureIndex;
        }

        return result;
    }

    /**
     * Gets the number of the processed files.
     *
     * @return The number of processed files.
     */
    public int getFileCount() {
        // A set entry info map takes priority over the count of setFileName calls.
        return entryInfo == null ? fileCount : entryInfo.size();
    }

    /**
     * Returns the number of processed molecules.
     *
     * @return The number of processed molecules.
     */
    public long getStructureCount() {
        return structureCount;
    }

    /**
     * Returns the number of discovered errors.
     *
     * @return The number of discovered errors.
     */
    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Returns the count of structures containing errors.
     *
     * @return The count of structures containing errors.
     */
    public int getErrorStructureCount() {
        return errorStructureCount;
    }

    /**
     * Returns the count of files containing error-prone structures.
     *
     * @return The count of files containing error-prone structures.
     */
    public int getErrorFileCount() {
        return errorFileCount;
    }

    /**
     * Returns the number of fixed errors.
     *
     * @return The number of fixed errors.
     */
    public int getFixedErrorCount() {
        return fixedErrorCount;
    }

    /**
     * Returns the count of structures with fixed errors.
     *
     * @return The count of structures with fixed errors.
     */
    public int getFixedStructureCount() {
        return fixedStructureCount;
    }

    /**
     * Returns the number of not fixed errors.
     *
     * @return The number of not fixed errors.
     */
    public int getNotFixedErrorCount() {
        return errorCount - fixedErrorCount;
    }

    /**
     * Returns the count of structures with not fixed errors.
     *
     * @return The count of structures with not fixed errors.
     */
    public int getNotFixedStructureCount() {
        return errorStructureCount - fixedStructureCount;
    }

    /**
     * Returns the count of files with fixed errors.
     *
     * @return The count of files with fixed errors.
     */
    public int getFixedFileCount() {
        return fixedFileCount;
    }

    /**
     * Returns the count of files with not fixed errors.
     *
     * @return The count of files with not fixed errors.
     */
    public int getNotFixedFileCount() {
        return errorFileCount - fixedFileCount;
    }

    /**
     * <p>Sets the name of the currently checked file.</p>
     *
     * @param name The file name next to be processed.
     */
    public void setFileName(final String name) {
        // Restarts the per-file index, so numbering begins at 0 after the first structure of the
        // new file is finished.
        currentStructureIndex = -1;
        currentFileName = name;
        // Only the first name is copied into lastFileName, which keeps onFirstCheck from closing
        // an empty file before the first structure.
        if (lastFileName == null) {
            lastFileName = name;
        }
        fileCount++;
    }

    /**
     * Gets the number of modified structures.
     *
     * @return The number of the modified structured.
     */
    public int getModifiedStructureCount() {
        return modifiedStructureCount;
    }

    /**
     * Gets the count of modified files.
     *
     * @return The count of modified files.
     */
    public int getModifiedFileCount() {
        return modifiedFileCount;
    }

    /**
     * Gets the manually fixed structures.
     *
     * @return The number of manually fixed structures.
     */
    public int getManualFixedStructureCount() {
        return manualFixedStructureCount;
    }

    /**
     * Gets the automatically fixed structures.
     *
     * @return The number of automatically fixed structures.
     */
    public int getAutomaticalFixedStructureCount() {
        return fixedStructureCount - getManualFixedStructureCount();
    }
}
