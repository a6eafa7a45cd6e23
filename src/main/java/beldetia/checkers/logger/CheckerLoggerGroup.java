package beldetia.checkers.logger;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for diversifying the logging process to different loggers.
 *
 */
public class CheckerLoggerGroup implements StructureCheckerLogger, Closeable, Flushable {

    /**
     * Because this is a set, a logger already present is not added twice, and loggers are called
     * in no fixed order.
     */
    private final Set<StructureCheckerLogger> loggers = new HashSet<StructureCheckerLogger>();

    /**
     * Creates a CheckerLoggerGroup with the given loggers.
     *
     * @param loggers the given loggers
     */
    public CheckerLoggerGroup(StructureCheckerLogger... loggers) {
        // A null element is stored like any other and throws on the first event sent to the group.
        for (StructureCheckerLogger log : loggers) {
            this.loggers.add(log);
        }
    }

    /**
     * Adds a logger to the group.
     *
     * @param logger the logger to add
     * @return true if logger is added else return false
     */
    public boolean add(StructureCheckerLogger logger) {
        return loggers.add(logger);
    }

    /**
     * Removes a logger from the group.
     *
     * @param logger the logger to remove
     * @return true if logger is removed else return false
     */
    public boolean remove(StructureCheckerLogger logger) {
        return loggers.remove(logger);
    }

    @Override
    public void onFirstCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        // An exception from one logger ends the loop, so later loggers miss that event.
        for (StructureCheckerLogger logger : loggers) {
            logger.onFirstCheck(molecule, resultList);
        }
    }

    @Override
    public void onFix(Molecule originalMolecule, Molecule fixedMolecule,
            StructureCheckerResult checkerResult, StructureFixer appliedFixer, boolean fixResult) {
        for (StructureCheckerLogger logger : loggers) {
            logger.onFix(originalMolecule, fixedMolecule, checkerResult, appliedFixer, fixResult);
        }
    }

    @Override
    public void onLastCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        for (StructureCheckerLogger logger : loggers) {
            logger.onLastCheck(molecule, resultList);
        }
    }

    @Override
    public void flush() throws IOException {
        // Loggers that are not Flushable are skipped. An IOException from one is logged and the
        // rest are still flushed, so this method never throws IOException.
        for (StructureCheckerLogger logger : loggers) {
            if (logger instanceof Flushable) {
                try {
                    ((Flushable) logger).flush();
                } catch (IOException e) {
                    Logger.getLogger(CheckerLoggerGroup.class.getName()).log(Level.SEVERE, "Can not flush logger.", e);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Same rule as flush: each Closeable member is closed even if an earlier one failed.
        for (StructureCheckerLogger logger : loggers) {
            if (logger instanceof Closeable) {
                try {
                    ((Closeable) logger).close();
                } catch (IOException e) {
                    Logger.getLogger(CheckerLoggerGroup.class.getName()).log(Level.SEVERE, "Can not close logger.", e);
                }
            }
        }
    }
}
