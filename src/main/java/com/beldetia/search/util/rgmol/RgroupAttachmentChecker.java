package com.beldetia.search.util.rgmol;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Checks the attachment points of R-group members against the R-atoms using them. Each check
 * collects the atoms and bonds in error, marks the R-groups in error invalid and throws
 * {@link RgroupAttachmentException} if it found any.
 */
public class RgroupAttachmentChecker {

    /**
     * STRICT: each R-atom has as many ligands as each member of its R-group has attachment
     * points. PERMISSIVE: a member may have more attachment points than an R-atom uses.
     */
    public enum CheckingMode {
        STRICT,
        PERMISSIVE
    }

    private final Molecule molecule;
    private final Collection<RgroupInfo> rgroups;
    /**
     * Insertion-ordered and free of duplicates. These sets build up over all checks and are never
     * cleared.
     */
    private final Set<MolAtom> atoms = new LinkedHashSet<MolAtom>();
    private final Set<MolBond> bonds = new LinkedHashSet<MolBond>();

    public RgroupAttachmentChecker(Molecule molecule) {
        this.molecule = molecule;
        // The R-groups are collected once, so later changes to the molecule are not seen.
        this.rgroups = RgroupInfo.collectRgroups(molecule);
    }

    public Collection<RgroupInfo> getRgroupInfos() {
        return rgroups;
    }

    public Set<MolAtom> getAtoms() {
        return atoms;
    }

    public Set<MolBond> getBonds() {
        return bonds;
    }

    /** @return the number of attachment points of a member (1 or 2 flags over its atoms) */
    static int attachmentPointCount(Molecule member) {
        // The flags are ORed, so the count is the number of distinct ATTACH_BOTH bits set on any
        // atom. Two atoms with the same point count once.
        int flags = 0;
        for (int i = 0; i < member.getAtomCount(); i++) {
            flags |= member.getAtom(i).getAttach() & MolAtom.ATTACH_BOTH;
        }
        return Integer.bitCount(flags);
    }

    /**
     * Attachment points belong to R-group members; the scaffold (root) must have none. Those of
     * superatom S-groups (abbreviations such as CHO) are not R-group attachment points.
     */
    public void checkAttachmentAtomsOnScaffold() throws RgroupAttachmentException {
        if (!(molecule instanceof RgMolecule)) {
            return;
        }
        Molecule root = ((RgMolecule) molecule).getRoot();
        boolean error = false;
        for (int i = 0; i < root.getAtomCount(); i++) {
            // Reads the extra atom property, so superatom attachment points are not counted.
            if ((root.getAtom(i).getAttachFromExtraAtomProp() & MolAtom.ATTACH_BOTH) != 0) {
                atoms.add(root.getAtom(i));
                error = true;
            }
        }
        // Throws only after the loop, so getAtoms lists every offending atom.
        if (error) {
            throw new RgroupAttachmentException("Attachment point on the scaffold");
        }
    }

    /** A member needs an attachment point when its R-atoms have ligands; more than two is illegal. */
    public void checkIllegalAttachmentPoints() throws RgroupAttachmentException {
        boolean error = false;
        for (RgroupInfo g : rgroups) {
            // 0 when the R-group has no R-atoms.
            int ligands = maxLigands(g);
            for (Molecule m : g.getMembers()) {
                int points = attachmentPointCount(m);
                // && binds before ||. Example: an R-atom with 2 bonds and a member with no point
                // is an error; with no ligands, no point is fine.
                if (ligands > 0 && points == 0 || points > 2) {
                    g.setValid(false);
                    // Only the member's atoms are recorded, not its bonds.
                    addAll(m);
                    error = true;
                }
            }
        }
        if (error) {
            throw new RgroupAttachmentException("Illegal attachment points");
        }
    }

    /** Each R-atom's ligand count must fit the attachment points of the members. */
    public void checkInconsistentAttachmentBonds(CheckingMode mode) throws RgroupAttachmentException {
        if (check(mode, false)) {
            throw new RgroupAttachmentException("Inconsistent attachment bonds");
        }
    }

    /** The same check for the R-groups that are bridges. */
    public void checkInconsistentAttachmentBondsOfBridges(CheckingMode mode) throws RgroupAttachmentException {
        if (check(mode, true)) {
            throw new RgroupAttachmentException("Inconsistent attachment bonds of bridges");
        }
    }

    private boolean check(CheckingMode mode, boolean bridges) {
        boolean error = false;
        for (RgroupInfo g : rgroups) {
            // Groups of the other kind, and groups without members, are skipped.
            if (g.isBridge() != bridges || g.getMembers().isEmpty()) {
                continue;
            }
            for (MolAtom r : g.getAtoms()) {
                for (Molecule m : g.getMembers()) {
                    int points = attachmentPointCount(m);
                    int ligands = r.getBondCount();
                    // Example: an R-atom with 1 bond and a member with 2 points fails STRICT only;
                    // 2 bonds and 1 point fail both modes.
                    if (mode == CheckingMode.STRICT ? points != ligands : points < ligands) {
                        // Every R-group is checked before anything is thrown. The same bonds may
                        // be added again; the sets keep one copy.
                        g.setValid(false);
                        atoms.add(r);
                        for (int k = 0; k < r.getBondCount(); k++) {
                            bonds.add(r.getBond(k));
                        }
                        error = true;
                    }
                }
            }
        }
        return error;
    }

    static int maxLigands(RgroupInfo g) {
        int max = 0;
        for (MolAtom r : g.getAtoms()) {
            max = Math.max(max, r.getBondCount());
        }
        return max;
    }

    private void addAll(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            atoms.add(m.getAtom(i));
        }
    }
}
