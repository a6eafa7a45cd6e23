package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

/**
 * This interface publishes basic constants
 * for stereo modeling.
 */
@PublicAPI
public interface StereoConstants {
    /**
     * Indicates that the stereo parity flags are not set.
     */
    public static final int PARITY_NONE = 0;
    /**
     * Indicates that the stereo parity flag masks for tetrahedral parity is set.
     */
    public static final int PARITY_TETRAHEDRAL = 1;
    /**
     * Indicates that the stereo parity flag masks for allene parity is set.
     */
    public static final int PARITY_ALLENE = 2;
    /**
     * Indicates the stereo parity flag value for ODD parity (tetrahedral)
     */
    public static final int PARITY_ODD = 1;
    /**
     * Indicates the stereo parity flag value for EVEN parity (tetrahedral)
     */
    public static final int PARITY_EVEN = PARITY_TETRAHEDRAL + PARITY_TETRAHEDRAL; // = 2
    /**
     * Indicates the stereo parity flag value for UNSPECIFIED parity (tetrahedral and allene)
     */
    public static final int PARITY_UNSPEC = 4;
    /**
     * Indicates the stereo parity flag value for EITHER parity (allene)
     */
    public static final int PARITY_EITHER = PARITY_TETRAHEDRAL + PARITY_ALLENE; // = 3
    /**
     * Stereo parity mask (with PARITY_ALLENE)
     */
    public static final int PARITY_MASK = PARITY_TETRAHEDRAL + PARITY_ALLENE + PARITY_UNSPEC; // = 7
    /**
     * Indicates that the chirality support of the molecule is not defined.
     */
    public static final int CHIRALITYSUPPORT_NONE = 0;
    /**
     * Indicates that the chirality flags were set for a selection of the stereocenters.
     */
    public static final int CHIRALITYSUPPORT_SELECTED = 1;
    /**
     * Indicates that the chirality flags were set for all the stereocenters.
     */
    public static final int CHIRALITYSUPPORT_ALL = 2;
    /**
     * Indicates that the chirality flags were set for all the possible stereocenters.
     */
    public static final int CHIRALITYSUPPORT_ALL_POSSIBLE = 3;
    /**
     * The chiral descriptor of the stereocenter is R according to the CIP rules
     */
    public static final int CHIRALITY_R = 1 << 3;          // = 8
    /**
     * The chiral descriptor of the stereocenter is S according to the CIP rules
     */
    public static final int CHIRALITY_S = 1 << 4;          // = 16
    /**
     * The chiral descriptor of the stereocenter is r according to the IUPAC rules for pseudo stereocenters
     */
    public static final int CHIRALITY_r = 1 << 5;          // = 32
    /**
     * The chiral descriptor of the stereocenter is s according to the IUPAC rules for pseudo stereocenters
     */
    public static final int CHIRALITY_s = 1 << 6;          // = 64
    /**
     * The chiral descriptor of the stereocenter is P according to the IUPAC LST nomenclature rules
     */
    public static final int CHIRALITY_P = 1 << 7;          // = 128
    /**
     * The chiral descriptor of the stereocenter is M according to the IUPAC LST nomenclature rules
     */
    public static final int CHIRALITY_M = 1 << 8;          // = 256
    /**
     * SYN, ANTI, ENDO and EXO use bits 9 to 12, above the chirality bits 3 to 8. SYN has the same
     * value, 512, as the deprecated CTUNKNOWN.
     */
    public static final int SYN = 1 << 9;                  // = 512
    public static final int ANTI = 1 << 10;                // = 1024
    public static final int ENDO = 1 << 11;                // = 2048
    public static final int EXO = 1 << 12;                 // = 4096
    /**
     * Mask for the R and S chirality flags.
     */
    public static final int CHIRALITY_MASK = CHIRALITY_R + CHIRALITY_S;      // = 24
    /**
     * atom stereo mask
     */
    public static final int ATOMSTEREO_MASK = 3 << 5;                  // = 96
    /**
     * no atom stereo parameter value
     */
    public static final int ATOMSTEREO_NONE = 0;
    /**
     * specific atom stereo parameter value
     */
    public static final int ATOMSTEREO_SPECIFIC = 1 << 5;              // = 32
    /**
     * either atom stereo parameter value
     */
    public static final int ATOMSTEREO_EITHER = 1 << 6;                // = 64
    /**
     * TRANS has the same value, 64, as CHIRALITY_s and ATOMSTEREO_EITHER. CIS, 128, equals
     * CHIRALITY_P, and CTUNSPEC, 256, equals CHIRALITY_M. A value can therefore only be decoded
     * when it is known which field it came from.
     */
    public static final int TRANS = 1 << 6;                // = 64
    public static final int CIS = 1 << 7;                  // = 128
    /**
     * CIS_TRANS sets both bits, 64 + 128.
     */
    public static final int CIS_TRANS = CIS + TRANS;       // = 192
    public static final int CTUNSPEC = 1 << 8;             // = 256
    /**
     * Selects all three cis/trans bits: 64 + 128 + 256 = 448.
     */
    public static final int CTUMASK = CIS_TRANS + CTUNSPEC;  // = 448
    /**
     * Indicates that the CIS-TRANS parity is unknown
     */
    @Deprecated
    public static final int CTUNKNOWN = CTUNSPEC + CTUNSPEC;  // = 512
    /**
     * The DBS_ values are plain enumerated values 0 to 2, not bit flags, so they must not be
     * combined.
     */
    public static final int DBS_ALL = 0;     // =   0
    public static final int DBS_MARKED = 1;  // =   1
    public static final int DBS_NONE = 2;    // =   2

    /**
     * stereo group type none
     */
    public static final int STGRP_NONE = 0;
    /**
     * stereo group type <code>abs</code>
     */
    public static final int STGRP_ABS = 1;
    /**
     * stereo group type <code>or</code>
     */
    public static final int STGRP_OR = 2;
    /**
     * stereo group type <code>and</code>
     */
    public static final int STGRP_AND = 3;

}
