package beldetia.marvin.io;

import beldetia.core.spi.HydrogenizeIface;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Abstract molecule export module. <p>
 * Subclasses must implement the export operation that takes a
 * {@link Molecule Molecule} and returns the exported form
 * (e.g. a {@link String String}).
 */
@PublicAPI
public abstract class MolExportModule
{
    private String format;
    private String options;
    private int optionSign = 0;

    /** StringBuffer used by subclasses and libraries. */
    protected StringBuffer stringBuffer = new StringBuffer();
    /** If <0 then dearomatize mol before processing 
     * if >0 then aromatize mol before processing.
     * aromatize values:
     * a: {@code >0 ? 3 : -1}
     * a_day: 3
     * a_huckel: -2
     * a_huckel_ex: -3
     * a_gen: {@code >0 ? 3 : -1}
     * a_cx: 2
     * a_loose: 4
     */
    protected int aromatize = 0;
    /** If <0 then remove H atoms from mol before processing
     * if >0 then other H atoms added on mol before processing.
     */
    protected int hydrogenize = 0;
    /** Whether to add IUPAC numbering or not. Default is {@code false}. */
    protected boolean addNumbering = false;

    /** Encoding. */
    private String encoding = null;

    private static IUPACNumberingIFace iupacNumberingIface;
    private static HydrogenizeIface hydrogenizeIface;


    /**
     * Returns the list of all valid option descriptors for
     * the given export format.
     */
    public final OptionDescriptor[] getOptionDescriptors(String fmtname) {
        List<OptionDescriptor> l = new ArrayList<OptionDescriptor>();
        getOptionDescriptors(fmtname, null, l);
        OptionDescriptor[] opts = new OptionDescriptor[l.size()];
        l.toArray(opts);
        return opts;
    }

    protected void getOptionDescriptors(String fmtname, String optnames, List<OptionDescriptor> l) {
        ResourceBundle rc = LocaleUtil.getResourceBundle(MolExportModule.class.getName(), null);
        getOptionDescriptors(rc, fmtname, optnames, l);
    }

    /** Initializes the module with format and options. */
    public Object open(String fmtopts) throws MolExportException {
        return open(fmtopts, null);
    }

    /**
     * Initializes the module with format, options and outmol properties.
     * Subclasses should override this method.
     */
    public Object open(String fmtopts, MPropertyContainer props)
        throws MolExportException
    {
        // Aromatize and hydrogenize are reset on each open, but addNumbering is not, so once set
        // it stays set for later calls.
        aromatize = 0;
        hydrogenize = 0;
        if (fmtopts != null) {
            int i = fmtopts.indexOf(':');
            if (i >= 0) {
                format = fmtopts.substring(0, i).toLowerCase();
                options = fmtopts.substring(i+1);
                optionSign = 0;

                // A single separator is skipped before each option; a separator at the very end of
                // the string throws.
                for (int j = 0, k; j < options.length(); j = k) {
                    if (" ,\n\r\t".indexOf(options.substring(j, j+1)) >= 0) {
                        ++j;
                        if (j >= options.length()) {
                            throw new IllegalArgumentException("No more options");
                        }
                    }
                    k = parseOption(options, j);
                    // parseOption returns its start index for text it cannot read, which is
                    // reported here with the rest of the string.
                    if (k == j) {
                        throw new IllegalArgumentException("Unknown option(s) \"" + options.substring(j) + "\"");
                    }
                }
            } else {
                format = fmtopts.toLowerCase();
                options = null;
            }
        } else {
            format = null;
            options = null;
        }
        return null;
    }

    /**
     * Exports the molecule into current format to
     * {@link String String} or similar based on format.
     */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /**
     * Post process operation after converting the last molecule.
     * Subclasses should override this method.
     */
    public Object close() throws MolExportException {
        return null;
    }

    /** Returns the name of current format. */
    public final String getFormat() {
        return format;
    }

    /** Returns the options given in {@link #open(String, MPropertyContainer)}. */
    protected final String getOptions() {
        return options;
    }

    /**
     * Returns whether this module exports whole documents.
     */
    public boolean isDocumentExport() {
        return false;
    }

    /** Returns whether conversion requires cleaning. */
    public boolean isCleanable() {
        return true;
    }
    
    /**
     * Returns true if the implicit hydrogen count of the atom is
     * important to preserve.
     * False unless the atom has exactly one implicit hydrogen.
     */
    public static boolean isImplicitHcountImportant(MolAtom atom) {
        // Only atoms with exactly one implicit hydrogen can qualify; every other count returns
        // false at once.
        if (atom.getImplicitHcount()!=1) {
            return false;
        }
        int atNo = atom.getAtno();
        int charge = atom.getCharge();
        
        // Uncharged sulfur with valence 4 qualifies even without an aromatic bond.
        if (atNo == 16 && charge == 0 && atom.getValence()==4) {
            return true;
        }       
        if (!atom.hasAromaticBond()) {
            return false;
        }
        // Among uncharged aromatic atoms only N, P, B and As qualify.
        if (charge==0) {
            if (atNo==7 || atNo ==15 || atNo ==5 || atNo ==33) {
                return true;
            }
            return false;
        }
        // Charged atoms qualify only with a charge of +1 or -1: carbon with either sign, oxygen
        // and sulfur with +1 only.
        if ((charge*charge)!=1) {
            return false;
        }
        if (atNo ==6) {
            return true;
        }
        if (atNo ==8 || atNo ==16) {
            return (charge == 1);
        }   
        return false;
        
    }
    
    
    /** Returns {@code true} if any atom of the molecule has an important implicit H-count. */
    public boolean isImplicitHcountImportant(MoleculeGraph mol) {
        int atomCount = mol.getAtomCount();
        for (int i=0; i < atomCount; i++) {
            MolAtom atom = mol.getAtom(i);
            if (isImplicitHcountImportant(atom)) {
                return true;
            }
        }
        return false;       
    }

    /**
     * Sets the encoding option, if it appears in options string.
     * Returns the options string without the encoding option.<br>
     * If no encoding found, sets the encoding from {@code enc} (if not null).
     */
    public String setEncoding(String opts, String enc) {
        String[] e = MFileFormatUtil.getEncodingFromOptions(opts);
        // The encoding named in the options wins; enc is used only when the options name none, and
        // a null result keeps the earlier encoding.
        if (e[0] == null && enc != null) {
            e[0] = Encoding.canonicalName(enc);
        }
        if (e[0] != null) {
            encoding = e[0];
        }
        return e[1];
    }

    /** Returns the current encoding. */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Parse one option in the options string
     * @param opts options string
     * @param i starting index in the {@code opts} string
     * @return index in the {@code opts} string where the next option
     * starts or the same value as the param {@code i} if the option is
     * unknown/invalid
     */
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        final int oldindex = i;
        while (i < opts.length()) {
            char c = opts.charAt(i);
            if (c == '+') {
                optionSign = 1;
                ++i;
                continue;
            }
            if (c == '-') {
                optionSign = -1;
                ++i;
                continue;
            }
            if (c == 'a') {
                // The sign that precedes the option decides its direction; a plain "a" or "+a"
                // gives a positive value and "-a" a negative one, before any suffix refines it.
                aromatize = optionSign >= 0 ? 1 : -1;
                if (opts.length() > i+1) {
                    c = opts.charAt(i+1);
                    if (c == '_') {
                        int j;
                        if ((j = nextOpt(opts, i, "a_beldetia")) > i) {
                            aromatize = 2;
                        } else if ((j = nextOpt(opts, i, "a_cx")) > i) {
                            aromatize = 2;
                        } else if ((j = nextOpt(opts, i, "a_bas")) > i) {
                            aromatize = 2;
                        } else if ((j = nextOpt(opts, i, "a_gen")) > i) {
                            // A positive sign becomes 3 here and a negative one -1, the same
                            // values as a bare "a".
                            aromatize = aromatize>0 ? 3 : -1;
                        } else if ((j = nextOpt(opts, i, "a_loose")) > i) {
                            aromatize = 4;
                        } else if ((j = nextOpt(opts, i, "a_daylight")) > i) {
                            aromatize = 3;
                        } else if ((j = nextOpt(opts, i, "a_day")) > i) {
                            aromatize = 3;
                        } else if ((j = nextOpt(opts, i, "a_ambig")) > i) {
                            aromatize = 6;
                        } else if ((j = nextOpt(opts, i, "a_huckel_ex")) > i) {
                            aromatize = -3;
                        } else if ((j = nextOpt(opts, i, "a_huckel")) > i) {
                            aromatize = -2;
                        } else {
                            throw new IllegalArgumentException("Unknown aromatization option \"" + opts.substring(i) + "\"");
                        }
                        // Returns the index just past the matched suffix so that the caller
                        // continues with the next option.
                        return j;
                    } else {
                        aromatize = aromatize>0 ? 3 : -1;
                    }
                } else {
                    aromatize = aromatize>0 ? 3 : -1;
                }
                return i+1;
            }
            if (c == 'H') {
                hydrogenize = optionSign >= 0 ? 1 : -1;
                return i+1;
            }
            // "numbering" is accepted only with an explicit "+" before it.
            if (optionSign == 1 && opts.substring(i).startsWith("numbering")) {
                addNumbering = true;
                return i + "numbering".length();
            }
            // A separator resets the sign, so "+" applies only up to the next space or comma.
            if (" ,\n\t".indexOf(c) < 0) {
                return oldindex;
            }
            optionSign = 0;
            ++i;
        }
        // Reaching the end with only signs or separators reads as no option, and the caller
        // reports it as unknown.
        return oldindex;
    }

    /**
     * Returns the index after 'opt' string if it found in opts at
     * the given index. If 'opt' is not there, then return 'i'.
     */
    protected static int nextOpt(String opts, int i, String opt) {
        // Matching is by prefix only, so text right after opt is not checked here.
        return opts.substring(i).startsWith(opt) ? i + opt.length() : i;
    }

    /** Returns the current option sign or 0 */
    protected final int getOptionSign() {
        return optionSign;
    }
 
    /**
     * Parse an option sign character (+|-) of an option. If current
     * character is not an option sign character (+|-) then original index
     * is returned. Otherwise parsed sign is returned. After parsing the sign
     * the index is incremented towards next char.
     * @param opts options string
     * @param i index of an option sign character
     * @return index of character after the parsed sign character
     */
    protected int parseCharIfOptionSign(String opts, int i) {
        // An index at or past the end returns unchanged, so calling this at the end of the string
        // is allowed.
        if (i >= opts.length()) {
            return i;
        }
        char c = opts.charAt(i);
        if (c != '-' && c != '+') {
            return i;
        }
        optionSign = (c == '+') ? 1 : -1;
        return i + 1;
    }

    /** Preconverts a Molecule. */
    protected Molecule preconvert(Molecule mol) {
        return preconvert(mol, true, 0, false);
    }

    /** Preconverts a Molecule. */
    protected final Molecule preconvert(Molecule mol, boolean xg) {
        return preconvert(mol, xg, 0, false);
    }

    /**
     * Preconverts molecule. If no action required, the original
     * molecule is returned. Otherwise a cloned molecule is returned
     * that made to match one of the following criterias:<br>
     * (1) if 'aromatize' option is set then molecule is aromatized<br>
     * (2) if 'xg' flag is {@code true} then MULTIPLE and
     * EXPANDED SGROUPS are expanded<br>
     */
    protected final Molecule preconvert(Molecule mol, boolean xg, int xopts, boolean ih) {
        return (Molecule)preconvert((MoleculeGraph)mol, xg, xopts, ih);
    }
 
    /**
     * Preconverts molecule. If no action required, the original
     * molecule is returned. Otherwise a cloned molecule is returned
     * that made to match one of the following criterias:<br>
     * (1) if 'aromatize' option is set then molecule is aromatized<br>
     * (2) if 'xg' flag is {@code true} then MULTIPLE and
     * EXPANDED SGROUPS are expanded<br>
     * @deprecated Use {@link #preconvert(Molecule, boolean, int, boolean)}.
     */
    @Deprecated
    protected final MoleculeGraph preconvert(MoleculeGraph molg, boolean xg, int xopts, boolean ih) {
        boolean xmul = false;
        boolean csup = false;
        boolean hierarchic = molg.properties().isHierarchic();
        if (xg) {
            if (molg instanceof Molecule) {
                Molecule m = (Molecule)molg;
                int nsg = m.getSgroupCount();
                if (nsg != 0) {
                    // expand only if there is an expandable S-group
                    xg = (m.findExpandableSgroup() != null);
                    // Bit 1 of xopts also lets multiple S-groups and S-groups in X-state 3 count
                    // as a reason to expand, even when findExpandableSgroup returns null.
                    if ((xopts & 1) != 0) {
                        // The loop stops as soon as an unexpanded multiple S-group sets xg, so
                        // xmul and csup may not reflect the S-groups after it.
                        for (int i=0; !xg && i < nsg; ++i) {
                            Sgroup sg = m.getSgroup(i);
                            if (sg instanceof MultipleSgroup) {
                                final MultipleSgroup msg = (MultipleSgroup) sg;
                                if (!msg.isExpanded()) {
                                    xg = true; //it's good to expand the mol
                                }
                                xmul = true;
                            } else if (sg.getXState() == 3) {
                                csup = true;
                            }
                        }
                    }
                }
            } else {
                xg = false;
            }
        }
        // Cloning is needed whenever the molecule will be changed or needs a document of its own,
        // so the caller's molecule is never modified; with no options set and a document present,
        // the original object is returned.
        if (aromatize != 0 || hydrogenize != 0 || xg || xmul || csup ||
                ih || addNumbering || hierarchic || molg.getDocument() == null) {
            MDocument doc = molg.getDocument();
            final int ac = molg.getAtomCount();
            // This is checked on the original, before cloning, because afterwards the clone is no
            // longer the document's simplified molecule.
            boolean simplify = isSimplified(doc, molg);
            // A molecule with a document is cloned together with its document, so the clone keeps
            // a document of its own.
            molg = (doc!=null)
                ? ((Molecule)molg).cloneMoleculeWithDocument()
                : molg.clone();
            // A cloned graph without a document gets a new one, so code after this point can rely
            // on molg.getDocument() being set.
            if (molg.getDocument() == null) {
                doc = new MDocument(molg);
            }
            // Simplification and the later steps may change the atom count, so it is compared only
            // right after cloning.
            assert ac == molg.getAtomCount();
            if (simplify) {
                molg = ((Molecule)molg).getSimplifiedMolecule();
            }
            if (hierarchic) {
                molg.properties().flatten();
            }
            // flag values passed on to the hydrogenize utility
            if (hydrogenize > 0) {
                hydrogenize(molg, false, 33);
            }
            if (hydrogenize < 0) {
                hydrogenize(molg, true, 4128);
            }
            // Positive values are shifted down by one before being passed on, e.g. 3 becomes 2.
            // Negative values map -1 to 0, -2 to 1 and -3 to 2.
            if (aromatize > 0) {
                molg.aromatize(aromatize-1);
            } else if (aromatize < 0) {
                molg.dearomatize(-(aromatize+1));
            }
            if (xg) /* supports only Molecule */ {
                ((Molecule)molg).expandSgroups(xopts);
            } else if (xmul || csup) /* supports only Molecule */ {
                final Molecule m = (Molecule)molg;
                // Each expansion of a multiple S-group can add or remove S-groups, so the sorted
                // array is fetched again after it.
                m.setGUIContracted(true);
                Sgroup[] sgroups = m.getSortedSgroups();
                for (int i=0; i<sgroups.length; ++i) {
                    Sgroup sg = sgroups[i];
                    if (sg instanceof Expandable) {
                        Expandable xsg = (Expandable)sg;
                        if (sg instanceof MultipleSgroup) {
                            xsg.expand(xopts);
                            sgroups = m.getSortedSgroups();
                        } else if (sg.getXState() == 2) {
                            xsg.expand(xopts | 4);
                            sg.setXState(3);
                        }
                    }
                }
            }
            if (addNumbering && molg instanceof Molecule) {
                // The numbering module is loaded once and shared by all instances; the lock keeps
                // two threads from loading it at the same time.
                synchronized (MolExportModule.class) {
                    if (iupacNumberingIface == null) {
                        iupacNumberingIface = (IUPACNumberingIFace)MarvinModule.load("beldetia.marvin.io.formats.name.IUPACNumbering");
                    }
                }
                iupacNumberingIface.numberMolecule((Molecule)molg, false);
            } //addNumbering

            // Only a Molecule can carry the data S-groups that convertIHToData adds.
            if (molg instanceof Molecule && ih && isImplicitHcountImportant(molg)) { //only Molecule supports addData method
                convertIHToData((Molecule) molg);
            }
        }
        return molg;
    }

    private void hydrogenize(MoleculeGraph mol, boolean implicitize, int flags) {
        // The hydrogenize module is loaded once and shared; if loading fails with any exception
        // but a SecurityException, the trace is printed and H atoms are left unchanged.
        synchronized (MolExportModule.class) {
            if (hydrogenizeIface == null) {
                try {
                    hydrogenizeIface = (HydrogenizeIface)MarvinModule.load("beldetia.calculations.hydrogenize.HydrogenizeUtil");
                } catch (SecurityException se) {
                    throw se;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (hydrogenizeIface != null) { 
            if (implicitize) {
                hydrogenizeIface.removeHAtoms(mol, null, flags);
            } else {
                hydrogenizeIface.addHAtoms(mol, null, flags);
            }  
        }   
    }

    private static boolean isSimplified(MDocument doc, MoleculeGraph molg) {
        if (doc == null) {
            return false;
        } else {
            MoleculeGraph origmain = doc.getMainMoleculeGraph();
            // True only when the document's main molecule is a different Molecule whose simplified
            // form is this very graph.
            if (origmain instanceof Molecule && origmain != molg) {
                return (((Molecule) origmain).getSimplifiedMolecule() == molg);
            } else {
                return false;
            }
        }
    }

    private void convertIHToData(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom ma = mol.getAtom(i);
            if (isImplicitHcountImportant(ma)) {
                // The stored value adds non-query implicit and explicit H counts, e.g. one
                // implicit and no explicit H gives "IMPL_H1".
                int h = ma.getNonQueryImplicitHcount() + ma.getExplicitHcount();
                addData(mol, ma, "MRV_IMPLICIT_H", "IMPL_H" + h);
            }
        }
        // Members of R-groups are handled by recursion, so their atoms get the same data S-groups
        // as the root structure.
        if (mol instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule) mol;
            for (int i = 0; i < rgm.getRgroupCount(); ++i) {
                for (int j = 0; j < rgm.getRgroupMemberCount(i); ++j) {
                    convertIHToData(rgm.getRgroupMember(i, j));
                }
            }
        }
    }

    protected void addData(Molecule mol, MolAtom ma, String fieldName, String value) {
        DataSgroup dsg = new DataSgroup(mol);
        dsg.setFieldName(fieldName);
        dsg.setData(value);
        dsg.setDataDetached(true);
        dsg.setAbsolutePlacement(false);
        dsg.setX(0.0);
        dsg.setY(0.0);
        mol.setSgroupParent(ma, dsg, true);
    }

    /** Appends n chars to the internal stringBuffer. */
    protected final void appendChars(int n, char c) {
        // A count of zero or less appends nothing, so appendRight with a string longer than n adds
        // the string without padding or cutting.
        for (int i = n-1; i >= 0; --i) {
            stringBuffer.append(c);
        }
    }

    /** Appends left justified string to the internal stringBuffer. */
    protected final void appendLeft(String t, int n) {
        StringBuffer s = stringBuffer;
        if (t == null) {
            t = "";
        }
        // Strings longer than n are cut, so the field is always exactly n characters wide.
        if (t.length() > n) {
            t = t.substring(0, n);
        }
        s.append(t);
        appendChars(n-t.length(), ' ');
    }

    /** Appends right justified string to the internal stringBuffer. */
    protected final void appendRight(String t, int n, char c) {
        appendChars(n-t.length(), c);
        stringBuffer.append(t);
    }

    /** Appends right justified integer to the internal stringBuffer. */
    protected final void appendRight(int t, int n, char c) {
        appendRight(String.valueOf(t), n, c);
    }

    protected static String getOptionDescriptors(ResourceBundle rc, String fmtname, String optnames, List<OptionDescriptor> l) {
        String definednames = getString(rc, fmtname, "options");
        // With optnames set, only names also defined for the format are looked up; the rest are
        // returned in a space-separated string, e.g. defined "a b" and asked "b c" returns "c".
        if (optnames != null) {
            StringTokenizer st = new StringTokenizer(definednames);
            Set<String> definedset = new HashSet<String>();
            while (st.hasMoreTokens()) {
                String optname = st.nextToken();
                definedset.add(optname);
            }
            st = new StringTokenizer(optnames);
            StringBuffer nonprocessed = new StringBuffer();
            while (st.hasMoreTokens()) {
                String optname = st.nextToken();
                if (definedset.contains(optname)) {
                    OptionDescriptor o = getOptionDescriptor(rc, fmtname, optname);
                    l.add(o);
                } else {
                    if (nonprocessed.length() != 0) {
                        nonprocessed.append(' ');
                    }
                    nonprocessed.append(optname);
                }
            }
            return nonprocessed.toString();
        } else {
            StringTokenizer st = new StringTokenizer(definednames);
            while (st.hasMoreTokens()) {
                String optname = st.nextToken();
                OptionDescriptor o = getOptionDescriptor(rc, fmtname, optname);
                l.add(o);
            }
            return null;
        }
    }

    private static OptionDescriptor getOptionDescriptor(ResourceBundle rc, String fmtname, String optname) {
        String key = "option." + optname;
        // Every key but ".desc" is optional; a missing ".desc" throws MissingResourceException to
        // the caller.
        String invname = null;
        try {
            invname = getString(rc, fmtname, key + ".inv");
        } catch (MissingResourceException e) {
        }
        String desc = getString(rc, fmtname, key + ".desc");
        int type = 0;
        try {
            String s = getString(rc, fmtname, key + ".type");
            type = OptionDescriptor.parseType(s);
        } catch (MissingResourceException e) {
        }
        String[] opts2disable = null;
        try {
            String s = getString(rc, fmtname, key + ".disable");
            StringTokenizer st = new StringTokenizer(s);
            int n = st.countTokens();
            opts2disable = new String[n];
            for (int j = 0; j < n; ++j) {
                opts2disable[j] = st.nextToken();
            }
        } catch (MissingResourceException e) {
        }
        String[] opts2enable = null;
        try {
            String s = getString(rc, fmtname, key + ".enable");
            StringTokenizer st = new StringTokenizer(s);
            int n = st.countTokens();
            opts2enable = new String[n];
            for (int j = 0; j < n; ++j) {
                opts2enable[j] = st.nextToken();
            }
        } catch (MissingResourceException e) {
        }
        String[] opts2deselect = null;
        try {
            String s = getString(rc, fmtname, key + ".deselect");
            StringTokenizer st = new StringTokenizer(s);
            int n = st.countTokens();
            opts2deselect = new String[n];
            for (int j = 0; j < n; ++j) {
                opts2deselect[j] = st.nextToken();
            }
        } catch (MissingResourceException e) {
        }
        return new OptionDescriptor(optname, invname, type, desc, opts2disable, opts2enable, opts2deselect);
    }

    private static String getString(ResourceBundle rc, String fmtname, String what) {
        // The key for the format is tried first, then the plain key; a missing plain key throws.
        if (fmtname != null) {
            fmtname = formatKey(fmtname);
            try {
                return rc.getString(fmtname + "." + what);
            } catch (MissingResourceException e) {
            }
        }
        return rc.getString(what);
    }

    private static String formatKey(String format) {
        if (format != null) {
            // Only the part before the first space is used and colons become underscores, e.g.
            // "smiles:u x" becomes "smiles_u".
            int i = format.indexOf(' ');
            if (i > 0) {
                format = format.substring(0, i);
            }
            return format.replaceAll(":", "_");
        } else {
            return null;
        }
    }

    public void setGlobalGUIProperties(MPropertyContainer ggp) {
        throw new UnsupportedOperationException("GUI properties can't be set in "+getFormat()+".");
    }
}
