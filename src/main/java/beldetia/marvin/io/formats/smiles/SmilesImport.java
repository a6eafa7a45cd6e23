/*
 * Reads SMILES and SMARTS lines from a MolInputStream, skipping lines that begin with '#'. Each
 * line is split into the structure string and an optional trailing name. parse splits a reaction
 * at top-level '>' signs into reactants, agents and products. It builds each part, or the whole
 * string, with a fresh Parser. Parser makes one left-to-right pass that fills parallel per-atom
 * lists indexed by atom order, then fixes implicit aromatic bonds, hydrogen counts, double bond
 * stereo and parities in that order. initMolImport must run before readMol(Molecule), because it
 * sets the stream and the format.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MolBondUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads SMILES and SMARTS (one structure a line, optionally followed by white space and a
 * name): atoms of the organic subset and in brackets (isotope, aromaticity, hydrogen count,
 * charge, atom map), bonds, branches, ring closures, disconnected parts, reactions
 * (reactants&gt;agents&gt;products), tetrahedral (@, @@) and double bond (/, \) stereo. SMARTS
 * atoms and bonds become query atoms and bonds ({@link SmartsAtomQuerifier}).
 */
public class SmilesImport extends MolImportModule {

    /** Sort key of an implicit hydrogen or lone pair among the neighbours of a stereo centre. */
    static final int H_KEY = Integer.MAX_VALUE;

    /**
     * Set by initMolImport; readMol(Molecule) reads lines from it.
     */
    private MolInputStream istream;
    /**
     * The stream's format, used whenever the molecule's own input format does not name SMARTS.
     */
    private String format;
    /**
     * Stored as given by setOptions and handed out by getOptions; null until setOptions is called.
     */
    private String options;

    @Override
    public void setOptions(String opts) {
        options = opts;
    }

    protected String getOptions() {
        return options;
    }

    @Override
    public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
        // The superclass is initialised before the stream and format are kept here.
        super.initMolImport(is);
        istream = is;
        format = is.getFormat();
    }

    /**
     * An R-group molecule, so that a reaction can be read as its root.
     */
    @Override
    public Molecule createMol() {
        return new RgMolecule();
    }

    /**
     * Reads the next line that is not a comment ('#').
     */
    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String line;
        // Comment lines are skipped even with leading white space, because of the trim; an empty
        // line is not skipped and yields an empty structure.
        do {
            line = istream.readLine();
            if (line == null) {
                return false;
            }
        } while (line.trim().startsWith("#"));
        // The molecule's input format wins only if it begins with "sma" or "cxsma"; otherwise the
        // stream's format decides.
        String f = mol.getInputFormat();
        if (f == null || !(f.startsWith("sma") || f.startsWith("cxsma"))) {
            f = format;
        }
        // SMARTS mode needs the chosen format to begin with "smarts" or "cxsmarts", so "smarts:x"
        // parses as SMARTS and a null format as SMILES.
        readMol(line, mol, f != null && (f.startsWith("smarts") || f.startsWith("cxsmarts")));
        return true;
    }

    /**
     * Reads a SMILES line (SMILES, then white space and the name) into mol.
     */
    public void readMol(String line, Molecule mol) throws MolFormatException {
        readMol(line, mol, false);
    }

    protected void readMol(String line, Molecule mol, boolean smarts) throws MolFormatException {
        String s = line.trim();
        int ws = 0;
        // ws ends at the first white space, e.g. "CCO ethanol" gives ws=3; without white space it
        // equals the length and rest is empty.
        while (ws < s.length() && !Character.isWhitespace(s.charAt(ws))) {
            ++ws;
        }
        String rest = s.substring(ws).trim();
        // The molecule is cleared before parsing, so atoms of an earlier record do not remain.
        mol.clearForImport(smarts ? "smarts" : "smiles");
        Molecule target = parse(s.substring(0, ws), mol, smarts);
        readExtension(rest, mol, target);
    }

    /**
     * Reads what follows the SMILES string: here the molecule name.
     */
    protected void readExtension(String rest, Molecule mol, Molecule parsed) throws MolFormatException {
        // An empty rest leaves the existing name untouched.
        if (rest.length() != 0) {
            mol.setName(rest);
        }
    }

    /**
     * Builds the structure of a SMILES (or SMARTS) string into mol. Returns the molecule that got
     * the atoms (mol, the root of an R-group molecule, or the reaction).
     */
    protected Molecule parse(String smi, Molecule mol, boolean smarts) throws MolFormatException {
        // splitReaction returns either one part (no reaction) or exactly three parts.
        String[] parts = splitReaction(smi);
        if (parts.length == 1) {
            // An R-group molecule receives the atoms in its root; any other molecule receives them
            // directly.
            Molecule target = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
            new Parser(smi, smarts).build(target);
            // build already zeroes the target's dimension; here the wrapping molecule is zeroed
            // too.
            if (target != mol) {
                mol.setDim(0);
            }
            return target;
        }
        RxnMolecule rxn;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rxn = new RxnMolecule();
            ((RgMolecule) mol).setRoot(rxn);
        } else {
            // Only an RxnMolecule or an RgMolecule can hold a reaction.
            throw new MolFormatException("Cannot read reaction SMILES into a " + mol.getClass().getSimpleName());
        }
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
        for (int i = 0; i < 3; ++i) {
            // An empty part is skipped, e.g. the agents of "CC>>CO".
            if (parts[i].length() == 0) {
                continue;
            }
            // Each part is parsed into a temporary molecule and cut into fragments, so "CC.O>>CO"
            // gives two reactant components.
            Molecule all = new Molecule();
            new Parser(parts[i], smarts).build(all);
            for (Molecule frag : all.convertToFrags()) {
                rxn.addComponent(frag, types[i]);
            }
        }
        rxn.setDim(0);
        mol.setDim(0);
        return rxn;
    }

    /**
     * Splits "reactants&gt;agents&gt;products" at the '&gt;' signs outside brackets.
     */
    private static String[] splitReaction(String s) throws MolFormatException {
        List<String> parts = new ArrayList<String>();
        // Bracket depth keeps a '>' inside [...] from splitting the string.
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '[') {
                ++depth;
            } else if (c == ']') {
                --depth;
            } else if (c == '>' && depth == 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        // "CC>O>CO" gives three parts and "C>>C" gives {"C", "", "C"}; "A>B" gives two parts and
        // is rejected.
        if (parts.size() != 1 && parts.size() != 3) {
            throw new MolFormatException("Invalid reaction SMILES \"" + s + "\"");
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Sets the double bonds of rings smaller than 8 atoms to cis (trans is not possible there).
     */
    public static void fixCisInSmallRings(Molecule m) {
        MolBondUtil.setSmallRingDoubleBondStereos(m);
    }

    /**
     * One pass over a SMILES string (without reaction arrows).
     */
    static class Parser {
        private final String s;
        private final boolean smarts;
        /**
         * Current read position, advanced by readBond, readRingNumber and readAtom, and shown
         * 1-based in error messages.
         */
        private int pos = 0;

        /**
         * The index in this list is the atom number shared by every parallel list; readAtom
         * appends to all of them but hasFrom, which build appends right after.
         */
        private final List<MolAtom> atoms = new ArrayList<MolAtom>();
        /** Neighbour order of each atom as written (MolAtom, H marker or open ring). */
        private final List<List<Object>> neighbours = new ArrayList<List<Object>>();
        /** Chirality of each atom: 1 for @, -1 for @@, 0 if none. */
        private final List<Integer> chirality = new ArrayList<Integer>();
        /** Hydrogen count given in brackets, -1 for organic subset atoms. */
        private final List<Integer> hcount = new ArrayList<Integer>();
        /**
         * True for lower-case organic atoms, lower-case bracket elements, the SMARTS atom 'a', and
         * SMARTS bracket atoms that SmartsAtomQuerifier reports aromatic.
         */
        private final List<Boolean> aromatic = new ArrayList<Boolean>();
        /** True for atoms that follow another atom (not the first of a part). */
        private final List<Boolean> hasFrom = new ArrayList<Boolean>();
        /**
         * Every bond in creation order; setDoubleBondStereo scans it for double bonds.
         */
        private final List<MolBond> bonds = new ArrayList<MolBond>();
        /** Directional mark of bonds: the bond, its first atom as written, '/' or '\'. */
        private final List<Object[]> directional = new ArrayList<Object[]>();
        /**
         * SMILES bonds written without a symbol between two aromatic atoms;
         * fixImplicitAromaticBonds may turn them single.
         */
        private final List<MolBond> implicitAromatic = new ArrayList<MolBond>();
        /**
         * Ring number to {opening atom index, bond symbol or null, slot in that atom's neighbour
         * list}; the entry is removed on closing, so a number can be reused later.
         */
        private final Map<Integer, Object[]> openRings = new HashMap<Integer, Object[]>();

        /**
         * Marker for an implicit hydrogen or lone pair in a neighbour list, recognised by
         * identity.
         */
        private static final Object H_MARK = new Object();

        Parser(String s, boolean smarts) {
            this.s = s;
            this.smarts = smarts;
        }

        private MolFormatException error(String msg) {
            // pos + 1 gives a 1-based position for the message.
            return new MolFormatException(msg + " at position " + (pos + 1) + " in \"" + s + "\"");
        }

        void build(Molecule mol) throws MolFormatException {
            // 0D before any bond is added: no stereo is frozen from the empty coordinates
            mol.setDim(0);
            // Indexes of the atoms where open branches start, popped at ')'.
            List<Integer> stack = new ArrayList<Integer>();
            // -1 at the start and after '.', meaning the next atom begins a new part with no bond.
            int prev = -1;
            // Bond symbol waiting for the next atom or ring digit; null means none was written.
            String bond = null;
            boolean dot = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '(') {
                    // "C(=O)" is accepted; "(C)" and "C=(O)" are rejected.
                    if (prev < 0 || bond != null) {
                        throw error("Unexpected '('");
                    }
                    stack.add(prev);
                    ++pos;
                } else if (c == ')') {
                    if (stack.isEmpty() || bond != null) {
                        throw error("Unexpected ')'");
                    }
                    // The chain goes on from the branch atom, so in "CC(C)O" the O bonds to the
                    // second C.
                    prev = stack.remove(stack.size() - 1);
                    ++pos;
                } else if (c == '.') {
                    if (bond != null) {
                        throw error("Bond before '.'");
                    }
                    prev = -1;
                    dot = true;
                    ++pos;
                } else if (isBondChar(c)) {
                    // In SMILES a second bond symbol is an error ("C=-C"); in SMARTS readBond
                    // takes a whole run such as "-,=".
                    if (prev < 0 || bond != null && !smarts) {
                        throw error("Unexpected bond '" + c + "'");
                    }
                    bond = readBond();
                } else if (Character.isDigit(c) || c == '%') {
                    if (prev < 0) {
                        throw error("Ring closure without atom");
                    }
                    // A pending bond belongs to the ring closure, as in "C=1CCCCC1".
                    ringClosure(mol, prev, readRingNumber(), bond);
                    bond = null;
                } else {
                    int a = readAtom(mol);
                    // hasFrom is recorded before addBond, in step with the atom just read.
                    hasFrom.add(prev >= 0);
                    if (prev >= 0) {
                        addBond(mol, prev, a, bond, false);
                    } else if (bond != null) {
                        throw error("Bond without first atom");
                    }
                    bond = null;
                    prev = a;
                }
            }
            if (bond != null) {
                throw error("Bond without second atom");
            }
            if (!stack.isEmpty()) {
                throw error("Unclosed branch");
            }
            if (!openRings.isEmpty()) {
                throw new MolFormatException("Unclosed ring " + openRings.keySet().iterator().next()
                        + " in \"" + s + "\"");
            }
            // A lone "." is rejected, but an empty string yields no atoms and no error.
            if (dot && atoms.isEmpty()) {
                throw error("No atoms");
            }
            // Aromatic bonds are settled before the valence check in setHydrogens; stereo comes
            // last, after every bond and neighbour list is complete.
            fixImplicitAromaticBonds(mol);
            setHydrogens(mol);
            setDoubleBondStereo();
            setParities(mol);
        }

        private static boolean isBondChar(char c) {
            // Besides bond symbols, the set includes the SMARTS operators '@', '!', ',', ';' and
            // '&'.
            return "-=#$:/\\~@!,;&".indexOf(c) >= 0;
        }

        private String readBond() {
            int start = pos;
            // SMILES reads one character; SMARTS reads the whole run, e.g. "!@" or "-,=".
            while (pos < s.length() && isBondChar(s.charAt(pos))) {
                ++pos;
                if (!smarts) {
                    break;
                }
            }
            return s.substring(start, pos);
        }

        private int readRingNumber() throws MolFormatException {
            char c = s.charAt(pos);
            // A bare digit is a ring number from 0 to 9.
            if (c != '%') {
                ++pos;
                return c - '0';
            }
            // "%(123)" gives 123, up to the first ')' after the '%'.
            if (pos + 1 < s.length() && s.charAt(pos + 1) == '(') {
                int e = s.indexOf(')', pos);
                if (e < 0) {
                    throw error("Unclosed ring number");
                }
                try {
                    int n = Integer.parseInt(s.substring(pos + 2, e));
                    pos = e + 1;
                    return n;
                } catch (NumberFormatException ex) {
                    throw error("Invalid ring number");
                }
            }
            // "%12" gives 12; a '%' followed by fewer than two digits is an error.
            if (pos + 2 < s.length() && Character.isDigit(s.charAt(pos + 1)) && Character.isDigit(s.charAt(pos + 2))) {
                int n = Integer.parseInt(s.substring(pos + 1, pos + 3));
                pos += 3;
                return n;
            }
            throw error("Invalid ring number");
        }

        private void ringClosure(Molecule mol, int a, int rn, String bond) throws MolFormatException {
            Object[] open = openRings.remove(rn);
            // At the first occurrence a placeholder takes the current slot in the atom's neighbour
            // list, so the ring bond keeps the written order that chirality needs.
            if (open == null) {
                List<Object> nb = neighbours.get(a);
                Object[] ring = {a, bond, nb.size()};
                nb.add(ring);
                openRings.put(rn, ring);
                return;
            }
            int b = (Integer) open[0];
            // "C11" closes a ring on its own atom and is rejected.
            if (b == a) {
                throw error("Ring closure to the same atom");
            }
            String bond0 = (String) open[1];
            // Bonds given at both ends must match, except that a '/' and a '\' may differ, since
            // each mark reads from its own end.
            if (bond != null && bond0 != null && !bond.equals(bond0)
                    && !(isDirection(bond) && isDirection(bond0))) {
                throw error("Conflicting ring closure bonds");
            }
            // The placeholder of the opening atom is replaced by the closing atom.
            neighbours.get(b).set((Integer) open[2], atoms.get(a));
            // The bond symbol at the closing wins; otherwise the one at the opening is used.
            String bs = bond != null ? bond : bond0;
            // With ring=true only the closing atom's list gets a new entry, because the opening
            // atom's slot is already filled.
            MolBond mb = addBond(mol, b, a, bs, true);
            if (mb != null && bs != null && isDirection(bs)) {
                // the mark given at the ring opening reads from the opening atom, the one at
                // the closing from the closing atom
                directional.set(directional.size() - 1,
                        new Object[] {mb, atoms.get(bond != null ? a : b), bs.charAt(0)});
            }
        }

        private static boolean isDirection(String b) {
            return b.equals("/") || b.equals("\\");
        }

        /**
         * Adds a bond between atoms i and j (i written first).
         */
        private MolBond addBond(Molecule mol, int i, int j, String bond, boolean ring) throws MolFormatException {
            MolAtom a1 = atoms.get(i);
            MolAtom a2 = atoms.get(j);
            // Closing a ring between already bonded atoms, e.g. "C1C1", is rejected here.
            if (a1.getBondTo(a2) != null) {
                throw error("Two bonds between the same atoms");
            }
            int type;
            int flags = 0;
            if (bond == null) {
                // SMARTS reads an unwritten bond as single-or-aromatic; SMILES reads it as
                // aromatic only between two aromatic atoms, e.g. in "c1ccccc1".
                if (smarts) {
                    type = MolBond.SINGLE_OR_AROMATIC;
                } else {
                    type = aromatic.get(i) && aromatic.get(j) ? MolBond.AROMATIC : MolBond.SINGLE;
                }
            } else {
                int[] tf = bondType(bond);
                type = tf[0];
                flags = tf[1];
            }
            // The topology flags of a SMARTS bond are combined with the type into one value.
            MolBond b = new MolBond(a1, a2, type | flags);
            mol.add(b);
            bonds.add(b);
            if (bond == null && type == MolBond.AROMATIC) {
                implicitAromatic.add(b);
            }
            if (bond != null && isDirection(bond)) {
                // The mark reads from a1, the atom written first; ringClosure may replace this
                // entry.
                directional.add(new Object[] {b, a1, bond.charAt(0)});
            }
            // A chain bond adds each atom to the other's neighbour list.
            if (!ring) {
                neighbours.get(i).add(a2);
                neighbours.get(j).add(a1);
            } else {
                neighbours.get(j).add(a1);
            }
            return b;
        }

        /**
         * Bond type and flags of a bond symbol (SMARTS bond expressions in query mode).
         */
        private int[] bondType(String b) throws MolFormatException {
            switch (b) {
            case "-":
            // '/' and '\' are single bonds; their direction is kept in directional.
            case "/":
            case "\\":
                return new int[] {MolBond.SINGLE, 0};
            case "=":
                return new int[] {MolBond.DOUBLE, 0};
            case "#":
                return new int[] {MolBond.TRIPLE, 0};
            case "$":
                // '$' is read as a triple bond.
                return new int[] {MolBond.TRIPLE, 0};
            case ":":
                return new int[] {MolBond.AROMATIC, 0};
            case "~":
                return new int[] {MolBond.ANY, 0};
            default:
                break;
            }
            // Any other symbol is an error in SMILES.
            if (!smarts) {
                throw error("Invalid bond \"" + b + "\"");
            }
            // SMARTS bond expression: an "or" list of single, double, aromatic, with ring/chain
            int flags = 0;
            String expr = b;
            // A term ending in "!@" or "@" sets the chain or ring flag and is stripped; the last
            // such term decides. For example "=;@" gives a double bond with TOPOLOGY_RING.
            for (String t : expr.split("[;&]")) {
                if (t.endsWith("!@")) {
                    flags = MolBond.TOPOLOGY_CHAIN;
                    expr = expr.replace(t, t.substring(0, t.length() - 2));
                } else if (t.endsWith("@")) {
                    flags = MolBond.TOPOLOGY_RING;
                    expr = expr.replace(t, t.substring(0, t.length() - 1));
                }
            }
            expr = expr.replace(";", "").replace("&", "");
            // A bare topology expression such as "@" leaves nothing, and an empty expression means
            // any bond.
            boolean single = false, dbl = false, arom = false, any = expr.length() == 0;
            for (String t : expr.split(",")) {
                switch (t) {
                case "-":
                case "/":
                case "\\":
                    single = true;
                    break;
                case "=":
                    dbl = true;
                    break;
                case ":":
                    arom = true;
                    break;
                case "~":
                    any = true;
                    break;
                case "":
                    break;
                // Unknown terms such as "!=", or "#" inside a list, widen the query to any bond.
                default:
                    any = true;
                }
            }
            int type;
            // "-,=" gives SINGLE_OR_DOUBLE and "-,=,:" gives ANY; SINGLE is the fallback when no
            // term set a flag.
            if (any || single && dbl && arom) {
                type = MolBond.ANY;
            } else if (single && dbl) {
                type = MolBond.SINGLE_OR_DOUBLE;
            } else if (single && arom) {
                type = MolBond.SINGLE_OR_AROMATIC;
            } else if (dbl && arom) {
                type = MolBond.DOUBLE_OR_AROMATIC;
            } else if (dbl) {
                type = MolBond.DOUBLE;
            } else if (arom) {
                type = MolBond.AROMATIC;
            } else {
                type = MolBond.SINGLE;
            }
            return new int[] {type, flags};
        }

        private int readAtom(Molecule mol) throws MolFormatException {
            char c = s.charAt(pos);
            MolAtom a;
            boolean arom = false;
            int h = -1;
            int chiral = 0;
            if (c == '[') {
                // SMILES closes the bracket at the first ']'.
                int e = s.indexOf(']', pos);
                // SMARTS recursive expressions may hold brackets
                if (smarts) {
                    // Depth counting finds the matching ']', so "[$([CH3])]" is read as one atom.
                    int depth = 0;
                    for (e = pos; e < s.length(); ++e) {
                        char x = s.charAt(e);
                        if (x == '[') {
                            ++depth;
                        } else if (x == ']' && --depth == 0) {
                            break;
                        }
                    }
                    if (e >= s.length()) {
                        e = -1;
                    }
                }
                if (e < 0) {
                    throw error("Unclosed '['");
                }
                String in = s.substring(pos + 1, e);
                a = new MolAtom(0);
                // In SMILES an atom list such as "[C,N]" is also read as a query atom; its
                // hydrogen count stays -1.
                if (smarts || in.indexOf(',') >= 0) { // an atom list is read as in SMARTS
                    SmartsAtomQuerifier.setSMARTS(a, in);
                    arom = SmartsAtomQuerifier.isAromatic(in);
                    chiral = SmartsAtomQuerifier.chirality(in);
                } else {
                    int[] info = parseBracket(in, a);
                    h = info[0];
                    chiral = info[1];
                    arom = info[2] != 0;
                }
                pos = e + 1;
            } else {
                String sym;
                // Only "Cl" and "Br" are read as two-letter organic subset symbols.
                if ((c == 'C' || c == 'B') && pos + 1 < s.length() && "lr".indexOf(s.charAt(pos + 1)) >= 0
                        && (c == 'C' ? s.charAt(pos + 1) == 'l' : s.charAt(pos + 1) == 'r')) {
                    sym = s.substring(pos, pos + 2);
                } else {
                    sym = String.valueOf(c);
                }
                int atno;
                if (sym.equals("*")) {
                    atno = MolAtom.ANY;
                } else if (smarts && (sym.equals("a") || sym.equals("A"))) {
                    atno = MolAtom.ANY;
                    arom = sym.equals("a");
                } else if ("B C N O P S F Cl Br I".contains(sym) && Character.isUpperCase(c)) {
                    atno = MolAtom.numOf(sym);
                } else if ("bcnops".indexOf(c) >= 0) {
                    atno = MolAtom.numOf(String.valueOf(Character.toUpperCase(c)));
                    arom = true;
                } else {
                    throw error("Invalid atom '" + c + "'");
                }
                pos += sym.length();
                a = new MolAtom(atno);
                // SMARTS organic atoms get the "a" query property (1 aromatic, 0 aliphatic), so
                // "C" is limited to aliphatic carbon; 'a' and 'A' get it too, '*' does not.
                if (smarts && atno != MolAtom.ANY) {
                    a.setQProp("a", arom ? 1 : 0);
                } else if (smarts && (sym.equals("a") || sym.equals("A"))) {
                    a.setQProp("a", arom ? 1 : 0);
                }
            }
            // All parallel lists grow together, and the returned index is the new atom's number.
            mol.add(a);
            atoms.add(a);
            List<Object> nb = new ArrayList<Object>();
            neighbours.add(nb);
            chirality.add(chiral);
            hcount.add(h);
            aromatic.add(arom);
            return atoms.size() - 1;
        }

        /**
         * Reads a SMILES bracket atom: isotope, symbol, chirality, H count, charge, atom map.
         * Returns {H count, chirality, aromatic}.
         */
        private int[] parseBracket(String in, MolAtom a) throws MolFormatException {
            int i = 0;
            int n = in.length();
            int mass = 0;
            // Leading digits are the mass number, e.g. 13 in "13CH4".
            while (i < n && Character.isDigit(in.charAt(i))) {
                mass = mass * 10 + in.charAt(i++) - '0';
            }
            if (i >= n) {
                throw error("Missing element symbol in [" + in + "]");
            }
            boolean arom = false;
            int atno;
            char c = in.charAt(i);
            if (c == '*') {
                atno = MolAtom.ANY;
                ++i;
            } else if (Character.isUpperCase(c)) {
                // A two-letter symbol is taken only if it is a real element, so "Cl" is chlorine
                // while in "CH4" the 'H' belongs to the hydrogen count.
                String two = i + 1 < n && Character.isLowerCase(in.charAt(i + 1)) ? in.substring(i, i + 2) : null;
                if (two != null && isElement(two)) {
                    atno = MolAtom.numOf(two);
                    i += 2;
                } else {
                    atno = MolAtom.numOf(String.valueOf(c));
                    ++i;
                }
            } else if (Character.isLowerCase(c)) {
                // an aromatic atom: se, as, te as in SMILES, and any other element written in lower case
                String two = i + 1 < n && Character.isLowerCase(in.charAt(i + 1))
                        ? Character.toUpperCase(c) + in.substring(i + 1, i + 2) : null;
                String one = String.valueOf(Character.toUpperCase(c));
                if (two != null && isElement(two)) {
                    atno = MolAtom.numOf(two);
                    i += 2;
                } else if (isElement(one)) {
                    atno = MolAtom.numOf(one);
                    ++i;
                } else {
                    throw error("Invalid element in [" + in + "]");
                }
                arom = true;
            } else {
                throw error("Invalid element in [" + in + "]");
            }
            if (atno <= 0 || atno > 118 && atno != MolAtom.ANY) {
                throw error("Unknown element in [" + in + "]");
            }
            a.setAtno(atno);
            if (mass > 0) {
                a.setMassno(mass);
            }
            int chiral = 0;
            // '@' or "@TH1" gives 1, "@@" or "@TH2" gives -1; other chirality classes remain
            // unread and fail at the final check.
            if (i < n && in.charAt(i) == '@') {
                chiral = 1;
                ++i;
                if (i < n && in.charAt(i) == '@') {
                    chiral = -1;
                    ++i;
                } else if (in.startsWith("TH1", i)) {
                    i += 3;
                } else if (in.startsWith("TH2", i)) {
                    chiral = -1;
                    i += 3;
                }
            }
            // A bracket atom without 'H' has no hydrogens (0), unlike organic subset atoms (-1);
            // only one digit is read, so "H12" fails at the final check.
            int h = 0;
            if (i < n && in.charAt(i) == 'H') {
                ++i;
                h = 1;
                if (i < n && Character.isDigit(in.charAt(i))) {
                    h = in.charAt(i++) - '0';
                }
            }
            int charge = 0;
            // "++" gives +2, "+2" gives +2 and "-" gives -1; "++2" leaves the digit unread and
            // fails.
            if (i < n && (in.charAt(i) == '+' || in.charAt(i) == '-')) {
                char sign = in.charAt(i);
                int q = 0;
                while (i < n && in.charAt(i) == sign) {
                    ++q;
                    ++i;
                }
                if (q == 1 && i < n && Character.isDigit(in.charAt(i))) {
                    q = 0;
                    while (i < n && Character.isDigit(in.charAt(i))) {
                        q = q * 10 + in.charAt(i++) - '0';
                    }
                }
                charge = sign == '+' ? q : -q;
            }
            // The charge is set even when zero.
            a.setCharge(charge);
            if (i < n && in.charAt(i) == ':') {
                ++i;
                int map = 0;
                int start = i;
                while (i < n && Character.isDigit(in.charAt(i))) {
                    map = map * 10 + in.charAt(i++) - '0';
                }
                // A ':' must be followed by at least one digit.
                if (i == start) {
                    throw error("Missing atom map number in [" + in + "]");
                }
                a.setAtomMap(map);
            }
            // Any character left over makes the bracket invalid.
            if (i != n) {
                throw error("Invalid bracket atom [" + in + "]");
            }
            return new int[] {h, chiral, arom ? 1 : 0};
        }

        private static boolean isElement(String sym) {
            int z = MolAtom.numOf(sym);
            // True only if numOf gives a number from 1 to 118 and symbolOf of that number spells
            // sym exactly, case included.
            return z > 0 && z <= 118 && sym.equals(MolAtom.symbolOf(z));
        }

        /**
         * A bond between aromatic atoms given without symbol is aromatic only in a ring (as
         * between the rings of biphenyl, c1ccccc1c1ccccc1, it is single).
         */
        private void fixImplicitAromaticBonds(Molecule mol) {
            // Only SMILES bonds collect here, since SMARTS never makes an implicit aromatic bond.
            for (MolBond b : implicitAromatic) {
                if (!inRing(b)) {
                    b.setType(MolBond.SINGLE);
                }
            }
        }

        /**
         * Depth-first search from atom1 that never uses b: reaching atom2 another way means b lies
         * in a ring. A benzene bond has a five-bond path around; the link of biphenyl has none.
         */
        private boolean inRing(MolBond b) {
            MolAtom from = b.getAtom1();
            MolAtom to = b.getAtom2();
            List<MolAtom> todo = new ArrayList<MolAtom>();
            java.util.Set<MolAtom> seen = new java.util.HashSet<MolAtom>();
            todo.add(from);
            seen.add(from);
            while (!todo.isEmpty()) {
                MolAtom x = todo.remove(todo.size() - 1);
                for (int k = 0; k < x.getBondCount(); ++k) {
                    MolBond xb = x.getBond(k);
                    if (xb == b) {
                        continue;
                    }
                    MolAtom y = xb.getOtherAtom(x);
                    if (y == to) {
                        return true;
                    }
                    if (seen.add(y)) {
                        todo.add(y);
                    }
                }
            }
            return false;
        }

        /**
         * Hydrogen counts of bracket atoms: a SMILES [CH2] has exactly two; where the valence
         * rules would give another count, the valence is fixed. In SMARTS the count is a query.
         */
        private void setHydrogens(Molecule mol) {
            // In SMARTS the hydrogen count stays in the query and valences are not touched.
            if (smarts) {
                return;
            }
            for (int i = 0; i < atoms.size(); ++i) {
                int h = hcount.get(i);
                if (h >= 0) {
                    atoms.get(i).setImplicitHcount(h);
                }
            }
            // The valence check runs after the given counts are set; atoms whose count then
            // differs get a valence property.
            mol.valenceCheck();
            for (int i = 0; i < atoms.size(); ++i) {
                MolAtom a = atoms.get(i);
                int h = hcount.get(i);
                if (h >= 0 && a.getImplicitHcount() != h && !a.hasAromaticBond()) {
                    // The valence becomes h plus the bond order sum (half of twicesumbonds), e.g.
                    // "C[CH]C" gives 1 + 4/2 = 3. Atoms with aromatic bonds are left as they are.
                    a.setValenceProp(h + a.twicesumbonds(true, false) / 2);
                    a.valenceCheck();
                }
            }
        }

        /**
         * Cis/trans of the double bonds from the '/' and '\' marks of the bonds beside them.
         */
        private void setDoubleBondStereo() {
            for (MolBond b : bonds) {
                if (b.getType() != MolBond.DOUBLE) {
                    continue;
                }
                // Both ends of the double bond need a marked bond beside them; otherwise no stereo
                // is set.
                Object[] m1 = mark(b.getAtom1(), b);
                Object[] m2 = mark(b.getAtom2(), b);
                if (m1 == null || m2 == null) {
                    continue;
                }
                int d1 = direction(b.getAtom1(), m1);
                int d2 = direction(b.getAtom2(), m2);
                MolBond lb1 = (MolBond) m1[0];
                MolBond lb2 = (MolBond) m2[0];
                // In "F/C=C/F" the left mark reads from F, giving d1=-1, and the right from C,
                // giving d2=+1, so the result is TRANS; "F/C=C\F" gives -1 and -1, so CIS.
                b.setStereo2Flags(lb1.getOtherAtom(b.getAtom1()), lb2.getOtherAtom(b.getAtom2()),
                        d1 == d2 ? StereoConstants.CIS : StereoConstants.TRANS);
            }
        }

        private Object[] mark(MolAtom a, MolBond dbl) {
            // The first marked bond in written order at that atom wins; any later one is not used.
            for (Object[] d : directional) {
                MolBond mb = (MolBond) d[0];
                if (mb != dbl && (mb.getAtom1() == a || mb.getAtom2() == a)) {
                    return d;
                }
            }
            return null;
        }

        /**
         * +1 if the ligand of the marked bond is "above" the double bond atom a, -1 if below.
         */
        private static int direction(MolAtom a, Object[] d) {
            MolAtom first = (MolAtom) d[1];
            boolean up = (Character) d[2] == '/';
            // The result is +1 when "the mark reads from a" equals "the mark is '/'", and -1
            // otherwise.
            return (first == a) == up ? 1 : -1;
        }

        /**
         * Tetrahedral parities from @ and @@: the neighbour order as written is compared with
         * the order of atom indexes (hydrogen last).
         */
        private void setParities(Molecule mol) {
            for (int i = 0; i < atoms.size(); ++i) {
                int c = chirality.get(i);
                if (c == 0) {
                    continue;
                }
                MolAtom a = atoms.get(i);
                List<Object> nb = neighbours.get(i);
                // In "F[C@H](Cl)Br" the list becomes F, H, Cl, Br; in "[C@H](F)(Cl)Br" the H comes
                // first.
                if (nb.size() == 3) {
                    // the hydrogen of [C@H] (or a lone pair) follows the atom written before,
                    // or comes first if there is none
                    nb.add(hasFrom.get(i) ? 1 : 0, H_MARK);
                }
                // Centres with any other neighbour count get no parity.
                if (nb.size() != 4) {
                    continue;
                }
                int[] keys = new int[4];
                for (int k = 0; k < 4; ++k) {
                    Object o = nb.get(k);
                    // Hydrogens get the largest keys, H_KEY - k, so they sort last and stay
                    // distinct from each other; other neighbours are keyed by molecule index.
                    keys[k] = (o == H_MARK || o instanceof MolAtom && ((MolAtom) o).getAtno() == 1)
                            ? H_KEY - k : mol.indexOf((MolAtom) o);
                }
                int sign = MolAtom.paritySign(keys[0], keys[1], keys[2], keys[3]);
                // A zero sign gives no parity.
                if (sign == 0) {
                    continue;
                }
                // The written chirality (1 or -1) times the permutation sign chooses odd or even;
                // e.g. '@' with sign -1 gives PARITY_ODD.
                int p = c * sign < 0 ? StereoConstants.PARITY_ODD : StereoConstants.PARITY_EVEN;
                mol.setParity(mol.indexOf(a), p);
            }
        }
    }
}
