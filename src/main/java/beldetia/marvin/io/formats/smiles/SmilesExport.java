/*
 * Turns molecules and reactions into SMILES or SMARTS text lines. convert preprocesses the
 * molecule, gets the string from toSmiles, lets subclasses add more through appendExtension, then
 * appends the tab-separated property values chosen by the T option. toSmiles builds one Writer per
 * molecule graph or reaction component. Each Writer first walks a whole fragment depth-first to
 * fix the spanning tree, the ring closures and the cis/trans bond marks, and only then writes its
 * atoms, so ring numbers and stereo symbols can rely on that tree. With the u option, atoms are
 * visited in an order taken from canonical ranks instead of their index order.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes SMILES and SMARTS, one structure a line. Options (after "smiles:"): the options of
 * {@link MolExportModule} (a aromatize, -a dearomatize, H/-H add/remove explicit hydrogens), u
 * unique (canonical) SMILES, T followed by property names separated by ':' (written after the
 * SMILES, separated by tabs).
 */
public class SmilesExport extends MolExportModule {

    /**
     * Element symbols that may be written without brackets when charge, isotope, map, chirality,
     * radicals and hydrogen count allow it; atomString treats '*' the same way.
     */
    private static final List<String> ORGANIC = Arrays.asList("B", "C", "N", "O", "P", "S", "F", "Cl", "Br", "I");
    /**
     * Elements that are written in lower case when they carry an aromatic bond.
     */
    private static final List<String> AROMATIC = Arrays.asList("B", "C", "N", "O", "P", "S", "As", "Se");

    /**
     * Set by the u option; makes each Writer compute canonical ranks and start fragments at atoms
     * with fewer bonds.
     */
    private boolean unique = false;
    /**
     * Property names from the T option, in output order; null means no property columns are
     * written.
     */
    private List<String> fields = null;
    /** Atoms in the order written, for the last molecule that is not a reaction. */
    private List<MolAtom> lastOrder = null;

    @Override
    public Object open(String fmtopts) throws MolExportException {
        // Both option fields are cleared before the superclass handles the option string, so
        // settings from an earlier open do not carry over.
        unique = false;
        fields = null;
        return super.open(fmtopts);
    }

    @Override
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        // Returns the index just past the consumed option. For 'T', everything up to the next
        // comma is taken and split on ':', so 'Tname:value,u' gives the names name and value and
        // continues at the comma; empty names from '::' are dropped.
        char c = opts.charAt(i);
        if (c == 'u') {
            unique = true;
            return i + 1;
        }
        if (c == 'T') {
            int j = i + 1;
            while (j < opts.length() && opts.charAt(j) != ',') {
                ++j;
            }
            fields = new ArrayList<String>();
            for (String f : opts.substring(i + 1, j).split(":")) {
                if (f.length() != 0) {
                    fields.add(f);
                }
            }
            return j;
        }
        // 'r' and 'b' consume any digits after them, so the next option starts right after the
        // number.
        if (c == 'r' || c == 'b') {
            // accepted, no effect on the output of this writer
            int j = i + 1;
            while (j < opts.length() && Character.isDigit(opts.charAt(j))) {
                ++j;
            }
            return j;
        }
        return super.parseOption(opts, i);
    }

    /**
     * True when the format name ends with smarts, which switches the Writers to query atom and
     * bond symbols.
     */
    protected final boolean isSmarts() {
        String f = getFormat();
        return f != null && f.endsWith("smarts");
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // The converted molecule is written, but the property columns below are read from the
        // original molecule's properties.
        Molecule m = preconvert(mol);
        StringBuilder sb = new StringBuilder(toSmiles(m));
        appendExtension(sb, m);
        if (fields != null) {
            for (String f : fields) {
                String v = MPropHandler.convertToString(mol.properties(), f);
                // A missing value gives an empty column, and newlines inside a value become
                // spaces, so each structure stays on one line.
                sb.append('\t').append(v == null ? "" : v.replace('\n', ' '));
            }
        }
        return sb.append('\n').toString();
    }

    /**
     * Writes what follows the SMILES string (nothing here).
     */
    protected void appendExtension(StringBuilder sb, Molecule m) throws MolExportException {
    }

    /**
     * The SMILES (or SMARTS) string of a molecule or reaction.
     */
    protected String toSmiles(Molecule m) throws MolExportException {
        // For an R-group molecule only the root structure is written.
        MoleculeGraph g = m instanceof RgMolecule ? ((RgMolecule) m).getRoot() : m;
        // Cleared first so that getWrittenAtoms returns null after a reaction.
        lastOrder = null;
        if (g instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) g;
            // Components are written as reactants>agents>products, with '.' between the components
            // of one group; for example, one reactant, no agent and one product give A>>B.
            int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
            StringBuilder sb = new StringBuilder();
            for (int t = 0; t < 3; ++t) {
                if (t > 0) {
                    sb.append('>');
                }
                for (int i = 0; i < rxn.getComponentCount(types[t]); ++i) {
                    if (i > 0) {
                        sb.append('.');
                    }
                    // Each component gets its own Writer, so ring numbers and canonical ranks
                    // start over for each component.
                    sb.append(new Writer(rxn.getComponent(types[t], i), unique, isSmarts()).write());
                }
            }
            return sb.toString();
        }
        Writer w = new Writer(g, unique, isSmarts());
        String smi = w.write();
        // Kept for getWrittenAtoms; the list covers all fragments, in the order they appear in the
        // string.
        lastOrder = w.order;
        return smi;
    }

    /**
     * Atoms of the last molecule written in the order written; null after a reaction.
     */
    protected final List<MolAtom> getWrittenAtoms() {
        return lastOrder;
    }

    /**
     * Writes one molecule graph (all its fragments).
     */
    static class Writer {
        private final MoleculeGraph mol;
        private final boolean smarts;
        private final int n;
        /**
         * Sort key of each atom when choosing start atoms and neighbour order; it is the atom
         * index itself unless unique is set.
         */
        private final int[] rank;
        private final boolean unique;
        private final boolean[] visited;
        /**
         * Bonds of the depth-first spanning tree; a visited neighbour reached across a bond that
         * is not in this map closes a ring.
         */
        private final Map<MolBond, Boolean> treeBond = new HashMap<MolBond, Boolean>();
        /** Ring closure bonds at each atom, in the order written. */
        private final List<List<MolBond>> ringBonds = new ArrayList<List<MolBond>>();
        /**
         * Ring number given to a ring closure bond when its first end is written; the entry stays
         * after the number is freed.
         */
        private final Map<MolBond, Integer> ringNumber = new HashMap<MolBond, Integer>();
        /**
         * Ring numbers in use while writing; slot 0 is never taken because numbering starts at 1.
         */
        private final boolean[] usedNumbers = new boolean[100];
        /** Direction marks of single bonds: +1 if the second atom of the bond is "above". */
        private final Map<MolBond, Integer> marks = new HashMap<MolBond, Integer>();
        /**
         * Atoms in depth-first preorder, which is also the order in which writeAtom emits them.
         */
        private final List<MolAtom> order = new ArrayList<MolAtom>();
        /**
         * Atom from which each atom was reached; null for the start atom of a fragment.
         */
        private final MolAtom[] parent;
        private final List<List<MolAtom>> children = new ArrayList<List<MolAtom>>();

        Writer(MoleculeGraph mol, boolean unique, boolean smarts) {
            this.mol = mol;
            this.smarts = smarts;
            n = mol.getAtomCount();
            this.unique = unique;
            rank = unique ? canonicalRanks(mol) : identity(n);
            visited = new boolean[n];
            parent = new MolAtom[n];
            for (int i = 0; i < n; ++i) {
                ringBonds.add(new ArrayList<MolBond>());
                children.add(new ArrayList<MolAtom>());
            }
        }

        private static int[] identity(int n) {
            int[] r = new int[n];
            for (int i = 0; i < n; ++i) {
                r[i] = i;
            }
            return r;
        }

        /**
         * Each pass starts a new fragment at the unvisited atom that before ranks first. It walks
         * that fragment with dfs and marks its double bonds before writing it, because writing
         * needs the ring and mark data of the whole fragment.
         */
        String write() {
            StringBuilder sb = new StringBuilder();
            while (true) {
                int start = -1;
                for (int i = 0; i < n; ++i) {
                    if (!visited[i] && (start < 0 || before(i, start))) {
                        start = i;
                    }
                }
                if (start < 0) {
                    break;
                }
                int first = order.size();
                dfs(mol.getAtom(start), null);
                // first is where this fragment begins in order, so marks are set only for this
                // fragment's atoms.
                setDirectionMarks(first);
                if (sb.length() > 0) {
                    sb.append('.');
                }
                writeAtom(sb, mol.getAtom(start));
            }
            return sb.toString();
        }

        /**
         * Order of start atoms: by rank; in unique SMILES atoms with fewer bonds first.
         */
        private boolean before(int i, int j) {
            // For example, an atom with one bond starts before an atom with three bonds, whatever
            // their ranks.
            if (unique) {
                int di = mol.getAtom(i).getBondCount();
                int dj = mol.getAtom(j).getBondCount();
                if (di != dj) {
                    return di < dj;
                }
            }
            return rank[i] < rank[j];
        }

        private int idx(MolAtom a) {
            return mol.indexOf(a);
        }

        private List<MolAtom> sortedNeighbours(MolAtom a) {
            List<MolAtom> l = new ArrayList<MolAtom>();
            for (int k = 0; k < a.getBondCount(); ++k) {
                l.add(a.getBond(k).getOtherAtom(a));
            }
            // Sorting neighbours by rank fixes both the branch order and the ring closure order.
            l.sort(Comparator.comparingInt(x -> rank[idx(x)]));
            return l;
        }

        /**
         * Spanning tree: tree bonds, ring closure bonds, and the order in which atoms are
         * written.
         */
        private void dfs(MolAtom a, MolAtom from) {
            int i = idx(a);
            visited[i] = true;
            order.add(a);
            parent[i] = from;
            for (MolAtom b : sortedNeighbours(a)) {
                // The bond back to the parent is the tree bond already taken.
                if (b == from) {
                    continue;
                }
                MolBond bond = a.getBondTo(b);
                int j = idx(b);
                if (!visited[j]) {
                    treeBond.put(bond, Boolean.TRUE);
                    children.get(i).add(b);
                    dfs(b, a);
                } else if (!treeBond.containsKey(bond) && !ringBonds.get(i).contains(bond)) {
                    // b is an ancestor still open: the ring is opened at b, closed here
                    ringBonds.get(j).add(bond);
                    // The ring closure is listed at both ends, first at the earlier atom j, where
                    // its number opens. The check on ringBonds of i stops a bond that a descendant
                    // already closed back to i from being listed a second time when i's own loop
                    // reaches that descendant.
                    ringBonds.get(i).add(bond);
                }
            }
        }

        /**
         * Atoms are written in preorder: the atom, its ring closure digits, then its children,
         * each child but the last in parentheses; for example, children X and Y give (X...)Y... .
         */
        private void writeAtom(StringBuilder sb, MolAtom a) {
            int i = idx(a);
            sb.append(atomString(a));
            for (MolBond rb : ringBonds.get(i)) {
                Integer num = ringNumber.get(rb);
                // The first end of a ring closure takes the lowest free number and writes the bond
                // symbol before it. The second end frees the number for reuse and writes the digit
                // only. For example, a benzene ring opened at its first atom gives c1ccccc1, and
                // the next ring can reuse 1.
                if (num == null) {
                    num = 1;
                    while (usedNumbers[num]) {
                        ++num;
                    }
                    usedNumbers[num] = true;
                    ringNumber.put(rb, num);
                    sb.append(bondString(rb, a));
                } else {
                    usedNumbers[num] = false;
                }
                // Numbers above 9 need the % form, for example %12.
                sb.append(num < 10 ? String.valueOf(num) : "%" + num);
            }
            List<MolAtom> ch = children.get(i);
            for (int k = 0; k < ch.size(); ++k) {
                MolAtom c = ch.get(k);
                // Every child except the last becomes a branch; the last child continues the main
                // chain without parentheses.
                boolean branch = k < ch.size() - 1;
                if (branch) {
                    sb.append('(');
                }
                sb.append(bondString(a.getBondTo(c), a));
                writeAtom(sb, c);
                if (branch) {
                    sb.append(')');
                }
            }
        }

        /**
         * The bond symbol, written from atom 'from' to the other atom.
         */
        private String bondString(MolBond b, MolAtom from) {
            MolAtom to = b.getOtherAtom(from);
            Integer mark = marks.get(b);
            if (mark != null) {
                // mark: +1 if atom 2 of the bond is above atom 1
                boolean up = (b.getAtom1() == from) == (mark > 0);
                // For example, mark +1 written from atom 1 of the bond gives '/', and the same
                // bond written from atom 2 gives '\'.
                return up ? "/" : "\\";
            }
            // The symbol depends on whether both ends are aromatic. For example, a single bond
            // between two aromatic atoms is written '-' so that it is not read as an aromatic
            // bond.
            boolean arom = isAromaticAtom(from) && isAromaticAtom(to);
            if (smarts && (b.getFlags() & MolBond.TOPOLOGY_MASK) != 0) {
                String s = bondSymbol(b.getType(), arom);
                // In SMARTS the ring topology is appended after ';', or stands alone when the type
                // symbol is empty or '~'; for example, a ring single bond gives '-;@' and a chain
                // any-bond gives '!@'.
                String t = (b.getFlags() & MolBond.TOPOLOGY_MASK) == MolBond.TOPOLOGY_RING ? "@" : "!@";
                return s.length() == 0 || s.equals("~") ? t : s + ";" + t;
            }
            return bondSymbol(b.getType(), arom);
        }

        /**
         * An empty string means no explicit symbol. In SMILES, query bond types with no exact
         * SMILES form fall back to '-', '=' or nothing.
         */
        private String bondSymbol(int type, boolean arom) {
            switch (type) {
            case MolBond.SINGLE:
                return smarts || arom ? "-" : "";
            case MolBond.DOUBLE:
                return "=";
            case MolBond.TRIPLE:
                return "#";
            case MolBond.AROMATIC:
                return arom ? "" : ":";
            case MolBond.SINGLE_OR_AROMATIC:
                return smarts ? "" : "-";
            case MolBond.SINGLE_OR_DOUBLE:
                return smarts ? "-,=" : "";
            case MolBond.DOUBLE_OR_AROMATIC:
                return smarts ? "=,:" : "=";
            case MolBond.ANY:
                return smarts ? "~" : "";
            default:
                return "";
            }
        }

        private static boolean isAromaticAtom(MolAtom a) {
            // Both tests are needed: an element outside the list keeps its upper-case symbol even
            // when it has aromatic bonds.
            return a.hasAromaticBond() && AROMATIC.contains(MolAtom.symbolOf(a.getAtno()));
        }

        /**
         * The default hydrogen count of an organic subset atom by the SMILES valence rules.
         */
        private static int defaultH(MolAtom a) {
            // Bond orders are summed, counting each aromatic bond as 1 and adding 1 more for the
            // atom if it has any aromatic bond. The lowest allowed valence not below the sum gives
            // the count. For example, an aromatic carbon with two aromatic bonds sums to 3, so 4 -
            // 3 = 1 hydrogen, and a nitrogen with four single bonds exceeds 3 and gets 5 - 4 = 1.
            int sum = 0;
            boolean arom = false;
            for (int k = 0; k < a.getBondCount(); ++k) {
                MolBond b = a.getBond(k);
                int t = b.getType();
                if (t == MolBond.AROMATIC) {
                    arom = true;
                    sum += 1;
                } else if (t == MolBond.DOUBLE) {
                    sum += 2;
                } else if (t == MolBond.TRIPLE) {
                    sum += 3;
                } else {
                    sum += 1;
                }
            }
            if (arom) {
                sum += 1;
            }
            int[] valences;
            switch (a.getAtno()) {
            case 5:
                valences = new int[] {3};
                break;
            case 6:
                valences = new int[] {4};
                break;
            case 7:
            case 15:
                valences = new int[] {3, 5};
                break;
            case 8:
                valences = new int[] {2};
                break;
            case 16:
                valences = new int[] {2, 4, 6};
                break;
            default:
                // Halogens and every other element fall back to valence 1.
                valences = new int[] {1};
            }
            for (int v : valences) {
                if (sum <= v) {
                    return v - sum;
                }
            }
            // A sum above every allowed valence means no default hydrogens.
            return 0;
        }

        private String atomString(MolAtom a) {
            if (smarts && (a.isQuery() || a.getAtno() > 118 || a.getQueryString() != null
                    || a.getValenceProp() >= 0)) {
                // Query atoms, atom numbers above 118, and atoms with a query string or a valence
                // property go through the SMARTS querifier. Its result is left bare only when it
                // is a single organic subset symbol or '*'.
                String q = SmartsAtomQuerifier.toSMARTS(a);
                return q.matches("\\*|Cl|Br|[BCNOPSFIbcnops]") ? q : "[" + q + "]";
            }
            int atno = a.getAtno();
            // Chirality reads the parent, ring and child data set by dfs, so atomString is
            // meaningful only after the fragment walk.
            String chir = chirality(a);
            // Atom numbers outside 1..118 and the any-atom are written as '*'.
            String sym = atno == MolAtom.ANY || atno > 118 || atno <= 0 ? "*" : MolAtom.symbolOf(atno);
            boolean arom = isAromaticAtom(a);
            String s = arom ? sym.toLowerCase() : sym;
            int h = a.getImplicitHcount();
            boolean organic = ORGANIC.contains(sym) || sym.equals("*");
            // A bare symbol is used only when nothing needs brackets and the implicit hydrogen
            // count equals what a reader would infer: the default count, or zero for '*'.
            if (organic && a.getCharge() == 0 && a.getMassno() == 0 && a.getAtomMap() == 0
                    && chir.length() == 0 && a.getRadicalCount() == 0
                    && (sym.equals("*") ? h == 0 : h == defaultH(a))) {
                return s;
            }
            // Bracket order is mass, symbol, chirality, H count, charge, atom map; for example, an
            // ammonium nitrogen with four hydrogens gives [NH4+], and charge -2 on oxygen gives
            // [O-2].
            StringBuilder sb = new StringBuilder("[");
            if (a.getMassno() > 0) {
                sb.append(a.getMassno());
            }
            sb.append(s).append(chir);
            if (h > 0) {
                sb.append('H');
                if (h > 1) {
                    sb.append(h);
                }
            }
            int q = a.getCharge();
            if (q != 0) {
                sb.append(q > 0 ? '+' : '-');
                if (Math.abs(q) > 1) {
                    sb.append(Math.abs(q));
                }
            }
            if (a.getAtomMap() > 0) {
                sb.append(':').append(a.getAtomMap());
            }
            return sb.append(']').toString();
        }

        /**
         * "@" or "@@" from the parity of the atom, for the neighbour order as written.
         */
        private String chirality(MolAtom a) {
            // The four neighbour keys are collected in written order: the preceding atom, an
            // implicit hydrogen, ring closure partners, then children. Their permutation sign,
            // combined with the stored parity, chooses '@' or '@@'.
            int i = idx(a);
            int p;
            try {
                p = mol.getParity(i) & StereoConstants.PARITY_MASK;
            } catch (RuntimeException ex) {
                return "";
            }
            if (p != StereoConstants.PARITY_ODD && p != StereoConstants.PARITY_EVEN) {
                return "";
            }
            int h = a.getImplicitHcount();
            List<Integer> keys = new ArrayList<Integer>();
            if (parent[i] != null) {
                keys.add(key(parent[i]));
            }
            // With no implicit hydrogen but three bonds, the hydrogen key fills the fourth
            // position; two or more implicit hydrogens cannot form a stereocentre.
            if (h == 1 || h == 0 && a.getBondCount() == 3) {
                keys.add(SmilesImport.H_KEY);
            } else if (h > 1) {
                return "";
            }
            for (MolBond rb : ringBonds.get(i)) {
                keys.add(key(rb.getOtherAtom(a)));
            }
            for (MolAtom c : children.get(i)) {
                keys.add(key(c));
            }
            // Any other neighbour count, for example an atom with five bonds, gives no mark.
            if (keys.size() != 4) {
                return "";
            }
            int sign = MolAtom.paritySign(keys.get(0), keys.get(1), keys.get(2), keys.get(3));
            if (sign == 0) {
                return "";
            }
            // For example, odd parity with sign +1 gives '@@', and even parity with the same sign
            // gives '@'.
            int c = (p == StereoConstants.PARITY_ODD ? 1 : -1) * sign;
            return c > 0 ? "@@" : "@";
        }

        private int key(MolAtom a) {
            return a.getAtno() == 1 && a.getMassno() == 0 ? SmilesImport.H_KEY - 1 : idx(a);
        }

        /**
         * Direction marks ('/' and '\') of the single bonds beside the cis/trans double bonds
         * of the part written from atom order[first].
         */
        private void setDirectionMarks(int first) {
            // Each double bond is handled once, from whichever end comes first in order; double
            // bonds in rings of fewer than 8 atoms are skipped.
            for (int k = first; k < order.size(); ++k) {
                MolAtom a = order.get(k);
                for (int j = 0; j < a.getBondCount(); ++j) {
                    MolBond b = a.getBond(j);
                    MolAtom o = b.getOtherAtom(a);
                    if (b.getType() != MolBond.DOUBLE || order.indexOf(o) < k || inSmallRing(b)) {
                        continue;
                    }
                    MolBond l1 = markable(a, b);
                    MolBond l2 = markable(o, b);
                    if (l1 == null || l2 == null) {
                        continue;
                    }
                    int ct;
                    try {
                        ct = mol.getStereo2(b, l1.getOtherAtom(a), l2.getOtherAtom(o));
                    } catch (RuntimeException ex) {
                        continue;
                    }
                    ct &= StereoConstants.CIS_TRANS;
                    if (ct != StereoConstants.CIS && ct != StereoConstants.TRANS) {
                        continue;
                    }
                    // d1 is the direction of ligand l1 above the first double-bond atom; an
                    // already marked ligand keeps its direction, so marks stay consistent along
                    // chains of double bonds.
                    int d1 = marks.containsKey(l1) ? dir(l1, a) : 1;
                    if (!marks.containsKey(l1) && !marks.containsKey(l2)) {
                        // the first mark written is '/'
                        setDir(l1, a, d1);
                        // A provisional mark is set, read back as written from l1's earlier atom,
                        // then removed. If it would print '\', the direction is flipped so the
                        // first mark in the string is '/'.
                        MolAtom from = order.indexOf(l1.getAtom1()) < order.indexOf(l1.getAtom2())
                                ? l1.getAtom1() : l1.getAtom2();
                        if (bondString(l1, from).equals("\\")) {
                            d1 = -d1;
                        }
                        marks.remove(l1);
                    }
                    // Cis puts both ligands on the same side, so d2 equals d1; trans gives the
                    // opposite, for example d1 = +1 with trans gives d2 = -1.
                    int d2 = ct == StereoConstants.CIS ? d1 : -d1;
                    // If l2 is already marked the other way, this double bond gets no new marks.
                    if (marks.containsKey(l2) && dir(l2, o) != d2) {
                        continue;
                    }
                    setDir(l1, a, d1);
                    setDir(l2, o, d2);
                }
            }
        }

        /**
         * True for a bond of a ring of less than 8 atoms, where a double bond can only be cis.
         */
        private boolean inSmallRing(MolBond b) {
            // A ring's bond count equals its atom count, so the length test checks the ring size.
            int bi = mol.indexOf(b);
            for (int[] ring : mol.getSSSRBonds()) {
                if (ring.length < 8) {
                    for (int r : ring) {
                        if (r == bi) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * A single bond of atom a (other than the double bond b) to carry a direction mark: one
         * marked already, else the one to the atom written first.
         */
        private MolBond markable(MolAtom a, MolBond b) {
            MolBond best = null;
            for (int k = 0; k < a.getBondCount(); ++k) {
                MolBond x = a.getBond(k);
                // Only plain single bonds qualify; with none on either side the double bond gets
                // no marks.
                if (x != b && x.getType() == MolBond.SINGLE) {
                    if (marks.containsKey(x)) {
                        return x;
                    }
                    if (best == null || order.indexOf(x.getOtherAtom(a)) < order.indexOf(best.getOtherAtom(a))) {
                        best = x;
                    }
                }
            }
            return best;
        }

        /**
         * Direction of the ligand of bond x seen from the double bond atom a (+1 above).
         */
        private int dir(MolBond x, MolAtom a) {
            // Marks are stored relative to atom 1 of the bond, so the sign flips when a is atom 2.
            int m = marks.get(x);
            return x.getAtom1() == a ? m : -m;
        }

        private void setDir(MolBond x, MolAtom a, int d) {
            // Inverse of dir: a direction seen from a is stored relative to atom 1 of the bond.
            marks.put(x, x.getAtom1() == a ? d : -d);
        }

        /**
         * Canonical atom ranks: atom invariants refined by the neighbours' ranks; ties are
         * broken one at a time.
         */
        static int[] canonicalRanks(MoleculeGraph mol) {
            int n = mol.getAtomCount();
            long[] inv = new long[n];
            for (int i = 0; i < n; ++i) {
                MolAtom a = mol.getAtom(i);
                // Atom properties are packed into one number in mixed radix: atomic number most
                // significant, then charge shifted by 8, mass number, H count capped at 7, bond
                // count, aromatic flag, and atom map capped at 63. Sorting these numbers therefore
                // orders atoms by these properties in turn.
                inv[i] = ((((((long) a.getAtno() * 16 + (a.getCharge() + 8)) * 512 + a.getMassno()) * 8
                        + Math.min(a.getImplicitHcount(), 7)) * 16 + a.getBondCount()) * 2
                        + (a.hasAromaticBond() ? 1 : 0)) * 64 + Math.min(a.getAtomMap(), 63);
            }
            int[] rank = ranksOf(inv);
            while (true) {
                rank = refine(mol, rank);
                int tie = -1;
                // tie is the shared rank of the lowest-index atom that has an equal partner.
                for (int i = 0; i < n && tie < 0; ++i) {
                    for (int j = i + 1; j < n; ++j) {
                        if (rank[i] == rank[j]) {
                            tie = rank[i];
                            break;
                        }
                    }
                }
                if (tie < 0) {
                    return rank;
                }
                long[] v = new long[n];
                boolean done = false;
                for (int i = 0; i < n; ++i) {
                    // Doubling keeps the existing order. The first tied atom by index keeps 2*rank
                    // and the later tied atoms get 2*rank + 1, so one atom is split off per round
                    // and refine spreads the change; for example, ranks [0, 0, 2] give values [0,
                    // 1, 4] and ranks [0, 1, 2].
                    v[i] = 2L * rank[i] + (rank[i] == tie && done ? 1 : 0);
                    if (rank[i] == tie) {
                        done = true;
                    }
                }
                rank = ranksOf(v);
            }
        }

        /**
         * Each atom's key is its own rank, zero-padded and placed first, followed by the sorted
         * neighbour ranks combined with bond types. Because the own rank leads, classes can split
         * but never reorder. Repeats until the number of classes stops changing.
         */
        private static int[] refine(MoleculeGraph mol, int[] rank) {
            int n = rank.length;
            int classes = count(rank);
            while (true) {
                String[] key = new String[n];
                for (int i = 0; i < n; ++i) {
                    MolAtom a = mol.getAtom(i);
                    int[] nb = new int[a.getBondCount()];
                    for (int k = 0; k < nb.length; ++k) {
                        MolBond b = a.getBond(k);
                        nb[k] = rank[mol.indexOf(b.getOtherAtom(a))] * 16 + b.getType();
                    }
                    Arrays.sort(nb);
                    key[i] = String.format("%08d", rank[i]) + Arrays.toString(nb);
                }
                int[] r = ranksOf(key);
                int c = count(r);
                if (c == classes) {
                    return r;
                }
                classes = c;
                rank = r;
            }
        }

        private static int count(int[] r) {
            return (int) Arrays.stream(r).distinct().count();
        }

        /**
         * Padding to 20 digits makes string order match numeric order for non-negative values.
         */
        private static int[] ranksOf(long[] v) {
            String[] k = new String[v.length];
            for (int i = 0; i < v.length; ++i) {
                k[i] = String.format("%020d", v[i]);
            }
            return ranksOf(k);
        }

        /**
         * Each key's rank is the sorted position of its first equal key, so tied keys share a rank
         * and the ranks can have gaps; for example, keys [b, a, b] give [1, 0, 1].
         */
        private static int[] ranksOf(String[] key) {
            String[] sorted = key.clone();
            Arrays.sort(sorted);
            int[] r = new int[key.length];
            for (int i = 0; i < key.length; ++i) {
                r[i] = Arrays.binarySearch(sorted, key[i]);
                // first index of the equal keys
                while (r[i] > 0 && sorted[r[i] - 1].equals(key[i])) {
                    --r[i];
                }
            }
            return r;
        }
    }
}
