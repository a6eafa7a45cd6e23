package beldetia.sss;

/**
 * Constants of the structure search: the search type codes that {@code MolSearchOptions} and the
 * command-line tools take, and the codes of the matching options.
 */
public interface SearchConstants {

    /** Screening only, no atom-by-atom search: every target passes. */
    int NO_ABAS = 1;
    /** The query is a substructure of the target. */
    int SUBSTRUCTURE = 2;
    /** Fingerprint similarity of query and target, within the dissimilarity threshold. */
    int SIMILARITY = 3;
    /** The query matches the whole target (query features allowed). */
    int FULL = 4;
    /** The query and the target are the same structure, features matched exactly. */
    int DUPLICATE = 5;
    /** The target is a substructure of the query. Hits are indexed by target atom. */
    int SUPERSTRUCTURE = 6;
    /** The query matches whole fragments of the target. */
    int FULL_FRAGMENT = 7;
    /** Exact search: the same as {@link #DUPLICATE}. */
    int SSS_EXACT = DUPLICATE;

    /** Matching mode of an atom property: as the query says. */
    int MATCH_DEFAULT = 0;
    /** Matching mode of an atom property: the values must be equal. */
    int MATCH_EXACT = 1;
    /** Matching mode of an atom property: the values are not compared. */
    int MATCH_IGNORE = 2;

    /** Stereo search type: stereo specific. */
    int STEREO_SPECIFIC = 0;
    /** Stereo search type: stereo is ignored. */
    int STEREO_IGNORE = 1;
    /** Stereo search type: stereo must be the same, also where the query has none. */
    int STEREO_EXACT = 2;
    /** Stereo search type: only diastereomers (some, not all, stereo centers inverted) match. */
    int STEREO_DIASTEREOMER = 3;
    /** Stereo search type: only the enantiomer (all stereo centers inverted) matches. */
    int STEREO_ENANTIOMER = 4;

    /** Implicit hydrogen matching: implicit and explicit hydrogens can match. */
    int IMPLICIT_H_MATCHING_ENABLED = 1;
    /** Implicit hydrogen matching: explicit hydrogens only match explicit hydrogens. */
    int IMPLICIT_H_MATCHING_DISABLED = 2;
    /** Implicit hydrogen matching: hydrogens are left out of the matching. */
    int IMPLICIT_H_MATCHING_IGNORE = 3;

    /** Hydrogen count query property: the target has just as many. */
    int HCOUNT_MATCHING_EQUAL = 1;

    /** Tautomer search: on. */
    int TAUTOMER_SEARCH_ON = 1;
    /** Tautomer search: on, ignoring stereo in tautomer regions. */
    int TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO = 3;

    /** Default time limit of a search in milliseconds. */
    long DEFAULT_TIMEOUT_MILLIS = 120000;
}
