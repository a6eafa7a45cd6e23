package com.beldetia.marvin.editor.sgroup.utils;

import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps S-groups and the selections they are made of consistent while editing.
 */
public final class SgroupUpdate {

    /**
     * The groups that are only a bracket around their atoms: what the bracket encloses is the
     * group.
     */
    private static final Set<SgroupType> BRACKET_DEFINED_TYPES = EnumSet.of(SgroupType.GENERIC,
            SgroupType.COMPONENT, SgroupType.MIXTURE, SgroupType.FORMULATION, SgroupType.MONOMER,
            SgroupType.MER);

    private SgroupUpdate() {
    }

    /**
     * A group that is only a bracket takes the atoms its bracket encloses after the bracket or the
     * atoms were moved. Nothing changes if the bracket encloses no atom.
     */
    public static void adjustSgroupContentToBrackets(Molecule mol, Sgroup sg) {
        // Only a bracket-defined group with exactly one bracket, belonging to this molecule, is
        // adjusted; every other group keeps its atoms.
        if (!BRACKET_DEFINED_TYPES.contains(sg.getSgroupType()) || sg.getBracketCount() != 1
                || sg.getParentMolecule() != mol) {
            return;
        }
        MBracket bracket = sg.getBrackets().get(0);
        // A bracket with fewer than four points is never tested for enclosure, and the group keeps
        // its atoms.
        if (bracket.getPointCount() < 4) {
            return;
        }
        List<MolAtom> enclosed = new ArrayList<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (bracket.enclosesPoint(a.getX(), a.getY())) {
                enclosed.add(a);
            }
        }
        // An empty enclosure leaves the group as it is rather than emptying it.
        if (enclosed.isEmpty()) {
            return;
        }
        // Runs backwards so that an atom leaving the group does not shift the indices still to be
        // visited.
        for (int i = sg.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = sg.getAtom(i);
            // Atoms no longer in the molecule are not touched.
            if (!enclosed.contains(a) && mol.contains(a)) {
                mol.setSgroupParent(a, sg, false);
            }
        }
        for (MolAtom a : enclosed) {
            if (!sg.contains(a)) {
                mol.setSgroupParent(a, sg, true);
            }
        }
    }

    /**
     * Extends the selection to the whole fragments its atoms are in, since a group of this kind
     * (a component, a mixture, a monomer) cannot hold part of a fragment.
     */
    public static void extendSgroupSelectionToWholeFragments(MoleculeGraph selGraph,
            MSelectionDocument selection, Molecule p) {
        // The atoms are taken as an array first, since select adds atoms to selGraph inside this
        // loop.
        MolAtom[] selected = selGraph.getAtomArray();
        for (MolAtom a : selected) {
            if (!p.contains(a)) {
                continue;
            }
            SelectionMolecule frag = new SelectionMolecule();
            p.findFrag(p.indexOf(a), MoleculeGraph.FRAG_KEEPING_MULTICENTERS, frag);
            for (int i = 0; i < frag.getAtomCount(); i++) {
                // Atoms already selected, for example from an earlier atom of the same fragment,
                // are skipped by select.
                select(frag.getAtom(i), selGraph);
            }
        }
        // The fragment atoms just added need the bonds between them as well.
        extendSgroupSelectionToSubgraph(selGraph, selection, p);
    }

    /**
     * Completes the selection to the subgraph its atoms induce: every bond between two selected
     * atoms is selected.
     */
    public static void extendSgroupSelectionToSubgraph(MoleculeGraph selGraph,
            MSelectionDocument selection, Molecule p) {
        for (int i = 0; i < selGraph.getAtomCount(); i++) {
            MolAtom a = selGraph.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                // A bond is seen from both ends; the contains check adds it only once.
                if (selGraph.contains(b.getOtherAtom(a)) && !selGraph.contains(b)) {
                    selGraph.add(b);
                }
            }
        }
    }

    /**
     * The atom is both added to the graph and flagged as selected, and only the first time.
     */
    private static void select(MolAtom a, MoleculeGraph selGraph) {
        if (!selGraph.contains(a)) {
            selGraph.add(a);
            a.setSelected(true);
        }
    }
}
