package beldetia.naming.n2s;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Options for name-to-structure conversion; fields are public and read directly, so a new flag
 * needs only a field and its default here.
 */
public class N2SOptions implements Cloneable {
    public enum OnOffDefault {
        On, Off, Default;
        /**
         * Never returns Default; callers wanting Default must use the constant itself.
         */
        public static OnOffDefault create(boolean value) {
            return value  ?  On  :  Off;
        }
    }

    /** Attempts to automatically detect and fix mistakes in OCR of chemical names */
    public boolean ocrCorrection = false;

    /** Attempts to repair OCR mistakes even if the resulting molecule may not remotely resemble the original intent */
    public boolean ocrCorrectionAdvanced = false;
    /** Syntax of common non-systematic names is less strict */
    public boolean dataMining = false;
    /** Null if not set. */
    public Boolean systematic = null;
    public OnOffDefault opsin = OnOffDefault.Off;
    /** Use hard-coded rules of common semisystematic names. */
    public boolean common = true;
    public boolean candidate = false;
    /** The systematic element names are allowed */
    public OnOffDefault convertElements = OnOffDefault.On;
    /** The systematic ions are allowed. */
    public boolean convertIons = true;
    public boolean convertExplicitIons = true;
    public boolean convertGroups = true;
    public boolean specificOnly = false;
    public Ambiguity.Settings ambiguitySettings = new Ambiguity.Settings(5);
    /** Sets R-group (attachment pseudo atom) nicknames to "R", "R2", "R3", etc. */
    public boolean useRGroupAttachments = false;
    public boolean expectGroup = false;
    public boolean casNames = true;
    public boolean casNumbers = true;
    public boolean ECNumbers = true;
    public boolean valenceCheck = true;
    public String userDictPath = null;
    public String webservice = null;
    /** Tries to guess if there is any formula in the input */
    public boolean detectFormulas = false;
    /** Provides a file containing additional terms for lookup and example names. */
    public String termDictionary = null;
    /** Provides a file of lines not to accept as name. */
    public String excludeList = null;
    public boolean displayEnglish = false;

    public boolean exemplified = false;
    /**
     * Initial capacity 2 only; the list starts empty.
     */
    public List<Filter> filters = new ArrayList<Filter>(2);

    /**
     * Pairs a property name with the pattern its value is matched against.
     */
    public static class Filter {
        String property;
        Pattern regex;
        public Filter(String property, Pattern regex) {
            this.property = property;
            this.regex = regex;
        }
    }

    /**
     * Shallow copy: the filters list and ambiguitySettings are shared with the original, so adding
     * a filter to a clone also changes the source.
     */
    @Override
    public N2SOptions clone() {
        try {
            return (N2SOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Cannot happen, implements Cloneable", e);
        }
    }

    /**
     * Replaces the settings object rather than mutating it, so clones made earlier keep their own
     * value.
     */
    public void setAmbiguous(int ambiguous) {
        ambiguitySettings = new Ambiguity.Settings(ambiguous);
    }
}
