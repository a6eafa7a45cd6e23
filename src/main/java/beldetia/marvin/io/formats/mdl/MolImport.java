/*
 * Reads connection tables, SDfiles, RDfiles, reactions and R-group files from a MolInputStream
 * into Molecule objects, field by field at fixed columns. initMolImport consumes an optional
 * RDfile preamble; then each readMol call chooses a reader by the first line. Reaction, R-group
 * and V3 readers are delegated to MolImportX, while the header, atom, bond, atom-list and property
 * blocks of V2 tables are parsed here. The parsers share cursor state: currentLine holds the line
 * last read by readLine, currentColumn is where atoiV2, atofV2 and readString read next, and
 * isCompressed switches these to a packed base-64 reading. S-groups are created into the sgroups
 * array by their file number and completed as later property lines refer to them, after which
 * readMol rescales coordinates, contracts and expands S-groups, turns special data S-groups into
 * document or bond data and adds attachment points and leaving groups.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.common.util.IntVector;
import beldetia.common.util.text.SimpleTeX;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.peptide.ResidueRecognizer;
import beldetia.marvin.io.formats.smiles.SmartsAtomQuerifier;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.BondType;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MolBondUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.NoStructure;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.util.atomutil.AtomSymbol;
import beldetia.struc.util.atomutil.LeavingAtomUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parsing state lives in instance fields that readMol and its helpers overwrite as they consume
 * lines, so each call depends on the position already reached in the stream and on options set
 * earlier by setOptions.
 */
@PublicAPI
public class MolImport extends MolImportModule implements StereoConstants {

    /**
     * readSAP treats a line of at most this many characters as the short form holding a single
     * attachment atom, while longer lines carry a count and an order label for each entry.
     */
    private static final int OLD_SAP_INFORMATION_LENGTH = 23;

    /**
     * This table maps the possible sgroup subtype strings to S-group subtype codes.
     */
    private static final Map<String, Integer> SGROUP_SUBTYPES;
    private static final int XYZSCALE_SET = 1;
    private static final int XYZSCALE_AVERAGE = 2;
    /**
     * Maps the 7-bit atomic number field of a compressed atom line to the atomic number stored on
     * the MolAtom; most entries map to themselves and the static block overrides entries 110 to
     * 118.
     */
    private static final int[] OLD_ATNO_MAP;

    /**
     * Decides in calcScale how xyzScale is set: TO_CXN_LENGTH and DEFAULT with 2D input measure
     * bonds, DEFAULT otherwise uses 1, while BY_GIVEN_SCALE and NO_RESCALING leave xyzScale as
     * setOptions or the previous record left it.
     */
    private enum BondLengthRescale {
        /** Default: scale only when given by the option system */
        DEFAULT,
        /** Scale with a specified scale value */
        BY_GIVEN_SCALE,
        /** Scale such that bond length = default beldetia bond length */
        TO_CXN_LENGTH,
        /** No scaling */
        NO_RESCALING
    }

    /**
     * Compressed format flag.
     */
    static final int FMT_COMPRESSED = 1;

    /**
     * SDF format flag.
     */
    static final int FMT_SDF = 2;
    /**
     * Bit flag for V3000 content; together with FMT_COMPRESSED and FMT_SDF it forms a three-bit
     * number that indexes FORMATS and that readers OR together as they detect features.
     */
    static final int FMT_V3 = 4;
    /**
     * Format names indexed by flag combination and filled in the static block below, e.g. index 0
     * is "mol", 3 is "cssdf", 6 is "sdf:V3" and 7 is "cssdf:V3".
     */
    static final String[] FORMATS = new String[8];
    /**
     * Passing this to setOptions gives checkBondLengthOption a length of 1.54, so xyzScale becomes
     * 1.54 / 1.54 = 1.0 in BY_GIVEN_SCALE mode and calcScale then leaves coordinates unscaled.
     */
    static final String NOSCALEOPT = "b1.54";
    /**
     * Line most recently read through readLine, or null at end of stream; atoiV2, atofV2 and
     * readString all parse from it, and tryReadingSDF and checkEnd inspect it after a block ends.
     */
    String currentLine;
    /**
     * Zero-based cursor into currentLine; readLine resets it to 0 and the field readers advance it
     * past what they consume, so callers set it directly where a field sits at a fixed column.
     */
    int currentColumn;
    /**
     * Program name from the first ten characters of the second header line, trimmed; readMol
     * resets it to empty for each record and it feeds getVersionNumber and the version object from
     * getMarvinMdlVersion.
     */
    String generatorProgram;
    /**
     * Decided per atom or bond line from its length; while true, atoiV2 decodes base-64 digits and
     * atofV2 decodes packed coordinates, and readPropertiesBlockV2 switches it off for the
     * fixed-column property lines.
     */
    private boolean isCompressed;
    /**
     * The scale coefficient used to determine
     * what scale in which to calculate the exact coordinates.
     * It is a value which must be multiplied to the x,y,z coordinates
     * in order to get a dimension where the average length of bonds
     * between two heavy atoms is 1.54.
     */
    private double xyzScale = 1.0;
    /**
     * Changed only by checkBondLengthOption, so it keeps its value across setOptions calls that
     * lack a b option.
     */
    private BondLengthRescale xyzScaleMode = BondLengthRescale.DEFAULT;
    MolInputStream molInputStream;
    /**
     * S-groups of the current property block, indexed by file number minus one; readSgroupType
     * creates and grows the array, and readPropertiesBlockV2 resets it to null at the start of
     * each block, so entries may stay null for numbers never typed.
     */
    private Sgroup[] sgroups = null;
    /**
     * Crossing bonds collected from M  SBL lines per S-group index; paired with sgroupConnections,
     * which holds the M  CRS bond lists, so whichever line comes second can hand both lists to
     * addCrossingBonds.
     */
    private HashMap<Integer, ArrayList<MolBond>> sgroupBonds = null;
    private HashMap<Integer, ArrayList<MolBond>> sgroupConnections = null;
    /**
     * One more than the highest S-group index typed so far in the current block.
     */
    private int sgroupCount;
    /**
     * Set to 3 by readPropertiesBlockV2 when the block opens a V3000 CTAB, which makes readCtab
     * call readCtab2V3, and back to 2 after a V2 property block; readMol uses it to choose how
     * attachment points are finished.
     */
    int molfileVersion;
    /**
     * Option flags from setOptions: skipMMRV, expandAllSgroups and ungroupAllSgroups are reset on
     * each call there, while skipAtomValue, rearrangeReaction, noLG, Fsg and z stay set once
     * given.
     */
    private boolean skipMMRV = false;
    private boolean expandAllSgroups = false;
    private boolean ungroupAllSgroups = false;
    private boolean convertZAliasedCarbonsToRake = false;
    private boolean rearrangeReaction = false;
    private boolean findoutMissingLeavingGroups = true;

    /**
     * When set, superatom S-groups with more than two attachment points are collected into
     * sgroupList during the property block and readMol ungroups them before contraction.
     */
    protected boolean fixSgroups = false;
    /**
     * Recreated with the sgroups array by readSgroupType and set to null at each property block,
     * so it only exists when the block typed an S-group.
     */
    protected List<Sgroup> sgroupList = null;
    private boolean readAtomValues = true;

    /**
     * S-groups named in M  SDS EXP lines; readMol skips them in both its contract and expand
     * passes. Only setOptions clears this set.
     */
    Set<Sgroup> expandedSgroups = null;

    /**
     * S-groups whose M  SBT style is 1; after contraction readMol sets all their brackets to type
     * 0. Each M  SBT line replaces the whole list.
     */
    ArrayList<Sgroup> roundedBrackets = null;
    /**
     * True when the previous data text line was M  SED, so that the next M  SCD or M  SED text
     * starts a new data line instead of being appended.
     */
    private boolean isLastSED = false;
    /**
     * lgrpSgroups holds S-groups of class LGRP for MolImportX.createLeavingGroup; residues and
     * residueTypes are parallel lists from readSgroupClass, where the i-th type picks the
     * dictionary for the i-th S-group.
     */
    private final List<Sgroup> lgrpSgroups = new ArrayList<>();
    private final List<Sgroup> residues = new ArrayList<>();
    private final List<ResidueRecognizer.DictionaryName> residueTypes = new ArrayList<>();
    /**
     * Residue dictionaries indexed by the DICT_TYPE_ constants below, each fetched on first need
     * in addLGsToAttachmentPoints and kept for the life of this instance.
     */
    private DefaultDictionary[] dictionaries = new DefaultDictionary[4];
    private final int DICT_TYPE_AA_1_LETTER = 0;
    private final int DICT_TYPE_AA_3_LETTER = 1;
    private final int DICT_TYPE_DNA = 2;
    private final int DICT_TYPE_RNA = 3;


    /**
     * Import option. Defines if input stream is in RDF (Reaction Data File)
     * format.
     */
    boolean inputIsRDF = false;

    /**
     * Format bits implied by the molecule's input format as given by the caller, rebuilt on each
     * readMol; readers start their format value from it, so an "sdf" hint keeps the SDF bit even
     * without a $$$$ line.
     */
    private int origInputFormatFlags = 0;

    static {
        // readSubtype looks codes up here, and readSgroupSubtype turns a missing code (null) into
        // a format error.
        SGROUP_SUBTYPES = new HashMap<>();
        SGROUP_SUBTYPES.put("ALT", new Integer(1));
        SGROUP_SUBTYPES.put("RAN", new Integer(2));
        SGROUP_SUBTYPES.put("BLO", new Integer(3));
    }

    static {
        // Builds each name from the three flag bits of i, e.g. i = 5 (compressed and V3) gives
        // "cs" + "mol" + ":V3" = "csmol:V3".
        for (int i = 0; i < FORMATS.length; i++) {
            StringBuffer sb = new StringBuffer((i & FMT_COMPRESSED) != 0 ? "cs" : "");

            sb.append((i & FMT_SDF) != 0 ? "sdf" : "mol");

            if ((i & FMT_V3) != 0) {
                sb.append(":V3");
            }

            FORMATS[i] = sb.toString();

        }
    }

    static {
        // Identity over the whole 7-bit range first, so only the nine entries overridden below
        // change the atomic numbers read from compressed lines.
        OLD_ATNO_MAP = new int[128];

        for (int i = 0; i < OLD_ATNO_MAP.length; i++) {
            OLD_ATNO_MAP[i] = i;
        }

        OLD_ATNO_MAP[110] = 128;
        OLD_ATNO_MAP[111] = 130;
        OLD_ATNO_MAP[112] = 131;
        OLD_ATNO_MAP[113] = 132;
        OLD_ATNO_MAP[114] = 133;
        OLD_ATNO_MAP[115] = 134;
        OLD_ATNO_MAP[116] = 135;
        OLD_ATNO_MAP[117] = 136;
        OLD_ATNO_MAP[118] = 137;
    }

    /**
     * Sets import options. Recognized options are
     * <ul>
     * <li>{@code nomolp} accepted and ignored</li>
     * <li>{@code skipMMRV} if set, the beldetia-specific information
     * will be skipped</li>
     * <li>{@code skipAtomValue} atom values are not read</li>
     * <li>{@code rearrangeReaction} reaction components are arranged</li>
     * <li>{@code noLG} missing leaving groups are not added</li>
     * <li>{@code Xsg}, {@code Usg}, {@code Fsg} expand, ungroup or fix S-groups</li>
     * <li>{@code b} followed by a bond length or {@code A} sets bond length scaling</li>
     * <li>{@code z} converts Z aliased atoms to attachment points</li>
     * </ul>
     */
    @Override
    public void setOptions(String opts) {
        // some initial reset is needed
        skipMMRV = false;
        expandAllSgroups = false;
        ungroupAllSgroups = false;
        expandedSgroups = null;
        inputIsRDF = false;
        xyzScale = 1.;

        // Options are scanned left to right without separators; at each position the keywords are
        // tried in order, then the single-letter options, and any other character is skipped. E.g.
        // "Xsgb2.0z" sets expandAllSgroups, xyzScale 1.54 / 2.0 = 0.77 and the Z conversion.
        if (opts != null) {
            int i = 0;

            while (i < opts.length()) {
                char c = opts.charAt(i);

                // The length check keeps substring inside the string when a keyword would run past
                // its end.
                if ((opts.length() >= (i + "nomolp".length())) &&
                        opts.substring(i, i + "nomolp".length()).equals("nomolp")) {
                    i += "nomolp".length();
                } else if ((opts.length() >= (i + "skipMMRV".length())) &&
                        opts.substring(i, i + "skipMMRV".length()).equals("skipMMRV")) {
                    skipMMRV = true;
                    i += "skipMMRV".length();
                } else if ((opts.length() >= (i + "skipAtomValue".length())) &&
                        opts.substring(i, i + "skipAtomValue".length()).equals("skipAtomValue")) {
                    readAtomValues = false;
                    i += "skipAtomValue".length();
                } else if ((opts.length() >= (i + "rearrangeReaction".length())) &&
                        opts.substring(i, i + "rearrangeReaction".length()).equals("rearrangeReaction")) {
                    rearrangeReaction = true;
                    i += "rearrangeReaction".length();
                } else if ((opts.length() >= (i + "noLG".length())) &&
                        opts.substring(i, i + "noLG".length()).equals("noLG")) {
                    findoutMissingLeavingGroups = false;
                    i += "noLG".length();
                } else if ((c == 'X') || (c == 'U') || (c == 'F')) {
                    // X, U and F must be followed by "sg"; e.g. "Xs" at the end of the string
                    // throws, because i + 2 reaches the length.
                    if (((i + 2) >= opts.length()) || !opts.substring(i + 1, i + 3).equals("sg")) {
                        throw new IllegalArgumentException("Unknown import option(s) " + opts.substring(i));
                    }

                    if (c == 'X') {
                        expandAllSgroups = true;
                    } else if (c == 'U') {
                        ungroupAllSgroups = true;
                    } else {
                        // fixing molecules containing s-groups which have more than 2 attachment point
                        fixSgroups = true;
                    }
                    i += 3;
                    // support for bond length scale options
                } else if (c == 'b') {
                    // checkBondLengthOption returns the index just past the number or the 'A', and
                    // scanning resumes there.
                    i = checkBondLengthOption(opts, i);
                } else if (c == 'z') {
                    i++;
                    convertZAliasedCarbonsToRake = true;
                } else {
                    // Unknown characters, including spaces or commas between options, are stepped
                    // over one at a time.
                    i++;
                }
            }
        }
    }

    /**
     * Reads the value after a 'b' at position: a lone 'A' selects TO_CXN_LENGTH, otherwise a run
     * of digits and dots gives blen and xyzScale = 1.54 / blen, so "b0.77" gives 2.0 and "b0"
     * gives 1.0. Empty or malformed numbers such as "b" or "b1.2.3" raise NumberFormatException,
     * which is swallowed and leaves mode and scale unchanged.
     */
    private int checkBondLengthOption(String options, int position) {
        int j;
        for (j = position + 1; j < options.length(); j++) {
            char c = options.charAt(j);
            // 'A' only counts directly after the 'b'; j is moved past it so the substring below
            // includes it.
            if ((j == (position + 1)) && (c == 'A')) {
                j++;
                break;
            }
            // Any character other than a digit or dot ends the number and is left for setOptions
            // to scan.
            if (!((c >= '0') && (c <= '9') || (c == '.'))) {
                break;
            }
        }
        String s = options.substring(position + 1, j);

        try {
            if (s.equals("A")) {
                xyzScaleMode = BondLengthRescale.TO_CXN_LENGTH;
            } else {
                double blen = Double.valueOf(s);
                xyzScale = (blen == 0.) ? 1. : (1.54 / blen);
                xyzScaleMode = BondLengthRescale.BY_GIVEN_SCALE;
            }
        } catch (NumberFormatException e) {}
        return j;
    }

    /**
     * Binds the stream and consumes an RDfile preamble: a "$RDFILE " line must carry version 1 and
     * be followed by a "$DATM" line, both of which are consumed. Any other first line is pushed
     * back for readMol, and an empty stream is left untouched.
     */
    @Override
    public void initMolImport(MolInputStream is)
            throws MolFormatException, IOException {
        setMolInputStream(is);

        String line = is.readLine();

        if (line != null) {
            if (line.startsWith("$RDFILE ")) {
                String s = line.substring(8);

                if (!s.startsWith("1")) {
                    throw new MolFormatException("Only version 1 RDfiles can be imported");
                }

                line = is.readLine();

                if (line == null) {
                    throw new MolFormatException("Missing \"$DATM\" line in RDfile");
                }

                if (!line.startsWith("$DATM")) {
                    throw new MolFormatException("Bad RDfile line, \"$DATM\" expected");
                }
            } else {
                is.putBackLine();
            }
        }
    }

    void setMolInputStream(MolInputStream is) {
        molInputStream = is;
    }

    /**
     * Reads molecular structure and atom-bond properties from the MolInputStream.
     */
    @Override
    public boolean readMol(Molecule mol)
            throws MolFormatException, IOException {
        // The target is emptied before reading, so a false return at end of stream leaves it
        // empty.
        mol.removeAll();

        boolean rxnRead = false;
        MolInputStream mis = molInputStream;

        // The first line selects the reader; most branches push it back so the chosen reader reads
        // it again.
        String l = mis.readLine();

        if (l == null) {
            return false;
        }

        // Filled with V3 template atom records by the readers and later used to add missing
        // leaving groups.
        boolean okay = false;
        List<MDLTemplateAtomInfo> templateInfo = new ArrayList<MDLTemplateAtomInfo>();
        // Reset so the version of an earlier record cannot affect this one before readHeader sets
        // it.
        generatorProgram = "";
        // The input format set on the molecule by the caller seeds the flags: "sdf" adds the SDF
        // bit and "rdf" turns on RDF mode, which stays on until setOptions or a bare SDF data line
        // turns it off.
        String originfmt = mol.getInputFormat();
        origInputFormatFlags = 0;

        if (originfmt != null) {
            if (originfmt.contains("sdf")) {
                origInputFormatFlags |= FMT_SDF;
            }

            if (originfmt.contains("rdf")) {
                inputIsRDF = true;
            }
        }

        // Inside an RDfile a $MFMT or $RFMT line may carry a registration tag; characters 1 and 2
        // of the tag plus the trimmed rest after it become $REGNO, e.g. "$MIREG 12345" gives "MI"
        // + "12345" = "MI12345".
        if (inputIsRDF && (l.startsWith("$MFMT") || l.startsWith("$RFMT"))) {
            // read RDF connection line in molecule files
            if (l.contains("$RIREG") || l.contains("$REREG")) {
                String ss = l.contains("$RIREG") ? l.substring(l.indexOf("$RIREG")) : l.substring(l.indexOf("$REREG"));
                mol.setProperty("$REGNO", ss.substring(1, 3) + ss.substring(6).trim());
            }

            if (l.contains("$MIREG") || l.contains("$MEREG")) {
                String ss = l.contains("$MIREG") ? l.substring(l.indexOf("$MIREG")) : l.substring(l.indexOf("$MEREG"));
                mol.setProperty("$REGNO", ss.substring(1, 3) + ss.substring(6).trim());
            }

            // Peeks at the next line and pushes it back, so the reader chosen from it starts on
            // that line.
            l = mis.readLine();
            mis.putBackLine();

            if (l.startsWith("$RXN")) {
                if (l.startsWith("$RXN V3000")) {
                    okay = readRxnV3(mol, templateInfo) != -1;
                } else {
                    okay = readRxnV2(mol) != -1;
                }
            } else if (l.startsWith("$MDL ")) {
                okay = readRgfV2(mol, false);
            } else {
                okay = readMol0(mol, false, templateInfo);
            }

            String f = mol.getInputFormat();

            if (f == null) {
                mol.setInputFormat("rdf");
            }

            rxnRead = true;
        } else if (inputIsRDF && (l.startsWith("$MIREG") || l.startsWith("$MEREG") ||
                l.startsWith("$RIREG") || l.startsWith("$REREG"))) {
            // read registration lines in rdf
            readLine();
            // A bare registration line gives an empty molecule whose only content is $REGNO; the
            // line after it has already been consumed by readLine.
            mol.clearForImport("rdf");
            mol.setProperty("$REGNO", l.substring(1, 3) + l.substring(6).trim());
            okay = true;

            String f = mol.getInputFormat();

            if (f == null) {
                mol.setInputFormat("rdf");
            }

            rxnRead = true;
        } else if (l.startsWith("$RXN")) {
            mis.putBackLine();

            if (l.startsWith("$RXN V3000")) {
                okay = readRxnV3(mol, templateInfo) != -1;
            } else {
                okay = readRxnV2(mol) != -1;
            }

            rxnRead = true;
        } else if (l.startsWith("$MDL ")) {
            mis.putBackLine();
            okay = readRgfV2(mol, true);
        } else if (l.startsWith(">  <")) {
            inputIsRDF = false;
            mol.clear();
            mol.setInputFormat("sdf");
            currentLine = l;
            okay = tryReadingSDF(mol, FMT_SDF);
        } else {
            mis.putBackLine();
            okay = readMol0(mol, true, templateInfo);
        }

        // Runs whether or not reading succeeded, for the template records gathered so far.
        if (FeatureSwitcher.isLeavingGroupAllowed) {
            setMissingLeavingGroups(templateInfo);
        }

        if (okay) {
            // initDim first gives composite molecules the largest dimension of their parts, so
            // calcScale sees dimension 2 for a 2D reaction.
            initDim(mol);

            // calcScale returns false only when bonds exist but their length is zero; it then
            // moves all atoms to the origin and sets dimension 0, so initDim runs again to update
            // composite dimensions.
            if (calcScale(mol)) {
                rescaleIfRequired(mol);
            } else {
                initDim(mol);
            }

            if (mol.getSgroupCount() != 0) {
                // With the Fsg option, superatom S-groups that had more than two attachment points
                // are ungrouped before any contraction.
                if (fixSgroups && (sgroupList != null)) {
                    for (Sgroup sg : sgroupList) {
                        mol.ungroupSgroup(sg);
                    }
                }

                // cf is the flag passed to contract: 4 normally, 0 when the Xsg or Usg option asks
                // for every S-group to be expanded or ungrouped.
                int cf = 0;

                if (!expandAllSgroups && !ungroupAllSgroups) {
                    cf = 4;
                }

                // sort s-groups according to hierarchy
                Sgroup[] sortedSgroups = mol.getSortedSgroups();

                // Walks the hierarchy-sorted array backwards, so S-groups at the end of the order
                // are contracted first; those listed in M  SDS EXP are left as read.
                for (int i = sortedSgroups.length - 1; i >= 0; i--) {
                    Sgroup sg = sortedSgroups[i];

                    if (sg instanceof Expandable) {
                        Expandable x = (Expandable) sg;

                        if ((expandedSgroups == null) || !expandedSgroups.contains(x)) {
                            x.contract(cf);
                        }
                    }
                }

                // Bracket types are reset after contraction, for the S-groups collected from M
                // SBT lines.
                if (roundedBrackets != null) {
                    // set rounded bracket type
                    for (int i = 0; i < roundedBrackets.size(); i++) {
                        Sgroup sg = roundedBrackets.get(i);
                        ArrayList<MBracket> brackets = sg.getBrackets();

                        for (int j = 0; j < brackets.size(); j++) {
                            brackets.get(j).setType(0);
                        }
                    }
                }

                // xf adds bit 2 to cf, giving 6 normally and 0 for the Xsg or Usg option.
                int xf = 0;

                if (!expandAllSgroups && !ungroupAllSgroups) {
                    xf = cf | 2;
                }

                // Expanding can change the set of S-groups, so the sorted array is fetched again
                // after each expansion while i keeps counting into the new array.
                for (int i = 0; i < sortedSgroups.length; i++) {
                    Sgroup sg = sortedSgroups[i];

                    if (sg instanceof Expandable) {
                        Expandable x = (Expandable) sg;

                        if ((expandedSgroups == null) || !expandedSgroups.contains(x)) {
                            x.expand(xf);
                            sortedSgroups = mol.getSortedSgroups();
                        }
                    }
                }

                // With Usg, every S-group is ungrouped after the contract and expand passes, and
                // brackets are generated for what remains.
                if (ungroupAllSgroups) {
                    mol.ungroupSgroups();
                }
                MolImportUtil.generateBrackets(mol);
            }

            // Only reaction and RDfile reads recalculate reaction data; setReactionArrow then runs
            // for every successful read.
            if (rxnRead) {
                reCalcRxn(mol);
            }

            setReactionArrow(mol);

            // An empty molecule whose $REGNO starts with 'R' is passed to fixBeilsteinRDF.
            if (mol.isEmpty() && hasReactionRegistrationNumber(mol)) {
                fixBeilsteinRDF(mol);
            }

            // Special data S-groups are converted before coordinate-dependent properties are
            // revalidated, so page settings and bond types they carry are in place first.
            convertSpecialDataSgroup(mol);
            mol.revalidateCoordDependentProps();
        }

        // The z option conversion runs even when reading failed, on whatever the molecule holds.
        if (convertZAliasedCarbonsToRake) {
            convertZAliasedCarbonsToRgroupAttachmentPoints(mol);
        }

        // Files with the old APO format, or V3 files that need attachment conversion, go through
        // convertSgroupLikeRgroupAttachments; other V2 files get attachment points computed with
        // the current scale, and remaining V3 files get neither.
        MarvinMdlVersion version = getMarvinMdlVersion();

        if (version.isOldAPOFormat() || ((molfileVersion == 3) && version.isAttachmentConversionRequired())) {
            MolImportUtil.convertSgroupLikeRgroupAttachments(mol);
        } else if (molfileVersion != 3) {
            MolImportUtil.calcAttachmentPoints(mol, xyzScale);
        }

        mol.valenceCheck();

        // Depends on the generator program of the record just read, through the version object.
        addNoStructures(mol);

        // Only molecules left at dimension 0 go through setSmallRingDoubleBondStereos.
        if (mol.getDim() == 0) {
            MolBondUtil.setSmallRingDoubleBondStereos(mol);
        }

        // A reaction is either the molecule itself or the root of an R-group wrapper, the form
        // createMol builds for reaction formats.
        if (rxnRead && mol.isReaction() && rearrangeReaction) {
            RxnMolecule rxn;
            if (mol instanceof RxnMolecule) {
                rxn = (RxnMolecule) mol;
            } else {
                rxn = (RxnMolecule) ((RgMolecule) mol).getRoot();
            }
            CleanUtil.arrangeComponents(rxn, true, true);
        }

        return okay;
    }

    /**
     * Add NoStructure object to the empty components of a reaction or
     * the whole molecule, dependent on the version of the generator program.
     *
     * @param mol       Molecule instance to check the content
     */
    private void addNoStructures(Molecule mol) {
        if (getMarvinMdlVersion().isNoStructureRequired()) {
            RxnMolecule rxmol = RxnMolecule.getReaction(mol);
            // A plain molecule gets one NoStructure at the origin only when it is wholly empty; a
            // document is created around the molecule when it has none.
            if (rxmol == null) {
                if (mol.isEmpty()) {
                    MDocument md = mol.getDocument();
                    if (md == null) {
                        md = new MDocument(mol);
                    }
                    NoStructure.createInDocumentAt(new DPoint3(), md);
                }
            } else {
                // In a reaction each empty fragment gets its own NoStructure, all placed in the
                // document of the whole molecule.
                for (Molecule m : rxmol.getAllFragments()) {
                    if (m.isEmpty()) {
                        MDocument md = mol.getDocument();
                        if (md == null) {
                            md = new MDocument(mol);
                        }
                        NoStructure.createInDocumentFrom(m, md);
                    }
                }
            }
        }
    }

    /**
     * A new version object is built from generatorProgram on each call, so it reflects the header
     * of the record being read.
     */
    private MarvinMdlVersion getMarvinMdlVersion() {
        return new MarvinMdlVersion(generatorProgram);
    }

    /**
     * Return true if the "$REGNO" property starts with 'R'.
     */
    private boolean hasReactionRegistrationNumber(Molecule mol) {
        String prop = MPropHandler.convertToString(mol.properties(), "$REGNO");

        // A missing $REGNO counts as no reaction registration number.
        if (prop == null) {
            return false;
        }

        return prop.startsWith("R");
    }

    /**
     * Convert attachment point information from mol file
     * to rgroup attachment points with ligand atoms.
     *
     * @param atom
     * @param value
     * @return  number of extra atoms.
     */
    private int convertAttachmentPointInformation(MolAtom atom, int value) {
        // The ligand distance is 1.54 divided by the current scale, e.g. 0.77 when xyzScale is
        // 2.0.
        double bondlength = (1.54 / xyzScale);
        int extraAtomCount = 0;

        // Value 1 or 2 adds one R-group attachment ligand of that order, 3 adds ligands for orders
        // 1 and 2; any other value adds nothing and the method returns 0.
        if (value == 1) {
            int rgroupAttachmentPointOrder = 1;
            int bondType = 1;
            MolAtom ligantAtom = atom.addRgroupAttachmentPoint(1, 1);
            CleanUtil.setBestLigandPosition(atom, ligantAtom, bondlength);
            extraAtomCount = 1;
        }

        if (value == 2) {
            int rgroupAttachmentPointOrder = 2;
            int bondType = 1;
            MolAtom ligandAtom = atom.addRgroupAttachmentPoint(2, 1);
            CleanUtil.setBestLigandPosition(atom, ligandAtom, bondlength);

            extraAtomCount = 1;
        }

        if (value == 3) {
            int rgroupAttachmentPointOrderOne = 1;
            int rgroupAttachmentPointOrderTwo = 2;
            int bondType = 1;
            MolAtom ligandAtomOne = atom.addRgroupAttachmentPoint(1, 1);
            MolAtom ligandAtomTwo = atom.addRgroupAttachmentPoint(2, 1);
            CleanUtil.setBestLigandPosition(atom, ligandAtomOne, bondlength);
            CleanUtil.setBestLigandPosition(atom, ligandAtomTwo, bondlength);
            extraAtomCount = 2;
        }
        return extraAtomCount;
    }

    /**
     * Parses String to Integer; removes the given data S-group and,
     * on success, enables the page settings.
     *
     * @param data
     * @param mol
     * @return  The parsed value or 0.
     */
    private int parseIntData(String data, Molecule mol, int removable) {
        // h stays 0 on unparsable text; the S-group at index removable is ungrouped either way,
        // and page settings are enabled only after a successful parse.
        int h = 0;
        boolean parsed = true;
        try {
            h = Integer.parseInt(data);
        } catch (NumberFormatException e) {
            parsed = false;
        }

        // A missing document is created around the parent molecule when there is one, otherwise
        // around this molecule.
        MDocument mdoc = mol.getDocument();

        if (mdoc == null) {
            if (mol.getParent() == null) {
                mdoc = new MDocument(mol);
            } else {
                mdoc = new MDocument(mol.getParent());
            }
        }

        if (parsed) {
            mdoc.getPageSettings().setEnabled(true);
        }
        mol.ungroupSgroup(removable);
        return h;
    }

    /**
     * Parses String to Double; removes the given data S-group and,
     * on success, enables the page settings.
     *
     * @param data
     * @param mol
     * @return  The parsed value or 0.0.
     */
    private double parseDoubleData(String data, Molecule mol, int removable) {
        // Same steps as parseIntData with a double, e.g. "21.0" gives 21.0 and enables page
        // settings, while "abc" gives 0.0 and leaves them as they were.
        double h = 0.0;
        boolean parsed = true;
        try {
            h = Double.parseDouble(data);
        } catch (NumberFormatException e) {
            parsed = false;
        }

        MDocument mdoc = mol.getDocument();

        if (mdoc == null) {
            if (mol.getParent() == null) {
                mdoc = new MDocument(mol);
            } else {
                mdoc = new MDocument(mol.getParent());
            }
        }

        if (parsed) {
            mdoc.getPageSettings().setEnabled(true);
        }
        mol.ungroupSgroup(removable);
        return h;
    }

    /**
     * Walks composite molecules down to plain ones: the R-group root and members, or the
     * reactants, agents and products. In each plain molecule, data S-groups with recognised field
     * names become implicit H counts, page settings, multicenter S-groups, coordinate bonds or
     * charge locations and are removed; other data S-groups stay.
     */
    private void convertSpecialDataSgroup(Molecule mol) {
        if (mol instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule) mol;
            convertSpecialDataSgroup(rgm.getRoot());

            for (int i = 0; i < rgm.getRgroupCount(); i++) {
                for (int j = 0; j < rgm.getRgroupMemberCount(i); j++) {
                    convertSpecialDataSgroup(rgm.getRgroupMember(i, j));
                }
            }
        } else if (mol instanceof RxnMolecule) {
            RxnMolecule rxnm = (RxnMolecule) mol;

            for (int i = 0; i < rxnm.getReactantCount(); i++) {
                convertSpecialDataSgroup(rxnm.getReactant(i));
            }

            for (int i = 0; i < rxnm.getAgentCount(); i++) {
                convertSpecialDataSgroup(rxnm.getAgent(i));
            }

            for (int i = 0; i < rxnm.getProductCount(); i++) {
                convertSpecialDataSgroup(rxnm.getProduct(i));
            }
        } else {
            // The loop reads getSgroupCount on each pass, so it sees the count shrink as handled
            // S-groups are removed.
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                Sgroup sg = mol.getSgroup(i);
                if (sg instanceof DataSgroup) {
                    DataSgroup dsg = (DataSgroup) sg;
                    String data = dsg.getData();

                    // Data "IMPL_H3" gives a total H count of 3, and each atom of the S-group gets
                    // 3 minus its explicit H count as implicit H. A non-numeric suffix leaves the
                    // S-group in place and moves on.
                    if ("MRV_IMPLICIT_H".equalsIgnoreCase(dsg.getFieldName()) && (data != null) &&
                            (data.length() > 6) && "IMPL_H".equalsIgnoreCase(data.substring(0, 6))) {
                        String hs = dsg.getData().substring(6);
                        int h;

                        try {
                            h = Integer.parseInt(hs);
                        } catch (NumberFormatException e) {
                            continue;
                        }

                        for (int j = 0; j < dsg.getAtomCount(); j++) {
                            MolAtom a = dsg.getAtom(j);
                            int hx = a.getExplicitHcount();
                            a.setImplicitHcount(h - hx);
                        }

                        // Removing the handled S-group shifts the later ones down one slot, and
                        // i-- keeps the next one from being skipped.
                        mol.ungroupSgroup(i);
                        i--;
                    } else if ("MRV_PAGE_WIDTH".equalsIgnoreCase(dsg.getFieldName()) &&
                            (data != null)) {
                        // Parse helpers always remove the S-group, so the index steps back.
                        double value = parseDoubleData(data, mol, i);
                        mol.getDocument().getPageSettings().setWidth(value);
                        i--;
                    } else if ("MRV_PAGE_HEIGHT".equalsIgnoreCase(dsg.getFieldName()) &&
                            (data != null)) {
                        double value = parseDoubleData(data, mol, i);
                        mol.getDocument().getPageSettings().setHeight(value);
                        i--;
                    } else if ("MRV_PAGE_COLUMN_COUNT".equalsIgnoreCase(dsg.getFieldName()) &&
                            (data != null)) {
                        int value = parseIntData(data, mol, i);
                        mol.getDocument().getPageSettings().setColumnCount(value);
                        i--;
                    } else if ("MRV_PAGE_ROW_COUNT".equalsIgnoreCase(dsg.getFieldName()) &&
                            (data != null)) {
                        int value = parseIntData(data, mol, i);
                        mol.getDocument().getPageSettings().setRowCount(value);
                        i--;
                    } else if ("MRV_PAGE_SELECTED".equalsIgnoreCase(dsg.getFieldName()) &&
                            (data != null)) {
                        int value = parseIntData(data, mol, i);
                        mol.getDocument().getPageSettings().setSelectedPage(value);
                        i--;
                    } else if ("MRV_PAGE_LEFT_MARGIN".equalsIgnoreCase(dsg.getFieldName()) &&
                            (data != null)) {
                        double value = parseDoubleData(data, mol, i);
                        mol.getDocument().getPageSettings().setLeftMargin(value);
                        i--;
                    } else if ("MRV_PAGE_RIGHT_MARGIN".equalsIgnoreCase(dsg.getFieldName()) &&
                            (data != null)) {
                        double value = parseDoubleData(data, mol, i);
                        mol.getDocument().getPageSettings().setRightMargin(value);
                        i--;
                    } else if ("MRV_PAGE_TOP_MARGIN".equalsIgnoreCase(dsg.getFieldName()) &&
                            (data != null)) {
                        double value = parseDoubleData(data, mol, i);
                        mol.getDocument().getPageSettings().setTopMargin(value);
                        i--;
                    } else if ("MRV_PAGE_BOTTOM_MARGIN".equalsIgnoreCase(dsg.getFieldName()) &&
                            (data != null)) {
                        double value = parseDoubleData(data, mol, i);
                        mol.getDocument().getPageSettings().setBottomMargin(value);
                        i--;
                    } else if ("MRV_MULTICENTER_ATOM_INDEX".equalsIgnoreCase(dsg.getFieldName()) &&
                            (data != null)) {
                        convertFromDataToMulticenter(dsg, mol);
                        i--;
                    } else if ("MRV_COORDINATE_BOND_TYPE".equalsIgnoreCase(dsg.getFieldName()) &&
                            (data != null)) {
                        convertFromDataToCoordinateBond(dsg, mol);
                        i--;
                    } else if ("MRV_CHARGE_ON_GROUP".equalsIgnoreCase(dsg.getFieldName()) &&
                            (data != null)) {
                        convertFromDataToChargeLocation(dsg, mol);
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Moves the data S-group's atoms into a new MulticenterSgroup, attaches it under the data
     * S-group's parent if any, and makes the 1-based atom index in the data its central atom, e.g.
     * "5" selects mol.getAtom(4). Non-numeric or non-positive data leaves no central atom, and the
     * data S-group is removed in every case.
     */
    private void convertFromDataToMulticenter(DataSgroup dsg, Molecule mol) {
        String data = dsg.getData();
        MulticenterSgroup msg = new MulticenterSgroup(mol);
        for (int i = 0; i < dsg.getAtomCount(); i++) {
            MolAtom a = dsg.getAtom(i);
            mol.setSgroupParent(a, msg, true);
        }
        if (dsg.getParentSgroup() != null) {
            dsg.getParentSgroup().addChildSgroup(msg);
        }
        int index = -1;
        try {
            index = Integer.parseInt(data);
        } catch (NumberFormatException nfe) {
        }
        if (index > 0) {
            msg.setCentralAtom(mol.getAtom(index - 1));
        }
        mol.ungroupSgroup(dsg);
    }

    /**
     * The data holds a 1-based bond index, e.g. "3" changes mol.getBond(2). Non-numeric or
     * non-positive data changes no bond, and the data S-group is removed in both cases.
     */
    private void convertFromDataToCoordinateBond(DataSgroup dsg, Molecule mol) {
        String data = dsg.getData();
        int index = -1;
        try {
            index = Integer.parseInt(data);
        } catch (NumberFormatException nfe) {
        }
        if (index > 0) {
            // coordinate bond type
            mol.getBond(index - 1).setType(9);
        }
        mol.ungroupSgroup(dsg);
    }

    /**
     * The data text is not read: the data S-group's parent receives charge location 2 and the data
     * S-group is removed.
     */
    private void convertFromDataToChargeLocation(DataSgroup dsg, Molecule mol) {
        Sgroup parentSgroup = dsg.getParentSgroup();
        parentSgroup.setChargeLocation(2);
        mol.ungroupSgroup(dsg);
    }

    /**
     * Reaction formats "rxn" and "csrxn" get an R-group molecule whose root is a reaction, the
     * shape the rearrange step of readMol casts to; every other format gets a plain R-group
     * molecule.
     */
    public Molecule createMol() {
        String fmt = molInputStream.getFormat();

        if (fmt.equals("rxn") || fmt.equals("csrxn")) {
            RgMolecule rgmol = new RgMolecule();
            rgmol.setRoot(new RxnMolecule());

            return rgmol;
        } else {
            return new RgMolecule();
        }
    }

    protected int getMolfileVersion() {
        return molfileVersion;
    }

    /**
     * Reads one connection table: the header, the V2 blocks, and for V3 files any R-group blocks
     * and a template block followed by the end line. Returns false at end of stream, whether
     * inside the header or before the counts line.
     */
    private boolean readMol0(Molecule mol, boolean trySDF, List<MDLTemplateAtomInfo> templateInfo) throws MolFormatException, IOException {
        Object[] hinfo = readHeader();

        if (hinfo == null) {
            return false;
        }

        try {
            int format = readCtab(mol, hinfo, null, null, null,templateInfo);

            if (format < 0) {
                return false;
            }

            // Adds the caller's format hints, such as the SDF bit, to the bits found while reading
            // the table.
            format |= origInputFormatFlags;

            if ((format & FMT_V3) != 0) {

                // A V3 file may hold several R-group blocks in a row; each call consumes one and
                // leaves currentLine at the line after it.
                while (currentLine.startsWith("BEGIN RGROUP ")) {
                    readRgroupBlockV3((RgMolecule) mol, templateInfo);
                }
                readTemplateBlock(mol, templateInfo);
                checkEnd();
            }

            mol.setInputFormat(getFormat(format));

            // Only top-level reads look for a $$$$ separator; RDfile reads pass trySDF false.
            if (trySDF) {
                tryReadingSDF(mol, format);
            }

            return true;
        } catch (NumberFormatException ex) {
            // Number errors anywhere in the table are reported as a format error with the original
            // exception as cause.
            throw new MolFormatException("Neither in MDL mol nor in SDfile format.", ex);
        }

    }

    /**
     * Fix coordinates of superatom sgroups.
     *
     * @param templateInfo  List of template informations.
     * @param info  The start superatom sgroup.
     */
    private void fixCoordinates(List<MDLTemplateAtomInfo> templateInfo, MDLTemplateAtomInfo info) {
        // Starts from the first element of a chain: leaving-group atoms on free attachment points
        // are put 1.54 to the left (order 1), to the right (order 2) or above (order 3) of the
        // superatom, then every superatom neighbour starts a walk with findNextSeqElement. E.g. a
        // superatom at (10, 5) puts its order-2 leaving atom at (11.54, 5).
        SuperatomSgroup sasg = (SuperatomSgroup) info.getMainSgroup();
        SgroupAtom atom = sasg.getSuperAtom();
        DPoint3 coordinates = atom.getLocation();
        List<AttachmentPoint> attachmentPoints = atom.getSgroup().getAttachmentPoints();
        for (AttachmentPoint ap : attachmentPoints) {
            if (ap.hasLeavingGroup() && ap.isFree()) {
                LeavingGroupAtom leavingAtom = ap.getLeavingGroupAtom();
                // Y is set first for every order, and order 3 then overrides it with y + 1.54.
                leavingAtom.setY(coordinates.y);
                switch (ap.getOrder()) {
                    //  Left side
                    case 1:
                        leavingAtom.setX(coordinates.x - 1.54);
                        break;
                    // Right side
                    case 2:
                        leavingAtom.setX(coordinates.x + 1.54);
                        break;
                    // Upside
                    case 3:
                        leavingAtom.setX(coordinates.x);
                        leavingAtom.setY(coordinates.y + 1.54);
                        break;
                }
            }
        }
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).getOtherAtom(atom) instanceof SgroupAtom) {
                SgroupAtom otherAtom = (SgroupAtom) atom.getBond(i).getOtherAtom(atom);
                findNextSeqElement(otherAtom.getSgroup(), 1, coordinates, templateInfo);
            }
        }
    }

    /**
     * Try to find the next group in a given sequence, and fix its coordinates.
     *
     * @param sasg  The superatom sgroup to look for.
     * @param index Index of the sequence.
     * @param coordinates   Coordinates of the current group.
     * @param templateInfo  List of templates informations.
     * @return  The fixed flag reported by the recursion.
     */
    private boolean findNextSeqElement(SuperatomSgroup sasg, int index, DPoint3 coordinates, List<MDLTemplateAtomInfo> templateInfo) {
        // Looks for the record with sequence number index + 1 whose main S-group is sasg; only the
        // first such record is used, and its superatom is placed 1.54 to the right of coordinates
        // at the same y before the walk goes on through its superatom neighbours.
        boolean fixed = false;
        index++;
        for (MDLTemplateAtomInfo info : templateInfo) {
            // Find next sequence element in the same chain.
            if ((info.getSeqID() == index) && (info.getMainSgroup() == sasg)) {
                SgroupAtom atom = sasg.getSuperAtom();
                atom.setY(coordinates.y);
                atom.setX(coordinates.x + 1.54);

                // extra gap before every tenth sequence element
                if ((index % 10) == 1) {
                    // E.g. index 11 places the atom at x + 1.54 + 0.75 = x + 2.29, while index 12
                    // gets no extra gap.
                    atom.setX(atom.getX() + 0.75);
                }
                List<AttachmentPoint> attachmentPoints = atom.getSgroup().getAttachmentPoints();
                for (AttachmentPoint ap : attachmentPoints) {
                    if (ap.hasLeavingGroup() && ap.isFree()) {
                        LeavingGroupAtom leavingAtom = ap.getLeavingGroupAtom();
                        // Leaving atoms take the chain's y and are placed relative to the moved
                        // superatom, with the same order rule as fixCoordinates.
                        leavingAtom.setY(coordinates.y);
                        switch (ap.getOrder()) {
                            case 1:
                                leavingAtom.setX(atom.getX() - 1.54);
                                break;
                            case 2:
                                leavingAtom.setX(atom.getX() + 1.54);
                                break;
                            case 3:
                                leavingAtom.setX(atom.getX());
                                leavingAtom.setY(coordinates.y + 1.54);
                                break;
                        }
                    }
                }
                for (int i = 0; i < atom.getBondCount(); i++) {
                    if (atom.getBond(i).getOtherAtom(atom) instanceof SgroupAtom) {
                        SgroupAtom otherAtom = (SgroupAtom) atom.getBond(i).getOtherAtom(atom);
                        // Each recursion passes the new location and the incremented index, so
                        // successive elements step further to the right.
                        if (findNextSeqElement(otherAtom.getSgroup(), index, atom.getLocation(), templateInfo)) {
                            fixed = true;
                            return fixed;
                        }
                    }
                }
                break;
            }
        }
        return fixed;
    }

    /**
     * Parse a molecule template.
     *
     * @param mol
     * @param templateInfo
     */
    private void readTemplateBlock(Molecule mol, List<MDLTemplateAtomInfo> templateInfo) throws MolFormatException, IOException {

        // Runs only when currentLine opens a template block; otherwise currentLine is left for
        // checkEnd.
        if (currentLine.startsWith("BEGIN TEMPLATE")) {

            // A template block is a format error when the CTAB declared no template atoms to
            // attach it to.
            if (templateInfo.size() == 0) {
                throw new MolFormatException("Invalid template information: CTAB does not have template informations.");
            }

            readLine();
            Map<SuperatomSgroup, List<AttachmentPoint>> leavingGroups = new HashMap<SuperatomSgroup, List<AttachmentPoint>>();

            // Each TEMPLATE line names class/name with an optional alternate name; all CTAB
            // template atoms with that class and name share the template table that follows it.
            while (!currentLine.startsWith("END TEMPLATE") && !currentLine.startsWith("M  V30 END TEMPLATE")) {
                if (currentLine.startsWith("M  V30 TEMPLATE") || currentLine.startsWith("TEMPLATE")) {
                    String[] templateId = cutAndSplitTemplateId();
                    if (templateId.length < 2) {
                        throw new MolFormatException("Invalid template information: Template definition does not have name and/or class information.");
                    }
                    // The line after the TEMPLATE header starts the template's own table, which
                    // setTemplate reads through readTemplateCtab.
                    readLine();
                    List<MDLTemplateAtomInfo> sameTemplates = findSameTemplates(templateInfo, templateId);
                    setTemplate(mol, sameTemplates, leavingGroups);
                }

            }
            // Consumes the END TEMPLATE line.
            readLine();
            // Crossing bonds are assigned before leaving groups; leaving groups copied from the
            // templates come before setMissingLeavingGroups, which only fills attachment points
            // that still lack one.
            setCrossingBonds(mol, templateInfo);
            if (FeatureSwitcher.isLeavingGroupAllowed) {
                setLeavingGroups(mol, leavingGroups);
                setMissingLeavingGroups(templateInfo);
            }

            // Every template superatom S-group is contracted before positions are laid out.
            for (MDLTemplateAtomInfo info : templateInfo) {
                SuperatomSgroup sasg = (SuperatomSgroup) info.getMainSgroup();
                sasg.contract(4);
            }

            // Only chain starts, with sequence number 1, begin a layout walk; later elements are
            // placed by that walk.
            for (MDLTemplateAtomInfo info : templateInfo) {
                if (info.getSeqID() != 1) {
                    continue;
                }
                fixCoordinates(templateInfo, info);
            }

        }
    }

    /**
     * Set leaving groups to attachment points if it was not set.
     * 
     * @param templateInfo The list of templates within the molecule.
     */
    private void setMissingLeavingGroups(List<MDLTemplateAtomInfo> templateInfo) {
        // Without the noLG option, each template's class picks a dictionary, AA and XLINKAA
        // sharing the amino acid one, and its name picks the residue whose leaving groups fill the
        // gaps.
        if (findoutMissingLeavingGroups) {
            for (MDLTemplateAtomInfo template : templateInfo) {
                String residueType = template.getClassType();
                ResidueRecognizer.DictionaryName dictName = getDictionaryName(residueType);
                String residueName = template.getName();
                SuperatomSgroup sasg = (SuperatomSgroup) template.getMainSgroup();
                addLGsToAttachmentPoints(sasg, dictName, residueName);
            }
        }
    }

    /**
     * Convert template types to DictionaryName.
     *
     * @param residueType
     * @return the dictionary name, or null for other types
     */
    private ResidueRecognizer.DictionaryName getDictionaryName(String residueType) {
        if ("AA".equals(residueType) || "XLINKAA".equals(residueType)) {
            return ResidueRecognizer.DictionaryName.AMINO_ACID;
        } else if ("DNA".equals(residueType)) {
            return ResidueRecognizer.DictionaryName.DNA;
        } else if ("RNA".equals(residueType)) {
            return ResidueRecognizer.DictionaryName.RNA;
        }
        return null;
    }

    /**
     * Set leaving groups to attachment points if it was not set.
     */
    private void setMissingLeavingGroups() {
        // Same as the template form, but for residues collected from M  SCL lines, with the
        // S-group subscript as residue name.
        if (findoutMissingLeavingGroups) {
            for (int i = 0; i < residues.size(); i++) {
                ResidueRecognizer.DictionaryName residueType = residueTypes.get(i);
                SuperatomSgroup sasg = (SuperatomSgroup) residues.get(i);
                String residueName = sasg.getSubscript();
                addLGsToAttachmentPoints(sasg, residueType, residueName);
            }
        }
    }

    /**
     * For each attachment points set the corresponding leaving group.
     *
     * @param sasg The actual SuperatomSgroup.
     * @param residueType   The type of actual residue.
     * @param residueName   The name of residue.
     */
    private void addLGsToAttachmentPoints(SuperatomSgroup sasg, ResidueRecognizer.DictionaryName residueType, String residueName) {
        // Attachment points that already have a leaving group are left as they are.
        List<AttachmentPoint> attachmentPoints = sasg.getAttachmentPoints();
        for (AttachmentPoint attachmentPoint : attachmentPoints) {
            if (!attachmentPoint.hasLeavingGroup()) {
                int order = attachmentPoint.getOrder();
                // A three-letter name selects the three-letter amino acid dictionary and any other
                // length the one-letter one, e.g. "Gly" picks index 1 and "G" index 0.
                int dictType = residueName.length() == 3 ? DICT_TYPE_AA_3_LETTER : DICT_TYPE_AA_1_LETTER;
                if (residueType == ResidueRecognizer.DictionaryName.AMINO_ACID) {
                    // Each dictionary is fetched once and kept in the dictionaries array for later
                    // residues.
                    if (dictionaries[dictType] == null) {
                        dictionaries[dictType] = Dictionaries.getAminoAcidDictionary(dictType == DICT_TYPE_AA_3_LETTER);
                    }
                    // A residue type of null, from a class other than AA, XLINKAA, DNA or RNA,
                    // adds nothing.
                    addLeavingGroup(sasg, residueName, order, dictType);
                } else if (residueType == ResidueRecognizer.DictionaryName.DNA) {
                    if (dictionaries[DICT_TYPE_DNA] == null) {
                        dictionaries[DICT_TYPE_DNA] = Dictionaries.getFastaDNADictionary();
                    }
                    addLeavingGroup(sasg, residueName, order, DICT_TYPE_DNA);
                } else if (residueType == ResidueRecognizer.DictionaryName.RNA) {
                    if (dictionaries[DICT_TYPE_RNA] == null) {
                        dictionaries[DICT_TYPE_RNA] = Dictionaries.getFastaRNADictionary();
                    }
                    addLeavingGroup(sasg, residueName, order, DICT_TYPE_RNA);
                }
            }
        }
    }

    /**
     * Set leaving group for an attachment point.
     *
     * @param sasg  The actual sgroup.
     * @param residueName   Name of the residue.
     * @param order
     * @param dictType
     */
    private void addLeavingGroup(SuperatomSgroup sasg, String residueName, int order, int dictType) {
        // A residue name missing from the dictionary leaves the attachment point unchanged.
        SuperatomSgroup residue = dictionaries[dictType].get(residueName);
        if (residue == null) {
            return;
        }
        // Only orders that the dictionary residue defines are copied: its leaving atom number,
        // alternative name and crossing bond type, after which the leaving atom's coordinates are
        // set.
        if (residue.getAttachmentPointOrders().contains(order)) {
            AttachmentPoint ap = residue.getAttachmentPoint(order);
            // For E, D, Glu and Asp, the order-3 leaving atom of the dictionary entry is given
            // atomic number 1 before its values are copied.
            if (((dictType == DICT_TYPE_AA_1_LETTER || dictType == DICT_TYPE_AA_3_LETTER) && order == 3) &&
                    (residueName.equals("E") || residueName.equals("D") ||
                            residueName.equals("Glu") || residueName.equals("Asp"))) {
                ap.getLeavingGroupAtom().setAtno(1);
            }
            sasg.setLeavingGroup(order, ap.getLeavingGroupAtom().getAtno(),
                    ap.getLeavingGroupAlternativeName(), BondType.createBondType(ap.getCrossingBondType()));
            LeavingAtomUtil.setLeavingAtomCoordinates(sasg, order);
        }
    }

    /**
     * Copies leaving groups from each template's attachment points onto the superatom S-group
     * built from it, together with the leaving atom's location; points without a leaving group are
     * skipped.
     */
    private void setLeavingGroups(Molecule mol, Map<SuperatomSgroup, List<AttachmentPoint>> leavingGroups) {
        for (Map.Entry<SuperatomSgroup, List<AttachmentPoint>> entry : leavingGroups.entrySet()) {
            List<AttachmentPoint> attachmentPoints = entry.getValue();
            SuperatomSgroup sasg = entry.getKey();
            for (AttachmentPoint ap : attachmentPoints) {
                if (ap.hasLeavingGroup()) {
                    sasg.setLeavingGroup(ap.getOrder(), ap.getLeavingGroupAtom().getAtno(),
                            ap.getLeavingGroupAlternativeName(), BondType.createBondType(ap.getCrossingBondType()));
                    sasg.getAttachmentPoint(ap.getOrder()).getLeavingGroupAtom().setLocation(ap.getLeavingGroupAtom().getLocation());
                }
            }
        }
    }

    /**
     * Search similar templates described in M_V30_TEMPLATE block.
     *
     * @param templateInfo  All templates listed in M_V30_CTAB block
     * @param templateId    The Class and Name info parsed from current M_V30_TEMPLATE block.
     * @return  List of all templates with the same Class and Name.
     */
    private List<MDLTemplateAtomInfo> findSameTemplates(List<MDLTemplateAtomInfo> templateInfo, String[] templateId) {
        // Class and name must match exactly; the alternate name is the third id part when present,
        // else the name, e.g. id "AA/Gly/G" matches records of class AA named Gly and gives them
        // alternate name "G".
        List<MDLTemplateAtomInfo> sameTemplates = new ArrayList<MDLTemplateAtomInfo>();
        for (MDLTemplateAtomInfo info : templateInfo) {
            if (info.getClassType().equals(templateId[0]) && info.getName().equals(templateId[1])) {
                sameTemplates.add(info);
                if (templateId.length == 3) {
                    info.setAlternateName(templateId[2]);
                } else {
                    info.setAlternateName(templateId[1]);
                }
            }
        }
        return sameTemplates;
    }

    /**
     * Set up all template like it belongs to included superatoms and contract it.
     *
     * @param mol                    The mol object that is being initialized.
     * @param sameTemplates             List of all templates that have the same Class and Name property.
     * @param leavingGroups             Map of all leaving groups
     * @throws IOException          If reading the template fails.
     */
    private void setTemplate(Molecule mol, List<MDLTemplateAtomInfo> sameTemplates, Map<SuperatomSgroup, List<AttachmentPoint>> leavingGroups) throws IOException {

        // After readTemplateCtab has filled the main S-group of each record, every record gets its
        // own copy (amino acids through SuperatomSgroupUtil.convert, others through cloneSgroup),
        // whose atoms are added to mol and which is contracted. The copy's superatom takes over
        // the slot and coordinates of the CTAB template atom at info.getIndex(), that atom's bonds
        // are rebuilt to the superatom, and the template's attachment points are stored in
        // leavingGroups.
        readTemplateCtab(sameTemplates);

        for (MDLTemplateAtomInfo info : sameTemplates) {
            Sgroup sg = info.getMainSgroup();
            if (sg instanceof SuperatomSgroup) {
                Sgroup sgroup;
                if (info.getClassType().equals("AA")) {
                    sgroup = SuperatomSgroupUtil.convert((SuperatomSgroup) sg);
                } else {
                    sgroup = (SuperatomSgroup) sg.cloneSgroup(null, null);
                }
                info.setMainSgroup(sgroup);
                for (MolAtom atom : ((SuperatomSgroup) sgroup).getAtomArray()) {
                    mol.add(atom);
                }
                mol.addSgroup(sgroup, true);
                ((SuperatomSgroup) sgroup).contract(4);
                // The superatom made by contraction is removed from the position it was added at,
                // so it can replace the template atom at info.getIndex() instead.
                mol.removeAtom(mol.indexOf(((SuperatomSgroup) sgroup).getSuperAtom()));
                int index = info.getIndex();
                // Bonds and neighbours are captured before setAtom, because afterwards that slot
                // holds the superatom.
                MolBond[] bonds = getBonds(mol.getAtom(index));
                MolAtom[] origLigands = mol.getAtom(index).getLigands();
                ((SuperatomSgroup) sgroup).getSuperAtom().setXYZ(mol.getAtom(index).getX(), mol.getAtom(index).getY(), mol.getAtom(index).getZ());
                mol.setAtom(index, ((SuperatomSgroup) sgroup).getSuperAtom());
                // bonds[i] and origLigands[i] come from the same template atom, and each old bond
                // is replaced by a new one of the same type between the superatom and that
                // neighbour.
                for (int i = 0; i < bonds.length; i++) {
                    mol.removeBond(bonds[i]);
                    mol.add(new MolBond(mol.getAtom(index), origLigands[i], bonds[i].getType()));
                }
                List<AttachmentPoint> attachmentPoints = ((SuperatomSgroup) sg).getAttachmentPoints();
                leavingGroups.put((SuperatomSgroup) sgroup, attachmentPoints);
            }
        }
    }

    /**
     * Set crossing bonds to the superatom sgroups representing the templates.
     *
     * @param mol           The molecule that is being initialized.
     * @param templateInfo  List of all templates within the molecule.
     * @throws MolFormatException   If there is something wrong with the molfile format.
     */
    private void setCrossingBonds(Molecule mol, List<MDLTemplateAtomInfo> templateInfo) throws MolFormatException {
        // Expanded templates keep their bonds as read.
        for (MDLTemplateAtomInfo info : templateInfo) {
            if (info.isExpanded()) {
                continue;
            }
            SgroupAtom atom = (SgroupAtom) mol.getAtom(info.getIndex());
            SuperatomSgroup sasg = atom.getSgroup();
            int bonds = 3;
            // Earlier bond assignments are cleared, then each listed order gets the bond to the
            // neighbour at the matching listed index.
            SuperatomSgroupUtil.clearBondsFromAttachmentPoints(sasg);
            for (int i = 0; i < info.getOrders().size(); i++) {
                MolBond crossingBond = atom.getBondTo(mol.getAtom(info.getIndices().get(i)));
                SuperatomSgroupUtil.setCrossingBond(sasg, info.getOrders().get(i), crossingBond);
                bonds -= atom.indexOf(crossingBond);
            }
            // A template atom with three bonds also gets a bond on the first free attachment
            // point, and having no free attachment point then is a format error.
            if (atom.getBondCount() == 3) {
                if (sasg.getFreeAttachAtoms().length == 0) {
                    throw new MolFormatException("Invalid attachment point information: not enough attachment points.");
                }
                SuperatomSgroupUtil.setCrossingBond(sasg,
                        sasg.getFreeAttachmentPointOrders(sasg.getFreeAttachAtoms()[0]).get(0),
                        atom.getBond(bonds));
            }
        }
    }

    /**
     * Parse CTAB block of a template.
     *
     * @param templateInfo
     */
    private void readTemplateCtab(List<MDLTemplateAtomInfo> templateInfo) throws IOException {
        MolImportX.readTemplateCtab(this, getMarvinMdlVersion(), templateInfo);
    }

    /**
     * Create an array of all bonds, connected to an atom.
     *
     * @param ma the atom
     * @return Array of bonds.
     */
    private static MolBond[] getBonds(MolAtom ma) {
        // Returns a copy of the atom's bond list, so bonds removed from the atom afterwards do not
        // disturb a loop over the result.
        MolBond[] result = new MolBond[ma.getBondCount()];
        for (int i = 0; i < ma.getBondCount(); i++) {
            result[i] = ma.getBond(i);
        }
        return result;
    }

    /**
     * Return the parsed Class and Name information of an M_V30_TEMPLATE mol section.
     *
     * @return String array, which includes Class and Name info, in this order.
     */
    private String[] cutAndSplitTemplateId() {
        // The id is the last space-separated token split on '/', e.g. "M  V30 TEMPLATE 1 AA/Gly/G"
        // gives {"AA", "Gly", "G"}.
        String[] templateArray = currentLine.split(" ");
        String templateId = templateArray[templateArray.length - 1];
        return templateId.split("/");
    }

    private void setReactionArrow(Molecule mol) {
        // Reactions get an empty arrow point array; other molecules are left alone.
        RxnMolecule rxmol = RxnMolecule.getReaction(mol);
        if (rxmol != null) {
            rxmol.setReactionArrow(new DPoint3[0]);
        }
    }

    /**
     * Reads the three header lines into a five-slot array read by readCtab: [0] name, [1]
     * dimension as Integer, [2] comment, [3] energy or null, slot 4 unused. Returns null if the
     * stream ends inside the header.
     */
    Object[] readHeader() throws IOException {
        Object[] hinfo = new Object[5];
        int dim = -1;

        for (int i = 0; i < 3; i++) {
            String s = molInputStream.readLine();

            if (s == null) {
                return null;
            }

            if ((i == 0) || (i == 2)) {
                // Literal backslash-n sequences in name and comment become real line breaks.
                hinfo[i] = s.replace("\\n", "\n");
            } else if (i == 1) {
                // 01234567890123456789012345678901234567890123456789012345678

                generatorProgram = (s.length() > 10) ? s.substring(0, 10) : s;
                generatorProgram = generatorProgram.trim(); //trim() is needed after extracting first ten char.
                // Characters 20 and 21 hold the dimension code such as "2D"; a missing 'D' or a
                // digit above 3 leaves -1, which readCtab turns into 0.
                if (s.length() >= 22) {
                    if (s.charAt(21) == 'D') {
                        dim = s.charAt(20) - '0';

                        if (dim > 3) {
                            dim = -1;
                        }
                    }

                    // Energy is read from characters 34 to 45; a zero or unparsable value stays
                    // null, so no Energy property is set.
                    if (s.length() > 34) {
                        String s1 = s.substring(34, Math.min(46, s.length())).trim();
                        Double energy = null;

                        if (s1.length() > 0) {
                            try {
                                energy = Double.valueOf(s1);

                                if (energy.doubleValue() == 0.) {
                                    energy = null;
                                }
                            } catch (NumberFormatException e) {
                            }
                        }

                        hinfo[3] = energy;
                    }
                }
            }
        }

        hinfo[1] = new Integer(dim);

        return hinfo;
    }

    /**
     * Checks currentLine for the $$$$ record separator: if present it stays consumed and the SDF
     * bit is added, otherwise the line is pushed back for the next record. The input format is
     * then set from the resulting bits, and nothing is done when currentLine is null.
     */
    boolean tryReadingSDF(Molecule mol, int format) throws IOException {
        boolean issdf = false;
        MolInputStream mis = molInputStream;
        String l = currentLine;

        if (l != null) {
            if (l.startsWith("$$$$")) {
                issdf = true;
            } else {
                mis.putBackLine();
            }

            if (issdf) {
                format |= FMT_SDF;
            }

            mol.setInputFormat(FORMATS[format]);
        }

        return issdf;
    }

    /**
     * Parses the counts line, then the atom, bond, atom-list and property blocks in that order,
     * and returns the format bits, or -1 if the stream ends before the counts line.
     */
    int readCtab(Molecule mol, Object[] hinfo,   //added for RGroup support
            Object[] rlogic, List<Integer> rlogicFlags,
            List<String> rlogicRanges, List<MDLTemplateAtomInfo> templateInfo)
            throws MolFormatException, IOException, NumberFormatException {
        String name = (String) hinfo[0];
        int dim = ((Integer) hinfo[1]).intValue();
        String comment = (String) hinfo[2];
        Double energy = (Double) hinfo[3];
        int format = origInputFormatFlags;

        if (readLine() == null) {
            return -1;
        }

        // The counts line must mention V2000 or V3000, or consist only of integers separated by
        // spaces.
        if (!(currentLine.contains("V2000") || currentLine.contains("V3000")) &&
                !(currentLine.matches("(\\s*(\\d)+)+"))) {
            throw new MolFormatException("Invalid header block.");
        }

        // Atom, bond and atom-list counts are three-column fields starting at column 0.
        int na = atoiV2(3); // atoms count
        int nb = atoiV2(3); // bonds count
        int nl = atoiV2(3); // atom list records count

        // Setting column 12 directly skips the fourth field and keeps the chiral flag aligned even
        // when an earlier field was blank.
        currentColumn = 12;
        int chiralFlag = atoiV2(3); //absolute stereo setting in mol file
        mol.clearForImport(getFormat(format));
        mol.setName(name);
        mol.setComment(comment);
        // Any nonzero chiral flag marks the molecule as absolute stereo.
        mol.setAbsStereo(chiralFlag != 0);
        mol.setDim((dim >= 0) ? dim : 0);

        if (energy != null) {
            mol.setProperty("Energy", energy.toString());
        }

        // stereoCare is sized by the atom count, filled by the atom block and read by the bond
        // block.
        if (na > 0) {
            boolean[] stereoCare = new boolean[na];

            format |= readAtomBlockV2(mol, stereoCare);
            format |= readBondBlockV2(mol, stereoCare, nb);
        } else if (nb != 0) {
            throw new MolFormatException("Molfile contains bonds but no atoms");
        }

        readAtomListBlockV2(mol, nl);
        readPropertiesBlockV2(mol, rlogic, rlogicFlags, rlogicRanges);

        // A V3000 table continues in readCtab2V3 after the property block has recognised its
        // opening line.
        if (molfileVersion == 3) {
            format |= FMT_V3;
            readCtab2V3(mol, templateInfo);
        }

        mol.setInputFormat(getFormat(format));

        return format;
    }

    /**
     * In RDF mode the name is "rdf" or "csrdf", plus ":V3" when that bit is set, and the SDF bit
     * is ignored; otherwise FORMATS is indexed directly, e.g. 2 gives "sdf".
     */
    private String getFormat(int format) {
        if (inputIsRDF) {
            boolean compressed = (format & FMT_COMPRESSED) != 0;
            StringBuffer sb = new StringBuffer(compressed ? "csrdf" : "rdf");

            if ((format & FMT_V3) != 0) {
                sb.append(":V3");
            }

            return sb.toString();
        }

        return FORMATS[format];
    }

    /**
     * Only multiple S-groups need correction after their atoms are known.
     */
    void correctSgroup(Sgroup sg) {
        if (sg instanceof MultipleSgroup) {
            correctMUL((MultipleSgroup) sg);
        }
    }

    /**
     * Accepts "M  END" or "$MOL" and reads past it; any other line throws, while a null
     * currentLine at end of stream passes without error.
     */
    void checkEnd() throws MolFormatException, IOException {
        String line = currentLine;

        if (line != null) {
            if (line.startsWith("M  END") || line.startsWith("$MOL")) {
                readLine();
            } else {
                throw new MolFormatException("Molfile does not end with M  END");
            }
        }
    }

    /**
     * Reads one line per atom: a 10- or 14-character line is compressed (packed coordinates and a
     * two-digit atom code), any other line needs at least 32 characters of fixed columns. The
     * dimension becomes 3 when any z is nonzero, 0 when every atom sits at the origin, and at
     * least 2 otherwise.
     */
    private int readAtomBlockV2(Molecule mol, boolean[] stereoCare)
            throws MolFormatException, IOException, NumberFormatException {
        int format = origInputFormatFlags;
        int na = stereoCare.length;
        boolean allInOrigin = true;

        for (int i = 0; i < na; i++) {
            readLine();

            int len = currentLine.length();

            // Compression is decided per line, so the flag only holds for the line just read.
            if ((len == 10) || (len == 14)) {
                isCompressed = true;
            } else {
                isCompressed = false;

                if (len < 32) {
                    throw new MolFormatException("Line too short in atom block.");
                }
            }

            double x = atofV2();
            double y = atofV2();
            // Compressed 10-character lines carry no z, while 14-character lines do.
            double z = (len == 14) || !isCompressed ? atofV2() : 0.0;
            // Coordinates within 0.00005 of zero count as zero.
            boolean inOrigin = ((x > -.00005) && (x < .00005) && (y > -.00005) && (y < .00005));

            if ((z < -.00005) || (z > .00005)) {
                mol.setDim(3);
                inOrigin = false;
            }

            allInOrigin &= inOrigin;

            int charge = 0;
            MolAtom a;

            if (isCompressed) {
                // The compressed code holds the atomic number in its low 7 bits and the parity in
                // the next 2, e.g. 134 = 6 + (1 << 7) gives carbon with parity 1; hydrogen codes
                // also carry an isotope mass.
                int f = atoiV2(2);
                int atno = OLD_ATNO_MAP[f & 0x7F];
                int p = decodeMDLParity((f >> 7) & 3);
                a = new MolAtom(atno);
                a.setXYZ(x, y, z);
                a.setFlags(p, 7);

                if (atno == 1) {
                    setHIsotopes(a, f);
                }

                format |= FMT_COMPRESSED;
            } else {
                // The symbol sits in characters 31 to 33; a symbol decodeSymbol does not know
                // becomes atomic number 136 with the symbol kept as alias text.
                String aaa = currentLine.substring(31, (len < 34) ? len : 34);
                aaa = aaa.trim();
                int atno = decodeSymbol(aaa);

                if (atno == 0) {
                    atno = 136;
                }
                a = new MolAtom(atno);
                if (atno == 136) {
                    a.setAliasstr(convertMDL2Short(aaa));
                }
                a.setForSpecIsotopeSymbol(aaa);
                a.setXYZ(x, y, z);
                currentColumn = 34;

                int diso = atoiV2(2);

                if (diso != 0) {
                    int a0 = PeriodicSystem.getMostFrequentNaturalIsotope(atno);
                    int iso = a0 + diso; // diso is -3, -2, -1, 1, 2, or 3 for atomic mass difference
                    a.setMassno(iso);
                }

                int chargecode = atoiV2(3);
                int p = decodeMDLParity(atoiV2(3));
                a.setFlags(p, 7);

                int hcount1 = atoiV2(3);

                // dummy H (0) and default H (1) are replaced by implicit H ( 0 )
                if (hcount1 > 0) {
                    a.setQProp("H", hcount1 - 1);
                }
                // Stereo care is a '1' at index 47, and shorter lines leave it false.
                stereoCare[i] = (len > 47) && (currentLine.charAt(47) == '1');
                currentColumn = 48;

                // Valence field at column 48: 0 becomes -1 and 15 becomes 0, other values pass
                // through unchanged, e.g. 4 stays 4.
                int v = atoiV2(3);

                switch (v) {
                    case 0:
                        v = -1;
                        break;
                    case 15:
                        v = 0;
                        break;
                    default:
                        break;
                }
                a.setValenceProp(v);

                // Charge codes 0 and 4 give 0, other codes give 4 minus the code, e.g. 3 gives +1,
                // 5 gives -1 and 1 gives +3.
                if ((chargecode == 0) || (chargecode == 4)) {
                    charge = 0;
                } else {
                    charge = 4 - chargecode;
                }

                // Atom map at column 60 with -1 stored as 0, followed by the reaction stereo
                // field.
                currentColumn = 60;
                v = atoiV2(3);
                if (v == -1) {
                    v = 0;
                }
                a.setAtomMap(v);
                v = atoiV2(3);
                a.setReactionStereo(v);
            }

            a.setCharge(charge);
            mol.add(a);
        }

        // Atoms that all sit at the origin give dimension 0 even when the header said 2D.
        if (allInOrigin) {
            mol.setDim(0);
        } else if (mol.getDim() < 2) {
            mol.setDim(2);
        }

        return format;
    }

    /**
     * Only decoded masses of 2 or more are stored on the atom.
     */
    private void setHIsotopes(MolAtom a, int f) {
        int massNo = MolfileUtil.decodeHIsotopeMass(f);
        if (massNo >= 2) {
            a.setSpecIsotopeSymbolPreferred(true);
            a.setMassno(massNo);
        }
    }

    /**
     * Passes 1, 2 and 3 through and turns every other code into 0.
     */
    static int decodeMDLParity(int p) {
        switch (p) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Reads nb bond lines: 5-character lines are compressed with two-digit atom indices, others
     * need at least 9 characters. The 1-based indices must name two different existing atoms that
     * are not already bonded.
     */
    private int readBondBlockV2(Molecule mol, boolean[] stereoCare, int nb)
            throws MolFormatException, IOException, NumberFormatException {
        int format = origInputFormatFlags;
        int na = stereoCare.length;

        for (int j = 0; j < nb; j++) {
            readLine();

            int len = currentLine.length();

            if (len == 5) {
                isCompressed = true;
            } else {
                isCompressed = false;

                if (len < 9) {
                    throw new MolFormatException("Line too short in bond block.");
                }
            }

            int isize = isCompressed ? 2 : 3;
            // The mask keeps the low 10 bits, e.g. a decoded index of 1029 becomes 5.
            int i1 = atoiV2(isize) & 1023;
            int i2 = atoiV2(isize) & 1023;

            if ((i1 < 1) || (i1 > na) || (i2 < 1) || (i2 > na) ||
                    (i1 == i2)) {
                throw new MolFormatException(
                        "Invalid atom indices in bond definition (" + i1 + ", " +
                                i2 + ")");
            }

            i1--;
            i2--;

            MolAtom a1 = mol.getAtom(i1);
            MolAtom a2 = mol.getAtom(i2);

            if (a1.isBoundTo(a2)) {
                throw new MolFormatException(
                        "Parallel bonds between atoms.");
            }

            int f;

            if (isCompressed) {
                // The single compressed flag digit holds the bond type in its low 3 bits and the
                // stereo code above them, e.g. 9 is type 1 with stereo 1, giving 1 | 16 = 17.
                f = atoiV2(1);
                f = (f & 7) | convertMolStereoToFlags(f >> 3);

                // double bond with stereo care on both ends
                if (stereoCare[i1] && stereoCare[i2] && ((f & 0x0f) == 2)) {
                    f |= 0x200;
                }

                format |= FMT_COMPRESSED;
            } else {
                int type = atoiV2(3);

                // Type 8 becomes 0, and any type outside 1 to 9 is a format error.
                if (type == 8) {
                    type = 0;
                } else if ((type < 1) || (type > 9)) {
                    throw new MolFormatException("Bad bond type " + type);
                }

                int stereo = atoiV2(3);

                stereo = convertMolStereoToFlags(stereo);

                //The topology and reaction center status
                //information was added to the bond block in V2000 mol file format.
                int topology = 0;
                int rCenterState = 0;
                // Topology and reacting-center fields exist only on lines of 18 or more
                // characters; the field after stereo is skipped, and topology 1 and 2 become 1024
                // and 2048, others 0.
                if (currentLine.length() >= 18) {
                    currentColumn += 3; //Skip unused fields

                    topology = atoiV2(3);
                    if (topology == 1) {
                        topology = 1024;
                    } else if (topology == 2) {
                        topology = 2048;
                    } else {
                        topology = 0; //Either or unknown
                    }

                    // The reacting-center field is read from column 18 directly, so a blank
                    // topology field cannot shift it.
                    currentColumn = 18;
                    int rcFlag = atoiV2(3);
                    if (rcFlag != 0) {
                        rCenterState = parseReactingCenterBlock(rcFlag);
                    }
                }

                f = type | stereo | topology | rCenterState;

                // Bit 0x200 is added to double bonds whose two atoms both have stereo care set.
                if (stereoCare[i1] && stereoCare[i2] && (type == 2)) {
                    f |= 0x200;
                }
            }
            MolBond b = new MolBond(a1, a2, f);
            mol.add(b);
        }
        return format;
    }

    /**
     * Maps the reacting-center code to a bit value; -1 and 15 share 20480 and unknown codes give
     * 0, e.g. 4 gives 8192.
     */
    int parseReactingCenterBlock(int f) {
        int rcFlag;
        switch (f) {
            case 1:
                rcFlag = 4096;
                break;
            case 2:
                rcFlag = 24576;
                break;
            case -1:
            case 15:
                rcFlag = 20480;
                break;
            case 4:
                rcFlag = 8192;
                break;
            case 8:
                rcFlag = 12288;
                break;
            case 12:
                rcFlag = 16384;
                break;
            default:
                rcFlag = 0;
                break;
        }
        return rcFlag;
    }

    /**
     * Reads up to nl atom-list lines; end of stream ends early, and a blank, zero or non-numeric
     * index pushes the line back and ends early too. Column 4 must be 'T', which sets atomic
     * number 129 on the atom, or 'F', which keeps it.
     */
    private void readAtomListBlockV2(Molecule mol, int nl)
            throws MolFormatException, IOException, NumberFormatException {
        MolInputStream mis = molInputStream;
        int na = mol.getAtomCount();

        for (int i = 0; i < nl; i++) {
            if (readLine() == null) {
                return;
            }

            // Atom-list lines use plain columns, so compression is switched off while their fields
            // are read and restored afterwards.
            boolean compr = isCompressed;
            isCompressed = false;

            int index;

            try {
                index = atoiV2(3);
            } catch (NumberFormatException ex) {
                mis.putBackLine();

                return;
            }

            isCompressed = compr;

            if (index < 1) {
                mis.putBackLine();

                return;
            }

            if (index > na) {
                throw new MolFormatException("atom index too in atom list block too large, " + index + " > " +
                        na);
            }

            MolAtom a = mol.getAtom(index - 1);
            char c = currentLine.charAt(4);

            if (c == 'T') {
                a.setAtno(129);
            } else if (c != 'F') {
                throw new MolFormatException(
                        "T or F expected in column 5 of atom list block");
            }

            // The count is a single digit at index 9, e.g. '3' reads three 4-column numbers at
            // columns 10, 14 and 18.
            int count = currentLine.charAt(9) - '0';
            int[] list = new int[count];
            currentColumn = 10;
            isCompressed = false;

            for (int j = 0; j < count; j++) {
                if ((list[j] = atoiV2(4)) < 0) {
                    isCompressed = compr;
                    throw new MolFormatException("Invalid atomic number " +
                            list[j] + " in atom list block");
                }
            }

            isCompressed = compr;
            a.setList(list);
        }
    }

    /**
     * Reads the property block until "M  END", an SDF data line, $$$$, $MOL or $DTYPE, dispatching
     * each line on its first six characters. End of stream or $$$$ at once means version 2, and an
     * opening V3000 CTAB line means version 3, left in currentLine for readCtab2V3. After the
     * loop, S-group parents, brackets, residues and attachment points are settled, skipped data
     * S-groups are removed, and leaving groups and M  APO ligands are added.
     */
    private int readPropertiesBlockV2(Molecule mol,  // added to support RGroup
            Object[] rlogic, List<Integer> rlogicFlags,
            List<String> rlogicRanges)
            throws MolFormatException, IOException, NumberFormatException {
        MolInputStream mis = molInputStream;
        int extraAtomCount = 0;
        isCompressed = false;
        currentColumn = 0; //must be set before the first atoiV2 call

        if (readLine() == null) {

            molfileVersion = 2;
            return extraAtomCount;
        }

        if (currentLine.equals("$$$$")) {

            molfileVersion = 2;
            return extraAtomCount;
        }

        if (currentLine.startsWith("M  V30 BEGIN CTAB")) {

            molfileVersion = 3;

            return extraAtomCount;
        }

        // S-group state belongs to one property block, so it is reset before the first property
        // line is handled.
        sgroupCount = 0;
        sgroupList = null;
        sgroups = null;
        residues.clear();
        residueTypes.clear();

        // References in property lines are checked against the atoms read from the atom block.
        int atomCount = mol.getAtomCount();
        boolean smmx = false;
        // Zero-based numbers of data S-groups with SMMX or residue attachment order fields; they
        // are removed once the loop ends.
        List<Integer> dataSgroups = new ArrayList<Integer>();
        Map<MolAtom, Integer> rgoupAttachmentPoints = new HashMap<MolAtom, Integer>();

        while (!currentLine.startsWith("$MOL") && !currentLine.startsWith("$DTYPE ")) {

            if (currentLine.length() >= 6) {
                String s = currentLine.substring(0, 6);
                // An SDF data line or $$$$ ends the block and stays in currentLine for the caller.
                if (s.startsWith(">") || s.startsWith("$$$$")) {
                    break;
                }

                // After "M  END" the next line is read so currentLine lies past the block; a
                // following $RXN line is pushed back for the reaction reader.
                if (s.equals("M  END")) {
                    String l = readLine();

                    if ((l != null) && l.startsWith("$RXN")) {
                        mis.putBackLine(); // $RXN after M END
                    }

                    break;
                }

                // The first field of every "M  " line starts at column 6.
                currentColumn = 6;

                if (s.startsWith("A  ")) {
                    s = readAtomAlias(mol, mis, atomCount);
                } else if (s.startsWith("V  ") && readAtomValues) {
                    readAtomValue(mol, atomCount);
                } else if (s.equals("M  CHG")) {
                    readCharge(mol, atomCount);
                } else if (s.equals("M  RAD")) {
                    readRadical(mol, atomCount);
                } else if (s.equals("M  ISO")) {
                    readIsotopeMass(mol, atomCount);
                } else if (s.equals("M  LOG")) {
                    // The R-logic flag and range land in rlogic[0] and rlogic[1] and are appended
                    // to the caller's lists.
                    readRlogicLine(0, false, rlogic);
                    rlogicFlags.add((Integer) rlogic[0]);
                    rlogicRanges.add((String) rlogic[1]);

                } //added to support r-group
                else if (s.equals("M  RGP")) {
                    readRgroupLabelLocation(mol, atomCount);
                } else if (s.equals("M  APO")) {
                    rgoupAttachmentPoints.putAll(readRgroupAttachmentPoint(mol, atomCount));
                } else if (s.equals("M  ALS")) {
                    s = readAtomList(mol, atomCount, s);
                } else if (s.equals("M  LIN")) {
                    readLinkNode(mol, atomCount);
                } else if (s.equals("M  SUB")) {
                    readSubstitutionCount(mol, atomCount);
                } else if (s.equals("M  RBC")) {
                    readRingBondCount(mol, atomCount);
                } else if (s.equals("M  UNS")) {
                    readUnsaturatedAtom(mol, atomCount);
                } else if (s.equals("M  STY")) {
                    s = readSgroupType(mol, s);
                } else if (s.equals("M  SPL")) {
                    readSgroupHierarchy();
                } else if (s.equals("M  SNC")) {
                    readSgroupComponentNumbers();
                } else if (s.equals("M  SBT")) {
                    readSgroupBracketStyle();
                } else if (s.equals("M  SST")) {
                    s = readSgroupSubtype(s);
                } else if (s.equals("M  SMT")) {
                    s = readSgroupSubscript();
                } else if (s.equals("M  SAP")) {
                    readSAP(mol);
                } else if (s.equals("M  SCN")) {
                    s = readSgroupConnectivityV2(s);
                } else if (s.equals("M  SDS")) {
                    readSgroupExpansion();
                } else if (s.equals("M  SAL")) {
                    readSgroupAtomList(mol, atomCount);
                } else if (s.equals("M  SPA")) {
                    readMultipleGroupParentAtomList(mol, atomCount);
                } else if (s.equals("M  SBL")) {
                    readSRUSgroupCrossingBonds(mol);
                } else if (s.equals("M  CRS")) {
                    readSgroupCorrespondence(mol);
                } else if (s.equals("M  SDI")) {
                    readSgroupDisplayInformation(mol);
                } else if (s.equals("M  SDT")) {
                    // These data S-groups are skipped: their number is recorded for removal, and
                    // smmx makes the next M  SDD line be ignored as well.
                    if (currentLine.contains("SMMX:") ||
                            currentLine.contains("MDL_RESIDUE_ATTACHMENT_ORDER")) {

                        // Skip it, the data S-group is removed later
                        smmx = true;
                        int index = readSgroupNumberV2();
                        dataSgroups.add(index);
                    } else {
                        readDataSgroupFieldDescription();
                    }
                } else if (s.equals("M  SDD")) {
                    // The flag covers only one M  SDD line; later ones are read normally.
                    if (smmx) {
                        smmx = false;
                    } else {
                        readDataSgroupDisplayInfo();
                    }
                } else if (s.equals("M  SCD")) {
                    readDataSgroupData(false);
                } else if (s.equals("M  SED")) {
                    // M  SED ends the current data line, as recorded in isLastSED.
                    readDataSgroupData(true);
                } else if (s.equals("M  MRV") && !skipMMRV) {
                    // M  MRV lines are ignored with the skipMMRV option.
                    s = readBeldeTiaAddedInfos(mol, atomCount, s);
                } else if (s.equals("M  SCL")) {
                    readSgroupClass(mol, s);
                }
            }

            // End of stream ends the block as well.
            if (readLine() == null) {
                break;
            }
        }

        MolImportUtil.setSgroupParentSgroups(mol);            // set parents first only

        MolImportUtil.fixAttachParentsFromHierarchy(mol);        // inherit attached to parents

        MolImportUtil.reparentEmptySgroups(mol);

        // Brackets are recalculated with a quarter of the scaled bond length, e.g. 1.54 / (4 *
        // 1.0) = 0.385 when xyzScale is 1.0.
        MolImportUtil.recalcBrackets(mol, 1.54 / (4 * xyzScale));

        // Top-level S-groups get residue sequence numbers 0, 1, 2 and so on in file order, and
        // setResidues passes each number to all descendants.
        int resSeq = 0;

        if (sgroups != null) {
            for (int i = 0; i < sgroups.length; i++) {
                Sgroup sg = sgroups[i];

                if (sg != null) {
                    if (sg.getParentSgroup() == null) {
                        setResidues(sg, resSeq++);
                    }

                    correctSgroup(sg);

                    // Non-data S-groups without atoms are added to the molecule explicitly, to the
                    // root when the molecule is an R-group molecule.
                    if ((sg.getAtomCount() == 0) && !(sg instanceof DataSgroup)) {
                        if (mol instanceof RgMolecule) {
                            RgMolecule rg = (RgMolecule) mol;
                            rg.getRoot().addSgroup(sg, true);
                        } else {
                            mol.addSgroup(sg, true);
                        }
                    }
                }

                // calculate attachment points of superatom S-groups
                if (sg instanceof SuperatomSgroup) {
                    SuperatomSgroup sasg = (SuperatomSgroup) sg;
                    sasg.calculateAttachmentPoints();
                    if (fixSgroups) {
                        // find s-groups which have more than 2 attachment points
                        if (sasg.getAttachmentPointCount() > 2) {
                            sgroupList.add(sg);
                        }
                    }
                }
            }
        }

        // Reset to 2 after a V2 block, so readMol finishes attachment points the V2 way.
        molfileVersion = 2;
        // Skipped data S-groups are removed only after hierarchy, brackets and residues have been
        // set.
        removeDataSgroups(mol, dataSgroups);

        if (FeatureSwitcher.isLeavingGroupAllowed) {
            // LGRP S-groups first become leaving groups, then dictionary leaving groups fill the
            // attachment points still without one.
            MolImportX.createLeavingGroup(mol, lgrpSgroups);
            setMissingLeavingGroups();
        }

        // Each atom collected from M  APO lines gets its attachment-point ligands here, after the
        // whole block is read.
        Set<Map.Entry<MolAtom, Integer>> entries = rgoupAttachmentPoints.entrySet();
        for (Map.Entry<MolAtom, Integer> atomAndAttachmentRgroupType: entries) {
            Integer attachmentRGroupType = atomAndAttachmentRgroupType.getValue();
            MolAtom atom = atomAndAttachmentRgroupType.getKey();
            convertAttachmentPointInformation(atom, attachmentRGroupType);
        }

        // Cleared for the next block; residues and residueTypes are cleared at the start of the
        // next block instead.
        lgrpSgroups.clear();

        return extraAtomCount;
    }

    /**
     * Indices are zero-based and in file order; each removal shifts later S-groups down one slot,
     * so change subtracts the removals done so far, e.g. [1, 4] removes getSgroup(1) and then
     * getSgroup(3).
     */
    private void removeDataSgroups(Molecule mol, List<Integer> dataSgroups) {
        int change = 0;
        for (Integer integer : dataSgroups) {
            int index = integer;
            Sgroup sg = mol.getSgroup(index - change);
            for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                Sgroup child = sg.getChildSgroup(i);
                sg.removeChildSgroup(child);
            }
            mol.ungroupSgroup(sg);
            change++;
        }
    }

    /**
     * The class name is the rest of the line after the S-group number and one space. LGRP S-groups
     * are kept for leaving-group creation; AA and XLINKAA S-groups are turned into amino acid
     * S-groups if needed, replacing the entry in sgroups and, in an R-group molecule, the S-group
     * slot; AA, XLINKAA, DNA and RNA S-groups are recorded as residues with their dictionary type,
     * and other classes are ignored.
     */
    private void readSgroupClass(Molecule mol, String s) throws MolFormatException {
        int sgi = readSgroupNumberV2();
        Sgroup sgroup = sgroups[sgi];
        String className = currentLine.substring(currentColumn + 1);
        if ("LGRP".equals(className)) {
            lgrpSgroups.add(sgroup);
        } else if ("AA".equals(className)) {
            if (!(sgroup instanceof AminoAcidSgroup)) {
                sgroup = SuperatomSgroupUtil.transform((SuperatomSgroup) sgroup);
                int index = mol.indexOf(sgroups[sgi]);
                if ((mol instanceof RgMolecule) && (index != -1)) {
                    MoleculeUtil.setSgroup(mol, sgroup, index);
                }
                sgroups[sgi] = sgroup;
            }
            residues.add(sgroup);
            residueTypes.add(ResidueRecognizer.DictionaryName.AMINO_ACID);
        } else if ("XLINKAA".equals(className)) {
            if (!(sgroup instanceof AminoAcidSgroup)) {
                sgroup = SuperatomSgroupUtil.transform((SuperatomSgroup) sgroup);
                int index = mol.indexOf(sgroups[sgi]);
                if ((mol instanceof RgMolecule) && (index != -1)) {
                    MoleculeUtil.setSgroup(mol, sgroup, index);
                }
                sgroups[sgi] = sgroup;
            }
            residues.add(sgroup);
            residueTypes.add(ResidueRecognizer.DictionaryName.AMINO_ACID);
        } else if ("DNA".equals(className)) {
            residues.add(sgroup);
            residueTypes.add(ResidueRecognizer.DictionaryName.DNA);
        } else if ("RNA".equals(className)) {
            residues.add(sgroup);
            residueTypes.add(ResidueRecognizer.DictionaryName.RNA);
        }
    }

    /**
     * Handles M  MRV lines by the four characters at 6 to 9: " SMA" puts a SMARTS query on a
     * 1-based atom, " CTU" sets 256 under mask 448 on each listed bond, and " SDD" sets a data
     * S-group's context from a 4-column value. Other subtypes are ignored; the return is the query
     * text for SMA and s otherwise.
     */
    private String readBeldeTiaAddedInfos(Molecule mol, int atomCount, String s) throws MolFormatException {
        String ss = currentLine.substring(6, 10);
        int stereo2 = 0;

        if (ss.equals(" SMA")) {
            currentColumn = 10;

            int k = atoiV2(4);

            if ((k > atomCount) || (k < 1)) {
                throw new MolFormatException(
                        "Invalid atom reference in row: \"M MRV SMA\". " +
                                "Atomcount: " + atomCount + ", referenced atom: " +
                                k);
            }

            MolAtom a = mol.getAtom(k - 1);

            // The query text starts at index 15, after the 4-column atom number at 10 to 13 and
            // one space.
            s = currentLine.substring(15);
            SmartsAtomQuerifier.setSMARTS(a, s);

            if (a.hasAromaticBond()) {
                // no dearomatization
                a.setQueryAromaticity(0);
            }
        } else if (ss.equals(" CTU")) {
            stereo2 = 256;
        } else if (ss.equals(" SDD")) {
            currentColumn += ss.length();

            int sgi = readSgroupNumberV2();
            DataSgroup sg = (DataSgroup) sgroups[sgi];

            String val = readString(4);
            sg.setContext(Integer.parseInt(val.trim()));
        }

        if (stereo2 != 0) {
            currentColumn = 10;

            // A 3-column bond count is followed by 4-column 1-based bond numbers, each checked
            // against the bond count.
            for (int j = atoiV2(3); j > 0; j--) {
                int k = atoiV2(4);

                if ((k > mol.getBondCount()) || (k < 1)) {
                    throw new MolFormatException("Invalid bond reference in section: \"M MRV\". Bondcount: " +
                            mol.getBondCount() + ", referenced bond: " + k);
                }

                MolBond b = mol.getBond(k - 1);
                b.setFlags(stereo2, 448);
            }
        }
        return s;
    }

    /**
     * Adds the text of an M  SCD or M  SED line to a data S-group, starting one space after the
     * S-group number. E.g. "ABC" from M  SCD followed by "DEF" from M  SED make one line "ABCDEF",
     * and the next text begins a new line.
     */
    private void readDataSgroupData(boolean isLastSed) throws MolFormatException {
        int sgi = readSgroupNumberV2();
        DataSgroup sg = (DataSgroup) sgroups[sgi];
        currentColumn++; // to points after space

        String val = readString(-1); //read beyond the 80th column (not allowed by the standard)
        int lastLine = sg.getDataLineCount() - 1;

        // append to the last data line unless the previous line was an M  SED
        if (!isLastSED && (lastLine != -1)) {
            sg.setDataLine(lastLine, sg.getDataLine(lastLine) + val);
        } else {
            sg.addDataLine(val);
        }
        isLastSED = isLastSed;
    }

    /**
     * Display information resets isLastSED, so data text read after it is appended to the last
     * line again.
     */
    private void readDataSgroupDisplayInfo() throws MolFormatException {
        int sgi = readSgroupNumberV2();
        DataSgroup sg = (DataSgroup) sgroups[sgi];
        currentColumn++;
        readSDDValue(sg, null);
        isLastSED = false;
    }

    /**
     * Fixed-width fields follow the number and one space: name 30, type 2, units 20, query code 2,
     * then the rest as query operator; readString drops trailing blanks, and empty units, code or
     * operator are not set.
     */
    private void readDataSgroupFieldDescription() throws MolFormatException {
        int sgi = readSgroupNumberV2();
        DataSgroup sg = (DataSgroup) sgroups[sgi];
        currentColumn++;

        sg.setFieldName(readString(30)); //read fieldname
        String fieldType = readString(2);
        sg.setFieldType(fieldType); // read fieldtype

        String units = readString(20); // read units

        if ((units != null) && !units.equals("")) {
            sg.setUnits(units);
        }

        String qc = readString(2); // read qc

        if ((qc != null) && !qc.equals("")) {
            sg.setQueryCode(qc);
        }

        String queryOp = readString(-1);

        if ((queryOp != null) && !queryOp.equals("")) {
            sg.setQueryOp(queryOp);
        }
    }

    /**
     * After the S-group number a 3-column field is skipped, then two points x1, y1, x2, y2 of 10
     * columns each are read; the fields are consumed even when the S-group gets no bracket.
     */
    private void readSgroupDisplayInformation(Molecule mol) throws MolFormatException {
        int sgi = readSgroupNumberV2();
        atoiV2(3);
        DPoint3[] d = new DPoint3[2];

        d[0] = new DPoint3();
        d[0].x = atofV2();
        d[0].y = atofV2();
        d[1] = new DPoint3();
        d[1].x = atofV2();
        d[1].y = atofV2();

        // superatom S-groups get no brackets
        if (sgroups[sgi] instanceof SuperatomSgroup) {
            return;
        }

        MolImportUtil.readBrackets(sgroups[sgi], d, false, 1.54 / (4 * xyzScale));
    }

    /**
     * For repeating-unit S-groups, reads a count and 1-based bond numbers into a list in file
     * order. If M  SBL bonds for this S-group came first, both lists go to addCrossingBonds;
     * otherwise the list waits in sgroupConnections for the M  SBL line.
     */
    private void readSgroupCorrespondence(Molecule mol) throws MolFormatException {
        int sgi = readSgroupNumberV2();

        if (sgroups[sgi] instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup sg = (RepeatingUnitSgroup) sgroups[sgi];

            ArrayList<MolBond> blist = new ArrayList<MolBond>();

            for (int i = atoiV2(3) - 1; i >= 0; i--) {
                int j = atoiV2(4);

                if ((j > mol.getBondCount()) || (j < 1)) {
                    throw new MolFormatException("Invalid bond reference in row: \"M CRS\". Bondcount: " +
                            mol.getBondCount() + ", referenced bond: " + j);
                }

                MolBond b = mol.getBond(j - 1);
                blist.add(b);
            }

            if (sgroupBonds.get(sgi) != null) {
                sg.addCrossingBonds(blist, sgroupBonds.get(sgi));
            } else {
                sgroupConnections.put(sgi, blist);
            }
        }
    }

    /**
     * The bond numbers are always consumed, but only repeating-unit S-groups store them, appended
     * in reverse of file order. They go to addCrossingBonds when M  CRS bonds are already waiting
     * or the connectivity is 0 (EU), in which case the connection list may be absent.
     */
    private void readSRUSgroupCrossingBonds(Molecule mol) throws MolFormatException {
        int sgi = readSgroupNumberV2();
        Sgroup sgroup = sgroups[sgi];
        MolBond[] bonds = readBondsFromSBL(mol);
        if (sgroup instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup sg = (RepeatingUnitSgroup) sgroup;
            if ((bonds.length > 0) && (sgroupBonds.get(sgi) == null)) {
                sgroupBonds.put(sgi, new ArrayList<MolBond>());
            }
            for (int i = bonds.length - 1; i >= 0; i--) {
                sgroupBonds.get(sgi).add(bonds[i]);
            }
            if ((sgroupConnections.get(sgi) != null) || (sg.getConnectivity() == 0)) {
                sg.addCrossingBonds(sgroupConnections.get(sgi), sgroupBonds.get(sgi));
            }
        }
    }

    /**
     * Only type 1 S-groups, which createSgroup builds as MultipleSgroup, take this list; each
     * listed atom joins the S-group and is marked as a repeating-unit atom.
     */
    private void readMultipleGroupParentAtomList(Molecule mol, int atomCount) throws MolFormatException {
        int sgi = readSgroupNumberV2();

        // multiple S-group type
        if (sgroups[sgi].getType() == 1) {
            MultipleSgroup sg = (MultipleSgroup) sgroups[sgi];

            for (int i = atoiV2(3); i > 0; i--) {
                int j = atoiV2(4);

                if ((j > atomCount) || (j < 1)) {
                    throw new MolFormatException("Invalid atom reference in row: \"M SPA\". Atomcount: " + atomCount +
                            ", referenced atom: " + j);
                }

                MolAtom a = mol.getAtom(j - 1);
                mol.setSgroupParent(a, sg, true);
                sg.setRepeatingUnitAtom(a, true);
            }
        }
    }

    /**
     * Each 1-based atom number is checked against the atom count before the atom is put into the
     * S-group.
     */
    private void readSgroupAtomList(Molecule mol, int atomCount) throws MolFormatException {
        int sgi = readSgroupNumberV2();
        Sgroup sg = sgroups[sgi];

        for (int i = atoiV2(3); i > 0; i--) {
            int j = atoiV2(4);

            if ((j > atomCount) || (j < 1)) {
                throw new MolFormatException("Invalid atom reference in row: \"M SAL\". Atomcount: " + atomCount +
                        ", referenced atom: " + j);
            }

            MolAtom a = mol.getAtom(j - 1);
            mol.setSgroupParent(a, sg, true);
        }
    }

    /**
     * Only the EXP form is read: a count at column 10, then 4-column S-group numbers; the
     * collected set lasts until setOptions clears it.
     */
    private void readSgroupExpansion() throws MolFormatException {
        if (currentLine.startsWith("M  SDS EXP")) {
            currentColumn = 10;

            for (int i = atoiV2(3); i > 0; i--) {
                int sgi = readSgroupNumberV2();
                Sgroup sg = sgroups[sgi];

                if (expandedSgroups == null) {
                    expandedSgroups = new HashSet<Sgroup>();
                }

                expandedSgroups.add(sg);
            }
        }
    }

    /**
     * Each entry is a 4-column S-group number and, after one space, a code of up to 3 characters
     * cut at the line end, so "HT" at the end of a line still reads as 2.
     */
    private String readSgroupConnectivityV2(String s) throws MolFormatException {
        for (int i = atoiV2(3); i > 0; i--) {
            int sgi = readSgroupNumberV2();
            Sgroup sg = sgroups[sgi];
            int beg = currentColumn + 1;
            int end = beg + 3;
            if (end > currentLine.length()) {
                end = currentLine.length();
            }
            s = currentLine.substring(beg, end).trim();
            currentColumn = end;

            int t = readSgroupConnectivity(s);
            sg.setConnectivity(t);
        }

        return s;
    }

    /**
     * The subscript is the rest of the line after the S-group number and one space.
     */
    private String readSgroupSubscript() throws MolFormatException {
        int sgi = readSgroupNumberV2();
        Sgroup sg = sgroups[sgi];
        String s = currentLine.substring(currentColumn + 1);
        setSgroupSubscript(sg, s);
        return s;
    }

    /**
     * Each entry is a 4-column S-group number and, after one space, a 3-character subtype that
     * must be ALT, RAN or BLO.
     */
    private String readSgroupSubtype(String s) throws MolFormatException {
        for (int i = atoiV2(3); i > 0; i--) {
            int sgi = readSgroupNumberV2();
            Sgroup sg = sgroups[sgi];

            int beg = currentColumn + 1;
            int end = beg + 3;
            s = currentLine.substring(beg, end);
            currentColumn = end;

            Integer t = readSubtype(s);

            if (t == null) {
                throw new MolFormatException(
                        "Unknown S-group subtype \"" + s + "\"");
            }

            sg.setSubType(t.intValue());
        }

        return s;
    }

    /**
     * Pairs of S-group number and style; style 1 marks rounded brackets, and each M  SBT line
     * replaces the list.
     */
    private void readSgroupBracketStyle() throws MolFormatException {
        roundedBrackets = new ArrayList<Sgroup>();

        for (int i = atoiV2(3); i > 0; i--) {
            int j = readSgroupNumberV2();
            int k = atoiV2(4);

            if (k == 1) {
                roundedBrackets.add(sgroups[j]);
            }
        }
    }

    /**
     * Component number k becomes subscript "c" followed by k, e.g. 2 gives "c2".
     */
    private void readSgroupComponentNumbers() throws MolFormatException {
        for (int i = atoiV2(3); i > 0; i--) {
            int j = readSgroupNumberV2();
            int k = atoiV2(4);
            Sgroup gj = sgroups[j];
            gj.setSubscript("c" + Integer.toString(k));
        }
    }

    /**
     * Each pair is child then parent, and both must already have been typed by M  STY.
     */
    private void readSgroupHierarchy() throws MolFormatException {
        for (int i = atoiV2(3); i > 0; i--) {
            int childSgroupIndex = readSgroupNumberV2();
            int parentSgroupIndex = readSgroupNumberV2();
            Sgroup childSgroup = sgroups[childSgroupIndex];
            Sgroup parentSgroup = sgroups[parentSgroupIndex];
            parentSgroup.addChildSgroup(childSgroup);
        }
    }

    /**
     * Each entry is a 4-column 1-based S-group number and, after one space, a 3-letter type. The
     * array is created with number + 15 slots on first use and grows to twice the number when too
     * small, e.g. number 40 in a 16-slot array gives 80 slots; sgroupCount follows the highest
     * number.
     */
    private String readSgroupType(Molecule mol, String s) throws MolFormatException {
        for (int i = atoiV2(3); i > 0; i--) {
            int j = atoiV2(4);

            if (j < 1) {
                throw new MolFormatException("Bad S-group number " + j);
            }

            j--;

            if (sgroups == null) {
                sgroups = new Sgroup[j + 16];
                sgroupCount = j + 1;
                sgroupBonds = new HashMap<Integer, ArrayList<MolBond>>(j + 16);
                sgroupConnections = new HashMap<Integer, ArrayList<MolBond>>(j + 16);
                sgroupList = new ArrayList<Sgroup>();
            } else if (j >= sgroups.length) {
                Sgroup[] tmp = new Sgroup[2 * (j + 1)];
                System.arraycopy(sgroups, 0, tmp, 0, sgroups.length);
                sgroups = tmp;
                sgroupCount = j + 1;
            } else if (j >= sgroupCount) {
                sgroupCount = j + 1;
            }

            int beg = currentColumn + 1;
            int end = beg + 3;
            s = currentLine.substring(beg, end);
            currentColumn = end;

            Integer t = MolfileUtil.getSgroupType(s);
            if (t == null) {
                throw new MolFormatException("Unknown S-group type \"" + s + "\"");
            }

            Sgroup sg = createSgroup(mol, t);
            sgroups[j] = sg;
        }

        return s;
    }

    /**
     * Pairs of atom number and value; nonzero values become the "u" query property and 0 sets
     * nothing.
     */
    private void readUnsaturatedAtom(Molecule mol, int atomCount)
            throws MolFormatException {
        for (int j = atoiV2(3); j > 0; j--) {
            int i = atoiV2(4);

            if ((i > atomCount) || (i < 1)) {
                throw new MolFormatException("Invalid atom reference in row: \"M UNS\". Atomcount: " + atomCount +
                        ", referenced atom: " + i);
            }

            MolAtom a = mol.getAtom(i - 1);
            int v = atoiV2(4);

            if (v != 0) {
                a.setQProp("u", v);
            }
        }
    }

    /**
     * Nonzero values become the "rb" query property with -1 stored as 0, e.g. 3 stores 3 and 0
     * sets nothing.
     */
    private void readRingBondCount(Molecule mol, int atomCount)
            throws MolFormatException {
        for (int j = atoiV2(3); j > 0; j--) {
            int i = atoiV2(4);

            if ((i > atomCount) || (i < 1)) {
                throw new MolFormatException("Invalid atom reference in row: \"M RBC\". Atomcount: " + atomCount +
                        ", referenced atom: " + i);
            }

            MolAtom a = mol.getAtom(i - 1);
            int v = atoiV2(4);

            if (v != 0) {
                if (v == -1) {
                    v = 0;
                }

                a.setQProp("rb", v);
            }
        }
    }

    /**
     * Same scheme as ring bond counts, stored as the "s" query property.
     */
    private void readSubstitutionCount(Molecule mol, int atomCount)
            throws MolFormatException {
        for (int j = atoiV2(3); j > 0; j--) {
            int i = atoiV2(4);

            if ((i > atomCount) || (i < 1)) {
                throw new MolFormatException("Invalid atom reference in row: \"M SUB\". Atomcount: " + atomCount +
                        ", referenced atom: " + i);
            }

            MolAtom a = mol.getAtom(i - 1);
            int v = atoiV2(4);

            if (v != 0) {
                if (v == -1) {
                    v = 0;
                }

                a.setQProp("s", v);
            }
        }
    }

    /**
     * Each entry is link atom, maximum repetitions and two outer atoms, whose 1-based numbers are
     * turned into ligand indices of the link atom; a number of 0 gives -1.
     */
    private void readLinkNode(Molecule mol, int atomCount) throws MolFormatException {
        for (int j = atoiV2(3); j > 0; j--) {
            int i = atoiV2(4);
            int r = atoiV2(4);

            if ((i > atomCount) || (i < 1)) {
                throw new MolFormatException("Invalid atom reference in row: \"M LIN\". Atomcount: " + atomCount +
                        ", referenced atom: " + i);
            }

            MolAtom linkA = mol.getAtom(i - 1);
            linkA.setMaxRepetitions(r);

            int outIdx1 = atoiV2(4) - 1;
            int outer1 = (outIdx1 == -1) ? -1 : linkA.getLigandIndex(mol.getAtom(outIdx1));
            linkA.setLinkNodeOuterAtom(0, outer1);

            int outIdx2 = atoiV2(4) - 1;
            int outer2 = (outIdx2 == -1) ? -1 : linkA.getLigandIndex(mol.getAtom(outIdx2));
            linkA.setLinkNodeOuterAtom(1, outer2);
        }
    }

    /**
     * Reads the atom number in the 4 columns from index 6, the count in the next 3, the T/F flag
     * at index 14 and symbols in 4-column slots from index 16. 'T' sets atomic number 129 on the
     * atom; element symbols are added directly, and generic symbols expand into atomic numbers
     * through addQueryAtomSymbolsAsList.
     */
    private String readAtomList(Molecule mol, int atomCount, String s)
            throws MolFormatException {
        int ii = atoiV2(4);

        if ((ii > atomCount) || (ii < 1)) {
            throw new MolFormatException("Invalid atom reference in row \"M ALS\". " +
                    "Atomcount: " + atomCount + ", referenced atom: " + ii);
        }

        MolAtom a = mol.getAtom(ii - 1);

        int count = atoiV2(3);
        IntVector list = new IntVector(count);
        char c = currentLine.charAt(14);

        if (c == 'T') {
            a.setAtno(129);
        } else if (c != 'F') {
            throw new MolFormatException("Error at \"M  ALS\"");
        }

        for (int i = 0; i < count; i++) {
            // Slot i starts at 16 + 4i, e.g. the third symbol at 24; the last slot may be cut
            // short by the line end.
            int beg = 16 + (i << 2);

            if (beg + 4 < currentLine.length()) {
                s = currentLine.substring(beg, beg + 4);
            } else {
                s = currentLine.substring(beg);
            }

            if (notSupportedListSymbol(s)) {
                throw new MolFormatException(
                        "Not supported atom symbol in atom list definition: " +
                                s);
            }

            int atno = decodeSymbol(s);

            if (atno == 0) {
                addQueryAtomSymbolsAsList(a, list, s);
            } else {
                list.add(atno);
            }
        }

        a.setList(list.toArray());

        return s;
    }

    /**
     * D and T are rejected, as is any symbol that is neither an element nor a generic atom symbol.
     */
    private boolean notSupportedListSymbol(String s) {
        String e = s.trim();

        if (e.equals("D") || e.equals("T")) {
            return true;
        }

        if (decodeSymbol(e) == 0 && !AtomSymbol.isGenericAtom(e)) {
            return true;
        }

        return false;
    }

    /**
     * If the atom's number is 128, the generic symbol's members are added; otherwise its
     * complement over 1 to 117 is added. binarySearch needs atomList sorted, and an unknown
     * generic symbol adds nothing.
     */
    private static void addQueryAtomSymbolsAsList(MolAtom a, IntVector list,
                                                  String s) {
        int[] atomList = AtomSymbol.getGenericAtomAsList(s);

        if (atomList != null) {
            if (a.getAtno() == 128) {
                for (int i = 0; i < atomList.length; i++) {
                    list.add(atomList[i]);
                }
            } else {
                for (int i = 1; i < 118; i++) {
                    if (Arrays.binarySearch(atomList, i) < 0) {
                        list.add(i);
                    }
                }
            }
        }
    }

    /**
     * Parses "M  APO" line in mol-file. It reads attachment point information
     * and the assigned atoms and collects them into a map.
     *
     * @param molecule
     * @param atomCount number of atoms
     * @return the atoms mapped to their attachment point types
     * @throws MolFormatException on an invalid atom reference
     */
    private Map<MolAtom, Integer> readRgroupAttachmentPoint(Molecule molecule,
            int atomCount) throws MolFormatException {
        // Pairs of atom number and value; a later entry for the same atom replaces the earlier one
        // in the map.
        Map<MolAtom, Integer> rgroupAttachmentPoints = new HashMap<MolAtom, Integer>();
        for (int j = atoiV2(3); j > 0; j--) {
            int atomIndex = atoiV2(4);
            int attachmentPoint = atoiV2(4);
            if ((atomIndex > atomCount) || (atomIndex < 1)) {
                throw new MolFormatException("Invalid atom reference in row: \"M APO\". Atomcount: " + atomCount +
                        ", referenced atom: " + atomIndex);
            }
            MolAtom atom = molecule.getAtom(atomIndex - 1);
            // the old format sets the attachment on the atom directly
            if (getMarvinMdlVersion().isOldAPOFormat()) {
                atom.setAttach(attachmentPoint);
            } else {
                rgroupAttachmentPoints.put(atom, attachmentPoint);
            }
        }
        return rgroupAttachmentPoints;
    }

    /**
     * Pairs of atom number and R-group number.
     */
    private void readRgroupLabelLocation(Molecule mol, int atomCount)
            throws MolFormatException {
        for (int j = atoiV2(3); j > 0; j--) {
            int i = atoiV2(4);
            int r = atoiV2(4);

            if ((i > atomCount) || (i < 1)) {
                throw new MolFormatException("Invalid atom reference in row: \"M RGP\". Atomcount: " + atomCount +
                        ", referenced atom: " + i);
            }

            mol.getAtom(i - 1).setRgroup(r);
        }
    }

    /**
     * M  ISO values are absolute masses and replace any mass set from the atom block's difference
     * field.
     */
    private void readIsotopeMass(Molecule mol, int atomCount)
            throws MolFormatException {
        for (int j = atoiV2(3); j > 0; j--) {
            int i = atoiV2(4);

            if ((i > atomCount) || (i < 1)) {
                throw new MolFormatException(
                        "Invalid atom reference in row: \"M ISO\". Atomcount: " +
                                atomCount + ", referenced atom: " + i);
            }

            MolAtom a = mol.getAtom(i - 1);
            a.setMassno(atoiV2(4));
        }
    }

    /**
     * Pairs of atom number and radical code, translated by setRadical.
     */
    private void readRadical(Molecule mol, int atomCount)
            throws MolFormatException {
        for (int j = atoiV2(3); j > 0; j--) {
            int i = atoiV2(4);

            if ((i > atomCount) || (i < 1)) {
                throw new MolFormatException(
                        "Invalid atom reference in row: \"M RAD\". Atomcount: " +
                                atomCount + ", referenced atom: " + i);
            }

            int rad = atoiV2(4);
            setRadical(mol.getAtom(i - 1), rad);
        }
    }

    private void readCharge(Molecule mol, int atomCount)
            throws MolFormatException {
        // M  CHG values are signed charges that replace the charge from the atom block.
        for (int j = atoiV2(3); j > 0; j--) {
            int i = atoiV2(4);

            if ((i > atomCount) || (i < 1)) {
                throw new MolFormatException(
                        "Invalid atom reference in row: \"M CHG\". Atomcount: " +
                                atomCount + ", referenced atom: " + i);
            }

            mol.getAtom(i - 1).setCharge(atoiV2(4));
        }
    }

    /**
     * The atom number sits at columns 3 to 5, and the text after the following space becomes the
     * atom's extra label.
     */
    private void readAtomValue(Molecule mol, int atomCount)
            throws MolFormatException {
        currentColumn = 3;

        int i = atoiV2(3);

        if ((i > atomCount) || (i < 1)) {
            throw new MolFormatException(
                    "Invalid atom reference in row: \"V ...\". AtomCount: " +
                            atomCount + ", referenced atom: " + i);
        }

        MolAtom a = mol.getAtom(i - 1);
        a.setExtraLabel(currentLine.substring(currentColumn + 1));
    }

    /**
     * The atom number sits at columns 3 to 5, and the alias is the next line, read straight from
     * the stream, so currentLine still holds the A line. Quoted text on an atom with number 131 is
     * unquoted and the atom set to 136, as are aliases isSpecBeilsteinGeneric accepts.
     */
    private String readAtomAlias(Molecule mol, MolInputStream mis, int atomCount)
            throws MolFormatException, IOException {
        currentColumn = 3;

        int i = atoiV2(3);

        if ((i > atomCount) || (i < 1)) {
            throw new MolFormatException(
                    "Invalid atom reference in row: \"A ...\". Atomcount: " +
                            atomCount + ", referenced atom: " + i);
        }

        MolAtom a = mol.getAtom(i - 1);
        String s = mis.readLine();

        //get aliasstr from quoted node
        if (s.startsWith("'") && s.endsWith("'") && (s.length() > 2) &&
                (a.getAtno() == 131)) {
            s = s.substring(1, s.length() - 1);
            a.setAtno(136);
        } else if (MolfileUtil.isSpecBeilsteinGeneric(s)) {
            a.setAtno(136);
        }

        a.setAliasstr(convertMDL2Short(s));

        return s;
    }

    /**
     * This method convert/find attachment points.
     * - first: find Z-labeled atoms and convert these to attachment point atoms
     *
     * @param mol
     */
    private void convertZAliasedCarbonsToRgroupAttachmentPoints(Molecule mol) {
        // Walks composite molecules down to plain ones. An alias "Z" or "Z" followed by digits
        // makes the atom number 138 with that attachment order, and a bare "Z" takes the next
        // order after the current maximum, e.g. with maximum 2 two bare Z atoms get 3 and 4 while
        // "Z7" gets 7; the alias is then cleared.
        if (mol instanceof RgMolecule) {
            RgMolecule rgMolecule = (RgMolecule) mol;
            convertZAliasedCarbonsToRgroupAttachmentPoints(rgMolecule.getRoot());

            for (int i = 0; i < rgMolecule.getRgroupCount(); i++) {
                for (int j = 0; j < rgMolecule.getRgroupMemberCount(i); j++) {
                    Molecule molecule = rgMolecule.getRgroupMember(i, j);
                    convertZAliasedCarbonsToRgroupAttachmentPoints(molecule);
                }

            }
        } else if (mol instanceof RxnMolecule) {
            RxnMolecule rxnMolecule;
            for (int type : new int[]{RxnMolecule.AGENTS, RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS}) {
                rxnMolecule = (RxnMolecule) mol;
                for (int i = 0; i < rxnMolecule.getComponentCount(type); i++) {
                    Molecule molecule = rxnMolecule.getComponent(type, i);
                    convertZAliasedCarbonsToRgroupAttachmentPoints(molecule);
                }
            }
        } else {
            int maxRgAttachmentOrder = mol.getMaxRgroupAttachmentPointOrder();
            for (MolAtom atom : mol.getAtomArray()) {
                String aliasString = atom.getAliasstr();
                if (aliasString != null) {
                    if (aliasString.matches("Z[0-9]*")) {
                        atom.setAtno(138);
                        if (aliasString.length() > 1) {
                            atom.setRgroupAttachmentPointOrder(Integer.parseInt(aliasString.substring(1)));
                        } else {
                            maxRgAttachmentOrder++;
                            atom.setRgroupAttachmentPointOrder(maxRgAttachmentOrder);
                        }
                        atom.setAliasstr(null);
                    }
                }
            }
        }
    }

    /**
     * getVersionnumber: get the version number from the version string
     *
     * @return int as the version number
     */
    int getVersionNumber() {
        // Builds an integer from a program name starting with "Mrv": characters 3 and 4, then
        // character 5 read as hexadecimal and padded to two digits, then the rest padded to two
        // digits. E.g. "Mrv17A05" gives "17" + "10" + "05" = 171005; names shorter than 7, other
        // prefixes or parse errors give 0.
        if ((generatorProgram == null) || (generatorProgram.length() < 7)) {
            return 0;
        }

        if (generatorProgram.startsWith("Mrv")) {
            int version;
            String year;
            String month;
            String day;
            int versionMonth;
            int versionDay;

            try {
                year = generatorProgram.substring(3, 5);
                versionMonth = Integer.parseInt(
                        generatorProgram.substring(5, 6), 16);
                month = (Integer.toString(versionMonth).length() == 1) ? ("0" +
                        Integer.toString(versionMonth)) : Integer.toString(
                        versionMonth);
                versionDay = Integer.parseInt(generatorProgram.substring(6));
                day = Integer.toString(versionDay).length() == 1 ? "0" +
                        Integer.toString(versionDay) : Integer.toString(
                        versionDay);
                version = Integer.parseInt(year + month + day);
            } catch (Exception ex) {
                version = 0;
            }

            return version;
        } else {
            return 0;
        }

    }

    /**
     * Read "SAP" lines from MDL file. Lines longer than the old format may
     * contain the attachment point order (Al, Br, Cx) for each attachment point.
     *
     * @param mol
     * @throws MolFormatException
     */
    private void readSAP(Molecule mol) throws MolFormatException {
        // Lines longer than 23 characters hold a count and, per entry, a 4-column atom number, a
        // skipped 4-column field and a 3-column label Al, Br or Cx giving order 1, 2 or 3,
        // anything else 0. Shorter lines skip the count and name a single atom.
        int sgi = readSgroupNumberV2();
        Sgroup sg = sgroups[sgi];

        if (currentLine.length() > OLD_SAP_INFORMATION_LENGTH) {

            int attachmentCount = atoiV2(3);

            for (int i = 0; i < attachmentCount; i++) {

                int atomIndex = atoiV2(4) - 1;
                atoiV2(4);
                String order = readString(3).trim();
                int attachmentOrder = 0;

                if (order.equals("Al")) {
                    attachmentOrder = 1;
                } else if (order.equals("Br")) {
                    attachmentOrder = 2;
                } else if (order.equals("Cx")) {
                    attachmentOrder = 3;
                }

                MolAtom atom = mol.getAtom(atomIndex);

                // Superatom S-groups get an attachment point, with the order when a known label
                // gave one.
                if (sg instanceof SuperatomSgroup) {
                    if (attachmentOrder == 0) {
                        ((SuperatomSgroup) sg).addAttachmentPoint(atom);
                    } else {
                        ((SuperatomSgroup) sg).addAttachmentPoint(atom, attachmentOrder);
                    }
                } else {
                    // Other S-groups mark the atom's attach value: 3 if the atom is already
                    // marked, 1 if no member of the S-group is marked yet, and 2 otherwise.
                    if (atom.getAttach() > 0) {
                        atom.setAttach(3, sg);
                    } else {
                        MolAtom firstApo = null;
                        for (int k = 0; k < sg.getAtomCount() && firstApo == null; k++) {
                            if (sg.getAtom(k).getAttach() > 0) {
                                firstApo = sg.getAtom(k);
                            }
                        }
                        if (firstApo == null) {
                            atom.setAttach(1, sg);
                        } else if (firstApo != atom) {
                            atom.setAttach(2, sg);
                        }
                    }
                }
            }
        } else {

            atoiV2(3);
            int atomIndex = atoiV2(4) - 1;
            MolAtom atom = mol.getAtom(atomIndex);

            if (sg instanceof SuperatomSgroup) {
                ((SuperatomSgroup) sg).addAttachmentPoint(atom);
            } else {
                if (atom.getAttach() > 0) {
                    atom.setAttach(3, sg);
                } else {
                    MolAtom firstApo = null;
                    for (int k = 0; k < sg.getAtomCount() && firstApo == null; k++) {
                        if (sg.getAtom(k).getAttach() > 0) {
                            firstApo = sg.getAtom(k);
                        }
                    }
                    if (firstApo == null) {
                        atom.setAttach(1, sg);
                    } else if (firstApo != atom) {
                        atom.setAttach(2, sg);
                    }
                }
            }
        }
    }

    /**
     * A 3-column count followed by 4-column 1-based bond numbers, returned in file order.
     */
    private MolBond[] readBondsFromSBL(Molecule mol) {
        int n = atoiV2(3);
        MolBond[] bonds = new MolBond[n];

        for (int i = 0; i < n; i++) {
            int j = atoiV2(4) - 1;
            bonds[i] = mol.getBond(j);
        }

        return bonds;
    }

    /**
     * Retries with the first letter upper case and the rest lower case, e.g. "CL" becomes "Cl";
     * symbols unknown in both forms give 0.
     */
    private int decodeSymbol(String s) {
        int z = 0;

        try {
            z = MolAtom.getAtomicNumber(s);
        } catch (IllegalArgumentException e) {
            try {
                s = s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
                z = MolAtom.getAtomicNumber(s);
            } catch (IllegalArgumentException e1) {
            }
        }

        return z;
    }

    /**
     * Reads data S-group display fields from currentLine at currentColumn, or from sddValue when
     * given, restoring line and cursor afterwards even on error. The layout is x and y of 10
     * columns, 4 skipped, D, A and U flags of one column each, 3 skipped, displayed characters,
     * displayed lines, 4 skipped, a tag character, 2 skipped and a position digit.
     */
    void readSDDValue(DataSgroup sg, String sddValue) {
        String oldCurrentLine = null;
        int oldCurrentColumn = 0;

        if (sddValue != null) {
            oldCurrentLine = currentLine;
            oldCurrentColumn = currentColumn;
            currentLine = sddValue;
            currentColumn = 0;
        }

        try {
            double x = atofV2();
            double y = atofV2();
            currentColumn += 4;

            sg.setDataDetached(readString(1).equals("D"));
            sg.setAbsolutePlacement(readString(1).equals("A"));
            sg.setUnitDisplayed(readString(1).equals("U"));
            sg.setX(x);
            sg.setY(y);

            currentColumn += 3;

            String numDataDisp = readString(3);

            if ((numDataDisp != null) && numDataDisp.equals("ALL")) {
                // "ALL" is stored as 0 displayed characters.
                sg.setDisplayedChars(0);
            } else {
                sg.setDisplayedChars(Integer.parseInt(numDataDisp.trim()));
            }

            sg.setDisplayedLines(Integer.parseInt(readString(3).trim()));

            currentColumn += 4;

            String tag = readString(1);

            if ((tag != null) && !tag.equals("")) {
                sg.setTag(tag.charAt(0));
            }

            currentColumn += 2;

            String dasp = readString(1);

            if ((dasp != null) && !dasp.equals("")) {
                sg.setPos(Integer.parseInt(dasp.trim()));
            }
        } finally {
            if (sddValue != null) {
                currentLine = oldCurrentLine;
                currentColumn = oldCurrentColumn;
            }
        }
    }

    /**
     * Returns up to maxLength characters from currentColumn with trailing spaces and tabs dropped,
     * and advances the cursor by maxLength even when the line was shorter, e.g. "ab  " with
     * maxLength 4 gives "ab". A maxLength of 0 or less takes the rest of the line untrimmed, and
     * reading past the end gives an empty string with the cursor at the line end.
     */
    private String readString(int maxLength) {
        int beginIndex = currentColumn;

        try {
            if (maxLength <= 0) {
                currentColumn = currentLine.length();

                return currentLine.substring(beginIndex);
            }

            int length = Math.min(maxLength,
                    currentLine.length() - currentColumn);
            char lastCh = currentLine.charAt(beginIndex + length - 1);

            while ((length > 0) && ((' ' == lastCh) || ('\t' == lastCh))) {
                length--;
                lastCh = currentLine.charAt(currentColumn + length - 1);
            }

            currentColumn += maxLength;

            return currentLine.substring(beginIndex, beginIndex + length);
        } catch (IndexOutOfBoundsException e) {
            currentColumn = currentLine.length();

            return "";
        }
    }

    /**
     * Conversion for reading atom and bond block atom positions and indices,
     * and some properties on atom list and property block. If the line is
     * shorter than numbers to read from a String, then zeros are read. When the
     * requested number consists of spaces only, ALWAYS zero is read.
     *
     * @param index length of the number to convert
     */
    int atoiV2(int index) {
        int column = currentColumn;

        // A line too short for the field returns 0 without moving currentColumn, and so does a
        // blank field below, which is why callers set currentColumn directly before fields that
        // must stay aligned.
        if (currentLine.length() < (column + index)) {
            return 0;
        }

        // Compressed digits are base 64, least significant first: '0'-'9' give 0-9, 'A'-'Z' 10-35,
        // 'a'-'z' 36-61, '+' 62 and '-' 63, so "10" gives 1 and "01" gives 64.
        if (isCompressed) {
            int k = 0;
            String s = currentLine.substring(column,
                    currentColumn = column + index);

            for (int j = 0; j < index; j++) {
                char c = s.charAt(j);
                int x = (c == '+') ? 62 : ((c == '-') ? 63 : ((c >= 'a') ? (36 +
                        (c - 'a')) : ((c >= 'A') ? (10 + (c - 'A'))
                        : (c - '0'))));

                k |= x << (j * 6);
            }

            return k;
        }

        boolean spaceonly = true;

        for (int j = 0; (j < index) && spaceonly; j++) {
            if (currentLine.charAt(column + j) != ' ') {
                spaceonly = false;
            }
        }

        if (spaceonly) {
            return 0;
        }

        String line = currentLine;
        currentColumn = column + index;

        // Surrounding blanks are trimmed, so " 12" and "12 " both give 12; any other text throws
        // NumberFormatException.
        return Integer.parseInt(line.substring(column, column + index).trim());
    }

    /**
     * Compressed coordinates are 4 base-64 digits minus 8388608 in steps of 0.0001, e.g. 8403608
     * gives 1.5; otherwise a 10-column decimal field is parsed and the cursor moves 10 columns.
     */
    private double atofV2() {
        int i = currentColumn;

        if (isCompressed) {
            int x = atoiV2(4);

            return (x - 8388608) / 10000.;
        }

        currentColumn += 10;

        String s = currentLine;

        return Double.valueOf(s.substring(i, i + 10)).doubleValue();
    }

    /**
     * The AMINOACID ordinal gives an AminoAcidSgroup, 0 a superatom, 1 a multiple, 10 a data and
     * 2, 5, 6, 7, 11 or 15 a repeating-unit S-group carrying t; other codes go to SgroupFactory by
     * SgroupType ordinal. The AMINOACID check comes first, so it wins over a plain number with the
     * same value.
     */
    Sgroup createSgroup(Molecule mol, int t) {
        if (t == SgroupType.AMINOACID.ordinal()) {
            // TODO: create AminoAcidSgroup from SAA, but don't know the 1 or 3 letter code yet
            return new AminoAcidSgroup(mol);
        }

        if (t == 0) {
            return new SuperatomSgroup(mol);
        }

        if (t == 1) {
            return new MultipleSgroup(mol, true);
        }

        if (t == 10) {
            DataSgroup dsg = new DataSgroup(mol);
            return dsg;
        }

        // repeating unit like S-group types
        if ((t == 11) || (t == 5) || (t == 6) || (t == 15) || (t == 7) || (t == 2)) {
            return new RepeatingUnitSgroup(mol, t);
        }

        return SgroupFactory.createSgroup(mol, SgroupType.values()[t]);
    }

    /**
     * Reads a 4-column 1-based number and returns it zero-based after checking it against the
     * array size, not against the filled entries; a blank field reads 0 and throws.
     */
    private int readSgroupNumberV2() throws MolFormatException {
        int i = atoiV2(4);

        if ((sgroups == null) || (i < 1) || (i > sgroups.length)) {
            throw new MolFormatException("Bad S-group number " + i);
        }

        return i - 1;
    }

    /**
     * Every line read here resets the column cursor, and null at end of stream is stored in
     * currentLine too, where later checks find it.
     */
    String readLine() throws IOException {
        currentColumn = 0;

        String l = molInputStream.readLine();
        currentLine = l;

        return l;
    }

    /**
     * Codes 1, 6, 4 and 3 map to 16, 32, 48 and 192; 0 and every other code give no stereo bits.
     */
    private static int convertMolStereoToFlags(int stereo) {
        if (stereo == 1) {
            return 16;
        }

        if (stereo == 6) {
            return 32;
        }

        if ((stereo == 4)) {
            return 48;
        }

        if (stereo == 3) {
            return 192;
        }

        return 0;
    }

    /**
     * HH, HT and EU map to 1, 2 and 0; any other text, including an empty field, is a format
     * error.
     */
    static int readSgroupConnectivity(String s) throws MolFormatException {
        if (s.equals("HH")) {
            return 1;
        }

        if (s.equals("HT")) {
            return 2;
        }

        if (s.equals("EU")) {
            return 0;
        }

        throw new MolFormatException(
                "Unknown S-group connectivity \"" + s + "\"");
    }

    static Integer readSubtype(String s) {
        return SGROUP_SUBTYPES.get(s);
    }

    /**
     * Scales coordinates by xyzScale with a diagonal transform, and data S-groups with relative
     * placement are scaled the same way while absolute ones keep their positions; a scale of
     * exactly 1 changes nothing.
     */
    private void rescaleIfRequired(Molecule m) {
        if (xyzScale != 1.) {
            CTransform3D t = new CTransform3D();
            t.m00 = xyzScale;
            t.m11 = xyzScale;
            t.m22 = xyzScale;
            t.m33 = xyzScale;
            m.transform(t);

            // rescale dataSgroup positions
            rescaleDataSgroupDataPosition(m, t);
        }
    }

    private void rescaleDataSgroupDataPosition(Molecule m, CTransform3D t) {

        //process all sgroups of the mol
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof DataSgroup) {
                DataSgroup datasg = (DataSgroup) sg;
                if (!datasg.isAbsolutePlacement()) {
                    DPoint3 p = new DPoint3(datasg.getX(), datasg.getY(), 0.0);
                    t.transform(p);
                    datasg.setX(p.x);
                    datasg.setY(p.y);
                }
            }
        }
    }

    /**
     * Calculates the bond length scale coefficient to use when determining
     * the exact coordinates.
     *
     * @return false if each atom is in origin (0,0,0), true otherwise
     */
    private boolean calcScale(MoleculeGraph m) {
        // With the A option, or by default for 2D input, the length l from bondlength() sets
        // xyzScale = 1.54 / l, e.g. l = 1.0 gives 1.54. A length within 0.00005 of 0.825, or no
        // bonds at all, uses 0.825, giving about 1.8667. A zero length moves every atom to the
        // origin, sets dimension 0 and returns false; DEFAULT mode for other dimensions uses 1,
        // and BY_GIVEN_SCALE keeps the option's value.
        if ((xyzScaleMode == BondLengthRescale.TO_CXN_LENGTH) ||
                ((xyzScaleMode == BondLengthRescale.DEFAULT) &&
                        (m.getDim() == 2))) {
            double blen = 0.825;

            if (m.getBondCount() > 0) {
                double l = m.bondlength();

                if (l == 0.0) {
                    MoleculeGraph u = m.getGraphUnion();

                    for (int i = 0; i < u.getAtomCount(); i++) {
                        u.getAtom(i).setXYZ(0.0, 0.0, 0.0);
                    }

                    m.setDim(0);

                    return false;
                }

                if ((l < 0.82495) || (l > 0.82505)) {
                    blen = l;
                }
            }

            xyzScale = 1.54 / blen;
        } else if (xyzScaleMode == BondLengthRescale.DEFAULT) {
            xyzScale = 1.;
        }

        return true;
    }

    /**
     * Returns the larger of maxdim and the dimensions of all components in list i.
     */
    private static int initRxnDim(RxnMolecule rxmol, int i, int maxdim) {
        for (int j = 0; j < rxmol.getComponentCount(i); j++) {
            Molecule m = rxmol.getComponent(i, j);
            int d = m.getDim();

            if (d > maxdim) {
                maxdim = d;
            }
        }

        return maxdim;
    }

    /**
     * The reaction's dimension becomes the largest over reactants, products and agents, starting
     * from 0.
     */
    private static void initRxnDim(RxnMolecule rxmol) {
        int maxdim = initRxnDim(rxmol, RxnMolecule.REACTANTS, 0);
        maxdim = initRxnDim(rxmol, RxnMolecule.PRODUCTS, maxdim);
        maxdim = initRxnDim(rxmol, RxnMolecule.AGENTS, maxdim);

        rxmol.setDim(maxdim);
    }

    /**
     * If molecule is RG or Rxn, then set composite dimension appropriately.
     *
     * @param m
     */
    private static void initDim(Molecule m) {
        // An R-group molecule takes the largest dimension of its root, updated first when the root
        // is a reaction, and of all its members, e.g. a 0D root with a 2D member gives 2.
        if (m instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) m;
            Molecule root = rgmol.getRoot();

            if (root instanceof RxnMolecule) {
                initRxnDim((RxnMolecule) root);
            }

            int maxdim = root.getDim();

            for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
                    Molecule mm = rgmol.getRgroupMember(i, j);
                    int d = mm.getDim();

                    if (d > maxdim) {
                        maxdim = d;
                    }
                }
            }

            m.setDim(maxdim);
        } else if (m instanceof RxnMolecule) {
            initRxnDim((RxnMolecule) m);
        }
    }

    /**
     * Sets the residue sequence number and type on the atoms of the S-group
     * and of its descendants.
     */
    static void setResidues(Sgroup sg, int resSeq) {
        String resName = sg.getSubscript();
        int resType = Molecule.residueTypeOf(resName);
        setResiduesRecursively(sg, resSeq, resType);
    }

    private static void setResiduesRecursively(Sgroup sg, int resSeq,
                                               int resType) {
        for (int i = 0; i < sg.getAtomCount(); i++) {
            MolAtom a = sg.getAtom(i);
            a.setResidueSeq(resSeq);
            a.setResidueType(resType);
        }

        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
            Sgroup child = sg.getChildSgroup(i);
            setResiduesRecursively(child, resSeq, resType);
        }
    }

    private static void fixBeilsteinRDF(Molecule mol) {
        MolImportUtil.fixBeilsteinRDF(mol);
    }

    private void reCalcRxn(Molecule mol) {
        MolImportX.reCalcRxn(mol);
    }

    /**
     * Reaction, R-group and V3 readers live in MolImportX and are passed this instance together
     * with the arguments.
     */
    private int readRxnV2(Molecule mol) throws MolFormatException, IOException {
        return MolImportX.readRxnV2(this, mol);
    }

    private int readRxnV3(Molecule mol, List<MDLTemplateAtomInfo> templateInfo)
            throws MolFormatException, IOException {
        return MolImportX.readRxnV3(this, mol, templateInfo);
    }

    private boolean readRgfV2(Molecule mol, boolean trySDF)
            throws MolFormatException, IOException {
        return MolImportX.readRgfV2(this, mol, trySDF);
    }

    private void readCtab2V3(Molecule mol, List<MDLTemplateAtomInfo> templateInfo)
            throws MolFormatException, IOException {
        MolImportX.readCtab2V3(this, mol, getMarvinMdlVersion(), templateInfo);
    }

    private void correctMUL(MultipleSgroup sg) {
        MolImportX.correctMUL(sg);
    }

    private void readRlogicLine(int index, boolean v3, Object[] rlogic)
            throws MolFormatException, IOException {
        MolImportX.readRlogicLine(this, index, v3, rlogic);
    }

    private void readRgroupBlockV3(RgMolecule mol, List<MDLTemplateAtomInfo> templateInfo)
            throws MolFormatException, IOException {
        MolImportX.readRgroupBlockV3(this, mol, getMarvinMdlVersion(), templateInfo);
    }

    /**
     * Codes 1, 2 and 3 map to 6, 1 and 10; any other code is shifted left by 10 bits, e.g. 4 gives
     * 4096 and 0 gives 0.
     */
    static void setRadical(MolAtom a, int rad) {
        int r;

        switch (rad) {
            case 1:
                r = 6;
                break;
            case 2:
                r = 1;
                break;
            case 3:
                r = 10;
                break;
            default:
                r = rad << 10;
                break;
        }

        a.setRadical(r);
    }

    /**
     * Round-trips the text through SimpleTeX: short form to TeX with argument 1, then back to
     * short form with argument 0.
     */
    static String convertMDL2Short(String str) {
        String tex = SimpleTeX.convertShort2TeX(str, 1);

        return SimpleTeX.convertTeX2Short(tex, 0);
    }

    /**
     * Subscripts of multiple S-groups are kept as written, others pass through convertMDL2Short.
     * Amino acid S-groups take a one-character subscript as one-letter name and anything else as
     * three-letter name, and an IllegalArgumentException from these setters becomes a
     * MolFormatException.
     */
    static void setSgroupSubscript(Sgroup sg, String str) throws MolFormatException {
        if (!(sg instanceof MultipleSgroup)) {
            str = convertMDL2Short(str);
        }

        try {
            if (sg instanceof AminoAcidSgroup) {
                if (str.length() == 1) {
                    ((AminoAcidSgroup) sg).setOneLetterName(str);
                } else {
                    ((AminoAcidSgroup) sg).setThreeLetterName(str);
                }
            } else {
                sg.setSubscript(str);
            }
        } catch (IllegalArgumentException ex) {
            throw new MolFormatException(ex.getMessage());
        }
    }
}
