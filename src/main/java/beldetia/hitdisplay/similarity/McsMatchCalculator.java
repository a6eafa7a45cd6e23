package beldetia.hitdisplay.similarity;

import java.util.Arrays;

import beldetia.core.util.BondTable;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;

/**
 * Class to compute match according to an MCS search algorithm.
 */
class McsMatchCalculator extends SimilarityMatchCalculator {

    private McsSearchResult result;

    public McsMatchCalculator(SimilarityStandardizer qs,
                              SimilarityStandardizer ts) {
        super(qs, ts);
    }

    /** {@inheritDoc} */
    @Override
    Match run(){
        // hitMap is built from hit, converted to original query and target atom indices.
        int[] hit, hitMap;
        int[] bm;

        hit = calculateHit();
        final int[] queryNewToOldMap = querySource.getMapNewOld();
        final int[] targetNewToOldMap = targetSource.getMapNewOld();
        hitMap = new int[querySource.getOrigMol().getAtomCount()];
        Arrays.fill(hitMap, -1);
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] >= 0 && queryNewToOldMap[i] >= 0) {
                hitMap[queryNewToOldMap[i]] = targetNewToOldMap[hit[i]];
            }
        }
        bm = result.getBondMapping();

        /* Clean the molecule from all the non MCS bonds/atoms */
        final Molecule mcs = querySource.getOrigMol().cloneMoleculeWithDocument();
        removeNonMcsBondsAtoms(mcs, querySource.getStandardMol(),
                querySource.getMapOldNew(), bm, hit);

        /* Create the mapping between the MCS and the original molecules */
        final int[] matchToQueryMap = new int[mcs.getAtomCount()];
        final int[] matchToTargetMap = new int[mcs.getAtomCount()];
        int mcsId = 0;
        // This compaction assumes the atoms kept in mcs, in index order, line up one-to-one with
        // the mapped standardized atoms.
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] >= 0) {
                matchToQueryMap[mcsId] = queryNewToOldMap[i];
                // hit[i] is a standardized target index, converted back to an original target
                // index through the target's new-to-old map.
                matchToTargetMap[mcsId] = targetNewToOldMap[hit[i]];
                mcsId++;
            }
        }

        // The same mcs molecule serves as both the query and target substructure.
        return new Match(querySource.getOrigMol(),
                            targetSource.getOrigMol(),
                            mcs,
                            mcs,
                            hitMap,
                            matchToQueryMap,
                            matchToTargetMap);
    }

    /**
     * Removes all the bonds and atoms from the molecule that are not in
     * the Maximum Common Subgraph.
     *
     * @param mcs the molecule to be cleaned, a copy of the original query
     * @param standardizedQueryMol the standardized query molecule
     * @param standardizerQueryMapOldNew mapping from original to standardized query atom indices
     * @param bondMapping the bond mapping between the query and the target molecules
     * @param atomMapping the atom mapping between the query and the target molecules
     */
    private void removeNonMcsBondsAtoms(Molecule mcs,
                                        MoleculeGraph standardizedQueryMol,
                                        int[] standardizerQueryMapOldNew,
                                        int[] bondMapping,
                                        int[] atomMapping) {
        //Delete all the bonds that are not in the MCS
        final BondTable bondTable = standardizedQueryMol.getBondTable();
        // Iterating backwards keeps the lower, not yet visited indices valid while bonds are
        // removed.
        for (int bondIdx = mcs.getBondCount() - 1; bondIdx >= 0; bondIdx--) {
            final MolBond bondOrig = mcs.getBond(bondIdx);
            int atom1 = mcs.indexOf(bondOrig.getAtom1());
            // A negative value after mapping means the original atom has no counterpart in the
            // standardized molecule.
            atom1 = standardizerQueryMapOldNew[atom1];
            int atom2 = mcs.indexOf(bondOrig.getAtom2());
            atom2 = standardizerQueryMapOldNew[atom2];

            if(atom2 < 0 || atom1 < 0){
                /* The bond has an atom missing from the standardized molecule */
                mcs.removeBond(bondIdx);
            } else {
                int bondIdxStandardized = bondTable.getBondIndex(atom1, atom2);
                // A bond between two kept atoms can still be absent after standardization, and
                // then it is dropped as well.
                if(bondIdxStandardized < 0){
                    mcs.removeBond(bondIdx);
                } else if(bondMapping[bondIdxStandardized] < 0){
                    mcs.removeBond(bondIdx);
                }
            }
        }

        //Delete all the atoms that are not in the MCS
        for (int atomIdx = mcs.getAtomCount() - 1; atomIdx >= 0; atomIdx--) {
            // Atoms are removed only after all bond passes, so indexOf above still sees original
            // atom indices; again backwards for stable indices.
            if (standardizerQueryMapOldNew[atomIdx] < 0
                    || atomMapping[standardizerQueryMapOldNew[atomIdx]] < 0) {
                mcs.removeAtom(atomIdx);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    int[] calculateHit() {
        final McsSearchOptions mcsOpts =
                new McsSearchOptions.Builder()
                        .atomTypeMatching(true)
                        .bondTypeMatching(true)
                        .chargeMatching(false)
                        .isotopeMatching(false)
                        .radicalMatching(false)
                        .atomMapMatching(false)
                        .exactQueryAtomMatching(true)
                        .exactQueryBondMatching(true)
                        .connectedMode(false)
                        .minFragmentSize(2)
                        .build();

        /* Actually it finds atoms and bonds as well */
        final MaxCommonSubstructure searcher = MaxCommonSubstructure.newInstance(mcsOpts);
        // Search runs on standardized molecules, so the returned atom and bond mappings are in
        // standardized indices.
        searcher.setMolecules(querySource.getStandardMol(), targetSource.getStandardMol());

        // The result is kept in a field because run reads its bond mapping after this call.
        result = searcher.find();

        // The array index is a standardized query atom and the value a standardized target atom,
        // negative when unmatched.
        return result.getAtomMapping();
    }
}
