package com.beldetia.marvin.editor.sgroup.utils;

import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.util.EnumSet;
import java.util.Set;

/**
 * Rules of S-group creation and editing in the editor: which group types a selection or a group
 * may become, and which fields (subscript, polymer superscript) a group type has.
 */
public final class SgroupValidate {

    /** Group creation command codes of the group dialog. */
    private static final int SUP = 10, MUL = 11, DAT = 12, COM = 15, MIX = 16, FOR = 17, SRU = 18,
            RSRU = 19, ANYPOLYMER = 20, COPOLYMER = 21, ALT_COPOLYMER = 22, BLOCK_COPOLYMER = 23,
            RANDOM_COPOLYMER = 24, CROSSLINK = 25, GENERIC = 26, GRAFT = 27, MER = 28,
            MODIFICATION = 29, MONOMER = 30, LSRU = 31;

    /** The polymer types whose repeating unit has a head-to-tail connectivity (superscript). */
    private static final Set<SgroupType> REPEATING_PATTERN_TYPES = EnumSet.of(SgroupType.SRU,
            SgroupType.ANY, SgroupType.COPOLYMER, SgroupType.CROSSLINK, SgroupType.GRAFT,
            SgroupType.MODIFICATION);

    private SgroupValidate() {
    }

    /**
     * @return whether groups of this type change how the structure is drawn (abbreviations and
     * multiple groups), so that they cannot hold part of another group
     */
    public static boolean isStructureChanging(SgroupType type) {
        // Only these two types block partial overlap on creation and are removed when an atom they
        // hold is edited.
        return type == SgroupType.SUPERATOM || type == SgroupType.MULTIPLE;
    }

    /**
     * @param cmd a group creation command code
     * @return the S-group type code ({@code Sgroup.ST_*}) the command creates, -1 for none
     */
    public static int getSgroupType(int cmd) {
        // Several commands share one type code: SRU, RSRU and LSRU all give ST_SRU, and the four
        // copolymer commands all give ST_COPOLYMER.
        switch (cmd) {
            case SUP: return Sgroup.ST_SUPERATOM;
            case MUL: return Sgroup.ST_MULTIPLE;
            case DAT: return Sgroup.ST_DATA;
            case COM: return Sgroup.ST_COMPONENT;
            case MIX: return Sgroup.ST_MIXTURE;
            case FOR: return Sgroup.ST_FORMULATION;
            case SRU:
            case RSRU:
            case LSRU: return Sgroup.ST_SRU;
            case ANYPOLYMER: return Sgroup.ST_ANY;
            case COPOLYMER:
            case ALT_COPOLYMER:
            case BLOCK_COPOLYMER:
            case RANDOM_COPOLYMER: return Sgroup.ST_COPOLYMER;
            case CROSSLINK: return Sgroup.ST_CROSSLINK;
            case GENERIC: return Sgroup.ST_GENERIC;
            case GRAFT: return Sgroup.ST_GRAFT;
            case MER: return Sgroup.ST_MER;
            case MODIFICATION: return Sgroup.ST_MODIFICATION;
            case MONOMER: return Sgroup.ST_MONOMER;
            default: return -1;
        }
    }

    /**
     * @return whether the group has a label typed by the user: the name of an abbreviation, the
     * repeat count of a multiple group, the order of a component, the label of an SRU
     */
    public static boolean canHaveSubScript(Sgroup sgroup) {
        SgroupType t = sgroup.getSgroupType();
        return t == SgroupType.SUPERATOM || t == SgroupType.MULTIPLE || t == SgroupType.COMPONENT
                || t == SgroupType.SRU;
    }

    /**
     * @return whether a polymer group of the type on this graph has a connectivity superscript
     * (head-to-tail, head-to-head, either unknown): the type must have a repeating pattern and the
     * unit must have at least two bonds leading out of it
     */
    public static boolean canHavePolymerSuperScript(MoleculeGraph graph, SgroupType type) {
        // A null graph or type gives false rather than an exception.
        return graph != null && type != null && REPEATING_PATTERN_TYPES.contains(type)
                && countCrossingBonds(graph) >= 2;
    }

    /**
     * @return whether the selection can become a group: it has atoms, and all of them belong to
     * the molecule
     */
    public static boolean isCorrectGroupSelection(Molecule mol, MSelectionDocument selection) {
        if (mol == null || selection == null) {
            return false;
        }
        MoleculeGraph sel = selection.getMainMoleculeGraph();
        // A selection without atoms cannot become a group.
        if (sel == null || sel.getAtomCount() == 0) {
            return false;
        }
        for (int i = 0; i < sel.getAtomCount(); i++) {
            // A single atom from outside the molecule makes the whole selection invalid.
            if (!mol.contains(sel.getAtom(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether the group of the command may be created on the selection. An abbreviation
     * or a multiple group needs atoms that no other abbreviation or multiple group holds in part.
     */
    public static boolean isAllowedSgroupTypeToCreate(Molecule mol, MSelectionDocument selection, int cmd) {
        // Commands without a group type are refused.
        if (!isCorrectGroupSelection(mol, selection) || getSgroupType(cmd) < 0) {
            return false;
        }
        // The command maps first to a dialog code and then to the enum. Only abbreviations and
        // multiple groups need the overlap check below.
        if (!isStructureChanging(SgroupTypeExchanger.getType(getSgroupType(cmd)))) {
            return true;
        }
        MoleculeGraph sel = selection.getMainMoleculeGraph();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            // A group that lies wholly inside or wholly outside the selection is fine. For
            // example, a 3-atom superatom with 2 atoms selected refuses the creation.
            if (isStructureChanging(sg.getSgroupType()) && isPartlyIn(sg, sel)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return whether the group may be turned into the group of the command: it stays, or the new
     * type changes the structure, then the group must hold no other group
     */
    public static boolean isAllowedSgroupTypeToChangeTo(Molecule mol, int cmd, Sgroup sgroup) {
        // An unknown command gives -1, and from that a null type.
        SgroupType newType = SgroupTypeExchanger.getType(getSgroupType(cmd));
        if (newType == null || sgroup == null) {
            return false;
        }
        // Keeping the same type is always allowed, even for a group that holds other groups.
        if (newType == sgroup.getSgroupType()) {
            return true;
        }
        // Turning a group into an abbreviation or a multiple group is allowed only if it has no
        // child groups.
        return !isStructureChanging(newType) || sgroup.getChildSgroupCount() == 0;
    }

    /** @return whether some but not all atoms of the group are in the graph */
    private static boolean isPartlyIn(Sgroup sg, MoleculeGraph graph) {
        int in = 0;
        for (int i = 0; i < sg.getAtomCount(); i++) {
            if (graph.contains(sg.getAtom(i))) {
                in++;
            }
        }
        // A group without atoms gives in == 0, so it is never partly in.
        return in > 0 && in < sg.getAtomCount();
    }

    /** @return the number of bonds with exactly one end in the graph */
    private static int countCrossingBonds(MoleculeGraph graph) {
        int n = 0;
        for (int i = 0; i < graph.getAtomCount(); i++) {
            MolAtom a = graph.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                // Each crossing bond is counted once, from its inside end; bonds with both ends
                // inside are skipped. For example, a chain unit bonded out to the left and to the
                // right gives 2.
                if (!graph.contains(b.getOtherAtom(a))) {
                    n++;
                }
            }
        }
        return n;
    }
}
