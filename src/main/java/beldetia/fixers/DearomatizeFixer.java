/*
 * Converts aromatic rings to Kekule form, with a fallback that adds an implicit hydrogen on one
 * nitrogen per erroneous ring system. collectDisconnectedAtomIndexSets groups the reported bonds
 * into connected atom-index sets. dearomatizeWithImplicitHFixOnNitrogens dearomatizes, and on
 * failure it applies the hydrogen step per set and retries. fix runs that attempt on a clone first
 * and repeats it on the real molecule only when the clone run succeeds.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

@FixerInfo(
        name = "Dearomatize",
        description = "Converts aromatic rings to Kekule format.",
        actionStringToken = "dearomatize")
@PublicAPI
@Fixes({
    StructureCheckerErrorType.AROMATICITY
})
public class DearomatizeFixer extends AbstractStructureFixer {

    /**
     * Dearomatizes a structure. If basic dearomatization fails, the method
     * adds one implicit hydrogen to a nitrogen of each erroneous ring system
     * (only rings of carbons and nitrogens whose nitrogens are all equivalent)
     * and tries again. The attempt is first made on a copy, so the structure
     * is only changed when it succeeds there.
     */
    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        
        // The index sets come from the real molecule and are used unchanged for both the clone run
        // and the real run.
        List<Collection<Integer>> atomIndexesInErroneousAromaticRings =
                collectDisconnectedAtomIndexSets(result.getMolecule(), result.getBonds());
        if (!dearomatizeWithImplicitHFixOnNitrogens(molecule.clone(), atomIndexesInErroneousAromaticRings)) {
            return false;
        }
        // The real run repeats the clone's steps, and its result is what fix returns.
        return dearomatizeWithImplicitHFixOnNitrogens(molecule, atomIndexesInErroneousAromaticRings);
    }

    // Builds one two-atom index set per bond, then merges sets that share an atom until no two
    // overlap. Example: bonds 1-2, 5-6 and 2-3 give {1,2}, {5,6}, {2,3}. Sets 0 and 2 share atom
    // 2, so they merge into {1,2,3} and {5,6} remains.
    private static List<Collection<Integer>> collectDisconnectedAtomIndexSets(Molecule molecule, List<MolBond> bonds) {
        List<Collection<Integer>> disconnectedAtomIndexSets = new ArrayList<Collection<Integer>>();
        for (MolBond bond : bonds) {
            HashSet<Integer> indexSet = new HashSet<Integer>();
            indexSet.add(molecule.indexOf(bond.getAtom1()));
            indexSet.add(molecule.indexOf(bond.getAtom2()));
            disconnectedAtomIndexSets.add(indexSet);
        }

        for (int i = 0; i < disconnectedAtomIndexSets.size(); i++) {
            for (int j = i + 1; j < disconnectedAtomIndexSets.size(); j++) {
                if (!Sets.intersection(ImmutableSet.copyOf(disconnectedAtomIndexSets.get(i)),
                        ImmutableSet.copyOf(disconnectedAtomIndexSets.get(j))).isEmpty()) {
                    disconnectedAtomIndexSets.get(i).addAll(disconnectedAtomIndexSets.get(j));
                    disconnectedAtomIndexSets.remove(j);
                    // After a merge the enlarged set may overlap a set already passed, so j
                    // restarts; the loop's j++ brings it back to i + 1.
                    j = i;
                }
            }
        }
        return disconnectedAtomIndexSets;
    }

    // Returns true at once if plain dearomatize succeeds. Otherwise every ring system must hold
    // only carbons and nitrogens, including at least one nitrogen, and all its nitrogens must
    // share one getGrinv value, or false is returned. That false can come after earlier systems
    // have already received their hydrogen.
    private static boolean dearomatizeWithImplicitHFixOnNitrogens(
            Molecule molecule, List<Collection<Integer>> atomIndexesInErroneousAromaticRings) {
        if (!molecule.dearomatize()) {
            for (Collection<Integer> atomIndexesInConnectedRingSystem : atomIndexesInErroneousAromaticRings) {
                ArrayList<Integer> nitrogenIndexes = new ArrayList<Integer>();
                for (int atomIndex : atomIndexesInConnectedRingSystem) {

                    if ((molecule.getAtom(atomIndex).getAtno() != 6) && (molecule.getAtom(atomIndex).getAtno() != 7)) {
                        return false;
                    } else if (molecule.getAtom(atomIndex).getAtno() == 7) {
                        nitrogenIndexes.add(atomIndex);
                    }
                }

                if (nitrogenIndexes.size() == 0) {
                    return false;
                }
                // Recomputed for each ring system, so hydrogens added to earlier systems are
                // reflected.
                int[] gi = new int[molecule.getAtomCount()];
                molecule.getGrinv(gi);
                int giOfFirstNitrogen = gi[nitrogenIndexes.get(0)];
                for (int i = 1; i < nitrogenIndexes.size(); i++) {
                    if (giOfFirstNitrogen != gi[nitrogenIndexes.get(i)]) {
                        return false;
                    }
                }

                // The hydrogen goes on the first nitrogen in the set's iteration order.
                MolAtom nitrogen = molecule.getAtom(nitrogenIndexes.get(0));
                nitrogen.setImplicitHcount(nitrogen.getImplicitHcount() + 1);
            }

            // The retry's result decides the outcome.
            return molecule.dearomatize();
        }
        return true;
    }
}
