/*
 * Holds the checker's command-line options as public fields that JCommander fills in through their
 * @Parameter annotations. The two nested converters turn the text given for -m and -t into enum
 * values. Any option left off the command line keeps its field initializer. Arguments that match
 * no option name are collected into the unnamed @Parameter list as input files.
 */
package beldetia.checkers;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.Parameter;
import com.beldetia.common.annotations.PublicAPI;

import java.util.List;

/**
 * Contains the available options for the checker, which one can customize from the command line.
 *
 */
@PublicAPI
public class StructureCheckOptions {

    public enum Mode {
        Check, Fix
    }

    /**
     * Matching ignores case, so "FIX" and "Fix" both give Fix. Any other text falls through to
     * Check instead of raising an error, including null, because "fix".equalsIgnoreCase(null) is
     * false. For example, "--mode fixx" runs in Check mode.
     */
    public static final class ModeConverter implements IStringConverter<Mode> {

        @Override
        public Mode convert(String mode) {
            if ("fix".equalsIgnoreCase(mode)) {
                return Mode.Fix;
            } else if ("check".equalsIgnoreCase(mode)) {
                return Mode.Check;
            } else {
                // This default matches the field default of mode, so an unknown value behaves as
                // if -m had been left off.
                return Mode.Check;
            }
        }
    }

    public enum Type {
        Single, Separated, Accepted, Discarded
    }

    /**
     * Matching ignores case, like ModeConverter. Unrecognized text, such as "all", falls back to
     * Single, which is also the default of the type field.
     */
    public static final class TypeConverter implements IStringConverter<Type> {

        @Override
        public Type convert(String type) {
            if ("separated".equalsIgnoreCase(type)) {
                return Type.Separated;
            } else if ("single".equalsIgnoreCase(type)) {
                return Type.Single;
            } else if ("accepted".equalsIgnoreCase(type)) {
                return Type.Accepted;
            } else if ("discarded".equalsIgnoreCase(type)) {
                return Type.Discarded;
            } else {
                return Type.Single;
            }
        }
    }

    @Parameter(names = {"-h", "--help"}, description = "help text generation")
    public boolean help = false;

    @Parameter(names = {"-hc", "--help-checker-action"}, description = "checker action help text generation")
    public boolean helpCheckerAction = false;

    @Parameter(names = {"-hf", "--help-fixer-action"}, description = "fixer action help text generation")
    public boolean helpFixerAction = false;

    /**
     * Left null unless -c is given, since it has no initializer.
     */
    @Parameter(names = {"-c", "--config"}, description = "action string configuration")
    public String config;

    @Parameter(names = {"-m", "--mode"}, description = "mode of the operation: fix or check", converter = ModeConverter.class)
    public Mode mode = Mode.Check;

    @Parameter(names = {"-t", "--output-type"}, description = "output type", converter = TypeConverter.class)
    public Type type = Type.Single;

    @Parameter(names = {"-f", "--format"}, description = "output file format")
    public String format = "smiles";

    /**
     * Left null when -o is absent.
     */
    @Parameter(names = {"-o", "--output"}, description = "output file (default: standard output)")
    public String outputPath;

    @Parameter(names = {"-d", "--discarded"}, description = "writes molecules with structure error to a separate file")
    public String discardedPath;

    @Parameter(names = {"-rf", "--report-file"}, description = "writes report to a file")
    public String reportPath;

    @Parameter(names = {"-rp", "--report-property"}, description = "writes report to the property of the output, with the specified propery name")
    public boolean reportProperty = false;

    @Parameter(names = {"-rt", "--report-pattern"}, description = "pattern for the report")
    public String reportPattern = "old";

    @Parameter(names = {"-re", "--report-format"}, description = "molecule format in the report")
    public String reportFormat;

    @Parameter(names = {"-l", "--log"}, description = "writes software-error log messages to file")
    public String logPath;

    @Parameter(names = {"-ocr", "--discard-scan-erros"}, description = "discard incorrectly scanned molecules")
    public boolean ocr = false;

    @Parameter(names = "-x", description = "Fix mode enabled. - deprecated")
    public boolean fix = false;

    @Parameter(names = {"-g", "--ignore-errors"}, description = "Ignores errors in input files")
    public boolean ignoreErrors = false;

    @Parameter(names = {"-ic", "--ignore-config-errors"}, description = "Ignores configuration errors, and runs")
    public boolean ignoreConfigurationErrors = false;

    @Parameter(names = {"-n", "--no-report"}, description = "Does not generate report")
    public boolean noReport = false;

    /**
     * Receives the positional arguments, that is, every token JCommander could not bind to a named
     * option.
     */
    @Parameter(description = "The list of input files")
    public List<String> files;
}
