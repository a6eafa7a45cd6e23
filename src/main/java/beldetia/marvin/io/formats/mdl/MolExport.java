/*
 * Serializes a molecule, reaction or R-group structure into MDL connection-table text, and wraps
 * it as SDF or RDF records when those formats are chosen. convert() first edits the molecule
 * returned by preconvert: it handles stereo groups, leaving groups, multicenter Sgroups,
 * coordinate bonds, charge locations and page settings, mostly by turning them into data Sgroups.
 * It then chooses V2000 or V3000 and dispatches to appendCtab, appendRxnV2/appendRxnV3 or
 * appendRgf, and finally appends the property records. The writers all append to the shared
 * stringBuffer. V2000 helpers read the mapp6 flag to switch between fixed-width columns and
 * compact base-64 text, and V3000 helpers read lineStartIndex so appendV3String can wrap long
 * lines.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.IntVector;
import beldetia.common.util.text.SimpleTeX;
import beldetia.core.util.GeomUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.peptide.ResidueRecognizer;
import beldetia.marvin.io.formats.smiles.SmartsAtomQuerifier;
import beldetia.marvin.util.AttachmentConverter;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exports a <i>Molecule</i> in MDL MOL (CTAB) format, V2000 or V3000,
 * and in the related rxn, rgf, sdf and rdf formats (including their compressed "cs" variants).
 * The output is written into a <i>StringBuffer</i> by <i>convert()</i>.<p>
 * V3000 output is chosen automatically when the molecule cannot be represented
 * in V2000, unless the version was set explicitly with the "V2" option.
 */
@PublicAPI
public class MolExport extends MolExportModule implements StereoConstants {

    /**
     * Indexed by the codes returned by getSubType and getConnectivity. Slot 0 of the subtype table
     * stays null because callers write a subtype only when its code is non-zero.
     */
    private static final String[] SGROUP_SUBTYPES = new String[4];
    private static final String[] SGROUP_CONNECTIVITIES = new String[4];

    /**
     * Alphabet of the compact cs formats, filled by the static block: indices 0-9 map to digits,
     * 10-35 to A-Z, 36-61 to a-z, 62 to '+' and 63 to '-', so each character carries six bits.
     */
    private static final char[] CHARS64 = new char[64];

    static {
        for (int x = 0; x < CHARS64.length; x++) {
            int c;
            if (x == 62) {
                c = '+';
            } else if (x == 63) {
                c = '-';
            } else if (x >= 36) { // lower case letters
                // Example: x = 40 gives 'a' + 4, the letter e.
                c = 'a' + x - 36;
            } else if (x >= 10) { // upper case letters
                c = 'A' + x - 10;
            } else {
                c = '0' + x;
            }
            CHARS64[x] = (char) c;
        }
        // Subtype codes 1-3 and connectivity codes 0-2 map to the keyword each molfile line
        // expects.
        SGROUP_SUBTYPES[1] = "ALT";
        SGROUP_SUBTYPES[2] = "RAN";
        SGROUP_SUBTYPES[3] = "BLO";
        SGROUP_CONNECTIVITIES[1] = "HH";
        SGROUP_CONNECTIVITIES[2] = "HT";
        SGROUP_CONNECTIVITIES[0] = "EU";
    }

    /**
     * Set by the P option. appendCoordV3 then writes Double's full text form instead of rounding
     * to four decimals.
     */
    private boolean useMaxPrecision = false;
    /**
     * Both appendRight overloads read this flag, so it must be cleared before any field that has
     * to stay decimal; appendDate and the V2000 property section reset it for that reason.
     */
    private boolean mapp6;      // use MDL compact notation for the current line
    /**
     * Scratch buffer shared by the number formatters. Callers clear it, format4digitPosV2/V3
     * append to it and return its contents, so nothing in it survives from one formatting call to
     * the next.
     */
    private StringBuffer tmpsbuf = new StringBuffer();

    /**
     * Read once in the constructor, so every header and RDF stamp written by one exporter instance
     * carries the same moment.
     */
    private Calendar date;      // current date
    /**
     * Multiplies every written coordinate. It comes from the b option; otherwise appendCtab
     * recomputes it for each connection table.
     */
    private double xyzScale;    // bond length multiplication
    private boolean xyzScaleSet; // whether xyzScale was explicitly set
    private boolean versionSet; // whether version was explicitly set
    /**
     * version3 is the requested version; version3this is the version decided for the current
     * convert call, and getMolfileVersion and isV3 read that one.
     */
    private boolean version3;   // write V3000 files instead of V2000
    private boolean version3this; // this mol is V3000 (manipulated from version3 setting)
    /**
     * Buffer offset where the current V3000 line began. appendV3String measures line length from
     * it and moves it whenever it starts a continuation line.
     */
    private int lineStartIndex;
    /**
     * Set by V3ea or V3ec. convert then runs EnhStereoConverter, and absStereo records which of
     * the two letters was given.
     */
    private boolean convertToEnhStereo = false;
    private boolean absStereo = false;
    /**
     * When set, a 0D molecule written as V2000 is not cleaned into 2D first.
     */
    private boolean omitClean0D = false;
    /**
     * Set by the cc option. convertEnhancedStereo then folds the stereo groups into the chiral
     * flag.
     */
    private boolean writeAbsoluteChiralFlag = false;
    /**
     * Set by the strict option. appendHeader then writes an empty title instead of a title longer
     * than 80 characters.
     */
    private boolean strict = false;
    private final Logger logger = Logger.getLogger(MolExport.class.getName());

    public MolExport() {
        date = Calendar.getInstance();
    }


    /**
     * Collects the inherited option descriptors first, then adds the ones read from this class's
     * localized resource bundle for the requested format.
     */
    @Override
    protected void getOptionDescriptors(String fmtname, String optnames, List<OptionDescriptor> l) {
        super.getOptionDescriptors(null, null, l);
        ResourceBundle rc = LocaleUtil.getResourceBundle
                (MolExport.class.getName(), null);
        getOptionDescriptors(rc, fmtname, null, l);
    }


    /**
     * Resets scale, version and precision before the superclass parses fmtopts, so each open
     * starts from those defaults. Flags such as strict, cc or omitClean0D are set only by
     * parseOption and are not reset here. For rdf and csrdf it returns the file header; for other
     * formats it returns null.
     */
    @Override
    public Object open(String fmtopts, MPropertyContainer props)
    throws MolExportException {
        xyzScale = 1.0;
        xyzScaleSet = false;
        versionSet = false;
        version3 = false;
        useMaxPrecision = false;

        super.open(fmtopts, props);
        String fmt = getFormat();
        if (fmt != null && (fmt.equals("rdf") ||
                fmt.equals("csrdf"))) {
            StringBuffer sbuf = stringBuffer;
            // The RDF header is built in stringBuffer, which convert clears again, and is returned
            // as a String. The stamp after $DATM is MM/DD/YY HH:MM, each part zero-padded to two
            // digits.
            sbuf.setLength(0);
            sbuf.append("$RDFILE 1\n$DATM    ");
            appendRight(date.get(Calendar.MONTH) + 1, 2, '0');
            sbuf.append('/');
            appendRight(date.get(Calendar.DAY_OF_MONTH), 2, '0');
            sbuf.append('/');
            appendRight(date.get(Calendar.YEAR) % 100, 2, '0');
            sbuf.append(' ');
            appendRight(date.get(Calendar.HOUR_OF_DAY), 2, '0');
            sbuf.append(':');
            appendRight(date.get(Calendar.MINUTE), 2, '0');
            sbuf.append('\n');
            return sbuf.toString();
        } else {
            return null;
        }
    }


    /**
     * Gives the superclass the first chance at the option: a changed index means it consumed one.
     * Otherwise this method recognizes one option at position i and returns the position after it,
     * or i unchanged when nothing matched.
     */
    @Override
    protected int parseOption(String opts, int i)
    throws IllegalArgumentException {
        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii;
        }

        int j;
        char c = opts.charAt(i);
        // b<number> takes the digits and dots that follow and sets the scale to blen / 1.54, e.g.
        // b3.08 gives 2.0 and b0 keeps 1.0. An unparsable number leaves the scale unchanged, but
        // its characters are still consumed.
        if (c == 'b') {
            for (j = i + 1; j < opts.length(); j++) {
                c = opts.charAt(j);
                if ((c < '0' || c > '9') && c != '.') {
                    break;
                }
            }
            String s = opts.substring(i + 1, j);
            try {
                double blen = Double.valueOf(s).doubleValue();
                xyzScale = (blen == 0.0 ? 1.0 : blen / 1.54);
                xyzScaleSet = true;
            } catch (NumberFormatException e) {
            }
            i = j;
            return i;
        }

        // V3e is tested before V3 because V3 is a prefix of it; testing V3 first would match and
        // leave the e unread. nextOpt reports a match by returning a position past i.
        if ((j = nextOpt(opts, i, "V2")) > i) {
            versionSet = true;
            version3 = false;
            i = j;
        } else if ((j = nextOpt(opts, i, "V3e")) > i) {
            versionSet = true;
            version3 = true;
            i = j;
            // V3e needs one more character, which must be a or c; absStereo records whether it was
            // a.
            if (i >= opts.length()) {
                throw new IllegalArgumentException("export option V3e requires an argument");
            }
            c = opts.charAt(i);
            if (c != 'a' && c != 'c') {
                throw new IllegalArgumentException("Illegal enhanced stereo conversion specified:" +
                        c + ", must be V3ec or V3ea.");
            }
            convertToEnhStereo = true;
            absStereo = (c == 'a');
            i++;
        } else if ((j = nextOpt(opts, i, "V3")) > i) {
            versionSet = true;
            version3 = true;
            i = j;
        } else if (c == 'P') {
            // Use maximum coordinate precision in V3000 output
            useMaxPrecision = true;
            i++;
        } else if ((j = nextOpt(opts, i, "omitClean0D")) > i) {
            omitClean0D = true;
            i = j;
        } else if ((j = nextOpt(opts, i, "cc")) > i) {
            writeAbsoluteChiralFlag = true;
            i = j;
        } else if ((j = nextOpt(opts, i, "strict")) > i) {
            strict = true;
            i = j;
        }

        return i;
    }


    /**
     * Appends the registry number field (<b>$RIREG</b>, <b>$REREG</b>, <b>$MIREG</b> or <b>$MEREG</b> id) to s.
     */
    private void getRegValue(String v, StringBuffer s) {
        // The RI/RE and MI/ME tests are separate chains, but a value starts with only one prefix,
        // so at most one field is appended. For example "RE42" appends " $REREG 42", and an
        // unknown prefix appends nothing.
        if (v.startsWith("RI")) {
            s.append(" $RIREG " + v.substring(2));
        } else if (v.startsWith("RE")) {
            s.append(" $REREG " + v.substring(2));
        }
        if (v.startsWith("MI")) {
            s.append(" $MIREG " + v.substring(2));
        } else if (v.startsWith("ME")) {
            s.append(" $MEREG " + v.substring(2));
        }
    }


    /**
     * @return the exported molecule as a <code>String</code>.
     */
    @Override
    public Object convert(Molecule mol)
            throws MolExportException {
        // Converts one molecule and returns the text. The buffer is cleared first, so the result
        // holds only this molecule, and the returned String is a snapshot of the buffer.
        stringBuffer.setLength(0);

        // Keeps the caller's molecule so convertEnhancedStereo can log it and compare its chiral
        // flag.
        Molecule original = mol;
        mol = preconvert(mol, true, 1, true);
        // Starts from the requested version and promotes to V3000 any molecule that
        // isV3recommended favours, unless a version was set explicitly. With V2 forced, only cases
        // V2000 cannot hold at all (over 999 atoms or bonds, or a hydrogen bond) raise an error.
        // Example: a molecule with a stereo group and no option becomes V3000; with V2 it stays
        // V2000 and the groups are lost unless cc is set.
        version3this = version3;
        if (isV3recommended(mol) && !version3) {
            if (versionSet) {
                if (isV3required(mol)) {
                    throw new MolExportException("molecule cannot be represented in V2 format");
                }
            } else {
                version3this = true;
            }
        }

        // V2000 output needs coordinates, so a 0D molecule is cleaned into 2D unless omitClean0D
        // is set. V3000 output keeps dimension 0.
        if (!omitClean0D && (mol.getDim() == 0) && !version3this) {
            Cleaner.clean(mol, 2, "");
        }

        // Created once per call and passed to every connection-table writer, which ask it for
        // attachment point atoms and their order values.
        AttachmentConverter attachmentConverter = new AttachmentConverter(mol);

        // The steps below change mol in place, adding data Sgroups or retyping bonds, so they have
        // to finish before any structure text is produced.
        convertPageSettingsToData(mol);
        if(convertToEnhStereo) {
            EnhStereoConverter.convert(mol, absStereo);
        }

        if(writeAbsoluteChiralFlag) {
            convertEnhancedStereo(mol, original);
        }

        convertLeavingGroupsToSuperatomSgroup(mol);

        // Multicenter Sgroups become data Sgroups only when V2 was requested explicitly. Without
        // the option, the same Sgroups have already switched the output to V3000 through
        // isV3recommended.
        if(versionSet && !version3this && hasMulticenterSgroup(mol)) {
            convertMultiCenterSgroupsToData(mol);
        }

        // use data for coordinate bonds in V2000 mols
        if(!version3this) {
            convertCoordinateBondsToData(mol);
        }
        convertChargeLocationToData(mol);

        Molecule g;
        RxnMolecule rxmol = null;
        RgMolecule rgmol = null;

        String fmt = getFormat();
        if (fmt == null) {
            fmt = "mol";
        }

        // rgf layout is used when the format asks for it, or when the input is an RgMolecule that
        // actually has R-groups; an RgMolecule without R-groups is written as a plain molecule
        // because rgmol is reset to null. A plain molecule exported as rgf is copied into a new
        // RgMolecule with clonelesscopy.
        boolean useRG =
            fmt.equals("rgf") ||
            fmt.equals("csrgf");
        if (mol instanceof RxnMolecule) {
            rxmol = (RxnMolecule)mol;
        } else if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule)mol;
            g = rgmol.getRoot();
            if (g instanceof RxnMolecule) {
                rxmol = (RxnMolecule)g;
            }
            useRG |= rgmol.getRgroupCount() != 0;
            if (useRG) {
                // An R-group structure whose root is a reaction is promoted to V3000 unless a
                // version was set.
                if (rxmol != null && !versionSet) {
                    version3this = true;
                }
            } else {
                rgmol = null;
            }
        } else if (useRG) {
            // we have to put the <code>Molecule</code> into an <code>RgMolecule</code>
            mol.clonelesscopy(rgmol = new RgMolecule());
        }

        boolean isRDF = fmt.equals("rdf") ||
                        fmt.equals("csrdf");
        boolean writeMol = true;

        // For an RDF record with a $REGNO property, only a registry line such as "$MIREG 123" is
        // written in place of the structure. This happens when the molecule is empty, or when one
        // of its properties holds the molecule itself or its R-group root. A registry value with
        // an unrecognized prefix falls back to writing the structure.
        if(isRDF) {
            StringBuffer s = stringBuffer;
            String v = MPropHandler.
                convertToString(mol.properties(), "$REGNO");

            if(v != null) {
                Molecule root =
                    (mol instanceof RgMolecule) ?
                        ((RgMolecule)mol).getRoot() : null;
                MPropertyContainer props = mol.properties();
                if(mol.isEmpty()) {
                    writeMol = false;
                } else {
                    for(int i = 0; i < props.size() && writeMol; i++) {
                        String key = props.getKey(i);
                        MProp prop = props.get(key);
                        if(props.isValid(prop)) {
                            Object o = prop.getPropValue();
                            if(o == mol || o == root) {
                                writeMol = false;
                            }
                        }
                    }
                }
                if(!writeMol) {
                    if(v.startsWith("MI")) {
                        s.append("$MIREG ");
                    } else if(v.startsWith("ME")) {
                        s.append("$MEREG ");
                    } else if(v.startsWith("RI")) {
                        s.append("$RIREG ");
                    } else if(v.startsWith("RE")) {
                        s.append("$REREG ");
                    } else {
                        writeMol = true;
                    }
                }
                if(!writeMol) {
                    s.append(v.substring(2));
                    s.append('\n');
                }
            }
            // Otherwise the record opens with $MFMT for a molecule or $RFMT for a reaction,
            // followed by the registry field when there is one.
            if(writeMol) {
                stringBuffer.append(
                    (rxmol == null) ? "$MFMT" : "$RFMT");
                if(v != null) {
                    getRegValue(v, stringBuffer);
                }
                stringBuffer.append("\n");
            }
        }

        // Reactions go to the V3000 reaction writer, or in V2000 to the rgf or plain reaction
        // writer. V2000 R-group molecules go to appendRgf. Everything else is a header plus a
        // connection table, and for V3000 R-group molecules appendCtab adds the R-group blocks
        // itself.
        if (writeMol) {
            if (rxmol != null) {
                if (getMolfileVersion() == 3) {
                    appendRxnV3(rxmol, xyzScale, rgmol, attachmentConverter);
                } else {
                    if (useRG) {
                        appendRgf(rgmol, fmt, attachmentConverter);
                    } else {
                        appendRxnV2(rxmol, fmt, attachmentConverter);
                    }
                }
            } else if ((rgmol != null) && (getMolfileVersion() < 3)) {
                appendRgf(rgmol, fmt, attachmentConverter);
            } else {
                appendHeader(mol);
                appendCtab(mol, fmt, attachmentConverter);
            }
        }

        // Property records are appended even when a registry line replaced the structure.
        if(isRDF ||
           fmt.equals("sdf") ||
           fmt.equals("cssdf")) {
            appendRDForSDFProps(mol);
        }

        return stringBuffer.toString();
    }


    /**
     * Clears every atom's stereo group type. The chiral flag is set when an absolute group existed
     * and cleared when any other group existed; the second check runs last, so mixed groups leave
     * the flag cleared. If any atom was changed and warnings are loggable, the message lists the
     * atom indices, the flag change and the original molecule. That molecule is exported by a
     * fresh MolExport with default options, which does not run this method again.
     */
    private void convertEnhancedStereo(Molecule mol, Molecule original) throws MolExportException {
        boolean hasAbsoluteStereo = false;
        boolean hasRelativeStereo = false;
        IntVector hasStereoGroup = new IntVector(mol.getAtomCount());
        for(int i=0; i<mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            int stereoType = atom.getStereoGroupType();
            if(stereoType == 1) {
                hasAbsoluteStereo = true;
                hasStereoGroup.add(i);
            } else if(stereoType != 0) {
                hasRelativeStereo = true;
                hasStereoGroup.add(i);
            }
            atom.setStereoGroupType(0);
        }

        if(hasAbsoluteStereo) {
            mol.setAbsStereo(true);
        }
        if(hasRelativeStereo) {
            mol.setAbsStereo(false);
        }
        if(!hasStereoGroup.isEmpty() && logger.isLoggable(Level.WARNING)) {
            StringBuilder sb = new StringBuilder();
            sb.append("The following atoms had enhanced stereo which was removed during mol v2000 export:\n");
            sb.append(hasStereoGroup.toString()+"\n");
            if(mol.isAbsStereo()!=original.isAbsStereo()) {
                if(mol.isAbsStereo()) {
                    sb.append("CHIRAL flag was set on the molecule.\n");
                } else {
                    sb.append("CHIRAL flag was removed from the molecule.\n");
                }
            }
            sb.append("The original molecule:\n");
            MolExport me = new MolExport();
            sb.append(me.convert(original));
            logger.warning(sb.toString());
        }
    }


    /**
     * Returns true at the first Sgroup that is a MulticenterSgroup.
     */
    private static boolean hasMulticenterSgroup(Molecule mol) {
        for (Sgroup sgroup : mol.getSgroupArray()) {
            if(sgroup instanceof MulticenterSgroup) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns each LeavingGroupAtom into a new superatom Sgroup. The atom is replaced through
     * SuperatomSgroupUtil, its implicit hydrogens are folded into the subscript, and the marker
     * |CXN_LGRP is appended, so an O with one implicit H gives "OH|CXN_LGRP".
     * isPossibleLeavingGroup later finds this marker, which decides the LGRP class, and the marker
     * is stripped from labels.
     */
    private void convertLeavingGroupsToSuperatomSgroup(Molecule mol) {
        List<SuperatomSgroup> leavingGroups = new ArrayList<SuperatomSgroup>();

        for (MolAtom atom : mol.getAtomArray()) {
            if (atom instanceof LeavingGroupAtom) {

                LeavingGroupAtom leavingAtom = (LeavingGroupAtom)atom;
                MolAtom attachmentAtom = leavingAtom.getLigand(0);
                // Requires the leaving atom's first ligand to have a SuperatomSgroup as its attach
                // parent; any other Sgroup type makes the cast throw.
                SuperatomSgroup sg = (SuperatomSgroup)attachmentAtom.getAttachParentSgroup();

                MolAtom newAtom = SuperatomSgroupUtil.replaceLeavingGroupAtom(sg, leavingAtom);
                SuperatomSgroup sasg = new SuperatomSgroup(mol);
                // The valence check runs first so the implicit hydrogen count used in the
                // subscript is up to date.
                newAtom.valenceCheck();
                int hcount = newAtom.getImplicitHcount();
                String hydorgen = "";
                if (hcount > 1) {
                    hydorgen = "H"+hcount;
                } else if (hcount == 1) {
                    hydorgen = "H";
                }
                sasg.setSubscript(newAtom.getSymbol() + hydorgen + "|CXN_LGRP");
                mol.setSgroupParent(newAtom, sasg, true);
                sasg.calculateAttachmentPoints();
                leavingGroups.add(sasg);
            }
        }
        // The new Sgroups are collected during the atom loop and inserted together once it has
        // finished.
        if (!leavingGroups.isEmpty()) {
            MoleculeUtil.insertSgroup(leavingGroups, mol);
        }
    }


    /**
     * Reports the version chosen for the current convert call, 3 or 2, and is readable by
     * subclasses.
     */
    protected int getMolfileVersion() {
        return (version3this) ? 3 : 2;
    }

    private boolean isV3() {
        return version3this;
    }


    /**
     * Checks in this order: the hard V3 requirements, multicenter Sgroups, and any atom in the
     * graph union that has a stereo group. For RgMolecules it then checks for a reaction root with
     * R-groups, an R-group id above 999, and an atom with atomic number 134 that refers to an id
     * above 999. The V2000 writer emits R-group ids only in the range 1 to 999.
     */
    private static boolean isV3recommended(Molecule mol) {
        if(isV3required(mol)) {
            return true;
        } else if(hasMulticenterSgroup(mol)) {
            return true;
        } else {
            MoleculeGraph u = mol.getGraphUnion();
            for(int i = 0; i < u.getAtomCount(); i++) {
                MolAtom a = u.getAtom(i);
                if(a.getStereoGroupType() != 0) {
                    return true;
                }
            }
            if(mol instanceof RgMolecule) {
                RgMolecule rmol = (RgMolecule)mol;
                Molecule root = rmol.getRoot();
                if((root instanceof RxnMolecule) &&
                   (rmol.getRgroupCount() != 0)) {
                    return true;
                }
                for(int i = 0; i < rmol.getRgroupCount(); i++) {
                    int id = rmol.getRgroupId(i);
                    if(id > 999) {
                        return true;
                    }
                }
                MoleculeGraph umol = rmol.getGraphUnion();
                for(int i = 0; i < umol.getAtomCount(); i++) {
                    MolAtom a = umol.getAtom(i);
                    if(a.getAtno() == 134 &&
                       a.getRgroup() > 999) {
                        return true;
                    }
                }
            }
            return false;
        }
    }


    /**
     * Cases V2000 cannot express at all: more than 999 atoms, more than 999 bonds, or any hydrogen
     * bond. convert throws when one of these meets an explicit V2 option.
     */
    private static boolean isV3required(Molecule mol) {
        if(mol.getAtomCount() > 999 || mol.getBondCount() > 999 ||
            hasHydrogenBond(mol)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Compares each bond type with the ordinal of BondType.HYDROGEN and stops at the first match.
     */
    private static boolean hasHydrogenBond(Molecule mol) {
        boolean result = false;
        for(int i = 0; i < mol.getBondCount(); i++) {
            if(mol.getBond(i).getType() == BondType.HYDROGEN.ordinal()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Writes the three header lines: the title, the program/date/dimension/energy line, and the
     * comment line.
     */
    private void appendHeader(Molecule mol) {
        // title line
        String convertedName = convertName(mol.getName());
        // With strict set, a title longer than 80 characters becomes an empty line; it is not
        // shortened.
        if (convertedName.length() > 80 && strict) {
            stringBuffer.append("\n");
        } else {
            stringBuffer.append(convertedName);
            stringBuffer.append("\n");
        }

        // app name, time stamp, energy
        stringBuffer.append("  ");
        stringBuffer.append(MarvinMdlVersion.createGeneratorIdentifer());
        // The date is written as MMDDYYHHmm, followed by the dimension digit and D, e.g. 2D.
        appendDate(100, 2);
        stringBuffer.append(mol.getDim());
        stringBuffer.append("D");
        stringBuffer.append("          ");
        // Adds nothing when there is no usable Energy property.
        appendEnergy(mol);
        stringBuffer.append('\n');

        // comment
        appendComment(mol.getComment().replace("\n", "\\n"));
    }

    /**
     * Keeps a multi-line name on the single title line by replacing each newline with the two
     * characters backslash and n.
     */
    private static String convertName(String name) {
        return name.replace("\n", "\\n");
    }

    /**
     * Writes the Energy property with six integer columns and five decimals. For example 12.5
     * gives "    12.50000", and 3.1415926 gives "     3.14159", cut off rather than rounded. An
     * unparsable value, Double text without a point, or an integer part of a million or more
     * writes nothing.
     */
    private void appendEnergy(Molecule mol) {
        Double d = null;
        String energy = MPropHandler.
            convertToString(mol.properties(), "Energy");
        if (energy != null) {
            try {
                d = new Double(energy);
            } catch (NumberFormatException e) {
            }
        }
        if (d != null) {
            String str = d.toString();
            int pos = str.indexOf('.');
            if (pos < 0) {
                return;
            }
            String num = str.substring(0, pos);
            int n = Integer.parseInt(num);
            if (n < 1000000) {
                for (int i = 0; i < 6 - num.length(); i++) {
                    stringBuffer.append(' ');
                }
                stringBuffer.append(num);
                stringBuffer.append('.');
                int l = str.length() - pos - 1;
                int end;
                int zeros;
                if (l >= 5) {
                    end = pos + 6;
                    zeros = 0;
                } else {
                    end = str.length();
                    zeros = 5 - l;
                }
                stringBuffer.append(str.substring(pos + 1, end));
                for (int i = 0; i < zeros; i++) {
                    stringBuffer.append('0');
                }
            }
        }
    }


    /**
     * Clears mapp6 so the date always comes out as decimal digits, even in a compact-format
     * header.
     */
    private void appendDate(int yearMax, int yearDigits) {
        mapp6 = false;

        appendRight(date.get(Calendar.MONTH) + 1, 2, '0');
        appendRight(date.get(Calendar.DAY_OF_MONTH), 2, '0');
        // year notation:
        //     yearMax = 100, yearDigits = 2 mean YY
        //     yearMax = 10000, yearDigits = 4 mean YYYY
        appendRight(date.get(Calendar.YEAR) % yearMax, yearDigits, '0');
        appendRight(date.get(Calendar.HOUR_OF_DAY), 2, '0');
        appendRight(date.get(Calendar.MINUTE), 2, '0');
    }


    /**
     * bin6 selects the compact cs encoding, which only the V2000 writer uses.
     */
    private void appendCtab(Molecule mol, String format, AttachmentConverter attachmentConverter)
    throws MolExportException {
        boolean bin6 =
            format.equals("csmol") ||
            format.equals("cssdf") ||
            format.equals("csrdf") ||
            format.equals("csrgf") ||
            format.equals("csrxn");

        // calculate counts of atoms and bonds (needed for mol header)
        int na = mol.getAtomCount();
        int nb = mol.getBondCount();
        // Unless the b option fixed it, the shared xyzScale is recomputed for every table: 15/28
        // for a 2D V2000 table, 1.0 otherwise, so an x of 28 is written as 15. getSDDData and the
        // V3000 bracket writer read the value left here.
        if (!xyzScaleSet) {
            xyzScale = (getMolfileVersion() < 3 && mol.getDim() == 2) ? 15.0/28.0 : 1.0;
        }
        if (getMolfileVersion() == 3) {
            // A V3000 file keeps a fixed placeholder counts line marked V3000; the real counts go
            // into the CTAB block.
            stringBuffer.append("  0  0  0     0  0            999 V3000\n");
            appendCtabV3(mol, na, nb, xyzScale, false, attachmentConverter);
            // V3000 R-group blocks follow the root table inside the same molecule, before M END.
            if (mol instanceof RgMolecule) {
                appendRgroupBlockV3((RgMolecule)mol, xyzScale, true, attachmentConverter);
            }
        } else {
            appendCtabV2(mol, na, nb, xyzScale, bin6, attachmentConverter);
        }
        appendMEnd(mol);
    }


    /**
     * Writes a V2000 connection table in three phases. A counting pass sizes the per-feature index
     * arrays; the atom pass writes atom lines and fills those arrays; then the bond block and the
     * M property lines follow. The counting and filling conditions must stay identical, or the
     * arrays overflow or keep unfilled entries.
     */
    private void appendCtabV2(Molecule mol, int na, int nb, double xyzCoordScale,
                              boolean bin6, AttachmentConverter attachmentConverter)
    throws MolExportException {
        StringBuffer s = stringBuffer;

        int nl = 0;
        int nc = 0;
        int nrad = 0;
        int niso = 0;
        int nsma = 0;
        int nrgp = 0;
        ArrayList<MolAtom> atomList = attachmentConverter.getAtomListForSimpleAttachment();
        int napo = atomList.size();
        int nlin = 0;
        int nsub = 0;
        int nrbc = 0;
        int nuns = 0;

        // grep atoms
        for (int i = 0; i < na; i++) {
            MolAtom a = mol.getAtom(i);
            int atno = a.getAtno();
            // An atom with atomic number zero stops the export before the counts line is written.
            if(atno == 0) {
                throw new MolExportException("Cannot export atom with atomic number zero.");
            }
            // Atoms numbered 128 and 129 carry element lists. Their count goes into the counts
            // line and decides how many ALS records follow.
            if (atno == 128 || atno == 129) {
                nl++;
            }
            if (a.getCharge() != 0) {
                nc++;
            }
            if (a.getRadical() != 0) {
                nrad++;
            }
            // A mass number shown through a special isotope symbol is written in the symbol column
            // instead of on an ISO line.
            if (a.getMassno() != 0 && !a.isSpecIsotopeSymbolUsed()) {
                niso++;
            }
            if(hasSMARTSOnlyProps(a)) {
                nsma++;
            }
            if (atno == 134) {
                int rgid = a.getRgroup();
                // Only R-group ids from 1 to 999 get RGP entries.
                if (rgid > 0 && rgid < 1000) {
                    nrgp++;
                }
            }
            if (a.isLinkNode()) {
                nlin++;
            }
            if(a.getQPropAsInt("s") != -1) {
                nsub++;
            }
            if(a.getQPropAsInt("rb") != -1) {
                nrbc++;
            }
            if(a.getQPropAsInt("u") != -1) {
                nuns++;
            }
        }
        
        // Bonds whose stereo2 field has the 0x100 bit set are listed later on an MRV CTU line.
        int  nCTorU = 0;
        for(int i=0; i<nb; i++) {
            MolBond b = mol.getBond(i);
            int f = b.getFlags();
            int stereo2 = f & 0x1c0;
            if ((stereo2 & 0x100) != 0) {
                nCTorU++;
            }
        }

        // make lists of atoms for specific features
        int[] cA = new int[nc];      // charge
        int[] radA = new int[nrad];  // radical
        int[] isoA = new int[niso];  // isotope
        int[] rgpA = new int[nrgp];  // rgroup
        int[] rgpN = new int[nrgp];  // rgroup
        int[] subA = new int[nsub];  // substitution count
        int[] rbcA = new int[nrbc];  // ring bond count
        int[] unsA = new int[nuns];  // unsaturated atoms
        // These arrays stay null when their count is zero. They are indexed only under the same
        // conditions that produced a non-zero count.
        int[] linA = (nlin == 0) ? null : new int[nlin];  // link node atoms
        int[] smaA = (nsma == 0) ? null : new int[nsma];  // atoms with SMARTS-only props
        int[] ctuA = (nCTorU == 0) ? null : new int[nCTorU]; // bonds with unspecified cis/trans
        int[] apoA = (napo == 0) ? null : new int[napo];  // apo atoms
        int irgp = 0;
        int maxRgp = 0;

        // write counts line
        appendRight(na, 3);
        appendRight(nb, 3);
        appendRight(nl, 3);
        s.append("  0  ");
        s.append((mol.isAbsStereo()) ? '1' : '0');
        s.append("  0            999 V2000\n");

        // write atoms block
        nuns = 0; nsub = 0; nrbc = 0;
        nlin = 0; napo = 0; nsma = 0; irgp = 0;
        niso = nrad = nc = 0;
        for (int i = 0; i < na; i++) {
            MolAtom a = mol.getAtom(i);
            int chg = a.getCharge();
            int para = mol.getLocalParity(i);
            int v = a.getValenceProp();
            int aamap = a.getAtomMap();
            int rxnstereo = a.getReactionStereo();
            int massno = a.getMassno();
            int atno = a.getAtno();
            boolean stereoCare = a.getStereoCare();

            boolean specH = isImplicitHcountImportant(a);
            // An atom line uses compact form only in cs formats, and only when no field the short
            // form cannot hold is set: no valence property, no important implicit H count, no
            // stereo care box, no atom map, no reaction stereo, and an atomic number of at most
            // 109.
            mapp6 = bin6 &&
                    (v == -1) &&
                    !specH &&
                    !stereoCare &&
                    (aamap == 0) && (rxnstereo == 0) && atno <= 109;

            double z0 = a.getZ();

            // prepare charge atoms record
            if (chg != 0) {
                cA[nc++] = i;
            }
            // radicals
            if (a.getRadical() != 0) {
                radA[nrad++] = i;
            }
            // isotope atoms
            if (massno != 0 && !a.isSpecIsotopeSymbolUsed()) {
                isoA[niso++] = i;
            }
            // atoms with SMARTS-only props
            if(hasSMARTSOnlyProps(a)) {
                smaA[nsma++] = i;
            }
            // R-group atoms
            if (atno == 134) {
                int k = a.getRgroup();
                if (k > 0 && k < 1000) {
                    rgpA[irgp] = i;
                    if (k > maxRgp) {
                        maxRgp = k;
                    }
                    rgpN[irgp] = k;
                    irgp++;
                }
            }
            //apo atoms
            if (atomList.contains(a)) {
                apoA[napo++] = i;
            }
            // link atoms
            if (a.isLinkNode()) {
                linA[nlin++] = i;
            }
            // substitution, unsaturated and ring bond count
            if(a.getQPropAsInt("s") != -1) {
                subA[nsub++] = i;
            }
            if(a.getQPropAsInt("rb") != -1) {
                rbcA[nrbc++] = i;
            }
            if(a.getQPropAsInt("u") != -1) {
                unsA[nuns++] = i;
            }

            appendRight(xyzCoordScale * a.getX());
            appendRight(xyzCoordScale * a.getY());
            // A compact line holds x and y as four base-64 characters each, then z only if its
            // magnitude reaches 5e-5. Two characters follow, packing the atomic number in bits 0-6
            // and the parity shifted left by 7; atomic number 6 with parity 1 gives 6 | 128 = 134.
            if (mapp6) {
                double z = xyzCoordScale * z0;
                if (z < -5.e-5 || z > 5.e-5) {
                    appendRight(z);
                }
                int f = atno;
                f |= (mdlParity(para) << 7);
                // When a special isotope symbol is in use, MolfileUtil.codeHIsotopeMass folds the
                // mass into the packed value.
                if(a.isSpecIsotopeSymbolUsed()) {
                    f = MolfileUtil.codeHIsotopeMass(f, massno);
                }
                appendRight(f, 2);
                s.append('\n');
            } else {
                // The fixed-width line holds z, the symbol left-aligned in three columns, a mass
                // difference of 0, the charge code, the parity, the query H count, the stereo care
                // flag and the valence, then the atom map and reaction stereo.
                appendRight(xyzCoordScale * z0);
                s.append(' ');
                appendLeft(symbolOf(a), 3);
                s.append(" 0");
                // For example a charge of +1 is written as 3, and -2 as 6.
                appendRight(getV1charge(chg), 3);
                s.append("  ");
                s.append(mdlParity(para));
                int qhcount = a.getQPropAsInt("H");
                s.append("  ");
                // The query H count is written one higher, so an unset value (-1) gives 0 and H0
                // gives 1. Values of 9 or more write 0.
                s.append((qhcount < 9) ? qhcount + 1 : 0);
                s.append("  ");
                s.append((stereoCare) ? '1' : '0');
                // Valence column: a valence property of 0 is written as 15, a positive value as
                // itself, and no property (-1) as 0.
                appendRight((v == 0) ? 15 : ((v > 0) ? v : 0), 3);
                s.append("  0  0  0");
                appendRight(aamap, 3);
                appendRight(rxnstereo, 3);
                s.append("  0\n");
            }
        }

        // write bonds block
        nCTorU = 0;
        for (int i = 0; i < nb; i++) {
            MolBond b = mol.getBond(i);
            int flags = b.getFlags();
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            int j1 = mol.indexOf(a1);
            int j2 = mol.indexOf(a2);
            // Bond flag fields: type in the low four bits, stereo1 in 0x30, stereo2 in 0x1c0,
            // topology in 0xc00 and reaction center in 0xf000.
            int topology = flags & 0xc00;
            int rCenter = flags & 0xf000;
            int type = flags & 0xf;
            int stereo1 = flags & 0x30;
            int stereo2 = flags & 0x1c0;
            if ((stereo2 & 0x100) != 0) {
                ctuA[nCTorU++] = i;
            }
            // Bold sets stereo 1, but the stereo flags below take over. A double bond with both
            // 0xc0 bits becomes 3, and stereo1 values 16, 32 and 48 become 1, 6 and 4.
            int molstereo = 0;
            if(b.isBold()) {
                molstereo = 1; // bold
            }
            // Stereo information takes priority over bold
            if(type == 2) {
                int mask = 0xc0;
                if((stereo2&mask) == mask) {
                    molstereo = 3;
                }
            } else if(stereo1 == 16) {
                molstereo = 1;
            } else if(stereo1 == 32) {
                molstereo = 6;
            } else if(stereo1 == 48) {
                molstereo = 4;
            }

            // Compact form is used only for bonds without topology. Each atom index takes two
            // base-64 characters, and a third packs type | stereo << 3, so a single bond with
            // stereo 1 gives 9.
            mapp6 = (topology == 0) ? bin6 : false;
            int isize = (mapp6) ? 2 : 3;

            appendRight(j1 + 1, isize);
            appendRight(j2 + 1, isize);

            if (mapp6) {
                appendRight(type | (molstereo << 3), 1);
                s.append('\n');
            } else {
                s.append("  ");
                // Type 0 is written as 8.
                s.append((char) ((type == 0) ? '8' : ('0' + type)));
                s.append("  ");
                s.append((char) ('0' + molstereo));
                s.append("  0  ");
                // Topology 1024 is written as 1, and any other non-zero topology as 2.
                s.append((topology == 0) ? '0' : ((topology == 1024) ? '1' : '2'));
                // Reaction center codes: 20480 becomes -1, 4096 becomes 1, 24576 becomes 2, 8192
                // becomes 4, 12288 becomes 8, 16384 becomes 12, and any other value becomes 0.
                if(rCenter > 0) {
                    int rCenterFlag = flags & 0xf000;
                    if(rCenterFlag == 20480) {
                        s.append(" -1\n");
                    } else if(rCenterFlag == 4096) {
                        s.append("  1\n");
                    } else if(rCenterFlag == 24576) {
                        s.append("  2\n");
                    } else if(rCenterFlag == 8192) {
                        s.append("  4\n");
                    } else if(rCenterFlag == 12288) {
                        s.append("  8\n");
                    } else if(rCenterFlag == 16384) {
                        s.append(" 12\n");
                    } else {
                        s.append("  0\n");
                    }
                } else {
                    s.append("  0\n");
                }
            }
        }

        // atom list
        mapp6 = false;
        for (int i = 0; i < na; i++) {
            MolAtom a = mol.getAtom(i);
            int atno = a.getAtno();
            int[] list = a.getList();
            // Old-style atom list block: one line per list atom, F for 128 and T for 129, holding
            // at most the first five elements. The ALS lines further down carry the full list.
            if (list != null && list.length > 0) {
                if (atno == 128 || atno == 129) {
                    int count = list.length;
                    if (count > 5) {
                        count = 5;
                    }
                    appendRight(i + 1, 3);
                    s.append((atno == 128) ? " F" : " T");
                    appendRight(count, 5);
                    for (int j = 0; j < count; j++) {
                        appendRight(list[j], 4);
                    }
                    s.append('\n');
                }
            }
        }

        // atom aliases
        int l = -1;
        // An alias line is written for every atom with an alias, except pseudo atoms (136) whose
        // alias fits in three characters, because symbolOf already puts those in the symbol
        // column. Pseudo-atom aliases that are not special generic names are wrapped in single
        // quotes.
        for (int i = 0; i < na; i++) {
            MolAtom a = mol.getAtom(i);
            String aliasstr = convert2MDL(a.getAliasstr());
            if (aliasstr != null && aliasstr.length() != 0) {
                boolean pseudo = (a.getAtno() == 136);
                boolean beilstein = pseudo && MolfileUtil.isSpecBeilsteinGeneric(aliasstr);
                if (!pseudo || aliasstr.length() > 3 || beilstein) {
                    s.append("A  ");
                    appendRight(i + 1, 3);
                    s.append('\n');
                    if (pseudo && !beilstein) {
                        s.append('\'');
                    }
                    s.append(aliasstr);
                    if (pseudo && !beilstein) {
                        s.append('\'');
                    }
                    s.append('\n');
                }
            }
        }

        // Verbose labels
        for (int i = 0; i < na; i++) {
            MolAtom a = mol.getAtom(i);
            String valueString = a.getExtraLabel();
            // A non-empty extra label is written on a V line after the atom index.
            if (valueString != null && valueString.length() != 0 && valueString.length() > 0) {
                s.append("V  ");
                appendRight(i + 1, 3);
                s.append(" ");
                s.append(valueString);
                s.append('\n');
            }
        }

        // ALS (atom list) records
        for (int i = 0; i < nl; i++) {
            MolAtom a = null;
            int type = 0;
            // Advances l to the next atom numbered 128 or 129. Exactly nl such atoms exist, so the
            // scan stays inside the atom table.
            do {
                l++;
                a = mol.getAtom(l);
            } while ((type = a.getAtno()) != 128 && type != 129);

            s.append("M  ALS ");
            appendRight(l + 1, 3);
            int[] list = a.getList();
            appendRight((list != null) ? list.length : 0, 3);
            // F or T marks the list kind as in the old block. Each element symbol is left-aligned
            // in four columns.
            s.append((type == 128) ? " F " : " T ");

            if (list != null) {
                for (int j = 0; j < list.length; j++) {
                    appendLeft(MolAtom.symbolOf(list[j]), 4);
                }
            }
            s.append('\n');
        }

        // charge
        if (nc != 0) {
            // Property lines hold at most eight entries, so 19 charged atoms give lines of 8, 8
            // and 3.
            int count = 0;
            while (count < nc) {
                int n = ((nc - count) < 8) ? (nc - count) : 8;
                if (n == 0) {
                    n = 8;
                }
                s.append("M  CHG");
                appendRight(n, 3);
                for (int i = 0; i < n; i++) {
                    appendRight(cA[count] + 1, 4);
                    // CHG lines carry the actual charge, not the old-style column code.
                    appendRight(mol.getAtom(cA[count]).getCharge(), 4);
                    count++;
                }
                s.append('\n');
            }
        }

        // radicals
        if (nrad != 0) {
            int count = 0;
            while (count < nrad) {
                int n = ((nrad - count) < 8) ? (nrad - count) : 8;
                if (n == 0) {
                    n = 8;
                }
                s.append("M  RAD");
                appendRight(n, 3);
                for (int i = 0; i < n; i++) {
                    appendRight(radA[count] + 1, 4);
                    MolAtom a = mol.getAtom(radA[count]);
                    // convertRadical translates the radical code into the molfile code.
                    int r = convertRadical(a.getRadical());
                    appendRight(r, 4);
                    count++;
                }
                s.append('\n');
            }
        }

        // isotopes
        if (niso != 0) {
            int count = 0;
            while (count < niso) {
                int n = ((niso - count) < 8) ? (niso - count) : 8;
                if (n == 0) {
                    n = 8;
                }
                s.append("M  ISO");
                appendRight(n, 3);
                for (int i = 0; i < n; i++) {
                    appendRight(isoA[count] + 1, 4);
                    appendRight(mol.getAtom(isoA[count]).getMassno(), 4);
                    count++;
                }
                s.append('\n');
            }
        }

        // appendRlogicLines writes LOG lines only when this table is the root of an RgMolecule.
        appendRlogicLines(mol);

        // RGROUPS
        if (nrgp != 0) {
            int count = 0;
            while (count < nrgp) {
                int n = ((nrgp - count) < 8) ? (nrgp - count) : 8;
                if (n == 0) {
                    n = 8;
                }
                s.append("M  RGP");
                appendRight(n, 3);
                for (int i = 0; i < n; i++) {
                    appendRight(rgpA[count] + 1, 4);
                    int k = rgpN[count];
                    if (k < 0) {
                        k = maxRgp - k;
                    }
                    appendRight(k, 4);
                    count++;
                }
                s.append('\n');
            }
        }

        // APO
        if (napo != 0) {
            // All attachment point atoms share one APO line, each with its order value from the
            // AttachmentConverter.
            s.append("M  APO");
            appendRight(napo, 3);
            for(int i = 0; i < napo; i++) {
                int k = apoA[i];
                appendRight(k+1, 4);
                appendRight(attachmentConverter.getOrderValue(mol.getAtom(k)), 4);
            }
            s.append('\n');
        }

        // LIN
        if (nlin != 0) {
            int count = 0;
            while (count < nlin) {
                // Link nodes fit four per line. Each entry holds the atom, its maximum repetitions
                // and its two outer neighbour indices sorted ascending; a missing neighbour is -1
                // and is written as 0.
                int n = ((nlin - count) < 4) ? (nlin - count) : 4;
                if (n == 0) {
                    n = 4;
                }
                s.append("M  LIN");
                appendRight(n, 3);
                for (int i = 0; i < n; i++) {
                    appendRight(linA[count] + 1, 4);
                    MolAtom a = mol.getAtom(linA[count]);
                    appendRight(a.getMaxRepetitions(), 4);
                    int out1 = a.getLinkNodeOuterAtom(0);
                    int out2 = a.getLinkNodeOuterAtom(1);
                    int i1 = -1;
                    if(out1 != -1 && out1 < a.getBondCount()) {
                        i1 = mol.indexOf(a.getLigand(out1));
                    }
                    int i2 = -1;
                    if(out2 != -1 && out2 < a.getBondCount()) {
                        i2 = mol.indexOf(a.getLigand(out2));
                    }
                    if(i1 > i2) {
                        int tmp = i1;
                        i1 = i2;
                        i2 = tmp;
                    }
                    appendRight(i1 + 1, 4);
                    appendRight(i2 + 1, 4);
                    count++;
                }
                s.append('\n');
            }
        }

        // MRV substitution
        if (nsub != 0) {
            int count = 0;
            while (count < nsub) {
                int n = ((nsub - count) < 8) ? (nsub - count) : 8;
                if (n == 0) {
                    n = 8;
                }
                s.append("M  SUB");
                appendRight(n, 3);
                for (int i = 0; i < n; i++) {
                    appendRight(subA[count] + 1, 4);
                    // A stored substitution count of 0 is written as -1; other values are written
                    // as stored.
                    int v = mol.getAtom(subA[count]).getQPropAsInt("s");
                    if(v == 0) {
                        v = -1;
                    }
                    appendRight(v, 4);
                    count++;
                }
                s.append('\n');
            }
        }

        // MRV ring bond count
        if (nrbc != 0) {
            int count = 0;
            while (count < nrbc) {
                int n = ((nrbc - count) < 8) ? (nrbc - count) : 8;
                if (n == 0) {
                    n = 8;
                }
                s.append("M  RBC");
                appendRight(n, 3);
                for (int i = 0; i < n; i++) {
                    appendRight(rbcA[count] + 1, 4);
                    // Stored 0 is written as -1, the same mapping as on the SUB lines.
                    int v = mol.getAtom(rbcA[count]).getQPropAsInt("rb");
                    if(v == 0) {
                        v = -1;
                    }
                    appendRight(v, 4);
                    count++;
                }
                s.append('\n');
            }
        }

        // MRV unsaturated atoms
        if (nuns != 0) {
            int count = 0;
            while (count < nuns) {
                int n = ((nuns - count) < 8) ? (nuns - count) : 8;
                if (n == 0) {
                    n = 8;
                }
                s.append("M  UNS");
                appendRight(n, 3);
                for (int i = 0; i < n; i++) {
                    appendRight(unsA[count] + 1, 4);
                    appendRight(mol.getAtom(unsA[count]).getQPropAsInt("u"), 4);
                    count++;
                }
                s.append('\n');
            }
        }

        // Sgroup
        int nsg = mol.getSgroupCount();
        List<Integer> pcsgroups = null;
        // STY lines give each Sgroup its 1-based index and type name, and every Sgroup in the
        // molecule is listed. Child and parent index pairs are collected along the way for the SPL
        // lines.
        if (nsg != 0) {
            int count = 0;
            while (count < nsg) {
                int n = ((nsg - count) < 8) ? (nsg - count) : 8;
                if (n == 0) {
                    n = 8;
                }
                s.append("M  STY");
                appendRight(n, 3);
                for (int i = 0; i < n; i++) {
                    Sgroup sg = mol.getSgroup(count);
                    appendRight(count + 1, 4);
                    s.append(' ');
                    int type = sg.getType();
                    s.append(MolfileUtil.SGROUP_TYPENAMES[type]);
                    // collect parent-child pairs for the SPL lines
                    Sgroup psg = sg.getParentSgroup();
                    if (psg != null) {
                        if (pcsgroups == null) {
                            pcsgroups = new ArrayList<Integer>();
                        }
                        pcsgroups.add(new Integer(count));
                        pcsgroups.add(new Integer(mol.indexOf(psg)));
                    }
                    count++;
                }
                s.append('\n');
            }
        }
        // pcsgroups is a flat list of (child, parent) pairs. Each SPL entry writes both indices
        // 1-based, eight pairs per line.
        if (pcsgroups != null) {
            int j = 0;
            for (int nspl = pcsgroups.size() / 2; j < nspl;) {
                int n = ((nspl - j) < 8) ? (nspl - j) : 8;
                if (n == 0) {
                    n = 8;
                }
                s.append("M  SPL");
                appendRight(n, 3);
                for (int i = 0; i < n; i++) {
                    int k1 = pcsgroups.get(2 * j).intValue();
                    int k2 = pcsgroups.get(2 * j + 1).intValue();
                    appendRight(k1 + 1, 4);
                    appendRight(k2 + 1, 4);
                    j++;
                }
                s.append('\n');
            }
        }

        // ordered component sgroups (BeldeTia feature, uses the SNC M-line)
        // count from 1
        int nfsg = mol.countOrderedComponentSgroups();
        int nsgs = mol.getSgroupCount();
        // Writes ordered component Sgroups, eight per line. Each order number is the subscript
        // without its first character, parsed as an integer.
        if(nfsg != 0) {
            int count = 0;
            int componentCount = 0;
            while (count < nsgs && componentCount < nfsg) {
                int n = ((nfsg - componentCount) < 8) ? (nfsg - componentCount) : 8;
                if (n == 0) {
                    n = 8;
                }
                s.append("M  SNC");
                appendRight(n, 3);
                for (int i = 0; i < n; i++) {
                    // Advances count to the next ordered component Sgroup. This relies on nfsg
                    // matching the number of such Sgroups in the list.
                    for(;!mol.getSgroup(count).isOrderedComponentSgroup(); count++);
                    Sgroup sg = mol.getSgroup(count);
                    appendRight(count + 1, 4);
                    int order = Integer.parseInt(sg.getSubscript().substring(1));
                    appendRight(order, 4);
                    componentCount++;
                    count++;
                }
                s.append('\n');
            }
        }

        // SGroup special subtypes
        ArrayList<Integer> list = getSpecialTypeSgroups(mol);
        int size = list.size();
        // SBT marks, with the value 1, each Sgroup whose first bracket has type 0.
        if (size != 0) {
            s.append("M  SBT");
            appendRight(size, 3);
            for(int i=0; i<size; i++) {
                appendRight(list.get(i).intValue()+1, 4);
                appendRight(1, 4);
            }
            s.append('\n');
        }

        // sgroup properties
        for (int i = 1; i <= nsg; i++) {
            // Per-Sgroup lines use the same 1-based index i as the STY lines.
            Sgroup sg = mol.getSgroup(i - 1);
            int type = sg.getType();

            // SGroup subtype
            int subtype = sg.getSubType();
            // The subtype and connectivity codes index the static name tables.
            if(subtype != 0) {
                s.append("M  SST  1");
                appendRight(i, 4);
                s.append(' ');
                s.append(SGROUP_SUBTYPES[subtype]);
                s.append('\n');
            }

            // Sgroup connectivity
            int scn = sg.getConnectivity();
            if(scn != 0) {
                s.append("M  SCN  1");
                appendRight(i, 4);
                s.append(' ');
                s.append(SGROUP_CONNECTIVITIES[scn]);
                s.append(" \n");
            }

            // SAL
            int n = sg.getAtomCount();
            // Atom lists are split fifteen per line. For 32 atoms, j = 0 and j = 15 give 15 each,
            // and j = 30 gives 2.
            for (int j = 0; j < n; j += 15) {
                int m = ((j < (n - 15)) ? 15 : (n - j));
                s.append("M  SAL");
                appendRight(i, 4);
                appendRight(m, 3);
                m += j;
                for (int k = j; k < m; k++) {
                    appendRight(mol.indexOf(sg.getAtom(k)) + 1, 4);
                }
                s.append('\n');
            }

            // SPA
            if (sg instanceof MultipleSgroup) {
                // Multiple Sgroups also list their repeating unit atoms on SPA lines.
                MultipleSgroup mulsg = (MultipleSgroup) sg;
                n = mulsg.getRepeatingUnitAtomCount();
                for (int j = 0; j < n; j += 15) {
                    int m = ((j < (n - 15)) ? 15 : (n - j));
                    s.append("M  SPA");
                    appendRight(i, 4);
                    appendRight(m, 3);
                    m += j;
                    for (int k = j; k < m; k++) {
                        MolAtom a = mulsg.getRepeatingUnitAtom(k);
                        appendRight(mol.indexOf(a) + 1, 4);
                    }
                    s.append('\n');
                }
            }

            // SDI
            if (type != 0 && type != 10 &&
                    sg.hasBrackets() && sg.getBracketCount() == 0) {
                // When no brackets are stored, they are computed from geometry. Rows are read in
                // reverse order, and only x and y of both ends are written, four values per SDI
                // line.
                double[][] coords = GeomUtil.getBracketCoords(sg);
                for (int j = 0; j < coords.length; j++) {
                    s.append("M  SDI");
                    appendRight(i, 4);
                    appendRight(4, 3);
                    for (int k = 0; k < 6; k++) {
                        if (k % 3 != 2) { // not z coordinate
                            appendRight(xyzCoordScale * coords[1 - j][k]);
                        }
                    }
                    s.append('\n');
                }
            }
            // Stored brackets go through getCoords and are written in stored order.
            if(sg.getBracketCount() != 0) {
                double[][] coords = getCoords(sg);
                for (int j = 0; j < coords.length; j++) {
                    s.append("M  SDI");
                    appendRight(i, 4);
                    appendRight(4, 3);
                    for (int k = 0; k < 6; k++) {
                        if (!(k%3 == 2)) { // not z coordinate
                            appendRight(xyzCoordScale * coords[j][k]);
                        }
                    }
                    s.append('\n');
                }
            }

            // CRS lists the bonds from getBondConnectionInfo, fifteen per line.
            if(sg instanceof RepeatingUnitSgroup) {
                MolBond[] sgbonds = ((RepeatingUnitSgroup)sg).getBondConnectionInfo();
                if(sgbonds != null) {
                    for(int j=0; j<sgbonds.length; j+=15) {
                        int m = ((j < (sgbonds.length - 15)) ? 15 : (sgbonds.length - j));
                        s.append("M  CRS");
                        appendRight(i, 4);
                        appendRight(m, 3);
                        m += j;
                        for(int k=j; k<m; k++) {
                            appendRight(mol.indexOf(sgbonds[k]) + 1, 4);
                        }
                        s.append('\n');
                    }
                }
            }

            // SBL
            if (type == 0 || type == 1 ||
                    (sg instanceof RepeatingUnitSgroup)) {
                // Crossing bonds are listed for types 0 and 1 and for repeating units, fifteen per
                // line.
                MolBond[] sgbonds = sg.findCrossingBonds();
                for (int j = 0; j < sgbonds.length; j += 15) {
                    int m = ((j < (sgbonds.length - 15)) ? 15 : (sgbonds.length - j));
                    s.append("M  SBL");
                    appendRight(i, 4);
                    appendRight(m, 3);
                    m += j;
                    for (int k = j; k < m; k++) {
                        MolBond b = sgbonds[k];
                        appendRight(mol.indexOf(b) + 1, 4);
                    }
                    s.append('\n');
                }
            }

            // SMT
            if (type == 0 ||
                    (sg instanceof RepeatingUnitSgroup) || type == 12) {
                // long subscripts are not split into several lines
                String name;
                // Generated leaving groups lose their marker, so "OH|CXN_LGRP" becomes OH. Other
                // type 0 labels are normalized through convert2MDL, and other types are written as
                // stored. An empty name writes no SMT line.
                if (type == 0 && isPossibleLeavingGroup(sg)) {
                    name = sg.getSubscript().substring(0, sg.getSubscript().indexOf("|"));
                } else {
                   name = (type == 0) ?
                        convert2MDL(sg.getSubscript()) : sg.getSubscript();
                }
                if (name.length() != 0) {
                    s.append("M  SMT");
                    appendRight(i, 4);
                    s.append(' ');
                    s.append(name);
                    s.append('\n');
                }
            }

            // SMT with multiplier value
            if (type == 1) {
                // For multiple Sgroups the SMT line carries the multiplier.
                s.append("M  SMT");
                appendRight(i, 4);
                s.append(' ');
                s.append(((MultipleSgroup)sg).getMultiplier());
                s.append('\n');
            }

            // SAP
            if (type == 0) {
                List<AttachmentPoint> attachmentPoints =
                    ((SuperatomSgroup)sg).getAttachmentPoints();
                // Attachment points are written six per SAP line. count is one more than size / 6,
                // so exactly 6 points give an empty second slice, which the size check skips.
                int count = attachmentPoints.size() / 6 + 1;
                for(int k = 0; k < count; k++) {
                    int begin = k*6;
                    int end = (begin + 6 > attachmentPoints.size()) ? attachmentPoints.size() : begin+6;
                    List<AttachmentPoint> part = attachmentPoints.subList(begin, end);
                    if(part.size() != 0) {
                        appendSAPV2(s, i, part, mol);
                    }
                }
                // Adds the class line for leaving groups, amino acids, DNA and RNA.
                appendSCL(s, i, sg);

            }

            // data Sgroup
            if (type == 10) {
                appendDataSgroupV2(sg, i);
            }

            // SDS
            if (sg.getXState() == 1 && sg instanceof Expandable) {
                // An Sgroup that is expanded, with state 1, gets SDS EXP, except a generated
                // leaving group.
                if (((Expandable) sg).isExpanded() && !isPossibleLeavingGroup(sg)) {
                    s.append("M  SDS EXP  1");
                    appendRight(i, 4);
                    s.append('\n');
                }
            }
        }

        // Each atom flagged by hasSMARTSOnlyProps gets an MRV SMA line with the symbol text
        // returned by getAtomSymbol.
        for (int i = 0; i < nsma; i++) {
            s.append("M  MRV SMA");
            int k = smaA[i];
            appendRight(k + 1, 4);
            s.append(' ');
            MolAtom a = mol.getAtom(k);
            s.append(a.getAtomSymbol(33, -1, null, null));
            s.append('\n');
        }

        // All bonds collected in ctuA share one MRV CTU line, which is not split.
        if(nCTorU != 0) {
            s.append("M  MRV CTU");
            appendRight(nCTorU, 3);
            for(int i = 0; i < nCTorU; i++) {
                appendRight(ctuA[i] + 1, 4);
            }
            s.append('\n');
        }
    }

    // appends the SCL class line (LGRP, XLINKAA, AA, DNA or RNA) of a superatom Sgroup
    private void appendSCL(StringBuffer s, int i, Sgroup sg) {
        SuperatomSgroup sasg = (SuperatomSgroup) sg;
        // Class order: leaving group, then amino acid (AA or XLINKAA), then DNA and then RNA as
        // decided by ResidueRecognizer. Other superatoms get no SCL line.
        if (isPossibleLeavingGroup(sg)) {
            s.append("M  SCL");
            appendRight(i, 4);
            s.append(' ');
            s.append("LGRP");
            s.append('\n');
        } else if (sasg instanceof AminoAcidSgroup) {
            int apCount = sasg.getAttachmentPointCount();
            // An amino acid counts as cross-linked when it has at least three attachment points
            // and getAttachmentPoint(3) is bonded to an atom whose parent Sgroup is not a
            // generated leaving group.
            if (apCount >= 3 && !sasg.getAttachmentPoint(3).isFree()
                    && !isPossibleLeavingGroup(sasg.getAttachmentPoint(3).getBond().getOtherAtom(sasg.getAttachmentPoint(3).getAtom()).getAttachParentSgroup())) {
                s.append("M  SCL");
                appendRight(i, 4);
                s.append(' ');
                s.append("XLINKAA");
                s.append('\n');
            } else {
                s.append("M  SCL");
                appendRight(i, 4);
                s.append(' ');
                s.append("AA");
                s.append('\n');
            }
        } else if (ResidueRecognizer.isDNA(sasg)) {
            s.append("M  SCL");
            appendRight(i, 4);
            s.append(' ');
            s.append("DNA");
            s.append('\n');
        } else if (ResidueRecognizer.isRNA(sasg)) {
            s.append("M  SCL");
            appendRight(i, 4);
            s.append(' ');
            s.append("RNA");
            s.append('\n');
        }
    }


    /**
     * Generated leaving groups are recognized only by the |CXN_LGRP marker in the subscript. A
     * null Sgroup or subscript counts as no leaving group.
     */
    private boolean isPossibleLeavingGroup(Sgroup sg) {
        if (sg != null && sg.getSubscript() != null) {
            return sg.getSubscript().contains("|CXN_LGRP");
        }
        return false;
    }


    /**
     * Writes one SAP line for the given slice: the atom index, the partner atom across the bond (0
     * when the point is free), and the order. For amino acids, orders 1, 2 and 3 are written as
     * Al, Br and Cx. sgroupIndex is 1-based, hence the -1 when the Sgroup is looked up.
     */
    private void appendSAPV2(StringBuffer s, int sgroupIndex,
            List<AttachmentPoint> attachmentPoints, Molecule mol) {
        if(isPossibleLeavingGroup(mol.getSgroup(sgroupIndex-1))) {//do not export attachment points for generated leaving groups
            return;
        }
        s.append("M  SAP");
        appendRight(sgroupIndex, 4);
        appendRight(attachmentPoints.size(), 3);
        for(int i = 0; i < attachmentPoints.size(); i++) {
            AttachmentPoint ap = attachmentPoints.get(i);
            appendRight(mol.indexOf(ap.getAtom())+1, 4);
            if(ap.getBond() == null) {
                appendRight(0, 4);
            } else {
                appendRight(mol.indexOf(ap.getBond().getOtherAtom(ap.getAtom()))+1, 4);
            }
            if (mol.getSgroup(sgroupIndex - 1) instanceof AminoAcidSgroup) {
                int order = ap.getOrder();
                switch (order) {
                    case 1:
                        s.append(" Al");
                        break;
                    case 2:
                        s.append(" Br");
                        break;
                    case 3:
                        s.append(" Cx");
                        break;
                    default:
                        appendRight(order, 3);
                }
            } else {
                appendRight(ap.getOrder(), 3);
            }
        }
        s.append('\n');
    }



    /**
     * Parities 0, 1 and 2 pass through unchanged; every other value becomes 3.
     */
    private static int mdlParity(int p) {
        return (p == 0) ? 0 : ((p == 1) ? 1 : ((p == 2) ? 2 : 3));
    }

    /**
     * Returns one row of nine doubles per bracket side: start x, y, z, end x, y, z and three
     * zeros. With bracket orientation 4, each stored bracket gives a row from its point 0 to its
     * point 3. Otherwise the first bracket's two sides give the rows point 3 to 0 and point 1 to
     * 2. Without stored brackets, GeomUtil computes the rows from crossing bonds or child Sgroups.
     */
    private double[][] getCoords(Sgroup sg) {
        double[][] coords = (double[][])null;
        if(sg.getBracketCount() != 0) {
            ArrayList<MBracket> list = sg.getBrackets();
            if(list.get(0).getBracketOrientation() == 4) {
                coords = new double[sg.getBracketCount()][];
                for(int i=list.size()-1; i > -1; i--) {
                    coords[i] = fill(list.get(i).getPoint(0).getLocation(),
                        list.get(i).getPoint(3).getLocation());
                }
            } else {
                coords = new double[2][];
                coords[0] = fill(list.get(0).getPoint(3).getLocation(), list.get(0).getPoint(0).getLocation());
                coords[1] = fill(list.get(0).getPoint(1).getLocation(), list.get(0).getPoint(2).getLocation());
            }
        } else if(sg instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup sru = (RepeatingUnitSgroup)sg;
            MolBond[] bondList = sru.findCrossingBonds();
            if(bondList.length > 0) {
                if (sru.getHeadCrossingBonds() != null && sru.getTailCrossingBonds() != null) {
                    coords = GeomUtil.getBracketCoords(sru);
                } else {
                    coords = GeomUtil.getSimpleBracketCoords(sru);
                }
            } else {
                // no crossing bonds
                coords = GeomUtil.getBracketCoordsfromChildren(sru);
            }
        } else {
            coords = GeomUtil.getBracketCoordsfromChildren(sg);
        }
        return coords;
    }

    /**
     * Builds one bracket row from two points; the last three slots stay zero.
     */
    private double[] fill(DPoint3 start, DPoint3 end) {
        double[] coords = new double[9];
        coords[0] = start.x;
        coords[1] = start.y;
        coords[2] = start.z;
        coords[3] = end.x;
        coords[4] = end.y;
        coords[5] = end.z;
        coords[6] = 0.0;
        coords[7] = 0.0;
        coords[8] = 0.0;
        return coords;
    }


    /**
     * Writes SDT with fixed-width fields (name 30, type 2, units 20, query code 2, then the query
     * operator), then SDD with the display settings, an optional MRV SDD context line, and each
     * data line as SCD/SED lines.
     */
    private void appendDataSgroupV2(Sgroup sg, int sgroupNo) {
        DataSgroup dsg = (DataSgroup)sg;
        StringBuffer s = stringBuffer;

        // append header (SDT, SDD lines)
        s.append("M  SDT");
        appendRight(sgroupNo, 4);
        s.append(' ');
        appendLeft(dsg.getFieldName(), 30);
        String typeS = "  ";
        // Field types 1, 2 and 3 are written as F, N and T; any other type leaves two blanks.
        if(dsg.getFieldType() == 1) {
            typeS = "F ";
        } else if(dsg.getFieldType() == 2) {
            typeS = "N ";
        } else if(dsg.getFieldType() == 3) {
            typeS = "T ";
        }
        appendLeft(typeS, 2);
        appendLeft(dsg.getUnits(), 20);
        appendLeft(dsg.getQueryCode(), 2);
        s.append((dsg.getQueryOp() == null) ? "" : dsg.getQueryOp());
        s.append("\n");

        s.append("M  SDD");
        appendRight(sgroupNo, 4);
        s.append(' ');
        String sddData = getSDDData(dsg);
        s.append(sddData);
        s.append("  \n");
        // BeldeTia extension
        if(dsg.getContextId() != -1) {
            s.append("M  MRV SDD");
            appendRight(sgroupNo, 4);
            appendRight(dsg.getContextId(), 3);
            s.append("\n");
        }
        for(int i = 0; i < dsg.getDataLineCount(); i++) {
            appendDataSgroupLineV2(dsg.getDataLine(i), s, sgroupNo);
        }
    }


    /**
     * Splits a data line into 69-character SCD pieces and ends it with SED, so 150 characters give
     * SCD 69, SCD 69 and SED 12. An empty line still produces one SED line.
     */
    private void appendDataSgroupLineV2(String line, StringBuffer s, int sgroupNo) {
        while(line.length() > 69) {
            s.append("M  SCD");
            appendRight(sgroupNo, 4);
            s.append(' ');
            s.append(line.substring(0, 69));
            s.append('\n');
            line = line.substring(69);
        }
        s.append("M  SED");
        appendRight(sgroupNo, 4);
        s.append(' ');
        s.append(line);
        s.append('\n');
    }


    /**
     * Old-style charge column: charges from -3 to 3 map to 4 - chg, so +1 gives 3 and -1 gives 5.
     * Zero and larger charges give 0 and appear only on CHG lines.
     */
    private int getV1charge(int chg) {
        if (chg == 0) {
            return 0;
        }
        if (chg >= -3 && chg <= 3) {
            return 4 - chg;
        }
        return 0;
    }

    /**
     * Counts pseudo atoms whose alias is a special generic name. The V3000 writer emits each one
     * as an extra SUP Sgroup, so this count is added to the Sgroup count.
     */
    private static int countSpecBeilsteinSgroup(MoleculeGraph m) {
        int n = 0;
        int na = m.getAtomCount();
        for (int i = 0; i < na; i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 136 &&
                    MolfileUtil.isSpecBeilsteinGeneric(a.getAliasstr())) {
                n++;
            }
        }
        return n;
    }

    /**
     * Writes one V3000 CTAB: counts, atom lines with their key=value fields, bonds, link nodes,
     * Sgroups and stereo collections. appendV3field and appendV3list rely on lineStartIndex being
     * set at the start of each line.
     */
    private void appendCtabV3(Molecule mol, int na, int nb, double xyzCoordsScale, boolean inRgroupBlock, AttachmentConverter attachmentConverter)
            throws MolExportException {
        StringBuffer s = stringBuffer;
        StringBuffer stmp = new StringBuffer();

        s.append("M  V30 BEGIN CTAB\nM  V30 COUNTS ");
        s.append(na);
        s.append(' ');
        s.append(nb);
        s.append(' ');

        int nbeilsteinsg = countSpecBeilsteinSgroup(mol);
        // Type 14 Sgroups are taken out of the count, matching appendV3Sgroup, which skips them in
        // V3000.
        int nsg = getSgroupCount(mol, inRgroupBlock);
        if(version3this) {
            for(Sgroup sg : mol.getSgroupArray()) {
                if(sg.getType() == 14) {
                    nsg--;
                }
            }
        }
        ArrayList<MolAtom> atomList = attachmentConverter.getAtomListForMultipleAttachment();
        // The counts are atoms, bonds, Sgroups including the generic-atom SUP groups, 0, and the
        // chiral flag.
        s.append(nsg + nbeilsteinsg);
        s.append(" 0 ");
        s.append((mol.isAbsStereo()) ? '1' : '0');
        s.append("\nM  V30 BEGIN ATOM\n");


        List<MolAtom> linA = null; // link atoms

        for (int i = 0; i < na; i++) {

            MolAtom a = mol.getAtom(i);
            int chg = a.getCharge();
            int aamap = a.getAtomMap();
            int atno = a.getAtno();
            if (atno == 0) {
                throw new MolExportException("Cannot export atom with atomic number zero.");
            }

            lineStartIndex = s.length();
            s.append("M  V30 ");
            s.append(i + 1);
            s.append(' ');

            // Symbol field: generic aliases are written as C; list atoms as [C,N] or "NOT [C,N]";
            // other pseudo atoms by their alias; atomic number 137 as * (a quoted blank outside
            // V3000); everything else by its element symbol.
            boolean beilstein =
                    atno == 136 &&
                            MolfileUtil.isSpecBeilsteinGeneric(a.getAliasstr());
            if (beilstein) {
                s.append("C");
            } else if (atno == 129 || atno == 128) {
                s.append((atno == 129) ? "\"NOT [" : "[");
                int[] list = a.getList();
                for(int j = 0; j < list.length; j++) {
                    if(j > 0) {
                        s.append(',');
                    }
                    String sym = MolAtom.symbolOf(list[j]);
                    s.append(sym);
                }
                s.append((atno == 129) ? "]\"" : "]");
            } else if(atno == 136) {
                s.append(a.getAliasstr());
            } else if(atno == 137) {
                if(version3this) {
                    s.append("*");
                } else {
                    s.append("\" \"");
                }
            } else {
                s.append(a.getSymbol());
            }
            s.append(' ');
            appendCoordV3(xyzCoordsScale * a.getX());
            s.append(' ');
            appendCoordV3(xyzCoordsScale * a.getY());
            s.append(' ');
            appendCoordV3(xyzCoordsScale * a.getZ());
            s.append(' ');
            // The atom map always follows the coordinates. The fields after it are written only
            // when set.
            s.append(aamap);
            // append A fields:
            if (chg != 0) {
                appendV3field("CHG", chg, stmp);
            }
            int rad = a.getRadical();
            if (rad != 0) {
                appendV3field("RAD", convertRadical(rad), stmp);
            }
            int para = mol.getLocalParity(i);
            if (para != 0) {
                appendV3field("CFG", mdlParity(para), stmp);
            }

            int mass = a.getMassno();
            if (mass != 0) {
                if (!a.isSpecIsotopeSymbolUsed()) {
                    appendV3field("MASS", mass, stmp);
                }
            }
            int val = a.getValenceProp();
            if (val != -1) {
                // A valence of 0 is written as VAL=-1.
                appendV3field("VAL", (val == 0) ? -1 : val, stmp);
            }
            int qhcount = a.getQPropAsInt("H");
            if ((qhcount != -1)) {
                // HCOUNT is one higher than the stored query value, so 0 becomes 1.
                appendV3field("HCOUNT", qhcount + 1, stmp);
            }
            if(a.getStereoCare()) {
                appendV3field("STBOX", 1, stmp);
            }
            int rxnstereo = a.getReactionStereo();
            if (rxnstereo != 0) {
                appendV3field("INVRET", rxnstereo, stmp);
            }
            int subst = a.getQPropAsInt("s");
            // SUBST and RBCNT write a stored 0 as -1 and omit the field when the value is -1
            // (unset).
            if (subst == 0) {
                appendV3field("SUBST", -1, stmp);
            } else if (subst != -1) { // if it is not undefined write it;
                appendV3field("SUBST", subst, stmp);
            }
            int unsat = a.getQPropAsInt("u");
            if(unsat != -1) {
                appendV3field("UNSAT", unsat, stmp);
            }
            int rbcnt = a.getQPropAsInt("rb");
            if ((rbcnt == 0)) {
                appendV3field("RBCNT", -1, stmp);
            } else if (rbcnt != -1) {
                appendV3field("RBCNT", rbcnt, stmp);
            }

            // Attachment point atoms get their ATTCHPT fields from the AttachmentConverter.
            if (atomList.contains(a)) {
                appendATTCHPT(attachmentConverter, stmp, a);
            }

            //write R# atom property
            if (a.getAtno() == 134) {
                // An atom with atomic number 134 lists its single R-group id as RGROUPS=(1 id).
                int[] data = new int[1];
                data[0] = a.getRgroup();
                appendV3list("RGROUPS", data, stmp);
            }

            // Link nodes are collected here and written after the bond block.
            if (a.isLinkNode()) {
                if (linA == null) {
                    linA = new ArrayList<MolAtom>();
                }
                linA.add(a);
            }
            s.append('\n');
        }
        s.append("M  V30 END ATOM\n");

        // write bonds block
        if (nb != 0) {
            appendBonds(mol, nb, s, stmp);
        }

        if (linA != null) {
            appendV3LinkNodes(mol, linA);
        }

        // sgroup block
        appendV3Sgroup(mol, stmp, inRgroupBlock, nbeilsteinsg);

        // collections
        appendV3Collection(mol, na, stmp);

        s.append("M  V30 END CTAB\n");
    }


    /**
     * Each bond line holds the index, the type, both 1-based atom indices, then the optional
     * fields.
     */
    private void appendBonds(Molecule mol, int bondCount,
                             StringBuffer s, StringBuffer stmp) {
        s.append("M  V30 BEGIN BOND\n");
        for (int i = 0; i < bondCount; i++) {
            lineStartIndex = s.length();
            s.append("M  V30 ");
            s.append(i + 1);
            s.append(' ');

            MolBond b = mol.getBond(i);
            int flags = b.getFlags();
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            int j1 = mol.indexOf(a1);
            int j2 = mol.indexOf(a2);
            int type = flags & 0xf;
            // Type 0 is written as 8, as in V2000.
            type = (type == 0) ? 8 : type ;
            s.append(Integer.toString(type));
            s.append(' ');
            s.append(j1+1);
            s.append(' ');
            s.append(j2+1);
            //check bond bold flag
            if(b.isBold()) {
                this.appendV3field("CFG", 1, stmp);
            }
            int stereo1 = flags & 0x30;
            int stereo2 = flags & 0x1c0;
            // stereo1 values 16, 32 and 48 map to CFG 1, 3 and 2 here; the V2000 codes are 1, 6
            // and 4. A double bond with stereo2 192 gets CFG 2.
            if(stereo1 != 0) {
                this.appendV3field("CFG",
                    (stereo1 == 16) ? 1 : (
                    (stereo1 == 32) ? 3 : 2), stmp);
            } else if(type == 2 && stereo2 == 192) { // crossed double bond
                this.appendV3field("CFG", 2, stmp);
            }
            // topology
            int topo = flags & 0xc00;
            if (topo != 0) {
                // TOPO=1 for topology 1024, and 2 for any other non-zero value.
                this.appendV3field("TOPO",
                    (topo == 1024) ? 1 : 2, stmp);
            }
            // RCENTER
            int rCenterFlag = flags & 0xf000;
            // Same reaction center mapping as in the V2000 block; codes outside the table are not
            // written.
            if(rCenterFlag != 0) {
                if(rCenterFlag == 20480) {
                    rCenterFlag = -1;
                } else if(rCenterFlag == 4096) {
                    rCenterFlag = 1;
                } else if(rCenterFlag == 24576) {
                    rCenterFlag = 2;
                } else if(rCenterFlag == 8192)	{
                    rCenterFlag = 4;
                } else if(rCenterFlag == 12288) {
                    rCenterFlag = 8;
                } else if(rCenterFlag == 16384) {
                    rCenterFlag = 12;
                } else {
                    rCenterFlag = 0;
                }
                if(rCenterFlag != 0) {
                    this.appendV3field("RXCTR", rCenterFlag, stmp);
                }
            }
            // Bit 0x200 writes STBOX=1 for the bond.
            if((flags & 0x200) != 0) {
                this.appendV3field("STBOX", 1, stmp);
            }

            // For type 9 and position-variation bonds, the end with atomic number 137 is taken as
            // the multicenter atom (a2 when a1 is not). If both ends qualify and a1 has no
            // multicenter Sgroup, a2 is tried. That Sgroup's atoms become ENDPTS=(n i1 i2 ...),
            // followed by ATTACH=ALL for type 9 or ANY otherwise; without such a Sgroup, neither
            // field is written.
            if (type == 9 ||
                b.isPositionVariation()) {
                MolAtom multicenter = null;
                MulticenterSgroup msg = null;
                if(a1.getAtno() == 137) {
                    multicenter = a1;
                } else {
                    multicenter = a2;
                }
                msg = mol.findContainingMulticenterSgroup(multicenter);
                if (msg == null &&
                    a1.getAtno() == 137 &&
                    a2.getAtno() == 137) {
                    multicenter = a2;
                    msg = mol.findContainingMulticenterSgroup(multicenter);
                }
                if(msg != null) {
                    String atoms = "(";
                    atoms += msg.getAtomCount() + " ";
                    for (int j = 0 ; j < msg.getAtomCount(); j++) {
                        if (j != 0) {
                            atoms += " ";
                        }
                        atoms += mol.indexOf(msg.getAtom(j)) + 1;
                    }
                    atoms += ")";
                    this.appendV3field("ENDPTS", atoms, stmp, false);
                    if (type == 9) {
                        this.appendV3field("ATTACH", "ALL", stmp, false);
                    } else {
                        this.appendV3field("ATTACH", "ANY", stmp, false);
                    }
                }
            }
            s.append('\n');
        }
        s.append("M  V30 END BOND\n");
    }

    /**
     * When orders 1 and 2 are both present they become a single ATTCHPT=-1, and each remaining
     * order gets its own field. So [1, 2, 3] gives ATTCHPT=-1 ATTCHPT=3.
     */
    private void appendATTCHPT(AttachmentConverter attachmentConverter, StringBuffer stmp, MolAtom a) {
        ArrayList<Integer> orderList = attachmentConverter.getOrderValues(a);
        if(orderList.contains(1) && orderList.contains(2)) {
            // remove with an int argument takes an index, so indexOf finds the element's position
            // first.
            orderList.remove(orderList.indexOf(1));
            orderList.remove(orderList.indexOf(2));
            appendV3field("ATTCHPT", -1, stmp);
        }
        for(int order : orderList) {
            appendV3field("ATTCHPT", order, stmp);
        }
    }


    /**
     * Writes LINKNODE min max n, then n pairs of (node, outer neighbour) with the neighbours
     * sorted ascending. Each missing neighbour lowers n by one.
     */
    private void appendV3LinkNodes(Molecule mol, List<MolAtom> linA) {
        StringBuffer s = stringBuffer;
        for(int i = 0; i < linA.size(); i++) {
            int i0;
            int i1;
            int i2;

            MolAtom a = linA.get(i);
            i0 = mol.indexOf(a);
            s.append("M  V30 LINKNODE ");
            s.append(a.getMinRepetitions());
            s.append(' ');
            s.append(a.getMaxRepetitions());
            s.append(' ');
            int out1 = a.getLinkNodeOuterAtom(0);
            int out2 = a.getLinkNodeOuterAtom(1);
            i1 = -1;
            if(out1 != -1 && out1 < a.getBondCount()) {
                i1 = mol.indexOf(a.getLigand(out1));
            }
            i2 = -1;
            if(out2 != -1 && out2 < a.getBondCount()) {
                i2 = mol.indexOf(a.getLigand(out2));
            }
            int n = ((i1 == -1) ? 0 : 1) + ((i2 == -1) ? 0 : 1);

            s.append(n);
            if(i1 > i2) {
                int tmp = i1;
                i1 = i2;
                i2 = tmp;
            }
            if(i1 != -1) {
                s.append(' ');
                s.append(i0+1);
                s.append(' ');
                s.append(i1+1);
            }
            if(i2 != -1) {
                s.append(' ');
                s.append(i0+1);
                s.append(' ');
                s.append(i2+1);
            }
            s.append('\n');
        }
    }


    /**
     * Inside an R-group block, either every Sgroup is written (the molecule's parent is an
     * RgMolecule) or none is. At top level, an RgMolecule skips Sgroups that belong to one of its
     * R-group members.
     */
    private boolean isSgroupToWrite(Molecule mol,
            Sgroup sg, boolean inRgroupBlock) {
        if(inRgroupBlock) {
            return mol.getParent() != null &&
                mol.getParent() instanceof RgMolecule;
        } else {
            if(!inRgroupBlock && mol instanceof RgMolecule) {
                RgMolecule rgm = (RgMolecule)mol;
                int j,m,i,n;
                m = rgm.getRgroupCount();
                for(j = 0; j < m; j++) {
                    n = rgm.getRgroupMemberCount(j);
                    for(i = 0; i < n; i++) {
                        Molecule mm = rgm.getRgroupMember(j, i);
                        if(mm.indexOf(sg) >= 0) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }


    /**
     * True when at least one Sgroup passes isSgroupToWrite, leaving out type 14 Sgroups in V3000.
     */
    private boolean findSgroupsToWrite(Molecule mol, boolean inRgroupBlock) {
        int nsg = mol.getSgroupCount();
        for(int i = 0; i < nsg; i++) {
            Sgroup sg = mol.getSgroup(i);
            if((!version3this || sg.getType() != 14) &&
                    isSgroupToWrite(mol, sg, inRgroupBlock)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Counts the Sgroups that pass isSgroupToWrite, including type 14 ones; appendCtabV3 subtracts
     * those itself.
     */
    private int getSgroupCount(Molecule mol, boolean inRgroupBlock) {
        int nsg = mol.getSgroupCount();
        int nsgw = 0;
        for(int i = 0; i < nsg; i++) {
            Sgroup sg = mol.getSgroup(i);
            if(isSgroupToWrite(mol, sg, inRgroupBlock)) {
                nsgw++;
            }
        }
        return nsgw;
    }


    /**
     * Writes the V3000 Sgroup block. Generic-alias atoms come first as SUP groups numbered 1 to
     * nbeilsteinsg, then the molecule's Sgroups are numbered after them. The block is skipped when
     * nothing would be written.
     */
    private void appendV3Sgroup(Molecule molecule, StringBuffer stmp,
            boolean inRgroupBlock, int nbeilsteinsg) {
        int i, j, n;
        int nsg;

        nsg = molecule.getSgroupCount();
        if(nbeilsteinsg == 0 &&
            !findSgroupsToWrite(molecule, inRgroupBlock)) {
            return;
        }
        if ((nsg + nbeilsteinsg) != 0) {
            StringBuffer s = stringBuffer;
            s.append("M  V30 BEGIN SGROUP\n");

            if (nbeilsteinsg != 0) {
                int l = 0;

                int na = molecule.getAtomCount();
                for (i = 0; i < na && l < nbeilsteinsg; i++) {
                    MolAtom a = molecule.getAtom(i);

                    if (a.getAtno() == 136 &&
                            MolfileUtil.isSpecBeilsteinGeneric(a.getAliasstr())) {
                        l++;
                        s.append("M  V30 ");
                        s.append(l);
                        s.append(" SUP 0 -\nM  V30 ATOMS=(1 ");
                        s.append(i + 1);
                        s.append(") -\nM  V30 LABEL=\"");
                        s.append(a.getAliasstr());
                        s.append("\"\n");
                    }
                }
            }

            // nsgCounter advances for every Sgroup not skipped as type 14, including those that
            // isSgroupToWrite filters out, so each number follows the Sgroup's place in the
            // molecule.
            int nsgCounter = 0;
            for (i = 1; i <= nsg; i++) {
                Sgroup sg = molecule.getSgroup(i - 1);
                if (version3this && sg.getType() == 14) {
                    continue;
                }
                nsgCounter++;
                if (!isSgroupToWrite(molecule, sg, inRgroupBlock)) {
                    continue;
                }

                int type = sg.getType();

                // Each Sgroup starts a new V3000 line, and its fields wrap through appendV3String.
                lineStartIndex = s.length();
                s.append("M  V30 ");
                s.append(nbeilsteinsg + nsgCounter);
                s.append(' ');
                s.append(MolfileUtil.SGROUP_TYPENAMES[type]);
                s.append(" 0");

                int[] data = new int[sg.getAtomCount()];
                for(j = 0; j < data.length; j++) {
                    data[j] = molecule.indexOf(sg.getAtom(j)) + 1;
                }
                appendV3list("ATOMS", data, stmp);

                //append attachment points
                if (type == 0 && !isPossibleLeavingGroup(sg)) {
                    // Generated leaving groups get no SAP fields.
                    for (AttachmentPoint ap : ((SuperatomSgroup) sg).getAttachmentPoints()) {
                            appendSAPV3(molecule, ap, stmp, sg instanceof AminoAcidSgroup);
                    }
                }
                // For multiple Sgroups, an attach value of 1 or 2 writes one SAP with that order,
                // and 3 writes both orders.
                if (type == 1) {
                    MolAtom[] atoms = sg.getAtomArray();
                    for (MolAtom atom : atoms) {
                        if (atom.getAttach() == 1 ||
                                atom.getAttach() == 2) {
                            appendMultipleSAPV3(molecule, molecule.indexOf(atom), atom.getAttach(), stmp);
                        } else if (atom.getAttach() == 3) {
                            appendMultipleSAPV3(molecule, molecule.indexOf(atom), 1, stmp);
                            appendMultipleSAPV3(molecule, molecule.indexOf(atom), 2, stmp);
                        }
                    }
                }


                if (type == 0 || type == 1 ||
                        (sg instanceof RepeatingUnitSgroup)) {
                    MolBond[] sgbonds = sg.findCrossingBonds();
                    if(sgbonds.length != 0) {
                        data = new int[sgbonds.length];
                        for(j = 0; j < data.length; j++) {
                            data[j] = molecule.indexOf(sgbonds[j]) + 1;
                        }

                        appendV3list("XBONDS", data, stmp);
                    }
                }
                // Repeating units also list their head crossing bonds when they have any.
                if (sg instanceof RepeatingUnitSgroup) {
					MolBond[] sgbonds = ((RepeatingUnitSgroup)sg).getHeadCrossingBonds();
                    if(sgbonds != null) {
                        data = new int[sgbonds.length];
                        for(j = 0; j < data.length; j++) {
                            data[j] = molecule.indexOf(sgbonds[j]) + 1;
                        }
                        appendV3list("XBHEAD", data, stmp);
                    }
                }
                // Type 2 Sgroups also write XBCORR from getBondCorrespondence.
                if (sg.getType() == 2) {
					MolBond[] sgbonds = ((RepeatingUnitSgroup)sg).getBondCorrespondence();
                    if(sgbonds != null) {
                        data = new int[sgbonds.length];
                        for(j = 0; j < data.length; j++) {
                            data[j] = molecule.indexOf(sgbonds[j]) + 1;
                        }
                        appendV3list("XBCORR", data, stmp);
                    }
                }
                // Geometry-derived brackets are scaled in place by xyzScale, and only their first
                // two rows are written.
                if (sg.hasBrackets() && sg.getBracketCount() == 0 &&
                        (type != 0 && type != 10 )) {
					double[][] coords = GeomUtil.getBracketCoords(sg);
                    for(j=0; j<2; j++) {
                        for(int k = 0; k<coords[j].length; k++) {
                            coords[j][k] *= xyzScale;
                        }
                        appendV3list("BRKXYZ", coords[j], stmp);
                    }
                }
				// Each stored bracket row becomes one BRKXYZ list, scaled by getBracketCoordList.
				if (sg.hasBrackets() && sg.getBracketCount() != 0) {
					double[][] coords = getCoords(sg);
                    for(j = 0; j < coords.length; j++) {
                        double[] bracketCoords3D = getBracketCoordList(coords[j]);
                        appendV3list("BRKXYZ", bracketCoords3D, stmp);
                    }
                }
				// A first bracket of type 0 gives BRKTYP=PAREN, the V3000 counterpart of the SBT
				// line.
				if(sg.hasBrackets() && sg.getBracketCount() != 0 &&
                        sg.getBrackets().get(0).getType() == 0) {
                    appendV3field("BRKTYP", "PAREN", stmp, true);
                }

                if (sg instanceof MultipleSgroup) {
                    MultipleSgroup mulsg = (MultipleSgroup) sg;
                    n = mulsg.getRepeatingUnitAtomCount();
                    if (n != 0) {
                        data = new int[n];
                        for (j = 0; j < data.length; j++) {
                            MolAtom a = mulsg.getRepeatingUnitAtom(j);
                            data[j] = molecule.indexOf(a) + 1;
                        }
                        appendV3list("PATOMS", data, stmp);
                    }
                }

                // SGroup subtype
                int subtype = sg.getSubType();
                if(subtype != 0) {
                    appendV3field("SUBTYPE",
                        SGROUP_SUBTYPES[subtype], stmp, true);
                }

                // Sgroup connectivity
                int scn = sg.getConnectivity();
                if(scn != 0) {
                    appendV3field("CONNECT",
                        SGROUP_CONNECTIVITIES[scn], stmp, true);
                }

                // PARENT holds the parent's 1-based position in the molecule's Sgroup list.
                Sgroup psg = sg.getParentSgroup();
                if (psg != null) {
                    appendV3field("PARENT", molecule.indexOf(psg) + 1, stmp);
                }

                // ordered component sgroups (BeldeTia feature)
                // count from 1
                if(sg.isOrderedComponentSgroup()) {
                    // COMPNO is the subscript without its first character, written as a string
                    // field.
                    appendV3field("COMPNO", sg.getSubscript().substring(1), stmp, true);
                }

                // The label rules match the V2000 SMT line; a generated leaving group is cut at
                // the first '|'.
                if (type == 0 ||
                        (sg instanceof RepeatingUnitSgroup) || type == 12) {
                    String name =  (type == 0) ?
                        convert2MDL(sg.getSubscript()) : sg.getSubscript();
                    if (name.contains("|CXN_LGRP")) {
                        name = name.substring(0, name.indexOf("|"));
                    }
                    if (name.length() != 0) {
                        appendV3field("LABEL", name, stmp, true);
                    }
                }

                if (type == 1) {
                    appendV3field("MULT", ((MultipleSgroup) sg).getMultiplier(), stmp);
                }

                if (type == 10) {
                    appendDataSgroupV3((DataSgroup)sg, stmp);
                }
                if(sg.getXState() == 1 && sg instanceof Expandable) {
                    if (((Expandable) sg).isExpanded()) {
                        appendV3field("ESTATE", "E", stmp, true);
                    }
                }
                if (type == 0) {
                    if (isPossibleLeavingGroup(sg)) {
                        appendV3field("CLASS", "LGRP", stmp, true);
                    } else if (sg instanceof AminoAcidSgroup) {
                            appendV3field("CLASS", "AA", stmp, true);
                    }
                }
                s.append('\n');
            }
            s.append("M  V30 END SGROUP\n");
        }
    }


    /**
     * Writes SAP=(3 atom partner order) piece by piece, so each token can wrap on its own. A free
     * attachment point writes partner 0, and for amino acids orders 1 to 3 become Al, Br and Cx.
     */
    private void appendSAPV3(Molecule mol, AttachmentPoint ap, StringBuffer stmp, boolean isAA) {
        StringBuffer s = stringBuffer;
        appendV3listHead("SAP", stmp);
        stmp.append('3');
        appendV3String(s.length() - lineStartIndex, stmp);
        stmp.setLength(0);
        stmp.append(' ');
        stmp.append(Integer.toString(mol.indexOf(ap.getAtom())+1));
        appendV3String(s.length() - lineStartIndex, stmp);
        stmp.setLength(0);
        stmp.append(' ');
        if(ap.getBond() == null) {
            stmp.append(0);
        } else {
            stmp.append(mol.indexOf(ap.getBond().getOtherAtom(ap.getAtom()))+1);
        }
        appendV3String(s.length() - lineStartIndex, stmp);
        stmp.setLength(0);
        stmp.append(' ');
        if (isAA) {
            switch (ap.getOrder()) {
                case 1:
                    stmp.append("Al)");
                    break;
                case 2:
                    stmp.append("Br)");
                    break;
                case 3:
                    stmp.append("Cx)");
                    break;
                default: stmp.append(Integer.toString(ap.getOrder()) + ")");
            }
        } else {
            stmp.append(Integer.toString(ap.getOrder()) + ")");
        }
        appendV3String(s.length() - lineStartIndex, stmp);
    }

    /**
     * Same layout for multiple Sgroups, with partner 0 every time.
     */
    private void appendMultipleSAPV3(Molecule mol, int atomIndex, int order, StringBuffer stmp) {
        StringBuffer s = stringBuffer;
        appendV3listHead("SAP", stmp);
        stmp.append('3');
        appendV3String(s.length() - lineStartIndex, stmp);
        stmp.setLength(0);
        stmp.append(' ');
        stmp.append(Integer.toString(atomIndex + 1));
        appendV3String(s.length() - lineStartIndex, stmp);
        stmp.setLength(0);
        stmp.append(' ');
        stmp.append(0);
        appendV3String(s.length() - lineStartIndex, stmp);
        stmp.setLength(0);
        stmp.append(' ');
        stmp.append(Integer.toString(order) + ")");
        appendV3String(s.length() - lineStartIndex, stmp);
    }

    /**
     * Fills stmp with value, with a leading space if asked, and appends it to the current V3000
     * line with wrapping.
     */
    private void appendString(StringBuffer stmp, String value, boolean addSpace) {
        stmp.setLength(0);
        if (addSpace) {
            stmp.append(' ');
        }
        stmp.append(value);
        appendV3String(stringBuffer.length() - lineStartIndex, stmp);
    }

    /**
     * Scales the first six values by xyzScale and zeroes the last three; coords must hold at least
     * six entries.
     */
    private double[] getBracketCoordList(double[] coords) {
        double bracketCoords[] = new double[9];
        bracketCoords[0] = coords[0] * xyzScale;
        bracketCoords[1] = coords[1] * xyzScale;
        bracketCoords[2] = coords[2] * xyzScale;
        bracketCoords[3] = coords[3] * xyzScale;
        bracketCoords[4] = coords[4] * xyzScale;
        bracketCoords[5] = coords[5] * xyzScale;
        bracketCoords[6] = 0;
        bracketCoords[7] = 0;
        bracketCoords[8] = 0;
        return bracketCoords;
    }

    /**
     * FIELDINFO combines the type letter and the units and is left out when both are empty.
     * FIELDDISP reuses the V2000 SDD text.
     */
    private void appendDataSgroupV3(DataSgroup dsg, StringBuffer stmp) {
        this.appendV3field("FIELDNAME", dsg.getFieldName(), stmp, true);

        String typeS = "";
        if(dsg.getFieldType() == 1) {
            typeS = "F ";
        } else if(dsg.getFieldType() == 2) {
            typeS = "N ";
        } else if(dsg.getFieldType() == 3) {
            typeS = "T ";
        }
        String units = dsg.getUnits();
        if(units == null) {
            units = "";
        }
        if(typeS.length() + units.length() > 0) {
            this.appendV3field("FIELDINFO", typeS + units, stmp, true);
        }

        this.appendV3field("FIELDDISP", getSDDData(dsg), stmp, true);
        if(dsg.getContextId() != -1) {
            this.appendV3field("MRV_FIELDDISP", dsg.getContextId(), stmp);
        }
        if(dsg.getQueryCode() != null) {
            this.appendV3field("QUERYTYPE", dsg.getQueryCode(), stmp, true);
        }
        if(dsg.getQueryOp() != null) {
            this.appendV3field("QUERYOP", dsg.getQueryOp(), stmp, true);
        }

        for(int i = 0; i < dsg.getDataLineCount(); i++) {
            this.appendV3field("FIELDDATA", dsg.getDataLine(i), stmp, true);
        }
    }

    /**
     * Builds the SDD text by pointing stringBuffer at a local buffer, so appendRight and
     * appendChars write there; the finally block restores the main buffer even if formatting
     * throws. Layout: scaled x and y, four blanks, D or A for detached, A or R for placement, U or
     * a blank for units, three blanks, the displayed characters (ALL for 0), the displayed lines,
     * four blanks, the tag, two blanks and the position digit.
     */
    private String getSDDData(DataSgroup dsg) {
        StringBuffer s = new StringBuffer(80);

        StringBuffer oldsb = stringBuffer;
        stringBuffer = s;
        try {
            appendRight(xyzScale * dsg.getX());
            appendRight(xyzScale * dsg.getY());
            appendChars(4, ' ');
            s.append((dsg.isDataDetached()) ? 'D' : 'A');
            s.append((dsg.isAbsolutePlacement()) ? 'A': 'R');
            s.append((dsg.isUnitDisplayed()) ? 'U': ' ');
            appendChars(3, ' ');
            if (dsg.getDisplayedChars() == 0) {
                s.append("ALL");
            } else {
                appendRight(dsg.getDisplayedChars(), 3);
            }
            appendRight(dsg.getDisplayedLines(), 3);
            appendChars(4, ' ');
            s.append(dsg.getTag());
            s.append("  ");
            appendRight(dsg.getPos(), 1);
        } finally {
            stringBuffer = oldsb;
        }

        return s.toString();
    }


    /**
     * Counts atoms of each stereo group kind (1, 2, 3) and finds the highest group number, then
     * writes the COLLECTION block. Kind 1 atoms go into one STEABS list, and each group number
     * gets a STEREL list for kind 2 and a STERAC list for kind 3. The per-number arrays are
     * indexed by group number, so their size is the maximum plus one.
     */
    private void appendV3Collection(Molecule mol, int na, StringBuffer stmp) {
        int nstgrpAbs = 0;
        int nstgrpOr = 0;
        int nstgrpAnd = 0;
        int stgrpmax = 0;
        for(int i = 0; i < na; i++) {
            MolAtom a = mol.getAtom(i);
            int t = a.getStereoGroupType();
            if(t != 0) {
                if(t == 1) {
                    nstgrpAbs++;
                } else if(t == 2) {
                    nstgrpOr++;
                } else if(t == 3) {
                    nstgrpAnd++;
                }
                int n = a.getStereoGroupNumber();
                if(n > stgrpmax) {
                    stgrpmax = n;
                }
            }
        }
        if(nstgrpAbs != 0 || nstgrpOr != 0 || nstgrpAnd != 0) {
            StringBuffer s = stringBuffer;
            s.append("M  V30 BEGIN COLLECTION\n");
            int[] data = new int[nstgrpAbs];
            int[] groupNumbersOr = new int[stgrpmax + 1];
            int[] groupNumbersAnd = new int[stgrpmax + 1];
            int j = 0;
            for(int i = 0; i < na; i++) {
                MolAtom a = mol.getAtom(i);
                int t = a.getStereoGroupType();
                if (t == 1) {
                    data[j++] = i + 1;
                } else if (t == 2) {
                    groupNumbersOr[a.getStereoGroupNumber()]++;
                } else if(t == 3) {
                    groupNumbersAnd[a.getStereoGroupNumber()]++;
                }
            }
            if (nstgrpAbs > 0) {
                lineStartIndex = s.length();
                s.append("M  V30 MDLV30/STEABS");
                appendV3list("ATOMS", data, stmp);
                s.append('\n');
            }

            if (nstgrpOr > 0) {
                appendV3StereoGroups(2, groupNumbersOr, mol, stmp);
            }

            if (nstgrpAnd > 0) {
                appendV3StereoGroups(3, groupNumbersAnd, mol, stmp);
            }

            s.append("M  V30 END COLLECTION\n");
        }
    }

    /**
     * For each group number with members, collects the 1-based indices of atoms of that kind and
     * number. For example, three atoms in kind 2 group 1 give MDLV30/STEREL1 ATOMS=(3 ...).
     */
    private void appendV3StereoGroups(int type, int[] groupNumbers, Molecule mol, StringBuffer stmp) {
        StringBuffer s = stringBuffer;
        for(int i = 0; i<groupNumbers.length; i++) {
            if(groupNumbers[i] != 0) {
                int[] data = new int[groupNumbers[i]];
                int k = 0;
                for(int j = 0; j < mol.getAtomCount(); j++) {
                    MolAtom a = mol.getAtom(j);
                    if(a.getStereoGroupType() == type && a.getStereoGroupNumber() == i) {
                        data[k++] = j+1;
                    }
                }
                lineStartIndex = s.length();
                s.append("M  V30 MDLV30/STER");
                s.append((type == 2) ? "EL" :"AC");
                s.append(i);
                appendV3list("ATOMS", data, stmp);
                s.append('\n');
            }
        }
    }


    /**
     * Writes V2000 R-group blocks for ids 1 to 999: $RGP, the id, then each member as a full table
     * between $CTAB and $END CTAB.
     */
    private void appendRgroupBlockV2(RgMolecule mol, String ctabfmt, AttachmentConverter attachmentConverter)
            throws MolExportException {
        StringBuffer s = stringBuffer;
        for (int i = 0; i < mol.getRgroupCount(); i++) {
            int rgid = mol.getRgroupId(i);
            if ((rgid > 0) && (rgid < 1000)) {
                s.append("$RGP\n");
                appendRight(mol.getRgroupId(i), 3);
                s.append("\n");
                int nmembers = mol.getRgroupMemberCount(i);
                for (int j = 0; j < nmembers; j++) {
                    Molecule g = mol.getRgroupMember(i, j);
                    s.append("$CTAB\n");
                    appendCtab(g, ctabfmt, attachmentConverter);
                    s.append("$END CTAB\n");
                }
                s.append("$END RGP\n");
            }
        }
    }


    /**
     * Unpacks each rlogic word: r1 is the low 15 bits, r2 is bits 16-30 only when bit 15 is set,
     * and bit 31 is a flag written as 1 or 0. For f = 0x00028003 that gives r1 = 3, r2 = 2 and
     * flag 0. An empty range is written as "".
     */
    private void appendRgroupBlockV3(RgMolecule mol, double xyzCoordsScale,
            boolean inRgroupBlock, AttachmentConverter attachmentConverter)
            throws MolExportException {
        StringBuffer s = stringBuffer;

        for (int i = 0; i < mol.getRgroupCount(); i++) {
            int f = mol.getRlogic(i);
            int r1  = (f) & 0x7FFF;
            int r2  = (f >> 16) & 0x7FFF;
            if((f & 0x8000) == 0) {
                r2 = -1;
            }

            s.append("M  V30 BEGIN RGROUP " + r1 + "\n");

            s.append("M  V30 RLOGIC ");
            s.append((r2 > 0) ? r2: 0);
            s.append((f & 0x80000000) != 0 ? " 1 " : " 0 ");

            String range = mol.getRlogicRange(i);
            s.append(range.equals("") ?  "\"\"" : range);
            s.append('\n');

            for (int j = 0; j < mol.getRgroupMemberCount(i); j++) {
                Molecule rg = mol.getRgroupMember(i, j);
                appendCtabV3(rg, rg.getAtomCount(), rg.getBondCount(),
                    xyzCoordsScale, inRgroupBlock, attachmentConverter);
            }
            s.append("M  V30 END RGROUP\n");
        }
    }


    /**
     * Writes LOG lines using the same rlogic unpacking as the V3000 block. They appear only for
     * the root of an RgMolecule, and only when r1 and any present r2 lie in 1 to 999.
     */
    private void appendRlogicLines(Molecule mol) {
        StringBuffer s = stringBuffer;
        MoleculeGraph parentGraph = mol.getParent();
        if (parentGraph != null && parentGraph instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) parentGraph;
            if (rgmol.getRoot() == mol) {
                for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                    int f = rgmol.getRlogic(i);
                    int r1 = (f) & 0x7FFF;
                    int r2 = (f >> 16) & 0x7FFF;
                    if ((f & 0x8000) == 0) {
                        r2 = -1;
                    }
                    if (r1 > 0 && r1 < 1000 &&
                            ((r2 > 0 && r2 < 1000) || r2 == -1)) {
                        s.append("M  LOG  1");
                        appendRight(r1, 4);
                        appendRight((r2 > 0) ? r2 : 0, 4);
                        s.append((f & 0x80000000) != 0 ? "   1   " : "   0   ");
                        s.append(rgmol.getRlogicRange(i));
                        s.append('\n');
                    }
                }
            }
        }
    }


    /**
     * Appends an SDF or RDF data item for each valid property except $REGNO.
     */
    private void appendRDForSDFProps(Molecule mol) throws MolExportException {
        StringBuffer s = stringBuffer;
        String fmt = getFormat();
        boolean isRDF = fmt.equals("rdf") ||
                        fmt.equals("csrdf");
        MPropertyContainer props = mol.properties();

        for (int i = 0; i < props.size(); i++) {
            String key = props.getKey(i);
            if (key.equals("$REGNO")) {
                continue;
            }
            MProp value = props.get(key);
            if (value != null && props.isValid(value)) {
                // Molecule-valued properties exist only in RDF. They become $DTYPE key and $DATUM
                // $MFMT or $RFMT with the registry field, followed by the molecule exported again
                // through MolExporter as mol/rxn (cs variants when compressed). :V3 is added when
                // V3 was requested or isV3recommended holds for that molecule.
                if (value instanceof MMoleculeProp) {
                    if (!isRDF) {
                        throw new MolExportException(
                            "The molecule type property is not supported in " +
                            fmt + " format. Use rdf format instead.");
                    }
                    Molecule m = ((MMoleculeProp) value).getMolecule();

                    String regno = convertRegno(getRegnoProp(m));
                    boolean compressed = fmt.equals("csrdf");

                    s.append("$DTYPE ");
                    s.append(key);
                    s.append("\n$DATUM ");
                    String f;
                    if (m.isReaction()) {
                        s.append("$RFMT" + regno + "\n");
                        f = compressed ? "csrxn" : "rxn";
                    }
                    else {
                        s.append("$MFMT" + regno + "\n");
                        f = compressed ? "csmol" : "mol";
                    }

                    boolean exportToV3 = (versionSet && version3) || isV3recommended(m);
                    if(exportToV3) {
                        f += ":V3";
                    }

                    try {
                        s.append(MolExporter.exportToFormat(m, f));
                    } catch (IOException e) {
                        throw new MolExportException(e);
                    }
                    continue;
                } else if (isEnergyProp(key, value) ||
                           mol.isSelfReference(value)) {
                    // Energy values already went into the header, and self-referencing properties
                    // are skipped.
                    continue;
                }

                String propType = "";
                String sval;
                // Non-string properties are converted and escaped. In SDF the item header then
                // carries a type tag such as [MProp:scalar:type], or [MProp:array:3:type] for a
                // three-element array.
                if (value instanceof MStringProp) {
                    sval = ((MStringProp)value).stringValue();
                } else {
                    try {
                        sval = MPropHandler.convertToString(value,
                            fmt.startsWith("cs") ? "csmol" : "mol");
                    } catch (IllegalArgumentException e) {
                        throw new MolExportException(e);
                    }
                    sval = EncodingUtil.escape(sval, 1);

                    // propType encodes [MProp:array:array size:prop type] or [MProp:scalar:prop type]
                    int arrsize = value.getPropArraySize();
                    if(arrsize>=0) {
                        propType = " [MProp:array:"+String.valueOf(arrsize)+
                            ":"+value.getPropType()+"]";
                    } else {
                        propType = " [MProp:scalar:"+value.getPropType()+"]";
                    }
                }
                // An empty value writes nothing. SDF items take the form ">  <key>" plus the tag,
                // then the value and a blank line; RDF items use $DTYPE and a $DATUM split into
                // continuation lines.
                if (sval.length() > 0) {
                    s.append(isRDF ? "$DTYPE " : ">  <");
                    s.append(key);
                    if(isRDF) {
                        appendDATUMWithUndocPlusCont(s, sval);
                    } else {
                        s.append(">"+propType+"\n");
                        s.append(sval);
                        s.append('\n');
                    }
                    if(!isRDF) {
                        s.append('\n');
                    }
                }
            }
        }

        // SDF records end with $$$$; RDF records get no terminator here.
        if(!isRDF) {
            s.append("$$$$\n");
        }
    }

    /**
     * Turns a registry value such as MI123 into " $MIREG 123". The value needs at least two
     * characters.
     */
    private String convertRegno(String regnoProp) {
        if (regnoProp == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" $");
        sb.append(regnoProp.charAt(0));
        sb.append(regnoProp.charAt(1));
        sb.append("REG ");
        for (int i = 2; i < regnoProp.length(); i++) {
            sb.append(regnoProp.charAt(i));
        }
        return sb.toString();
    }


    /**
     * Requires the $REGNO property value to be a String; any other type makes the cast throw.
     */
    private String getRegnoProp(Molecule m) {
        MPropertyContainer c = m.properties();
        if(c != null) {
            MProp p = c.get("$REGNO");
            if(p != null) {
                return (String)p.getPropValue();
            }
        }
        return null;
    }


    /**
     * Only Energy or ENERGY string properties that parse as a number count as energy.
     */
    private static boolean isEnergyProp(String key, MProp p) {
        if ((key.equals("ENERGY") || key.equals("Energy")) &&
                p instanceof MStringProp) {
            String sval = ((MStringProp) p).stringValue();
            try {
                Double.valueOf(sval);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Writes sval after $DATUM. A first line of at most 74 characters stays on the $DATUM line; a
     * longer one has its first 73 characters written with a trailing + continuation. Later lines
     * are cut into 80-character pieces ending in +. A 100-character value without newlines gives
     * 73 characters and +, then the remaining 27.
     */
    private void appendDATUMWithUndocPlusCont(StringBuffer s, String sval) {
        s.append("\n$DATUM ");
        int i = 0; // position in sval
        int j = sval.indexOf('\n');
        if(j < 0)
            j = sval.length();
        if(j <= 74) {
            s.append(sval.substring(i, j));
            s.append('\n');
            i = j+1;
            j = sval.indexOf('\n', i);
            if(j < 0)
                j = sval.length();
        } else {
            s.append(sval.substring(0, 73));
            s.append("+\n");
            i = 73;
        }
        while(i < sval.length() && i <= j) {
            while(j-i > 80) {
                s.append(sval.substring(i, i+80));
                s.append("+\n");
                i += 80;
            }

            s.append(sval.substring(i, j));
            s.append('\n');
            i = j+1;
            j = sval.indexOf('\n', i);
            if(j < 0)
                j = sval.length();
        }
    }


    /**
     * CR and LF become spaces so the comment stays on one header line.
     */
    private void appendComment(String comment) {
        StringBuffer s = stringBuffer;
        for (int i = 0; i < comment.length(); i++) {
            char c = comment.charAt(i);
            if (c == '\r' || c == '\n') {
                c = ' ';
            }
            s.append(c);
        }
        s.append('\n');
    }


    /**
     * V2000 reaction: $RXN, a blank name line, the program and a four-digit-year date, the
     * comment, and the counts (agent count only when agents exist). Each reactant, product and
     * agent follows as $MOL with header and table, and finally the reaction's LOG lines.
     */
    private void appendRxnV2(RxnMolecule rxmol, String format,
                             AttachmentConverter attachmentConverter) throws MolExportException {
        StringBuffer s = stringBuffer;
        s.append("$RXN\n\n      ");
        s.append(MarvinMdlVersion.createGeneratorIdentifer());
        s.append(" ");
        appendDate(10000, 4);
        s.append('\n');
        appendComment(rxmol.getComment());

        int nr = rxmol.getReactantCount();
        int np = rxmol.getProductCount();
        int na = rxmol.getAgentCount();
        appendRight(nr, 3);
        appendRight(np, 3);
        if (na > 0) {
            appendRight(na, 3);
        }
        s.append("\n");

        // Components are numbered in one sequence: reactants from 0 to nr-1, products up to m-1,
        // agents after that.
        int m = nr + np;
        int n = m + na;
        for (int i = 0; i < n; i++) {
            s.append("$MOL\n");
            Molecule mol = null;
            if (i < nr) {
                mol = rxmol.getReactant(i);
            } else if (i < m) {
                mol = rxmol.getProduct(i - nr);
            } else {
                mol = rxmol.getAgent(i - m);
            }
            appendHeader(mol);
            appendCtab(mol, format, attachmentConverter);
        }
        appendRlogicLines(rxmol);
    }


    /**
     * V3000 reaction: components in REACTANT, PRODUCT and optional AGENT blocks, then the R-group
     * blocks, and one M END for the whole file.
     */
    private void appendRxnV3(
            RxnMolecule rxmol, double xyzCoordsScale, RgMolecule rgmol, AttachmentConverter attachmentConverter)
    throws MolExportException {
        StringBuffer s = stringBuffer;
        s.append("$RXN V3000\n\n      ");
        s.append(MarvinMdlVersion.createGeneratorIdentifer());
        s.append(" ");
        appendDate(10000, 4);
        s.append('\n');
        appendComment(rxmol.getComment());

        int nr = rxmol.getReactantCount();
        int np = rxmol.getProductCount();
        int na = rxmol.getAgentCount();

        s.append("M  V30 COUNTS ");
        s.append(nr);
        s.append(' ');
        s.append(np);
        if (na > 0) {
            s.append(' ');
            s.append(na);
        }
        s.append("\nM  V30 BEGIN REACTANT\n");

        for (int i = 0; i < nr; i++) {
            Molecule m = rxmol.getReactant(i);
            appendCtabV3(m, m.getAtomCount(), m.getBondCount(), xyzCoordsScale, false, attachmentConverter);
        }
        s.append("M  V30 END REACTANT\nM  V30 BEGIN PRODUCT\n");

        for (int i = 0; i < np; i++) {
            Molecule m = rxmol.getProduct(i);
            appendCtabV3(m, m.getAtomCount(), m.getBondCount(), xyzCoordsScale, false, attachmentConverter);
        }
        s.append("M  V30 END PRODUCT\n");

        if (na > 0) {
            s.append("M  V30 BEGIN AGENT\n");
            for (int i = 0; i < na; i++) {
                Molecule m = rxmol.getAgent(i);
                appendCtabV3(m, m.getAtomCount(), m.getBondCount(), xyzCoordsScale, false, attachmentConverter);
            }
            s.append("M  V30 END AGENT\n");
        }

        if (rgmol != null) {
            appendRgroupBlockV3(rgmol, xyzCoordsScale, false, attachmentConverter);
        }

        appendMEnd((rgmol != null) ? rgmol : rxmol);
    }


    /**
     * R-group file: the $MDL line with a date, the root molecule's header, the root as a CTAB (a
     * reaction root goes through the V2000 reaction writer), then the R-group blocks. sdf maps to
     * mol and cssdf to csmol for the embedded tables.
     */
    private void appendRgf(RgMolecule mol, String format, AttachmentConverter attachmentConverter)
    throws MolExportException {
        StringBuffer s = stringBuffer;
        s.append("$MDL  REV  1 ");
        appendDate(100, 2);
        s.append("\n$MOL\n$HDR\n");
        appendHeader(mol);
        s.append("$END HDR\n$CTAB\n");
        String ctabfmt;
        if (format.equals("sdf")) {
            ctabfmt = "mol";
        } else if (format.equals("cssdf")) {
            ctabfmt = "csmol";
        } else {
            ctabfmt = format;
        }
        Molecule root = mol.getRoot();
        if (root instanceof RxnMolecule) {
            appendRxnV2((RxnMolecule)root, ctabfmt, attachmentConverter);
        } else {
            appendCtab(root, ctabfmt, attachmentConverter);
        }
        s.append("$END CTAB\n");
        appendRgroupBlockV2(mol, ctabfmt, attachmentConverter);
        s.append("$END MOL\n");
    }


    /**
     * appends the string "M  END\n".
     */
    protected void appendMEnd(Molecule mol) {
        stringBuffer.append("M  END\n");
    }


/////////////////////////////////////////////////////////////////
// Static functions
//////////////////////////////////////////////////////////////////


    /**
     * Gets textual representation of an atom.
     * Element symbol or alias string is returned depending of the atom's
     * class. Symbol <b>C</b> for beilstein generic atoms
     * and mass number are exported also if present.
     */
    private static String symbolOf(MolAtom a) {
        // A pseudo atom with an alias over three characters is written as A, and its alias goes on
        // an A line. An atom numbered 129 shows L, and an atom numbered 134 without an id shows R.
        String aliasstr = a.getAliasstr();
        boolean pseudo = (a.getAtno() == 136);
        boolean beilstein = pseudo && MolfileUtil.isSpecBeilsteinGeneric(aliasstr);
        if (beilstein) {
            return "C";
        } else if (pseudo) {
            return ((aliasstr.length() > 3) ? "A" : aliasstr);
        }
        int massno = a.getMassno();
        int z = a.getAtno();
        
        if(z == 129) {
            return "L";
        }
        if (massno != 0 && a.isSpecIsotopeSymbolUsed()) {
            /* using amu number with symbol */
            return MolAtom.symbolOf(z, massno);
        }
        if (z == 134 && a.getRgroup() == 0) {
            return "R";
        }
        return MolAtom.symbolOf(z);
    }


    /**
     * In compact mode, writes t as n base-64 digits, least significant first: t = 70 with n = 2
     * gives CHARS64[6] then CHARS64[1], i.e. "61". Otherwise t is right-aligned in n columns
     * padded with spaces.
     */
    private void appendRight(int t, int n) {
        if (mapp6) {
            StringBuffer sb = stringBuffer;
            char[] c64 = CHARS64;
            for (int j = 0; j < n; j++) {
                sb.append(c64[t & 0x3f]);
                t >>= 6;
            }
        } else {
            appendRight(t, n, ' ');
        }
    }


    /**
     * Compact mode writes t * 10000 offset by 8388608 (2^23) and rounded, as four base-64 digits
     * (24 bits) with the least significant first; 1.0 gives 8398608. Otherwise it writes a
     * ten-column field with four decimals, so -1.5 becomes "   -1.5000".
     */
    private void appendRight(double t) {
        if (mapp6) {
            int x = (int)(t * 10000.0 + 8388608.5);
            StringBuffer sb = stringBuffer;
            char[] c64 = CHARS64;
            sb.append(c64[x & 0x3f]);
            sb.append(c64[(x >> 6) & 0x3f]);
            sb.append(c64[(x >> 12) & 0x3f]);
            sb.append(c64[(x >> 18) & 0x3f]);
        } else {
            // tmpsbuf receives the sign padding and then the digits, and only the last ten
            // characters are kept.
            StringBuffer sb = tmpsbuf;
            sb.setLength(0);
            // Assume valid V2000 data
            sb.append((t < 0.0) ? "    -" : "     ");
            String s = format4digitPosV2(Math.abs(t));
            int l = s.length();
            stringBuffer.append(s.substring(l - 10, l));
        }
    }


    /**
     * Option P writes Double's own text. Otherwise the sign goes into tmpsbuf first and
     * format4digitPosV3 appends the digits to it, so the returned string includes the sign.
     */
    private void appendCoordV3(double t) {
        if (useMaxPrecision) {
            stringBuffer.append(t);
        } else {
            tmpsbuf.setLength(0);
            if (t<0.0) {
                tmpsbuf.append('-');
            }
            String s = format4digitPosV3(Math.abs(t));
            stringBuffer.append(s);
        }
    }


    /**
     * Same as the one-argument form, but the text goes into stmp for list values.
     */
    private void appendCoordV3(StringBuffer stmp, double t) {
        if (useMaxPrecision) {
            stmp.append(t);
        } else {
            tmpsbuf.setLength(0);
            if (t<0.0) {
                tmpsbuf.append('-');
            }
            String s = format4digitPosV3(Math.abs(t));
            stmp.append(s);
        }
    }


    /**
     * Appends a non-negative real number with exactly 4 digits after the
     * decimal point to tmpsbuf and returns the content of tmpsbuf.
     */
    private String format4digitPosV2(double y) {
        // Rounds the fraction to four digits, and a carry to 10000 raises the integer part:
        // 0.99996 gives 1.0000, and 1.23456 gives 1.2346. The "0000" prefix pads small fractions,
        // so a = 5 gives 0005.
        StringBuffer sb = tmpsbuf;

        int iy = (int)y;
        int a = (int)(10000.0*(y - iy) + 0.5);
        if(a == 10000) {
            sb.append(iy+1); sb.append(".0000");
        } else {
            String sa = "0000" + a;
            int l = sa.length();
            sb.append(iy); sb.append('.');
            sb.append(sa.substring(l - 4, l));
        }
        return sb.toString();
    }


    /**
     * Appends a non-negative real number with at most 4 digits after the
     * decimal point to tmpsbuf, trailing zeroes removed, and returns the content of tmpsbuf.
     */
    private String format4digitPosV3(double y) {
        // Same rounding, but trailing zeros and a bare point are dropped: 1.5 gives 1.5, 2.00001
        // gives 2, and 0.99996 gives 1.
        StringBuffer sb = tmpsbuf;

        int iy = (int)y;
        int a = (int)(10000.0*(y - iy) + 0.5);
        if(a == 10000) {
            sb.append(iy+1);
        } else if(a == 0) {
            sb.append(iy);
        } else {
            String sa = "0000" + a;
            int l = sa.length();
            sb.append(iy); sb.append('.');
            // Scans back from the last digit to the last non-zero one. a is non-zero in this
            // branch, so the scan finds one.
            for(int i = l-1; i >= l-4; i--) {
                if(sa.charAt(i) != '0') {
                    sb.append(sa.substring(l - 4, i+1));
                    break;
                }
            }
        }
        return sb.toString();
    }


    /**
     * Molfile spec radical codes; mapping from MarvinBeans radical codes
     * @param r - MarvinBeans radical code
     * @return molfile radical code
     */
    private static int convertRadical(int r) {
        // Maps 1 to 2, 2 and 6 to 1, 10 to 3, and every other code to 0.
        switch (r) {
            case 1: return 2;
            case 2:
            case 6: return 1;
            case 10: return 3;
            default: return 0;
        }
    }


    private void appendV3field(String field, int v, StringBuffer stmp) {
        appendV3field(field, String.valueOf(v), stmp, false);
    }


    /**
     * Appends " FIELD=value" to the current V3000 line. With isString set, a value containing a
     * quote, a space or a hyphen is quoted first, so my field becomes "my field".
     */
    private void appendV3field(String field, String v, StringBuffer stmp, boolean isString) {
        StringBuffer s = stringBuffer;
        if(isString) {
            if(v.indexOf('"') > -1 || v.indexOf(' ') > -1 || v.indexOf('-') > -1) {
                v = quotify(v);
            }
        }

        int l = s.length() - lineStartIndex;
        stmp.setLength(0);
        stmp.append(' ');
        stmp.append(field);
        stmp.append('=');
        stmp.append(v);
        appendV3String(l, stmp);
    }


    /**
     * Doubles each embedded quote and wraps the result in quotes: ab"c becomes "ab""c".
     */
    private String quotify(String s) {
        StringBuffer sb = new StringBuffer(s);
        int pos = 0;
        int quotePos = indexOf(sb, '"', pos);
        while(quotePos != -1) {
            sb.insert(quotePos, '"');
            pos = quotePos+2; // skip next char as well
            quotePos = indexOf(sb, '"', pos);
        }
        sb.insert(0, '"');
        sb.append('"');
        return sb.toString();
    }


    /**
     * Searches for c from pos onward; returns -1 when it is absent.
     */
    private int indexOf(StringBuffer buffer, char c, int pos) {
        for(int i = pos; i < buffer.length(); i++) {
            if(buffer.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Writes FIELD=(n v1 v2 ...) one token at a time so wrapping can fall between values. An empty
     * array writes FIELD=(0).
     */
    private void appendV3list(String field, int[] data, StringBuffer stmp) {
        StringBuffer s = stringBuffer;
        int l;
        l = s.length() - lineStartIndex;
        appendV3listHead(field, stmp);
        stmp.append(data.length);
        if(data.length == 0) {
            stmp.append(')');
        }
        appendV3String(l, stmp);
        for(int i = 0; i < data.length; i++) {
            l = s.length() - lineStartIndex;
            stmp.setLength(0);
            stmp.append(' ');
            stmp.append(data[i]);
            if(i == data.length - 1) {
                stmp.append(')');
            }
            appendV3String(l, stmp);
        }
    }


    /**
     * Double-valued version; each value is formatted with appendCoordV3.
     */
    private void appendV3list(String field, double[] data, StringBuffer stmp) {
        StringBuffer s = stringBuffer;
        int l;

        l = s.length() - lineStartIndex;
        appendV3listHead(field, stmp);
        stmp.append(data.length);
        if(data.length == 0) {
            stmp.append(')');
        }
        appendV3String(l, stmp);
        for(int i = 0; i < data.length; i++) {
            l = s.length() - lineStartIndex;
            stmp.setLength(0);
            stmp.append(' ');
            appendCoordV3(stmp, data[i]);
            if(i == data.length-1) {
                stmp.append(')');
            }
            appendV3String(l, stmp);
        }
    }


    /**
     * Resets stmp to " FIELD=("; callers append the count and the values.
     */
    private void appendV3listHead(String field, StringBuffer stmp) {
        stmp.setLength(0);
        stmp.append(' ');
        stmp.append(field);
        stmp.append("=(");
    }



    // appends stmp to the current V3000 line, wrapping with "-" continuation lines when too long
    private void appendV3String(int l, StringBuffer stmp) {
        StringBuffer s = stringBuffer;

        // A token that would push the line past 77 characters starts a continuation line: " -", a
        // newline and a new M  V30 prefix.
        if(l + stmp.length() > 77) {
            s.append(" -\n");
            lineStartIndex = s.length();
            s.append("M  V30");
        }

        // A token longer than 73 characters is split itself: 73 characters and a hyphen are
        // written, the token is shifted left by 72, and its first character, already written,
        // becomes the separating space.
        while(stmp.length() > 73) {
            char[] tca = new char[73];
            stmp.getChars(0, 73, tca, 0);
            s.append(tca);
            s.append("-\n");
            lineStartIndex = s.length();
            s.append("M  V30");
            int newLength = stmp.length() - 72;
            for(int i = 0; i<newLength; i++) {
                stmp.setCharAt(i, stmp.charAt(i+72));
            }
            stmp.setCharAt(0, ' ');
            stmp.setLength(newLength);
        }
        s.append(stmp.toString());
    }


    /**
     * An atom needs an SMA line when SmartsAtomQuerifier reports SMARTS properties with "vrbsu"
     * excluded, when it has a query string, or when its valence property is above 14.
     */
    private static boolean hasSMARTSOnlyProps(MolAtom a) {
        if(SmartsAtomQuerifier.hasSMARTSPropsExcluding(a, "vrbsu")) {
            return true;
        } else if(a.getQueryString() != null) {
            return true;
        } else {
            return a.getValenceProp() > 14;
        }
    }


    // convert short form text to LaTeX then from LaTeX to short form
    // to standardize short form texts and remove erroneous tags
    private static String convert2MDL(String s) {
        if (s == null) {
            return null;
        }
        String tex = SimpleTeX.convertShort2TeX(s, 0);
        return SimpleTeX.convertTeX2Short(tex, 1);
    }


    private void convertMultiCenterSgroupsToData(Molecule mol) {
        // Each multicenter Sgroup is replaced by a MRV_MULTICENTER_ATOM_INDEX data Sgroup.
        for(int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if(sg instanceof MulticenterSgroup) {
                MulticenterSgroup msg = (MulticenterSgroup)sg;
                addDataFromMulticenter(mol, msg);
                // removes sgroup, so we need updating order
                i--;
            }
        }
    }


    /**
     * Runs only for molecules in a document with enabled page settings and at least one atom. Each
     * page setting becomes a MRV_PAGE_* data Sgroup on the first atom, with its value written by
     * Double.toString or Integer.toString.
     */
    protected void convertPageSettingsToData(Molecule mol) {
        if(mol.getDocument() == null || mol.getAtomCount() == 0) {
            return;
        }
        PageSettings ps = mol.getDocument().getPageSettings();
        if(!ps.isEnabled()) {
            return;
        }
        // create 9 data sgroups
        addData(mol, mol.getAtom(0), "MRV_PAGE_WIDTH", Double.toString(ps.getWidth()));
        addData(mol, mol.getAtom(0), "MRV_PAGE_HEIGHT", Double.toString(ps.getHeight()));
        addData(mol, mol.getAtom(0), "MRV_PAGE_COLUMN_COUNT", Integer.toString(ps.getColumnCount()));
        addData(mol, mol.getAtom(0), "MRV_PAGE_ROW_COUNT", Integer.toString(ps.getRowCount()));
        addData(mol, mol.getAtom(0), "MRV_PAGE_SELECTED", Integer.toString(ps.getSelectedPage()));
        addData(mol, mol.getAtom(0), "MRV_PAGE_LEFT_MARGIN", Double.toString(ps.getLeftMargin()));
        addData(mol, mol.getAtom(0), "MRV_PAGE_RIGHT_MARGIN", Double.toString(ps.getRightMargin()));
        addData(mol, mol.getAtom(0), "MRV_PAGE_TOP_MARGIN", Double.toString(ps.getTopMargin()));
        addData(mol, mol.getAtom(0), "MRV_PAGE_BOTTOM_MARGIN", Double.toString(ps.getBottomMargin()));
    }


    /**
     * Replaces coordinate bonds by bonds of type 0 and attaches a
     * "MRV_COORDINATE_BOND_TYPE" data Sgroup holding the index of the source bond.
     */
    protected void convertCoordinateBondsToData(Molecule molecule) {
        // Works on the graph union, so coordinate bonds in every fragment are found. Each type 9
        // bond's data Sgroup stores its 1-based index in its own parent graph, and the retyped
        // bond is then written as 8 by the V2000 bond block.
        MoleculeGraph mol = molecule.getGraphUnion();
        if(mol.getBondCount() == 0) {
            return;
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond bond = mol.getBond(i);
            int type = bond.getType();
            if (type == 9) {
                MoleculeGraph parent = bond.getParent();
                addData(bond, "MRV_COORDINATE_BOND_TYPE", ""+(parent.indexOf(bond)+1));
                bond.setType(0);
            }
        }
    }


    /**
     * Each Sgroup with charge location 2 gets a MRV_CHARGE_ON_GROUP data Sgroup holding its total
     * charge.
     */
    private void convertChargeLocationToData(Molecule mol) {
        for(int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sgroup = mol.getSgroup(i);
            if(sgroup.getChargeLocation() == 2) {
                addData(mol, sgroup, "MRV_CHARGE_ON_GROUP");
            }
        }
    }


    /**
     * The data Sgroup is detached, placed relatively at 0,0, made a child of sgroup and added to
     * mol.
     */
    private void addData(Molecule mol, Sgroup sgroup, String fieldName) {
        DataSgroup dsg = new DataSgroup(mol);
        dsg.setFieldName(fieldName);
        String data = "" + sgroup.getTotalCharge();
        dsg.setData(data);
        dsg.setDataDetached(true);
        dsg.setAbsolutePlacement(false);
        dsg.setX(0);
        dsg.setY(0);
        sgroup.addChildSgroup(dsg);
        mol.addSgroup(dsg, true);
    }


    /**
     * attaches data sgroup to molecule.
     */
    private void addData(MolBond bond, String fieldName, String value) {
        // Only bonds whose parent graph is a Molecule get the data Sgroup, and both bond atoms
        // become its members.
        MoleculeGraph moleculeGraph = bond.getParent();
        if(moleculeGraph instanceof Molecule) {
            Molecule mol = (Molecule) moleculeGraph;
            DataSgroup dsg = new DataSgroup(mol);
            dsg.setFieldName(fieldName);
            dsg.setData(value);
            dsg.setDataDetached(true);
            dsg.setAbsolutePlacement(false);
            dsg.setX(0);
            dsg.setY(0);
            mol.setSgroupParent(bond.getAtom1(), dsg, true);
            mol.setSgroupParent(bond.getAtom2(), dsg, true);
        }
    }


    /**
     * Stores the central atom's 1-based index in the parent molecule and makes the multicenter
     * atoms members of the data Sgroup. It then clears the central atom and ungroups the
     * multicenter Sgroup, which removes it from the Sgroup list.
     */
    private void addDataFromMulticenter(Molecule mol, MulticenterSgroup sgroup) {
        // store the index of the central atom in a data sgroup
        Molecule pmol = sgroup.getParentMolecule();
        DataSgroup dsg = new DataSgroup(pmol);
        dsg.setFieldName("MRV_MULTICENTER_ATOM_INDEX");
        int index = pmol.indexOf(sgroup.getCentralAtom()) + 1;
        String data = Integer.toString(index);
        dsg.setData(data);
        dsg.setDataDetached(true);
        dsg.setAbsolutePlacement(false);
        dsg.setX(0);
        dsg.setY(0);
        // the multicenter atoms become members of the data sgroup
        for(int i = 0; i < sgroup.getAtomCount(); i++) {
            MolAtom a = sgroup.getAtom(i);
            pmol.setSgroupParent(a, dsg, true);
        }
        MolAtom center = sgroup.getCentralAtom();
        MolBond[] bondList = new MolBond[center.getBondCount()];
        for(int i = center.getBondCount() - 1; i >= 0; i--) {
            bondList[i] = center.getBond(i);
        }
        sgroup.setCentralAtom(null);
        pmol.ungroupSgroup(sgroup);
    }


    /**
     * Returns the 0-based indices of Sgroups whose first bracket has type 0; the caller adds 1
     * when writing them.
     */
    private ArrayList<Integer> getSpecialTypeSgroups(Molecule mol) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for(int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if(sg.getBracketCount() != 0 &&
                sg.getBrackets().get(0).getType() == 0) {
                list.add(i);
            }
        }
        return list;
    }

}
