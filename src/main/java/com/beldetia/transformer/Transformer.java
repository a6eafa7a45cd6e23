package com.beldetia.transformer;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies a mapped reaction, such as a reaction SMARTS, to the places of a molecule where its
 * reactant side matches: mapped atoms take the element and charge of their product atom, bonds
 * between mapped atoms take the product's bonds, unmapped reactant atoms are removed and unmapped
 * product atoms are added. Overlapping matches are applied once.
 */
public class Transformer {

    /**
     * All reactants fused into one query, and all products into one molecule, so map numbers pair
     * atoms across separate reactant molecules.
     */
    private final Molecule reactant;
    private final Molecule product;
    private final MolSearchOptions options;

    /**
     * @param transform the reaction with atom maps pairing reactant and product atoms
     * @param options the options of the search for the reactant side
     */
    public Transformer(RxnMolecule transform, MolSearchOptions options) {
        this.reactant = fuse(transform.getReactants());
        this.product = fuse(transform.getProducts());
        this.options = options;
    }

    private static Molecule fuse(Molecule[] molecules) {
        Molecule fused = new Molecule();
        for (Molecule m : molecules) {
            fused.fuse(m.clone());
        }
        return fused;
    }

    /**
     * Transforms the molecule in place.
     *
     * @param target the molecule
     * @return the atoms added or changed, and the neighbours of the removed atoms
     * @throws SearchException if the search fails
     */
    public Set<MolAtom> transform(Molecule target) throws SearchException {
        MolSearch search = new MolSearch();
        search.setSearchOptions(options);
        search.setQuery(reactant);
        search.setTarget(target);
        SearchHit[] hits = search.findAllHits();
        Set<MolAtom> changed = new LinkedHashSet<>();
        // Identity sets: atoms are compared as objects.
        Set<MolAtom> used = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<MolAtom> removed = Collections.newSetFromMap(new IdentityHashMap<>());
        List<MolAtom[]> matches = new ArrayList<>();
        // A null result counts as no hits.
        for (SearchHit hit : hits == null ? new SearchHit[0] : hits) {
            int[] indexes = hit.getSingleHit();
            MolAtom[] matched = new MolAtom[indexes.length];
            boolean free = true;
            for (int i = 0; i < indexes.length; i++) {
                // A negative index leaves the query atom unmatched. It stays null and is skipped
                // when applied.
                matched[i] = indexes[i] < 0 ? null : target.getAtom(indexes[i]);
                // A hit is taken only if none of its atoms belongs to a hit taken earlier, so the
                // first in search order wins an overlap.
                free &= matched[i] == null || !used.contains(matched[i]);
            }
            if (free) {
                for (MolAtom atom : matched) {
                    if (atom != null) {
                        used.add(atom);
                    }
                }
                matches.add(matched);
            }
        }
        // All hits are chosen before any is applied, so the target's atom indexes read from the
        // hits stay as they were found.
        for (MolAtom[] matched : matches) {
            apply(target, matched, changed, removed);
        }
        // Neighbours are read before any atom is removed.
        for (MolAtom atom : removed) {
            for (int i = 0; i < atom.getBondCount(); i++) {
                changed.add(atom.getBond(i).getOtherAtom(atom));
            }
        }
        for (MolAtom atom : removed) {
            target.removeAtom(atom);
        }
        // A removed atom may have been recorded as changed or as a neighbour, so it is dropped
        // from the result.
        changed.removeAll(removed);
        // Only a transformed molecule is checked.
        if (!matches.isEmpty()) {
            target.valenceCheck();
        }
        return changed;
    }

    private void apply(Molecule target, MolAtom[] matched, Set<MolAtom> changed, Set<MolAtom> removed) {
        // Product atoms with map 0 are left out here and get added as new atoms below. With
        // duplicate map numbers, the last one wins.
        Map<Integer, MolAtom> productByMap = new HashMap<>();
        for (MolAtom p : product.getAtomArray()) {
            if (p.getAtomMap() > 0) {
                productByMap.put(p.getAtomMap(), p);
            }
        }
        // product atom -> target atom
        Map<MolAtom, MolAtom> placed = new IdentityHashMap<>();
        // matched is indexed like the reactant atoms, so reactant atom i is paired with
        // matched[i].
        for (int i = 0; i < matched.length && i < reactant.getAtomCount(); i++) {
            MolAtom t = matched[i];
            if (t == null) {
                continue;
            }
            MolAtom p = productByMap.get(reactant.getAtom(i).getAtomMap());
            // An unmapped reactant atom, or one whose map number the product lacks, is removed
            // from the target.
            if (reactant.getAtom(i).getAtomMap() == 0 || p == null) {
                removed.add(t);
                continue;
            }
            placed.put(p, t);
            // The element is set only from a product atomic number in 1–118. Other values keep the
            // target's element, while the charge is always copied.
            if (p.getAtno() != t.getAtno() && p.getAtno() > 0 && p.getAtno() < 119) {
                t.setAtno(p.getAtno());
                changed.add(t);
            }
            if (p.getCharge() != t.getCharge()) {
                t.setCharge(p.getCharge());
                changed.add(t);
            }
        }
        // Creates every product atom this match did not place: unmapped ones, and mapped ones
        // whose reactant atom was unmatched. Each match adds its own.
        for (MolAtom p : product.getAtomArray()) {
            if (!placed.containsKey(p)) {
                MolAtom t = new MolAtom(p.getAtno());
                t.setCharge(p.getCharge());
                target.add(t);
                placed.put(p, t);
                changed.add(t);
            }
        }
        // bonds of the reactant side that the product side no longer has
        for (int i = 0; i < reactant.getBondCount(); i++) {
            MolBond qb = reactant.getBond(i);
            // A bond is removed only when both ends are kept, both have product partners, and the
            // product has no bond between them.
            MolAtom t1 = matched[reactant.indexOf(qb.getAtom1())];
            MolAtom t2 = matched[reactant.indexOf(qb.getAtom2())];
            MolAtom p1 = productByMap.get(qb.getAtom1().getAtomMap());
            MolAtom p2 = productByMap.get(qb.getAtom2().getAtomMap());
            if (t1 != null && t2 != null && !removed.contains(t1) && !removed.contains(t2)
                    && p1 != null && p2 != null && p1.getBondTo(p2) == null) {
                MolBond tb = t1.getBondTo(t2);
                if (tb != null) {
                    target.removeBond(tb);
                    changed.add(t1);
                    changed.add(t2);
                }
            }
        }
        // bonds of the product side, set or added
        for (int i = 0; i < product.getBondCount(); i++) {
            MolBond pb = product.getBond(i);
            MolAtom t1 = placed.get(pb.getAtom1());
            MolAtom t2 = placed.get(pb.getAtom2());
            // Every product atom is placed by now, so t1 and t2 are set. An existing bond is
            // retyped instead of duplicated.
            MolBond tb = t1.getBondTo(t2);
            if (tb == null) {
                target.add(new MolBond(t1, t2, pb.getType()));
                changed.add(t1);
                changed.add(t2);
            } else if (tb.getType() != pb.getType()) {
                tb.setType(pb.getType());
                changed.add(t1);
                changed.add(t2);
            }
        }
    }
}
