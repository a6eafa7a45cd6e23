/*
 * Finds conjugated systems by deleting, from an aromatized clone, each atom that cannot carry
 * conjugation, then grouping the remaining atoms into connected fragments. Atom maps keep each
 * remaining atom's original index, so the systems are reported in the caller's indexing and refer
 * to the original molecule. Allene centers removed in the first pass are added back to each system
 * they touch. Each find call repeats the whole computation.
 */
package com.beldetia.calculations.topology;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class DoubleBondsTopologyImpl implements DoubleBondsTopology {

    private final Molecule molecule;

    DoubleBondsTopologyImpl(Molecule molecule) {
        this.molecule = molecule;
    }

    @Override
    public List<ConjugatedSystem> findConjugatedSystems() {
        Molecule clonedMolecule = molecule.clone();
        clonedMolecule.aromatize();
        clonedMolecule.calcHybridization();
        for (MolAtom atom : clonedMolecule.atoms()) {
            // Removing atoms shifts indexes, so the original index is saved in the atom map before
            // any removal.
            atom.setAtomMap(clonedMolecule.indexOf(atom));
        }
        for (MolAtom atom : clonedMolecule.getAtomArray()) {
            int hs;
            // hybridization state 4: sp3; state 2 with a double bond: central atom of an allene
            if(
                (hs=atom.getHybridizationState())==4
                    || hs==2&&hasDoubleBond(atom)
                    || atom.getAtno()==15
            ) {
                // Phosphorus (atomic number 15) is removed whatever its hybridization.
                clonedMolecule.removeAtom(atom);
            }
        }

        // After the removals, atoms still joined by bonds share a fragment id, and each id becomes
        // one system.
        int[] fragIds = clonedMolecule.getFragIds(0);
        Map<Integer, Set<Integer>> result = new HashMap<>();
        for (MolAtom atom : clonedMolecule.atoms()) {
            int fragId = fragIds[clonedMolecule.indexOf(atom)];
            if (!result.containsKey(fragId)) {
                result.put(fragId, new TreeSet<Integer>());
            }
            result.get(fragId).add(atom.getAtomMap());
        }

        // When every atom was removed, one empty system is returned, so
        // findLargestConjugatedSystem never passes an empty list to Collections.max, which would
        // throw.
        if (result.values().isEmpty()) {
            return ImmutableList.<ConjugatedSystem>of(new ConjugatedSystemImpl(molecule, Collections.<Integer>emptySet()));
        }

        return ImmutableList.copyOf(Iterables.<Set<Integer>, ConjugatedSystem>transform(result.values(), new Function<Set<Integer>, ConjugatedSystem>() {
            @Override
            public ConjugatedSystem apply(Set<Integer> input) {
                Set<Integer> alleneIndexes = new HashSet<>();
                for(int index : input){
                    for (MolAtom ligand : molecule.getAtom(index).getLigands()) {
                        int ligandIndex = molecule.indexOf(ligand);
                        // A neighbor outside the system is added when all its bonds in the
                        // original molecule are double, such as an allene center. Such an atom may
                        // join more than one system.
                        if (!input.contains(ligandIndex) && hasOnlyDoubleBonds(ligand)) {
                            alleneIndexes.add(ligandIndex);
                        }
                    }
                }
                input.addAll(alleneIndexes);
                return new ConjugatedSystemImpl(molecule, input);
            }
        }));
    }

    @Override
    public ConjugatedSystem findLargestConjugatedSystem() {
        return Collections.max(findConjugatedSystems(), new ConjugatedSystemSizeComparator());
    }

    private static boolean hasDoubleBond(MolAtom atom) {
        for (MolBond bond : atom.getBondArray()) {
            if (bond.getBondType() == BondType.DOUBLE) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasOnlyDoubleBonds(MolAtom atom) {
        for (MolBond bond : atom.getBondArray()) {
            if (bond.getBondType() != BondType.DOUBLE) {
                return false;
            }
        }
        return true;
    }

    private static class ConjugatedSystemSizeComparator implements Comparator<ConjugatedSystem> {
        @Override
        public int compare(ConjugatedSystem o1, ConjugatedSystem o2) {
            // Atom counts are non-negative set sizes, so the subtraction cannot overflow.
            return o1.atomCount() - o2.atomCount();
        }
    }

}
