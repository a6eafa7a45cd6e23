package beldetia.struc;

import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXTokenExchanger;
import beldetia.common.util.text.SimpleTeX;
import beldetia.core.calculations.ValenceCheck;
import beldetia.core.calculations.valencecheck.Valence;
import beldetia.core.calculations.valencecheck.ValenceCalculator;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.core.calculations.valencecheck.ValenceException;
import beldetia.core.calculations.valencecheck.ValenceTypeException;
import beldetia.core.spi.SmartsAtomQuerifierIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.util.atomutil.AtomLabelDirection;
import beldetia.struc.util.atomutil.AtomSymbol;
import beldetia.struc.util.atomutil.BondWeights;
import beldetia.struc.util.atomutil.QueryLabel;
import beldetia.util.LoggingUtil;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.collect.UnmodifiableIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Class to represent a single atom.
 *
 */
@PublicAPI
public class MolAtom implements StereoConstants, Serializable {

    /**
     * This is π/12, the step that charge angles are rounded to.
     */
    public static final double ANGLE_STEP = 0.2617993877991494; //in rad.
    
    private static Logger logger = LoggingUtil.getLogger(MolAtom.class);

    
    private static final long serialVersionUID = -3974070468228529467L;

    private static final String[] STANDARD_RESIDUES = new String[35];
    private static final Map<String, Integer> RESIDUE_HASH = new HashMap<String, Integer>();
    private boolean isValenceCheckNeeded = true;

    /**
     *  Flags telling in which situations hydrogen atoms shall be depicted:
     *   LONELY: The hydrogen is a single atom fragment.
     *   ISOTOPIC: The hydrogen is an isotope.
     *   CHARGED: The hydrogen has a charge.
     *   RADICAL: The hydrogen has a radical.
     *   MAPPED: The hydrogen is mapped.
     *   WEDGED: The hydrogen has a wedged bond.
     */
    public static final int LONELY_H             = 1;
    public static final int ISOTOPE_H            = 2;
    public static final int CHARGED_H            = 4;
    public static final int RADICAL_H            = 8;
    public static final int MAPPED_H             = 16;
    public static final int WEDGED_H             = 32;
    /**
     *  Draw hydrogen bonded to another hydrogen.
     */
    public static final int HCONNECTED_H         = 64;
    @Deprecated
    public static final int CTSPECIFIC_H         = 128;
    /**
     * Draw hydrogen that might be on polymer end groups
     */
    public static final int POLYMERENDGROUP_H    = 256;

    /**
     * Draw hydrogen at the end of S-group
     */
    public static final int SGROUPEND_H          = 512;
    
    /**
     * Draw hydrogen if its ligand atom has valence error.
     */
    public static final int VALENCEERROR_H       = 1024;
    
    /**
     * Draw hydrogen bonded to any S-group.
     */
    public static final int SGROUP_H             = 2048;
    
    /**
     * Draw hydrogen bonded to a bridgehead atom.
     */
    public static final int BRIDGEHEAD_H         = 4096;
    
    /**
     * Draw hydrogen taking part in a hydrogen bond.
     */
    public static final int HBONDED_H            = 8192;
    
    /**
     * Omit postclean of label.
     */
    public static final int OMIT_POSTCLEAN       = 1 << 14;
    
    /**
     * Draw hydrogen bonded to a metal atom.
     */
    public static final int METALCONNECTED_H    = 1 << 15; 
    
    
    /**
     * Draw all hydrogens
     */
    public static final int ALL_H     = LONELY_H | ISOTOPE_H | CHARGED_H | RADICAL_H |
           MAPPED_H | WEDGED_H | HCONNECTED_H | CTSPECIFIC_H | POLYMERENDGROUP_H | SGROUPEND_H |
           VALENCEERROR_H | SGROUP_H | BRIDGEHEAD_H | HBONDED_H | METALCONNECTED_H;

    /* Atomic number (stored within atno) >= 128 are reserved for special atom types. */
    
    /**
     * Number of chemical elements.
     */
    public static final int ELEMENT_COUNT = 118;
    public static final int EMPTY = 0;
    
    private static final int SPEC_ATNO_OFFSET = 128;
    public static final int LIST = SPEC_ATNO_OFFSET;
    public static final int NOTLIST = SPEC_ATNO_OFFSET + 1;
    public static final int LP = SPEC_ATNO_OFFSET + 2;
    public static final int ANY = SPEC_ATNO_OFFSET + 3;
    public static final int HETERO = SPEC_ATNO_OFFSET + 4;
    public static final int STAR = SPEC_ATNO_OFFSET + 5;
    public static final int RGROUP = SPEC_ATNO_OFFSET + 6;
    public static final int SGROUP = SPEC_ATNO_OFFSET + 7;
    public static final int PSEUDO = SPEC_ATNO_OFFSET + 8;
    public static final int MULTICENTER = SPEC_ATNO_OFFSET + 9;
    public static final int RGROUP_ATTACHMENT =  SPEC_ATNO_OFFSET + 10;
    public static final int ATOM_TYPE_MAX = RGROUP_ATTACHMENT;

    /**
     * The number of atom type codes (0..ATOM_TYPE_MAX).
     */
    public static final int ATOM_TYPE_COUNT = ATOM_TYPE_MAX + 1;

    private static final int HYBRIDIZATION_OFF = 7;
    private static final int HYBRIDIZATION_MASK = 7 << HYBRIDIZATION_OFF;
    /**
     *  Hybridization states such as S, SP, SP2 and SP3.
     */
    public static final int HS_UNKNOWN = 0;
    public static final int HS_S   = 1;
    public static final int HS_SP  = 2;
    public static final int HS_SP2 = 3;
    public static final int HS_SP3 = 4;
    
    /**
     * Maximum atom R-group label value.
     */
    public static final int RGROUP_MAX = Short.MAX_VALUE;
    
    public static final int RAD_OFF = 10;
    public static final int RAD_MASK = 15 << RAD_OFF;
    public static final int RAD_COUNT_MASK = 3 << RAD_OFF;
    public static final int RAD1 = 1;
    public static final int RAD2 = 2;
    public static final int RAD2_SINGLET = 6;
    public static final int RAD2_TRIPLET = 10;
    public static final int RAD3 = 3;
    public static final int RAD3_DOUBLET = 7;
    public static final int RAD3_QUARTET = 11;
    public static final int RAD4 = 4;

    /**
     * Maximum atom-atom-mapping number.
     */
    public static final int AAMAP_MAX = 1023;
    public static final int AAMAP_OFF = 18;
    public static final int AAMAP_MASK = AAMAP_MAX << AAMAP_OFF;

    /**
     * Maximum number of sets.
     */
    public static final int SETSEQ_MAX = 63;
    
    /**
     * Maximum number of residue types.
     */
    public static final int RESTYPE_MAX = 63;
    
    private static final int RESTYPE_OFF = 6;
    private static final int RESTYPE_MASK = RESTYPE_MAX << RESTYPE_OFF;
    
    /**
     * Maximum residue sequence number.
     */
    public static final int RESSEQ_MAX = 8191;
    private static final int RESSEQ_OFF = 12;
    private static final int RESSEQ_MASK = RESSEQ_MAX << RESSEQ_OFF;
    
    private static final int EXTRALABELSEQ_MAX = 63;
    private static final int EXTRALABELSEQ_OFFSET = 24;
    private static final int EXTRALABELSEQ_MASK = EXTRALABELSEQ_MAX << EXTRALABELSEQ_OFFSET;
    
    
    // reaction stereochemistry
    public static final int RXNSTEREO_NONE = 0;
    public static final int RXNSTEREO_INVERSION = 1;
    public static final int RXNSTEREO_RETENTION = 2;

    public static final int UNSPECIFIED_AROMATICITY = 0;
    public static final int AROMATIC = 1;
    public static final int ALIPHATIC = 2;
    public static final int AROMATIC_OR_ALIPHATIC = 3;

    public static final int ATTACH_NONE = 0;
    public static final int ATTACH1 = 1;
    public static final int ATTACH2 = 2;
    public static final int ATTACH_BOTH = 3;
    public static final int ATTACH_UNKNOWN = -1;
    
    /**
     * Daylight compatible SMARTS H handling mode.
     */
    public static final int SMARTS_H_DAYLIGHT_COMP_MODE = 1;
    
    /**
     * The default SMARTS H handling mode.
     */
    public static final int SMARTS_H_MARVIN_COMP_MODE = 0;
    
    /**
     * Label direction.
     */
    public static final int LDIR_RIGHT = 0;
    public static final int LDIR_LEFT = 1;
    public static final int LDIR_ABOVE = 2;
    public static final int LDIR_BELOW = 3;
    
    /**
     * @see MolAtom#getAtomSymbol
     */
    public static final int SYM_SQBRACKETS = 1;
    public static final int SYM_IMPLH = 2;
    public static final int SYM_EXPLH = 4;
    public static final int SYM_NEUTRAL = 8;
    public static final int SYM_SMARTS = 16;
    public static final int SYM_MOLEX = 32;
    public static final int SYM_CX = 64;

    // countFlags layout: bits 0-7 atomic number, bits 8-16 mass number,
    // bits 17-19 charge, bits 20-22 implicit H count, bits 23-28 residue atom id
    private static final int ATNO_MASK = 255;
    
    private static final int MASSNO_OFF = 8;
    private static final int MASSNO_MASK = 511 << MASSNO_OFF;
    
    
    private static final int CHARGE_OFF = 17;
    private static final int CHARGE_MASK = 7 << CHARGE_OFF;
    private static final int CHARGE0 = 3;
    
    private static final int HCOUNT_OFF = 20;
    private static final int HCOUNT_MASK = 7 << HCOUNT_OFF;
    
    private static final int RESATOM_ID_OFF = 23;
    private static final int RESATOM_ID_MASK = 63 << RESATOM_ID_OFF;

    /**
     * Bits for internal flags.
     */
    public static final int VALENCE_CHECKED = 1 << 14;
    public static final int VALENCE_ERROR = 1 << 15;
    public static final int FIX_CHARGE = 1 << 16;
    private static final int SELECTED = 1 << 17;

    transient MoleculeGraph parentGraph = null;
    // the index in an array
    transient int index;
    protected transient int bondCount = 0;
    protected transient MolBond[] theBonds = new MolBond[0];

    protected transient double xCoordinate;
    protected transient double yCoordinate;
    protected transient double zCoordinate;
    private transient int countFlags;
    private transient int flags = 0;            
    private transient int atomSetFlags;

    transient ExtraAtomProperties extraProperties;

    private transient HashMap<String, Object> properties = null;

    private transient double[] corners = null;
    /**
     * Angle of the charge symbol in the molecule drawing. The value is measured in rad.
     * NaN means default angle.
     */    
    private double angle = Double.NaN;

    public static final char RADICAL_CHAR = 0x2022;

    // ========================= STATIC DATA MEMBERS =========================

    private static final String[] ELEM_SYMBOLS = new String[ATOM_TYPE_COUNT];
    private static final Map<String, Integer> SYMBOL_HASH = new HashMap<String, Integer>();
    private static final String[] LONG_NAMES = new String[ATOM_TYPE_COUNT];
    private static final boolean[] IS_QUERY = new boolean[ATOM_TYPE_COUNT];
    //relative electronegativities
    private static final int[] ELECTRONEGS = new int[ATOM_TYPE_COUNT];
    private static final int[][] OXIDATION_STATES = new int[ATOM_TYPE_COUNT][];
    //The most negative oxidation state of a given element.
    private static final int[] NEGATIVE_OXIDATION = new int[ATOM_TYPE_COUNT];
    //The least positive positive oxidation state of a given element.
    private static final int[] POSITIVE_OXIDATION = new int[ATOM_TYPE_COUNT];
    //Atomic charge of a "neutral" ion originated from the element.
    private static final int[] ION_CHARGE = new int[ATOM_TYPE_COUNT];

    private static final double[][] COVALENT_RADII = new double[8][ATOM_TYPE_COUNT];
    static final boolean[][][] IS_BOND_ALLOWED = new boolean[ATOM_TYPE_COUNT][ATOM_TYPE_COUNT][4];

    static {
        // each line: symbol (3 chars), hex covalent radii for single, double and triple bonds,
        // electronegativity code, oxidation states, long name
        StringTokenizer st = new StringTokenizer("0  100000-00Nothing\n" +
                "H  1e----L2B1Hydrogen\n" +
                "He 5d----010Helium\n" +
                "Li 7b0000A210Lithium\n" +
                "Be 5a0000F220Beryllium\n" +
                "B  520000K13Boron\n" +
                "C  4d433cP3E42Carbon\n" +
                "N  463e37U4D352Nitrogen\n" +
                "O  4237--Z1COxygen\n" +
                "F  480000e1BFluorine\n" +
                "Ne 47----010Neon\n" +
                "Na 9a00009210Sodium\n" +
                "Mg 880000C220Magnesium\n" +
                "Al 760000F3310Aluminium\n" +
                "Si 6f0000I14Silicon\n" +
                "P  6a0000L3D35Phosphorus\n" +
                "S  660000P4C246Sulfur\n" +
                "Cl 640000U5B1357Chlorine\n" +
                "Ar 62----010Argon\n" +
                "K  ca00008210Potassium\n" +
                "Ca ae0000A220Calcium\n" +
                "Sc 900000DM3Scandium\n" +
                "Ti 840000FM4Titanium\n" +
                "V  7a0000GM5Vanadium\n" +
                "Cr 760000GM6Chromium\n" +
                "Mn 750000FM7Manganese\n" +
                "Fe 750000IM6Iron\n" +
                "Co 730000IM3Cobalt\n" +
                "Ni 720000IM3Nickel\n" +
                "Cu 750000JM2Copper\n" +
                "Zn 7d0000GM2Zinc\n" +
                "Ga 7e0000G230Gallium\n" +
                "Ge 7a0000I14Germanium\n" +
                "As 780000K3D35Arsenic\n" +
                "Se 730000O3C46Selenium\n" +
                "Br 710000S4B135Bromine\n" +
                "Kr 70----0202Krypton\n" +
                "Rb d800008210Rubidium\n" +
                "Sr bf0000A220Strontium\n" +
                "Y  a20000DM3Yttrium\n" +
                "Zr 910000EM4Zirconium\n" +
                "Nb 860000GM5Niobium\n" +
                "Mo 820000IM6Molybdenum\n" +
                "Tc 7f0000JM7Technetium\n" +
                "Ru 7d0000MM8Ruthenium\n" +
                "Rh 7d0000MM4Rhodium\n" +
                "Pd 800000MM4Palladium\n" +
                "Ag 860000JM1Silver\n" +
                "Cd 940000HM2Cadmium\n" +
                "In 900000H230Indium\n" +
                "Sn 8d0000I3420Tin\n" +
                "Sb 8c0000J3D35Antimony\n" +
                "Te 880000L3C46Tellurium\n" +
                "I  850000P5B1357Iodine\n" +
                "Xe 83----0502468Xenon\n" +
                "Cs eb00007210Caesium\n" +
                "Ba c600009220Barium\n" +
                "La a90000BM3Lanthanum\n" +
                "Ce a50000BM4Cerium\n" +
                "Pr a50000BM4Praseodymium\n" +
                "Nd a40000CM3Neodymium\n" +
                "Pm a300000M3Promethium\n" +
                "Sm a20000CM3Samarium\n" +
                "Eu b900000M3Europium\n" +
                "Gd a10000BM3Gadolinium\n" +
                "Tb 9f0000CM4Terbium\n" +
                "Dy 9f00000M3Dysprosium\n" +
                "Ho 9e0000CM3Holmium\n" +
                "Er 9d0000CM3Erbium\n" +
                "Tm 9c0000CM3Thulium\n" +
                "Yb ae0000BM3Ytterbium\n" +
                "Lu 9c----CM3Lutetium\n" +
                "Hf 900000DM4Hafnium\n" +
                "Ta 860000FM5Tantalum\n" +
                "W  820000HM6Tungsten\n" +
                "Re 800000JM7Rhenium\n" +
                "Os 7e0000MM8Osmium\n" +
                "Ir 7f0000MM6Iridium\n" +
                "Pt 820000MM4Platinum\n" +
                "Au 860000OM3Gold\n" +
                "Hg 950000JM2Mercury\n" +
                "Tl 940000I3130Thallium\n" +
                "Pb 930000I3240Lead\n" +
                "Bi 920000J3350Bismuth\n" +
                "Po 920000K224Polonium\n" +
                "At 910000M5B1357Astatine\n" +
                "Rn 99----0202Radon\n" +
                "Fr 9900007210Francium\n" +
                "Ra 990000B220Radium\n" +
                "Ac 990000BM3Actinium\n" +
                "Th a50000DM4Thorium\n" +
                "Pa 990000FM5Protactinium\n" +
                "U  8e0000HM6Uranium\n" +
                "Np 990000DM6Neptunium\n" +
                "Pu 990000DM6Plutonium\n" +
                "Am 990000DM6Americium\n" +
                "Cm 9900000M3Curium\n" +
                "Bk 9900000M4Berkelium\n" +
                "Cf 9900000M3Californium\n" +
                "Es 9900000M3Einsteinium\n" +
                "Fm 9900000M3Fermium\n" +
                "Md 9900000M2Mendelevium\n" +
                "No 9900000M2Nobelium\n" +
                "Lr 99----0M3Lawrencium\n" +
                "Rf 9900000M4Rutherfordium\n" +
                "Db 9900000M5Dubnium\n" +
                "Sg 99000000Seaborgium\n" +
                "Bh 99000000Bohrium\n" +
                "Hs 99000000Hessium\n" +
                "Mt 99000000Meitnerium\n" +
                "Ds 99000000Darmstadtium\n" +
                "Rg 99000000Roentgenium\n" +
                "Cn 99000000Copernicium\n" +
                "Nh 99000000Nihonium\n" +
                "Fl 99000000Flerovium\n" +
                "Mc 99000000Moscovium\n" +
                "Lv 99000000Livermorium\n" +
                "Ts 99000000Tennessine\n" +
                "Og 99000000Oganesson\n" +
                "---SPEC_ATNOS---\n" +
                /* special atom numbers */
                "L  4d433c00Atom list\n" + 
                "~L 4d433c00Not list\n" + 
                "LP 4d433c00Lonely pair\n"+ 
                "A  4d433c00Any atom\n"+ 
                "Q  4d433c00Heteroatom\n"+ 
                "*  4d433c00Star atom\n"+
                "R# 4d433c00Rgroup label\n"+
                "SG 4d433c00Sgroup label\n"+
                "psa4d433c00Pseudoatom\n" +
                "   10000000Multicenter\n" +
                "   10000000Rgroup attachment", "\n");
        boolean[][] allowbond = new boolean[ELEM_SYMBOLS.length][4];
        double[][] radii = COVALENT_RADII;
        for (int i = 0; i < ELEM_SYMBOLS.length; i++) {
            String s = st.nextToken();
            // The marker line jumps the index to SPEC_ATNO_OFFSET - 1, so the loop increment lands
            // on the first special code. Indices between ELEMENT_COUNT and that code keep null
            // symbols.
            if (s.equals("---SPEC_ATNOS---"))
                i = SPEC_ATNO_OFFSET - 1;
            else {
                // Each line holds the symbol in columns 0-2, the single, double and triple bond
                // radius fields in columns 3-8 (two hex digits each), one electronegativity
                // character at column 9, then the oxidation-state data and the long name.
                String sym = s.substring(0, 3).trim();
                ELEM_SYMBOLS[i] = sym;
                SYMBOL_HASH.put(sym, i);
                try {
                    int x1 = Integer.parseInt(s.substring(3, 5), 16);
                    // Hex radius fields are in hundredths, so a field value of 100 means 1.00.
                    radii[1][i] = x1 * 0.01;
                    String s2 = s.substring(5, 7);
                    String s3 = s.substring(7, 9);
                    allowbond[i][1] = true;
                    // A "--" radius field means that bond multiplicity is not allowed for the
                    // element.
                    allowbond[i][2] = !s2.equals("--");
                    allowbond[i][3] = !s3.equals("--");
                    int x2 = s2.equals("--") ? 0 : Integer.parseInt(s2, 16);
                    if (x2 == 0)
                        x2 = (int) (0.87 * x1 + 0.5);
                    radii[2][i] = x2 * 0.01;
                    int x3 = s3.equals("--") ? 0 : Integer.parseInt(s3, 16);
                    if (x3 == 0)
                        x3 = (int) (0.9 * x2 + 0.5);
                    radii[3][i] = x3 * 0.01;
                } catch (NumberFormatException e) {
                    // intentionally ignored
                }
                char c = s.charAt(9);
                // The electronegativity character maps '0'-'9' to 0-9, 'A'-'Z' to 10-35 and
                // 'a'-'z' to 36 and up.
                ELECTRONEGS[i] = c >= 'a' ? c - 'a' + 36 :
                                 c >= 'A' ? c - 'A' + 10 :
                                 c - '0';
                // An 'M' marker means every state from 0 up to the following digit. Such elements
                // get NEGATIVE_OXIDATION 0 and POSITIVE_OXIDATION 1, and the name starts at column
                // 12.
                if (s.charAt(10) == 'M') {
                    int maxox = s.charAt(11) - '0';
                    OXIDATION_STATES[i] = new int[maxox+1];
                    for (int j = 0; j <= maxox; j++) {
                        OXIDATION_STATES[i][j] = j;
                        NEGATIVE_OXIDATION[i] = 0;
                        POSITIVE_OXIDATION[i] = 1;
                    }
                    LONG_NAMES[i] = s.substring(12);
                } else {
                    // Otherwise the digit gives how many single-character states follow, and the
                    // name starts right after them.
                    int noxstates = s.charAt(10) - '0';
                    OXIDATION_STATES[i] = new int[noxstates];
                    if (noxstates != 0) {
                        int m = 10;
                        NEGATIVE_OXIDATION[i] = 0;
                        POSITIVE_OXIDATION[i] = 0;
                        for (int j = 0; j < noxstates; j++) {
                            int x = s.charAt(11+j);
                            // Letters encode non-positive states as 'A' - x, so 'A' is 0 and 'C'
                            // is -2. Digits are positive states.
                            int o1 = x >= 'A' ? 'A' - x : x - '0';
                            OXIDATION_STATES[i][j] = o1;
                            if(o1 < 0) {
                                // The last negative state read wins, so the table is expected to
                                // list its most negative state last among the negatives.
                                NEGATIVE_OXIDATION[i] = o1;
                            } else if(o1 > 0){
                                if(o1 < m){
                                    m = o1;
                                }
                            }
                        }
                        // m stays at 10 when there are no positive states, and POSITIVE_OXIDATION
                        // then stays 0.
                        if(m > 0){
                            POSITIVE_OXIDATION[i] = m;                            
                        }
                    }
                    LONG_NAMES[i] = s.substring(11+noxstates);
                }
                // Only ANY, HETERO, LIST, NOTLIST and RGROUP are query types by atomic number
                // alone.
                IS_QUERY[i] = i == ANY || i == HETERO || i == LIST || i == NOTLIST || i == RGROUP;
                // Noble gases get no single bonds either. They already lack double and triple
                // bonds through their "--" fields.
                if (PeriodicSystem.isNobleGas(i)) {
                    allowbond[i][1] = false;
                }
                // The ion charge prefers the most negative state. Only elements without a negative
                // state use their smallest positive one.
                ION_CHARGE[i] = NEGATIVE_OXIDATION[i] < 0 ? NEGATIVE_OXIDATION[i] : POSITIVE_OXIDATION[i];
            }
        }
        // "D" and "T" resolve to hydrogen in symbol lookups, but ELEM_SYMBOLS is not changed.
        SYMBOL_HASH.put("D", 1);
        SYMBOL_HASH.put("T", 1);

        for (int i = 0; i < radii[0].length; i++) {
            // Radius type 4 is the mean of the single and double radii. Types 0 and 5-7 reuse the
            // single-bond radius.
            radii[4][i] = (radii[1][i] + radii[2][i]) / 2.0;
            radii[0][i] = radii[5][i] = radii[6][i] = radii[7][i] = radii[1][i];
        }
        // A multiplicity is allowed between two types only if both allow it. Index 0 is never set
        // and stays false.
        for (int i = 0; i < IS_BOND_ALLOWED.length; i++)
            for (int j = 0; j < IS_BOND_ALLOWED.length; j++)
                for (int k = 1; k <= 3; k++)
                    IS_BOND_ALLOWED[i][j][k] = allowbond[i][k] && allowbond[j][k];
        // The position in this list is the residue type code. UNK has code 0, so residueTypeOf
        // cannot tell UNK from an unknown name.
        st = new StringTokenizer("UNK A +A C +C G +G T +T I +I U +U" +
                " Ala Arg Asn Asp Cys" + " Gln Glu Gly His Ile" + 
                " Leu Lys Met Phe Pro" + " Ser Thr Trp Tyr Val" +
                " Asx Glx");
        int i = 0;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            STANDARD_RESIDUES[i] = s;
            // Keys are upper-cased, so residueTypeOf matches names in any letter case.
            RESIDUE_HASH.put(s.toUpperCase(), i);
            i++;
        }
    }

    // ========================= METHODS =========================

    /**
     * Basic constructor. Creates a new MolAtom of give atomic number and coordinates.
     * @param atno atomic number, 0 for empty atoms
     */
    public MolAtom(int atno, double x, double y, double z) {
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = z;
        setQueryString(null);
        // The charge field starts at CHARGE0, the encoding of charge 0. An all-zero field would
        // read back as -3.
        countFlags = (atno & ATNO_MASK) | (CHARGE0 << CHARGE_OFF);
    }

    /**
     * Constructor that creates a new MolAtom of 6 atomic number and given 2D-coordinates.
     * @param x the abscissa coordinate of the atom
     * @param y the ordinate coordinate of the atom
     */
    public MolAtom(double x, double y) {
        this(6, x, y, 0.0);
    }

    /**
     * Constructor that creates a new MolAtom of given atomic number and position (0,0,0)
     * @param atno the atomic number
     */
    public MolAtom(int atno) {
        this(atno, 0.0, 0.0, 0.0);
    }

    // BASIC PROPERTIES

    public final MoleculeGraph getParent() {
        return parentGraph;
    }

    public int indexOf(MolBond bond) {
        for (int i = 0; i < bondCount; i++)
            if (theBonds[i].equals(bond))
                return i;
        return -1;
    }

    /**
     * Gives the index of the given bond in this atom. This version uses ==
     * instead of equals().
     * 
     * @param bond
     * @return the position of the bond, or -1 if bond is not connected to the
     *         atom
     */
    protected final int indexOfReferenced(MolBond bond) {
        for (int i = 0; i < bondCount; i++)
            if (theBonds[i] == bond)
                return i;
        return -1;
    }

    public final MolAtom[] getLigands() {
        MolAtom[] ligands = new MolAtom[bondCount];
        for (int i = 0; i < bondCount; i++)
            ligands[i] = getLigand(i);
        return ligands;
    }

    /**
     * @param i the index of the ligand
     * @return the other atom of the bond
     */
    public final MolAtom getLigand(int i) {
        MolBond edge = theBonds[i];
        MolAtom node1 = edge.getAtom1();
        MolAtom node2 = edge.getAtom2();
        return node1 == this ? node2 : node1;
    }

    public final int getLigandIndex(MolAtom atom) {
        MolBond edge = getBondTo(atom);
        return edge == null ? -1 : indexOf(edge);
    }

    public final MolBond getBondTo(MolAtom other) {
        for (int i = 0; i < bondCount; i++)
            if (theBonds[i].theAtom2 == other && theBonds[i].theAtom1 == this || 
                    theBonds[i].theAtom1 == other && theBonds[i].theAtom2 == this)
                return theBonds[i];
        return null;
    }

    /**
     * Checks if the atom is bonded to another atom. This method is equivalent
     * to (getBondTo(other) != null).
     */
    public final boolean isBoundTo(MolAtom other) {
        return getBondTo(other) != null;
    }
    
    /**
     * Returns the size of the smallest ring through this atom: the shortest detour to a neighbour,
     * plus the bond itself. Bonds of the HYDROGEN type are skipped.
     */
    public final int sringsize() {
        // Starts one below MAX_VALUE so that the final +1 cannot overflow. A result of MAX_VALUE
        // therefore means the atom is in no ring.
        int min = Integer.MAX_VALUE - 1;
        for (int i = bondCount-2; i >= 0; i--) {
            MolBond b = theBonds[i];
            if (b.getType() != BondType.HYDROGEN.ordinal()) {
                MolAtom a = b.getOtherAtom(this);
                int x = a.distance2(this, b);
                if (x < min) {
                    min = x;
                }
            }
        }
        return min+1;
    }


    protected final Object getLock() {
        MoleculeGraph p = parentGraph;
        return p != null ? p.getLock() : this;
    }

    protected static void setAtom1(MolBond bond, MolAtom newatom) {
        bond.setAtom1(newatom);
    }

    protected static void setAtom2(MolBond bond, MolAtom newatom) {
        bond.setAtom2(newatom);
    }

    /**
     * Reset grinv timestamp. Call this method after any change to this atom.
     * This method is used by the atom editing functions, generally there is no
     * reason to call this method from anywhere else.
     */
    void resetGrinv() {
        MoleculeGraph p = parentGraph;
        if (p != null) {
            // Every ancestor graph has its timestamp bumped as well, so cached invariants of
            // enclosing graphs are invalidated too.
            do {
                p.incGrinvCC(false);
                p = p.getParent();
            } while (p != null);
        }
    }

    /**
     * Calculates the length of the shortest path from this atom to the target
     * atom that does not use the given bond.
     * 
     * @param target the target atom
     * @param from the bond to avoid
     * @return length of the smallest path between the atoms
     */
    private int distance2(MolAtom target, MolBond from) {
        // Runs a breadth-first search in index order over the parent's atoms. It requires a parent
        // and a correct index field.
        int atomCount = parentGraph.getAtomCount();
        BitSet v = new BitSet(atomCount); // atoms already visited
        BitSet f = new BitSet(atomCount); // fringe
        BitSet f2 = new BitSet(atomCount); // aux
        f.set(index);
        int depth = 0;
        while (!f.isEmpty()) {
            v.or(f);
            f2.clear();
            for (int i = f.nextSetBit(0); i >= 0; i = f.nextSetBit(i + 1)) {
                MolAtom currentAtom = parentGraph.getAtom(i);
                MolBond[] currentBonds = currentAtom.theBonds;
                for (int j = currentAtom.bondCount - 1; j >= 0; j--) {
                    MolBond currentBond = currentBonds[j];
                    // Skips the excluded bond and HYDROGEN-type bonds, so the path found is a ring
                    // closure through real bonds.
                    if (currentBond.getType() == BondType.HYDROGEN.ordinal() || currentBond.equals(from))
                        continue;
                    MolAtom aa = currentBond.getOtherAtom(currentAtom);
                    if (aa == target)
                        return depth+1;
                    if (!v.get(aa.index))
                        f2.set(aa.index);
                }
            }
            f.clear();
            f.or(f2);
            depth++;
        }
        // The target is unreachable without the excluded bond.
        return Integer.MAX_VALUE;
    }
    /**
     * Checks if the atom 'a' has similar bonds.
     * Bonds must not be necessarily connected to the same atoms.
     * If <code>bondCount</code> differs for the atoms, <code>false</code> is
     * returned, otherwise the method tries to find a bijection between the bonds,
     * so that if bond i1 of atom1 is 'similar' to bond i2 of atom2, it returns
     * <code>true</code>.
     * @param a The atom to compare to.
     * @return <code>true</code> if <code>a</code> has similar bonds,
     * <code>false</code> otherwise.
     * 
     *  For definition of similar bonds compare javadoc of <code>haveEqualProperties()</code>
     */
    public boolean haveSimilarBonds(MolAtom a){

        // Bond lists of different length never match. The matching picks greedily, taking the
        // first unused equal bond.
        if (bondCount != a.bondCount) return false;
        //now look for a bond in a, which is equal to a bond in 'this'
        //and continue until all the bonds in 'this' fulfils this
        boolean[] visited = new boolean[bondCount];
        for (int i = 0; i < bondCount; i++) {
            //in each iteration look for a yet unused bond in a
            int j;
            for(j = 0; j < bondCount; j++) {
                if (!visited[j] && getBond(i).haveEqualProperties(a.getBond(j))) {
                    visited[j] = true;
                    break;
                }
            }
            if (j == bondCount)
                return false;
        }
        return true;
    }
    /**
     * Returns the number of bonds.
     * 
     * @return the number of bonds
     */
    public final int getBondCount() {
        return bondCount;
    }

    /**
     * Gets the bond at the specified position in the bonds array.
     * 
     * @param i the position
     * @return the bond at the given position
     */
    public final MolBond getBond(int i) {
        return theBonds[i];
    }

    public final int getRealBondCount() {
        int nb = 0;
        for (int i = 0; i < getBondCount(); i++) {
            int a = getLigand(i).getAtno();
            if (a != LP) {
                nb++;
            }
        }
        return nb;
    }
    /**
     * Sets this atom to be a copy of the parameter atom. This method does not
     * change parentGraph, bondCount and bonds[].
     * 
     * @param atom
     */
    public void set(MolAtom atom) {
        countFlags = atom.countFlags;
        flags = atom.flags;
        atomSetFlags = atom.atomSetFlags;
        ExtraAtomProperties xprops = atom.extraProperties;
        // The extra properties and the property map are cloned, so later changes to one atom do
        // not show in the other. The corners are copied by value.
        extraProperties = xprops != null? (ExtraAtomProperties) xprops.clone() : null;
        if (atom.properties != null) { 
            properties = (HashMap<String, Object>) atom.properties.clone();
        }
        double[] c = atom.corners;
        if (c != null) {
            corners = new double[4];
            corners[0] = c[0];
            corners[1] = c[1];
            corners[2] = c[2];
            corners[3] = c[3];
        } else {
            corners = null;
        }
        angle = atom.angle;
        resetGrinv();
    }

    // XYZ COORDINATES

    public double getX() {
        return xCoordinate;
    }

    public void setX(double x) {
        xCoordinate = x;
        resetGrinv();
    }

    public double getY() {
        return yCoordinate;
    }

    public void setY(double y) {
        yCoordinate = y;
        resetGrinv();
    }

    public double getZ() {
        return zCoordinate;
    }

    public void setZ(double z) {
        zCoordinate = z;
        resetGrinv();
    }

    public void setXY(double x, double y) {
        xCoordinate = x;
        yCoordinate = y;
        resetGrinv();
    }

    public void setXYZ(double x, double y, double z) {
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = z;
        resetGrinv();
    }

    public final DPoint3 getLocation() {
        DPoint3 p = new DPoint3();
        getLocation(p);
        return p;
    }

    public final void getLocation(DPoint3 p) {
        p.x = xCoordinate;
        p.y = yCoordinate;
        p.z = zCoordinate;
    }

    public void setLocation(DPoint3 p) {
        xCoordinate = p.x;
        yCoordinate = p.y;
        zCoordinate = p.z;
        resetGrinv();
    }
    /**
     * Transforms the location of the atom by the given transformation matrix.
     * @param t 3D transform
     * @param incg Specifies if this method should modify the grinv value of the
     * parent molecule.
     */
    public void transform(CTransform3D t, boolean incg) {
        DPoint3 p = getLocation();
        t.transform(p);
        xCoordinate = p.x;
        yCoordinate = p.y;
        zCoordinate = p.z;
        if (incg)
            resetGrinv();
    }

    // ATNO AND MASSNO

    public String getSymbol() {
        // Pseudo atoms show their alias, R-group attachment atoms their order number, and D/T only
        // when preferred.
        int z = countFlags & ATNO_MASK;
        int a = getMassno();
        if (z == PSEUDO) {
            String s = getAliasstr();
            return s != null ? ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), s) : null;
        } else if (a != 0 && isSpecIsotopeSymbolUsed())
            return symbolOf(z, a);
        else {
            if(z == RGROUP_ATTACHMENT){
                return Integer.toString(getRgroupAttachmentPointOrder());
            }
            return symbolOf(z);            
        }
    }

    /**
     * Access to the atomic number property.
     * 
     * @return the atomic number
     */
    public final int getAtno() {
        return countFlags & ATNO_MASK;
    }

    /**
     * Sets the atomic number property.
     */
    public void setAtno(int z) {
        int oldAtno = getAtno();
        // Only the low 8 bits of z are kept, so out-of-range codes wrap instead of failing.
        int f = countFlags & ~ATNO_MASK | (z & ATNO_MASK);
        ExtraAtomProperties p = extraProperties;
        if (p != null)
            p.setImplicitHcount(0);
        // R# atoms get no implicit hydrogens
        if (z == RGROUP) {
            // R-group atoms carry no inline implicit hydrogens, so those bits are cleared.
            f &= ~(7 << HCOUNT_OFF);
        }
        if (f != countFlags) {
            countFlags = f;
            resetGrinv();
        }
        // valence check only when the atom type is changed
        if (parentGraph != null && oldAtno != this.getAtno()){
            this.setIsValenceCheckNeeded(true);
            // The parent is notified only when the atom type actually changed.
            parentGraph.update(this);
        }
    }

    /**
     * Checks if the given atno value can be used with setAtno.
     * 
     * @param z atomic number
     * @return true if atno is valid
     * @see #setAtno
     */
    public static boolean checkAtno(int z) {
        if (z < EMPTY || z > ATOM_TYPE_MAX)
            return false;
        return true;
    }

    public int getMassno() {
        return ((countFlags & MASSNO_MASK) >> MASSNO_OFF);
    }

    public void setMassno(int a) {
        // The mass number keeps only 9 bits (0..511); a larger value wraps, so 512 is stored as 0.
        int f = countFlags & ~MASSNO_MASK | ((a << MASSNO_OFF) & MASSNO_MASK);
        if (f != countFlags) {
            countFlags = f;
            resetGrinv();
        }
    }

    /**
     * Sets the mass number to 2 or 3 for the "D" or "T" symbols and marks the
     * special isotope symbol as preferred.
     * @deprecated
     */
    @Deprecated
    public void setForSpecIsotopeSymbol(String a) {
        int v;
        if (a == null)
            return;
        a = a.trim();
        v = a.equals("D") ? 2 : a.equals("T") ? 3 : 0;
        if (v != 0) {
            setSpecIsotopeSymbolPreferred(true);
            this.setMassno(v);
        } else
            setSpecIsotopeSymbolPreferred(false);
    }

    /**
     * Returns the mass of the atom.
     * 
     * @return the atomic mass
     */
    public double getMass() {
        return PeriodicSystem.getMass(getAtno(), getMassno());
    }

    /**
     * Returns true if the atom is mappable (it is neither LP nor MULTICENTER).
     */
    public boolean isMappable() {
        // Lone pairs and multicenter atoms can never carry a mapping number.
        return getAtno() != LP && getAtno() != MULTICENTER;
    }

    /**
     * Gives a pre-computed relative electronegativity.
     * Result is -1 if the atom is more electronegative than its bonded neighbours
     * of differing electronegativity, 1 if it is less electronegative, and 0 if
     * there are neighbours of both kinds or none.
     * 
     * @return -1, 0, or 1 as described above
     */
    public int getRelativeNegativity() {
        int atno = countFlags & ATNO_MASK;
        boolean isneg = false, ispos = false;
        int e = electronegOf(atno);
        for (int nb = bondCount, i = nb - 1; i >= 0; i--) {
            MolBond b = theBonds[i];
            MolAtom oa = b.getOtherAtom(this);
            if (oa != null) {
                int oatno = oa.getAtno();
                // Only neighbours with atomic numbers 1..109 are compared; special atom types and
                // heavier elements are ignored.
                if (oatno >= 1 && oatno <= 109) {
                    int oe = electronegOf(oatno);
                    if (oe < e)
                        isneg = true;
                    else if (oe > e)
                        ispos = true;
                }
            }
        }
        // Returns 0 both for mixed neighbours and for none that differ.
        if (isneg && ispos || !isneg && !ispos)
            return 0;
        return isneg ? -1 : 1;
    }
    
    /**
     * Sets isValenceCheckNeeded field of this atom.
     */
    protected void setIsValenceCheckNeeded(boolean isValenceCheckNeeded) {
      this.isValenceCheckNeeded = isValenceCheckNeeded;
    }
    
    /**
     * Returns the number of implicit H atoms. It is similar to the
     * {@link #getImplicitHcount()} method, but this method also runs the
     * valence check if it is needed and requested.
     * @return the number of implicit H atoms
     */
    public int getImplicitHCount(boolean runVCIfNeeded) {
      // The valence check runs only on request, for an atom inside a graph and when a change has
      // marked it stale.
      if (runVCIfNeeded && isValenceCheckNeeded && parentGraph != null) {
        valenceCheck();
      }
      return getImplicitHcount();
    }

    public int getImplicitHcount() {
        int h = getNonQueryImplicitHcount();
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            // A query "h" property overrides the stored count outright. Otherwise a query "H" is
            // treated as the total H count, and explicit H neighbours are subtracted from it.
            Map<String, Object> q = p.qprops;
            if (q != null) {
                Object o = q.get("h");
                if (o != null)
                    h = ((Integer) o).intValue();
                else {
                    o = q.get("H");
                    if (o != null)
                        h = ((Integer) o).intValue() - getExplicitHcount();
                }
            }
        }
        // Never negative, even when the query "H" is smaller than the explicit H count.
        return h < 0 ? 0 : h;
    }

    public void setImplicitHcount(int h) {
        int old = getNonQueryImplicitHcount();
        if (h != old) {
            setNonQueryImplicitHcount(h);
        }
    }

    public int getNonQueryImplicitHcount() {
        int h = countFlags & HCOUNT_MASK;
        int x = (h >> HCOUNT_OFF);
        // A stored value equal to the full mask (7) is a sentinel meaning the real count lives in
        // the extra properties. Inline counts are therefore 0..6 only.
        return h != HCOUNT_MASK ? x : extraProperties.getImplicitHcount();
    }

    public void setNonQueryImplicitHcount(int h) {
        if (h < 0)
            throw new IllegalArgumentException("Illegal value " + h + 
                    " specified for the number of implicit hydrogens.");
        // Counts 0..6 fit in the three countFlags bits. A count of 9, for example, sets all three
        // bits to the sentinel and stores 9 in the extra properties.
        if (h < 7) {
            int f = countFlags & ~HCOUNT_MASK | (h << HCOUNT_OFF) & HCOUNT_MASK;
            if (f != countFlags) {
                countFlags = f;
                ExtraAtomProperties p = extraProperties;
                if (p != null)
                    p.setNonQueryImplicitHcount(h);
                 // Any change of implicit H count marks the atom for a new valence check.
                 this.setIsValenceCheckNeeded(true);
                resetGrinv();
            }
        } else if (getNonQueryImplicitHcount() != h) {
            countFlags |= HCOUNT_MASK;
            ExtraAtomProperties p = getExtraProperties();
            p.setNonQueryImplicitHcount(h);
             this.setIsValenceCheckNeeded(true);
            resetGrinv();
        }
    }

    /**
     * Access to the charge property.
     * 
     * @return the charge
     */
    public int getCharge() {
        int c = countFlags & CHARGE_MASK;
        // The three charge bits hold the charge plus CHARGE0, so 0..6 stands for -3..+3. For
        // example, -2 is stored as 1. The value 7 is the sentinel for a charge held in the extra
        // properties.
        return c != CHARGE_MASK ? (c >> CHARGE_OFF) - CHARGE0 : extraProperties
                .getCharge();
    }

    public boolean hasCharge() {
        return getCharge() != 0;
    }

    public boolean hasSameCharge(int charge) {
        return getCharge() == charge;
    }

    /**
     * Sets the charge property. Charges outside [-3..+3] are stored in the
     * extra properties.
     * 
     * @param q the charge
     */
    public void setCharge(int q) {
        // FIX_CHARGE is set on every call, including when the charge does not change.
        flags |= FIX_CHARGE;
        int f = countFlags & ~CHARGE_MASK;
        ExtraAtomProperties p = extraProperties;
        // Charges outside -3..+3 set all charge bits to the sentinel and go to the extra
        // properties instead.
        if (q < -CHARGE0 || q > CHARGE0) {
            countFlags |= CHARGE_MASK;
            p = getExtraProperties();
            p.setCharge(q);
        } else {
            int e = ((q + CHARGE0) << CHARGE_OFF) & CHARGE_MASK;
            countFlags = f | e;
            if (p != null)
                p.setCharge(q);
        }
         this.setIsValenceCheckNeeded(true);
        resetGrinv();
        // A zero charge has no symbol to place, so any stored charge angle is reset to the
        // default.
        if(q == 0){
            this.setChargeAngle(Double.NaN);
        }
    }

    /**
     * Access to the (Mendeleev) column property.
     * 
     * @return the column (group)
     */
    public static int getColumn(int z) {
        return PeriodicSystem.getColumn(z);
    }

    /**
     * @deprecated use {@link #getRadicalValue()}
     */
    @Deprecated
    public int getRadical() {
        return (flags & RAD_MASK) >> RAD_OFF;
    }
    
    /**
     * Alternative to {@link #getRadical}, returns the corresponding enum value.
     */
    public AtomProperty.Radical getRadicalValue() {
        return AtomProperty.Radical.forIntValue(getRadical());
    }

    /**
     * @deprecated use {@link #setRadicalValue(AtomProperty.Radical)}
     */
    @Deprecated
    public void setRadical(int r) {
        int oldRadical = getRadical();
        // Values outside the 4-bit radical field are masked away silently.
        int mask = (r << RAD_OFF) & RAD_MASK;
        flags = (flags & ~RAD_MASK) | mask;
        if (oldRadical != r)
             this.setIsValenceCheckNeeded(true);
        resetGrinv();
    }
    
    /**
     * Alternative to {@link #setRadical}.
     * 
     * @param radical the radical value
     */
    public void setRadicalValue(AtomProperty.Radical radical) {
        setRadical(radical.getIntValue());
    }
    /**
     * Returns the number of radical electrons on the atom.
     */
    public int getRadicalCount(){
        // RAD4 is 4, so its low two bits are 0 and it has to be handled separately.
        if(getRadical() == RAD4){
            return 4;
        }
        // The low two bits of the radical code give the electron count. For example, RAD2_SINGLET
        // (6) gives 2 and RAD3_QUARTET (11) gives 3.
        return (flags & RAD_COUNT_MASK) >>> RAD_OFF;
    }

    /**
     * Access to the row property.
     */
    public static int getRow(int z) {
        return PeriodicSystem.getRow(z);
    }       

    /**
     * Returns the minimum and maximum values allowed for the valence property.
     * @return the minimum (at index 0) and the maximum (at index 1)
     */
    public int[] getValencePropMinMax() {
        int qhcount = getQPropAsInt("H");
        int x = twicesumbonds(false, false) / 2;
        int xh = twicesumbonds(true, false) / 2;
        // With a query "H" set, the minimum valence is the heavy-atom bond sum plus that H count.
        // Otherwise it is the bond sum including explicit H.
        int min = qhcount >= 0 ? x + qhcount : xh;
        int max = 8;
        return new int[] { min, max };
    }
    /**
     * Access to the valence property.
     * 
     * @return the valence property value, -1 if not set
     */
    public int getValenceProp() {
        ExtraAtomProperties p = extraProperties;
        // valence1 is stored off by one, so the stored 0 means "unset" and reads back as -1.
        return p != null ? p.valence1 - 1 : -1;
    }
    /**
     * Sets the valence property.
     * 
     * @param v the valence value, -1 means unset
     */
    public void setValenceProp(int v) {
        ExtraAtomProperties p = extraProperties;
        // Unsetting the valence (v = -1) does not create the extra properties object.
        if (p == null && v >= 0)
            p = getExtraProperties();
        if (p != null) {
            p.valence1 = (short) (v + 1);
            this.setIsValenceCheckNeeded(true);
        }
    }
    /**
     * Increases the valence property between its minimum and maximum values;
     * after the maximum it becomes unset (-1), after unset it becomes the minimum.
     * @return the new valence property value
     */
    public int incValenceProp() {
        int[] minmax = getValencePropMinMax();
        int min = minmax[0], max = minmax[1];
        int val = getValenceProp();
        // Cycles unset -> min -> ... -> max -> unset. decValenceProp walks the same cycle
        // backwards.
        if (val == -1)
            val = min;
        else if (val >= max)
            val = -1;
        else
            val++;
        setValenceProp(val);
        return val;
    }
    /**
     * Decreases the valence property between its minimum and maximum values;
     * below the minimum it becomes unset (-1), after unset it becomes the maximum.
     * @return the new valence property value
     */
    public int decValenceProp() {
        int[] minmax = getValencePropMinMax();
        int min = minmax[0], max = minmax[1];
        int val = getValenceProp();
        if (val == -1)
            val = max;
        else if (val <= min)
            val = -1;
        else
            val--;
        setValenceProp(val);
        return val;
    }

    /**
     * Provides the valence of the atom: the valence property if set, otherwise
     * the sum of bond orders plus the implicit hydrogen count.
     * 
     * @return the valence value
     */
    public int getValence() {
        int v = getValenceProp();
        if (v != -1)
            return v;
        int h = getImplicitHcount();
        int x = twicesumbonds(true, false) / 2;
        return x + h;
    }
    /**
     * get the smallest possible valence 
     */
    int getValenceMin() {
        int v = getValenceProp();
        if (v != -1)
            return v;
        int h = getImplicitHcount();
        int x = twicesumbonds(true, false, true) / 2;
        return x + h;
    }
    
    /**
     * get the largest possible valence 
     */
    int getValenceMax() {
        int v = getValenceProp();
        if (v != -1)
            return v;
        int h = getImplicitHcount();
        int x = twicesumbonds(true, false, false) / 2;
        return x + h;
    }
    /**
     * Counts the explicit hydrogen atoms bonded to the atom.
     * 
     * @return the number of bonded H atoms
     */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = bondCount - 1; i >= 0; i--) {
            MolAtom a = theBonds[i].getOtherAtom(this);
            if (a.getAtno() == 1)
                n++;
        }
        return n;
    }
    /**
     * Test if the atom has query properties.
     * 
     * @return 'true' if the query property map exists
     */
    public boolean hasQProps() {
        return getQProps() != null;
    }
    /**
     * Provides the query property with the given name.
     * 
     * @param name the query property name
     * @return the value, or null if it is not set
     */
    public Object getQProp(String name) {
        ExtraAtomProperties p = extraProperties;
        return p != null ? p.getQProp(name) : null;
    }
    
    /**
     * Provides the value of the integer typed query property.
     * @param name the query property name
     * @return the value, or -1 if there is no extra property
     */
    public int getQPropAsInt(String name) {
        ExtraAtomProperties p = extraProperties;
        return p != null ? p.getQPropAsInt(name) : -1;
    }
    /**
     * Gets the minimum and maximum values of the given query property.
     * @return the minimum (at index 0) and the maximum (at index 1)
     */
    public int[] getQPropMinMax(String name) {
        int min, max;
        if (name.equals("X")) {
            // For "X", the minimum is the current bond count and the maximum is the largest
            // absolute oxidation state, or 4 when there is none.
            int maxX = maxAbsOxStateOf(getAtno());
            min = getBondCount();
            max = maxX == 0 ? 4 : maxX;
        } else if (name.equals("H")) {
            int x = twicesumbonds(false, false) / 2;
            int xh = twicesumbonds(true, false) / 2;
            int h = xh - x;
            min = h;
            // For "H", the maximum stays at 4 minus the heavy-atom bond sum only while the total
            // bond sum is below 4. Otherwise the current H count is both the minimum and the
            // maximum.
            max = xh < 4 ? 4 - x : h;
        } else if (name.equals("R")) {
            // The ring size is only computed when "R" or "r" already holds a value above 254.
            // Otherwise srs stays MAX_VALUE, meaning no ring limit.
            int srs = getQPropAsInt("R") <= 254 && getQPropAsInt("r") <= 254 ? Integer.MAX_VALUE : sringsize();
            min = srs == Integer.MAX_VALUE ? 0 : 1;
            max = 6;                                    
        } else if (name.equals("r")) {
            int srs = getQPropAsInt("R") <= 254 && getQPropAsInt("r") <= 254 ? Integer.MAX_VALUE : sringsize();
            min = 3;
            max = srs == Integer.MAX_VALUE ? 30 : srs;
        } else if (name.equals("rb")) {
            min = -2;
            max = 4;                                    
        } else if (name.equals("s")) {
            min = -2;
            max = 6;                                    
        } else if (name.equals("D")) {
            min = 0;            
            max = 6;                                    
        } else if (name.equals("h")) {
            min = 0;            
            max = 4;                                    
        } else {
             min = 0;
             max = 254;                                    
        }
        return new int[] { min, max };
    }
    /**
     * Checks whether the query property can take the "true" (256) value.
     * Only the "R" property can, if neither "R" nor "r" is above 254.
     * @param name the query property name
     * @return true if the property can have the "true" value
     */
    private boolean canQPropHaveTrueValue(String name) {
        if (name.equals("R")) {
            int srs = getQPropAsInt("R") <= 254 && getQPropAsInt("r") <= 254 ? Integer.MAX_VALUE : sringsize();
            return srs == Integer.MAX_VALUE;
        }
        return false;
    }
    /**
     * Increases the selected query property between its minimum and maximum values;
     * after the maximum it becomes unset (-1).
     * @param name the query property name
     * @return the new query property value
     */
    public int incQProp(String name) {
        int[] minmax = getQPropMinMax(name);
        int min = minmax[0], max = minmax[1];
        int val = getQPropAsInt(name);
        if (name.equals("rb")) {
            // The "rb" cycle is unset, -2, 0, 2, 3, 4, unset; 1 is always skipped.
            val = val == -1 ? min : val == -2 ? 0 : val == 0 ? 2 : val >= max ? -1 : val + 1;
        } else {
            if (val == -1) {
                // 256 is the "true" value. It comes only between unset and the minimum, and only
                // for "R".
                val = canQPropHaveTrueValue(name) ? 256 : min;
            } else if (val == 256) {
                val = min;
            } else if (val == -2) {
                val = 0;
            } else if (val >= max) {
                val = -1;
            } else {
                val++;
            }
        }
        setQProp(name, val);
        return val;
    }

    /**
     * Decreases the selected query property between its minimum and maximum values;
     * below the minimum it becomes unset (-1).
     * @param name the query property name
     * @return the new query property value
     */
    public int decQProp(String name) {
        int[] minmax = getQPropMinMax(name);
        int min = minmax[0], max = minmax[1];
        int val = getQPropAsInt(name);
        if (name.equals("rb")) {
            // This is the reverse "rb" cycle: unset, max, ..., 2, 0, -2, unset.
            val = val == -1 ? max : val == 0 ? -2 : val == 2 ? 0 : val <= min ? -1 : val - 1;
        } else {
            if (val == -1) {
                val = max;
            } else if (val == 256) {
                val = -1;
            } else if (val <= min) {
                val = -1;
            } else if (val == 0) {
                // From 0, the value steps down to -2 when the range allows negatives, or to 256
                // for "R". Otherwise it stays 0.
                if (min < -1) {
                    val = -2;
                } else if (canQPropHaveTrueValue(name)) {
                    val = 256;
                }
            } else {
                val--;
            }
        }
        setQProp(name, val);
        return val;
    }
    /**
     * Sets the query atom property with the given name.
     * 
     * @param name the name of the property
     * @param v the value, null removes the property
     */
    public void setQProp(String name, Object v) {
        ExtraAtomProperties p = extraProperties;
        // Clearing a property on an atom without extra properties does not create them.
        if (p == null && v != null)
            p = getExtraProperties();
        if (p != null) {
            p.setQProp(name, v);
             this.setIsValenceCheckNeeded(true);
        }
        resetGrinv();
    }

    /**
     * @param name
     * @param v the value, -1 removes the property
     * @see #setQProp(String name, Object v)
     */
    public void setQProp(String name, int v) {
        // -1 is the removal sentinel, so a query property can never hold -1 itself.
        setQProp(name, v == -1 ? null : Integer.valueOf(v));
    }

    /**
     * Clears the atom query properties and the query string.
     */
    public void clearQProps() {
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            p.qprops = null;
            p.querystr = null;
             this.setIsValenceCheckNeeded(true);
        }
    }

    /**
     * Provides the names of the query properties of the atom.
     */
    public String[] getQPropNames() {
        Map<String, Object> h = getQProps();
        int n = h != null? h.size() : 0;
        String[] arr = new String[n];
        if (n != 0)
            h.keySet().toArray(arr);
        return arr;
    }

    /**
     * @return Set of the keys of the query properties or null.
     */
    public Set<String> getQPropNameSet() {
        Map<String, Object> h = getQProps();
        return h != null && h.size() != 0 ? h.keySet() : null;
    }
    /**
     * Provides the query property name and value pairs of the atom.
     * @return the query property map, or null
     */
    private Map<String, Object> getQProps() {
        ExtraAtomProperties p = extraProperties;
        return p != null ? p.qprops : null;
    }

    /**
     * Provides the aromaticity query property.
     * Returns UNSPECIFIED_AROMATICITY - if a is not set or if a = -1,<br>
     * returns AROMATIC - if a is set to 1,<br>
     * returns ALIPHATIC - if a is set to 0,<br>
     * returns AROMATIC_OR_ALIPHATIC - in all other cases (if a = 2)
     */
    public int getQueryAromaticity() {
        int x = getQPropAsInt("a");
        // Query value 0 means aliphatic and 1 aromatic. Any other non-negative value means either.
        return x < 0 ? UNSPECIFIED_AROMATICITY : x == 0 ? ALIPHATIC : x == 1 ? AROMATIC : AROMATIC_OR_ALIPHATIC;
    }

    public void setQueryAromaticity(int x) {
        int y = x == UNSPECIFIED_AROMATICITY ? -1 : x == AROMATIC ? 1 : x == ALIPHATIC ? 0 : 2;
        setQProp("a", y);
    }

    /**
     * Steps the query aromaticity: unspecified, aromatic, aliphatic, unspecified.
     * 
     * @return the new atom aromaticity
     * @see #getQueryAromaticity()
     * @see #setQueryAromaticity(int)
     */
    public int incQueryAromaticity() {
        int arom = getQueryAromaticity();
        if (arom == UNSPECIFIED_AROMATICITY) {
            arom = AROMATIC;
        } else if (arom == AROMATIC) {
            arom = ALIPHATIC;
        } else {
            arom = UNSPECIFIED_AROMATICITY;
        }
        setQueryAromaticity(arom);
        return arom;
    }

    public int getRgroup() {
        ExtraAtomProperties p = extraProperties;
        return p != null ? p.getRgroup() : 0;
    }
    
    public void setRgroup(int r) {
        if (r < 0 || r > RGROUP_MAX)
            throw new IllegalArgumentException("R-group value " + r
                    + " is not in range [0, " + RGROUP_MAX + "]");
        ExtraAtomProperties p = extraProperties;
        if (p == null && (r != 0 || this.getAtno() == RGROUP))
            p = getExtraProperties();
        if (p != null)
            p.setRgroup(r);
        resetGrinv();
    }
    /**
     * Access to the attachment order property.
     */
    @Deprecated
    public int getAttach() {
        int resultFromSasg = 0;
        int resultFromMolAtom = 0;
        //If sasg is null, it returns the attachment point order in the MolAtom.
        ExtraAtomProperties p = extraProperties;
        resultFromMolAtom = p != null ? p.getAttach() : 0;
        SuperatomSgroup sasg = null;
        // An explicit attach parent S-group takes precedence. Otherwise the smallest enclosing
        // superatom S-group of this atom is searched.
        if (getAttachParentSgroup() instanceof SuperatomSgroup) {
            sasg = (SuperatomSgroup) getAttachParentSgroup();
        } else if (parentGraph instanceof Molecule) {           
            sasg = MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom((Molecule)getParent(), this);
        }
        if(sasg != null) {
            List<Integer> orders = sasg.getAttachmentPointOrders(this);
            // More than two orders, or any order outside 1..2, is reported as -1.
            if(orders.size() > 2) {
                resultFromSasg = -1;
            }
            else if(orders.size() == 2) {
                // Two orders multiplying to 2 can only be {1,2}, which is ATTACH_BOTH.
                if(orders.get(0) * orders.get(1) == 2){
                    resultFromSasg = 3;
                }
                else {
                    resultFromSasg = -1;
                }
            }
            else if(orders.size() == 1) {
                int order = orders.get(0);
                if(order > 0 && order < 3) {
                    resultFromSasg = order;
                }
                else {
                    resultFromSasg = -1;
                }
            }
            else {
                resultFromSasg = 0;
            }
        }
        return sasg != null ?
                resultFromSasg :
                resultFromMolAtom;
    }
    
    /**
     * Returns the attachment point order which is stored in the extra atom properties.
     * @return the attachment point order
     */
    public int getAttachFromExtraAtomProp() {
        ExtraAtomProperties p = extraProperties;
        return p != null ? p.getAttach() : 0;
    }

    @Deprecated
    public void setAttach(int a) {
        SuperatomSgroup sasg = null;
        Sgroup apsg = getAttachParentSgroup();
        if (apsg instanceof SuperatomSgroup)
            sasg = (SuperatomSgroup) getAttachParentSgroup();
         else if (getParent() instanceof Molecule)
            sasg = MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom((Molecule) getParent(), this);
        setAttach(a, sasg);
    }
    
    /**
     * Sets the attachment point order. If 'sg' is a superatom S-group, its
     * attachment points are modified, otherwise the order is stored in the atom.
     * @param sg Sgroup to set the attachment point order for.
     */
    @Deprecated
    public void setAttach(int newOrder, Sgroup sg) {
        // Negative orders are rejected. Orders above 3 are reduced modulo 4, so 5 becomes ATTACH1.
        if(newOrder < 0) {
            throw new UnsupportedOperationException("Setting attachment point order "
                    + newOrder + " on a MolAtom by calling MolAtom.setAttach()"
                    + " is not supported.");
        }
        if(newOrder > 3) {
            newOrder = newOrder % 4;
        }
        
        final ExtraAtomProperties p;
        {
            ExtraAtomProperties maybeP = extraProperties;
            // The extra properties are only created for a non-zero order.
            if (maybeP == null && newOrder != 0) {
                maybeP = getExtraProperties();
            }
            p = maybeP;
        }

        if (p != null) {
          p.attachParentSgroup = sg;
        }
        if (sg instanceof SuperatomSgroup) {
            // The old order is read after the parent S-group has been stored, so it is taken from
            // that S-group.
            int oldOrder = getAttach();
            SuperatomSgroup sasg = (SuperatomSgroup)sg;

            if (oldOrder == ATTACH_BOTH) {
                switch(newOrder) {
                case ATTACH1:
                case ATTACH2:
                    // 3 - newOrder is the other order, so dropping from BOTH to 1 removes point 2,
                    // and the reverse.
                    SuperatomSgroupUtil.removeAttachmentPoint(sasg, 3 - newOrder);
                    break;
                
                case ATTACH_NONE:
                    SuperatomSgroupUtil.removeAttachmentPoints(sasg, this);
                    break;
                    
                case ATTACH_BOTH:
                default:
                    //Do nothing
                }
            }
            else if (oldOrder == ATTACH1 || oldOrder == ATTACH2) {
                if (newOrder == ATTACH_BOTH) {
                    // Going from a single order to BOTH adds the missing one, 3 - oldOrder.
                    sasg.addAttachmentPoint(this, 3 - oldOrder);
                }
                else if (newOrder == ATTACH1 || newOrder == ATTACH2) {
                    sasg.setAttachmentPointOrder(this, oldOrder, newOrder);
                }
                else {
                    SuperatomSgroupUtil.removeAttachmentPoint(sasg, oldOrder);
                }
            }
            else if (oldOrder == ATTACH_NONE) {
                if (newOrder == ATTACH_BOTH) {
                    sasg.addAttachmentPoint(this, ATTACH1);
                    sasg.addAttachmentPoint(this, ATTACH2);
                }
                else if (newOrder == ATTACH1 || newOrder == ATTACH2) {
                    sasg.addAttachmentPoint(this, newOrder);
                }
            }
        }
        else {
            // Without a superatom S-group, the order is kept in the atom itself.
            if (p != null) {
                p.setAttach(newOrder);
            }
            resetGrinv();
        }
    }

    public void setAttachParentSgroup(Sgroup sgroup) {
        ExtraAtomProperties p = extraProperties;
        if (p == null) 
            p = getExtraProperties();
        p.attachParentSgroup = sgroup;
    }

    public Sgroup getAttachParentSgroup() {
        ExtraAtomProperties p = extraProperties;
        return p != null? p.attachParentSgroup : null;
    }

    public int getHybridizationState() {
        return (flags & HYBRIDIZATION_MASK) >> HYBRIDIZATION_OFF;
    }

    public void setHybridizationState(int h) {
        int state = (h << HYBRIDIZATION_OFF) & HYBRIDIZATION_MASK;
        flags = (flags & ~HYBRIDIZATION_MASK) | state;
    }

    /**
     * Gives the atom-atom-mapping number.
     * @return the atom-atom-mapping number or 0 if the atom is not mapped.
     */
    public int getAtomMap() {
        return (flags & AAMAP_MASK) >> AAMAP_OFF;
    }

    /**
     * Sets the atom-atom-mapping number.
     * @param map the atom-atom-mapping number, must be in [0, AAMAP_MAX]
     */
    public void setAtomMap(int map) {
        // Rejects out-of-range map numbers rather than masking them, so neighbouring flag bits are
        // never corrupted.
        if (map < 0 || map > AAMAP_MAX)
            throw new IllegalArgumentException(
                    "atom-atom mapping number " + map + " is not in range [0, " + AAMAP_MAX + "]");
        flags = (flags & ~AAMAP_MASK) | (map << AAMAP_OFF);
        resetGrinv();
    }

    /**
     * Gives the set sequence value.
     * 
     * @return the set sequence value or 0 if atom is not included in a set
     */
    public int getSetSeq() {
        return atomSetFlags & SETSEQ_MAX;
    }

    /**
     * Sets the set sequence value.
     * 
     * @param id the set sequence value, only the lowest 6 bits are kept
     */
    public void setSetSeq(int id) {
        // Only the low 6 bits are kept, so 64 becomes 0.
        atomSetFlags = (atomSetFlags & ~SETSEQ_MAX) | (id & SETSEQ_MAX);
    }
    
    /**
     * Sets the atom set sequence value for extra labels.
     */
    public void setExtraLabelSetSeq(int id) {
        atomSetFlags = (atomSetFlags & ~EXTRALABELSEQ_MASK) | ((id << EXTRALABELSEQ_OFFSET) & EXTRALABELSEQ_MASK);
    }

    /**
     * Gets the atom set sequence value for extra labels.
     */
    public int getExtraLabelSetSeq() {
        return (atomSetFlags & EXTRALABELSEQ_MASK) >> EXTRALABELSEQ_OFFSET;
    } 

    /**
     * Gives the residue type corresponding to the given standard residue name.
     *@see #residueSymbolOf
     *@see #setResidueType
     *@param name symbol e.g. Arg
     *@return the integer value of the residue type, 0 means not a standard residue
     */
    public static int residueTypeOf(String name) {
        Integer i = RESIDUE_HASH.get(name.toUpperCase());
        return i != null ? i.intValue() : 0;
    }

    /**
     * Gives the standard residue symbol with the specified type.
     *@see #residueTypeOf
     *@return a residue name, or null for non-standard residue
     */
    public static String residueSymbolOf(int id) {
        // A negative id would throw rather than return null.
        return id < STANDARD_RESIDUES.length ? STANDARD_RESIDUES[id] : null;
    }

    public int getResidueType() {
        return (atomSetFlags & RESTYPE_MASK) >> RESTYPE_OFF;
    }

    /**
     * Sets residue type value.
     *@see #residueTypeOf
     */
    public void setResidueType(int t) {
        atomSetFlags = (atomSetFlags & ~RESTYPE_MASK) | ((t << RESTYPE_OFF) & RESTYPE_MASK);
    }

    /**
     * Gives the residue sequence number.
     * 
     * @return the residue sequence number or 0 if atom is not included in a residue
     */
    public int getResidueSeq() {
        return (atomSetFlags & RESSEQ_MASK) >> RESSEQ_OFF;
    }

    /**
     * Sets the residue sequence number.
     * @param n the residue sequence number
     */
    public void setResidueSeq(int n) {
        atomSetFlags = (atomSetFlags & ~RESSEQ_MASK) | ((n << RESSEQ_OFF) & RESSEQ_MASK);
    }

    public int getResidueAtomId() {
        return (countFlags & RESATOM_ID_MASK) >> RESATOM_ID_OFF;
    }

    /**
     * Sets the residue atom id.
     * 
     * @param id the residue atom id
     */
    public void setResidueAtomId(int id) {
        int f = (id << RESATOM_ID_OFF) & RESATOM_ID_MASK;
        countFlags = (countFlags & ~RESATOM_ID_MASK) | f;
    }

    /**
     * Gets the minimum repetition number.
     * 
     * @return the minimum repetition number, 1 by default
     */
    public int getMinRepetitions() {
        ExtraAtomProperties p = extraProperties;
        return p != null? p.getMinRepetitions() : 1;
    }
    /**
     * Sets the minimum repetition number.
     * 
     * @param r the minimum repetition number
     */
    public void setMinRepetitions(int r) {
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            p.setMinRepetitions(r);
        } else if (r != 1) {
            p = getExtraProperties();
            p.setMinRepetitions(r);
        }
    }
    /**
     * Gets the maximum repetition number.
     * 
     * @return the maximum repetition number, 1 by default
     */
    public int getMaxRepetitions() {
        ExtraAtomProperties p = extraProperties;
        return p != null? p.getMaxRepetitions() : 1;
    }
    /**
     * Sets the maximum repetition number.
     * 
     * @param r the maximum repetition number
     */
    public void setMaxRepetitions(int r) {
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            p.setMaxRepetitions(r);
        } else if (r != 1) {
            p = getExtraProperties();
            p.setMaxRepetitions(r);
        }
    }

    public int getLinkNodeOuterAtom(int idx) {
        ExtraAtomProperties p = extraProperties;
        return p != null ? p.getLinkNodeOuterBondIdx(idx) : -1;
    }

    public void setLinkNodeOuterAtom(int idx, int outer) {
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            p.setLinkNodeOuterBondIdx(idx, outer);
        }
        else if (outer != -1) {
            p = getExtraProperties();
            p.setLinkNodeOuterBondIdx(idx, outer);
        }
    }
    
    /**
     * Determines if this is a link node.
     */
    public boolean isLinkNode() {
        return getMaxRepetitions() != 1 &&
            (getLinkNodeOuterAtom(0) != -1 || getLinkNodeOuterAtom(1) != -1);
    }
    
    /**
     * Computes a weight vector for further layout/coordinate considerations.
     * @param w the vector to be changed
     * @param t CTransform3D
     */
    public void bondweights(final double[] w, final CTransform3D t){
        BondWeights.calculate(this, w, t, true);
    }
    /**
     * Gives access to the extra atom properties, creating them if needed.
     */
    private ExtraAtomProperties getExtraProperties() {
        ExtraAtomProperties p = extraProperties;
        if (p == null) {
            extraProperties = p = new ExtraAtomProperties();
        }
        return p;
    }

    public String getAtomSymbol(int opts, int aflags, int[] lcenter, CTransform3D preTransform) {
       return AtomSymbol.generate( this, opts, aflags, preTransform );
    }
    
    public String getQueryLabel() {
        return  QueryLabel.generate( this );
    }

    public int getPreferredLabelDir(CTransform3D pretr, int h) {
        return  AtomLabelDirection.calculate( this, pretr, h);
    }

    /**
     * Method you should use if you want to check if a given atom is a query.
     * In addition to checking just the atomic number, this method checks
     * whether there are any query properties set for the atom.
     * 
     * @return true if the atom is a query atom
     */
    public final boolean isQuery() {
        int a = countFlags & ATNO_MASK;
        ExtraAtomProperties p = extraProperties;
        // An atom is a query if it is a link node, has query extra properties, is a generic pseudo
        // atom, or has a query atomic number.
        return isLinkNode() || 
        (p != null && p.isQuery()) || isPseudoAndQuery(a) ||
                (a < IS_QUERY.length && IS_QUERY[a]);
    }

    private boolean isPseudoAndQuery(int a) {
        if (a == PSEUDO) {
            String s = getAliasstr();
            if (s != null) {
                // The alias is compared after conversion from the short TeX form.
                s = SimpleTeX.convertShort2TeX(s, 0);
                return (s.equals("M") || s.equals("X") || s.equals("AH") || 
                        s.equals("QH") || s.equals("MH") || s.equals("XH") || 
                        s.startsWith("G_"));
            }
        }
        return false;
    }
    /**
     * Returns true if the atom is a query atom with empty atomic number.
     */
    public boolean isQProp() {
        if (isQuery()) {
            // True only for a query atom whose atomic number is EMPTY.
            int f = countFlags;
            int atno = f & ATNO_MASK;
            return atno == EMPTY;
        }
        else {
            return false;
        }
    }
        
    public boolean isImplicitizableH(int f) {
        if (this.getAtno() == 1) {
            int realBondCount = this.getBondCount();
            for (int j = 0; j < this.getBondCount(); j++) {
                // Bonds of type 10 are tolerated only when HBONDED_H is set, and then they do not
                // count as real bonds.
                if (this.getBond(j).getType() == 10) {
                    if ((f & HBONDED_H) == 0)
                        return false;
                    else
                        realBondCount--;
                }
            }
            // These checks apply only to a hydrogen with exactly one real bond, and each one keeps
            // it unless its draw flag is set. A single bond to an R-group attachment atom always
            // keeps it.
            if (realBondCount == 1 && (f & HCONNECTED_H) == 0
                    && this.getLigand(0).getAtno() == 1)
                return false;
            if (realBondCount == 1 && (f & METALCONNECTED_H) == 0
                    && PeriodicSystem.isMetal(this.getLigand(0).getAtno()))
                return false;
            if (realBondCount == 1 && this.getLigand(0).getAtno() == RGROUP_ATTACHMENT)
                return false;
            if (realBondCount == 1 && (f & VALENCEERROR_H) == 0 && this.getLigand(0).hasValenceError()) {
                return false;
            }
            
            // A hydrogen with no real bond is kept unless LONELY_H is given, and one with more
            // than one is always kept.
            if (realBondCount == 0 && (f & LONELY_H) == 0)
                return false;
            if (realBondCount > 1)
                return false;
            if (this.getMassno() != 0 && (f & ISOTOPE_H) == 0)
                return false;
            if (this.getCharge() != 0 && (f & CHARGED_H) == 0)
                return false;
            if (this.getRadical() != 0 && (f & RADICAL_H) == 0)
                return false;
            if (this.getAtomMap() != 0 && (f & MAPPED_H) == 0)
                return false;
            if (this.hasWedgedBond() && (f & WEDGED_H) == 0)
                return false;
        } else
            return false;
        return true;
    }
    
    /**
     * Method you should use if you want to check if a given atom is a pseudo-atom.
     * 
     * @return true if the atom is a pseudo atom
     */
    public boolean isPseudo() {
        return getAtno() == PSEUDO;
    }
    
    /**
     * Checks if this is a pseudo atom that represent a generic.
     * @return true iff if this atom is generic, false otherwise. 
     */
    public boolean isGeneric() {
        if(getAtno() == PSEUDO) {
            String alias = getAliasstr();
            return (alias != null
                    && ("AH".equals(alias) || "QH".equals(alias)
                            || "M".equals(alias) || "MH".equals(alias)
                            || "X".equals(alias) || "XH".equals(alias)));
        }
        return false;
    }

    /**
     * Gets if this atom has a wedged bond.
     * @return <code>true</code> if this atom has a wedged bond, otherwise <code>false</code>.
     */
    public final boolean hasWedgedBond() {
        for (int i = 0; i < bondCount; i++) {
            MolBond b = theBonds[i];
            if (b.getStereo1(this) != 0)
                return true;
        }
        return false;
    }
    /**
     * Gets if this atom has an aromatic bond.
     * @return <code>true</code> if this atom has an aromatic bond else <code>false</code>
     */
    public final boolean hasAromaticBond() {
        for (int i = 0; i < bondCount; i++) {
            MolBond b = theBonds[i];
            // Bond type 4 is taken as aromatic here and in isSpecialAromatic.
            if (b.getType() == 4)
                return true;
        }
        return false;
    }

    /**
     * Gets if this atom has a bond whose type is not in 1..4, 8 or 9.
     * @return <code>true</code> if this atom has such a query bond, otherwise <code>false</code>.
     */
    public final boolean hasQueryBonds() {
        boolean hasQuery = false;
        for (int i = 0; i < bondCount && !hasQuery; i++) {
            MolBond b = theBonds[i];
            int t = b.getType();
            // Types 1-4, 8 and 9 are not counted as query bonds. Any other type is.
            if ((t >= 1 && t <= 4)
                    || t == 9 
                    || t == 8)
                continue;
            hasQuery = true;
        }
        return hasQuery;
    }

    /**
     * Determines if the atom has any SMARTS property.
     * 
     * @return true if there is at least one SMARTS property set
     * @see #setSMARTS
     * @deprecated
     */
    @Deprecated
    public final boolean hasSMARTSProps() {
        return hasSMARTSPropsExcluding("");
    }

    /**
     * Determines if the atom has any SMARTS property except those identified by <code>exceptions</code>.
     * 
     * @param exceptions the properties to be ignored
     * @return true if there is at least one SMARTS property set
     * @see #setSMARTS
     * @deprecated
     */
    @Deprecated
    public final boolean hasSMARTSPropsExcluding(String exceptions) {
        SmartsAtomQuerifierIface smaAtQuery = null;
        try {
            // The SMARTS helper is loaded by name at run time. SecurityException is passed on, and
            // any other loading failure is only printed.
            smaAtQuery = (SmartsAtomQuerifierIface)MarvinModule.load("beldetia.marvin.io.formats.smiles.SmartsAtomQuerifierImpl");
        }
        catch (SecurityException ex) {
            throw ex;
        }
        catch (Exception e) {
            System.err.println("Cannot load SmartsAtomQuerifierImpl module\n");
        }
        return smaAtQuery.hasSMARTSPropsExcluding(this, exceptions);
    }
    
    /**
     * Sets the query properties of the atom from a SMARTS string.
     * 
     * @param s SMARTS string of the query atom, without '[' and ']'
     * @see #getQProp
     * @see #hasSMARTSProps
     * @deprecated
     */
    @Deprecated
    public void setSMARTS(String s) throws SecurityException {
        SmartsAtomQuerifierIface smaAtQuery = null;
        try {
            smaAtQuery = (SmartsAtomQuerifierIface)MarvinModule.load("beldetia.marvin.io.formats.smiles.SmartsAtomQuerifierImpl");
        }
        catch (SecurityException ex) {
            throw ex;
        }
        catch (Exception e) {
            System.err.println("Cannot load SmartsAtomQuerifierImpl module\n");
        }
        smaAtQuery.setSMARTS(this, s);
    }

    /**
     * Provides the query string of the atom.
     * @return the query string
     * @deprecated use {@link #getQueryString()}
     */
    @Deprecated
    public String getQuerystr() {
        return getQueryString();
    }

    
    /**
     * See {@link #setQuerystr(String, int)}.
     * @deprecated
     */
    @Deprecated
    public void setQuerystr(String s) {
        setQuerystr(s, 0);
    }

    /**
     * Sets the query properties of the atom from a SMILES/SMARTS query string.
     *
     * @param s the SMILES or SMARTS expression
     * @param options parsing options
     * @see #setQProp
     * @deprecated
     */
    @Deprecated
    public void setQuerystr(String s, int options) {
        SmartsAtomQuerifierIface smaAtQuery = null;
        try {
            smaAtQuery = (SmartsAtomQuerifierIface)MarvinModule.load("beldetia.marvin.io.formats.smiles.SmartsAtomQuerifierImpl");
        }
        catch (SecurityException ex) {
            throw ex;
        }
        catch (Exception e) {
            System.err.println("Cannot load SmartsAtomQuerifierImpl module\n");
        }
        smaAtQuery.setQuerystr(this, s, options);
    }
    
    
    /**
     * Sets the query string of the atom.
     * @param queryString the query string of the atom.
     */
    public void setQueryString(String queryString) {
        if(queryString != null) {
            // A non-null query string always creates the extra properties. Clearing one never
            // does.
            ExtraAtomProperties properties = getExtraProperties();
            properties.querystr = queryString;
        }
        else if(extraProperties != null) {
            extraProperties.querystr = null;
        }
    }
    
    /**
     * @return the query string of the atom, or null
     */
    public String getQueryString() {
        ExtraAtomProperties p = extraProperties;
        return p != null ? p.querystr : null;
    }

    /**
     * Sets the atom's alias string, the text to be shown as atom label
     * instead of the element symbol.
     * 
     * @param s alias string, or null
     */
    public void setAliasstr(String s) {
        ExtraAtomProperties p = extraProperties;
        if (p == null && s != null)
            p = getExtraProperties();
        if (p != null)
            p.aliasstr = s;
    }

    /**
     * Gives the alias string.
     * 
     * @return alias string, or null
     */
    public String getAliasstr() {
        ExtraAtomProperties p = extraProperties;
        return p != null ? p.aliasstr : null;
    }

    /**
     * Sets the extra label of the atom.
     * 
     * @param s the extra label, or null
     */
    public void setExtraLabel(String s) {
        ExtraAtomProperties p = extraProperties;
        if (p == null && s != null)
            p = getExtraProperties();
        if (p != null)
            p.extrastr = s;
    }

    /**
     * Sets the extra label colors, packed into a long.
     */
    public void setExtraLabelColor(long rgbs) {
        ExtraAtomProperties p = extraProperties;
        if (p == null && rgbs != 0)
            p = getExtraProperties();
        if (p != null)
            p.extrargbs = rgbs;
    }


    /**
     * Sets the extra label colors.
     * 
     * @param rgb1 the first color, stored in the lower 32 bits
     * @param rgb2 the second color, stored in the upper 32 bits
     */
    public void setExtraLabelColor(int rgb1, int rgb2) {
        setExtraLabelColor((((long) rgb2) << 32) | (rgb1 & 0xFFFFFFFFL));
    }

    /**
     * Gives the extra label.
     *
     * @return the extra label or null
     */
    public String getExtraLabel() {
        ExtraAtomProperties p = extraProperties;
        return p != null ? p.extrastr : null;
    }

    /**
     * Gives the extra label colors.
     * 
     * @return the two colors packed into a long
     */
    public long getExtraLabelColor() {
        ExtraAtomProperties p = extraProperties;
        return p != null ? p.extrargbs : 0;
    }

    /**
     * Gives one of the extra label colors.
     * 
     * @param i 0 or 1
     * @return the color
     */
    public int getExtraLabelColor(int i) {
        ExtraAtomProperties p = extraProperties;
        if (p == null)
            return 0;
        return getExtraLabelColor(p.extrargbs, i);
    }

    /**
     * Gives one of the colors packed into a long.
     * 
     * @param rgbs the packed colors
     * @param i 0 for the lower 32 bits, otherwise the upper 32 bits
     * @return the color
     * @see #getExtraLabelColor()
     * @see #getExtraLabelColor(int i)
     */
    public static int getExtraLabelColor(long rgbs, int i) {
        // Color 0 is the low 32 bits and color 1 the high 32 bits. Any i other than 0 selects the
        // high word.
        return i == 0 ? (int) (rgbs & 0xFFFFFFFFL) : (int) (rgbs >> 32);
    }

    /**
     * Removes the extra label and its colors.
     */
    public void clearExtraLabel() {
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            p.extrastr = null;
            p.extrargbs = 0;
        }
    }

    /**
     * Returns the atom list, or null.
     */
    public int[] getList() {
        ExtraAtomProperties p = extraProperties;
        return p != null ? p.getList() : null;
    }

    /**
     * Sets the atom list.
     * 
     * @param l atno array
     * @param n the number of elements to use
     */
    public void setList(int[] l, int n) {
        ExtraAtomProperties p = extraProperties;
        if (l != null && n > 0 && p == null)
            p = getExtraProperties();
        if (p != null)
            p.setList(l, n);
        resetGrinv();
    }

    public void setList(int[] l) {
        setList(l, l != null ? l.length : 0);
    }

    /**
     * Provides the reaction stereochemistry parameter of the atom.
     * @see #setReactionStereo(int)
     * @return the value of the reaction stereochemistry parameter.
     */
    public int getReactionStereo() {
        ExtraAtomProperties p = extraProperties;
        return p != null ? p.getReactionStereo() : 0;
    }

    /**
     * Sets the reaction stereochemistry parameter of the atom.
     * @see #RXNSTEREO_NONE
     * @see #RXNSTEREO_INVERSION
     * @see #RXNSTEREO_RETENTION
     * @param r the reaction stereochemistry parameter.
     */
    public void setReactionStereo(int r) {
        ExtraAtomProperties p = extraProperties;
        if (p == null && r != 0)
            p = getExtraProperties();
        if (p != null)
            p.setReactionStereo(r);
    }

    /**
     * Removes all data (resets to initial state), except from parent, bonds,
     * coordinates, atomic number, mass number, residue atom id and selection.
     */
    public void clear() {
        int f = countFlags;
        f &= ~HCOUNT_MASK; // hcount only
        // Clears the implicit H bits and writes back the encoding of a zero charge. Atomic number,
        // mass number and residue atom id stay as they are.
        countFlags = (f & ~CHARGE_MASK) | (CHARGE0 << CHARGE_OFF);
        // Only the selection bit survives a clear.
        flags &= SELECTED;
        atomSetFlags = 0;
        extraProperties = null;
        resetGrinv();
    }

    /**
     * Removes all data (resets to initial state) and sets only the atomic number.
     */
    void clear(int atno) {
        xCoordinate = yCoordinate = zCoordinate = 0;
        bondCount = 0;
        clear(); 
        // The atomic number is rewritten after clear(), because clear() keeps whatever atomic
        // number was there before.
        countFlags = (atno & ATNO_MASK) | (CHARGE0 << CHARGE_OFF);
    }

    
    /**
     * Clones the properties of this atom, BUT NOT THE CONNECTIONS.
     * @see MolAtom#set
     */
    @Override
    public MolAtom clone() {
        MolAtom a = new MolAtom(0, xCoordinate, yCoordinate, zCoordinate);
        a.set(this);
        return a;
    }

    /**
     * Provides the String containing the class name, index and symbol of
     * the atom in the form 'class[index:Symbol]' where 'class' is the class
     * name without the package part. If the atom belongs to a set, ",set"
     * and the set number are appended after the symbol.
     */
    @Override
    public String toString() {
        String s = super.toString();
        int i = s.lastIndexOf('.');
        StringBuffer sb = new StringBuffer(i >= 0 ? s.substring(i + 1) : s);
        sb.append('[');
        String sym = getSymbol();
        sb.append(Integer.toString(index)).append(":");
        // Falls back to the long name when the symbol is null or empty, which happens for pseudo
        // atoms without an alias.
        sb.append(((sym != null && !sym.isEmpty()) ? sym : nameOf(getAtno())));
        if(getSetSeq() !=0){
            sb.append(",set");
            sb.append(getSetSeq());
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Checks if the given point is inside the atom label.
     */
    public boolean insideLabel(double x, double y) {
        // Coordinates have y growing upwards, so corners[1] is the top edge and corners[3] the
        // bottom edge.
        if (corners != null)
            return x > corners[0] && x < corners[2] && y < corners[1] && y > corners[3];
        return false;
    }

    /**
     * Gives the atomic number of the given symbol. "D" and "T" give 1,
     * "R" and "R" followed by a non-negative number give RGROUP.
     * 
     * @param e the symbol
     * @return the atomic number, or zero for an unknown symbol
     */
    @Deprecated
    public static int numOf(String e) {
        e = e.trim();            
        // The symbol table is checked first. Only after that, "R" alone or "R" followed by a
        // non-negative integer maps to RGROUP, so "R-1" gives 0.
        Integer z = SYMBOL_HASH.get(e);
        if (z != null)
            return z.intValue();
        if (e.startsWith("R")) {
            if (e.length() == 1) {
                return RGROUP;
            }
            try {
                return Integer.parseInt(e.substring(1)) < 0 ? 0 : RGROUP;
            } catch (NumberFormatException ex) {
                ;
            }
        }
        return 0;
    }

    /**
     * @param element
     * @see #numOf(String)
     * @deprecated use numOf()
     */
    @Deprecated
    public static int getAtomicNumber(String element) {
        int res = numOf(element);
        if (res <= 0) {
            throw new IllegalArgumentException("Unknown chemical element: " + element);
        }
        return res;
    }
    /**
     * Gives the symbol of the atom type.
     * 
     * @param z atomic number
     * @return the symbol, or an empty string for an out of range value
     */
    public static String symbolOf(int z) {
        // Codes between ELEMENT_COUNT and SPEC_ATNO_OFFSET return null, not "". A negative z
        // throws.
        return z < ELEM_SYMBOLS.length ? ELEM_SYMBOLS[z] : "";
    }
    
    /**
     * Gives the symbol of the isotope: "D" and "T" for hydrogen with mass
     * number 2 and 3, otherwise the element symbol.
     * 
     * @param z atomic number
     * @param a the mass number
     * @return the symbol, or an empty string for an out of range value
     */
    public static String symbolOf(int z, int a) {
        if (z == 1) {
            if (a == 2)
                return "D";
            if (a == 3)
                return "T";
        }
        return z < ELEM_SYMBOLS.length ? ELEM_SYMBOLS[z] : "";
    }

    /**
     * Gives the name of the atom type.
     * 
     * @return the element name, or an empty string for an out of range value
     */
    public static String nameOf(int z) {
        return z < LONG_NAMES.length ? LONG_NAMES[z] : "";
    }
    /**
     * Gives the electronegativity.
     * 
     * @return the electronegativity
     */
    public static int electronegOf(int z) {
        // There is no bounds check: codes outside 0..ATOM_TYPE_MAX throw.
        return ELECTRONEGS[z];
    }
    /**
     * Gives the number of oxidation states.
     */
    public static int numoxstatesOf(int z) {
        return OXIDATION_STATES[z].length;
    }
    /**
     * Gives oxidation state k.
     */
    public static int oxstateOf(int z, int k) {
        return OXIDATION_STATES[z][k];
    }
    /**
     * Returns the maximal absolute value of oxidation state of the given element.
     * @param z atomic number of the element
     * @return maximal absolute value of oxidation state of the given element
     */
    public static int maxAbsOxStateOf(int z) {
        // oxygen gives 3
        if (z == 8)
            return 3;
        
        int l = OXIDATION_STATES[z].length;
        int max = 0;
        for (int i = 0; i < l; i++) {
            int t = 0;
            max = max < (t = Math.abs(OXIDATION_STATES[z][i])) ? t : max;
         }
        return max;
    }
    
    /**
     * Gives the most negative oxidation state of the given element.
     * @param z atomic number of the element
     */
    public static int negOxOf(int z) {
        return z < NEGATIVE_OXIDATION.length ? NEGATIVE_OXIDATION[z] : 0;
    }
    /**
     * Gives the least positive positive oxidation state of the given element.
     * @param z atomic number of the element
     */
    public static int posOxOf(int z) {
        return z < POSITIVE_OXIDATION.length ? POSITIVE_OXIDATION[z] : 0;
    } 
    /**
     * Gives the atomic charge of a "neutral" ion, originated from that element.
     * @return atomic charge of that ion
     */
    public static int ionChargeOf(int z) {
        return z < ION_CHARGE.length ? ION_CHARGE[z] : 0;
    }
    /**
     * Gives the covalent radius of the element.
     * 
     * @param t radius type, 1 = single, 2 = double, 3 = triple bond
     * @return the covalent radius, 0.5 for an out of range atomic number
     */
    public static double covalentRadiusOf(int z, int t) {
        // Only the atomic number is range checked. A radius type outside 0..7 throws.
        return z < COVALENT_RADII[t].length ? COVALENT_RADII[t][z] : 0.5;
    }

    /**
     * @param z
     * @return the default natural weight
     * @see PeriodicSystem#getMass
     */
    public static double naturalWeightOf(int z) {
        return PeriodicSystem.getMass(z);
    }

    /**
     * Gives the isotope type: 0 for unknown, 2 for natural (nonzero abundance),
     * 1 otherwise.
     * @see PeriodicSystem#getAbundance
     */
    public static int isotopeType(int z, int a) {
        int i = PeriodicSystem.indexOfIsotope(z, a);
        if (i < 0)
            return 0;
        // An isotope unknown to PeriodicSystem gives 0. A known one with zero abundance gives 1.
        return PeriodicSystem.getAbundance(z, a) != 0 ? 2
                : 1;
    }

    /**
     * Calculates twice the sum of bond multiplicities.
     * 
     * @param countH if true, H atoms are counted as well
     * @param all2 if true, each bond is counted 2 times
     * @return twice the sum of bondmultiplicities
     */
    public int twicesumbonds(boolean countH, boolean all2) {
        return twicesumbonds(countH, all2, null);
    }
        
    /**
     * Calculates twice the sum of bond multiplicities.
     * @param countH if true, H atoms are counted as well
     * @param all2 if true, each bond is counted 2 times
     * @param isMin null for the default electron counts, true for the minimum,
     * false for the maximum electron counts of the bond types
     * @return twice the sum of bondmultiplicities
     */ 
    private int twicesumbonds(boolean countH, boolean all2, Boolean isMin) {
        int x = 0;
        // When all2 is set, each counted neighbour adds exactly 2 whatever its bond type, so
        // halving the result gives the neighbour count.
        if (all2) {
            for (int i = bondCount-1; i >= 0; i--) {
                MolAtom a = theBonds[i].getOtherAtom(this);
                if (a.getAtno() == LP)
                    continue;
                boolean isH = (a.countFlags & ATNO_MASK) == 1;
                if (isH && !countH)
                    continue;
                x += 2;
            }
        } else {
            // 4-bit bond counters for each bond type
            int bcountbits = 0;
            for (int i = bondCount-1; i >= 0; i--) {
                MolBond b = theBonds[i];
                MolAtom a = b.getOtherAtom(this);
                // Bonds to lone-pair atoms and coordinate bonds add nothing to the sum.
                if (a.getAtno() == LP || b.isCoordinate())
                    continue;
                boolean isH = (a.countFlags & ATNO_MASK) == 1;
                if (isH && !countH)
                    continue;
                int btype = b.getType();
                int numElectrons;
                // A null isMin selects the default electron table; true and false select the
                // minimum and maximum tables. This is what gives getValenceMin and getValenceMax
                // their range.
                if (isMin == null) {
                    numElectrons = MolBond.NUMELECTRONS[btype];
                } else if (isMin) {
                    numElectrons = MolBond.NUMELECTRONS_MIN[btype];
                } else {
                    numElectrons = MolBond.NUMELECTRONS_MAX[btype];
                }
                x += numElectrons;
                // A counter wraps after 15 bonds of the same type, because only four bits are kept
                // per type.
                int d = btype << 2; // no more than 15 bonds
                // Increments only the counter of this bond type and leaves the others alone. For
                // example, two type-4 bonds leave 2 in bits 16-19.
                bcountbits = (bcountbits & ~(15 << d)) | (((bcountbits >> d) & 15) + 1) << d;
            }
            // From here on the electron sum is corrected for atoms that have type-4 bonds. Any
            // atom without such bonds returns the plain sum.
            int bcount4 = (bcountbits >> 16) & 15;
            int a = countFlags & ATNO_MASK;
            int c = getCharge();
            // Three type-4 bonds on a +1 charged atom always give 6, whatever the per-bond
            // electron counts were.
            if (bcount4 == 3 && c == 1) {
                return 6;
            } else {
                // A neutral carbon with two type-4 bonds and no type-2 bond also keeps the plain
                // sum.
                if (bcount4 == 0 || bcount4 == 2 && a == 6 && c == 0
                        && (bcountbits >> 8 & 15) == 0) 
                    return x;
            }
            int hcount = getNonQueryImplicitHcount();
            // With three type-4 bonds, neutral N/P and C(-1) lose 3, and every other element loses
            // 1.
            if (bcount4 == 3) { // three aromatic bonds
                if ((a == 7 || a == 15) && c == 0) 
                    x -= 3;
                else if (a == 6 && c == -1)
                    x -= 3;
                else
                    x -= 1;
            } else if (bcount4 == 2) { // two aromatic bonds
                int bcount1 = (bcountbits >> 4) & 15;
                int bcount2 = (bcountbits >> 8) & 15;
                // With two type-4 bonds plus one type-2 bond, only C, O and S are corrected, each
                // losing 2.
                if (bcount2 == 1) {
                    if ((a == 6 || a == 8 || a == 16)) {
                        x -= 2;
                    }
                } else {
                    // Without a type-2 bond, the decision depends on the inline implicit H count,
                    // the single-bond count and the charge.
                    if ((a == 7 || a == 15) && hcount + bcount1 - c == 1
                            || a == 6 && c != 0 && (hcount == 1 || bcount1 == 1) 
                            || (a == 8 || a == 16 || a == 34 || a == 52)
                            && hcount - c == 0) {
                        x -= 2;
                    }
                }
            }
        }
        return x;
    }

    /**
     * Sets the valence error flag if the query properties or the valence
     * property are inconsistent with the bonds of the atom, clears it otherwise.
     */
    public void qpropCheck() {
        // Starts from an error state and clears it only when none of the conditions below holds.
        flags |= VALENCE_ERROR;
        if (extraProperties != null && extraProperties.hasKnownQueryProps()) {
            int qH = getQPropAsInt("H");
            int qx = getQPropAsInt("X");
            int nbWithoutH = twicesumbonds(false, true) / 2;
            int nbWithH = qH > 0 ? nbWithoutH + qH : nbWithoutH;
            int qv = getValenceProp();
            int xh = twicesumbonds(true, false) / 2;
            int xqH = (twicesumbonds(false, false) / 2) + qH;
            int r = getQPropAsInt("r");
            
            // The error stays set when the query "X" is exceeded or above 4, when more than four
            // neighbours are counted, when the valence property is exceeded, or when the ring size
            // query "r" is below 3 or larger than the smallest ring.
            if (!(qx >= 0 && (nbWithH > qx || qx > 4)
                    || nbWithH > 4
                    || (qH >= 0 && xqH > qv || xh > qv) && qv >= 0
                    || r >= 0 && r < 256 && (r < 3 || sringsize() < r)))
                flags &= ~VALENCE_ERROR;
        } else {
            int qv = getValenceProp();
            if (qv < 0) {
                flags &= ~VALENCE_ERROR;
            } else {
                int xh = twicesumbonds(true, false) / 2;
                if (xh <= qv)
                    flags &= ~VALENCE_ERROR;
            }
        }
    }
    /**
     * Assigns implicit H(s) or Valence error property to the atom based on deduced electron count.
     */
    public void valenceCheck() {
        MoleculeGraph molecule = getParent();
        if (molecule == null) {
            throw new UnsupportedOperationException("ValenceCheck is supported for atoms in molecules only");
        }
        else if (!molecule.isValenceCheckEnabled()) {
            return;
        }
        else {
            ValenceCheckOptions options = molecule.getValenceCheckOptions();
            // Aromatic atoms go to the aromatic-aware check, unless local aromaticity is enabled
            // in the options.
            if (options.isLocalAromatic() || !hasAromaticBond()) {
                int h = getQPropAsInt("h");
                // A query "h" or "H" fixes the hydrogens, so the inline count is zeroed and no
                // calculation is done.
                if (h > -1 || getQPropAsInt("H") > -1) {
                    setImplicitHcount(0);
                }
                else {
                    ValenceCalculator vc = new ValenceCalculator(options);
                    try {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("Calculating valence for: " + this);
                        }
                        Valence v = vc.calculateFreeValenceElectronCount(molecule, this);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("Calculated valence for " + this + " is: " + v);
                        }
                        // The stale mark is cleared before the implicit H count is applied.
                        // setImplicitHBasedOnValence clears it again after the count has changed.
                        this.setIsValenceCheckNeeded(false);
                        setImplicitHBasedOnValence(v);
                    } 
                    catch (ValenceException ve) {
                        // A failed calculation leaves the atom marked for a later retry.
                        this.setIsValenceCheckNeeded(true);
                    }
                }   
            }   
            else {
                ValenceCheck.check(this, options);
                this.setIsValenceCheckNeeded(false);
            }
        }
    }

    /**
     * Stores the corners of the atom label on the canvas.
     * @param xnw north-west corner x
     * @param ynw north-west corner y
     * @param xse south-east corner x
     * @param yse south-east corner y
     */
    public void setCorners(double xnw, double ynw, double xse, double yse) {
        if (corners == null) {
            corners = new double[4];
        }
        corners[0] = xnw;
        corners[1] = ynw;
        corners[2] = xse;
        corners[3] = yse;
    }

    /**
     * Moves the label corners by the given offset.
     * @param diffx x offset
     * @param diffy y offset
     */
    public void moveCorners(double diffx, double diffy) {
        if (corners != null) {
            corners[0] += diffx;
            corners[2] += diffx;
            corners[1] += diffy;
            corners[3] += diffy;
        }
    }

    /**
     * Gives internal flags.
     * 
     * @return flags value
     * @see #VALENCE_CHECKED
     * @see #VALENCE_ERROR
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Sets internal flags.
     * 
     * @param f flags value
     * @see #VALENCE_CHECKED
     * @see #VALENCE_ERROR
     */
    public void setFlags(int f) {
        flags = f;
         this.setIsValenceCheckNeeded(true);
        resetGrinv();
    }

    /**
     * Sets internal flags. 
     * @param f flags value
     * @param mask the selected flags
     * @see #VALENCE_CHECKED
     * @see #VALENCE_ERROR
     */
    public void setFlags(int f, int mask) {
        flags &= ~mask;
        flags |= (f & mask);
         this.setIsValenceCheckNeeded(true);
        resetGrinv();
    }

    /**
     * Gives the selection state of the atom.
     * 
     * @return true, if the atom is selected
     * @see #setSelected
     */
    public boolean isSelected() {
        return (flags & SELECTED) != 0;
    }

    /**
     * Sets the selection state of the atom.
     * @param sel true, if the atom shall be marked selected (false otherwise)
     * @see #isSelected
     */
    public void setSelected(boolean sel) {
        if (sel)
            flags |= SELECTED;
        else
            flags &= ~SELECTED;
    }

    /**
     * Checks if the atom has valence error property set.
     * @return true if this flag set.
     * @see #VALENCE_ERROR
     */
    public boolean hasValenceError() {
        return (flags & VALENCE_ERROR) != 0;
    }

    /**
     * Sets the valence error property flag.
     * @param v if true, sets this flag, clears it otherwise.
     * @see #hasValenceError
     */
    public void setValenceError(boolean v) {
        if (v)
            flags |= VALENCE_ERROR;
        else
            flags &= ~VALENCE_ERROR;
    }
    /**
     * Checks if any bond of this atom has the stereo care flag.
     * @return <code>true</code> if a bond has the stereo care flag, otherwise <code>false</code>.
     */
    public boolean getStereoCare() {
        for (int i = 0; i < bondCount; i++) {
            MolBond b = theBonds[i];
            if ((b.getFlags() & 0x200) != 0)
                return true;
        }
        return false;
    }

    /**
     * Gives the stereo group type, or 0 if the atom is not member of a stereo group.
     * @see #setStereoGroupType(int)
     */
    public int getStereoGroupType() {
        ExtraAtomProperties p = extraProperties;
        return p == null ? 0 : p.getStereoGroupType();
    }

    /**
     * Sets the stereo group type or 0.
     * @see #getStereoGroupType()
     * @param t the stereo group type
     */
    public void setStereoGroupType(int t) {
        ExtraAtomProperties p = extraProperties;
        if (p != null)
            p.setStereoGroupType(t);
        else if (t != 0) {
            p = getExtraProperties();
            p.setStereoGroupType(t);
        }
    }

    /**
     * Gives the stereo group number.
     * @see #setStereoGroupNumber(int)
     * @return the stereo group number, 1 is the default
     */
    public int getStereoGroupNumber() {
        ExtraAtomProperties p = extraProperties;
        return p == null ? 1 : p.getStereoGroupNumber();
    }

    /**
     * Sets the stereo group number.
     * @see #getStereoGroupNumber()
     * @param n the stereo group number, 1 is the default
     */
    public void setStereoGroupNumber(int n) {
        ExtraAtomProperties p = extraProperties;
        if (p != null)
            p.setStereoGroupNumber(n);
        else if (n != 1) {
            p = getExtraProperties();
            p.setStereoGroupNumber(n);
        }
    }

    /**
     * Checks if the special isotope symbol ("D" or "T") is used for this atom:
     * it is preferred and the atom is hydrogen with mass number 2 or 3.
     */
    public boolean isSpecIsotopeSymbolUsed() {
        if (isSpecIsotopeSymbolPreferred()) {
            int z = this.getAtno();
            int a = this.getMassno();
            return z == 1 && (a == 2 || a == 3);
        }
        return false;
    }

    /**
     * Gives the flag indicating that writing special isotope symbols is desired. Default: false
     * @see #setSpecIsotopeSymbolPreferred
     * @see #isSpecIsotopeSymbolUsed
     */
    public boolean isSpecIsotopeSymbolPreferred() {
        ExtraAtomProperties p = extraProperties;
        return p != null && p.isSpecIsotopeSymbolPreferred();
    }

    /**
     * Sets the flag indicating that writing special isotope symbols is desired. Default: false
     *
     * @param v the flag value
     * @see #isSpecIsotopeSymbolPreferred
     * @see #isSpecIsotopeSymbolUsed
     */
    public void setSpecIsotopeSymbolPreferred(boolean v) {
        ExtraAtomProperties p = extraProperties;
        if (p != null) {
            p.setSpecIsotopeSymbolPreferred(v);
        } else if (v) {
            p = getExtraProperties();
            p.setSpecIsotopeSymbolPreferred(v);
        }
    }

    /**
     * Checks if the atom is N, P or C(-1) with at least two aromatic bonds.
     */
    private boolean isSpecialAromatic() {
        int atno = getAtno();
        int arom = 0;
        // Only N, P or a C with charge -1 qualify; other atoms always give false.
        if (atno == 7 || atno == 15 || (atno == 6 && getCharge() == -1)) {
            for (int j = getBondCount() - 1; j >= 0; j--) {
                if (getBond(j).getType() == 4) {
                    arom++;
                }
            }
        }
        return arom >= 2;
    }

    // AUXILIARY METHODS - to be called only by molecular topology machinery

    /**
     * This method does not set the other atom of the bond.
     * 
     * @return true, if the atom has been valence checked
     */
    protected boolean add(MolBond b) {
        // The same bond instance is never added twice. The array grows by exactly one slot when
        // full.
        if (indexOfReferenced(b) < 0) {
            if (bondCount >= theBonds.length) {
                MolBond[] e = new MolBond[bondCount + 1];
                for (int i = 0; i < bondCount; i++)
                    e[i] = theBonds[i];
                theBonds = e;
            }
            theBonds[bondCount++] = b;
        }
        // Reports whether the atom was valence-checked before, so the caller can decide to
        // recheck.
        if ((flags & VALENCE_CHECKED) != 0)
            return true;
        else
            return false;
    }

    /**
     * Removes the excess space from the 'bonds' array.
     */
    public void pack() {
        if (bondCount < theBonds.length) {
            MolBond[] e = new MolBond[bondCount];
            for (int i = 0; i < bondCount; i++)
                e[i] = theBonds[i];
            theBonds = e;
        }
    }

    /**
     * Removes all bonds from this atom.
     */
    protected void removeAllBonds() {
        bondCount = 0;
        for (int j = 0; j < theBonds.length; j++)
            theBonds[j] = null;
    }

    /**
     * Removes all bonds from this atom. The parameter is ignored.
     */
    protected void removeAllBonds(boolean clearFromAttachmentPoints) {
        this.removeAllBonds();
    }
    

    /**
     * Removes the given bond from this atom.
     * @see #removeBond
     */
    protected void removeBond(MolBond bond) {
        removeBond(bond, true);
    }

    /**
     * Removes the given bond from this atom.
     * @see #removeBond
     */
    protected void removeBond(MolBond bond, boolean clearFromAttachmentPoints) {
        for (int i = bondCount - 1; i >= 0; i--) {
            if (theBonds[i] == bond) {
                removeBond(i, clearFromAttachmentPoints);
            }
        }
    }
    
    protected void removeBond(int i) {
       this.removeBond(i, true);
    }


    /**
     * Removes the bond at the given position.
     * @param i
     * @param clearFromAttachmentPoints
     */
    protected void removeBond(int i, boolean clearFromAttachmentPoints) {
        boolean vc = true;
        // Keeps the remaining bonds in order by shifting the later ones left.
        for (int j = i + 1; j < bondCount; j++)
            theBonds[j - 1] = theBonds[j];
        theBonds[--bondCount] = null;
        this.setIsValenceCheckNeeded(true);
        // N, P or C(-1) that still has at least two type-4 bonds gains one implicit H, unless it
        // has a valence error.
        if (isSpecialAromatic() && (!hasValenceError()))
            setImplicitHcount(getImplicitHcount() + 1);
        if ((flags & VALENCE_CHECKED) != 0 && getParent() != null) { 
            for (int j = 0; j < bondCount; j++) {
                // A new valence check runs only when every remaining neighbour belongs to the same
                // parent.
                if (theBonds[j].getOtherAtom(this).getParent() != getParent()) {
                    vc = false;
                    break;
                }
            }
            if (vc) valenceCheck();
        }
        if (this.isLinkNode()) {
            int outerIdx1 = extraProperties.getLinkNodeOuterBondIdx(0);
            int outerIdx2 = extraProperties.getLinkNodeOuterBondIdx(1);
            // Removing a link node outer bond turns the atom back into a plain atom. Removing any
            // other bond shifts the stored outer indices past i down by one.
            if (outerIdx1 == i || outerIdx2 == i) {
                setMaxRepetitions(1);
                setMinRepetitions(1);
            } else {
                if (outerIdx1 > i) {
                    extraProperties.setLinkNodeOuterBondIdx(0, outerIdx1-1);
                }
                if (outerIdx2 > i) {
                    extraProperties.setLinkNodeOuterBondIdx(1, outerIdx2-1);
                }
            }
        }
    }

    /**
     * Computes the parity of the permutation sorting four numbers.
     * 
     * @return +1 for an even, -1 for an odd permutation, 0 if two numbers are equal
     */
    public static int paritySign(int a, int b, int c, int d) {
        // Sorts the four values with a fixed six-step compare-and-swap network. Each swap flips
        // the sign, so the result is the parity of the permutation that sorts them. For example
        // (2,1,3,4) needs one swap and gives -1, while (2,1,4,3) needs two and gives +1.
        int sign = 1;
        if (a > b) {
            int t = a;
            a = b;
            b = t;
            sign = -sign;
        }
        if (a > c) {
            int t = a;
            a = c;
            c = t;
            sign = -sign;
        }
        if (a > d) {
            int t = a;
            a = d;
            d = t;
            sign = -sign;
        }
        if (b > c) {
            int t = b;
            b = c;
            c = t;
            sign = -sign;
        }
        if (b > d) {
            int t = b;
            b = d;
            d = t;
            sign = -sign;
        }
        if (c > d) {
            int t = c;
            c = d;
            d = t;
            sign = -sign;
        }
        // After sorting, any two equal inputs end up next to each other, so comparing neighbours
        // is enough to detect a tie and return 0.
        if (a == b || b == c || c == d)
            sign = 0;
        return sign;
    }

    /**
     * Decides if two quadruples have the same parity sign.
     */
    public static boolean isSameParityClass(int i1, int i2, int i3, int i4, 
            int j1, int j2, int j3, int j4) {
        // Two quadruples that both contain a duplicate both score 0, so they count as the same
        // parity class.
        int sign1 = paritySign(i1, i2, i3, i4);
        int sign2 = paritySign(j1, j2, j3, j4);
        return sign1 == sign2;
    }

    /**
     * Checks if the atom has at most one bond to a non-hydrogen atom.
     * 
     * @return true if the atom is terminal
     */
    public boolean isTerminalAtom() {
        int ehc = getExplicitHcount();
        int nb = getBondCount();
        // Explicit H neighbours are not counted, so a carbon with three H and one C is terminal.
        return nb - ehc <= 1;
    }

    /**
     * Checks if two atoms have the same properties, ignoring the selection,
     * the implicit hydrogen count and the coordinates.
     * @param a the atom to be checked
     * @return true if the properties are equal
     */
    public boolean haveEqualProperties(MolAtom a) {
        if (this == a)
            return true;
        // The selection bit and the implicit H count are ignored in this comparison, and
        // coordinates are not compared at all.
        if ((flags & ~SELECTED) != (a.flags & ~SELECTED) || 
                (countFlags & ~HCOUNT_MASK) != (a.countFlags & ~HCOUNT_MASK) || 
                atomSetFlags != a.atomSetFlags)
            return false;
        if (extraProperties == null && a.extraProperties == null)
            return true;
        if (extraProperties != null && a.extraProperties != null)
            return extraProperties.equals(a.extraProperties);
        return false;
    }

    protected int countAllAtoms() {
        return 1;
    }

    /** 
     * Gives the number of lone pairs of the atom, or -1 if it has no parent.
     */
    public int getLonePairCount() {
        MoleculeGraph parent = getParent();
        if (parent != null && parent instanceof MoleculeGraph) {
            // The index field is refreshed from the parent as a side effect.
            index = parent.indexOf(this);
            if (index != -1) {
                return parent.getLonePairCount(index);
            }
        } 
        return -1;
    }

    public int getElectronProp() {
        if (extraProperties != null) {
            return extraProperties.getElectronProp();
        }
        return 0;
    }
    
    private void initExtraProperties() {
        if (extraProperties == null) {
            extraProperties = new ExtraAtomProperties();
        }
    }
    public void setElectronProp(int eProp){
        initExtraProperties();
        extraProperties.setElectronProp(eProp);
    }
    /**
     * With this tool temporary objects can be stored in atoms
     */
    public void storeTemporaryObject(String key, Object val) {
        if (extraProperties == null) {
            extraProperties = new ExtraAtomProperties();
        }
        extraProperties.storeTemporaryObject(key, val);
    }
    public Object getTemporaryObject(String key) {
        if (extraProperties != null)
            return extraProperties.getTemporaryObject(key);
        else 
            return null;
    }

    // ==================== PRIVATE METHODS =================================

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Version 7 format. readObject rejects anything newer, so any change to the layout must
        // raise the version and the read side together.
        oos.writeByte(7);//Serialisation version
        
        oos.writeShort(bondCount);
        for (int i = 0; i < bondCount; i++) {
            oos.writeObject(theBonds[i]);
        }
        oos.writeInt(index);
        oos.writeObject(parentGraph);

        // Each control bit marks an optional field that is written only when it differs from its
        // default. readObject reads the fields in the same order.
        int control = 0;
        if (getX() != 0.0 || getY() != 0.0)
            control |= 1; // nonzero(x,y)
        if (getZ() != 0.0)
            control |= 2; // nonzero(z)
        if (getMassno() != 0)
            control |= 4; // nonzero(mass)
        if (getCharge() != 0)
            control |= 8; // nonzero(charge)
        if (getRadical() != 0)
            control |= 16; // nonzero(radical)
        if (getNonQueryImplicitHcount() != 0)
            control |= 32; // nonzero(hcount)
        if (getSetSeq() != 0)
            control |= 64; // nonzero(setSeq)
        if (getAtomMap() != 0)
            control |= 128; // nonzero(atommap)
        if (getResidueSeq() != 0 || getResidueType() != 0
                || getResidueAtomId() != 0)
            control |= 256; // nonzero(residue)
        if (getStereoGroupType() != 0 || getStereoGroupNumber() != 0) {
            control |= 512; // nonzero(stereogroup)
        }
        if (getRgroup() != 0)
            control |= 1024; // nonzero(rgroup)

        int f = getFlags();
        short pbits = 0;

        // Only the low 7 bits of flags are stored here. The reaction stereo is packed into pbits
        // 128 or 256.
        if ((f & 1) != 0)
            pbits |= 1;
        if ((f & 2) != 0)
            pbits |= 2;
        if ((f & 4) != 0)
            pbits |= 4;
        if ((f & 8) != 0)
            pbits |= 8;
        if ((f & 16) != 0)
            pbits |= 16;
        if ((f & 32) != 0)
            pbits |= 32;
        if ((f & 64) != 0)
            pbits |= 64;

        int rxnstereo = getReactionStereo();
        if (rxnstereo != RXNSTEREO_NONE) {
            if (rxnstereo == RXNSTEREO_INVERSION)
                pbits |= 128;
            else
                pbits |= 256;
        }
        if (pbits != 0)
            control |= 2048;
        if (getList() != null || getQueryString() != null || getAliasstr() != null
                || getQProps() != null)
            control |= 4096;
        if (getHybridizationState() != 0)
            control |= 8192;
        if (getExtraLabel() != null || getExtraLabelColor() != 0)
            control |= 16384;
        if (getMinRepetitions() != 1 || getMaxRepetitions() != 1)
            control |= 32768;
        if (getValenceProp() >= 0)
            control |= 65536;
        Sgroup attachpsg = getAttachParentSgroup();
        if (attachpsg != null)
            control |= 131072;
        if (getLinkNodeOuterAtom(0) != -1 || getLinkNodeOuterAtom(1) != -1)
            control |= 262144;
        if (isSpecIsotopeSymbolPreferred())
            control |= 524288;

        oos.writeInt(control);
        if ((control & 1) != 0) {
            oos.writeDouble(getX());
            oos.writeDouble(getY());
        }
        if ((control & 2) != 0)
            oos.writeDouble(getZ());
        oos.writeShort(getAtno());
        if ((control & 4) != 0)
            oos.writeShort(getMassno());
        if ((control & 8) != 0)
            oos.writeShort(getCharge());
        if ((control & 16) != 0)
            oos.writeByte(getRadical());
        if ((control & 32) != 0)
            oos.writeShort(getNonQueryImplicitHcount());
        if ((control & 64) != 0)
            oos.writeInt(getSetSeq());
        if ((control & 128) != 0)
            oos.writeInt(getAtomMap());
        if ((control & 256) != 0) {
            oos.writeInt(getResidueSeq());
            oos.writeShort(getResidueType());
            oos.writeShort(getResidueAtomId());
        }
        if ((control & 512) != 0) {
            oos.writeByte(getStereoGroupType());
            oos.writeInt(getStereoGroupNumber());
        }
        if ((control & 1024) != 0)
            oos.writeShort(getRgroup());

        if ((control & 2048) != 0)
            oos.writeShort(pbits);
        if ((control & 4096) != 0) {
            int[] list = getList();
            if (list != null) {
                oos.writeShort(list.length);
                for (int i = 0; i < list.length; i++)
                    oos.writeShort((short) list[i]);
            } else
                oos.writeShort(0);
            oos.writeObject(getQueryString());
            oos.writeObject(getAliasstr());
            Map<String, Object> qprops = getQProps();
            if (qprops != null) {
                Set<String> keyset = qprops.keySet();
                oos.writeShort(keyset.size());
                for (Iterator<String> it = keyset.iterator(); it.hasNext(); ) {
                    String key = it.next();
                    oos.writeObject(key);
                    oos.writeObject(qprops.get(key));
                }
            } else
                oos.writeShort(0);
        }
        if ((control & 8192) != 0)
            oos.writeByte(getHybridizationState());

        if ((control & 16384) != 0) {
            oos.writeObject(getExtraLabel());
            oos.writeLong(getExtraLabelColor());
        }
        if ((control & 32768) != 0) {
            oos.writeInt(getMinRepetitions());
            oos.writeInt(getMaxRepetitions());
        }
        if ((control & 65536) != 0)
            oos.writeShort((short) getValenceProp());

        if ((control & 131072) != 0)
            oos.writeObject(attachpsg);
        if ((control & 262144) != 0) {
            oos.writeInt(getLinkNodeOuterAtom(0));
            oos.writeInt(getLinkNodeOuterAtom(1));
        }
        // These bits hold the state not covered by control: selection, valence error, checked,
        // fixed charge, label corners, electron property and R-group attachment order.
        byte bits = isSelected() ? (byte) 1 : (byte) 0;
        if (hasValenceError())
            bits |= 2;
        if ((f & VALENCE_CHECKED) != 0)
            bits |= 4;
        if ((f & FIX_CHARGE) != 0)
            bits |= 8;
        if (corners != null)
            bits |= 16;
        if (getElectronProp() != 0)
            bits |= 32;
        if(getRgroupAttachmentPointOrder() != 0)
            bits |= 64;
        oos.writeByte(bits);
        if ((bits & 16) != 0) {
            oos.writeByte(corners.length);
            for (int i = 0; i < corners.length; i++)
                oos.writeDouble(corners[i]);
        }
        if ((bits & 32) != 0) {
            oos.writeInt(getElectronProp());
        }
        if ((bits & 64) != 0) {
            oos.writeInt(getRgroupAttachmentPointOrder());
        }
        
        // The property count is always written, even when it is 0, because readObject of version 4
        // and later expects it.
        if(properties != null) {
            int size = properties.size();
            oos.writeInt(size);
            for(Map.Entry<String, Object> e:properties.entrySet()) {
                oos.writeObject(e.getKey());
                oos.writeObject(e.getValue());
            }
        }
        else {
            oos.writeInt(0);//Number of properties in collection is zero.
        }

        writeBicycloStereoDescriptors(oos);
    }


    /**
     * Writes the bicyclo stereo descriptors of the atom.
     */
    private void writeBicycloStereoDescriptors(ObjectOutputStream oos) throws IOException {
        BicycloStereoDescriptor[] descriptors = getBicycloStereo();
        int size = descriptors != null ? descriptors.length : 0;
        // The descriptor count is always written, even when it is 0.
        oos.writeInt(size);
        if (size > 0) {
            for (BicycloStereoDescriptor descriptor: descriptors) {
                descriptor.write(oos);
            }
        }
    }
    
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();//VERSION
        if (version > 7) {
            throw new IOException("Cannot deserialize atom with future version (" + version + ")");
        }   
        bondCount = ois.readShort();
        theBonds = new MolBond[bondCount];
        for (int i = 0; i < bondCount; i++)
            theBonds[i] = (MolBond) ois.readObject();
        index = ois.readInt();
        parentGraph = (MoleculeGraph) ois.readObject();
        // Version 0 stored the control word as a short.
        int control = version == 0 ? (int) ois.readShort() : ois.readInt();
        double x = (control & 1) != 0 ? ois.readDouble() : 0;
        double y = (control & 1) != 0 ? ois.readDouble() : 0;        
        double z = (control & 2) != 0 ? ois.readDouble() : 0;
        setXYZ(x, y, z);
        setAtno(ois.readShort());
        setMassno((control & 4) != 0 ? ois.readShort() : 0);
        // setCharge sets FIX_CHARGE unconditionally. The setFlags call below restores the stored
        // value.
        setCharge((control & 8) != 0 ? ois.readShort() : 0);
        setRadical((control & 16) != 0 ? ois.readByte() : 0);
        setImplicitHcount((control & 32) != 0 ? ois.readShort() : 0);
        setSetSeq((control & 64) != 0 ? ois.readInt() : 0);
        setAtomMap((control & 128) != 0 ? ois.readInt() : 0);
        setResidueSeq((control & 256) != 0 ? ois.readInt() : 0);
        setResidueType((control & 256) != 0 ? ois.readShort() : 0);
        setResidueAtomId((control & 256) != 0 ? ois.readShort() : 0);
        setStereoGroupType((control & 512) != 0 ? ois.readByte() : 0);
        setStereoGroupNumber((control & 512) != 0 ? ois.readInt() : 0);
        // Streams before version 2 default the R-group to 1 when none is stored.
        setRgroup((control & 1024) != 0 ? ois.readShort() :
                (version >= 2 ? 0 : 1));
        // Streams before version 7 also carry an attachment order byte under the R-group bit.
        if (version < 7) {
            setAttach((control & 1024) != 0 ? ois.readByte() : 0);
        }

        short pbits = (control & 2048) != 0 ? ois.readShort() : 0;
        if ((control & 4096) != 0) {
            int l = ois.readShort(), list[] = new int[l];
            for (int i = 0; i < l; i++)
                list[i] = (int)ois.readShort();
            setList(list);
            String querystr = (String) ois.readObject();
            if (querystr != null) {
                ExtraAtomProperties xprops = getExtraProperties();
                xprops.querystr = querystr;
            }
            setAliasstr((String) ois.readObject());
            l = ois.readShort();
            for (int i = 0; i < l; i++) {
                String key = (String) ois.readObject();
                Object val = ois.readObject();
                setQProp(key, val);
            }
        }
        setHybridizationState((control & 8192) != 0 ? ois.readByte() : 0);
        setExtraLabel((control & 16384) != 0 ? (String) ois.readObject() : null);
        setExtraLabelColor((control & 16384) != 0 ? ois.readLong() : 0L);
        if ((control & 32768) != 0) {
            setMinRepetitions(ois.readInt());
            setMaxRepetitions(ois.readInt());
        }
        setValenceProp((control & 65536) != 0 ? ois.readShort() : -1);

        if ((control & 131072) != 0)
            getExtraProperties().attachParentSgroup = (Sgroup) ois.readObject();
        if ((control & 262144) != 0) {
            setLinkNodeOuterAtom(0, ois.readInt());
            setLinkNodeOuterAtom(1, ois.readInt());
        }
        else if ((control & 32768) != 0) {
            setLinkNodeDefaultOuters();
        }
        setSpecIsotopeSymbolPreferred((control & 524288) != 0);

        byte bits = ois.readByte();
        setSelected((bits & 1) != 0);
        setValenceError((bits & 2) != 0);
        int f = 0;
        if ((bits & 4) != 0)
            f |= VALENCE_CHECKED;
        if ((bits & 8) != 0)
            f |= FIX_CHARGE;
        if ((control & 2048) != 0) {
            if ((pbits & 1) != 0)
                f |= 1;
            if ((pbits & 2) != 0)
                f |= 2;
            if ((pbits & 4) != 0)
                f |= 4;
            if ((pbits & 8) != 0)
                f |= 8;
            if ((pbits & 16) != 0)
                f |= 16;
            if ((pbits & 32) != 0)
                f |= 32;
            if ((pbits & 64) != 0)
                f |= 64;
            int rxnstereo = pbits & 384;
            setReactionStereo(rxnstereo == 128 ? RXNSTEREO_INVERSION : rxnstereo == 256 ? RXNSTEREO_RETENTION : RXNSTEREO_NONE);
        }
        // Only bits 0-6, FIX_CHARGE and VALENCE_CHECKED are replaced. Selection and valence error
        // set just above are kept.
        setFlags(f, FIX_CHARGE | VALENCE_CHECKED | 0x7f);
        if ((bits & 16) != 0) {
            int l = ois.readByte();
            corners = new double[l];
            for (int i = 0; i < l; i++)
                corners[i] = ois.readDouble();
        }
        if ((bits & 32) != 0) {        
            int l = ois.readInt();
            if (l != 0) {
                setElectronProp(l);
            }
        }
        if ((bits & 64) != 0) {
            int l = ois.readInt();
            if(l != 0) {
                setRgroupAttachmentPointOrder(l);
            }
        }
        
        // The property map exists only in version 4 and later streams, and the bicyclo descriptors
        // from version 6 on.
        if (version > 3) {
            int properties_size = ois.readInt();
            if(properties_size != 0) {
                this.properties = new HashMap<String, Object>();
                for (int i = 0; i < properties_size; i++) {
                    String key = (String) ois.readObject();
                    Object value = ois.readObject();
                    this.putProperty(key, value);
                }
            }
        }
        readBicycloStereoDescriptors(ois, version);
    }
    
    private void readBicycloStereoDescriptors(ObjectInputStream ois, int version) 
        throws IOException, ClassNotFoundException {
        if (version > 5) {
            int size = ois.readInt();
            if (size > 0) {
                BicycloStereoDescriptor[] descriptors = new BicycloStereoDescriptor[size];
                for (int i = 0; i < size; i++) {
                    descriptors[i] = new BicycloStereoDescriptor();
                    descriptors[i].read(ois, this.getParent());
                }
                setBicycloStereo(descriptors);
            }
        }
    }
    
    public void setLinkNodeDefaultOuters() {
        int i = 0;
        // The first two bonds become outer bonds 0 and 1 where unset. Any slot beyond the bond
        // count is reset to -1.
        for (; i < Math.min(2, getBondCount()); i++) {
            if (getLinkNodeOuterAtom(i) == -1) {
                setLinkNodeOuterAtom(i, i);
            }
        }
        for (; i < 2; i++) {
            setLinkNodeOuterAtom(i, -1);
        }
    }

    /**
     * Checks if the atom is in ambiguous stereo configuration: in 2D it has
     * both a wiggly bond and a wedge, or it has a wedge and its stereo
     * configuration cannot be determined.
     * @return true if ambiguous data is present, false otherwise
     */
    public boolean isAmbiguousStereo(){
        int dim = 2;
        MoleculeGraph p = getParent();
        if (p != null) {
            dim = p.getDim();
        }
        int n_wedge = 0;
        boolean hasWiggly = false;
        for (int i=0; i<getBondCount(); i++){
            MolBond b = getBond(i);
            int f = b.getFlags();
            // Both bits of 0x30 mean wiggly. Either one alone is counted as a wedge.
            if ((f & 0x30) == 48)
                hasWiggly = true;
            else if ((f & 0x30) != 0)
                n_wedge++;
        }
        if (hasWiggly && dim == 2 && n_wedge > 0)
            return true;
        if (p != null && n_wedge > 0) {
            int ec = getBondCount();
            int impH = getImplicitHcount();
            int expH = 0;
            for (int j = ec-1; j >= 0; j--) {
                MolAtom l = getLigand(j);
                if (l.getAtno() == 1 && l.getMassno() == 0)
                    expH++;
            }
            // Only a four-coordinate centre (explicit plus implicit) with at most one hydrogen is
            // examined further.
            if (ec + impH != 4 || impH + expH > 1)
                return false;
            if (dim == 3 && (hasWiggly || n_wedge > 0))
                return true;
            int lp = p.getLocalParity(p.indexOf(this));
            // A local parity of 0 or 3 counts as ambiguous.
            if (lp == 0 || lp == 3)
                return true;
        }
        return false;
    }

    /**
     * Returns true if the atom type belongs to the set of atoms that can be
     * written as aromatic in SMILES (C, N, O, P, S, As, Se and any atom).
     * @param atno
     * @return true if the atom type belongs to the aromatic SMILES subset
     */
    public static final boolean isAromaticSMILESSubset(int atno){
        switch(atno){
            case 6:
            case 7:
            case 8:
            case 15:
            case 16:
            case 33:
            case 34:
            case ANY:
                return true;
            default: 
                return false;
        }
    }
    
    /**
     * Returns the Set view of the mappings contained in this atom's property collection.
     * 
     * @return the mappings contained in this atom in the form of a Set of entries. 
     * The set is backed by the atom. Each entry of the set has key of type <code>String</code>
     *  which is container for the <code>Object</code> value. The set can be used to iterate over the mappings.
     */
    public Set<Map.Entry<String,Object>> propertySet() {
        // Without properties, a fresh empty set is returned, so changes made to it are lost.
        return properties == null ? new HashMap<String, Object>().entrySet() : properties.entrySet();
    }
    
    /**
     * Returns the Set view of the keys of the properties stored in the property collection of this atom.
     * 
     * @return the set view of the keys stored in the property collection of this atom. 
     * The set is backed by the atom, so changes to the atom are reflected in the set, and vice-versa. 
     * The set can be used to iterate over the keys of the properties.
     */
    public Set<String> propertyKeySet() {
        return properties == null ? new HashMap<String, Object>().keySet() : properties.keySet();
    }
    
    /**
     * Returns <code>true</code> if this atom contains a property for the key.
     * @param key the key of the property whose presence in the atom is to be tested.
     * @return <code>true</code> if this atom contains a property for the key, false otherwise.
     */
    public boolean containsPropertyKey(String key) {
        return properties == null ? false : properties.containsKey(key);
    }
    
    /**
     * Removes the property of this atom for the key if it exists.
     * @param key the key of the property that will be removed.
     * @return The removed value associated with the key or <code>null</code> if
     * there was no mapping for the key.
     */
    
    public Object removeProperty(String key) {
        return properties == null ? null : properties.remove(key);
    }
    
    /**
     * Returns the size of the property collection of this atom.
     * @return the size of the property collection of this atom.
     */
    public int propertyCount() {
        return properties == null ? 0 : properties.size();
    }
    
    /**
     * Returns the property associated with the key.
     * @param key the key whose associated value is to be returned.
     * @return the property associated with the key or <code>null</code> if this
     * atom contains no property for the key.
     */
    public Object getProperty(String key) {
        return properties == null ? null : properties.get(key);
    }
    
    /**
     * Associates the value with the key. If there was previous property
     * associated with the key, it is replaced.
     * @param key the key of the property that will be put into the property collection of this atom.
     * @param value the value of the property that will be put into the property collection of this atom.
     */
    public void putProperty(String key, Object value) {
        if(properties == null) {
            properties = new HashMap<String, Object>();
        }
        properties.put(key, value);
    }
    
    /**
     * Removes all of the properties of this atom. The atom will be empty after this call.
     */
    public void clearProperties() {
        properties = null;
    }
    
    /**
     * Sets the R-group attachment point order of the atom.
     * @param order the attachment point order
     */
    public void setRgroupAttachmentPointOrder(int order){
        initExtraProperties();
        this.extraProperties.order = order; 
    }
    
    /**
     * Gets the attachmentpoint order for R groups. If zero, the atom is not an attachment point.
     * @return The attachmentpoint order. 
     * Zero means the atom is not an attachment point.
     */
    public int getRgroupAttachmentPointOrder(){
        return this.extraProperties == null ? 0 : this.extraProperties.order;
    }
    
    /**
     * Adds an atom that will represent an attachment point of an R-group. 
     * Its order property will be set to the parameter <code>order</code> and a molecular bond having bond type <code>bondtype</code> will connect the created atom with the original one.  
     * @param order the order property of the created atom
     * @param bondtype the type of the bond that will connect the new atom with the original one
     * @return the created atom if this atom is connected to a non-null parent molecule, null otherwise
     */
    public MolAtom addRgroupAttachmentPoint(int order, int bondtype) {
        MoleculeGraph parent = getParent();
        MolAtom attachmentAtom = null;
        // If adding the bond fails, the atom added just before is removed again, so the graph is
        // left unchanged.
        if(parent != null) {
            attachmentAtom = new MolAtom(RGROUP_ATTACHMENT);
            MolBond bond = new MolBond(this, attachmentAtom, bondtype);
            parent.add(attachmentAtom);
            try {
                parent.add(bond);
            }
            catch(RuntimeException e) {
                parent.removeAtom(attachmentAtom);
                throw e;
            }
            attachmentAtom.setRgroupAttachmentPointOrder(order);
        }
        return attachmentAtom;
    }
    
    /** Inserts the specified bond at the specified position in this atom.
    *  Shifts the current bond at that position and all bonds occuring
    *  after it. Inserts null bonds from bondCount to i.
    *
    *  @param i        index at which to insert the bond
    *  @param bond     bond to be inserted
    */
protected void insertBond(int i, MolBond bond){
   // Inserting past the end pads the gap with nulls. For example, i = 5 with 3 bonds adds 3 slots
   // and fills slot 5.
   int nullCount = i < bondCount ? 1 : i - bondCount + 1;
   int position = i < bondCount ? i : bondCount;
   insertNullBonds(position, nullCount);
   theBonds[i] = bond;
}
/**
 * Inserts the specified number of null elements through the specified position into the array.
 * Increments bondCount by the specified number.
 * Index that is equal to bondCount is valid, elements get appended.
 *
 * @param i the index through which to insert the null elements
 * @param count the number of null elements                             
 * @throws IllegalArgumentException if count is negative.
 */
private void insertNullBonds(int i, int count) {
    if(count < 0) throw new IllegalArgumentException("cannot insert " + count + " bonds");
    if(count == 0) return;
    if(bondCount + count > theBonds.length) {
        MolBond[] newBonds = new MolBond[bondCount + count];
        System.arraycopy(theBonds, 0, newBonds, 0, i);
        System.arraycopy(theBonds, i, newBonds, i + count, bondCount - i);
        theBonds = newBonds;
    } else {
        System.arraycopy(theBonds, i, theBonds, i + count, bondCount - i);
        for(int j = i; j < i + count; j++)  theBonds[j] = null;
    }
    bondCount += count;
}

/**Returns a zero-based index of the first bond, which connects atom with 'atom', or -1 if there is none.*/
private int indexOf(MolAtom atom) {
    for(int i=0;i<  bondCount;i++) {
        if(theBonds[i] != null && (theBonds[i].getAtom1() == atom || theBonds[i].getAtom2() == atom)) return i;
    }
    return -1;
}
/**
 * Returns the order of the atom in this atom's neighbors. The order can be changed with
 * {@link #setLigandOrder(int,MolAtom) setLigandOrder}. This method is more readable than {@link #getLigandIndex(MolAtom) getLigandIndex}.
 * @param ligand the neighbor for which the order is returned
 * @return the order of ligand in getLigands()
 * @see #setLigandOrder(int,MolAtom)
 * @see #getLigands()
 */
public int getLigandOrder(MolAtom ligand) {
    return getLigandIndex(ligand) + 1;
}

/**
* Sets the order of the atom in this atom's neighbors.This method only changes the order of the neighbors.
* @return true iff the operation was successful
* @see #getLigandOrder(MolAtom)
* @see #getLigands()
* @param order the new order of ligand
* @param ligand the neighbor whose order will change
*/
public boolean setLigandOrder(int order, MolAtom ligand) {
    // order is 1-based, so order 1 swaps the ligand's bond into slot 0. Orders below 1 are not
    // rejected here.
    if(order > bondCount) return false;
    int index = order - 1;
    
    int bondIndex = indexOf(ligand);
    if(bondIndex == -1) return false;
    MolBond tmpBond = theBonds[bondIndex];
    // The two bonds swap places, so the ligand that held the target slot moves to the old
    // position.
    theBonds[bondIndex] = theBonds[index];
    theBonds[index] = tmpBond;
    return true;    
}

/**
 * Gets the bicyclo stereo descriptors of this atom.
 * @return the descriptors, or null.
 */
public BicycloStereoDescriptor[] getBicycloStereo() {
    if (extraProperties != null) {
        return extraProperties.getBicycloStereo();
    } else {
        return null;
    }
}

/**
 * Sets the bicyclo stereo descriptors of this atom.
 * @param descriptors BicycloStereoDescriptors
 */
public void setBicycloStereo(BicycloStereoDescriptor[] descriptors) {
    initExtraProperties();
    extraProperties.setBicycloStereo(descriptors);
    if (descriptors != null && this.getParent() != null) {
        parentGraph.hasBicycloStereo = true;
    }
}

/**
 * Sets the implicit H count corresponding to the given valence value.
 * @param v valence
 * @see #getValence
 * @see Valence
 * @deprecated
 */
@Deprecated
public void setImplicitHBasedOnValence(Valence v){
    // Marks the atom as valence-checked before the result is applied.
    if ((this.getFlags() & VALENCE_CHECKED) == 0) {
        this.setFlags(this.getFlags()| VALENCE_CHECKED);
    }

    if (v.isExactValence()) {
        try {
            int freeValence = v.getFreeValenceElectronCount();
            if(freeValence == 0){
                this.setValenceError(false);
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Implicit H count is set to " + this.getNonQueryImplicitHcount() + ".\n");
                }
            }
            else {
                // A free valence is added to the current inline count. For example, count 1 with
                // free valence -2 gives -1, which sets a valence error and zero hydrogens.
                int finalValence = this.getNonQueryImplicitHcount() + freeValence;
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Final implicit H count is set to " + finalValence + ".\n");
                }
                if (finalValence >= 0) {
                    setImplicitHcount(finalValence);
                    this.setValenceError(false);
                } 
                else {
                    this.setValenceError(true);
                    this.setImplicitHcount(0);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Valence error is set, implcit H is set to 0.\n");
                    }
                }
                this.setIsValenceCheckNeeded(false);
            }
        } 
        catch(ValenceTypeException e) {
            this.setIsValenceCheckNeeded(true);
            e.printStackTrace();
        }
    } 
    else if (v.isAmbiguousValence()) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Ambiguous, implicit H count remained " + this.getNonQueryImplicitHcount() + ".\n");
        }
        this.setValenceError(false);
    } 
    else if (v.isValenceError()) {
        this.setValenceError(true);
        this.setImplicitHcount(0);
        this.setIsValenceCheckNeeded(false);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Error, implicit H count is set to 0.\n");
        }
    }
}

/**
 * Returns bonds of this atom.
 * Note: the array returned is only a snapshot and will not change if this 
 * Atom changes.
 */
public MolBond[] getBondArray(){
    MolBond[] bondArray = new MolBond[getBondCount()];
    System.arraycopy(theBonds, 0, bondArray, 0, getBondCount());
    return bondArray;
}

/**
 * Removes the bicyclo stereo descriptors of this atom that contain the given atom.
 */
void removeBicycloStereoContainingAtom(MolAtom a) {
    if(extraProperties != null &&
     extraProperties.getBicycloStereo() != null){
        BicycloStereoDescriptor[] descriptors = extraProperties.getBicycloStereo();
        // Walks backwards so that each removal leaves the unvisited indices valid. An empty result
        // is stored as null.
        for (int i = descriptors.length-1; i >= 0; i--) {
            if (descriptorContainsAtom(descriptors[i], a)) {
                descriptors = ArrayUtils.remove(descriptors, i);
            }
        }
        if(descriptors.length == 0) {
            descriptors = null;
        }
        extraProperties.setBicycloStereo(descriptors);
    }
}

private boolean descriptorContainsAtom(BicycloStereoDescriptor descriptor, MolAtom a) {
    return descriptor.getConnectionAtom() == a ||
            ArrayUtils.contains(descriptor.bridge1, a) ||
            ArrayUtils.contains(descriptor.bridge2, a);
}

/**
 * Sets the charge angle of the molecule drawing.
 * 
 * @param angle Angle of the charge symbol in the molecule drawing. The value is measured in rad.
 * Setting angle to NaN specifies default angle.
 * NOTE: the angle is rounded to the closest multiple of Pi/12.
 */
public void setChargeAngle(double angle) {
    if(Double.isNaN(angle)) {
        this.angle = angle;
    } else {
        this.angle = roundToClosestMultiply(angle);
    }
}

private double roundToClosestMultiply(double angle) {
    // Snaps the angle to the nearest multiple of ANGLE_STEP (π/12). For example, 0.3 / 0.2618 =
    // 1.15 rounds to 1, giving 0.2618.
    double d = angle / ANGLE_STEP;
    return Math.round(d) * ANGLE_STEP;
}

/**
 * Returns the charge angle of the molecule drawing.
 * 
 * @return angle Angle of the charge symbol in the molecule drawing. The value is measured in rad.
 */
public double getChargeAngle() {
    return angle;
}

/**
 * Checks if the charge angle is set.
 * 
 * @return true if the charge angle is set.
 */
public boolean isChargeAngleSet() {
    return !Double.isNaN(angle);
}

/**
 * Returns a list view of the ligands of this atom. Changes to the atom will be
 * reflected in the resulting list. If the atom changes while
 * the list is iterated, the behaviour of the iterator is undefined.
 * 
 * @return a {@code List<MolAtom>}
 */
public final List<MolAtom> ligands() {
    return new LigandAtomList();
}

/**
 * Returns a list of the bonds of this atom. Changes to the atom will be
 * reflected in the resulting list. If the atom changes while
 * the list is iterated, the behaviour of the iterator is undefined.
 * 
 * @return a {@code List<MolBond>}
 */
public final List<MolBond> bonds() {
    return new LigandBondList();
}

/**
 * Returns true if and only if this atom is a hydrogen with mass number 0 or 1.
 */
public boolean isPlainHydrogen() {
    return getAtno() == 1 && (getMassno() == 0 || getMassno() == 1);
}

/**
 * These are live views: size and elements are read from the atom on every call.
 */
private final class LigandAtomList extends AbstractList<MolAtom> implements RandomAccess {
    @Override
    public int size() {
        return MolAtom.this.getBondCount();
    }

    @Override
    public MolAtom get(int index) {
        return MolAtom.this.getLigand(index);
    }

    @Override
    public Iterator<MolAtom> iterator() {
        return new LigandAtomIterator(MolAtom.this);
    }
}

private final class LigandBondList extends AbstractList<MolBond> implements RandomAccess {
    @Override
    public int size() {
        return MolAtom.this.getBondCount();
    }

    @Override
    public MolBond get(int index) {
        return MolAtom.this.getBond(index);
    }

    @Override
    public Iterator<MolBond> iterator() {
        return new LigandBondIterator(MolAtom.this);
    }
}

private final class LigandAtomIterator extends UnmodifiableIterator<MolAtom> {

    private final MolAtom atom;
    /**
     * The cursor is not checked for changes to the atom while iterating.
     */
    private int index = 0;

    LigandAtomIterator(MolAtom atom) {
        this.atom = atom;
    }

    @Override
    public boolean hasNext() {
        return index < atom.getBondCount();
    }

    @Override
    public MolAtom next() {
        return atom.getLigand(index++);
    }
}

private final class LigandBondIterator extends UnmodifiableIterator<MolBond> {

    private final MolAtom atom;
    private int index = 0;

    LigandBondIterator(MolAtom atom) {
        this.atom = atom;
    }

    @Override
    public boolean hasNext() {
        return index < atom.getBondCount();
    }

    @Override
    public MolBond next() {
        return atom.getBond(index++);
    }
}
}
