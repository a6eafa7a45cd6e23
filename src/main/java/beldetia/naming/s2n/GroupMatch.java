/*
 * Applies one match of a dictionary group's query molecule to an acyclic part, where map[i] is the
 * index, in the part's local molecule, of the atom matched by query atom i. setSpecialLocants
 * copies query aliases onto the matched atoms as extra labels, on both the local copy and its
 * original atom. The setOwners methods record the owning Part of each matched original atom,
 * getAtoms collects those atoms, and getEZBond finds the matched bond for the group's double bond.
 */
package beldetia.naming.s2n;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

class GroupMatch {
    GroupDictionary.Structure group;
    /**
     * Indexed by query atom position; every loop below walks it from the last entry to the first.
     */
    int[] map;
    /** Atoms representing (potential) substituents of a group. */
    ArrayList<MolAtom> substituentRoots;

    GroupMatch(GroupDictionary.Structure group, int[] map, ArrayList<MolAtom> substituentRoots) {
        this.group = group;
        this.map = map;
        this.substituentRoots = substituentRoots;
    }

    void setSpecialLocants(Acyclic acyclic, CharacteristicGroup g) {
        Molecule m = acyclic.m;
        Molecule query = group.query;
        // ureas with a single substituent get empty locants
        boolean noLocants = group.suffixName != null && group.suffixName.endsWith("urea") &&
            nbSubstituents(acyclic) == 1;
        int i = map.length;
        while (--i >= 0) {
            int atom = map[i];
            MolAtom localMatched = m.getAtom(atom);
            MolAtom queryAtom = query.getAtom(i);
            String locant = noLocants ? "" : queryAtom.getAliasstr();
            setLocantGlobally(localMatched, locant);
        }
        // This runs after the loop so that its swap overwrites the labels the loop has just
        // written; only a radical labelled N' that may be a substituent is affected.
        if ("carbamimidamido".equals(group.prefixName) &&
                isPossiblySubstituent(g, acyclic) &&
                "N'".equals(g.radical.getExtraLabel())) {
            // swap the locants: the attachment N gets N and
            // the other N gets N'
            MolAtom otherN = m.getAtom(map[3]);
            assert "N".equals(otherN.getExtraLabel());
            setLocantGlobally(g.radical, "N");
            setLocantGlobally(otherN, "N'");
        }
    }

    /**
     * Sets an extra label for an atom. This sets the label both on the
     * local atom and on its original atom.
     */
    private static void setLocantGlobally(MolAtom atom, String locant) {
        setLocant(atom, locant);
        // The same label goes on the local atom and on its original atom, so a lookup through
        // either one sees it.
        setLocant(SubmoleculeBuilder.originalAtom(atom), locant);
    }

    /**
     * Set or reset atom label.
     *
     * @param atom the atom to relabel
     * @param locant new label for the atom
     */
    private static void setLocant(MolAtom atom, String locant) {
        // A null alias removes any existing label instead of storing null.
        if (locant == null) {
            atom.clearExtraLabel();
        } else {
            atom.setExtraLabel(locant);
        }
    }

    private boolean isPossiblySubstituent(CharacteristicGroup g, Acyclic acyclic) {
        // The group counts as a possible substituent if it has a root, or if its radical is either
        // end of the acyclic part's root bond.
        if (g.root != null) {
            return true;
        }
        if (acyclic.rootBond != null &&
                (SubmoleculeBuilder.sameAtom(acyclic.rootBond.getAtom1(), g.radical)
                    ||
                 SubmoleculeBuilder.sameAtom(acyclic.rootBond.getAtom2(), g.radical))) {
            return true;
        }
        return false;
    }

    /**
     * Counts the bonds leading from the matched atoms of the group to
     * atoms outside the group.
     */
    private int nbSubstituents(Acyclic acyclic) {
        Molecule m = acyclic.m;
        int res = 0;
        int i = map.length;
        while (--i >= 0) {
            int atom = map[i];
            MolAtom localMatched = m.getAtom(atom);
            // Bonds are counted on the global atom, so neighbours outside the local molecule count
            // too; a ligand with a local copy is compared through that copy.
            MolAtom matched = acyclic.global(localMatched);
            int j = matched.getBondCount();
            while (--j >= 0) {
                MolAtom n = matched.getLigand(j);
                MolAtom neighbour = SubmoleculeBuilder.localAtom(n, m);
                if (neighbour == null) {
                    neighbour = n;
                }
                int index = m.indexOf(neighbour);
                // Each bond to an atom not in map adds one, so two matched atoms with one outside
                // bond each give 2.
                if (Util.indexOf(index, map) == -1) {
                    res++;
                }
            }
        }
        return res;
    }

    void setOwners(Molecule m, HashMap<MolAtom, Part> atomOwner,
            Part res) {
        Molecule query = group.query;
        int i = map.length;
        while (--i >= 0) {
            MolAtom queryAtom = query.getAtom(i);
            // Query atoms with this atomic number are left without an owner.
            if (queryAtom.getAtno() == 131) {
                continue; // special query atom, gets no owner
            }
            int atom = map[i];
            MolAtom localMatched = m.getAtom(atom);
            atomOwner.put(SubmoleculeBuilder.originalAtom(localMatched), res);
        }
    }

    static void setOwners(MolAtom[] atoms, Part res) {
        // Nothing is recorded when the part has no owners map, and null slots are skipped.
        if (atoms != null && res.owners != null) {
            int i = atoms.length;
            while (--i >= 0) {
                MolAtom atom = atoms[i];
                if (atom == null) {
                    continue;
                }
                res.owners.put(atom, res);
            }
        }
    }

    MolAtom[] getAtoms(Acyclic acyclic) {
        Molecule m = acyclic.m;
        Molecule query = group.query;
        MolAtom[] res = new MolAtom[map.length];
        int i = map.length;
        while (--i >= 0) {
            MolAtom queryAtom = query.getAtom(i);
            if (queryAtom.getAtno() == 131) {
                // The slot stays null, and the static setOwners skips such null entries.
                continue; // special query atom, skipped
            }
            int atom = map[i];
            MolAtom localMatched = m.getAtom(atom);
            res[i] = SubmoleculeBuilder.originalAtom(localMatched);
        }
        return res;
    }

    MolBond getEZBond(Acyclic acyclic, CharacteristicGroup g) {
        if (group.doubleBond == null) {
            return null;
        }
        Molecule m = acyclic.m;
        Molecule query = group.query;
        int ga1 = query.indexOf(group.doubleBond.getAtom1());
        int ga2 = query.indexOf(group.doubleBond.getAtom2());
        MolAtom a1 = m.getAtom(map[ga1]);
        MolAtom a2 = m.getAtom(map[ga2]);
        // The bond is returned only when the canonicalizer reports a nonzero stereo value for the
        // pair; otherwise null.
        if (Canonicalizer.getStereo(a1, a2) != 0) {
            return a1.getBondTo(a2);
        }
        return null;
    }
}
