package beldetia.marvin.paint;

/**
 * Names of the display option values. Each array is indexed by the value of its bit field in the
 * display options (see MolPainterCommon): implicit H in bits 0-1, mouse mode in bits 3-5, colour
 * scheme in bits 6-7, chirality in bits 14-15, down wedge in bit 20, carbon visibility in bits
 * 28-29, ligand order in bits 0-1 of the extended options.
 */
public interface DispOptConsts {

    /** Implicit hydrogen levels. */
    String[] IMPLICITH_LEVELS = {"off", "hetero", "heteroterm", "all"};

    /** Mouse drag modes; mode 0 is none. */
    String[] MM_MODES = {"none", "zoom", "transl", "rotZ", "rot3d"};

    /** Atom colour schemes. */
    String[] COLOR_SCHEMES = {"mono", "cpk", "shapely", "group"};

    /** Chirality (R/S) label support. */
    String[] RS_OPTIONS = {"off", "selected", "all", "allPossible"};

    /** Meaning of the down wedge. */
    String[] DOWNWEDGE_MODES = {"mdl", "daylight"};

    /** Carbon label visibility: never, in chains and terminal positions only, always. */
    String[] CARBON_VIS_STYLES = {"off", "inChain", "on"};

    /** Ligand order visibility. */
    String[] LIGAND_ORDER_STYLES = {"off", "on", "showOnlyWithDefinition"};

    /** Name of the ball and stick rendering style. */
    String BALLSTICK_RENDERING_S = "ballstick";
}
