package beldetia.enumeration.supergraph;

import beldetia.enumeration.AromUtil;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.HashMap;
import java.util.Map;

/**
 * The supergraph of a Markush structure: one molecule that holds the root and, in the place of
 * each R-atom, all members of its R-group at once. Each atom that came from a member carries the
 * choices it stands for (R-atom occurrence and member) in the {@link #MEMBER} property, so that
 * a hit is valid only if it takes one member of each occurrence ({@link #isConsistentHit}), and
 * {@link #expand} gives the one structure a hit stands for.
 */
public class Supergraph extends Molecule {

    /** Atom property: the "occurrence:member;..." choices the atom belongs to. */
    static final String MEMBER = "supergraphMember";

    /**
     * @param markush the Markush structure
     * @throws SupergraphException if its R-groups nest too deep (a cyclic reference)
     */
    public Supergraph(Molecule markush) throws SupergraphException {
        // Only the root is fused here, as a clone so the input stays unchanged; members are
        // attached below.
        Molecule source = markush instanceof RgMolecule ? ((RgMolecule) markush).getRoot() : markush;
        fuse(source.cloneMolecule());
        if (!(markush instanceof RgMolecule)) {
            // A plain molecule gives a supergraph that is just its copy.
            return;
        }
        RgMolecule rg = (RgMolecule) markush;
        int occurrence = 0;
        // Each pass replaces one R-atom. Attached members may bring new R-atoms, which a later
        // pass finds because the whole supergraph is scanned again.
        while (true) {
            MolAtom r = findDefinedRAtom(rg);
            if (r == null) {
                break;
            }
            // An R-atom inside an attached member carries that member's tag, so its own members
            // get the parent's choices as a prefix.
            String inherited = (String) r.getProperty(MEMBER);
            // Without a cycle, an R-atom lies in the members of fewer R-groups than there are.
            int depth = inherited == null ? 0 : inherited.split(";").length;
            if (depth >= rg.getRgroupCount()) {
                throw new SupergraphException("R-groups refer to each other in a cycle");
            }
            int index = rg.findRgroupIndex(r.getRgroup());
            for (int j = 0; j < rg.getRgroupMemberCount(index); j++) {
                // For example, inherited "0:1", occurrence 3 and member 2 give "0:1;3:2".
                String tag = (inherited == null ? "" : inherited + ";") + occurrence + ":" + j;
                // All members are attached at the same R-atom, so the atoms of every member of one
                // occurrence are in the supergraph at once.
                for (MolAtom a : ExpansionUtil.attachMember(this, r, rg.getRgroupMember(index, j))) {
                    a.putProperty(MEMBER, tag);
                }
            }
            // Removing the R-atom after all its members are attached also keeps findDefinedRAtom
            // from returning it again; otherwise the loop would not end.
            removeAtom(r);
            // Occurrences count R-atoms, not R-groups: two R-atoms of one R-group get different
            // numbers and may take different members.
            occurrence++;
        }
    }

    private MolAtom findDefinedRAtom(RgMolecule rg) {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP) {
                int index = rg.findRgroupIndex(a.getRgroup());
                // R-atoms whose R-group is undefined or has no members stay in the supergraph as
                // they are.
                if (index >= 0 && rg.getRgroupMemberCount(index) > 0) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * @param mol a structure
     * @return whether it is a Markush structure with R-group definitions
     */
    public static boolean isMarkushMolecule(Molecule mol) {
        return mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0;
    }

    /** Removes the supergraph and ambiguous aromaticity markers from the atoms. */
    public static void clearMarkers(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).removeProperty(MEMBER);
        }
        AromUtil.clearAmbigAromRingMarkers(mol);
    }

    /** Adds the choices of an atom to the map; false if one contradicts a choice already there. */
    private boolean addChoices(MolAtom a, Map<String, String> chosen) {
        Object tag = a.getProperty(MEMBER);
        if (tag == null) {
            return true;
        }
        for (String choice : ((String) tag).split(";")) {
            String[] oc = choice.split(":");
            // The map goes from occurrence to member. put both records the choice and returns the
            // member chosen before.
            String prev = chosen.put(oc[0], oc[1]);
            // On a conflict the map already holds the new member, so callers must discard it.
            if (prev != null && !prev.equals(oc[1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param atoms supergraph atom indexes (negative ones are skipped)
     * @return whether they take one member of each R-atom occurrence
     */
    public boolean isConsistentHit(int[] atoms) {
        Map<String, String> chosen = new HashMap<String, String>();
        for (int i : atoms) {
            // The first conflicting atom ends the check.
            if (i >= 0 && !addChoices(getAtom(i), chosen)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives the structure a hit stands for: the root with, at each R-atom occurrence, the member
     * the hit atoms are in (the first member where the hit takes none). The hit is changed in
     * place to index the new structure.
     *
     * @param hit the hit on the supergraph
     * @param expandHomology homology groups are left for the caller to expand
     * @param deconvertHomologies whether converted homology groups are turned back into pseudo
     *        atoms
     * @return the structure
     * @throws SupergraphException if the hit takes two members of one occurrence
     */
    public Molecule expand(int[] hit, boolean expandHomology, boolean deconvertHomologies)
            throws SupergraphException {
        // The hit must be consistent before anything is built.
        Map<String, String> chosen = new HashMap<String, String>();
        for (int i : hit) {
            if (i >= 0 && !addChoices(getAtom(i), chosen)) {
                throw new SupergraphException("The hit takes two members of one R-group");
            }
        }
        Molecule result = cloneMolecule();
        int n = getAtomCount();
        int[] newIndex = new int[n];
        boolean[] keep = new boolean[n];
        for (int i = 0; i < n; i++) {
            // A copy is used, so one atom's choices do not leak into the check of the next atom.
            Map<String, String> c = new HashMap<String, String>(chosen);
            // An atom is kept if its choices agree with the hit and every occurrence the hit
            // leaves open is at member 0. Atoms of the hit always pass, so they all get an index.
            keep[i] = addChoices(getAtom(i), c) && firstMembersOnly(getAtom(i), chosen);
        }
        // Going backwards keeps the indexes of atoms not yet removed valid.
        for (int i = n - 1; i >= 0; i--) {
            if (!keep[i]) {
                result.removeAtom(i);
            }
        }
        for (int i = 0, k = 0; i < n; i++) {
            // For example, keep {true, false, true} gives newIndex {0, -1, 1}.
            newIndex[i] = keep[i] ? k++ : -1;
        }
        for (int i = 0; i < hit.length; i++) {
            hit[i] = hit[i] >= 0 ? newIndex[hit[i]] : hit[i];
        }
        // The clone still carries the member and aromaticity marker properties; they are removed
        // so the result is a plain structure.
        clearMarkers(result);
        if (deconvertHomologies) {
            HomologyConversionUtil.deconvertHomologies(result, true);
        }
        return result;
    }

    /** Occurrences the hit does not decide are expanded with their first member. */
    private boolean firstMembersOnly(MolAtom a, Map<String, String> chosen) {
        Object tag = a.getProperty(MEMBER);
        if (tag == null) {
            return true;
        }
        for (String choice : ((String) tag).split(";")) {
            String[] oc = choice.split(":");
            // An occurrence the hit does not decide keeps only member "0".
            if (!chosen.containsKey(oc[0]) && !oc[1].equals("0")) {
                return false;
            }
        }
        return true;
    }
}
