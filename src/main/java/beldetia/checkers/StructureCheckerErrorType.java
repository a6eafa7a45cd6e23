package beldetia.checkers;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.annotations.Beta;

/**
 * Error types that can be automatically detected by a structure checker.
 */
@PublicAPI
public enum StructureCheckerErrorType {

    /**
     * Constants below carry no behaviour of their own here; renaming one changes its name() and
     * may break anything that looks constants up by name.
     */
    ABBREVIATED_GROUP,

    ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED,

    ABBREVIATED_GROUP_WITH_ONLY_EXPANDED,

    /**
     * Error type for all kinds of violations related to the chiral flag in molfile.
     */
    ABSENT_CHIRAL_FLAG,

    ABSOLUTE_STEREO_CONFIGURATION,

    ALIAS,

    ALIAS_ATOM,

    ALIAS_GROUP,

    ALIAS_NONE,

    AROMATICITY,

    ATOM_MAP,

    ATOM_QUERY_PROPERTY,

    ATOM_TYPE,

    ATOM_VALUE,

    ATROPISOMER,

    ATTACHED_DATA,

    BOND_ANGLE,

    BOND_LENGTH,

    BRACKETS,

    /**
     * Error type for all kinds of violations related to the chiral flag in molfile.
     */
    CHIRAL_FLAG,

    CIRCULAR_RGROUP_REFERENCE,

    COVALENT_COUNTER_ION,

    CROSSED_DOUBLE_BOND,

    DOODLE,

    DOUBLE_BOND_STEREO,

    EMPTY,

    EXPLICIT_H,

    EXPLICIT_LONE_PAIR,

    EXTERNAL,

    EZ_DOUBLE_BOND,

    INCORRECT_TETRAHEDRAL_STEREO,

    /**
     * Error type for all kinds of violations related to the chiral flag in molfile.
     */
    INVALID_CHIRAL_FLAG,

    INVALID_COORD_SYSTEM,

    INVALID_REACTION_MAP,

    INVALID_RGROUP,

    /**
     * Kept deprecated instead of removed, so existing references and name lookups still resolve.
     */
    @Deprecated
    INVALID_STEREO,

    @Deprecated
    INVALID_WEDGE,

    ISOTOPE,

    METALLOCENE,

    METALLOCENE_AMBIGUOUS,

    MISSING_ATOM_MAP,

    MISSING_RGROUP,

    MOLECULE_CHARGE,

    MULTI_CENTER,

    MULTI_COMPONENT,

    MULTIPLE_STEREO_CENTER,

    /**
     * Indicates that a structure checker found no error.
     */
    NO_ERROR,

    /**
     * Error type for all kinds of violations related to the wedge bonds of molfile.
     */
    NON_STANDARD_WEDGE_SHEME,

    /**
     * Error type for all kinds of violations related to the wedge bonds of molfile.
     */
    NON_STEREO_WEDGE_BOND,

    OVERLAPPING_ATOMS,

    OVERLAPPING_BONDS,

    PSEUDO,

    PSEUDO_NO_GROUP,

    QUERY_ATOM,

    QUERY_BOND,

    RACEMATE,

    RADICAL,

    RARE_ELEMENT,

    RATOM,

    REACTING_CENTER_BOND_MARK,

    RELATIVE_STEREO,

    RGROUP_ATTACHMENT_ERROR,

    /**
     * Marked Beta, so this constant may still change or be removed in later releases.
     */
    @Beta
    RGROUP_BRIDGE_RATOM,

    SMALL_RING,

    SOLVENT,

    /**
     * Spelling is part of the constant's name; correcting it changes the value returned by name()
     * and valueOf.
     */
    SOLVENT_AMBIGOUS,

    STAR,

    STEREO_CARE_BOX,

    STEREO_INVERSION_RETENTION_MARK,

    STRAIGHT_DOUBLE_BOND,

    SUBSTRUCTURE,

    SUBSTRUCTURE_NOFIX,

    THREE_DIM,

    UNBALANCED_REACTION,

    UNUSED_RGROUP,

    VALENCE,

    VALENCE_PROPERTY,

    VMN_ATOM_COUNT,

    VMN_FILE_SEGMENT,

    VMN_RGROUP_NESTING,

    WIGGLY,

    WIGGLY_BOND_TETRAHEDRAL
}
