/*
 * Every stage works on two identity maps, pairs from reactant to product atoms and reverse back.
 * pair writes both maps and each stage checks them before pairing, so no atom is paired twice.
 * After pairing, the old map numbers on both sides are cleared. Paired atoms then get shared
 * numbers in reactant atom order, filtered by the style, and under COMPLETE every atom still at 0
 * gets a number of its own after them.
 */
package com.beldetia.mapper;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps a reaction by pairing atoms of the same element: atoms whose neighbourhood is the same on
 * both sides and occurs once are paired first, then pairs grow along the bonds of paired atoms,
 * and atoms still alone are paired by neighbourhood and then by element, in atom order.
 */
public class AutoMapper implements Mapper {

    private MappingStyle style = MappingStyle.COMPLETE;

    @Override
    public void setMappingStyle(MappingStyle style) {
        this.style = style;
    }

    @Override
    public boolean map(RxnMolecule reaction) {
        List<MolAtom> left = atoms(reaction.getReactants());
        List<MolAtom> right = atoms(reaction.getProducts());
        Map<MolAtom, MolAtom> pairs = new IdentityHashMap<>();
        Map<MolAtom, MolAtom> reverse = new IdentityHashMap<>();
        pairUnique(left, right, pairs, reverse);
        extend(pairs, reverse);
        // Level 1 matches the element and the neighbour elements, level 0 only the element. Each
        // leftover reactant atom takes the first free product atom that matches, and extend runs
        // after every new pair so pairing spreads from it.
        for (int level = 1; level >= 0; level--) {
            for (MolAtom a : left) {
                if (pairs.containsKey(a)) {
                    continue;
                }
                for (MolAtom b : right) {
                    if (!reverse.containsKey(b) && signature(a, level).equals(signature(b, level))) {
                        pair(a, b, pairs, reverse);
                        extend(pairs, reverse);
                        break;
                    }
                }
            }
        }
        // Clearing both sides first leaves unpaired or filtered-out atoms at 0.
        for (MolAtom a : left) {
            a.setAtomMap(0);
        }
        for (MolAtom b : right) {
            b.setAtomMap(0);
        }
        int map = 0;
        for (MolAtom a : left) {
            MolAtom b = pairs.get(a);
            // Under CHANGING a pair gets a number only if isChanging holds for it; under the other
            // styles every pair does.
            if (b != null && (style != MappingStyle.CHANGING || isChanging(a, b, pairs))) {
                a.setAtomMap(++map);
                b.setAtomMap(map);
            }
        }
        // Taken before COMPLETE numbers the lone atoms, so it counts shared numbers only. E.g.
        // with 2 pairs, one lone atom on each side gets 3 and 4, and the result is still true.
        boolean mapped = map > 0;
        if (style == MappingStyle.COMPLETE) {
            for (MolAtom a : left) {
                if (a.getAtomMap() == 0) {
                    a.setAtomMap(++map);
                }
            }
            for (MolAtom b : right) {
                if (b.getAtomMap() == 0) {
                    b.setAtomMap(++map);
                }
            }
        }
        return mapped;
    }

    private static List<MolAtom> atoms(Molecule[] molecules) {
        List<MolAtom> atoms = new ArrayList<>();
        for (Molecule m : molecules) {
            Collections.addAll(atoms, m.getAtomArray());
        }
        return atoms;
    }

    /** Pairs the atoms whose full neighbourhood occurs exactly once on each side. */
    private static void pairUnique(List<MolAtom> left, List<MolAtom> right, Map<MolAtom, MolAtom> pairs,
            Map<MolAtom, MolAtom> reverse) {
        // Pairing needs the level 2 signature to occur once among the products and once among the
        // reactants, so repeated neighbourhoods are left to later stages. Signatures are rebuilt
        // inside the loops, so the work grows with the square of the atom count.
        for (MolAtom a : left) {
            String s = signature(a, 2);
            MolAtom only = null;
            int count = 0;
            for (MolAtom b : right) {
                if (s.equals(signature(b, 2))) {
                    only = b;
                    count++;
                }
            }
            int same = 0;
            for (MolAtom c : left) {
                if (s.equals(signature(c, 2))) {
                    same++;
                }
            }
            if (count == 1 && same == 1) {
                pair(a, only, pairs, reverse);
            }
        }
    }

    /** Pairs unpaired neighbours of paired atoms, preferring the same element, bond type and neighbourhood. */
    private static void extend(Map<MolAtom, MolAtom> pairs, Map<MolAtom, MolAtom> reverse) {
        // The queue starts with every paired reactant atom and takes in each new pair. For each of
        // them, levels 2, 1 and 0 loosen the match; levels 2 and 1 also need the same bond type.
        Deque<MolAtom> queue = new ArrayDeque<>(pairs.keySet());
        while (!queue.isEmpty()) {
            MolAtom a = queue.poll();
            MolAtom b = pairs.get(a);
            for (int level = 2; level >= 0; level--) {
                for (int i = 0; i < a.getBondCount(); i++) {
                    MolBond ba = a.getBond(i);
                    MolAtom na = ba.getOtherAtom(a);
                    if (pairs.containsKey(na)) {
                        continue;
                    }
                    for (int j = 0; j < b.getBondCount(); j++) {
                        MolBond bb = b.getBond(j);
                        MolAtom nb = bb.getOtherAtom(b);
                        if (!reverse.containsKey(nb) && (level == 0 || ba.getType() == bb.getType())
                                && signature(na, level).equals(signature(nb, level))) {
                            pair(na, nb, pairs, reverse);
                            queue.add(na);
                            // Takes the first free match in b's bond order.
                            break;
                        }
                    }
                }
            }
        }
    }

    private static void pair(MolAtom a, MolAtom b, Map<MolAtom, MolAtom> pairs, Map<MolAtom, MolAtom> reverse) {
        pairs.put(a, b);
        reverse.put(b, a);
    }

    /**
     * Level 0 is the element; level 1 adds the sorted elements of the neighbours; level 2 adds
     * their bond types and the charge.
     */
    private static String signature(MolAtom atom, int level) {
        // The neighbour strings are sorted so the bond order of the atom doesn't matter, e.g. a
        // carbon bonded to two hydrogens and an oxygen gives 6[1, 1, 8] at level 1.
        StringBuilder s = new StringBuilder().append(atom.getAtno());
        if (level > 0) {
            List<String> ligands = new ArrayList<>();
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolBond bond = atom.getBond(i);
                ligands.add(bond.getOtherAtom(atom).getAtno() + (level > 1 ? "-" + bond.getType() : ""));
            }
            Collections.sort(ligands);
            s.append(ligands);
            if (level > 1) {
                s.append(atom.getCharge());
            }
        }
        return s.toString();
    }

    /** An atom changes when its charge differs or a bond to a paired neighbour appears, vanishes or changes type. */
    private static boolean isChanging(MolAtom a, MolAtom b, Map<MolAtom, MolAtom> pairs) {
        // With equal charge and bond counts, the atom is unchanged only if every bond of a leads
        // to a paired neighbour that b bonds to with the same type; a bond to an unpaired
        // neighbour counts as a change.
        if (a.getCharge() != b.getCharge() || a.getBondCount() != b.getBondCount()) {
            return true;
        }
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond ba = a.getBond(i);
            MolAtom partner = pairs.get(ba.getOtherAtom(a));
            MolBond bb = partner == null ? null : b.getBondTo(partner);
            if (bb == null || bb.getType() != ba.getType()) {
                return true;
            }
        }
        return false;
    }
}
