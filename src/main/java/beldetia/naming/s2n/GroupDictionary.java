package beldetia.naming.s2n;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * The characteristic groups that are named as suffixes or prefixes, in the order of seniority of
 * classes (P-41): acids, esters and acid halides (through {@link Acid}), amides, nitriles,
 * aldehydes; then the groups only cited as prefixes. Ketones, alcohols, amines, imines and the
 * halogens are single atoms, named by {@link SimpleGroup} and {@link Halogen}.
 * <p>
 * A query is a CXSMARTS whose first atom is the one the group is attached by; the atom labels
 * ($...$) give the locants of the group atoms ("N" for the nitrogen of an amide).
 */
class GroupDictionary {

    private GroupDictionary() {
    }

    /**
     * A characteristic group: its query, suffix and prefix names, and its class of seniority
     * (suffix1: 4 anions, 6 cations, 7 acids, 9 esters, 10 acid halides, 11 amides, 14 nitriles,
     * 15 aldehydes, 16 ketones, 17 alcohols, 19 amines, 20 imines; 0 for prefix-only groups).
     */
    static class Structure implements Cloneable {
        Molecule query;
        String suffixName;
        String prefixName;
        /** Prefix name when the attachment atom is itself a radical, if different. */
        String radicalName;
        /** Prefix names of the group attached by another atom than the usual one. */
        String turnedPrefixName;
        String turnedRadicalName;
        /** Prefix printed before the substituents of the parent on behalf of the suffix. */
        String suffixPrefix;
        /** The group holds the carbon atom it is attached by (oic acid, al, nitrile). */
        boolean eatCarbon;
        /** The suffix on a chain takes a locant (not so for a terminal carbon eaten by the group). */
        boolean needLocant = true;
        boolean acceptsSubstituents;
        boolean complex;
        /**
         * When set, atomMatches skips the charge comparison.
         */
        boolean ignoreCharge;
        /**
         * When set, atomMatches skips the H and X counts of the query atoms.
         */
        boolean ignoreQueryProperties;
        /** A double bond of the query whose E/Z is cited with the group. */
        MolBond doubleBond;
        /** Lower is more senior; twice this compares with the juniority of other parts. */
        int suffixJuniority;

        private int suffix1;
        private final int suffix2;
        private final int suffix3;
        private int suffix4;

        Structure(int suffix1, int suffix2, int suffix3, String suffixName, String prefixName, String query) {
            this.suffix1 = suffix1;
            this.suffix2 = suffix2;
            this.suffix3 = suffix3;
            this.suffixName = suffixName;
            this.prefixName = prefixName;
            try {
                this.query = MolImporter.importMol(query, "cxsmarts");
            } catch (MolFormatException e) {
                throw new S2NRuntimeException("Invalid group query " + query, e);
            }
            // a bond written without symbol is single here (SMARTS reads "single or aromatic")
            for (int i = this.query.getBondCount(); --i >= 0;) {
                // extend compares bond types for equality, so a query bond left as "single or
                // aromatic" would never equal the single bond of a target.
                if (this.query.getBond(i).getType() == MolBond.SINGLE_OR_AROMATIC) {
                    this.query.getBond(i).setType(MolBond.SINGLE);
                }
            }
            updateJuniority();
        }

        /** Seniority of a class, subclass and element: lower is more senior. */
        static int seniority(int suffix1, int suffix2, int suffix3) {
            // Packs class, subclass and element into separate bit fields so one int compares them
            // in order. suffix4 uses bits 0-5, suffix3 bits 6-13, suffix2 bits 14-21, and suffix1
            // the bits above. Example: seniority(11, 1, 0) = 46137344 + 16384 = 46153728. suffix2
            // and suffix3 must stay below 256, or they spill into the next field.
            return suffix1 << 22 | suffix2 << 14 | suffix3 << 6;
        }

        private void updateJuniority() {
            // Prefix-only groups (class 0 or no suffix name) get juniority 0 rather than a packed
            // value.
            suffixJuniority = suffix1 == 0 || suffixName == null ? 0 : seniority(suffix1, suffix2, suffix3) + suffix4;
        }

        int getSuffix1() {
            return suffix1;
        }

        void setSuffix1(int suffix1) {
            this.suffix1 = suffix1;
            updateJuniority();
        }

        /** The last criterion, as the kind of halide of an acid halide. */
        void setSuffix4(int suffix4) {
            // The cap at 63 keeps suffix4 inside the low 6 bits, so it can never change the
            // suffix3 field.
            this.suffix4 = Math.min(suffix4, 63);
            updateJuniority();
        }

        /** Marks the group as holding its carbon atom, which then needs no locant on a chain. */
        Structure carbonEating() {
            eatCarbon = true;
            needLocant = false;
            return this;
        }

        String getPrefixName() {
            return prefixName;
        }

        /** A prefix printed before the whole name, as "dihydrogen " of an acid salt. */
        String getPrefix() {
            return null;
        }

        int getCharge() {
            return 0;
        }

        boolean needsLocants() {
            return true;
        }

        boolean canHaveSubstituents() {
            return true;
        }

        /** Told the molecule the match is in, before the atoms are checked. */
        void setMolecule(Molecule wholePart) {
        }

        /** A check of a matched atom beyond its element, bonds, charge and hydrogens. */
        boolean specificCheckMatchedAtom(MolAtom matchedAtom, MolAtom queryAtom) {
            return true;
        }

        /** Whether the matched atom may bear a free valence. */
        boolean checkRadical(MolAtom matched, MolAtom queryAtom) {
            return true;
        }

        /**
         * Whether the matched atom may have bonds to atoms outside the group: at most as many as
         * the hydrogens the query atom has at its standard valence.
         */
        boolean checkSubstitutedAtom(MolAtom matchedAtom, MolAtom queryAtom, Molecule target, int[] groupAtoms) {
            // Sums bond orders rather than counting bonds, so a double bond to an outside atom
            // uses two units of free valence.
            int outside = 0;
            for (int i = matchedAtom.getBondCount(); --i >= 0;) {
                if (Util.indexOf(target.indexOf(matchedAtom.getLigand(i)), groupAtoms) == -1) {
                    outside += matchedAtom.getBond(i).getType();
                }
            }
            int bonds = 0;
            for (int i = queryAtom.getBondCount(); --i >= 0;) {
                bonds += queryAtom.getBond(i).getType();
            }
            // Example: for the amide N of "C(=O)N" with a standard valence of 3, bonds is 1 and
            // the charge is 0, so at most 2 outside bond orders are allowed.
            return outside <= Chem.standardValence(queryAtom.getAtno()) - bonds - Math.abs(queryAtom.getCharge());
        }

        /** Called when every atom matched; false rejects the match. */
        boolean isAcceptable() {
            return true;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            Structure res = (Structure) super.clone();
            // The query is cloned as well, so checks made on this copy never touch the shared
            // dictionary entry.
            res.query = query.clone();
            if (doubleBond != null) {
                // After the shallow copy, doubleBond still points into the original query; it is
                // re-pointed to the bond at the same index in the clone.
                res.doubleBond = res.query.getBond(query.indexOf(doubleBond));
            }
            return res;
        }

        @Override
        public String toString() {
            // Prefix-only groups have no suffix name, so they show their prefix name.
            return suffixName != null ? suffixName : prefixName;
        }
    }

    /** The groups in the order they are searched: more senior first. */
    static final Structure[] structures = {
        new Acid(0, 0, "carboxylic acid", "carboxy", "C(=O)[OH]").carbonEating(),
        new Acid(1, 0, "sulfonic acid", "sulfo", "S(=O)(=O)[OH]"),
        new Acid(2, 0, "sulfinic acid", "sulfino", "S(=O)[OH]"),
        new Structure(11, 1, 0, "sulfonamide", "sulfamoyl", "S(=O)(=O)N |$;;;N$|"),
        new Structure(11, 0, 0, "carboxamide", "carbamoyl", "C(=O)N |$;;N$|").carbonEating(),
        new Structure(14, 0, 0, "carbonitrile", "cyano", "C#N").carbonEating(),
        new Aldehyde(0, 0, "carbaldehyde", "formyl", "C=O"),
        new Structure(4, 0, Element.O, "olate", "oxido", "[O-]"),
        new Structure(0, 0, 0, null, "nitro", "N(=O)=O"),
        new Structure(0, 0, 0, null, "nitroso", "N=O"),
    };

    /**
     * Finds the groups in the atoms of m that are allowed and not yet used, and marks their atoms
     * used. A group holding the atom skip is not taken unless skip is the atom it is attached by.
     */
    static ArrayList<GroupMatch> find(Molecule m, boolean[] allowed, boolean[] used, int skip) {
        ArrayList<GroupMatch> res = new ArrayList<>();
        // Groups are tried in array order, and matched atoms are marked used. An earlier group
        // therefore claims its atoms first: an acid's C=O is never read as an aldehyde, and a
        // nitro is never read as nitroso.
        for (Structure s : structures) {
            int n = s.query.getAtomCount();
            for (int a0 = 0; a0 < m.getAtomCount(); a0++) {
                // The start atom must be free and must match query atom 0, the attachment atom.
                if (!allowed[a0] || used[a0] || !atomMatches(s, s.query.getAtom(0), m.getAtom(a0))) {
                    continue;
                }
                int[] map = new int[n];
                map[0] = a0;
                // Only the first complete mapping from each start atom is kept.
                GroupMatch match = extend(s, m, allowed, used, map, 1, skip);
                if (match != null) {
                    res.add(match);
                    // Map entries are distinct, so indexOf gives the query index of each target
                    // atom. Atoms matched by an ANY query atom stay unused, so another group or
                    // the parent can still take them.
                    for (int i : match.map) {
                        if (s.query.getAtom(Util.indexOf(i, match.map)).getAtno() != MolAtom.ANY) {
                            used[i] = true;
                        }
                    }
                }
            }
        }
        return res;
    }

    /** Maps query atom k on, by backtracking; the full map is then checked by the group. */
    private static GroupMatch extend(Structure s, Molecule m, boolean[] allowed, boolean[] used, int[] map, int k, int skip) {
        Molecule q = s.query;
        if (k == map.length) {
            return accept(s, m, map, skip);
        }
        MolAtom qa = q.getAtom(k);
        // the query is a tree written in SMILES order: atom k is bonded to an earlier one
        int prev = -1;
        MolBond qb = null;
        // Only the first earlier neighbour is used. The bond to it is the only query bond checked
        // for atom k.
        for (int i = 0; i < qa.getBondCount() && prev == -1; i++) {
            int j = q.indexOf(qa.getLigand(i));
            if (j < k) {
                prev = j;
                qb = qa.getBond(i);
            }
        }
        MolAtom from = m.getAtom(map[prev]);
        for (int i = 0; i < from.getBondCount(); i++) {
            MolAtom t = from.getLigand(i);
            int ti = m.indexOf(t);
            // Only entries before k are compared, because later entries may still hold atoms from
            // an abandoned branch.
            if (ti < 0 || !allowed[ti] || used[ti] || Util.indexOf(ti, java.util.Arrays.copyOf(map, k)) != -1) {
                continue;
            }
            if (from.getBond(i).getType() != qb.getType() || !atomMatches(s, qa, t)) {
                continue;
            }
            map[k] = ti;
            GroupMatch res = extend(s, m, allowed, used, map, k + 1, skip);
            if (res != null) {
                return res;
            }
        }
        return null;
    }

    private static boolean atomMatches(Structure s, MolAtom q, MolAtom a) {
        int atno = q.getAtno();
        // A LIST query atom matches any element in its list. ANY matches every element.
        if (atno == MolAtom.LIST) {
            if (Util.indexOf(a.getAtno(), q.getList()) == -1) {
                return false;
            }
        } else if (atno != MolAtom.ANY && atno != a.getAtno()) {
            return false;
        }
        if (!s.ignoreCharge && q.getCharge() != a.getCharge()) {
            return false;
        }
        if (!s.ignoreQueryProperties) {
            // A negative value means the property is not set in the query.
            int h = q.getQPropAsInt("H");
            if (h >= 0 && Chem.getHCount(a) != h) {
                return false;
            }
            int x = q.getQPropAsInt("X");
            // X is the total connectivity, which counts the implicit hydrogens as well.
            if (x >= 0 && a.getBondCount() + Chem.getHCount(a) != x) {
                return false;
            }
        }
        return true;
    }

    /** Lets a copy of the group check the matched atoms; returns the match if it holds. */
    private static GroupMatch accept(Structure s, Molecule m, int[] map, int skip) {
        // A group holding skip is rejected, except when skip is its attachment atom.
        if (skip >= 0 && skip != map[0] && Util.indexOf(skip, map) != -1) {
            return null;
        }
        Structure c;
        try {
            // Each match gets its own copy, since setMolecule and the checks may keep state, and
            // GroupMatch holds that copy.
            c = (Structure) s.clone();
        } catch (CloneNotSupportedException e) {
            throw new S2NRuntimeException.UnexpectedFailure(e);
        }
        c.setMolecule(m);
        ArrayList<MolAtom> substituentRoots = new ArrayList<>();
        for (int i = 0; i < map.length; i++) {
            MolAtom matched = m.getAtom(map[i]);
            MolAtom qa = c.query.getAtom(i);
            if (!c.specificCheckMatchedAtom(matched, qa)) {
                return null;
            }
            if (Chem.isRadical(matched) && !c.checkRadical(matched, qa)) {
                return null;
            }
            // The attachment atom's outside bond leads to the parent, so it is not taken as a
            // substituent.
            if (i == 0) {
                continue;
            }
            boolean outside = false;
            for (int j = matched.getBondCount(); --j >= 0;) {
                MolAtom l = matched.getLigand(j);
                if (Util.indexOf(m.indexOf(l), map) == -1) {
                    outside = true;
                    substituentRoots.add(l);
                }
            }
            // A group atom with outside bonds rejects the match unless the group takes
            // substituents and the atom has free valence left for them.
            if (outside && !(c.canHaveSubstituents() && c.checkSubstitutedAtom(matched, qa, m, map))) {
                return null;
            }
        }
        if (!c.isAcceptable()) {
            return null;
        }
        // The map is copied so the match does not share the working array.
        return new GroupMatch(c, map.clone(), substituentRoots);
    }
}
