package com.beldetia.search.util.rgmol;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.List;

/**
 * Fixes the attachment points of an R-group's members to fit the R-atoms using them.
 */
public class RgroupAttachmentFixer {

    private RgroupAttachmentFixer() {
    }

    /**
     * Gives each member as many attachment points as its R-atoms have ligands: missing points go
     * to the first atoms without one, points beyond the need are removed (in strict mode).
     *
     * @param mol the structure
     * @param rgId the R-group id
     * @param members the members of the R-group
     * @param mode the checking mode the result has to pass
     * @param clearScaffold whether attachment points on the scaffold are removed too
     * @return whether the R-group passes the check afterwards
     */
    public static boolean fix(Molecule mol, int rgId, List<Molecule> members,
            RgroupAttachmentChecker.CheckingMode mode, boolean clearScaffold) {
        // Only an RgMolecule has a separate scaffold, so for a plain molecule the flag has no
        // effect.
        if (clearScaffold && mol instanceof RgMolecule) {
            Molecule root = ((RgMolecule) mol).getRoot();
            for (int i = 0; i < root.getAtomCount(); i++) {
                root.getAtom(i).setAttach(MolAtom.ATTACH_NONE);
            }
        }
        // Stays 0 when no R-group has this id: strict mode then strips every point and none are
        // added. The cap of 2 matches the two flags, ATTACH1 and ATTACH2.
        int needed = 0;
        for (RgroupInfo g : RgroupInfo.collectRgroups(mol)) {
            if (g.getId() == rgId) {
                needed = Math.min(2, RgroupAttachmentChecker.maxLigands(g));
            }
        }
        for (Molecule m : members) {
            int points = RgroupAttachmentChecker.attachmentPointCount(m);
            // Surplus points are removed only in strict mode. Other modes keep them.
            if (points > needed && mode == RgroupAttachmentChecker.CheckingMode.STRICT) {
                for (int i = 0; i < m.getAtomCount(); i++) {
                    MolAtom a = m.getAtom(i);
                    // Keeps just the first-point flag, or none when 0 are needed. The loop below
                    // adds the second point back when 2 are needed.
                    a.setAttach(needed == 0 ? MolAtom.ATTACH_NONE : a.getAttach() & MolAtom.ATTACH1);
                }
                points = RgroupAttachmentChecker.attachmentPointCount(m);
            }
            // Point p is added only if no atom carries its flag yet. The loop stops once the count
            // reaches the need.
            for (int p = 1; p <= needed && points < needed; p++) {
                int flag = p == 1 ? MolAtom.ATTACH1 : MolAtom.ATTACH2;
                boolean present = false;
                for (int i = 0; i < m.getAtomCount(); i++) {
                    present |= (m.getAtom(i).getAttach() & flag) != 0;
                }
                for (int i = 0; !present && i < m.getAtomCount(); i++) {
                    MolAtom a = m.getAtom(i);
                    // Prefers atoms without any point, but a one-atom member takes both flags on
                    // its single atom. If every atom of a larger member already has a flag, the
                    // point is not added.
                    if ((a.getAttach() & MolAtom.ATTACH_BOTH) == 0 || m.getAtomCount() == 1) {
                        a.setAttach(a.getAttach() | flag);
                        present = true;
                        points++;
                    }
                }
            }
        }
        RgroupAttachmentChecker checker = new RgroupAttachmentChecker(mol);
        boolean failed = false;
        // Both checks run even after the first fails, so each can mark its invalid R-groups.
        try {
            checker.checkInconsistentAttachmentBonds(mode);
        } catch (RgroupAttachmentException e) {
            failed = true;
        }
        try {
            checker.checkInconsistentAttachmentBondsOfBridges(mode);
        } catch (RgroupAttachmentException e) {
            failed = true;
        }
        // Passes when neither check threw, or when the errors concern only other R-groups.
        return !failed || !RgroupInfo.collectInvalidRgroupIds(checker.getRgroupInfos()).contains(rgId);
    }
}
