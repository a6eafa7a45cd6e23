/*
 * Gathers the string keys under which parsed CDX data is stored on objects, the integer codes that
 * identify CDX object kinds and the color and font tables, and two parallel arrays that pair
 * character set codes with charset names. Implementers such as CDXImport and CDXBeldetiaConstants
 * reach all of these as inherited names. CDXObject trims and lowercases string keys both when
 * storing and when looking up, so these keys match regardless of case or surrounding spaces.
 */
package beldetia.marvin.io.formats.cdx;

/**
 * Set of property keys used for storing data for the CDX format.
 */
public abstract interface CDXConstants {

    /**
     * Interface fields are implicitly public, static and final, so the modifiers repeated on these
     * string keys change nothing; the int and array fields further down carry none and are
     * constants all the same.
     */
    static final public String PROPERTY_NAME = "Name";
    /**
     * Because of that case folding, a CDXObject lookup with " Value " finds what was stored under
     * VALUE, since both become value.
     */
    static final public String PROPERTY_VALUE = "Value";
    static final public String PROPERTY_BOUNDING_BOX = "BoundingBox";
    /**
     * Short keys such as p, B, E, BS, Z and N are used as they stand; p here and a capital P
     * elsewhere would reach the same CDXObject entry.
     */
    static final public String PROPERTY_P = "p";
    static final public String PROPERTY_NO_STRUCTURE = "No Structure";
    static final public String PROPERTY_FRAGMENT = "Fragment";
    static final public String PROPERTY_FALSE = "False";
    static final public String PROPERTY_NODE_TYPE = "NodeType";
    static final public String PROPERTY_UNSPECIFIED = "Unspecified";
    static final public String PROPERTY_ELEMENT_LIST = "ElementList";
    static final public String PROPERTY_TEXT = "Text";
    static final public String PROPERTY_NICKNAME = "Nickname";
    static final public String PROPERTY_GENERIC_LIST = "GenericList";
    static final public String PROPERTY_GRAPHIC_TYPE = "GraphicType";
    static final public String PROPERTY_LINE = "Line";
    static final public String PROPERTY_ARROW_TYPE = "ArrowType";
    static final public String PROPERTY_FULL_HEAD = "FullHead";
    static final public String PROPERTY_HALF_HEAD = "HalfHead";
    static final public String PROPERTY_RESONANCE = "Resonance";
    static final public String PROPERTY_HOLLOW = "Hollow";
    static final public String PROPERTY_EQUILIBRIUM = "Equilibrium";
    static final public String PROPERTY_RETRO_SYNTHETIC = "RetroSynthetic";
    static final public String PROPERTY_B = "B";
    static final public String PROPERTY_E = "E";
    /**
     * Spelled in lowercase, unlike its neighbours, which makes no difference to CDXObject lookups:
     * color and Color reach one entry.
     */
    static final public String PROPERTY_COLOR = "color";
    static final public String PROPERTY_BOND_ORDERING = "BondOrdering";
    static final public String PROPERTY_BS = "BS";
    static final public String PROPERTY_Z = "Z";
    static final public String PROPERTY_N = "N";
    static final public String PROPERTY_RXN_PARTICIPATION = "RxnParticipation";
    static final public String PROPERTY_REACTION_CENTER = "ReactionCenter";
    static final public String PROPERTY_MAKE_OR_BREAK = "MakeOrBreak";
    static final public String PROPERTY_CHANGE_TYPE = "ChangeType";
    static final public String PROPERTY_MAKE_AND_CHANGE = "MakeAndChange";
    static final public String PROPERTY_NOT_REACTION_CENTER = "NotReactionCenter";
    static final public String PROPERTY_NO_CHANGE = "NoChange";
    static final public String PROPERTY_UNMAPPED = "Unmapped";
    static final public String PROPERTY_TOPOLOGY = "Topology";
    static final public String PROPERTY_CHAIN = "Chain";
    static final public String PROPERTY_RING = "Ring";
    static final public String PROPERTY_RING_OR_CHAIN = "RingOrChain";
    static final public String PROPERTY_ORDER = "Order";
    static final public String PROPERTY_DISPLAY_2 = "Display2";
    static final public String PROPERTY_DASH = "Dash";
    static final public String PROPERTY_DISPLAY = "Display";
    /**
     * These four keys are lowercase as well; distinct keys in this interface must differ by more
     * than letter case and surrounding spaces, or CDXObject would keep them in one entry, and
     * every pair here does.
     */
    static final public String PROPERTY_DATIVE = "dative";
    static final public String PROPERTY_IONIC = "ionic";
    static final public String PROPERTY_HYDROGEN = "hydrogen";
    static final public String PROPERTY_THREECENTRE = "threecentre";
    static final public String PROPERTY_WEDGE_BEGIN = "WedgeBegin";
    static final public String PROPERTY_WEDGE_END = "WedgeEnd";
    static final public String PROPERTY_BOLD = "Bold";
    static final public String PROPERTY_WEDGED_HASH_BEGIN = "WedgedHashBegin";
    static final public String PROPERTY_WEDGED_HASH_END = "WedgedHashEnd";
    static final public String PROPERTY_HASH = "Hash";
    static final public String PROPERTY_WAVY = "Wavy";
    static final public String PROPERTY_DOT = "Dot";
    static final public String PROPERTY_EXTERNAL_CONNECTION_POINT = "ExternalConnectionPoint";
    static final public String PROPERTY_CONNECTION_POINT_ORDER = "ConnectionPointOrder";
    static final public String PROPERTY_UNDEFINED = "Undefined";
    static final public String PROPERTY_NO_HEAD = "NoHead";
    static final public String PROPERTY_BRACKET = "Bracket";
    static final public String PROPERTY_BRACKET_TYPE = "BracketType";
    static final public String PROPERTY_RECTANGLE_TYPE = "RectangleType";
    static final public String PROPERTY_PLAIN = "Plain";
    static final public String PROPERTY_RECTANGLE = "Rectangle";
    static final public String PROPERTY_ROUND_EDGE = "RoundEdge";
    static final public String PROPERTY_HEAD_SIZE = "HeadSize";
    /**
     * HDash and HDot stay separate from Dash and Dot after case folding, since the leading H is
     * kept.
     */
    static final public String PROPERTY_H_DASH = "HDash";
    static final public String PROPERTY_H_DOT = "HDot";
    static final public String PROPERTY_LINK_COUNT_LOW = "LinkCountLow";
    static final public String PROPERTY_LINK_COUNT_HIGH = "LinkCountHigh";
    static final public String PROPERTY_NAMED_ALTERNATIVE_GROUP = "NamedAlternativeGroup";
    static final public String PROPERTY_CHEMICAL_PROPERTY_DISPLAY_ID = "ChemicalPropertyDisplayID";
    static final public String PROPERTY_CHEMICAL_PROPERTY_TYPE = "ChemicalPropertyType";
    static final public String PROPERTY_BASIS_OBJECTS = "BasisObjects";
    static final public String PROPERTY_POSITIONING_TYPE = "PositioningType";
    static final public String PROPERTY_POSITIONING_OFFSET = "PositioningOffset";

    /**
     * Object kind codes, held as a CDXObject's type: every value from CDXML through
     * chemicalproperty, plus rlogic and rlogicitem below, has bit 0x8000 set, which sets them
     * apart from represent and the table, color, font and style codes. None of them is 0, which
     * matters because CDXObject's child iterator stops at the first child whose type is 0 and
     * hides that child and all later siblings.
     */
    int CDXML = 0x8000;
    /**
     * CDXObject.getPage walks the root's children and returns the first whose type equals this
     * code, so a tree without such a child yields null.
     */
    int page = 0x8001;
    int group = 0x8002;
    int fragment = 0x8003;
    int n = 0x8004;
    int b = 0x8005;
    int t = 0x8006;
    int graphic = 0x8007;
    /**
     * The codes are not listed in numeric order: scheme and step come before arrow, and
     * bracketedgroup follows arrow although its value is lower. Each value still appears only
     * once, so no two object kinds share a code; a new constant must keep that.
     */
    int scheme = 0x800D;
    int step = 0x800E;
    int arrow = 0x8027;
    int bracketedgroup = 0x8017;
    int bracketattachment = 0x8018;
    int crossingbond = 0x8019;
    int curve = 0x8008;
    int embeddedobject = 0x8009;
    int table = 0x8016;
    int altgroup = 0x800A;
    int templategrid = 0x800B;
    int regnum = 0x800C;
    int spectrum = 0x8010;
    int objecttag = 0x8011;
    int sequence = 0x8013;
    int crossreference = 0x8014;
    int border = 0x8020;
    int geometry = 0x8021;
    int constraint = 0x8022;
    int tlcplate = 0x801D;
    int tlclane = 0x801E;
    int tlcspot = 0x801F;
    int splitter = 0x8015;
    int chemicalproperty = 0x8026;

    /**
     * Unlike the object kind codes above, represent has bit 0x8000 clear.
     */
    int represent = 0x000E;

    /**
     * Each table and its entries share a high byte: colortable 0x0300 and color 0x0301 use 0x03,
     * while fonttable 0x0100, font 0x0101 and style 0x0102 use 0x01.
     */
    int colortable = 0x0300;
    int fonttable = 0x0100;
    int color = 0x0301;
    int font = 0x0101;
    int style = 0x0102;

    /**
     * Consecutive codes 0x8029 and 0x802A, the highest object kind values defined here.
     */
    int rlogic = 0x8029;
    int rlogicitem = 0x802A;

    /**
     * Parallel to charsetNames: both arrays hold 74 entries, and the name for a code sits at the
     * same index. The codes rise strictly, from 0x0000 to 0x2761, so an entry added to one array
     * must be inserted at the matching position in both. Example: 0x2710 is 10000 in decimal, sits
     * at index 39, and charsetNames[39] is x-mac-roman.
     */
    int charsetCodes[] = {0x0000, 0x0025, 0x01B5, 0x01F4, 0x02C4, 0x02C5, 0x02C6, 0x02D0, 0x02E1, 0x0307, 0x0352, 0x0354,
                    0x0357, 0x0359, 0x035C, 0x035D, 0x035E, 0x035F, 0x0360, 0x0361, 0x0362, 0x0365, 0x036A, 0x036B, 0x03A4,
                    0x03A8, 0x03B5, 0x03B6, 0x04B0, 0x04E2, 0x04E3, 0x04E4, 0x04E5, 0x04E6, 0x04E7, 0x04E8, 0x04E9, 0x04EA,
                    0x0551, 0x2710, 0x2711, 0x2712, 0x2713, 0x2714, 0x2715, 0x2716, 0x2717, 0x2718, 0x2719, 0x271A, 0x271B,
                    0x271C, 0x271D, 0x271E, 0x271F, 0x2720, 0x2721, 0x2722, 0x2723, 0x2724, 0x2725, 0x2726, 0x2727, 0x2728,
                    0x2729, 0x272A, 0x272B, 0x272C, 0x272D, 0x272E, 0x272F, 0x2730, 0x275F, 0x2761};

    /**
     * The comment beside each name gives, in decimal, the code at the same index of charsetCodes;
     * for instance MSDOSUS at index 2 pairs with 0x01B5, which is 437, and the first entry,
     * Unknown, pairs with code 0.
     */
    String charsetNames[] = {"Unknown",           /* 0 */
                    "EBCDICOEM",         /* 37 */
                    "MSDOSUS",         /* 437 */
                    "EBCDIC500V1",         /* 500 */
                    "ASMO-708",         /* 708 */
                    "ArabicASMO449P",         /* 709 */
                    "ArabicTransparent",         /* 710 */
                    "DOS-720",         /* 720 */
                    "Greek437G",         /* 737 */
                    "cp775",         /* 775 */
                    "windows-850",         /* 850 */
                    "ibm852",         /* 852 */
                    "cp855",         /* 855 */
                    "cp857",         /* 857 */
                    "cp860",         /* 860 */
                    "cp861",         /* 861 */
                    "DOS-862",         /* 862 */
                    "cp863",         /* 863 */
                    "cp864",         /* 864 */
                    "cp865",         /* 865 */
                    "cp866",         /* 866 */
                    "cp869",         /* 869 */
                    "windows-874",         /* 874 */
                    "EBCDIC",         /* 875 */
                    "shift_jis",         /* 932 */
                    "gb2312",         /* 936 */
                    "ks_c_5601-1987",         /* 949 */
                    "big5",         /* 950 */
                    "iso-10646",         /* 1200 */
                    "windows-1250",         /* 1250 */
                    "windows-1251",         /* 1251 */
                    "iso-8859-1",         /* 1252 */
                    "iso-8859-7",         /* 1253 */
                    "iso-8859-9",         /* 1254 */
                    "windows-1255",         /* 1255 */
                    "windows-1256",         /* 1256 */
                    "windows-1257",         /* 1257 */
                    "windows-1258",         /* 1258 */
                    "windows-1361",         /* 1361 */
                    "x-mac-roman",         /* 10000 */
                    "x-mac-japanese",         /* 10001 */
                    "x-mac-tradchinese",         /* 10002 */
                    "x-mac-korean",         /* 10003 */
                    "x-mac-arabic",         /* 10004 */
                    "x-mac-hebrew",         /* 10005 */
                    "x-mac-greek",         /* 10006 */
                    "x-mac-cyrillic",         /* 10007 */
                    "x-mac-reserved",         /* 10008 */
                    "x-mac-devanagari",         /* 10009 */
                    "x-mac-gurmukhi",         /* 10010 */
                    "x-mac-gujarati",         /* 10011 */
                    "x-mac-oriya",         /* 10012 */
                    "x-mac-nengali",         /* 10013 */
                    "x-mac-tamil",         /* 10014 */
                    "x-mac-telugu",         /* 10015 */
                    "x-mac-kannada",         /* 10016 */
                    "x-mac-Malayalam",         /* 10017 */
                    "x-mac-sinhalese",         /* 10018 */
                    "x-mac-burmese",         /* 10019 */
                    "x-mac-khmer",         /* 10020 */
                    "x-mac-thai",         /* 10021 */
                    "x-mac-lao",         /* 10022 */
                    "x-mac-georgian",         /* 10023 */
                    "x-mac-armenian",         /* 10024 */
                    "x-mac-simpChinese",         /* 10025 */
                    "x-mac-tibetan",         /* 10026 */
                    "x-mac-mongolian",         /* 10027 */
                    "x-mac-ethiopic",         /* 10028 */
                    "x-mac-ce",         /* 10029 */
                    "x-mac-vietnamese",         /* 10030 */
                    "x-mac-extArabic",         /* 10031 */
                    "x-mac-uninterpreted",         /* 10032 */
                    "x-mac-icelandic",         /* 10079 */
                    "x-mac-turkish"          /* 10081 */
    };

}
