/*
 * Holds the fixed catalogue of analysis box terms. Each term pairs a display title with a property
 * expression and a formatter. The class exposes the full set, and a three-term default subset, as
 * fresh mutable copies. Saved term lists are normalised by rewriteTerms, which maps alternate
 * titles back onto the catalogue's titles and, for most properties, onto its expressions as well,
 * and drops a CAS# entry. getAsString runs that rewrite in place before joining the terms' string
 * forms, and getTermByTitle looks up catalogue entries by exact title.
 */
package beldetia.marvin.sketch.swing.modules.analysisbox;

import beldetia.struc.graphics.analysis.DefaultFormatter;
import beldetia.struc.graphics.analysis.DoubleFormatter;
import beldetia.struc.graphics.analysis.FormulaFormatter;
import beldetia.struc.graphics.analysis.MAnalysisBoxTerm;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public class TermSource {

    /**
     * Subset of ALL used as the default choice. Both lists are fixed-size Arrays.asList views, so
     * the public getters hand out copies instead.
     */
    private static final List<MAnalysisBoxTerm> DEFAULTS;
    private static final List<MAnalysisBoxTerm> ALL;

    /**
     * Each constant's title ends with a space. getTermByTitle must match that space exactly, while
     * rewriteTerms compares trimmed titles without it.
     */
    static final MAnalysisBoxTerm NAME = new MAnalysisBoxTerm("Name: ", "molFormat(\"name:ascii\")", new DefaultFormatter(), true);
    static final MAnalysisBoxTerm TRADITIONAL_NAME = new MAnalysisBoxTerm("Traditional name: ", "molFormat(\"name:t,ascii\")", new DefaultFormatter(), true);
    static final MAnalysisBoxTerm MOLECULAR_WEIGHT = new MAnalysisBoxTerm("Molecular weight: ", "mass(\"formulafrompseudo:true\")", new DoubleFormatter(2), true);
    static final MAnalysisBoxTerm FORMULA = new MAnalysisBoxTerm("Formula: ", "isotopeFormula(\"formulafrompseudo:true\")", new FormulaFormatter(), true);
    static final MAnalysisBoxTerm FORMULA_WITH_CHARGE = new MAnalysisBoxTerm("Formula with charge: ", "isotopeFormula(\"formulafrompseudo:true\")", new FormulaFormatter(), true);
    static final MAnalysisBoxTerm EXACT_MASS = new MAnalysisBoxTerm("Exact mass: ", "exactMass(\"formulafrompseudo:true\")", new DoubleFormatter(2), true);
    static final MAnalysisBoxTerm DOT_DISCONNECTED_ISOTOPE_FORMULA = new MAnalysisBoxTerm("Dot-disconnected formula: ", "dotDisconnectedIsotopeFormula(\"formulafrompseudo:true\")", new FormulaFormatter(), true);
    static final MAnalysisBoxTerm DOT_DISCONNECTED_ISOTOPE_FORMULA_WITH_CHARGE = new MAnalysisBoxTerm("Dot-disconnected formula with charge: ", "dotDisconnectedIsotopeFormula(\"formulafrompseudo:true\")", new FormulaFormatter(), true);
    static final MAnalysisBoxTerm ISOTOPE_COMPOSITION = new MAnalysisBoxTerm("Isotope composition: ", "isotopeComposition(\"formulafrompseudo:true\")", new DefaultFormatter(), true);
    static final MAnalysisBoxTerm ISOTOPE_DISTRIBUTION = new MAnalysisBoxTerm("m/z distribution: ", "massSpectrum(\"formulafrompseudo:true\")", new DefaultFormatter(), true);

    static {
        // This order is the order getAll reports and the order getTermByTitle searches.
        ALL = Arrays.asList(
                NAME,
                TRADITIONAL_NAME,
                MOLECULAR_WEIGHT,
                EXACT_MASS,
                FORMULA,
                FORMULA_WITH_CHARGE,
                DOT_DISCONNECTED_ISOTOPE_FORMULA,
                DOT_DISCONNECTED_ISOTOPE_FORMULA_WITH_CHARGE,
                ISOTOPE_COMPOSITION,
                ISOTOPE_DISTRIBUTION);

        DEFAULTS = Arrays.asList(
                NAME,
                MOLECULAR_WEIGHT,
                FORMULA);
    }

    private TermSource() {
    }

    /**
     * Returns a new ArrayList on each call, so callers may add, remove or reorder entries without
     * touching the catalogue. The copy can also be passed to getAsString, which edits it.
     */
    public static List<MAnalysisBoxTerm> getAll() {
        return Lists.newArrayList(ALL);
    }

    public static List<MAnalysisBoxTerm> getDefaults() {
        return Lists.newArrayList(DEFAULTS);
    }

    /**
     * The comparison is exact and untrimmed: "Name: " finds NAME, but "Name:" throws
     * IllegalArgumentException.
     */
    static MAnalysisBoxTerm getTermByTitle(String title) {
        for (MAnalysisBoxTerm t : ALL) {
            if (t.getTitle().equals(title)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Not supported term: " + title);
    }

    /**
     * The argument must support set and remove, because rewriteTerms edits it in place and the
     * caller sees the rewritten list afterwards. Terms are appended with no separator, so any
     * delimiting comes from MAnalysisBoxTerm.toString.
     */
    public static String getAsString(List<MAnalysisBoxTerm> terms) {
        rewriteTerms(terms);
        StringBuilder sb = new StringBuilder();
        for (MAnalysisBoxTerm t : terms) {
            sb.append(t.toString());
        }
        return sb.toString();
    }

    /** Scans the terms and rewrites titles of terms referencing the
     * same property but terms have translated/different titles.
     * A "CAS#:" term is removed from the list.
     */
    static void rewriteTerms(List<MAnalysisBoxTerm> params) {
        // idx follows the position of the current term so that set can replace it there. set does
        // not change the list's size, so the for-each iteration carries on normally.
        int idx = 0;
        int casIdx = -1;
        for (MAnalysisBoxTerm term : params) {
            // Trimming lets both "Mass:" and "Mass: " match the checks below.
            String title = term.getTitle().trim();

            if ("Name:".equals(title)) {
                // Name terms keep their stored expression and formatter and only get the catalogue
                // title. The branches further down also replace the expression with the
                // catalogue's.
                params.set(idx, copyTermExceptTitle(NAME.getTitle(), term));
            } else if ("Traditional name:".equals(title)) {
                params.set(idx, copyTermExceptTitle(TRADITIONAL_NAME.getTitle(), term));
            } else if ("Mass:".equals(title)
                       || "Molecular weight:".equals(title)) {
                // Two alternate titles collapse onto one property. A stored "Mass: " term becomes
                // "Molecular weight: " with the catalogue's mass expression, but keeps its own
                // formatter and name-shown flag.
                params.set(idx, createTermExceptTitle(MOLECULAR_WEIGHT.getTitle(), MOLECULAR_WEIGHT.getTerm(), term));
            } else if ("Formula:".equals(title)) {
                params.set(idx, createTermExceptTitle(FORMULA.getTitle(), FORMULA.getTerm(), term));
            } else if ("Formula with charge:".equals(title)) {
                params.set(idx, createTermExceptTitle(FORMULA_WITH_CHARGE.getTitle(), FORMULA_WITH_CHARGE.getTerm(), term));
            } else if ("Exact mass:".equals(title)
                       || "Exact molecular weight:".equals(title)) {
                params.set(idx, createTermExceptTitle(EXACT_MASS.getTitle(), EXACT_MASS.getTerm(), term));
            } else if ("Dot-disconnected formula:".equals(title)) {
                params.set(idx, createTermExceptTitle(DOT_DISCONNECTED_ISOTOPE_FORMULA.getTitle(), DOT_DISCONNECTED_ISOTOPE_FORMULA.getTerm(), term));
            } else if ("Dot-disconnected formula with charge:".equals(title)) {
                params.set(idx, createTermExceptTitle(DOT_DISCONNECTED_ISOTOPE_FORMULA_WITH_CHARGE.getTitle(), DOT_DISCONNECTED_ISOTOPE_FORMULA_WITH_CHARGE.getTerm(), term));
            } else if ("Isotope composition:".equals(title)) {
                params.set(idx, createTermExceptTitle(ISOTOPE_COMPOSITION.getTitle(), ISOTOPE_COMPOSITION.getTerm(), term));
            } else if ("m/z distribution:".equals(title)) {
                params.set(idx, createTermExceptTitle(ISOTOPE_DISTRIBUTION.getTitle(), ISOTOPE_DISTRIBUTION.getTerm(), term));
            } else if ("CAS#:".equals(title)) {
                // Only the index is recorded here; removing inside the for-each would disturb the
                // iteration. If several CAS# entries exist, only the last one's index is kept.
                casIdx = idx;
            }
            idx++;
        }
        if (casIdx != -1) {
            // Removal waits until the scan is over, so the indices used by set stay valid
            // throughout the loop.
            params.remove(casIdx);
        }
    }

    /**
     * Used where the stored term's own expression is kept unchanged.
     */
    private static MAnalysisBoxTerm copyTermExceptTitle(String title, MAnalysisBoxTerm t) {
        return new MAnalysisBoxTerm(title, t.getTerm(), t.getFormatter(), t.isNameShown());
    }

    /**
     * Takes only the formatter and name-shown flag from the stored term; the title and expression
     * come from the catalogue.
     */
    private static MAnalysisBoxTerm createTermExceptTitle(String defaultTitle, String defaultTerm, MAnalysisBoxTerm propertyTerm) {
        return new MAnalysisBoxTerm(defaultTitle, defaultTerm, propertyTerm.getFormatter(), propertyTerm.isNameShown());
    }
}
