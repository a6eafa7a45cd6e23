package beldetia.struc.graphics.analysis;

/**
 * Represents a system term the {@link MAnalysisBox} displays.
 *
 */
public class MAnalysisBoxTerm {

    private static final String TITLE_STR = "title=\"";
    private static final String TERM_STR = "term=\"";
    private static final String SHOWTITLE_STR = "showTitle=\"";
    private static final String FORMATTER_STR = "formatter=\"";

    private final String term;
    private final String title;
    private final Formatter formatter;
    private final boolean showName;

    /**
     * The term code string as given in the constructor.
     *
     * @return The non-localized term code string.
     */
    public String getTerm() {
        return term;
    }

    /**
     * The title of the analysis box row for this system term.
     * @return The non-localized title of the term.
     */
    public String getTitle() {
        return title;
    }

    public Formatter getFormatter() {
        return formatter;
    }


    /**
     * Creates a term of the analysis box.
     *
     * @param title      the default (unlocalized) title for the term
     * @param term       the term representing the property
     * @param formatter  the term formatter to use
     * @param showName   flag indicating to display the name of the term or not
     */
    public MAnalysisBoxTerm(String title, String term, Formatter formatter, boolean showName) {
        this.title = title;
        this.term = term;
        this.formatter = formatter;
        this.showName = showName;
    }

    public boolean isNameShown() {
        return showName;
    }

    @Override
    public String toString() {
        // Values are written unescaped; a title or term containing "\";" or "\"}" would not
        // survive stringFrom. A null formatter throws NullPointerException here.
        return "{" +
                TITLE_STR + title + "\";" +
                TERM_STR + term + "\";" +
                SHOWTITLE_STR + showName + "\";" +
                FORMATTER_STR + formatter.toString() + "\"" +
                "}";
    }

    /**
     * Parses the toString form. Properties are found by marker, so field order does not matter. An
     * unknown formatter name yields a null formatter.
     */
    public static MAnalysisBoxTerm stringFrom(String s) {
        String title = getPropertyFrom(TITLE_STR, s);
        String term = getPropertyFrom(TERM_STR, s);
        boolean showtitle = Boolean.parseBoolean(getPropertyFrom(SHOWTITLE_STR, s));

        Formatter formatter = FormatterFactory.fromString(getPropertyFrom(FORMATTER_STR, s));

        return new MAnalysisBoxTerm(title, term, formatter, showtitle);
    }

    private static String getPropertyFrom(String startMarker, String s) {
        // If the marker is absent, indexOf gives -1 and the start becomes marker length minus one,
        // so the result is wrong text or an exception, not null.
        int titleStart = s.indexOf(startMarker) + startMarker.length();
        // A value ends at the first "\";" or, for the last field, at "\"}".
        int titleEnd = s.indexOf("\";", titleStart);
        if(titleEnd < 0) {
            titleEnd = s.indexOf("\"}", titleStart);
        }
        return s.substring(titleStart, titleEnd);
    }

    /**
     * Equality and hash use only term and title; formatter and showName are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MAnalysisBoxTerm that = (MAnalysisBoxTerm) o;

        if (!term.equals(that.term)) return false;
        return title.equals(that.title);

    }

    @Override
    public int hashCode() {
        int result = term.hashCode();
        result = 31 * result + title.hashCode();
        return result;
    }
}
