package beldetia.checkers.logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Universal class for saving logs or results of StructureChecker and StructureFixer objects. Separation signs,
 * header and footer can be given and set by format markers at the pattern, a user-defined pattern can be set too.
 * Some branched patterns are available in the class.
 *
 */
public class CheckerLogPattern extends SimplePattern {
    private String moleculeFormat = "smiles";
    /**
     * Shared by every pattern and read by SimplePattern.getValue, which drops the literal text
     * after a %C, %F or %R marker. It is created here, before the constants below, but filled only
     * in the static block after them, so no constructor may rely on its contents.
     */
    private static List<Character> listEscapeSequences = new ArrayList<Character>();
    private String entrySeparator = ",";
    /**
     * Keeps this default in every constructor, since none of them takes a fixer separator.
     */
    private String fixerSeparator = "->";
    private String lineSeparator = "\n";

    /**
     * Does this pattern allow repeated appearance of a part of output text line.
     * In that case the pattern contains at least one of "%c", "%f" or "%r".
     */
    private final boolean allowsMultiline;

    private String title;
    private String header;
    /**
     * May be null: CSV and CSV_SMILES pass null here.
     */
    private SimplePattern summary;

    /**
     * "Save old" scheme for default layout.
     */
    public static final SimplePattern DEFAULT_SUMMARY =
            new SimplePattern("Summary:\n\nStructures checked: %s\nStructures with problems: %a\nStructures fixed automatically: %b");

    /**
     * Static fields initialize in declaration order, so each summary pattern must be declared
     * above the constant that uses it, or that constant receives null.
     */
    public static final CheckerLogPattern DEFAULT_OLD = new CheckerLogPattern("%i\t%c\t%f\t%x", ",", "\n",
            "Structure Checker Report", "Structure\tProblem\tApplied fix\tFixed", DEFAULT_SUMMARY);

    /**
     * Full summary scheme for Fix and Checker mode.
     */
    public static final SimplePattern SUMMARY_FULL =
            new SimplePattern("Analyzed structures: %s, in %i files.\n" + "Errors found: %c, in %a structures, in %d files.\n" +
                           "Fixed errors: %f, in %b structures (%h automatically, %j manually) , in %g files. \n" +
                           "Error count after fixes: %n, in %x structures, in %y files.\n");

    /**
     * Default scheme that contains name of fixed molecule and name of checkers/fixers.
     */
    public static final CheckerLogPattern DEFAULT = new CheckerLogPattern("%i. %R");

    /**
     * Shows the name of molecule and errors which were detected.
     */
    public static final CheckerLogPattern ERRORS = new CheckerLogPattern("%i. %C");

    /**
     * Shows the name of molecule and errors which were fixed.
     */
    public static final CheckerLogPattern FIXES = new CheckerLogPattern("%i. %F");

    /**
     * Default scheme in multi line form.
     */
    public static final CheckerLogPattern DEFAULT_MULTILINED = new CheckerLogPattern("%i. %r");

    /**
     * Shows the name of molecule and errors which were detected.
     */
    public static final CheckerLogPattern ERRORS_MULTILINED = new CheckerLogPattern("%i. %c");

    /**
     * Shows the name of molecule and errors which were fixed.
     */
    public static final CheckerLogPattern FIXES_MULTILINED = new CheckerLogPattern("%i. %f");

    /**
     * Full summary scheme for Fix and Checker mode in CSV format.
     */
    public static final SimplePattern CSV_SUMMARY_FULL =
            new SimplePattern("\n\"Summary\"\n" + ";\"Error\";\"Structure\";\"File\"\n" +
                           "\"Analized\";;%s;%i\n" +
                           "\"Found\";%c;%a;%d\n" +
                           "\"Fixed\";%f;%b(%h automatically, %j manually);%e\n" +
                           "\"Not fixed\";%n;%x;%y");

    /**
     * Scheme for minimal csv output.
     */
    public static final CheckerLogPattern CSV = new CheckerLogPattern("%i;\"%c\";\"%f\"", ",", "\n",
            "Structure checker report", "\"Index\";\"Checker\";\"Fixer\"", null);

    /**
     * Scheme for csv output with input and output structures.
     */
    public static final CheckerLogPattern CSV_SMILES = new CheckerLogPattern("%i;\"%c\";\"%f\";\"%s\";\"%o\"", ",", "\n",
           "Structure Checker Report", "\"Index\";\"Checker\";\"Fixer\";\"Input\";\"Output\"", null);

    /**
     * Scheme for full csv output.
     */
    public static final CheckerLogPattern CSV_FULL =
            new CheckerLogPattern("\"%p\";%l;\"%c\";\"%f\";\"%s\";\"%o\"", ",", "\n",
                    "Structure Checker Report", "\"File\";\"Index\";\"Checker\";\"Fixer\";\"Input\";\"Output\"",
                    CSV_SUMMARY_FULL);

    /**
     * Table summary scheme for Fix and Checker mode.
     */
    public static final SimplePattern HTML_SUMMARY_FULL =
            new SimplePattern("</table><h3>Summary</h3>" + "<table border=\"0\" cellspacing=\"0\" cellpadding=\"5\">" +
                           "<tr><th></th><th>Error</th><th>Structure</th><th>File</th>"+
                           "<tr><th>Analized</th><td></td><td>%s</td><td>%i</td></tr>" +
                           "<tr><th>Found</th><td>%c</td><td>%a</td><td>%d</td></tr>" +
                           "<tr><th>Fixed</th><td>%f</td><td>%b(%h automatically, %j manually)</td><td>%e</td></tr>" +
                           "<tr><th>Not fixed</th><td>%n</td><td>%x</td><td>%y</td></table></body></html>");

    /**
     * Scheme for html report.
     */
    public static final CheckerLogPattern HTML_FULL =
            new CheckerLogPattern("<tr><td>%p</td><td>%l</td><td>%c</td><td>%f</td><td>%s</td><td>%o</td></tr>",
                    "", "", "",
                    "<html><head><title>Structure Checker report page</title>" +
                   "<style type=\"text/css\">" +
                   " body {" +
                   "font-family: Verdana, Arial, Helvetica, sans-serif;" +
                   "font-size: small;" +
                   "color: #333333;" +
                   "line-height: 150%;" +
                   "background-color: #ffffff;" +
                   "} " +
                   "h3 {" +
                    "color: #077179;" +
                    "font-size: medium;" +
                    "font-weight: bold;" +
                   "} " +
                   "table {" +
                    "font-size: small;" +
                    "border-width: 0px 0px 1px 1px;" +
                    "border-style: solid;" +
                    "border-color: #077179;" +
                   "} " +
                   "td, th {" +
                   "border-width: 1px 1px 0px 0px;" +
                   "border-style: solid;" +
                   "border-color: #077179;" +
                   "} " +
                   "td:hover {" +
                   "background-color: #E4F1F1;" +
                   "} " +
                   "th {" +
                   "font-weight: bold;" +
                   "background-color: #e4f1f1;" +
                   "}" +
                   "</style>" +
                   "</head><body bgColor=\"#FFFFFF\"><h3>Structure Checker report" +
                   "</h3><table border=\"0\" cellspacing=\"0\" cellpadding=\"5\">" +
                   "<tr><th>File</th><th>Index</th><th>Checker</th><th>Fixer</th>" +
                   "<th>Input</th><th>Output</th></tr>", HTML_SUMMARY_FULL);

    /**
     * Summarized output for Checker mode.
     */
    public static final SimplePattern CHECK_MODE_SUMMARY =
            new SimplePattern("Analyzed structures: %s, in %i files.\n" + "Errors found: %c, in %a structures, in %d files.\n");

    /**
     * Scheme for Check mode.
     */
    public static final CheckerLogPattern CHECK_MODE_PATTERN = new CheckerLogPattern("", "", "", null, null, CHECK_MODE_SUMMARY);

    /**
     * Scheme for Fix mode.
     */
    public static final CheckerLogPattern FIX_MODE_PATTERN = new CheckerLogPattern("", "", "", null, null, SUMMARY_FULL);

    static {
        listEscapeSequences.add('C');
        listEscapeSequences.add('F');
        listEscapeSequences.add('R');
    }

    /**
     * Creates a pattern from the given representation with the full summary.
     */
    public CheckerLogPattern(String pattern) {
        super(pattern);
        // This is a case-sensitive substring test, so only lowercase %c, %f and %r make a pattern
        // multiline; %C, %F and %R do not.
        final boolean c = getRepresentation().contains("%c");
        final boolean f = getRepresentation().contains("%f");
        final boolean r = getRepresentation().contains("%r");
        this.allowsMultiline = c || f || r;
        // SUMMARY_FULL is declared above DEFAULT, ERRORS, FIXES and the three multilined
        // constants, so they get it too.
        this.summary = SUMMARY_FULL;
    }

    public CheckerLogPattern(String pattern, final String summaryPattern) {
        this(pattern);
        // The full summary set by this(pattern) is replaced right after.
        this.summary = new SimplePattern(summaryPattern);
    }

    public CheckerLogPattern(String pattern, final SimplePattern summaryPattern) {
        this(pattern);
        this.summary = summaryPattern;
    }

    /**
     * Constructor to make easier the calling of the whole parameter list.
     *
     * @param pattern        the whole log pattern
     * @param entrySeparator the separator given between two elements of a list
     * @param lineSeparator  the separator given between two lines of the total output
     * @param title          title
     * @param header         header
     * @param summary        summary pattern
     */
    public CheckerLogPattern(String pattern, String entrySeparator, String lineSeparator, String title, String header, final SimplePattern summary) {
        // This overwrites the separators, title, header and summary set by this(pattern). Title
        // and header may be null, as in CHECK_MODE_PATTERN and FIX_MODE_PATTERN.
        this(pattern);
        this.entrySeparator = entrySeparator;
        this.lineSeparator = lineSeparator;
        this.title = title;
        this.header = header;
        this.summary = summary;
    }

    public void setFormat(String format) {
        moleculeFormat = format;
    }

    public String getFormat() {
        return moleculeFormat;
    }

    public String getEntrySeparator() {
        return entrySeparator;
    }

    public void setEntrySeparator(String entrySeparator) {
        this.entrySeparator = entrySeparator;
    }

    public String getFixerSeparator() {
        return fixerSeparator;
    }

    public void setFixerSeparator(String fixerSeparator) {
        this.fixerSeparator = fixerSeparator;
    }

    public String getLineSeparator() {
        return lineSeparator;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    /**
     * Checks if the pattern is valid or not.
     *
     * @return true: if the pattern can construct the outputs or false otherwise
     */
    public boolean isValid() {
        boolean result = true;
        // The constructor always stores at least one part, so constructed patterns pass this test
        // and the marker checks below decide validity.
        if (getParts() == null || getParts().isEmpty()) {
            result = false;
        }
        final boolean c = getRepresentation().contains("%c");
        final boolean f = getRepresentation().contains("%f");
        final boolean r = getRepresentation().contains("%r");
        final boolean C = getRepresentation().contains("%C");
        final boolean F = getRepresentation().contains("%F");
        final boolean R = getRepresentation().contains("%R");
        // A valid pattern needs at least one checker, fixer or result marker, in either case.
        if (!c && !f && !r && !C && !F && !R) {
            result = false;
        }

        // Multiline pattern and plain pattern mixing is not accepted
        if ((C || F || R) && (c || f || r)) {
            result = false;
        }

        // Mixing allowed formats C, R or F is not accepted
        if ((C && R || F && R || C && F)) {
            // At most one of %C, %F and %R may appear. Any mix of the lowercase markers is
            // accepted.
            result = false;
        }
        return result;
    }

    /**
     * Checks if itt is possible to use the repeated rows (part of lines) appearance
     * at this pattern representation.
     * @return true if it can use the feature false if not.
     */
    public boolean allowsMultipleRows() {
        return allowsMultiline;
    }

    /**
     * Returns the live shared list, so changing it alters how getValue renders every pattern.
     */
    public static List<Character> getListEscapeSequences() {
        return listEscapeSequences;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public SimplePattern getSummary() {
        return summary;
    }

    public void setSummary(SimplePattern summary) {
        this.summary = summary;
    }

    /**
     * Parse the given string to a CheckerOutput. The string can be in "CSV", "CSV_FULL", "DEFAULT", "ERRORS", "FIXES",
     * "DEFAULT_MULTI", "ERRORS_MULTI", "FIXES_MULTI", "OLD", "HTML", "CHECKMODE", "FIXMODE" formats; any other
     * string is used as a custom pattern.
     *
     * @param logPattern the string to parse
     * @return the parsed CheckerOutput
     */
    public static CheckerLogPattern parse(String logPattern) {
        CheckerLogPattern result = null;
        // Names match case-insensitively, so "CSV" and "csv" both select CSV. A null argument
        // throws NullPointerException.
        String pattern = logPattern.toLowerCase(); // It is case insensitive comparison
        if ("csv".equals(pattern)) {
            // Named results are the shared static instances, so setters called on the returned
            // object change the constant for every later caller.
            result = CSV;
        } else if ("csv_full".equalsIgnoreCase(pattern)) {
            result = CSV_FULL;
        } else if ("default".equalsIgnoreCase(pattern)) {
            result = DEFAULT;
        } else if ("errors".equalsIgnoreCase(pattern)) {
            result = ERRORS;
        } else if ("fixes".equalsIgnoreCase(pattern)) {
            result = FIXES;
        } else if ("default_multi".equalsIgnoreCase(pattern)) {
            result = DEFAULT_MULTILINED;
        } else if ("errors_multi".equalsIgnoreCase(pattern)) {
            result = ERRORS_MULTILINED;
        } else if ("fixes_multi".equalsIgnoreCase(pattern)) {
            result = FIXES_MULTILINED;
        } else if ("old".equalsIgnoreCase(pattern)) {
            result = DEFAULT_OLD;
        } else if ("html".equalsIgnoreCase(pattern)) {
            result = HTML_FULL;
        } else if ("checkmode".equalsIgnoreCase(pattern)) {
            result = CHECK_MODE_PATTERN;
        } else if ("fixmode".equalsIgnoreCase(pattern)) {
            result = FIX_MODE_PATTERN;
        } else {
            // Any other text becomes a pattern of its own with default separators and the full
            // summary. It is not checked with isValid here.
            result = new CheckerLogPattern(logPattern);
        }
        return result;
    }
}
