/*
 * Writes a plain-text report on each checked structure to an output stream, driven by the checker
 * callbacks. For each structure, onFirstCheck starts a numbered block that lists the checkers that
 * found issues and opens a "Fixes applied" line. Each onFix then adds one line for a fixer, and
 * onLastCheck lists the issues that remain, so the callbacks must come in that order for the text
 * to read correctly. Write failures are logged through java.util.logging and not rethrown, while
 * flush and close pass their IOException on to the caller.
 */
package beldetia.checkers.logger;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of StructureCheckerLogger which writes a readable
 * log into an OutputStream object.
 *

 */
public class DefaultCheckerLogger implements StructureCheckerLogger, Closeable, Flushable {

    private final OutputStream output;
    /**
     * Shared by all structures this instance logs, and incremented before use, so the first
     * structure is numbered 1.
     */
    private long structureId = 0;
    
    /**
     * Constructor with OutputStream argument.
     * @param output the given OutputStream
     */
    public DefaultCheckerLogger(OutputStream output) {
        this.output = output;
    }
    
    @Override
    public void close() throws IOException {
        this.output.close();
    }

    @Override
    public void flush() throws IOException {
        this.output.flush();
    }

    @Override
    public void onFirstCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        structureId++;
        StringBuilder message = new StringBuilder("Structure ");
        message.append(structureId);
        message.append("\nIssues detected by following checkers:");
        writeCheckerList(message.toString(), resultList);
        
        try {
            // There is no trailing newline, so the first onFix line follows "Fixes applied: " on
            // the same line.
            output.write("\nFixes applied: ".getBytes());
        } catch (IOException e) {
            Logger.getLogger(DefaultCheckerLogger.class.getName()).log(Level.SEVERE, "Failed to write log", e);
        }
    }

    @Override
    public void onFix(Molecule originalMolecule, Molecule fixedMolecule, StructureCheckerResult checkerResult, StructureFixer appliedFixer, boolean fixResult) {
        StringBuilder message = new StringBuilder();
        // A null fixer stands for a manual fix, which gives a line such as "Manual (failed)".
        if(appliedFixer == null) {
            message.append("Manual");
        } else {
            message.append(appliedFixer.getDescriptor().getName());
        }
        message.append(" (");
        message.append(fixResult ? "suceed" : "failed");
        message.append(")\n");
        try {
            output.write(message.toString().getBytes());
        } catch (IOException e) {
            Logger.getLogger(DefaultCheckerLogger.class.getName()).log(Level.SEVERE, "Failed to write log", e);
        }
    }

    @Override
    public void onLastCheck(Molecule fixedMolecule, List<StructureCheckerResult> remainingResultList) {
        writeCheckerList("\nRemaining issues detected by following checkers:", remainingResultList);
    }
    
    /**
     * Writes the name of checkers from the resultList.
     * @param prefix the beginning of the result to write
     * @param resultList the CheckerResults
     */
    protected void writeCheckerList(String prefix, List<StructureCheckerResult> resultList) {
        StringBuilder message = new StringBuilder(prefix);
        message.append("\n");
        // Each checker name goes on its own line.
        for(StructureCheckerResult result : resultList) {
            message.append(result.getName());
            message.append("\n");
        }
        // The extra newline leaves a blank line after the list, even when resultList is empty.
        message.append("\n");
        try {
            // getBytes() encodes the text with the platform default charset.
            output.write(message.toString().getBytes());
        } catch (IOException e) {
            Logger.getLogger(DefaultCheckerLogger.class.getName()).log(Level.SEVERE, "Failed to write log", e);
        }
    }
    
    
}
