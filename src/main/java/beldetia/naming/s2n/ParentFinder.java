package beldetia.naming.s2n;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Chooses the parent of a name among the parts of a molecule (P-44): the part that takes the
 * most of the principal characteristic group as suffix; then rings before chains (P-44.1.2.2),
 * ring systems by their seniority (P-44.2), chains by their length.
 */
abstract class ParentFinder {

    /**
     * The most senior part not yet named, null if none is left. The characteristic groups that
     * it takes as suffix are marked in the neighbour lists.
     */
    static Part parent(Part[] parts, TopologyAnalyser.Neighbour[][] neighbours) {
        int best = -1;
        int[] bestPrincipal = null;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] == null) {
                continue;
            }
            // {lowest suffix juniority, how many groups have it}; a part with no suffix gives
            // {MAX_VALUE, 0}.
            int[] principal = principal(parts, i, neighbours[i]);
            // Strict comparison: on a tie the part with the lower index stays the parent.
            if (best == -1 || compare(parts[i], principal, parts[best], bestPrincipal) < 0) {
                best = i;
                bestPrincipal = principal;
            }
        }
        if (best == -1) {
            return null;
        }
        Part parent = parts[best];
        // Only a parent with at least one suffix group marks neighbours, and only groups of the
        // principal kind become suffixes.
        if (neighbours[best] != null && bestPrincipal[1] > 0) {
            for (TopologyAnalyser.Neighbour n : neighbours[best]) {
                Part q = parts[n.neighbourIndex];
                if (isSuffixCandidate(q, n) && q.suffixJuniority() == bestPrincipal[0]) {
                    n.isSuffixOf = parent;
                }
            }
        }
        return parent;
    }

    /** The lowest suffix juniority of the part and of the groups on it, and their number. */
    private static int[] principal(Part[] parts, int index, TopologyAnalyser.Neighbour[] neighbours) {
        int best = Integer.MAX_VALUE;
        int count = 0;
        Part p = parts[index];
        // The 16 extra slots hold the part's own suffix groups; any beyond the array length are
        // dropped rather than overflowing it.
        int[] juniorities = new int[(neighbours == null ? 0 : neighbours.length) + 16];
        int n = 0;
        Modifiers mod = p instanceof SimplePart ? p.getModifiers() : null;
        if (mod != null && mod.suffixGroups != null) {
            for (CharacteristicGroup g : mod.suffixGroups) {
                if (n < juniorities.length) {
                    juniorities[n++] = g.suffixJuniority();
                }
            }
        } else if (p instanceof CharacteristicGroup || p instanceof Suffix) {
            // A Suffix part gets a fixed juniority derived from the group dictionary instead of
            // its own.
            juniorities[n++] = p instanceof Suffix
                    ? 2 * GroupDictionary.Structure.seniority(16, 0, Element.O) : p.suffixJuniority();
        }
        if (neighbours != null) {
            for (TopologyAnalyser.Neighbour nb : neighbours) {
                Part q = parts[nb.neighbourIndex];
                if (isSuffixCandidate(q, nb) && n < juniorities.length) {
                    juniorities[n++] = q.suffixJuniority();
                }
            }
        }
        for (int i = 0; i < n; i++) {
            int j = juniorities[i];
            // A juniority of 0 or less means the entry cannot be a suffix, so it never sets best.
            if (j <= 0) {
                continue;
            }
            // Example: juniorities {5, 3, 3, 7} give {3, 2}.
            if (j < best) {
                best = j;
                count = 0;
            }
            if (j == best) {
                count++;
            }
        }
        return new int[] {best, count};
    }

    /** A group on the part, bonded to it by the atom it is attached by. */
    private static boolean isSuffixCandidate(Part q, TopologyAnalyser.Neighbour n) {
        if (!(q instanceof CharacteristicGroup) || q.suffixJuniority() <= 0) {
            return false;
        }
        MolAtom radical = q.radical == null ? null : SubmoleculeBuilder.originalAtom(q.radical);
        // A group with no radical atom can be a suffix of any neighbour; otherwise its radical
        // atom must be the bond's start atom.
        return radical == null || radical == SubmoleculeBuilder.originalAtom(n.start);
    }

    /** Negative if the first part is the more senior parent. */
    private static int compare(Part p1, int[] principal1, Part p2, int[] principal2) {
        // Order of the rules: lowest juniority, then more principal groups, seniority class,
        // parentSeniority, kind-specific seniority, then ring rules or size.
        if (principal1[0] != principal2[0]) {
            return principal1[0] < principal2[0] ? -1 : 1;
        }
        // Negative when the first part has more principal groups.
        int diff = principal2[1] - principal1[1];
        if (diff != 0) {
            return diff;
        }
        diff = p1.getSeniorityClass() - p2.getSeniorityClass();
        if (diff != 0) {
            return diff;
        }
        diff = Integer.compare(p1.parentSeniority(), p2.parentSeniority());
        if (diff != 0) {
            return diff;
        }
        diff = p1.compareSeniority(p2);
        if (diff != 0) {
            return diff;
        }
        // Two cyclic parts are decided by ring rules alone, and size is never used for them; in
        // every other case the larger part wins.
        if (p1.cyclic() && p2.cyclic()) {
            return compareCyclic(p1, p2);
        }
        return size(p2) - size(p1);
    }

    private static int size(Part p) {
        if (p instanceof Chain) {
            return ((Chain) p).length();
        }
        // A chain counts by its length; a part without a molecule counts as 0.
        return p.originalMolecule == null ? 0 : p.getAtomCount();
    }

    /** Negative if the first ring or ring system is the more senior (P-44.2). */
    static int compareCyclic(Part p1, Part p2) {
        int diff = compareCyclic1(p1.originalMolecule, p2.originalMolecule, false);
        if (diff != 0) {
            return diff;
        }
        // Negated, so the ring with more multiple bonds is the more senior.
        return -compareCyclic2(p1.originalMolecule, p2.originalMolecule);
    }

    /**
     * The seniority of rings by their atoms (P-44.2.1.2): heterocycles, nitrogenous ones, those
     * with the most senior heteroatom when neither holds nitrogen, more rings, more ring atoms,
     * more heteroatoms, more kinds of them, more of the most senior ones; negative if the first is
     * the more senior. Atoms of no element (the lists of dictionary queries) are not counted as
     * heteroatoms.
     */
    static int compareCyclic1(Molecule m1, Molecule m2, boolean strict) {
        int[] h1 = heteroCounts(m1);
        int[] h2 = heteroCounts(m2);
        // Negative when only the first has heteroatoms.
        int diff = Boolean.compare(total(h2) > 0, total(h1) > 0);
        if (diff != 0) {
            return diff;
        }
        // Index 7 is nitrogen.
        diff = Boolean.compare(h2[7] > 0, h1[7] > 0);
        if (diff != 0) {
            return diff;
        }
        // The previous step leaves nitrogen present in both or in neither, so the most senior
        // heteroatom decides only when neither has any.
        diff = h1[7] > 0 ? 0 : mostSenior(h2) - mostSenior(h1);
        if (diff != 0) {
            return diff;
        }
        // The SSSR size is the number of rings; more rings is more senior.
        diff = m2.getSSSR().length - m1.getSSSR().length;
        if (diff != 0) {
            return diff;
        }
        diff = m2.getAtomCount() - m1.getAtomCount();
        if (diff != 0) {
            return diff;
        }
        diff = total(h2) - total(h1);
        if (diff != 0) {
            return diff;
        }
        diff = kinds(h2) - kinds(h1);
        if (diff != 0) {
            return diff;
        }
        // From the most senior element down, the first element whose counts differ decides; the
        // ring with more of it wins.
        for (int s = Chem.MAX_SENIORITY; s > 0; s--) {
            for (int atno = 1; atno < h1.length; atno++) {
                if (Chem.seniority(atno) == s && h1[atno] != h2[atno]) {
                    return h2[atno] - h1[atno];
                }
            }
        }
        return 0;
    }

    /** The number of multiple bonds of the first ring less those of the second (P-44.4.1.1). */
    static int compareCyclic2(Molecule m1, Molecule m2) {
        return unsaturation(m1) - unsaturation(m2);
    }

    private static int unsaturation(Molecule m) {
        int res = 0;
        for (int i = m.getBondCount(); --i >= 0;) {
            // Every bond that is not single (double, triple, aromatic) counts once.
            res += m.getBond(i).getType() == MolBond.SINGLE ? 0 : 1;
        }
        return res;
    }

    private static int[] heteroCounts(Molecule m) {
        // Indexed by atomic number; carbon, hydrogen and numbers past 118 are not counted.
        int[] res = new int[119];
        for (int i = m.getAtomCount(); --i >= 0;) {
            int atno = m.getAtom(i).getAtno();
            if (atno != 6 && atno != 1 && atno < res.length) {
                res[atno]++;
            }
        }
        return res;
    }

    private static int total(int[] counts) {
        int res = 0;
        for (int c : counts) {
            res += c;
        }
        return res;
    }

    private static int kinds(int[] counts) {
        int res = 0;
        for (int c : counts) {
            res += c > 0 ? 1 : 0;
        }
        return res;
    }

    /**
     * 0 when there is no heteroatom.
     */
    private static int mostSenior(int[] counts) {
        int res = 0;
        for (int atno = 1; atno < counts.length; atno++) {
            if (counts[atno] > 0) {
                res = Math.max(res, Chem.seniority(atno));
            }
        }
        return res;
    }
}
