/*
 * Builds colored, optionally aligned display molecules for graph searches on non-Markush targets.
 * The constructor adjusts the search options, standardizes the molecule that is searched, keeps
 * its new-to-old atom map and creates an iterator over the enumerated queries. Each getNextHit
 * call advances through enumerants until one yields a hit. In best-fit rotate mode it picks the
 * hit with the lowest alignment error. The chosen hit is mapped back to the original atom order,
 * recorded in hitIndexes, and used to color a fresh display copy. Search type 6 reverses the roles
 * of query and target.
 */
package beldetia.hitdisplay;

import beldetia.calculations.clean.Cleaner;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.SearchEnumerator;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.hitdisplay.pipeline.SgroupExpander;
import beldetia.marvin.util.CleanUtil;
import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchHitUtils;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.standardizer.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;
import beldetia.util.MolAligner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

class HitDisplayToolWithGraphSearchNotMarkush extends AbstractHitDisplayTool {
    private SearchEnumerator enumerator;
    private final AlignmentMode alignmentMode;
    private final int maxHitCount;
    private final Molecule query;
    /**
     * Prepared display molecule, cloned again on each getNextHit, so coloring from one hit does
     * not carry into the next.
     */
    private final Molecule targetForDisplayOrig;
    /**
     * True before the first enumerant and after the current one runs out of hits. getNextHit then
     * advances the iterator before searching.
     */
    private boolean getNextEnumeration = true;
    private QueryEnumerantHitIterator iterator;
    private Molecule queryForGraphSearch;
    /**
     * New-to-old atom map from standardization, indexed by standardized atom index.
     */
    private int[] standOrder;
    
    private HitColoringAndAlignmentOptions displayOptions;

    /**
     * Set only for maxHitCount -1. In rotate mode, every hit of an enumerant is then tried and the
     * best-aligned one is kept.
     */
    private boolean bestFit = false;

    /**
     * @param searchSettings
     * @param hitOptions
     * @param alignmentMode
     * @param standardizer
     * @param query
     * @param target
     * @param swapQueryAndTarget
     * @param maxHitCount -1 means best fit, 0 means no limit, a positive value is the maximum hit count.
     * @throws SearchException
     */
    public HitDisplayToolWithGraphSearchNotMarkush(
            SearchSettings searchSettings, HitColoringAndAlignmentOptions hitOptions,
            AlignmentMode alignmentMode, Standardizer standardizer,
            Molecule query, Molecule target, boolean swapQueryAndTarget,
            int maxHitCount) throws SearchException {

        super(standardizer);

        assert standardizer != null;

        this.setHitIndexes(new ArrayList<int[]>());

        this.displayOptions = hitOptions;
        this.alignmentMode = alignmentMode;

        boolean enumerateTautomers = searchSettings.isTautomerEnumerationNeeded();
        if (enumerateTautomers) {
            // Tautomerism is enumerated, so the original option have to set to "no tautomer search"
            searchSettings.getSearchOptions().setTautomerSearch(0);
        }

        // The hit index type is forced to 0 and the ChemTerms filter is removed before the
        // searcher is built from these settings.
        searchSettings.getSearchOptions().setHitIndexType(0);

        searchSettings.getSearchOptions().setChemTermsFilter(null);

        // "-1" means best fit
        // "0" means not best fit and no limitation
        switch (maxHitCount) {
            case -1:
                if (alignmentMode == AlignmentMode.ROTATE) {
                    searchSettings.getSearchOptions().setOrderSensitiveSearch(true);
                }
                bestFit = true;
                // Best fit still caps the iterator at 20 hits. For example, -1 gives a cap of 20,
                // 0 gives Integer.MAX_VALUE, and 5 stays 5.
                this.maxHitCount = 20; // here bestfit=true
                break;
            case 0:
                this.maxHitCount = Integer.MAX_VALUE;
                break;
            default:
                this.maxHitCount = maxHitCount;
                break;
        }

        searcher = new BaseMolSearch(searchSettings);
        int searchType = searchSettings.getSearchOptions().getSearchType();
        // The value 8 is always ORed into the enumeration options derived from the atom, bond,
        // tautomer and vague bond settings.
        int enumeratedFeatures = 8
                | SearchUtil.getEnumerationOption(
                    searchSettings.getSearchOptions().isExactQueryAtomMatching(),
                    searchSettings.getSearchOptions().isExactBondMatching(),
                    enumerateTautomers,
                    searchSettings.getSearchOptions().getVagueBondLevel());
        this.target = target.cloneMoleculeWithDocument();
        this.query = query.cloneMoleculeWithDocument();

        // For search type 6 the target is enumerated and the query is standardized and searched,
        // the reverse of the other types. The display copy is the query only when swapping was
        // requested.
        if (searchType == 6) {
            enumerator = new SearchEnumerator(enumeratedFeatures, this.target);
            if (swapQueryAndTarget) {
                targetForDisplayOrig = this.query.cloneMoleculeWithDocument();
            } else {
                targetForDisplayOrig = this.target.cloneMoleculeWithDocument();
            }
            standOrder = standardizeTarget(this.query);
        } else {
            enumerator = new SearchEnumerator(enumeratedFeatures, this.query);
            // The display copy is taken before the target is standardized, so its atoms stay in
            // the original order that standOrder maps back to.
            targetForDisplayOrig = this.target.cloneMoleculeWithDocument();
            targetForDisplayOrig.clearProperties();
            Supergraph.clearMarkers(targetForDisplayOrig);
            standOrder = standardizeTarget(this.target);
        }

        // The iterator searches the standardized molecule, so the hit indexes it yields refer to
        // standardized atoms.
        iterator = new QueryEnumerantHitIterator(enumerator, this.standardizer, searcher, this.maxHitCount);
        if (searchType == 6) {
            iterator.setTarget(this.query);
        } else {
            iterator.setTarget(this.target);
        }
    }

    @Override
    public Molecule getNextHit() throws SearchException, SupergraphException {
        SearchHit hit = null;
        Molecule targetForDisplay = targetForDisplayOrig.cloneMoleculeWithDocument();
        
        // Loops across enumerants until one yields a hit. Returns null once the iterator has no
        // more enumerants.
        while (hit == null) {
            if (getNextEnumeration) {
                if (!iterator.nextEnumerant()) {
                    return null; // no hits
                }                
                queryForGraphSearch = iterator.getCurrentQuery();
                getNextEnumeration = false;
            }
        
            int[] extendedHit = null;
            
            // In rotate mode, the display copy's Sgroups are expanded for alignment and collapsed
            // afterwards. The copy is rotated onto the query using the chosen hit.
            if (alignmentMode == AlignmentMode.ROTATE) {
                double lowestError = Double.MAX_VALUE;
                SgroupExpander sgroupExpander = new SgroupExpander(targetForDisplay);
                sgroupExpander.expandSgroup();
                MolAligner aligner = new MolAligner(queryForGraphSearch, targetForDisplay);
                if (bestFit) {

                    while (iterator.hasNext()) {
                        SearchHit hitToTry = iterator.next().getSearchHit();
                        aligner.calculate(hitToTry.getSingleHit());
                        double error = aligner.getError();
                        // Using <= keeps the last of several equally good hits. For example,
                        // errors 0.5, 0.3, 0.3 select the third hit.
                        if (error <= lowestError) {
                            lowestError = error;
                            hit = hitToTry;
                        }
                    }

                } else { // not best fit
                    if (iterator.hasNext()) {
                        hit = iterator.next().getSearchHit();
                    }
                }

                if (hit != null) {
                    aligner.calculate(hit.getSingleHit());
                    aligner.align();
                }

                sgroupExpander.collapseSgroups();
                sgroupExpander.arrangeComponents();
            } else {
                Hit hdtHit = iterator.next();
                if (hdtHit != null) {
                    hit = hdtHit.getSearchHit();
                }
            }

            // An enumerant without hits sets the flag, so the next pass advances to another
            // enumerant.
            if (hit == null) {
                getNextEnumeration = true;
                continue;
            }
            // Hit indexes are translated from standardized to original atom order before they are
            // extended, recorded in hitIndexes and used for coloring.
            hit = rearrangeHitIfNeeded(hit, standOrder, false);
            extendedHit = SearchHitUtils.getExtendedSingleHit(hit);
            hit = new SearchHit(extendedHit);
            hitIndexes.add(extendedHit);

            // In partial-clean mode, the display copy is cleaned against the query using the
            // extended hit before it is colored.
            if (alignmentMode == AlignmentMode.PARTIAL_CLEAN) {
                Cleaner.partialClean(targetForDisplay, queryForGraphSearch, extendedHit, null);
            }
            // The display copy is replaced by the molecule colorHit returns, which the later steps
            // and the return value use.
            targetForDisplay = HitDisplayUtil.colorHit(queryForGraphSearch, targetForDisplay, extendedHit, displayOptions);
            if (displayOptions.isRemoveUnusedDefitions()) {
                removeUnusedDefinitions(targetForDisplay, hit);
            }
        }


        if (targetForDisplay != null) {
            clearProperties(targetForDisplay);
        }
        return targetForDisplay;
    }

    private void clearProperties(Molecule targetForDisplay) {
        targetForDisplay.setPropertyObject("SG_STRUCTURE", null);
        AromUtil.clearAmbigAromRingMarkers(targetForDisplay);
    }

    // remove the unused groups and their defintions
    private void removeUnusedDefinitions(Molecule mol, SearchHit hit) {
        // Only an RgMolecule has R-group definitions to prune. Any other molecule is left as is.
        if (!(mol instanceof RgMolecule)) {
            return;
        }
        RgMolecule rgmol = (RgMolecule) mol;
        // Collects every index of the group hit, negative entries included.
        HashSet<Integer> hitIndices = new HashSet<Integer>();
        int[][] groupHit = hit.getGroupHit();
        for (int[] line : groupHit) {
            for (int index : line) {
                hitIndices.add(index);
            }
        }



        MolAtom[] atomsInOrig = rgmol.getAtomArray();
        // Maps each atom object to its index in the R-group molecule, so member atoms can be
        // checked against the hit indices.
        HashMap<MolAtom, Integer> atomIndexesInOrig = new HashMap<MolAtom, Integer>(atomsInOrig.length * 2);
        for (int atomIndex = 0; atomIndex < atomsInOrig.length; atomIndex++) {
            atomIndexesInOrig.put(atomsInOrig[atomIndex], atomIndex);
        }

        for (int rgIndex = rgmol.getRgroupCount() - 1; rgIndex >= 0; rgIndex--) {
            for (int rmIndex = rgmol.getRgroupMemberCount(rgIndex) - 1; rmIndex >= 0; rmIndex--) {
                Molecule rmmol = rgmol.getRgroupMember(rgIndex, rmIndex);
                // A member counts as used if any of its atoms appears in the hit. An unused member
                // loses all atoms after its first, and that first atom is then removed through the
                // R-group molecule.
                boolean unused = true;
                MolAtom[] atomsInRDef = rmmol.getAtomArray();
                for (int atomIndex = 0; atomIndex < atomsInRDef.length; atomIndex++) {
                    if (hitIndices.contains(atomIndexesInOrig.get(atomsInRDef[atomIndex]))) {
                        unused = false;
                    }
                }
                if (unused) {
                    for (int atomIndex = rmmol.getAtomCount() - 1; atomIndex > 0; atomIndex--) {
                        rmmol.removeAtom(atomIndex);
                    }
                    rgmol.removeAtom(rmmol.getAtom(0));
                }
            }
        }
        CleanUtil.arrangeComponents(mol);
    }

    /**
     * Replaces each non-negative index g with standOrder[g] and keeps negative entries. For
     * example, with standOrder {2, 0, 1} the row {0, -1, 2} becomes {2, -1, 1}. Markush hits are
     * returned unchanged.
     */
    private static SearchHit rearrangeHitIfNeeded(SearchHit originalHit,
            int[] standOrder, boolean isMarkush) {
        if (!isMarkush) {
            int[][] ghit = originalHit.getGroupHit();
            int[][] ghitForOriginal = new int[ghit.length][];
            for (int y = 0; y < ghit.length; y++) {
                ghitForOriginal[y] = new int[ghit[y].length];
                for (int x = 0; x < ghit[y].length; x++) {
                    int g = ghit[y][x];
                    if (g < 0) {
                        ghitForOriginal[y][x] = g;
                    } else {
                        ghitForOriginal[y][x] = standOrder[g];
                    }
                }
            }
            return new SearchHit(ghitForOriginal);
        }
        return originalHit;
    }

    /**
     * Returns the resolved cap: 20 for best fit, Integer.MAX_VALUE for no limit, otherwise the
     * requested value.
     */
    public int getADeprecatedMaxHitCountValue() {
        return maxHitCount;
    }
}
