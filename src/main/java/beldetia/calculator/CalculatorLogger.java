package beldetia.calculator;

import beldetia.struc.Molecule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Locale;

/**
 * The log of the Calculator command: errors and warnings of the calculations (and their run times
 * if asked), each with the molecule it belongs to. Single-line molecule formats (SMILES, SMARTS)
 * give one line per entry: molecule, level, calculation and message separated by tabs; other
 * formats give a molecule record with the entry in its LEVEL, CALCULATION and MESSAGE properties.
 */
public class CalculatorLogger {

    public enum Level {
        OFF, ERROR, WARNING
    }

    private final PrintStream out;
    private final String format;
    private final boolean closeStream;
    /**
     * With the default ERROR level, warnings are dropped until WARNING is set.
     */
    private Level level = Level.ERROR;
    private boolean timeLogging = false;
    private int timeLimit = 0;
    private String[] commandLineParameters = null;
    private boolean headerWritten = false;

    /**
     * Logs errors to standard error in SMARTS.
     */
    public CalculatorLogger() {
        this(System.err, "smarts");
    }

    public CalculatorLogger(PrintStream out, String format) {
        this.out = out;
        this.format = format;
        this.closeStream = false;
    }

    /**
     * Logs to the file.
     * @throws IllegalArgumentException if the file cannot be written
     */
    public CalculatorLogger(String file, String format) {
        try {
            this.out = new PrintStream(new FileOutputStream(file), true);
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("Cannot write log file: " + file, e);
        }
        this.format = format;
        this.closeStream = true;
    }

    public void setCommandLineParameters(String[] args) {
        this.commandLineParameters = args;
    }

    protected String[] getCommandLineParameters() {
        return commandLineParameters;
    }

    /**
     * Sets the level by name: error, warning or off.
     */
    public void setLogLevel(String level) {
        try {
            // Case and surrounding spaces are ignored, so " Warning " works; a null name throws
            // NullPointerException.
            setLogLevel(Level.valueOf(level.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown log level: " + level + " (error, warning or off)");
        }
    }

    public void setLogLevel(Level level) {
        this.level = level;
    }

    public Level getLogLevel() {
        return level;
    }

    public void setTimeLogging(boolean on) {
        this.timeLogging = on;
    }

    public boolean isTimeLoggingOn() {
        return timeLogging;
    }

    /**
     * Run times below this limit (in ms) are not logged.
     */
    public void setTimeLimit(int limit) {
        this.timeLimit = limit;
    }

    /**
     * Logs an error.
     */
    public void log(Molecule mol, String name, Throwable e) {
        // An exception without a message is logged by its toString, which holds its class name.
        String message = (e.getMessage() != null) ? e.getMessage() : e.toString();
        write(Level.ERROR, mol, name, message.trim());
    }

    /**
     * Logs warnings.
     */
    public void log(Molecule mol, String name, String[] messages) {
        for (String m : messages) {
            write(Level.WARNING, mol, name, m);
        }
    }

    /**
     * Logs a warning.
     */
    public void log(Molecule mol, String name, String message) {
        write(Level.WARNING, mol, name, message);
    }

    /**
     * Logs the run time of a calculation if time logging is on and the time reaches the limit.
     */
    public void log(Molecule mol, String name, long time) {
        // Time entries ignore the error/warning order and are only turned off by OFF; a limit of 0
        // logs every run time.
        if (timeLogging && time >= timeLimit && level != Level.OFF) {
            writeEntry("TIME", mol, name, time + " ms");
        }
    }

    private void write(Level entryLevel, Molecule mol, String name, String message) {
        // The order is OFF, ERROR, WARNING: WARNING writes errors and warnings, ERROR writes
        // errors only.
        if (level != Level.OFF && entryLevel.compareTo(level) <= 0) {
            writeEntry(entryLevel.toString(), mol, name, message);
        }
    }

    /**
     * Writes one log entry.
     */
    protected synchronized void writeEntry(String entryLevel, Molecule mol, String name, String message) {
        // The command line is written at most once, only to a log file in a line format;
        // headerWritten is set by the first entry either way.
        if (closeStream && !headerWritten && commandLineParameters != null && isLineFormat()) {
            out.println("# " + String.join(" ", commandLineParameters));
        }
        headerWritten = true;
        String calc = (name != null) ? name : "";
        // An entry without a molecule always takes the line layout, even in a record format.
        if (isLineFormat() || mol == null) {
            out.println(toString(mol) + "\t" + entryLevel + "\t" + calc + "\t" + message);
        } else {
            // The properties are set on the result of cloneMoleculeWithDocument, not on mol.
            Molecule m = mol.cloneMoleculeWithDocument();
            m.setProperty("LEVEL", entryLevel);
            m.setProperty("CALCULATION", calc);
            m.setProperty("MESSAGE", message);
            out.print(toString(m));
        }
        // Flushed after every entry, so the log is complete up to the last entry if the run stops.
        out.flush();
    }

    private boolean isLineFormat() {
        // Format names match by substring, e.g. "smiles:u" counts as a line format.
        String f = format.toLowerCase(Locale.ROOT);
        return f.contains("smiles") || f.contains("smarts");
    }

    private String toString(Molecule mol) {
        if (mol == null) {
            return "";
        }
        try {
            // Line formats are trimmed to one line; record formats end with a line separator so
            // records do not run together.
            return mol.toFormat(format).trim() + (isLineFormat() ? "" : System.lineSeparator());
        } catch (RuntimeException e) {
            // If the molecule cannot be written, its _MOLCOUNT property names it; otherwise the
            // molecule part stays empty.
            return mol.getProperty("_MOLCOUNT") != null ? "molecule " + mol.getProperty("_MOLCOUNT") : "";
        }
    }

    /**
     * A stream passed to the constructor is only flushed, never closed.
     */
    public void close() {
        out.flush();
        if (closeStream) {
            out.close();
        }
    }
}
